/*
 * Declares one call given two code strings, returning a Result of String.
 */
package com.garridor.algorithm.recommend.facade.api.dam;

import com.garridor.common.util.result.Result;

public interface DAMMaterialService {
    Result<String> damMaterialService(String sparkTaskCode, String sparkSqlCode);
}
