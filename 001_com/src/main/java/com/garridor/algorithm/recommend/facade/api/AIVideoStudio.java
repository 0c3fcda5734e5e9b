/*
 * Service contract with a single call returning a string Result.
 */
package com.garridor.algorithm.recommend.facade.api;

import com.garridor.common.util.result.Result;

public interface AIVideoStudio {
    public Result<String> aiVideoStudio(String uuid, String imageUrlList);
}
