/*
 * Contract for DAM material statistics from text, answering in Result.
 */
package com.garridor.algorithm.recommend.facade.api;

import com.garridor.common.util.result.Result;

public interface DAMMaterialStatistic {

    Result<DAMMaterialStatisticResult> damMaterialStatistic(String text);
}
