/*
 * Builds and starts RocketMQ push consumers and producers from string parameter maps, and sends
 * string messages through a producer. Both builders check their required parameters for blanks
 * first, then configure the client and start it. They return an empty Optional on a bad parameter
 * or a failed start instead of throwing. sendMessage reports its outcome as a consumer status, so
 * a listener that forwards what it receives can return that status directly. ConsumerConfiguration
 * lets callers adjust a consumer after the fixed defaults are applied and before it starts.
 */
package com.garridor.algorithm.util.message;

import com.alibaba.fastjson.JSON;
import com.garridor.algorithm.recommend.common.util.ConsumeMQHook;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqMsgUtils {
    private static final Logger log = LoggerFactory.getLogger(MqMsgUtils.class);

    /**
     * 注册指定rocketmq消息消费监听器
     * @param instanceParameters 该参数的内容示例如下：
     *        name=<Name> server=<"host:port;host2:port2"> topic=<Topic> tag=<*,或具体值> group=<Group>
     * @return 初始化成功返回DefaultMQPushConsumer，失败返回Optional.empty()
     */
    public static Optional<DefaultMQPushConsumer> buildConsumer(@NonNull MessageListenerConcurrently listener,
            Map<String, String> instanceParameters) {
        // Passing null as the extra configuration means only the fixed defaults below are applied.
        return buildConsumer(listener, instanceParameters, null);
    }

    public static Optional<DefaultMQPushConsumer> buildConsumer(@NonNull MessageListenerConcurrently listener,
            Map<String, String> instanceParameters, ConsumerConfiguration extraConfiguration) {
        final long suspendCurrentQueueTimeMillis = 2000L;
        // 3 * 60 * 1000 = 180000 ms, so shutdown waits up to three minutes for in-flight
        // consumption.
        final long awaitTerminationMillisWhenShutdown = 3 * 60 * 1000L;
        // RocketMQ measures consumeTimeout in minutes, so this is 3 minutes, not 3 ms.
        final long consumeTimeout = 3L;
        final int maxReconsumeTimes = 3;
        // Min and max are equal, which gives a fixed pool of 20 consume threads.
        final int consumeThreadMin = 20;
        final int consumeThreadMax = 20;

        // Only name has a default. A missing server, topic, tag or group is null and fails the
        // blank check below.
        final String name = instanceParameters.getOrDefault("name", "DefaultMQPushConsumer");
        final String server = instanceParameters.get("server");
        final String topic = instanceParameters.get("topic");
        final String tag = instanceParameters.get("tag");
        final String group = instanceParameters.get("group");
        // Null, empty or whitespace-only values are rejected before any client is created. For
        // example tag="" fails, so subscribing to every tag needs "*".
        if (StringUtils.isAnyBlank(name, server, topic, tag, group)) {
            log.error("Invalid name/name_server/topic/tag/group in {}", instanceParameters);
            return Optional.empty();
        }

        // The consumer is built with a null namespace, the group from the parameters, and a
        // ConsumeMQHook instance as its hook.
        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(null, group, new ConsumeMQHook());
        try {
            // 每次消费都从最后一个开始消费
            consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET);
            consumer.setConsumeThreadMax(consumeThreadMax);
            consumer.setConsumeThreadMin(consumeThreadMin);
            consumer.setSuspendCurrentQueueTimeMillis(suspendCurrentQueueTimeMillis);
            consumer.setAwaitTerminationMillisWhenShutdown(awaitTerminationMillisWhenShutdown);
            consumer.setConsumeTimeout(consumeTimeout);
            consumer.setMaxReconsumeTimes(maxReconsumeTimes);
            consumer.setNamesrvAddr(server);
            consumer.subscribe(topic, tag);
            consumer.registerMessageListener(listener);
            consumer.setInstanceName(name);

            // This runs after every default, so the caller can override any of them, and before
            // start() so the changes take effect.
            if (extraConfiguration != null) {
                extraConfiguration.config(consumer);
            }

            // A failing subscribe or start lands in the catch, and the caller gets an empty
            // Optional instead of an exception.
            consumer.start();
        } catch (Exception e) {
            log.error("Failed to initialize DefaultMQPushConsumer with " + instanceParameters, e);
            return Optional.empty();
        }

        return Optional.of(consumer);
    }

    /**
     * server, group and timeout are required. unitName falls back to "DefaultMQProducer".
     */
    public static Optional<DefaultMQProducer> buildProducer(@NonNull Map<String, String> instanceParameters) {

        final String server = instanceParameters.get("server");
        final String group = instanceParameters.get("group");
        final String timeout = instanceParameters.get("timeout");
        final String unitName = instanceParameters.getOrDefault("unitName", "DefaultMQProducer");
        if (StringUtils.isAnyBlank(server, group, timeout, unitName)) {
            log.error("Invalid server/group/timeout/unitName in {}", instanceParameters);
            return Optional.empty();
        }

        DefaultMQProducer producer;
        producer = new DefaultMQProducer();
        producer.setProducerGroup(group);
        producer.setNamesrvAddr(server);
        // parseInt is outside the try, so a non-numeric timeout throws NumberFormatException from
        // this method instead of returning empty.
        producer.setSendMsgTimeout(Integer.parseInt(timeout));
        producer.setUnitName(unitName);
        try {
            producer.start();
        } catch (MQClientException e) {
            log.error("Failed to initialize DefaultMQProducer with " + instanceParameters, e);
            return Optional.empty();
        }
        return Optional.of(producer);
    }

    /**
     * 发送满足的消息到指定的topic/tag上
     * @return 默认返回ConsumeConcurrentlyStatus.CONSUME_SUCCESS
     */
    public static ConsumeConcurrentlyStatus sendMessage(DefaultMQProducer producer, Pair<String, String> topicTag, String messageKey, String messageStr) {

        // Success is the starting value. It changes only when the send fails or throws.
        ConsumeConcurrentlyStatus status =  ConsumeConcurrentlyStatus.CONSUME_SUCCESS;

        try {
            log.debug("Send message, topicTag:{}, message:{}", topicTag, messageStr);

            // 发送消息
            SendResult sendSysMqResult =
                    producer.send(new Message(topicTag.getLeft(), topicTag.getRight(),
                            messageKey, messageStr.getBytes(StandardCharsets.UTF_8)));

            // A null result, or any status other than SEND_OK, returns RECONSUME_LATER, so a
            // listener that returns this value gets its source message redelivered.
            if (sendSysMqResult == null || !SendStatus.SEND_OK.equals(sendSysMqResult.getSendStatus())) {
                log.error("Send rocketmq msg with error, messageKey: {}, message: {}, sendMqResult {}",
                        messageKey, messageStr, JSON.toJSONString(sendSysMqResult));
                status = ConsumeConcurrentlyStatus.RECONSUME_LATER;
            }
        } catch (Exception e) {
            log.error("Send rocketmq msg with exception, messageKey: {}, message: {}", messageKey, messageStr, e);
            // Exceptions are logged and not rethrown, so callers only ever see a status.
            status = ConsumeConcurrentlyStatus.RECONSUME_LATER;
        }

        return status;
    }

    /**
     * Callback that receives the configured but not yet started consumer in buildConsumer.
     */
    public interface ConsumerConfiguration {
        void config(DefaultMQPushConsumer consumer);
    }
}
