// Stand-in for the outside AI banner worker (copywriting and banner image generation), which answers the
// program's aiBannerSynchronizationPolling: it consumes the banner tasks on RocketMQ and writes
// {"resultList":[...]} to the OSS object the program polls. It generates nothing: for each copywriting
// text of the task it stores a small design object (text, canvas size, product image and box) and lists
// that object's URL.
package com.garridor.localservers;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;

public class BannerWorker {
    public static final String TOPIC = "T_AI_BANNER_TASK";
    /** Where the program polls: planner.yml's oss_scene_banner_result. */
    public static final String BUCKET = "ai-banner";
    public static final String RESULT_PREFIX = "banner_result";

    /** Consumes TOPIC from the name server at namesrv and answers into the OSS store at ossEndpoint, until the JVM ends. */
    public static void start(String namesrv, String ossEndpoint) throws Exception {
        OSS oss = new OSSClientBuilder().build(ossEndpoint, "banner-worker", "banner-worker-secret");
        String urlPrefix = "https://" + BUCKET + "." + ossEndpoint.substring(ossEndpoint.indexOf("://") + 3) + "/";
        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer("GID_LOCAL_BANNER_WORKER");
        consumer.setNamesrvAddr(namesrv);
        consumer.setInstanceName("BannerWorker");
        consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        consumer.subscribe(TOPIC, "*");
        consumer.registerMessageListener((MessageListenerConcurrently) (messages, context) -> {
            for (MessageExt message : messages) {
                answer(oss, urlPrefix, new String(message.getBody(), StandardCharsets.UTF_8));
            }
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        consumer.start();
    }

    private static void answer(OSS oss, String urlPrefix, String body) {
        JsonObject task = JsonParser.parseString(body).getAsJsonObject();
        String key = task.get("taskId").getAsString();
        JsonObject request = JsonParser.parseString(
                task.getAsJsonObject("params").get("context").getAsString()).getAsJsonObject();
        JsonArray resultList = new JsonArray();
        for (JsonElement result : task.getAsJsonArray("algo_result")) {
            for (JsonElement text : result.getAsJsonObject().getAsJsonArray("copywriting_info")) {
                JsonObject design = new JsonObject();
                design.add("text", text);
                design.add("categoryId", request.get("categoryId"));
                design.add("width", request.get("width"));
                design.add("height", request.get("height"));
                design.add("seg_url", request.get("seg_url"));
                design.add("seg_bbox", request.get("seg_bbox"));
                String designKey = RESULT_PREFIX + "/" + key + "/design_" + (resultList.size() + 1) + ".json";
                put(oss, designKey, design.toString());
                resultList.add(urlPrefix + designKey);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("resultList", resultList);
        put(oss, RESULT_PREFIX + "/" + key, answer.toString());
    }

    private static void put(OSS oss, String key, String content) {
        oss.putObject(BUCKET, key, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }
}
