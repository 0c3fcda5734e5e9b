package com.garridor.algorithm.schedule.framework;

import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Component;
import com.garridor.algorithm.util.ContextReader;

import java.util.Optional;

/**
 * 输入适配器
 *
 */
public abstract class InputAdapter implements Component {
    /**
     * 初始化适配器算法
     *
     * @param config
     * @param msgReader
     * @return
     */
    public abstract boolean initialize(JsonObject config, ContextReader msgReader);

    /**
     * 执行适配器算法
     *
     * @param msgObject
     * @return
     */
    public abstract Optional<JsonObject> transform(JsonObject msgObject);
}
