/*
 * Base for a step that turns a context message into the final response. Conditions are kept as
 * groups, and the adapter fires when any group has all its conditions passing. ContextListener
 * checks adapters before operators and sends the result of transform to the task-output queue.
 */
package com.garridor.algorithm.schedule.framework;

import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Component;
import com.garridor.algorithm.portal.strategy.BranchCondition;
import com.garridor.algorithm.util.ContextReader;

import java.util.List;
import java.util.Optional;

import lombok.NonNull;

/**
 * 输出适配器
 *
 */
public abstract class OutputAdapter implements Component {
    /**
     * 触发规则需要输出
     */
    private final List<List<BranchCondition>> conditions = Lists.newArrayList();

    /**
     * 只需要设置并触发规则，对于输出对象只需要初始化时设置
     *
     * @param conditions
     */
    public final void setConditions(@NonNull List<List<BranchCondition>> conditions) {
        // Clearing before adding replaces the earlier groups rather than appending. Copying the
        // elements means later changes to the caller's outer list do not reach this adapter.
        this.conditions.clear();
        this.conditions.addAll(conditions);
    }

    /**
     * 判断是否可触发
     *
     * @param msgObjReader
     * @return
     */
    public boolean checkConditions(@NonNull ContextReader msgObjReader) {
        // The groups are ORed together and the conditions inside a group are ANDed. An empty outer
        // list never fires, while an empty inner group matches every message.
        return conditions.stream().anyMatch(x -> x.stream().allMatch(y -> y.check(msgObjReader)));
    }

    /**
     * 初始化输出适配器
     *
     * @param config
     * @param msgReader
     * @return
     */
    public abstract boolean initialize(JsonObject config, ContextReader msgReader);

    /**
     * 输出
     *
     * @param msgReader
     * @return
     */
    public abstract Optional<JsonObject> transform(ContextReader msgReader);
}
