/*
 * Forwards JSON messages from several RocketMQ subscriptions to one target topic/tag, keeping only
 * messages that satisfy every compiled condition of their source. The constructor turns each
 * source map into consumer parameters and creates one SourceConsumer per source. Each
 * SourceConsumer compiles its conditions, then starts a push consumer whose listener parses the
 * body, checks the conditions and sends the message through the shared target producer. If any
 * source fails, the consumers already started are shut down and the exception is passed on.
 */
package com.garridor.algorithm.util.message;

import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.garridor.algorithm.portal.strategy.BranchCondition;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.JsonUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息转发管理，将多个rocketmq订阅的topic/tag/group的消息
 * 中满足condition的消息转发到另外一个rocketmq的topic/tag上
 */
public class MsgMigration {

    private static final Logger log = LoggerFactory.getLogger(MsgMigration.class);

    /**
     * 消息来源端的消费者
     */

    private final List<SourceConsumer> sourceConsumers = Lists.newArrayList();

    /**
     *
     * @param sourceListParams [{name_server, topic, tag, group, condition}]
     *      name_server=<ip:port;ip:port>
     *      topic=<topic> tag=<tag>
     *      group=<group>
     *      condition=<> 见com.garridor.algorithm.portal.strategy.BranchCondition
     */
    public MsgMigration(@NonNull List<Map<String, String>> sourceListParams,
                        @NonNull DefaultMQProducer targetProducer,
                        @NonNull Pair<String, String> targetTopicTag) {
        // Sources are built in list order. If one throws, the catch shuts down the consumers
        // already added, so no started consumer is left running when construction fails.
        try {
        sourceListParams.forEach(params -> {
            Map<String, String> consumerParams = new HashMap<String, String>() {{
                // The instance name embeds the whole source map, so sources with different
                // parameters get different instance names.
                put("name", String.format("MsgMigration for %s", params.toString()));
                // The source key name_server is mapped to the server key that buildConsumer reads.
                // Missing keys become "", which buildConsumer rejects as blank.
                put("server", getOrBlank(params, "name_server"));
                put("topic", getOrBlank(params, "topic"));
                put("tag", getOrBlank(params, "tag"));
                put("group", getOrBlank(params, "group"));
            }};
            // A SourceConsumer is added only after its constructor returns, so a source that
            // throws is never in the list being shut down.
            sourceConsumers.add(new SourceConsumer(consumerParams, getOrBlank(params, "condition"), targetProducer, targetTopicTag));
        });
        } catch (RuntimeException e) {
            // The outer class can read the inner class's private consumer field directly.
            sourceConsumers.forEach(c -> c.consumer.ifPresent(DefaultMQPushConsumer::shutdown));
            throw e;
        }
    }

    /**
     * Null and whitespace-only values both come back as "".
     */
    private static String getOrBlank(Map<String, String> kv, @NonNull String name) {
        return StringUtils.defaultIfBlank(kv.get(name), "");
    }

    /**
     * One source subscription with its compiled conditions. The listener closes over listenerName,
     * conditions and the target producer and topic/tag.
     */
    public class SourceConsumer {
        private final String listenerName;

        private Optional<DefaultMQPushConsumer> consumer;

        private List<BranchCondition> conditions;

        public SourceConsumer(@NonNull Map<String, String> consumerParams,
                              String condition,
                              @NonNull DefaultMQProducer targetProducer,
                              @NonNull Pair<String, String> targetTopicTag) {
            this.listenerName = consumerParams.toString();

            // Conditions are compiled once, before the consumer starts. An empty result throws,
            // which aborts the whole MsgMigration construction.
            this.conditions = BranchCondition.compileConditions(condition);
            if (conditions.isEmpty()) {
                log.error("No valid condition in {}", condition);
                throw new RuntimeException("Failed to new List<BranchCondition>");
            }

            this.consumer = MqMsgUtils.buildConsumer(new MessageListenerConcurrently() {
                @Override
                public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContext context) {

                    ConsumeConcurrentlyStatus result = ConsumeConcurrentlyStatus.CONSUME_SUCCESS;

                    if (CollectionUtils.isEmpty(msgs)) {
                        log.warn("rocketmq {} messageList is empty", listenerName);
                        return result;
                    }
                    // A batch of more than one message is logged and acknowledged as success
                    // without forwarding any of it. buildConsumer leaves the batch size at the
                    // client default of one.
                    if (msgs.size() > 1) {
                        log.error("rocketmq {} is error messageList size gt 1, size:{}", listenerName, msgs.size());
                        return result;
                    }

                    // 目前只取第一条消息
                    MessageExt messageExt  = msgs.get(0);
                    String messageIn = new String(messageExt.getBody(), StandardCharsets.UTF_8);
                    String keyIn = messageExt.getKeys();

                    log.info("rocketmq {} topic:{},msgId:{} message:{}", listenerName, messageExt.getTopic(), messageExt.getMsgId(), messageIn);

                    // A body that does not parse as a JSON object yields an empty Optional.
                    // isPresent() is checked before the conditions run, so the reader built from
                    // null is never checked.
                    Optional<JsonObject> msgObj = JsonUtils.fromJson(messageIn, JsonObject.class);
                    ContextReader msgObjReader = new ContextReader(msgObj.orElse(null));
                    // Conditions are ANDed. A message that fails any condition, or is not JSON, is
                    // acknowledged as success and dropped.
                    if (msgObj.isPresent() && conditions.stream().allMatch(x -> x.check(msgObjReader))) {
                        log.info("send message to {}, msg:{}", targetTopicTag, messageIn);
                        // The send status becomes the consume status, so a failed forward makes
                        // the source redeliver the message.
                        result = MqMsgUtils.sendMessage(targetProducer, targetTopicTag, keyIn, messageIn);
                    }

                    return result;
                }
            }, consumerParams);

            // buildConsumer returns empty on bad parameters or a failed start. Throwing here lets
            // the outer constructor shut down the earlier sources.
            if (!this.consumer.isPresent()) {
                log.error("Failed to new DefaultMQPushConsumer with params:{}, condition:{}", consumerParams, condition);
                throw new RuntimeException("Failed to new DefaultMQPushConsumer");
            }
        }
    }
}
