/*
 * Turns a banner request into a message on a message queue and then polls object storage until a
 * result file for that task appears. The result's list of paths becomes recommendation entries in
 * the context. `initialize` must succeed first; it resolves the queue topic and tag, the storage
 * client and the bucket and path prefix that `invoke` relies on. `invoke` builds a unique task id,
 * sends the message from `makeAsyncMsg`, and waits in `fetchResultIfAbsent`, which calls
 * `queryOss` every 500 ms. Fields are set once during initialization and only read afterwards.
 */
package com.garridor.algorithm.portal.operator.aiBanner;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.recommend.common.base.enums.ResultStatusEnum;
import com.garridor.algorithm.util.ClassUtils;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.JsonUtils;
import com.garridor.algorithm.util.global_resource.GlobalResource;
import com.garridor.algorithm.util.global_resource.OssClient;
import com.garridor.algorithm.util.message.MqMsgUtils;
import com.garridor.common.util.SpringContextUtil;
import com.garridor.common.util.exception.BizException;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class aiBannerSynchronizationPolling extends Operator implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(aiBannerSynchronizationPolling.class);
    /**
     * Template for each output entry; the "%s" values are plain text here, not format slots,
     * because `invoke` overwrites every field except rankScore and colorThemeIndex. Parsing
     * happens at class load, and `get()` would fail there if the literal stopped parsing.
     */
    private static final JsonObject sample1 = JsonUtils.fromJson(
            "{\"rankScore\":0.0,\"templateId\":12345678,\"subTemplateId\":87654321," +
            "\"originalTemplateUrl\":\"%s\",\"colorThemeIndex\":0,\"templateJsonPk\":\"%s\",\"templateJsonUrl\":\"%s\"}",
            JsonObject.class).get();

    /**
     * Left is the topic and right is the tag; both are non-blank once initialization succeeds.
     */
    private Pair<String, String> taskInTopicTag;
    private Optional<OssClient> ossClient;

    private String ossBucketName;
    private String ossPathPrefix;

    /**
     * Stays false after any failed `initialize`, so a later call retries the whole setup.
     */
    private Boolean hasInitialized = false;


    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar,
                              Map<String, GlobalResource.Resource> globalResources) {
        if (isInitialized()) {
            return true;
        }
        ContextReader configReader = new ContextReader(config);

        // A two-slot array because the lambdas below cannot assign local variables. The config
        // value is a path prefix into `globalVar`; for example, prefix P resolves topic at
        // P['topic'] and tag at P['tag'].
        String[] topicTag = new String[]{"", ""};
        configReader.readAsString(ContextPath.compile("$['option']['task_producer_topic_tag']").get())
                .ifPresent(
                        x -> {
                            ContextPath.compile(String.format("%s['topic']", x))
                                    .ifPresent(path -> topicTag[0] = globalVar.readAsString(path).orElse(""))
                            ;
                            ContextPath.compile(String.format("%s['tag']", x))
                                    .ifPresent(path -> topicTag[1] = globalVar.readAsString(path).orElse(""))
                            ;
                        }
                );
        if (StringUtils.isAnyBlank(topicTag[0], topicTag[1])) {
            log.error("Missing legal task_producer_topic_tag in config: {}", config);
            return false;
        }
        taskInTopicTag = Pair.of(topicTag[0], topicTag[1]);

        // The id selects an entry in `globalResources`; a missing entry or one of another type
        // leaves the Optional empty and initialization fails.
        String ossClientId = ContextReader.<String>getOrBlank(configReader, "$['option']['oss_client_id']");
        ossClient = ClassUtils.safeCast(globalResources.getOrDefault(ossClientId, null), OssClient.class);
        if (ossClient == null || ossClient.isEmpty()) {
            log.error("Missing oss client named {}: {}", ossClientId, config);
            return false;
        }

        // The `oss_scene` option is a path into `globalVar` that must lead to a map holding
        // `ossBucketName` and `ossPathPrefix`; when the map is absent, both fields stay null and
        // the blank check fails.
        Optional<Map> ossScene = globalVar.read(
                ContextPath.compile(ContextReader.<String>getOrBlank(configReader, "$['option']['oss_scene']")).orElse(null),
                Map.class
        );
        if (ossScene.isPresent()) {
            ossBucketName = ossScene.get().getOrDefault("ossBucketName", "").toString();
            ossPathPrefix = ossScene.get().getOrDefault("ossPathPrefix", "").toString();
        }
        if (StringUtils.isAnyBlank(ossBucketName, ossPathPrefix)) {
            log.error("Missing legal oss_scene in config: {}", config);
            return false;
        }
        hasInitialized = true;

        return isInitialized();
    }

    @Override
    public boolean isInitialized() {
        return hasInitialized;
    }

    @Override
    public boolean invoke(Context context) {
        if (!this.isInitialized()) {
            log.error("DraftDesignGenerator has not been initialized");
            return false;
        }
        context.read(ContextPath.ROOT).ifPresent(root -> log.info("original sync_request: {}", root));

        // `taskId` must be present because `get()` is called on it unconditionally; `pageIndex` is
        // optional.
        Optional<JsonPrimitive> taskIdPrimitive = context.read("taskId", JsonPrimitive.class);
        Optional<JsonPrimitive> pageIndex = context.read("pageIndex", JsonPrimitive.class);

        // Appending the current millis keeps repeated requests apart, e.g. taskId 42 and pageIndex
        // 3 give "42_3_<millis>"; without a pageIndex the result is "42__<millis>". This string
        // also names the storage file that is polled.
        String taskId = String.format("%s_%s_%d",
                taskIdPrimitive.get().getAsString(),
                pageIndex.isPresent()? pageIndex.get().getAsString(): "",
                System.currentTimeMillis());

        String asynchronousResult = "";
        if (StringUtils.isBlank(asynchronousResult)) {
            JsonObject asyncMsg = makeAsyncMsg(context, taskId);
            DefaultMQProducer aliyunMqProducer = (DefaultMQProducer) SpringContextUtil.getBean("aliyunMqProducer");
            ConsumeConcurrentlyStatus status =  MqMsgUtils.sendMessage(
                    aliyunMqProducer,
                    taskInTopicTag, taskId,
                    asyncMsg.toString()
            );
            if (ConsumeConcurrentlyStatus.CONSUME_SUCCESS.equals(status)) {
                // Only a successful send starts polling; otherwise the result stays empty, which
                // leads to an empty list and a zero count.
                asynchronousResult = this.fetchResultIfAbsent(taskId, 1000);
            }
        }

        JsonArray templateList = new JsonArray();
        // An empty or unparsable result gives an empty Optional, so `resultList` is absent and the
        // error branch runs.
        Optional<JsonObject> asyncResultObj = JsonUtils.fromJson(asynchronousResult, JsonObject.class);
        Optional<JsonArray> resultList = new ContextReader(asyncResultObj.orElse(null)).readName(
                "resultList",
                JsonArray.class
        );

        if (resultList.isPresent()) {
            resultList.get().forEach(path -> {
                // A deep copy keeps the shared template unchanged between entries.
                JsonObject item = sample1.deepCopy();
                // Ids come from the 1-based position: the first entry gets 1000000 and 1000001,
                // the second 2000000 and 2000001.
                item.addProperty("templateId", (templateList.size() + 1) * 1000000);
                item.addProperty("subTemplateId", (templateList.size() + 1) * 1000000 + 1);
                item.addProperty("originalTemplateUrl", path.getAsString());
                // Uses the last "/" segment of the path, e.g. "a/b/c.json" gives "c.json".
                item.addProperty("templateJsonPk", path.getAsString().split("/")[path.getAsString().split("/").length - 1]);
                item.addProperty("templateJsonUrl", path.getAsString());
                templateList.add(item);
            });
        } else {
            log.error("Invalid asynchronousResult: {}", asynchronousResult);
        }

        // The original id is written back as a long, so the incoming taskId must be numeric; the
        // timestamped id stays internal.
        context.put("taskId", taskIdPrimitive.get().getAsLong());
        context.put("totalCount", resultList.isPresent() ? resultList.get().size() : 0);
        context.put("recommendTemplateList", templateList);

        // Returns true whenever initialized, even when no result arrived; callers see the outcome
        // only through totalCount and the list.
        return true;
    }
    /**
     * Every field read here uses `get()`, so each of title, subTitle, productDescr, categoryId,
     * requestWidth, requestHeight, maskUrl and commodityImgMaskBoundingBox must exist in the
     * context. Several are renamed for the message, e.g. maskUrl becomes seg_url.
     */
    private JsonObject makeAsyncMsg(Context context, String taskId) {

        String title = context.read("title", JsonElement.class).get().getAsString();
        String subTitle = context.read("subTitle", JsonElement.class).get().getAsString();
        String productDescr = context.read("productDescr", JsonElement.class).get().getAsString();
        JsonObject innerContext = new JsonObject();
        innerContext.addProperty("taskId", taskId);
        innerContext.add("categoryId", context.read("categoryId", JsonElement.class).get());
        innerContext.addProperty("title", title);
        innerContext.addProperty("productDescr", productDescr);
        innerContext.add("width", context.read("requestWidth", JsonElement.class).get());
        innerContext.add("height", context.read("requestHeight", JsonElement.class).get());
        innerContext.add("seg_url", context.read("maskUrl", JsonElement.class).get());
        innerContext.add("seg_bbox", context.read("commodityImgMaskBoundingBox", JsonElement.class).get());

        JsonObject params = new JsonObject();
        params.addProperty("chatgptTitle", title);
        params.addProperty("chatgptFeatures", productDescr);
        params.addProperty("maxLen", 10);
        params.addProperty("minLen", 6);
        // The inner object is embedded as a serialized string, not as nested JSON.
        params.addProperty("context", innerContext.toString());

        // Built element by element so quotes or backslashes in the texts stay valid JSON
        JsonArray copywritingInfo = new JsonArray();
        copywritingInfo.add(title);
        copywritingInfo.add(subTitle);
        JsonObject algoResultItem = new JsonObject();
        algoResultItem.addProperty("resultCode", 200);
        algoResultItem.addProperty("message", "SUCCESS");
        algoResultItem.add("copywriting_info", copywritingInfo);
        JsonArray innerAlgoResult = new JsonArray();
        innerAlgoResult.add(algoResultItem);

        JsonObject asynchronousParameterMsg = new JsonObject();
        asynchronousParameterMsg.addProperty("taskId", taskId);
        asynchronousParameterMsg.addProperty("algoType", "ImageGenerationCopyWritingByChatgptService");
        asynchronousParameterMsg.add("params", params);
        asynchronousParameterMsg.add("algo_result", innerAlgoResult);

        return asynchronousParameterMsg;
    }


    /**
     * Polls until the file has content or `maxRetry` polls are used up; a `maxRetry` of zero or
     * less polls without limit. With 1000 this means up to 1000 queries with 999 sleeps of 500 ms,
     * about 500 seconds. On a timeout it returns the blank result. The BizException is reached
     * only when the loop throws, for example on interruption during sleep.
     */
    private String fetchResultIfAbsent(String taskId, int maxRetry)
            throws BizException {

        try {
            Long sleepCount = 0L;
            while (true) {
                sleepCount++;

                String asynchronousResult = this.queryOss(taskId);
                if (sleepCount % 10 == 0) {
                    // Converts the poll count to seconds at 500 ms each, e.g. 10 polls log 5
                    // seconds.
                    log.info("aiBanner taskId: {}, waited for {} seconds", taskId, sleepCount * 500 / 1000);
                }
                if (!StringUtils.isBlank(asynchronousResult)
                        || (maxRetry > 0 && sleepCount >= maxRetry)) {
                    return asynchronousResult;
                }
                Thread.sleep(500);
            }
        } catch (Exception e) {
            log.error("aiBanner recommend error, taskId: {}", taskId, e);
        }
        throw new BizException(ResultStatusEnum.NOT_FOUND);
    }

    /**
     * Reads `<ossPathPrefix>/<taskId>` from the configured bucket. A read error is logged and
     * returns "", which the poller treats as not ready yet.
     */
    private String queryOss(String taskId) {
        String asynchronousResult = "";
        String ossFileName = ossPathPrefix + "/" + taskId;
        try {
            asynchronousResult = ossClient.get().getContent(ossBucketName, ossFileName);
        } catch (Exception e) {
            log.error("Query file:{} from oss with exception", ossFileName, e);
        }
        return asynchronousResult;
    }


    @Override
    public void close() throws IOException {
    }

    @Override
    protected void finalize() {
        // Delegates to `close`, which holds no resources, so only the debug logs have an effect.
        log.debug("Finalize begin");
        try {
            this.close();
        } catch (IOException e) {
            log.error("IOException happened while closing {}", this);
        } finally {
            log.debug("Finalize end");
        }
    }
}
