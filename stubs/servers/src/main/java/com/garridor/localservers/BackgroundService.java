// Stand-in for the background-generation service that the schedule operator Background reaches over
// RocketMQ: it consumes requests from the forward topic and answers each, under the same message key,
// on the backward topic with {requestId, success, msg, resultUrl, context (echoed)}. Generation itself
// is not rebuilt: the result URLs are names built from the request (one per requested sample).
package com.garridor.localservers;

import java.nio.charset.StandardCharsets;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class BackgroundService {
    public static final String FORWARD_TOPIC = "BACKGROUND_FORWARD";
    public static final String BACKWARD_TOPIC = "BACKGROUND_BACKWARD";
    private static final String GROUP = "GID_BACKGROUND_SERVICE";

    /** Starts the consumer and its answering producer against the local name server. */
    public static void start(String namesrvAddr) throws Exception {
        DefaultMQProducer producer = new DefaultMQProducer(GROUP);
        producer.setNamesrvAddr(namesrvAddr);
        producer.setInstanceName("BackgroundService");
        producer.start();

        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(GROUP);
        consumer.setNamesrvAddr(namesrvAddr);
        consumer.setInstanceName("BackgroundService");
        consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        consumer.subscribe(FORWARD_TOPIC, "*");
        consumer.registerMessageListener((MessageListenerConcurrently) (messages, context) -> {
            try {
                for (MessageExt message : messages) {
                    JsonObject answer = answer(JsonParser.parseString(new String(message.getBody(), StandardCharsets.UTF_8)));
                    producer.send(new Message(BACKWARD_TOPIC, "background", message.getKeys(),
                            answer.toString().getBytes(StandardCharsets.UTF_8)));
                }
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            } catch (Exception e) {
                return ConsumeConcurrentlyStatus.RECONSUME_LATER;
            }
        });
        consumer.start();
    }

    static JsonObject answer(JsonElement message) {
        JsonObject request = message.isJsonObject() ? message.getAsJsonObject() : new JsonObject();
        JsonObject answer = new JsonObject();
        String requestId = text(request, "requestId");
        answer.addProperty("requestId", requestId);
        if (request.has("context")) {
            answer.add("context", request.get("context"));
        }
        JsonElement target = request.get("targetBBox");
        if (requestId.isEmpty() || target == null || !target.isJsonArray() || target.getAsJsonArray().size() != 4) {
            answer.addProperty("success", "false");
            answer.addProperty("msg", "requestId and a targetBBox of four numbers are required");
            answer.add("resultUrl", new JsonArray());
            return answer;
        }
        int samples = request.has("numSamples") ? request.get("numSamples").getAsInt() : 1;
        String template = text(request, "templateId");
        JsonArray urls = new JsonArray();
        for (int i = 0; i < samples; i++) {
            urls.add("background/" + requestId + "/" + template + "-" + i + ".png");
        }
        answer.addProperty("success", "true");
        answer.addProperty("msg", String.format("%d backgrounds of %sx%s for template %s around the product at %s",
                samples, text(request, "canvasWidth"), text(request, "canvasHeight"), template, target));
        answer.add("resultUrl", urls);
        return answer;
    }

    private static String text(JsonObject request, String key) {
        JsonElement value = request.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }
}
