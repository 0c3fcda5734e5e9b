/*
 * Declares one call that takes two strings and returns a Result of String.
 */
package com.garridor.algorithm.recommend.facade.api;

import com.garridor.common.util.result.Result;

public interface QianniuStep2Service {
    Result<String> qianniuStep2Service(String borList, String bor);
}
