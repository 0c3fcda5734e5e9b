/*
 * Declares one segment call given two code strings, returning a Result of String.
 */
package com.garridor.algorithm.recommend.facade.api.dam;

import com.garridor.common.util.result.Result;

public interface DAMSegmentService {
    Result<String> damSegmentService(String sparkTaskCode, String sparkSqlCode);
}
