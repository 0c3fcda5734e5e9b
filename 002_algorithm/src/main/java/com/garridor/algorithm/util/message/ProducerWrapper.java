/*
 * Binds an MqProducer to one topic/tag pair, so callers send with only a key and a body and get
 * back the consume status that MqProducer.sendMessage returns.
 */
package com.garridor.algorithm.util.message;

import com.garridor.algorithm.util.global_resource.MqProducer;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;

public class ProducerWrapper {

    private final MqProducer producer;

    private final Pair<String, String> topicTag;

    /**
     * The constructor is package-private. Outside this package, instances come from of().
     */
    ProducerWrapper(@NonNull MqProducer producer,
                    @NonNull Pair<String, String> topicTag) {
        this.producer = producer;
        this.topicTag = topicTag;
    }

    public static ProducerWrapper of(@NonNull MqProducer producer,
                                     @NonNull Pair<String, String> topicTag) {
        return new ProducerWrapper(producer, topicTag);
    }

    public ConsumeConcurrentlyStatus sendMessage(String messageKey, String messageStr) {
        return this.producer.sendMessage(this.topicTag, messageKey, messageStr);
    }
}
