/*
 * Sends a step's context onward as one JSON message with the fields nodeId, resultCode, message
 * and context. These are the fields ContextListener validates on receipt, so the output can be
 * consumed again by a listener. The node id is fixed at construction, and each send builds a fresh
 * envelope around the given context.
 */
package com.garridor.algorithm.schedule.framework;

import com.google.gson.JsonObject;
import com.garridor.algorithm.util.message.ProducerWrapper;

import lombok.NonNull;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;

/**
 * 上下文输出器
 *
 */
public class ContextProducer {
    private final ProducerWrapper producer4Context;
    private final String nodeId;

    /**
     * Lombok's NonNull makes a null producer or node id throw immediately rather than at send
     * time.
     */
    public ContextProducer(@NonNull ProducerWrapper producer4Context, @NonNull String nodeId) {
        this.producer4Context = producer4Context;
        this.nodeId = nodeId;
    }

    public String id() {
        return nodeId;
    }

    /**
     * 生成并输出上下文
     *
     * @param messageKey
     * @param resultCode
     * @param message
     * @param context
     * @return
     */
    public ConsumeConcurrentlyStatus send(@NonNull String messageKey, int resultCode, @NonNull String message, @NonNull JsonObject context) {
        // The context object is embedded as given rather than copied, so it carries the cost
        // entries the listener has added.
        JsonObject msgObj = new JsonObject();
        msgObj.addProperty("nodeId", nodeId);
        msgObj.addProperty("resultCode", resultCode);
        msgObj.addProperty("message", message);
        msgObj.add("context", context);
        return producer4Context.sendMessage(messageKey, msgObj.toString());
    }
}
