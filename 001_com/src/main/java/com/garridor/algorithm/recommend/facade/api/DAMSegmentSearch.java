/*
 * Contract for a segment search driven by one query string.
 */
package com.garridor.algorithm.recommend.facade.api;

import com.garridor.common.util.result.Result;

public interface DAMSegmentSearch {
    Result<DAMSegmentSearchResult> damSegmentSearch(String query);
}
