/*
 * Consumes RocketMQ messages one at a time and parses each body as a JSON context message. The
 * message must carry nodeId, resultCode, message and a context with a cost object. A matching
 * output adapter turns the message into a final response for the task-output queue. Otherwise the
 * first matching operator runs, and its updated context goes back out through that operator's
 * ContextProducer. Adapters are always tried before operators, list order decides among matches,
 * and a message that matches nothing is acknowledged without sending anything.
 */
package com.garridor.algorithm.schedule.framework;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.garridor.algorithm.recommend.common.base.enums.ResultStatusEnum;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.JsonUtils;
import com.garridor.algorithm.util.message.ProducerWrapper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上下文消费入口
 *
 */
public class ContextListener implements MessageListenerConcurrently {
    private static final Logger log = LoggerFactory.getLogger(ContextListener.class);

    private final ProducerWrapper producer4TaskOutput;
    private final List<AsyncOperator> operators;
    private final List<OutputAdapter> outputAdapters;

    public static final String costField = "__cost__";
    /**
     * Points at the cost object inside context. Validation requires it, and callOperator adds each
     * step's timing to it.
     */
    public static final ContextPath path4Cost = ContextPath.compile(String.format("$['context']['%s']", costField)).get();
    private final boolean forgetHistory = false;

    public ContextListener(ProducerWrapper producer4TaskOutput,
                           List<AsyncOperator> operators,
                           List<OutputAdapter> outputAdapters) {
        this.producer4TaskOutput = producer4TaskOutput;
        this.operators = operators;
        this.outputAdapters = outputAdapters;
    }

    @Override
    public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> list, ConsumeConcurrentlyContext consumeConcurrentlyContext) {
        String listenerName = "ContextListener";
        if (CollectionUtils.isEmpty(list)) {
            log.warn("rocketmq:{}, messageList is empty", listenerName);
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        }
        // A batch of more than one message is refused and redelivered later, because only
        // single-message delivery is handled.
        if (list.size() > 1) {
            log.error("rocketmq:{}, messageList size gt 1, size:{}", listenerName, list.size());
            return ConsumeConcurrentlyStatus.RECONSUME_LATER;
        }
        MessageExt messageExt = list.get(0);
        String msgBody = new String(messageExt.getBody(), StandardCharsets.UTF_8);
        String msgKey = messageExt.getKeys();
        log.info("rocketmq:{}, topic:{}, msgId:{} message:{}",
                listenerName, messageExt.getTopic(), messageExt.getMsgId(), msgBody);
        Optional<JsonObject> messageObject = JsonUtils.fromJson(msgBody, JsonObject.class);
        ContextReader msgReader = new ContextReader(messageObject.orElse(null), true);
        // The check short-circuits: a body that is not a JSON object goes straight to the
        // bad-request reply without validation.
        if (!messageObject.isPresent() || !validateContextMsg(msgReader)) {
            return feedbackBadRequestError(msgKey, msgBody);
        }

        // Output adapters take precedence, so a message matching both an adapter and an operator
        // is finished rather than processed further.
        for (OutputAdapter outputAdapter : outputAdapters) {
            if (outputAdapter.checkConditions(msgReader)) {
                return callOutputAdapter(outputAdapter, msgKey, messageObject.get(), msgReader);
            }
        }

        for (AsyncOperator operator : operators) {
            if (operator.checkConditions(msgReader)) {
                return callOperator(operator, msgKey, msgReader);
            }
        }

        // Returning success acknowledges an unmatched message, so it is not redelivered.
        return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
    }

    private boolean validateContextMsg(ContextReader msgReader) {
        JsonPrimitive nodeId = msgReader.readName("nodeId", JsonPrimitive.class).orElse(null);
        JsonPrimitive resultCode = msgReader.readName("resultCode", JsonPrimitive.class).orElse(null);
        JsonPrimitive message = msgReader.readName("message", JsonPrimitive.class).orElse(null);
        JsonObject cost = msgReader.read(path4Cost, JsonObject.class).orElse(null);
        // All four values must be present. A missing context, or a context without the cost
        // object, fails validation.
        return ObjectUtils.allNotNull(nodeId, resultCode, message, cost);
    }

    private ConsumeConcurrentlyStatus feedbackBadRequestError(String msgKey, String msgBody) {
        log.error("Not an instance of JsonObject or missing nodeId/resultCode/message/context/cost: {}", msgBody);
        JsonObject response = new JsonObject();
        response.addProperty("resultCode", ResultStatusEnum.BAD_REQUEST.getCode());
        response.addProperty("message", ResultStatusEnum.BAD_REQUEST.getMsg());
        // The raw body is echoed back so the sender can see which message was rejected.
        response.addProperty("original_msg", msgBody);
        String responseStr = response.toString();
        log.info("Feedback message to taskOut queue: {}", responseStr);
        return producer4TaskOutput.sendMessage(msgKey, responseStr);
    }

    private ConsumeConcurrentlyStatus callOperator(AsyncOperator operator, String msgKey, ContextReader msgReader) {
        // The get calls cannot fail here, because validation already confirmed that context and
        // its cost object exist.
        JsonObject context = msgReader.readName("context", JsonObject.class).get();
        JsonObject cost = msgReader.read(path4Cost, JsonObject.class).get();
        // The copy is taken before invoke, so the outgoing context is built from the pre-call
        // context plus new result keys, not from whatever the operator did to the context it
        // received.
        JsonObject newCtxObj = context.deepCopy();
        log.info("Start to call operator, id={}, context={}", operator.id(), context);
        long start = System.currentTimeMillis();
        Optional<AsyncResponse> asyncResponse = operator.invoke(msgKey, new ContextReader(context, true));
        long end = System.currentTimeMillis();
        // The cost object belongs to the original context and is updated in place under the
        // operator id, for example {"start":1000,"end":1250,"cost":250}. A repeated id overwrites
        // the earlier entry.
        cost.add(operator.id(), AsyncOperator.Cost.of(start, end).toJson());
        // This replaces the copy's cost object with the updated one.
        newCtxObj.add(costField, cost);

        int resultCode;
        String resultMsg;
        // An empty result becomes a FAIL code with a message naming the step id. The context is
        // still forwarded with its timing.
        if (!asyncResponse.isPresent()) {
            log.error("Failed to call operator, id={}, context={}", operator.id(), context);
            resultCode = ResultStatusEnum.FAIL.getCode();
            resultMsg = String.format("%s步骤执行失败", operator.id());
        } else {
            asyncResponse.get().getResult().entrySet().forEach(x -> {
                // Keys already in the context win, so a result can only add new keys and cannot
                // replace existing data or __cost__.
                if (!newCtxObj.has(x.getKey())) {
                    newCtxObj.add(x.getKey(), x.getValue());
                }
            });
            resultCode = asyncResponse.get().getResultCode();
            resultMsg = asyncResponse.get().getMessage();
        }
        log.info("Feedback message to context queue, resultCode:{}, message:{}, context:{}", resultCode, resultMsg, newCtxObj);
        return operator.contextProducer().send(msgKey, resultCode, resultMsg, newCtxObj);
    }

    private ConsumeConcurrentlyStatus callOutputAdapter(OutputAdapter outputAdapter, String msgKey, JsonObject msgObject, ContextReader msgReader) {
        Optional<JsonObject> response = outputAdapter.transform(msgReader);
        if (!response.isPresent()) {
            log.error("Failed to transform message to response: {}", msgObject);
            // When transform fails, the received message itself is stamped with the FAIL code and
            // a message, then sent as the response.
            msgObject.addProperty("resultCode", ResultStatusEnum.FAIL.getCode());
            msgObject.addProperty("message", "内部输出格式转换异常");
            response = Optional.of(msgObject);
        }
        String responseStr = response.get().toString();
        log.info("Feedback message to taskOut queue, msg: {}", responseStr);
        return producer4TaskOutput.sendMessage(msgKey, responseStr);
    }
}
