/*
 * Declares a single call mapping a name and a JSON string to a Result of String.
 */
package com.garridor.algorithm.recommend.facade.api.script;

import com.garridor.common.util.result.Result;

public interface ScriptService {
    /**
     * 从movie协议生成剧本协议
     */
    Result<String> ScriptService(String name, String jsonStr);
}
