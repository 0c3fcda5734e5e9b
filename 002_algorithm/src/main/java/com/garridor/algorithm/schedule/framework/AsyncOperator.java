/*
 * Defines the base for an algorithm step that ContextListener selects by its trigger conditions
 * and then runs against a message context. Before the step is used, setIdConditionsProducer must
 * give it an id, its conditions and the ContextProducer that sends its output onward, because
 * checkConditions and contextProducer read that state. Subclasses supply initialize and invoke.
 * The nested Cost type turns a run's start and end milliseconds into the JSON timing entries
 * stored under the context's cost object.
 */
package com.garridor.algorithm.schedule.framework;

import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Component;
import com.garridor.algorithm.portal.strategy.BranchCondition;
import com.garridor.algorithm.util.ContextReader;

import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.NonNull;

/**
 * 算法调用接口
 *
 */
public abstract class AsyncOperator implements Component {
    /**
     * Only refilled in place by setIdConditionsProducer. While it is empty, checkConditions
     * returns true, so the operator matches every message.
     */
    private final List<BranchCondition> conditions = Lists.newArrayList();

    /**
     * default id string
     */
    private String id = "DEFAULT";

    /**
     * Stays null until setIdConditionsProducer runs. ContextListener sends each operator result
     * through this producer, so it must be set first.
     */
    private ContextProducer contextProducer = null;

    /**
     * 初始化id/触发/输出
     *
     * @param id
     * @param conditions
     */
    public final void setIdConditionsProducer(
            @NonNull String id,
            @NonNull List<BranchCondition> conditions,
            @NonNull ContextProducer contextProducer) {
        this.id = id;
        // Clearing before adding replaces any earlier conditions instead of appending to them.
        // Copying the elements also means later changes to the caller's list do not reach this
        // operator.
        this.conditions.clear();
        this.conditions.addAll(conditions);
        this.contextProducer = contextProducer;
    }

    /**
     * 获取算法id
     *
     * @return
     */
    public final String id() {
        return id;
    }

    /**
     * 获取上下文输出器
     *
     * @return
     */
    protected final ContextProducer contextProducer() {
        return contextProducer;
    }

    /**
     * 检查条件是否触发算法
     *
     * @param msgObjReader
     * @return
     */
    public boolean checkConditions(@NonNull ContextReader msgObjReader) {
        // Every condition must pass for the operator to fire. An empty list passes because
        // allMatch on an empty stream is true.
        return conditions.stream().allMatch(x -> x.check(msgObjReader));
    }

    /**
     * 算法耗时记录
     */
    @Getter
    public static class Cost {
        private final long start;
        private final long end;

        Cost(long start, long end) {
            this.start = start;
            this.end = end;
        }

        public static Cost of(long start, long end) {
            return new Cost(start, end);
        }

        /**
         * Fills in end and cost only when the object already holds a primitive start. For example,
         * start 1000 and end 1250 give cost 250. Otherwise the same object is returned unchanged.
         */
        public static JsonObject update(@NonNull JsonObject input, long end) {
            JsonElement origStart = input.get("start");
            if (origStart != null && origStart.isJsonPrimitive()) {
                input.addProperty("end", end);
                input.addProperty("cost", end - origStart.getAsLong());
            }
            return input;
        }

        /**
         * 返回算法耗时Json
         *
         * @return
         */
        public JsonObject toJson() {
            JsonObject result = new JsonObject();

            result.addProperty("start", start);
            result.addProperty("end", end);
            // Cost is the elapsed time in the same unit as start and end, which is milliseconds
            // when ContextListener supplies them.
            result.addProperty("cost", end - start);

            return result;
        }
    }

    /**
     * 初始化算法
     *
     * @param config
     * @param msgReader
     * @return
     */
    public abstract boolean initialize(JsonObject config, ContextReader msgReader, ContextProducer contextProducer);

    /**
     * 执行算法
     *
     * @param msgKey
     * @param msgReader
     * @return
     */
    public abstract Optional<AsyncResponse> invoke(String msgKey, ContextReader msgReader);
}
