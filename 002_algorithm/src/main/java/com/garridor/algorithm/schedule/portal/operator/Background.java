/*
 * Asynchronous operator that hands background-image generation to a remote service over a message
 * queue and completes when the reply arrives on a second queue. initialize resolves the context
 * keys it reads and writes, then builds a forward producer and a backward consumer. The consumer's
 * callback closes over those keys and the ContextProducer. invoke checks the context, stamps a
 * cost entry under this operator's id, publishes a request that embeds the whole context, and
 * returns DETACH. The callback later accepts only replies that carry that cost entry and pass the
 * configured filters, and re-sends the resulting context through the ContextProducer under the
 * same message key.
 */
package com.garridor.algorithm.schedule.portal.operator;

import com.google.common.collect.Maps;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.garridor.algorithm.portal.strategy.BranchCondition;
import com.garridor.algorithm.recommend.common.base.enums.ResultStatusEnum;
import com.garridor.algorithm.schedule.framework.AsyncOperator;
import com.garridor.algorithm.schedule.framework.AsyncResponse;
import com.garridor.algorithm.schedule.framework.ContextListener;
import com.garridor.algorithm.schedule.framework.ContextProducer;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.JsonUtils;
import com.garridor.algorithm.util.global_resource.GlobalResource;
import com.garridor.algorithm.util.global_resource.MqProducer;
import com.garridor.algorithm.util.message.ProducerWrapper;
import com.garridor.algorithm.util.message.SimpleConsumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Background extends AsyncOperator {

    private static final Logger log = LoggerFactory.getLogger(Background.class);

    private static final Map<String, String>  header = new HashMap<String,String>(){{put("Content-Type", "application/json");}};
    /**
     * Location of the per-operator cost object in the input context. invoke adds this operator's
     * entry there, and the reply callback looks for the entry again.
     */
    private static final ContextPath costPath = ContextPath.compile("$['__cost__']").get();

    /**
     * The input fields hold context key names read from config['input'], used with readAsString
     * and readName. Width and height are compiled into root paths instead, because they are read
     * with readAsLong.
     */
    private String inputTaskId;

    private boolean hasInitialized = false;

    private String inputSegUrl;

    private String inputSegBbox;

    private String inputTemplateId;

    private String inputLayout;

    /**
     * Context key under which the callback stores the generated image array on success.
     */
    private String outputBackground;

    private String inputImageUrl;

    private ContextPath inputOrigWidth;

    private ContextPath inputOrigHeight;

    /**
     * Set once in initialize. The reply callback uses it to publish results, so it must be set
     * before any reply is handled.
     */
    private ContextProducer contextProducer = null;

    /**
     * Consumer of reply messages; present only after initializeMsgMigration succeeded.
     */
    private Optional<SimpleConsumer> msgMigration = Optional.empty();

    /**
     * Request producer bound to the configured topic and tag. Initialization fails unless it is
     * present, which lets invoke call get() without a check.
     */
    private Optional<ProducerWrapper> forwardProducer = Optional.empty();


    public Background() {
    }

    @Override
    public boolean isInitialized() {
        return hasInitialized;
    }

    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, ContextProducer contextProducer) {

        if (isInitialized())
            return true;

        // Checked before anything else because the reply callback built below has no other way to
        // publish results.
        if (contextProducer == null) {
            log.error("ContextProducer must be non-null");
            return false;
        }

        this.contextProducer = contextProducer;


        ContextReader configReader = new ContextReader(config, true);

        inputTaskId = ContextReader.getOrBlank(configReader, "$['input']['taskId']");
        // The configured key is wrapped as a root path, so origWidth "w" becomes $['w']. A path
        // that fails to compile becomes null and is rejected by the check below.
        inputOrigWidth = ContextPath.compile(String.format("$['%s']", ContextReader.getOrBlank(configReader, "$['input']['origWidth']"))).orElse(null);
        inputOrigHeight = ContextPath.compile(String.format("$['%s']", ContextReader.getOrBlank(configReader, "$['input']['origHeight']"))).orElse(null);
        inputImageUrl = ContextReader.getOrBlank(configReader, "$['input']['imageUrl']");
        inputSegUrl = ContextReader.getOrBlank(configReader, "$['input']['segUrl']");
        inputSegBbox = ContextReader.getOrBlank(configReader, "$['input']['segBbox']");
        inputTemplateId = ContextReader.getOrBlank(configReader, "$['input']['templateId']");
        inputLayout = ContextReader.getOrBlank(configReader, "$['input']['layout']");
        if (StringUtils.isAnyBlank(inputTaskId, inputImageUrl, inputSegUrl, inputSegBbox, inputTemplateId, inputLayout) ||
                ObjectUtils.anyNull(inputOrigWidth, inputOrigHeight)) {
            log.error("Missing input->taskId/imageUrl/origWidth/origHeight/segUrl/segBbox/templateId/layout in config: {}", config);
            return false;
        }

        outputBackground = ContextReader.getOrBlank(configReader, "$['output']['background']");
        if(StringUtils.isAnyBlank(outputBackground)){
            log.error("Missing output->background in config: {}", config);
            return false;
        }

        String mqServer = ContextReader.getOrBlank(configReader, "$['option']['mq_server']");
        // The config value is not the server address but a path looked up in globalVar. The value
        // found there, possibly blank, is what both queues receive as server.
        mqServer = ContextReader.getOrBlank(globalVar, mqServer);

        // The forward producer is built first, so when it fails no consumer is created.
        if (!initializeForwardProducer(configReader, mqServer)) {
            log.error("Failed to initialize forwardMq with {}", config);
            return false;
        }

        if (!initializeMsgMigration(config, configReader, mqServer)) {
            log.error("Failed to initialize MsgMigration with {}", config);
            return false;
        }

        this.hasInitialized = true;
        return isInitialized();
    }


    private boolean initializeForwardProducer(ContextReader configReader, String mqServer) {

        String topic = ContextReader.getOrBlank(configReader, "$['option']['forward_mq']['topic']");
        String tag = ContextReader.getOrBlank(configReader, "$['option']['forward_mq']['tag']");
        JsonObject forwardMqParams = configReader.read(ContextPath.compile("$['option']['forward_mq']").get(), JsonObject.class).orElse(null);
        if (forwardMqParams != null) {
            // The config subtree is copied before server is added, so the caller's config object
            // is left unchanged.
            forwardMqParams = forwardMqParams.deepCopy();
            forwardMqParams.addProperty("server", mqServer);
        }

        Optional<MqProducer> producer = GlobalResource.getOrCreate(MqProducer.class, forwardMqParams);
        // Present only when a producer exists and both topic and tag are non-blank. The producer
        // is wrapped with that topic/tag pair, so each send needs only a key and a body.
        forwardProducer =  producer.isPresent() ?
                !StringUtils.isAnyBlank(topic, tag) ? Optional.of(ProducerWrapper.of(producer.get(), Pair.of(topic, tag))) : Optional.empty() :
                Optional.empty();

        return forwardProducer.isPresent();
    }


    private boolean initializeMsgMigration(JsonObject config, ContextReader configReader, String mqServer) {

        Optional<SimpleConsumer.CallBack> msgCallBack = makeBackwardMsgCallback(configReader);
        if (!msgCallBack.isPresent()) {
            log.error("Failed to make callback instance with {}", config);
            return false;
        }

        Map<String, String> params4Backward = getMqParams(configReader, mqServer, "backward_mq");
        // The parameter map's string form serves as the consumer name, so equal parameters give
        // equal names.
        msgMigration = SimpleConsumer.make(params4Backward.toString(), params4Backward, msgCallBack.get(), null);
        return msgMigration.isPresent();
    }

    private Optional<SimpleConsumer.CallBack> makeBackwardMsgCallback(ContextReader configReader) {

        // backward_msg_filter must compile to at least one condition. An empty or uncompilable
        // filter stops initialization.
        String condition = ContextReader.getOrBlank(configReader, "$['option']['backward_msg_filter']");
        List<BranchCondition> conditions = BranchCondition.compileConditions(condition);
        if (conditions.isEmpty()) {
            log.error("No valid condition in {}", condition);
            return Optional.empty();
        }

        SimpleConsumer.CallBack callback = new SimpleConsumer.CallBack() {
            @Override
            public ConsumeConcurrentlyStatus apply(String listenerName, String msgKey, String msgBody) {

                Optional<JsonObject> msgObj = JsonUtils.fromJson(msgBody, JsonObject.class);
                // A body that does not parse as an object leaves this reader built over null.
                ContextReader msgObjReader = new ContextReader(msgObj.orElse(null));

                // A one-element array lets the lambda below assign the cost entry, since captured
                // locals must be effectively final.
                final JsonElement[] origCost = {null};
                // Looks up this operator's own entry in the reply's cost record, the one invoke
                // wrote before sending.
                msgObjReader.read(ContextListener.path4Cost, JsonObject.class).ifPresent(x -> origCost[0] = x.get(id()));

                // Replies with no such entry, a non-object entry, or any failed filter are
                // acknowledged as consumed and otherwise ignored.
                ConsumeConcurrentlyStatus status = ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                if (origCost[0] != null && origCost[0].isJsonObject() && conditions.stream().allMatch(x -> x.check(msgObjReader))) {

                    String resultCode = msgObjReader.readAsString("success").orElse("");
                    JsonObject context = msgObjReader.readName("context", JsonObject.class).orElse(null);
                    JsonArray background = msgObjReader.readName("resultUrl", JsonArray.class).orElse(null);

                    String msg = msgObjReader.readAsString("msg").orElse("");

                    int resCode;
                    String resMsg;
                    // There are three outcomes. A missing context or resultUrl is a format
                    // failure. success "true" with a non-empty resultUrl array is success.
                    // Anything else is a service failure. Both failure branches store msg under
                    // __traceback__.
                    if (ObjectUtils.anyNull(context, background)) {
                        log.error("Illegal response from BackgroundGenerate service: {}", msgBody);
                        resCode = ResultStatusEnum.FAIL.getCode();
                        resMsg = "图片生成返回结果格式异常";
                        // context may be the missing piece, so an empty object is created to carry
                        // the traceback.
                        context = context == null ? new JsonObject() : context;
                        context.addProperty("__traceback__", msg);
                    }
                    else if (resultCode.equals("true") && !background.isEmpty()) {
                        // The reply's cost entry for this operator is updated with the arrival
                        // time before the images are stored under outputBackground.
                        Cost.update(origCost[0].getAsJsonObject(), System.currentTimeMillis());
                        resCode = 200;
                        resMsg = "SUCCESS";
                        context.add(outputBackground, background);
                    }
                    else {
                        log.error("Response from BackgroundGenerate service with success=false: {}", msgBody);
                        resCode = ResultStatusEnum.FAIL.getCode();
                        resMsg = "图片生成返回失败结果";
                        context.addProperty("__traceback__", msg);
                    }

                    log.info("send message: {}", context);
                    // re-send message with msgKey
                    status = contextProducer.send(msgKey, resCode, resMsg, context);
                }
                return status;
            }
        };

        return Optional.of(callback);
    }

    private Map<String, String> getMqParams(ContextReader configReader, String mqServer, String mqKey) {

        Map<String, String> params4Backward = Maps.newHashMap();
        // Only primitive values are kept, as strings; nested objects or arrays are dropped. For
        // example, {"topic":"t","opts":{}} yields only topic.
        configReader.read(ContextPath.compile(String.format("$['option']['%s']", mqKey)).get(), JsonObject.class).ifPresent(kv ->
                kv.entrySet().forEach(x -> {
                    if (x.getValue().isJsonPrimitive())
                        params4Backward.put(x.getKey(), x.getValue().getAsString());
                }));
        // Put last, so any server entry in the config is overwritten by the resolved one.
        params4Backward.put("server", mqServer);

        return params4Backward;
    }

    @Override
    public Optional<AsyncResponse> invoke(String msgKey, ContextReader input) {

        if (!isInitialized()) {
            log.error("AsyncOperator has not been initialized yet");
            return Optional.empty();
        }

        long start = System.currentTimeMillis();

        // The whole context root, later embedded in the request so that the reply can carry it
        // back.
        Optional<JsonObject> context = input.read(ContextPath.ROOT, JsonObject.class);
        Optional<JsonObject> cost = input.read(costPath, JsonObject.class);
        String taskId = input.readAsString(inputTaskId).orElse("");
        String templateId = input.readAsString(inputTemplateId).orElse("");

        Optional<Long> origWidth = input.readAsLong(inputOrigWidth);
        Optional<Long> origHeight = input.readAsLong(inputOrigHeight);
        String imageUrl = input.readAsString(inputImageUrl).orElse("");
        String segUrl = input.readAsString(inputSegUrl).orElse("");
        Optional<JsonArray> segBbox = input.readName(inputSegBbox, JsonArray.class);
        Optional<JsonArray> layout = input.readName(inputLayout, JsonArray.class);

        // segBbox.get() and layout.get() run only when every Optional is present, because || stops
        // at the first true test. Empty segBbox or layout arrays are rejected as well.
        if (StringUtils.isAnyBlank(taskId, templateId, segUrl, imageUrl) ||
                !Stream.of(context, cost, segBbox, layout, origWidth, origHeight).allMatch(Optional::isPresent) ||
                Stream.of(segBbox.get(), layout.get()).anyMatch(JsonArray::isEmpty)) {
            log.error("Missing taskId/templateId/segUrl/segBbox/layout in context: {}", input);
            return Optional.empty();
        }

        // Starts this operator's cost entry with begin and end both set to start. The reply
        // callback ignores any message that lacks this entry.
        cost.get().add(id(), Cost.of(start, start).toJson());

        JsonObject request = new JsonObject();
        request.addProperty("requestId", taskId);
        request.addProperty("imageUrl", imageUrl);
        request.addProperty("segUrl", segUrl);
        request.addProperty("imageWidth", origWidth.get());
        request.addProperty("imageHeight", origHeight.get());
        request.add("boundingBox", segBbox.get());
        // Canvas size, sample count and the empty prompt fields are fixed values, not taken from
        // config.
        request.addProperty("canvasWidth", 800L);
        request.addProperty("canvasHeight", 800L);
        // The target box is goods_bbox of the first layout entry, which must be a JSON object.
        // layout is known to be non-empty from the check above.
        request.add("targetBBox", layout.get().get(0).getAsJsonObject().get("goods_bbox"));
        request.addProperty("templateId", templateId);

        request.addProperty("productPrompt", "");
        request.addProperty("placementPrep", "");
        request.addProperty("placementNoun", "");
        request.addProperty("backgroundPrep", "");
        request.addProperty("backgroundNoun", "");
        request.addProperty("detailPrep", "");
        request.addProperty("detailNoun", "");
        request.addProperty("userPrompt", "");

        request.addProperty("numSamples", 4L);
        request.addProperty("referenceImageUrl", "");

        request.add("context", context.get());         // add context
        // forwardProducer is present whenever isInitialized is true, so get() holds here.
        ConsumeConcurrentlyStatus status = forwardProducer.get().sendMessage(msgKey, request.toString());
        AsyncResponse response;
        // A failed publish yields a FAIL response with an empty payload. A successful one yields
        // 200 with DETACH and an empty payload, and the callback later sends the real result.
        if (!ConsumeConcurrentlyStatus.CONSUME_SUCCESS.equals(status)) {
            response = AsyncResponse.of(ResultStatusEnum.FAIL.getCode(), "发送消息至图片生成服务失败", new JsonObject());
        }
        else {
            // the result arrives later through the backward message
            response = AsyncResponse.of(200, "DETACH", new JsonObject());
        }

        return Optional.of(response);
    }

}
