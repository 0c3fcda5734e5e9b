/*
 * Contract with two calls taking a query string, one for segment statistics and one returning
 * aggregation results.
 */
package com.garridor.algorithm.recommend.facade.api;

import com.garridor.common.util.result.Result;

public interface DAMSegmentStatistic {
    Result<DAMSegmentStatisticResult> damSegmentStatistic(String query);

    Result<DamSegmentAggsResult> damSegmentSearchAggsByMd5(String query);
}
