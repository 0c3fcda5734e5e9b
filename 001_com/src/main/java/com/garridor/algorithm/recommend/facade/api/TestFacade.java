/*
 * Declares a no-argument call answering with a Result of String.
 */
package com.garridor.algorithm.recommend.facade.api;

import com.garridor.common.util.result.Result;

public interface TestFacade {
    Result<String> test();
}
