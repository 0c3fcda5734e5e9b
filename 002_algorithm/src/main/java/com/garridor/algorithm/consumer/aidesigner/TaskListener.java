/*
 * Takes task messages one at a time and routes each one. A body that parses as JSON and passes
 * ContextListener.checkTaskMessage is forwarded unchanged to the context topic. Anything else goes
 * straight to the task output topic, marked as a bad request when it is JSON. The incoming key is
 * passed along with the forwarded body, and the listener returns whatever status the send reports,
 * so a failed send leads to redelivery.
 */
package com.garridor.algorithm.consumer.aidesigner;

import com.google.gson.JsonObject;
import com.garridor.algorithm.recommend.common.base.enums.ResultStatusEnum;
import com.garridor.algorithm.recommend.common.client.FeiShuRobotClient;
import com.garridor.algorithm.util.JsonUtils;
import com.garridor.algorithm.util.message.MqMsgUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class TaskListener implements MessageListenerConcurrently {

    private static final Logger log = LoggerFactory.getLogger(TaskListener.class);

    private final DefaultMQProducer producer4TaskOutput;
    private DefaultMQProducer producer4Context;
    private Pair<String, String> taskOutTopicTag;
    private Pair<String, String> contextTopicTag;
    @Resource
    private FeiShuRobotClient feiShuRobotClient;

    public TaskListener(
        DefaultMQProducer producer4Context,
        DefaultMQProducer producer4TaskOutput,
        Pair<String, String> contextTopicTag,
        Pair<String, String> taskOutTopicTag
    ) {
        this.producer4Context = producer4Context;
        this.producer4TaskOutput = producer4TaskOutput;
        this.contextTopicTag = contextTopicTag;
        this.taskOutTopicTag = taskOutTopicTag;
    }

    @Override
    public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> list, ConsumeConcurrentlyContext context) {
        String listenerName = "TaskListener";
        // An empty batch is acknowledged so that it is not redelivered.
        if (CollectionUtils.isEmpty(list)) {
            log.warn("rocketmq {} messageList is empty", listenerName);
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        }

        // Only single-message batches are handled. A larger batch is not processed at all and is
        // returned for redelivery as a whole.
        if (list.size() > 1) {
            log.error("rocketmq {} is error messageList size gt 1, size:{}", listenerName, list.size());
            return ConsumeConcurrentlyStatus.RECONSUME_LATER;
        }

        MessageExt messageExt = list.get(0);
        // The body is decoded as UTF-8, and this raw text is what gets forwarded when it cannot be
        // parsed as JSON.
        String messageIn = new String(messageExt.getBody(), StandardCharsets.UTF_8);
        String keyIn = messageExt.getKeys();

        log.info("rocketmq {} topic:{},msgId:{} message:{}",
            listenerName, messageExt.getTopic(), messageExt.getMsgId(), messageIn);
        Optional<JsonObject> messageObject = JsonUtils.fromJson(messageIn, JsonObject.class);

        ConsumeConcurrentlyStatus status = ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        // A body that cannot be parsed cannot be checked, so it falls through to the else branch
        // along with JSON that fails the check.
        if (messageObject.isPresent() && ContextListener.checkTaskMessage(messageObject.get())) {
            status = MqMsgUtils.sendMessage(producer4Context, contextTopicTag, keyIn, messageIn);
        } else {
            // Parsable but invalid tasks get the BAD_REQUEST code and text written into resultCode
            // and message, replacing any existing values, before they are re-serialised.
            // Unparsable text is sent to task output exactly as received.
            if (messageObject.isPresent()) {
                messageObject.get().addProperty("resultCode", ResultStatusEnum.BAD_REQUEST.getCode());
                messageObject.get().addProperty("message", ResultStatusEnum.BAD_REQUEST.getMsg());
                messageIn = messageObject.get().toString();
            }
            status = MqMsgUtils.sendMessage(producer4TaskOutput, taskOutTopicTag, keyIn, messageIn);
        }

        return status;
    }
}
