/*
 * Contract whose only call returns a string Result for its two inputs.
 */
package com.garridor.algorithm.recommend.facade.api;

import com.garridor.common.util.result.Result;

public interface ContentHub {
    public Result<String> contentHub(String uuid, String imageUrlList);

}
