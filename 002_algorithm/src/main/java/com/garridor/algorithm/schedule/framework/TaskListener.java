/*
 * Consumes task input messages one at a time, parses each body as a JSON object and turns it into
 * a context object with the InputAdapter. The context is sent to the context queue with code 200
 * and a "__cost__" entry that records how long the transform took. If the body is not valid JSON,
 * or the transform returns nothing, a BAD_REQUEST reply goes to the task output queue instead. In
 * every case the message key is reused, and the status returned by the send decides how the broker
 * treats the message.
 */
package com.garridor.algorithm.schedule.framework;

import com.google.gson.JsonObject;
import com.garridor.algorithm.recommend.common.base.enums.ResultStatusEnum;
import com.garridor.algorithm.util.JsonUtils;
import com.garridor.algorithm.util.message.ProducerWrapper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskListener implements MessageListenerConcurrently {
    private final boolean forgetHistory = false;
    private final InputAdapter inputAdapter;
    private final ProducerWrapper producer4TaskOutput;
    private final ContextProducer contextProducer;

    private static final Logger log = LoggerFactory.getLogger(TaskListener.class);

    public TaskListener(@NonNull ContextProducer contextProducer,
                        @NonNull ProducerWrapper producer4TaskOutput,
                        @NonNull InputAdapter inputAdapter) {
        this.inputAdapter = inputAdapter;
        this.contextProducer = contextProducer;
        this.producer4TaskOutput = producer4TaskOutput;
    }

    /**
     * An empty batch is acknowledged. A batch of more than one message is returned for redelivery
     * unprocessed, so the consumer is expected to deliver a single message at a time.
     */
    @Override
    public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> list, ConsumeConcurrentlyContext consumeConcurrentlyContext) {
        String listenerName = "TaskListener";
        if (CollectionUtils.isEmpty(list)) {
            log.warn("rocketmq:{}, messageList is empty", listenerName);
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        }
        if (list.size() > 1) {
            log.error("rocketmq:{}, messageList size gt 1, size:{}", listenerName, list.size());
            return ConsumeConcurrentlyStatus.RECONSUME_LATER;
        }
        MessageExt messageExt = list.get(0);
        String msgKey = messageExt.getKeys();
        String msgBody = new String(messageExt.getBody(), StandardCharsets.UTF_8);
        log.info("rocketmq:{}, topic:{}, msgId:{}, message:{}",
                listenerName, messageExt.getTopic(), messageExt.getMsgId(), msgBody);

        Optional<JsonObject> messageObject = JsonUtils.fromJson(msgBody, JsonObject.class);
        if (!messageObject.isPresent()) {
            // The body could not be parsed, so the reply carries it as raw text under
            // original_msg.
            log.error("Message from taskInput queue should be instance of JsonObject: {}", msgBody);
            JsonObject result = new JsonObject();
            result.addProperty("resultCode", ResultStatusEnum.BAD_REQUEST.getCode());
            result.addProperty("message", ResultStatusEnum.BAD_REQUEST.getMsg());
            result.addProperty("original_msg", msgBody);
            return this.producer4TaskOutput.sendMessage(msgKey, result.toString());
        }

        // The timing covers only the input adapter transform.
        long start = System.currentTimeMillis();
        Optional<JsonObject> context = this.inputAdapter.transform(messageObject.get());
        long end = System.currentTimeMillis();
        if (!context.isPresent()) {
            log.error("Failed to transform taskInput to contextInput: {}", msgBody);
            // When the transform fails, the parsed input itself is sent back with resultCode and
            // message added.
            messageObject.get().addProperty("resultCode", ResultStatusEnum.BAD_REQUEST.getCode());
            messageObject.get().addProperty("message", "Illegal taskInput message");
            return this.producer4TaskOutput.sendMessage(msgKey, messageObject.get().toString());
        }

        // The cost is keyed by the context producer's id, which is "__START__" when Schedule
        // builds this listener. Gson's add replaces any "__cost__" the transform had already set.
        JsonObject cost = new JsonObject();
        cost.add(this.contextProducer.id(), AsyncOperator.Cost.of(start, end).toJson());
        context.get().add("__cost__", cost);

        log.info("Send message to context queue, resultCode:{}, message:{}, context:{}",
                200,
                "SUCCESS",
                context.get()
        );
        // The send's status is returned directly, so a failed send controls whether the message is
        // consumed again.
        return this.contextProducer.send(msgKey,
                200,
                "SUCCESS",
                context.get());
    }
}
