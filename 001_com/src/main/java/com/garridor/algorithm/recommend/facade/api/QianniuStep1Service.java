/*
 * Declares one call that takes two string identifiers and returns its outcome as a wrapped string.
 */
package com.garridor.algorithm.recommend.facade.api;

import com.garridor.common.util.result.Result;

public interface QianniuStep1Service {
    /**
     * 计算s01 sid和传参sid的差值
     */
    Result<String> qianniuStep1Service(String s01Sid, String poolId);
}
