/*
 * Wraps a RocketMQ push consumer that hands each message's key and UTF-8 body to a caller-supplied
 * callback. make() creates the instance and runs initialize(), which builds consumer parameters
 * from the server/topic/tag/group entries and starts the consumer through
 * MqMsgUtils.buildConsumer. The callback's return value becomes the consume status, and a null
 * return counts as success. If the consumer cannot be built, make() returns an empty Optional.
 */
package com.garridor.algorithm.util.message;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleConsumer {
    private static final Logger log = LoggerFactory.getLogger(SimpleConsumer.class);

    /**
     * Stays empty until initialize() stores the result of buildConsumer.
     */
    private Optional<DefaultMQPushConsumer> consumer = Optional.empty();

    /**
     * The private constructor forces creation through make(), which only hands out instances whose
     * consumer started.
     */
    private SimpleConsumer() {
    }

    public interface CallBack {
        /**
         * Receives the consumer name, the message keys and the decoded body. Its status decides
         * whether RocketMQ redelivers the message.
         */
        ConsumeConcurrentlyStatus apply(String name, String key, String body);
    }

    public static Optional<SimpleConsumer> make(@NonNull String consumerName,
                                                @NonNull Map<String, String> parameters,
                                                @NonNull CallBack callback,
                                                MqMsgUtils.ConsumerConfiguration extraConfiguration) {
        SimpleConsumer consumer = new SimpleConsumer();
        // initialize() returning false turns into an empty Optional. The half-built instance is
        // discarded.
        return Optional.ofNullable(consumer.initialize(consumerName, parameters, callback, extraConfiguration) ? consumer: null);
    }

    private static String getOrBlank(Map<String, String> kv, @NonNull String name) {
        return StringUtils.defaultIfBlank(kv.get(name), "");
    }

    private boolean initialize(@NonNull String consumerName,
                               @NonNull Map<String, String> parameters,
                               @NonNull CallBack callback,
                               MqMsgUtils.ConsumerConfiguration extraConfiguration) {

        // Missing or blank values become "", which buildConsumer rejects, so initialize() returns
        // false.
        String server = getOrBlank(parameters, "server");
        String topic = getOrBlank(parameters, "topic");
        String tag = getOrBlank(parameters, "tag");
        String group = getOrBlank(parameters, "group");

        // 根据参数创建consumer
        Map<String, String> consumerParams = new HashMap<String, String>() {{
            // consumerName is used as the instance name directly, so the "DefaultMQPushConsumer"
            // default in buildConsumer does not apply here.
            put("name", consumerName);
            put("server", server);
            put("topic", topic);
            put("tag", tag);
            put("group", group);
        }};

        this.consumer = MqMsgUtils.buildConsumer(new MessageListenerConcurrently() {
            @Override
            public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgList, ConsumeConcurrentlyContext context) {
                // 收到消息后的处理流程，理论上收到消息后的处理函数不应抛出异常，需要在此函数中用户自行处理

                log.debug("rocketmq: {}, topic:{}, tag:{}, group:{}, msgList:{}", server, topic, tag, group, msgList);

                if (CollectionUtils.isEmpty(msgList)) {
                    log.warn("rocketmq:{}, messageList is empty", consumerName);
                    return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                }

                // A batch of more than one message is acknowledged as success without calling the
                // callback for any message in it.
                if (msgList.size() > 1) {
                    log.error("rocketmq:{}, messageList size gt 1, size:{}", consumerName, msgList.size());
                    return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                }

                MessageExt messageExt = msgList.get(0);
                String messageKey = messageExt.getKeys();
                String messageBody = new String(messageExt.getBody(), StandardCharsets.UTF_8);

                log.info("rocketmq:{} topic:{}, msgId:{}, message:{}", consumerName, messageExt.getTopic(),
                        messageExt.getMsgId(), messageBody);

                // Exceptions from the callback are not caught here, so the client's own handling
                // of listener exceptions applies.
                ConsumeConcurrentlyStatus status = callback.apply(consumerName, messageKey, messageBody);
                // A null status is treated as CONSUME_SUCCESS, so the message is not redelivered.
                return status != null ? status : ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            }}, consumerParams, extraConfiguration);

        // Failure is only logged here. The boolean returned below is what makes make() return
        // empty.
        if (!this.consumer.isPresent()) {
            log.error("Failed to new DefaultMQPushConsumer with params:{}", consumerParams);
        }

        return this.consumer.isPresent();
    }
}
