/*
 * Declares one call that takes a range start and end as strings and returns a wrapped string.
 */
package com.garridor.algorithm.recommend.facade.api;

import com.garridor.common.util.result.Result;

public interface QianniuStep2PagService {
    /**
     * 给跑出来的分群打分
     */
    Result<String> qianniuStep2PagService(String rangeBegin, String rangeEnd);
}
