/*
 * Turns one spoken-script result into one editable video protocol per spoken track, with matched
 * stock footage and pictures laid under each track. initialize must run first and succeed; it
 * reads from the config the context paths and storage settings that every later invoke uses, and
 * invoke returns false until it has. invoke then loads the subtitle JSON and the material pool,
 * either from the context or through the OSS client pool. It normalises each sentence's timing
 * fields and matches material to each track. It may merge a digital-human clip, adds a random BGM,
 * a transition and picture filters, and writes the protocol, draft and index maps back to the
 * context. All the per-call data stays in local variables; only configuration, the OSS clients and
 * the parsed label tables are kept on the instance.
 */
package com.garridor.algorithm.portal.operator.aiVideoStudio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.recommend.common.base.enums.ResultStatusEnum;
import com.garridor.algorithm.recommend.common.util.Md5Util;
import com.garridor.algorithm.util.ClassUtils;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.JsonUtils;
import com.garridor.algorithm.util.global_resource.GlobalResource;
import com.garridor.algorithm.util.global_resource.OssClient;
import com.garridor.algorithm.util.global_resource.OssClientPool;
import com.garridor.algorithm.util.global_resource.SpeakerZoo;
import com.garridor.common.util.exception.BizException;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operator whose instance state is filled once by initialize and only read by invoke.
 * getTransform, generateFilterList and modifyVideoOralTrack are the geometry and effect helpers
 * invoke calls for each generated video.
 */
public class pitMergeAndMaterialMatch extends Operator {
    private static final Logger log = LoggerFactory.getLogger(pitMergeAndMaterialMatch.class);
    /**
     * Each input path points at a config entry whose value is itself a context path string; invoke
     * later reads the real order, task, ratio and material values through those strings.
     */
    @NonNull
    private static final ContextPath cp4InputOrderId = ContextPath.compile("$['input']['orderId']").get();
    @NonNull
    private static final ContextPath cp4InputTaskId = ContextPath.compile("$['input']['taskId']").get();
    @NonNull
    private static final ContextPath cp4InputCurrentTimeMillis = ContextPath.compile("$['input']['currentTimeMillis']").get();
    @NonNull
    private static final ContextPath cp4InputVideoType = ContextPath.compile("$['input']['videoType']").get();
    @NonNull
    private static final ContextPath cp4InputWidthHeightRatio = ContextPath.compile("$['input']['widthHeightRatio']").get();
    @NonNull
    private static final ContextPath cp4InputOralSubtitleResultOssPath = ContextPath.compile("$['input']['oralSubtitleResultOssPath']").get();
    @NonNull
    private static final ContextPath cp4InputMaterialList = ContextPath.compile("$['input']['materialList']").get();
    @NonNull
    private static final ContextPath cp4InputMaterialListOssUrl = ContextPath.compile("$['input']['materialListOssUrl']").get();
    @NonNull
    private static final ContextPath cp4InputUsedResourceIdList = ContextPath.compile("$['input']['usedResourceIdList']").get();
    @NonNull
    private static final ContextPath cp4InputNeedDigitalHuman = ContextPath.compile("$['input']['needDigitalHuman']").get();
    @NonNull
    private static final ContextPath cp4InputItemCategory = ContextPath.compile("$['input']['itemCategory']").get();

    /**
     * Output paths name config entries that hold the context keys invoke writes to; the seven
     * result collections are stored under those keys.
     */
    @NonNull
    private static final ContextPath cp4OutputVideoProtocolPK2DetailMap = ContextPath.compile("$['output']['videoProtocolPK2DetailMap']").get();
    @NonNull
    private static final ContextPath cp4OutputVideoProtocolDraftPK2DetailMap = ContextPath.compile("$['output']['videoProtocolDraftPK2DetailMap']").get();
    @NonNull
    private static final ContextPath cp4OutputVideoProtocolOssPath2indexMap = ContextPath.compile("$['output']['videoProtocolOssPath2indexMap']").get();
    @NonNull
    private static final ContextPath cp4OutputUseDigitalHuman = ContextPath.compile("$['output']['useDigitalHuman']").get();
    @NonNull
    private static final ContextPath cp4OutputBgmStyle = ContextPath.compile("$['output']['bgmStyle']").get();
    @NonNull
    private static final ContextPath cp4OutputTtsStyle = ContextPath.compile("$['output']['ttsStyle']").get();
    @NonNull
    private static final ContextPath cp4OutputRecommendTag = ContextPath.compile("$['output']['recommendTag']").get();
    /**
     * Pool for the per-video recommend tag; selectRandom draws one entry for each protocol that is
     * produced.
     */
    private static List<String> recommendTag = new ArrayList<String>() {{
        add("行业爆款");
        add("首选推荐");
        add("时下最新");
        add("爆款脚本");
    }};

    /**
     * Both constants are used only by generateFilterList. A slide may move at most 35% of the
     * pit's shorter side over 8000 ms, which sets the pixel speed limit for picture slides.
     */
    private static Double MAX_MOVE_RATIO = 0.35;
    private static Long RECOMMENDED_MOVE_TIME = 8000l;
    /**
     * These hold context path strings read from config, not request values; each must be non-empty
     * for initialize to succeed.
     */
    private String inputOrderId = null;
    private String inputTaskId = null;
    private String inputCurrentTimeMillis = null;
    private String inputVideoType = null;
    private String inputWidthHeightRatio = null;
    private String inputOralSubtitleResultOssPath = null;
    private String inputMaterialList = null;
    private String inputMaterialListOssUrl = null;
    private String inputUsedResourceIdList = null;
    private String inputNeedDigitalHuman = null;
    private String inputItemCategory = null;
    /**
     * Context keys for the outputs; invoke puts one collection under each of them at the end of
     * every call.
     */
    private String outputVideoProtocolPK2DetailMap = null;
    private String outputVideoProtocolDraftPK2DetailMap = null;
    private String outputVideoProtocolOssPath2indexMap = null;
    private String outputBgmStyle = null;
    private String outputTtsStyle = null;
    private String outputRecommendTag = null;
    private String outputUseDigitalHuman = null;
    /**
     * Bucket and prefix values are resolved indirectly: the config names a path into the global
     * variables, and the string found there is stored here.
     */
    private String protocolOssBucketName = null;
    private String protocolOssPathPrefix = null;
    private String draftOssBucketName = null;
    private String draftOssPathPrefix = null;
    private String digitalHumanOssBucketName = null;
    private String digitalHumanOssPathPrefix = null;

    /**
     * Maps the requested width:height string to a fixed output size of {width, height}. The short
     * ratio forms and the pixel forms resolve to the same numbers, so "9:16" and "720:1280" both
     * give 720x1280. Any other key makes invoke throw a bad-request error.
     */
    private Map<String, List<Long>> ratio2Resolution = new HashMap<String, List<Long>>() {{
        put("1:1", new ArrayList<Long>() {{
            add(800l);
            add(800l);
        }});
        put("16:9", new ArrayList<Long>() {{
            add(1280l);
            add(720l);
        }});
        put("9:16", new ArrayList<Long>() {{
            add(720l);
            add(1280l);
        }});
        put("3:4", new ArrayList<Long>() {{
            add(750l);
            add(1000l);
        }});
        put("4:3", new ArrayList<Long>() {{
            add(1000l);
            add(750l);
        }});
        put("2:3", new ArrayList<Long>() {{
            add(800l);
            add(1200l);
        }});
        put("3:2", new ArrayList<Long>() {{
            add(1200l);
            add(800l);
        }});
        put("800:800", new ArrayList<Long>() {{
            add(800l);
            add(800l);
        }});
        put("1280:720", new ArrayList<Long>() {{
            add(1280l);
            add(720l);
        }});
        put("720:1280", new ArrayList<Long>() {{
            add(720l);
            add(1280l);
        }});
        put("750:1000", new ArrayList<Long>() {{
            add(750l);
            add(1000l);
        }});
        put("1000:750", new ArrayList<Long>() {{
            add(1000l);
            add(750l);
        }});
        put("800:1200", new ArrayList<Long>() {{
            add(800l);
            add(1200l);
        }});
        put("1200:800", new ArrayList<Long>() {{
            add(1200l);
            add(800l);
        }});
        put("1080:1920", new ArrayList<Long>() {{
            add(1080l);
            add(1920l);
        }});
        put("1920:1080", new ArrayList<Long>() {{
            add(1920l);
            add(1080l);
        }});
    }};
    /**
     * Effect templates for picture filters. generateFilterList deep-copies one per picture before
     * setting its timing and slide fields, so these shared objects are never edited.
     */
    private Map<String, JsonObject> effectName2Obj = new HashMap<String, JsonObject>() {{
        put("SLIDE", JsonUtils.fromJson("{\"freezeFrame\":1,\"startTime\":0,\"endTime\":2000,\"fragCodeList\":[\"https://algo-data.example/footage_effect/translate/translate.frag\"],\"samplingList\":[1],\"uniformList\":[{\"scaleMode\":0}],\"from\":0,\"to\":1}", JsonObject.class).get());
        put("ZOOM", JsonUtils.fromJson("{\"startTime\":0,\"endTime\":2000,\"fragCodeList\":[\"https://algo-data.example/footage_effect/grow/grow1.frag\"],\"samplingList\":[1],\"uniformList\":[{\"range\":1.1}],\"from\":0,\"to\":1}", JsonObject.class).get());
    }};
    /**
     * Set in initialize from the global resources. The pool fetches content by URL; the client
     * supplies the endpoint used to build output paths and is handed to the digital-human lookup.
     */
    private Optional<OssClientPool> ossClientPool = null;
    private Optional<OssClient> ossClient = null;
    /**
     * Read as a Boolean from the global variables and passed straight to the segment recommender;
     * initialize fails if it stays null.
     */
    private Boolean maxOnly = null;
    private String imageQualityLabels2Score = null;
    /**
     * Filled from the "label:score" list in imageQualityLabels2Score and passed to material
     * extraction.
     */
    private Map<Long, Long> imageQualityLabels2ScoreMap = new HashMap<>();
    private String badLabelIdsStr = null;
    /**
     * Parsed from the comma list in badLabelIdsStr and used to filter the candidate material after
     * extraction.
     */
    private List<Long> badLabelIds = new ArrayList<>();

    /**
     * Set only at the end of a fully successful initialize, so any earlier failure leaves the
     * operator unusable and a later initialize call retries.
     */
    private boolean hasInitialized = false;

    /**
     * Computes a scale and translate transform that places a digital-human clip of webmW x webmH
     * inside a box on a canvasW x canvasH canvas. The box's corner and size come from the player
     * percentages in choosenPlayer. Scale is the boxed size over the clip's contain-fit size on
     * the full canvas. Translate is the centre offset as a fraction of canvas size. Worked case:
     * an 800x800 canvas, percentages 0.6 and 0.5, extend 1.0 and a 720x1280 clip give x=480,
     * y=400, and a box of 320x568.9. Contain-fit is 450x800, so scale is 0.711 on both axes and
     * translate is (0.3, 0.356).
     */
    private static JsonObject getTransform(float canvasW, float canvasH, float webmW, float webmH, JsonObject choosenPlayer) {
        ///************************************计算可视区域开始************************************/
        float widthPercent, heightPercent, outBoxExtend;
        // Float ratio tests pick the player keys: exactly 1.0 uses the 1_1 keys, exactly 0.75
        // (750/1000) uses the 3_4 keys. Every other canvas, including landscape ones such as
        // 1280x720, falls to the 9_16 keys. A missing key makes getAsJsonPrimitive return null and
        // the call throw.
        if (canvasW / canvasH == 1.0) {
            widthPercent = Float.valueOf(choosenPlayer.getAsJsonPrimitive("1_1_X_PERCENT").getAsString());
            heightPercent = Float.valueOf(choosenPlayer.getAsJsonPrimitive("1_1_Y_PERCENT").getAsString());
            outBoxExtend = Float.valueOf(choosenPlayer.getAsJsonPrimitive("OUT_BOX_EXTEND").getAsString());
        } else if (canvasW / canvasH == 0.75) {
            widthPercent = Float.valueOf(choosenPlayer.getAsJsonPrimitive("3_4_X_PERCENT").getAsString());
            heightPercent = Float.valueOf(choosenPlayer.getAsJsonPrimitive("3_4_Y_PERCENT").getAsString());
            outBoxExtend = Float.valueOf(choosenPlayer.getAsJsonPrimitive("OUT_BOX_EXTEND").getAsString());
        } else {
            widthPercent = Float.valueOf(choosenPlayer.getAsJsonPrimitive("9_16_X_PERCENT").getAsString());
            heightPercent = Float.valueOf(choosenPlayer.getAsJsonPrimitive("9_16_Y_PERCENT").getAsString());
            outBoxExtend = Float.valueOf(choosenPlayer.getAsJsonPrimitive("OUT_BOX_EXTEND").getAsString());
        }
        // The percentages scale the canvas to the box's top-left corner, so a larger percentage
        // pushes the box right or down.
        float x = canvasW * widthPercent;               // 可视区域的左顶点坐标
        float y = canvasH * heightPercent;              // 可视区域的左顶点坐标

        float zoomWidth = (canvasW - x) * outBoxExtend; // 原始宽度放大 n * 原始几何区域宽度 [Bug: 这里按照widthPercent与heightPercent同比例放大宽和高, 导致可视区域长宽比例不同时无法精准匹配可视区域]
        // Height follows the clip's own aspect, so the box always has the clip's proportions. This
        // is why the later inBox branch picks either side and gets the same size, up to float
        // rounding.
        float zoomHeight = zoomWidth * webmH / webmW;   // 等比等高按长宽比例同比例缩放
        // ///************************************计算可视区域结束************************************/

        ///************************************计算变换矩阵开始************************************/
        //画布中心坐标
        float canvasCenterX = canvasW / 2.0f;
        float canvasCenterY = canvasH / 2.0f;
        //PNG中心坐标
        float pngCenterX = x + zoomWidth / 2.0f;
        float pngCenterY = y + zoomHeight / 2.0f;
        //画布及原始png长宽比例
        float canvasAspect = canvasW / canvasH;
        float pngAspect = webmW / webmH;
        //求在 内切 缩放模式下的尺寸
        float dstH = 0f, dstW = 0f;
        // Contain-fit of the clip on the whole canvas: a clip wider than the canvas fills the
        // width, otherwise it fills the height. The scale below is relative to this size, not to
        // the raw clip pixels.
        if (canvasAspect < pngAspect) { //内切时优先按照画布宽度优先进行缩放
            dstW = canvasW;
            dstH = dstW / pngAspect;
        } else {
            dstH = canvasH;
            dstW = dstH * pngAspect;
        }
        //求在 内切 框模式下的尺寸
        float pngBoxAspect = zoomWidth / zoomHeight;
        float inBoxPngW = 0f, inBoxPngH = 0f;
        if (pngBoxAspect < pngAspect) { //内切时优先按照可视区域宽度优先进行缩放
            inBoxPngW = zoomWidth;
            inBoxPngH = inBoxPngW / pngAspect;
        } else {
            inBoxPngH = zoomHeight;
            inBoxPngW = inBoxPngH * pngAspect;
        }

        // Scale is the ratio of the boxed size to the full-canvas fit. Translation is normalised
        // by the canvas size, so +0.5 would move the centre by half a canvas.
        float scaleX = inBoxPngW / dstW;
        float scaleY = inBoxPngH / dstH;
        float translateX = (pngCenterX - canvasCenterX) / canvasW;
        float translateY = (pngCenterY - canvasCenterY) / canvasH;
        ///************************************计算变换矩阵结束************************************/
        JsonObject transform = new JsonObject();
        JsonArray rotate = new JsonArray();
        rotate.add(0);
        rotate.add(0);
        rotate.add(0);
        transform.add("rotate", rotate);
        JsonArray scale = new JsonArray();
        scale.add(scaleX);
        scale.add(scaleY);
        scale.add(1);
        transform.add("scale", scale);
        JsonArray translate = new JsonArray();
        translate.add(translateX);
        translate.add(translateY);
        translate.add(0);
        transform.add("translate", translate);
        return transform;
    }

    /**
     * Reads the config once and fails fast. It needs every path and setting listed in the
     * emptiness check, a non-null maxOnly, parseable label tables, and both OSS resources present
     * in globalResources. If any is missing it returns false and leaves hasInitialized false.
     */
    @Override
    public boolean initialize(final JsonObject config, final ContextReader globalVar, final Map<String, GlobalResource.Resource> globalResources) {
        // A second call after success does nothing, so the config of the first successful call
        // stays in force.
        if (isInitialized()) { // already initialized.
            return true;
        }
        // Each readAsString only assigns when the entry is present, so absent entries leave the
        // field null and the emptiness check below rejects them.
        final ContextReader contextReader = new ContextReader(config, true);
        contextReader.readAsString(cp4InputOrderId).ifPresent(x -> inputOrderId = x);
        contextReader.readAsString(cp4InputTaskId).ifPresent(x -> inputTaskId = x);
        contextReader.readAsString(cp4InputCurrentTimeMillis).ifPresent(x -> inputCurrentTimeMillis = x);
        contextReader.readAsString(cp4InputVideoType).ifPresent(x -> inputVideoType = x);
        contextReader.readAsString(cp4InputWidthHeightRatio).ifPresent(x -> inputWidthHeightRatio = x);
        contextReader.readAsString(cp4InputOralSubtitleResultOssPath).ifPresent(x -> inputOralSubtitleResultOssPath = x);
        contextReader.readAsString(cp4InputMaterialList).ifPresent(x -> inputMaterialList = x);
        contextReader.readAsString(cp4InputMaterialListOssUrl).ifPresent(x -> inputMaterialListOssUrl = x);
        contextReader.readAsString(cp4InputUsedResourceIdList).ifPresent(x -> inputUsedResourceIdList = x);
        contextReader.readAsString(cp4InputNeedDigitalHuman).ifPresent(x -> inputNeedDigitalHuman = x);
        contextReader.readAsString(cp4InputItemCategory).ifPresent(x -> inputItemCategory = x);
        contextReader.readAsString(cp4OutputVideoProtocolPK2DetailMap).ifPresent(x -> outputVideoProtocolPK2DetailMap = x);
        contextReader.readAsString(cp4OutputVideoProtocolDraftPK2DetailMap).ifPresent(x -> outputVideoProtocolDraftPK2DetailMap = x);
        contextReader.readAsString(cp4OutputVideoProtocolOssPath2indexMap).ifPresent(x -> outputVideoProtocolOssPath2indexMap = x);
        contextReader.readAsString(cp4OutputBgmStyle).ifPresent(x -> outputBgmStyle = x);
        contextReader.readAsString(cp4OutputTtsStyle).ifPresent(x -> outputTtsStyle = x);
        contextReader.readAsString(cp4OutputRecommendTag).ifPresent(x -> outputRecommendTag = x);
        contextReader.readAsString(cp4OutputUseDigitalHuman).ifPresent(x -> outputUseDigitalHuman = x);
        // Option values are indirect: the config holds a path string, which is compiled and read
        // from globalVar. A non-primitive option, an uncompilable path or a path missing from
        // globalVar all leave the field null.
        contextReader.read(ContextPath.compile("$['option']['protocolOssBucketName']").get(), JsonElement.class)
                .ifPresent(x -> {
                    if (x.isJsonPrimitive()) {
                        ContextPath.compile(x.getAsString())
                                .ifPresent(path -> globalVar.read(path, String.class)
                                        .ifPresent(y -> protocolOssBucketName = y));
                    }
                });
        contextReader.read(ContextPath.compile("$['option']['protocolOssPathPrefix']").get(), JsonElement.class)
                .ifPresent(x -> {
                    if (x.isJsonPrimitive()) {
                        ContextPath.compile(x.getAsString())
                                .ifPresent(path -> globalVar.read(path, String.class)
                                        .ifPresent(y -> protocolOssPathPrefix = y));
                    }
                });
        contextReader.read(ContextPath.compile("$['option']['draftOssBucketName']").get(), JsonElement.class)
                .ifPresent(x -> {
                    if (x.isJsonPrimitive()) {
                        ContextPath.compile(x.getAsString())
                                .ifPresent(path -> globalVar.read(path, String.class)
                                        .ifPresent(y -> draftOssBucketName = y));
                    }
                });
        contextReader.read(ContextPath.compile("$['option']['draftOssPathPrefix']").get(), JsonElement.class)
                .ifPresent(x -> {
                    if (x.isJsonPrimitive()) {
                        ContextPath.compile(x.getAsString())
                                .ifPresent(path -> globalVar.read(path, String.class)
                                        .ifPresent(y -> draftOssPathPrefix = y));
                    }
                });
        contextReader.read(ContextPath.compile("$['option']['digitalHumanOssBucketName']").get(), JsonElement.class)
                .ifPresent(x -> {
                    if (x.isJsonPrimitive()) {
                        ContextPath.compile(x.getAsString())
                                .ifPresent(path -> globalVar.read(path, String.class)
                                        .ifPresent(y -> digitalHumanOssBucketName = y));
                    }
                });
        contextReader.read(ContextPath.compile("$['option']['digitalHumanOssPathPrefix']").get(), JsonElement.class)
                .ifPresent(x -> {
                    if (x.isJsonPrimitive()) {
                        ContextPath.compile(x.getAsString())
                                .ifPresent(path -> globalVar.read(path, String.class)
                                        .ifPresent(y -> digitalHumanOssPathPrefix = y));
                    }
                });
        // maxOnly is read as a Boolean rather than a string, so it is not covered by isAnyEmpty
        // and has its own null check below.
        contextReader.read(ContextPath.compile("$['option']['maxOnly']").get(), JsonElement.class)
                .ifPresent(x -> {
                    if (x.isJsonPrimitive()) {
                        ContextPath.compile(x.getAsString())
                                .ifPresent(path -> globalVar.read(path, Boolean.class)
                                        .ifPresent(y -> maxOnly = y));
                    }
                });
        contextReader.read(ContextPath.compile("$['option']['imageQualityLabels2Score']").get(), JsonElement.class)
                .ifPresent(x -> {
                    if (x.isJsonPrimitive()) {
                        ContextPath.compile(x.getAsString())
                                .ifPresent(path -> globalVar.read(path, String.class)
                                        .ifPresent(y -> imageQualityLabels2Score = y));
                    }
                });
        contextReader.read(ContextPath.compile("$['option']['badLabelIds']").get(), JsonElement.class)
                .ifPresent(x -> {
                    if (x.isJsonPrimitive()) {
                        ContextPath.compile(x.getAsString())
                                .ifPresent(path -> globalVar.read(path, String.class)
                                        .ifPresent(y -> badLabelIdsStr = y));
                    }
                });

        // inputMaterialListOssUrl and the digital-human bucket and prefix are absent from this
        // list, so initialize succeeds while they are null. invoke checks the material URL for
        // presence before using it.
        if (StringUtils.isAnyEmpty(inputOrderId, inputTaskId, inputCurrentTimeMillis, inputVideoType,
                inputWidthHeightRatio, inputOralSubtitleResultOssPath, inputMaterialList,
                inputUsedResourceIdList, inputNeedDigitalHuman, inputItemCategory, outputVideoProtocolPK2DetailMap,
                outputVideoProtocolDraftPK2DetailMap, protocolOssBucketName, protocolOssPathPrefix,
                draftOssBucketName, draftOssPathPrefix, outputVideoProtocolOssPath2indexMap,
                outputBgmStyle, outputTtsStyle, outputRecommendTag, outputUseDigitalHuman, imageQualityLabels2Score,
                badLabelIdsStr)) {
            log.error("initialize: None of config entry should be empty/null");
            return false;
        }
        if (null == maxOnly) {
            log.error("initialize: maxOnly null");
            return false;
        }
        // The table is "label:score" pairs joined by commas; "3:80,5:60" gives {3:80, 5:60}. A
        // pair without a colon or with a non-numeric side throws inside the stream, and the catch
        // turns that into false. Pairs parsed before the bad one stay in the map.
        try {
            Arrays.stream(imageQualityLabels2Score.split(",")).forEach(kv -> {
                imageQualityLabels2ScoreMap.put(Long.valueOf(kv.split(":")[0]),
                        Long.valueOf(kv.split(":")[1]));
            });
        } catch (Exception e) {
            log.error("initialize: imageQualityLabels2Score error");
            return false;
        }
        // A comma list of numeric label ids, so "7,9" becomes [7, 9]; any non-numeric item fails
        // initialize.
        try {
            Arrays.stream(badLabelIdsStr.split(",")).forEach(t->badLabelIds.add(Long.valueOf(t)));
        } catch (Exception e) {
            log.error("initialize: badLabelIdsStr error");
            return false;
        }

        // The pool and client are looked up by ids from the config; a blank or unknown id yields
        // no resource and initialize returns false.
        final String ossClientPoolId = ContextReader.getOrBlank(contextReader, "$['option']['oss_client_pool']");

        // safeCast is expected to give an Optional, so both a null result and an empty Optional
        // count as missing.
        ossClientPool = ClassUtils.safeCast(globalResources.getOrDefault(ossClientPoolId, null), OssClientPool.class);
        if (ossClientPool == null || !ossClientPool.isPresent()) {
            log.error("Missing oss client pool named {}: {}", ossClientPoolId, config);
            return false;
        }

        final String ossClientId = ContextReader.getOrBlank(contextReader, "$['option']['oss_client_id']");
        ossClient = ClassUtils.safeCast(globalResources.getOrDefault(ossClientId, null), OssClient.class);
        if (ossClient == null || !ossClient.isPresent()) {
            log.error("Missing oss client named {}: {}", ossClientId, config);
            return false;
        }

        hasInitialized = true;
        return isInitialized();
    }

    /**
     * True only after the last step of a successful initialize.
     */
    @Override
    public boolean isInitialized() {
        return hasInitialized;
    }

    /**
     * Builds every video for one request. It validates inputs, fetches the subtitle and material
     * data, and normalises sentence and subtitle timings for each track. It then matches material,
     * builds one draft and protocol per track, and writes seven outputs to the context. Missing
     * required inputs, bad URLs and storage read failures throw BizException instead of returning
     * false. A track whose material match or protocol conversion yields null is left out of every
     * output.
     */
    @Override
    public boolean invoke(Context context) {

        // Runs before any context access, because the path fields are still null when initialize
        // has not succeeded.
        if (!isInitialized()) {
            log.error("pitMergeAndMaterialMatch has not been initialized");
            return false;
        }

        // Each field holds the path string from config, and context.read resolves it; orderId and
        // taskId must later parse as longs for getVideoUniqueInfo.
        Optional<JsonPrimitive> orderId = context.read(inputOrderId, JsonPrimitive.class);
        if (!orderId.isPresent()) {
            log.error("orderId not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "orderId not found");
        }

        Optional<JsonPrimitive> taskId = context.read(inputTaskId, JsonPrimitive.class);
        if (!taskId.isPresent()) {
            log.error("taskId not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "taskId not found");
        }

        Optional<JsonPrimitive> currentTimeMillis = context.read(inputCurrentTimeMillis, JsonPrimitive.class);
        if (!currentTimeMillis.isPresent()) {
            log.error("currentTimeMillis not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "currentTimeMillis not found");
        }

        Optional<JsonPrimitive> videoType = context.read(inputVideoType, JsonPrimitive.class);
        if (!videoType.isPresent()) {
            log.error("videoType not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "videoType not found");
        }

        Optional<JsonPrimitive> widthHeightRatio = context.read(inputWidthHeightRatio, JsonPrimitive.class);
        if (!widthHeightRatio.isPresent()) {
            log.error("widthHeightRatio not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "widthHeightRatio not found");
        }

        Optional<JsonPrimitive> oralSubtitleResultOssPath = context.read(inputOralSubtitleResultOssPath, JsonPrimitive.class);
        if (!oralSubtitleResultOssPath.isPresent()) {
            log.error("oralSubtitleResultOssPath not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "oralSubtitleResultOssPath not found");
        }
        // The subtitle result is fetched through the OSS pool, so the path must be a full URL; a
        // malformed one is reported as a bad request.
        URL oralSubtitleResultOssUrl = null;
        try {
            oralSubtitleResultOssUrl = new URL(oralSubtitleResultOssPath.get().getAsString());
        } catch (MalformedURLException e) {
            log.error("oralSubtitleResultOssPath MalformedURLException:{}", oralSubtitleResultOssPath.get());
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "oralSubtitleResultOssPath MalformedURLException:"
                            + oralSubtitleResultOssPath.get());
        }
        String oralSubtitleResult = null;
        try {
            oralSubtitleResult = ossClientPool.get().getContentByUrl(oralSubtitleResultOssUrl);
        } catch (Exception e) {
            log.info("ossClientPool.getContentByUrl(scriptInfoTypeUrl) " + oralSubtitleResultOssUrl, e);
            throw new BizException(ResultStatusEnum.OSS_GET_ERROR);
        }
        //口播字幕结果字符串转成json对象
        Optional<JsonObject> scripts = JsonUtils.fromJson(oralSubtitleResult, JsonObject.class);
        // A fetched body that does not parse as a JSON object ends the call here.
        if (!scripts.isPresent()) {
            log.error("oralSubtitleResult not initialize properly");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "oralSubtitleResult not initialize properly");
        }
        // audio_info is an array of tracks, each an array of sentence objects. A top-level
        // audio_info is used first, but the first algo_result entry's audio_info replaces it when
        // present. An empty result after both checks is rejected.
        JsonArray audioInfo = new JsonArray();
        if (checkJsonExists(scripts.get(), "audio_info", JsonArray.class)) {
            audioInfo = scripts.get().getAsJsonObject().getAsJsonArray("audio_info");
        }
        if (checkJsonExists(scripts.get(), "algo_result", JsonArray.class)) {
            JsonArray algoResult = scripts.get().getAsJsonArray("algo_result");
            if (!algoResult.isEmpty()) {
                if (checkJsonExists(algoResult.get(0).getAsJsonObject(), "audio_info", JsonArray.class)) {
                    audioInfo = algoResult.get(0).getAsJsonObject().getAsJsonObject().getAsJsonArray("audio_info");
                }
            }
        }
        if (audioInfo.isEmpty()) {
            log.error("oralSubtitleResult has no audio_info");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "oralSubtitleResult has no audio_info");
        }

        // The inline material list wins when present and non-empty. Otherwise the list is fetched
        // from materialListOssUrl when that path resolves. If neither exists but an empty inline
        // list was present, the empty list passes the check below and no material can be matched.
        Optional<JsonArray> materialListJA = context.read(inputMaterialList, JsonArray.class);
        if (!materialListJA.isPresent() || materialListJA.get().isEmpty()) {
            Optional<JsonPrimitive> materialListOssUrlJP = context.read(inputMaterialListOssUrl, JsonPrimitive.class);
            if (materialListOssUrlJP.isPresent()) {
                URL materialListOssUrl = null;
                try {
                    materialListOssUrl = new URL(materialListOssUrlJP.get().getAsString());
                } catch (MalformedURLException e) {
                    log.error("MalformedURLException:{}", materialListOssUrlJP.get().getAsString());
                    throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                            ResultStatusEnum.BAD_REQUEST.getMsg() + "MalformedURLException:"
                                    + materialListOssUrlJP.get().getAsString());
                }
                String materialListString = null;
                try {
                    materialListString = ossClientPool.get().getContentByUrl(materialListOssUrl);
                } catch (Exception e) {
                    log.info("ossClientPool.getContentByUrl(materialListOssUrl) " + materialListOssUrl, e);
                    throw new BizException(ResultStatusEnum.OSS_GET_ERROR);
                }
                materialListJA = JsonUtils.fromJson(materialListString, JsonArray.class);
            }
        }
        if (!materialListJA.isPresent()) {
            log.error("materialList not initialize properly");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "materialList not initialize properly");
        }

        //已消费的素材id列表
        JsonArray usedResourceIdList = new JsonArray();
        // Ids already consumed by earlier videos are passed to the recommender. An absent or empty
        // input gives a fresh empty array.
        Optional<JsonArray> usedResourceIdListOp = context.read(inputUsedResourceIdList, JsonArray.class);
        if (usedResourceIdListOp.isPresent() && !usedResourceIdListOp.get().isEmpty()) {
            usedResourceIdList = usedResourceIdListOp.get();
        }
        // Both are optional; a missing value skips the digital-human lookup or passes an empty
        // Optional to it.
        Optional<JsonPrimitive> NeedDigitalHuman = context.read(inputNeedDigitalHuman, JsonPrimitive.class);
        Optional<JsonArray> itemCategory = context.read(inputItemCategory, JsonArray.class);

        // Unknown ratio strings are rejected before any video is built. whRatio is width over
        // height, for example 720/1280 = 0.5625 for "9:16".
        Long videoHeight = null;
        Long videoWidth = null;
        if (ratio2Resolution.containsKey(widthHeightRatio.get().getAsString())) {
            videoWidth = ratio2Resolution.get(widthHeightRatio.get().getAsString()).get(0);
            videoHeight = ratio2Resolution.get(widthHeightRatio.get().getAsString()).get(1);
        }
        else {
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "wrong widthHeightRatio");
        }
        Double whRatio = Double.valueOf(videoWidth) / Double.valueOf(videoHeight);
        String pagUrl = "https://segment-recommend.example/800*800.pag";
        String pagMaterialId = "pag1_1";
        // Only "3:4" and "9:16" switch the subtitle pag; every other ratio, including "16:9" and
        // the pixel forms such as "720:1280", keeps the default one.
        if (StringUtils.equals("3:4", widthHeightRatio.get().getAsString())) {
            pagUrl = "https://segment-recommend.example/750*1000.pag";
            pagMaterialId = "pag3_4";
        } else if (StringUtils.equals("9:16", widthHeightRatio.get().getAsString())) {
            pagUrl = "https://segment-recommend.example/720*1280.pag";
            pagMaterialId = "pag9_16";
        }
        // Three font blocks for regular, English and keyword text; they differ only in the keyword
        // fill colour. Each sentence gets the same three objects.
        JsonObject fontInfo = new JsonObject();
        fontInfo.addProperty("fontFamily", "ZiZhiQuXiMaiTi");
        fontInfo.addProperty("fontSpec", "Regular");
        JsonArray color = new JsonArray();
        color.add(255l);
        color.add(255l);
        color.add(255l);
        fontInfo.add("color", color);
        JsonArray strokeColor = new JsonArray();
        strokeColor.add(0l);
        strokeColor.add(0l);
        strokeColor.add(0l);
        fontInfo.add("strokeColor", strokeColor);
        JsonObject englishFontInfo = new JsonObject();
        englishFontInfo.addProperty("fontFamily", "ZiZhiQuXiMaiTi");
        englishFontInfo.addProperty("fontSpec", "Regular");
        JsonArray englishColor = new JsonArray();
        englishColor.add(255l);
        englishColor.add(255l);
        englishColor.add(255l);
        englishFontInfo.add("color", englishColor);
        JsonArray englishStrokeColor = new JsonArray();
        englishStrokeColor.add(0l);
        englishStrokeColor.add(0l);
        englishStrokeColor.add(0l);
        englishFontInfo.add("strokeColor", englishStrokeColor);
        JsonObject keywordFontInfo = new JsonObject();
        keywordFontInfo.addProperty("fontFamily", "ZiZhiQuXiMaiTi");
        keywordFontInfo.addProperty("fontSpec", "Regular");
        JsonArray keywordColor = new JsonArray();
        keywordColor.add(255l);
        keywordColor.add(201l);
        keywordColor.add(6l);
        keywordFontInfo.add("color", keywordColor);
        JsonArray keywordStrokeColor = new JsonArray();
        keywordStrokeColor.add(0l);
        keywordStrokeColor.add(0l);
        keywordStrokeColor.add(0l);
        keywordFontInfo.add("strokeColor", keywordStrokeColor);

        //算法单元拆分：每次处理一个口播
        List<Long> durationList = new ArrayList<>();
        // Each top-level element must be a JSON array of sentence objects, otherwise the casts
        // throw. One duration per track is collected, so durationList and audioInfo stay
        // index-aligned for the video loop.
        for (JsonElement t : audioInfo) {
            JsonArray oneOralResult = (JsonArray) t;//audioInfo为二维数组
            // A track's duration ends up as the raw_audio_end of its last sentence, since each
            // sentence overwrites it; an empty track keeps 0.
            Long duration = 0l;
            for (JsonElement tt : oneOralResult) {
                JsonObject oneSentence = (JsonObject) tt;
                String text = oneSentence.getAsJsonPrimitive("text").getAsString();
                String textMd5 = "text_md5_error_backup";
                try {
                    // A failed hash keeps the fixed fallback text, so relativeOralId still gets
                    // built, though two failed sentences with equal times would get equal ids.
                    textMd5 = Md5Util.md5(text, "md5");
                } catch (Exception e) {
                    log.error("md5 generate error :{}", text);
                }
                Long raw_audio_start = oneSentence.getAsJsonPrimitive("raw_audio_start").getAsLong();
                Long raw_audio_end = oneSentence.getAsJsonPrimitive("raw_audio_end").getAsLong();
                Long audio_start = oneSentence.getAsJsonPrimitive("audio_start").getAsLong();
                Long audio_end = oneSentence.getAsJsonPrimitive("audio_end").getAsLong();
                // The snake_case timing fields are copied to camelCase names alongside them; both
                // forms stay in the JSON. All four source fields must exist, or getAsJsonPrimitive
                // returns null and the call throws.
                oneSentence.addProperty("rawAudioStart", raw_audio_start);
                oneSentence.addProperty("rawAudioEnd", raw_audio_end);
                oneSentence.addProperty("audioStart", audio_start);
                oneSentence.addProperty("audioEnd", audio_end);
                // Id built from the text hash and raw times, for example "<md5>_1000_3500" for a
                // sentence spanning 1000 to 3500 ms.
                oneSentence.addProperty("relativeOralId", textMd5 + "_" + raw_audio_start + "_" + raw_audio_end);
                // Duration uses the processed audio times, not the raw ones. url is taken from
                // audio_oss_path, which modifyVideoOralTrack later replaces for the first sentence
                // when a digital human is merged.
                oneSentence.addProperty("duration", audio_end - audio_start);
                oneSentence.add("url", oneSentence.getAsJsonPrimitive("audio_oss_path"));
                oneSentence.addProperty("pagUrl", pagUrl);
                oneSentence.addProperty("pagMaterialId", pagMaterialId);
                oneSentence.add("fontInfo", fontInfo);
                oneSentence.add("englishFontInfo", englishFontInfo);
                oneSentence.add("keywordFontInfo", keywordFontInfo);
                oneSentence.add("audioSpeaker", oneSentence.get("audio_speaker"));
                // 一句话匹配一个素材，所以这里的值暂固定为1
                oneSentence.addProperty("consumedSentenceCount", 1l);
                duration = raw_audio_end;
                // Every sentence must carry a subtitles array, or the whole request fails with the
                // script's path in the message.
                if (!checkJsonExists(oneSentence, "subtitles", JsonArray.class)) {
                    throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                            ResultStatusEnum.BAD_REQUEST.getMsg() + ":audio_info subtitles absent:"
                                    + oralSubtitleResultOssPath.get().getAsString());
                }
                JsonArray subtitles = oneSentence.getAsJsonArray("subtitles");
                // First and last subtitles are pinned to the sentence's raw bounds before the
                // loop. An empty subtitles array makes get(0) throw here.
                subtitles.get(0).getAsJsonObject().addProperty("start_time", raw_audio_start);
                subtitles.get(subtitles.size() - 1).getAsJsonObject().addProperty("end_time", raw_audio_end);
                // Each subtitle starts where the previous one ends, and only the last one ends at
                // the sentence end. For a sentence spanning 1000–4000 with subtitle end_times
                // 1800, 3000 and 3900, the last is pinned to 4000. That gives spans 1000–1800,
                // 1800–3000 and 3000–4000, with durations 800, 1200 and 1000.
                for (int index = 0; index < subtitles.size(); index++) {
                    //字幕片段起始时间规律：后一个字幕的开始时间等于前一个字幕的结束时间
                    Long startTime = raw_audio_start;
                    if (index > 0) {
                        startTime = subtitles.get(index - 1).getAsJsonObject().getAsJsonPrimitive("end_time").getAsLong();
                    }
                    Long endTime = raw_audio_end;
                    if (index < subtitles.size() - 1) {
                        endTime = subtitles.get(index).getAsJsonObject().getAsJsonPrimitive("end_time").getAsLong();
                    }
                    subtitles.get(index).getAsJsonObject().addProperty("rawAudioStart", startTime);
                    subtitles.get(index).getAsJsonObject().addProperty("rawAudioEnd", endTime);
                    subtitles.get(index).getAsJsonObject().addProperty("raw_audio_start", startTime);
                    subtitles.get(index).getAsJsonObject().addProperty("raw_audio_end", endTime);
                    subtitles.get(index).getAsJsonObject().addProperty("duration", endTime - startTime);
                }
            }
            durationList.add(duration);
        }

        // Candidate maps are shared by all tracks: they are filled once from the material pool,
        // filtered by bad labels, then read by every recommendResourceSegmentList call below.
        Map<Object, List> candidateSegmentKey2IDMap = new HashMap<>();
        Map<Object, JsonObject> candidateSegmentID2ObjMap = new HashMap<>();
        Map<Object, List> candidatePictureKey2IDMap = new HashMap<>();
        Map<Object, JsonObject> candidatePictureID2ObjMap = new HashMap<>();
        //从素材池中抽取候选素材，再过滤掉含不良标签的素材
        ScriptMaterialAndTagUtil.extractMaterial(widthHeightRatio, materialListJA, videoHeight, videoWidth, whRatio,
                imageQualityLabels2ScoreMap, candidateSegmentKey2IDMap, candidateSegmentID2ObjMap,
                candidatePictureKey2IDMap, candidatePictureID2ObjMap);
        ScriptMaterialAndTagUtil.filterBadMaterial(candidateSegmentKey2IDMap, candidateSegmentID2ObjMap,
                candidatePictureKey2IDMap, candidatePictureID2ObjMap, badLabelIds);

        // Outputs collected across tracks. The three maps are keyed by videoUniqueId or ossPath.
        // The four lists get one entry per produced video, so a skipped track shifts their
        // positions relative to the track index, and videoProtocolOssPath2indexMap keeps the true
        // index.
        Map<String, String> videoProtocolPK2DetailMap = new HashMap<>();
        Map<String, String> videoProtocolDraftPK2DetailMap = new HashMap<>();
        Map<String, Integer> videoProtocolOssPath2indexMap = new HashMap<>();
        JsonArray bgmStyleList = new JsonArray();
        JsonArray recommendTagList = new JsonArray();
        JsonArray ttsStyleList = new JsonArray();
        JsonArray useDHList = new JsonArray();

        //每个口播单独生成一个pit
        for (int index = 0; index < durationList.size(); index++) {
            // Per-track header; duration is that track's last raw_audio_end, and the frame rate is
            // fixed at 25.
            JsonObject baseInfo = new JsonObject();
            baseInfo.addProperty("height", videoHeight);//最终分辨率
            baseInfo.addProperty("width", videoWidth);//最终分辨率
            baseInfo.addProperty("duration", durationList.get(index));
            baseInfo.addProperty("fps", 25l);
            // The id uses the wall clock rather than the input currentTimeMillis. Tracks of one
            // call are still told apart by index, for example "12_34_0_5000.json" and
            // "12_34_1_5000.json".
            String videoUniqueId = getVideoUniqueInfo(orderId.get().getAsLong(), taskId.get().getAsLong(), System.currentTimeMillis(), index);
            baseInfo.addProperty("videoUniqueId", videoUniqueId);
            SimpleDateFormat sdfDay = new SimpleDateFormat();
            sdfDay.applyPattern("yyyy_MM_dd");
            // The date folder comes from the current time; a new SimpleDateFormat per iteration
            // avoids sharing a formatter.
            String requestDay = sdfDay.format(System.currentTimeMillis());
            String ossPath = "https://" + protocolOssBucketName + "." + ossClient.get().getEndpoint().substring(8) + "/" + protocolOssPathPrefix + "/"
                    + requestDay + "/" + videoUniqueId;
            String ossDraftPath = "https://" + draftOssBucketName + "." + ossClient.get().getEndpoint().substring(8) + "/" + draftOssPathPrefix + "/"
                    + requestDay + "/" + videoUniqueId;
            baseInfo.addProperty("ossPath", ossPath);//下载地址
            baseInfo.addProperty("scriptOssPath", oralSubtitleResultOssPath.get().getAsString());

            //bgm：仅支持1段，多余丢弃
            JsonObject bgm = selectRandom(AIVideoStudioCommonResource.bgmTemplates).getAsJsonObject().deepCopy();
            // The BGM end is clamped to the shorter of the template and the track, so a 60000 ms
            // template over a 25000 ms track ends at 25000. Only this one BGM entry goes into the
            // list.
            bgm.addProperty("raw_audio_start", 0l);
            bgm.addProperty("rawAudioStart", 0l);
            bgm.addProperty("raw_audio_end", Math.min(bgm.getAsJsonPrimitive("duration").getAsLong(), durationList.get(index)));
            bgm.addProperty("rawAudioEnd", Math.min(bgm.getAsJsonPrimitive("duration").getAsLong(), durationList.get(index)));
            bgm.addProperty("audio_start", 0l);
            bgm.addProperty("audioStart", 0l);
            bgm.addProperty("audio_end", Math.min(bgm.getAsJsonPrimitive("duration").getAsLong(), durationList.get(index)));
            bgm.addProperty("audioEnd", Math.min(bgm.getAsJsonPrimitive("duration").getAsLong(), durationList.get(index)));
            JsonArray bgmArray = new JsonArray();
            bgmArray.add(bgm);
            // The track's sentence array is used in place, so timing edits above and digital-human
            // edits below are visible in the draft and protocol.
            JsonArray oralSubtitleList = audioInfo.get(index).getAsJsonArray();
            //transition
            JsonArray transitions = new JsonArray();
            // One random transition per video; an empty transition list would add a null element.
            transitions.add(selectRandom(AIVideoStudioCommonResource.transitionsList));

            //videoImageSegmentList
            JsonArray videoImageSegmentList = ScriptMaterialAndTagUtil.recommendResourceSegmentList(candidateSegmentKey2IDMap, candidateSegmentID2ObjMap, candidatePictureKey2IDMap, candidatePictureID2ObjMap, oralSubtitleList, maxOnly, usedResourceIdList);
            // A null match result drops the track from every output. Every matched segment is
            // first marked as not digital-human, so only the segment modifyVideoOralTrack appends
            // carries true.
            if (null != videoImageSegmentList) {
                videoImageSegmentList.forEach(pit -> pit.getAsJsonObject().addProperty("isDigitalHuman", false));
                Boolean useDigitalHuman = false;
                baseInfo.addProperty("useDigitalHuman", false);
                // The flag is set to true only after both the lookup and the merge succeed. A null
                // lookup or a failed merge keeps false in baseInfo and in useDHList.
                if (NeedDigitalHuman.isPresent() && NeedDigitalHuman.get().getAsBoolean()) {
                    //执行数字人查询逻辑
                    JsonObject digitalHumanVideoInfo = DigitalHumanUtil.getDigitalHumanByTts(baseInfo, oralSubtitleList, videoImageSegmentList, itemCategory, ossClient, digitalHumanOssBucketName, digitalHumanOssPathPrefix);
                    if (null != digitalHumanVideoInfo) {
                        //将数字人视频合入主视频轨道
                        if (modifyVideoOralTrack(baseInfo, oralSubtitleList, videoImageSegmentList, digitalHumanVideoInfo)) {
                            useDigitalHuman = true;
                            baseInfo.addProperty("useDigitalHuman", true);
                        }
                    }
                }

                // Filters are built after the merge, so the appended digital-human segment is also
                // seen; being "Video" format, it gets no filter.
                JsonArray filterList = generateFilterList(videoImageSegmentList, videoWidth, videoHeight);
                // Both draft and protocol read the same objects, so they always agree on segments,
                // subtitles and BGM.
                JsonObject draft = new JsonObject();
                draft.add("baseInfo", baseInfo);
                draft.add("oralSubtitleList", oralSubtitleList);
                draft.add("videoImageSegmentList", videoImageSegmentList);
                draft.add("bgmList", bgmArray);
                draft.add("transitions", transitions);
                draft.add("pictureList", new JsonArray());
                draft.add("filterList", filterList);
                // The draft keeps the JSON structure, while the protocol is the converted string.
                // Both are built from the same objects after the digital human merge. The draft's
                // transitions go to the converter too; the picture list is passed empty.
                String oneProtocol = EditableProtocolConvertAIVideoStudio.VideoProtocolConvert(
                        baseInfo.toString(),
                        oralSubtitleList.toString(),
                        videoImageSegmentList.toString(),
                        bgmArray.toString(),
                        transitions.toString(),
                        new JsonArray().toString(),
                        filterList.toString());
                // A null protocol drops this track; otherwise the maps and all four lists gain one
                // entry each in the same step, keeping the lists aligned.
                if (null != oneProtocol) {
                    videoProtocolOssPath2indexMap.put(ossPath, index);
                    videoProtocolPK2DetailMap.put(videoUniqueId, oneProtocol);
                    videoProtocolDraftPK2DetailMap.put(videoUniqueId, draft.toString());
                    bgmStyleList.add("AI卖点解说");
                    recommendTagList.add(selectRandom(recommendTag));
                    ttsStyleList.add("素材混剪");
                    useDHList.add(useDigitalHuman);
                }
            }
        }
        // Outputs are written even when every track was dropped, giving empty maps and lists
        // rather than missing keys.
        context.put(outputVideoProtocolPK2DetailMap, videoProtocolPK2DetailMap);
        context.put(outputVideoProtocolDraftPK2DetailMap, videoProtocolDraftPK2DetailMap);
        context.put(outputVideoProtocolOssPath2indexMap, videoProtocolOssPath2indexMap);
        context.put(outputBgmStyle, bgmStyleList);
        context.put(outputTtsStyle, ttsStyleList);
        context.put(outputRecommendTag, recommendTagList);
        context.put(outputUseDigitalHuman, useDHList);
        return true;
    }

    /**
     * Merges a digital-human clip into one track. It appends a full-length "OralSegment" video
     * segment sized and placed by getTransform, and points the track's first sentence at the
     * clip's URL with audio times 0 to the clip length. The segment's endTime is the first
     * sentence's raw span, while toTime and segmentEndTime are the clip length. Any exception
     * returns false; edits already made to the lists stay in place.
     */
    private Boolean modifyVideoOralTrack(JsonObject baseInfo, JsonArray oralSubtitleList, JsonArray videoImageSegmentList, JsonObject digitalHumanVideoInfo) {
        try {
            // The pit size set in baseInfo by invoke is the canvas for getTransform; the clip size
            // comes from horizontal and vertical.
            Long finalVideoWidth = baseInfo.getAsJsonPrimitive("width").getAsLong();
            Long finalVideoHeight = baseInfo.getAsJsonPrimitive("height").getAsLong();

            //修改第一个口播的相关信息
            JsonObject firstOralSubtitle = oralSubtitleList.get(0).getAsJsonObject();
            // Only the first sentence is changed, and its raw span, for example 1000 to 3500,
            // gives a segment endTime of 2500.
            Long rawAudioStart = firstOralSubtitle.getAsJsonPrimitive("raw_audio_start").getAsLong();
            Long rawAudioEnd = firstOralSubtitle.getAsJsonPrimitive("raw_audio_end").getAsLong();
            Long firstSentenceDuration = rawAudioEnd - rawAudioStart;

            String dhVideoUrl = digitalHumanVideoInfo.getAsJsonPrimitive("videoOssUrl").getAsString();
            Long dhVideoWidth = digitalHumanVideoInfo.getAsJsonPrimitive("horizontal").getAsLong();
            Long dhVideoHeight = digitalHumanVideoInfo.getAsJsonPrimitive("vertical").getAsLong();
            Long dhVideoDuration = digitalHumanVideoInfo.getAsJsonPrimitive("durationMs").getAsLong();
            // The clip's id serves as both materialId and segmentId; cutting and subtitles are
            // turned off for this segment.
            JsonObject oneVideoImageSegment = new JsonObject();
            oneVideoImageSegment.addProperty("materialId", digitalHumanVideoInfo.getAsJsonPrimitive("id").getAsLong());
            oneVideoImageSegment.addProperty("segmentId", digitalHumanVideoInfo.getAsJsonPrimitive("id").getAsLong());
            oneVideoImageSegment.addProperty("format", "Video");
            oneVideoImageSegment.addProperty("segmentType", "OralSegment");
            oneVideoImageSegment.addProperty("bgm_level", 1);
            oneVideoImageSegment.addProperty("url", dhVideoUrl);
            oneVideoImageSegment.addProperty("duration", dhVideoDuration);
            oneVideoImageSegment.addProperty("width", dhVideoWidth);
            oneVideoImageSegment.addProperty("height", dhVideoHeight);
            oneVideoImageSegment.addProperty("startTime", 0);
            oneVideoImageSegment.addProperty("endTime", firstSentenceDuration);
            oneVideoImageSegment.addProperty("fromTime", 0);
            oneVideoImageSegment.addProperty("toTime", dhVideoDuration);
            oneVideoImageSegment.addProperty("segmentStartTime", 0);
            oneVideoImageSegment.addProperty("segmentEndTime", dhVideoDuration);
            oneVideoImageSegment.add("cutParameter", new JsonArray());
            oneVideoImageSegment.addProperty("isDigitalHuman", true);
            oneVideoImageSegment.addProperty("need_cut", false);
            oneVideoImageSegment.addProperty("have_subtitle", false);
            // chosenPlayer supplies the ratio-specific percentages; if it is absent, getTransform
            // throws and the catch returns false.
            oneVideoImageSegment.add("transform", getTransform(finalVideoWidth, finalVideoHeight, dhVideoWidth, dhVideoHeight, digitalHumanVideoInfo.getAsJsonObject("chosenPlayer")));
            oneVideoImageSegment.addProperty("scaleMode", 2);
            // The segment is appended, so it follows all matched segments in the list.
            videoImageSegmentList.add(oneVideoImageSegment);
            // The sentence's audio now comes from the clip, so audio times and duration are set to
            // the clip length rather than the original TTS length.
            firstOralSubtitle.addProperty("url", dhVideoUrl);
            firstOralSubtitle.addProperty("audio_oss_path", dhVideoUrl);
            firstOralSubtitle.addProperty("audio_start", 0);
            firstOralSubtitle.addProperty("audio_end", dhVideoDuration);
            firstOralSubtitle.addProperty("audioStart", 0);
            firstOralSubtitle.addProperty("audioEnd", dhVideoDuration);
            firstOralSubtitle.addProperty("duration", dhVideoDuration);
            return true;
        } catch (Exception e) {
            log.error("failed to add digital human into result！" + e.getMessage());
            return false;
        }
    }

    /**
     * Builds one picture effect per "Picture" segment; video segments get none, so the filter list
     * may be shorter than the segment list. Effects use local times 0 to the pit duration, while
     * layerStartTime and layerEndTime carry the segment's place on the timeline.
     */
    private JsonArray generateFilterList(JsonArray videoImageSegmentList, Long pitWidth, Long pitHeight) {
        JsonArray filterList = new JsonArray();
        // Pit aspect, width over height, for example 1280/720 ≈ 1.778 for a landscape video.
        Double pitRatio = Double.valueOf(pitWidth) / Double.valueOf(pitHeight);
        videoImageSegmentList.forEach(pit -> {
            String resourceFormat = pit.getAsJsonObject().getAsJsonPrimitive("format").getAsString();
            // Every segment must have a format field; picture segments must also have width,
            // height, startTime and endTime, or the primitive reads throw.
            if (StringUtils.equals("Picture", resourceFormat)) {
                Long materialWidth = pit.getAsJsonObject().getAsJsonPrimitive("width").getAsLong();
                Long materialHeight = pit.getAsJsonObject().getAsJsonPrimitive("height").getAsLong();
                Long pitStartTime = pit.getAsJsonObject().getAsJsonPrimitive("startTime").getAsLong();
                Long pitEndTime = pit.getAsJsonObject().getAsJsonPrimitive("endTime").getAsLong();
                Long pitDuration = pitEndTime - pitStartTime;
                Double materialRatio = Double.valueOf(materialWidth) / Double.valueOf(materialHeight);
                Double pitToMaterialRatio = pitRatio / materialRatio;
                JsonObject commandEffect;
                // pitToMaterialRatio is the pit ratio over the picture ratio. Strictly inside
                // (0.9, 1.1) the picture nearly fits and only zooms. Anything else slides,
                // including exactly 0.9 or 1.1.
                if ((pitToMaterialRatio > 0.9 && pitToMaterialRatio < 1.1)) {
                    commandEffect = effectName2Obj.get("ZOOM").deepCopy();
                } else {
                    commandEffect = effectName2Obj.get("SLIDE").deepCopy();
                    //决定效果参数scaleMode
                    Integer scaleMode = pitToMaterialRatio > 1.1 ? 7 : 5;//视频画幅比素材宽时为7，否则为5
                    // Example: a 1280x720 pit showing a 1000x1000 picture gives a ratio of 1.778.
                    // That is above 1.1, so the mode is 7; a ratio of 0.5625 would give 5.
                    commandEffect.getAsJsonArray("uniformList").forEach(e -> e.getAsJsonObject().addProperty("scaleMode", scaleMode));
                    //决定效果参数from,to
                    Double maxMoveSpeedPix = Math.min(pitWidth, pitHeight) * MAX_MOVE_RATIO / RECOMMENDED_MOVE_TIME;
                    // Speed is pixels per millisecond, so multiplying by the pit's length gives
                    // the farthest the slide may travel in that time.
                    Double maxMoveSpeedRunThroughPix = maxMoveSpeedPix * pitDuration;
                    // Pixels by which the picture, scaled to fill the pit, overflows along the
                    // slide axis. This is zero only when both ratios are equal, and then the ratio is 1
                    // and the ZOOM branch runs, so this division never sees zero.
                    Double moveDirectionOutOfPitMaterialPix = Math.abs(pitHeight * materialWidth - pitWidth * materialHeight) / (pitToMaterialRatio > 1 ? Double.valueOf(materialWidth) : (Double.valueOf(materialHeight)));
                    // The pit-side cap is 35% of the pit's height when the pit is wider than the
                    // picture, otherwise of its width. In the 1280x720 case above, that is 0.35 *
                    // 720 = 252.
                    Double moveDirectionPitPix = MAX_MOVE_RATIO * (pitToMaterialRatio > 1 ? pitHeight : pitWidth);
                    // The slide distance is the smallest of the speed limit, the overflow and the
                    // pit cap, so the picture never slides past its own edge.
                    Double realMoveDistancePix = Math.min(maxMoveSpeedRunThroughPix, Math.min(moveDirectionOutOfPitMaterialPix, moveDirectionPitPix));
                    // Worked example: a 720x1280 pit showing a 1000x1000 picture for 4000 ms gives
                    // a ratio of 0.5625, speed 720*0.35/8000 = 0.0315 px/ms, run-through 126, overflow
                    // |1280*1000-720*1000|/1000 = 560, pit cap 0.35*720 = 252. The move is
                    // min(126, 252) = 126, ratio 126/560 = 0.225, so from 0.3875 and to 0.6125.
                    Double realMoveDistanceRatio = realMoveDistancePix / moveDirectionOutOfPitMaterialPix;
                    // from and to are centred on 0.5, so the slide spans the middle share of the
                    // overflow and both ends stay inside 0 to 1.
                    commandEffect.addProperty("from", 0.5 - realMoveDistanceRatio * 0.5);
                    commandEffect.addProperty("to", 0.5 + realMoveDistanceRatio * 0.5);
                }
                // Times are set after the branch so both ZOOM and SLIDE copies replace the 0 to
                // 2000 template timing.
                commandEffect.addProperty("startTime", 0);
                commandEffect.addProperty("endTime", pitDuration);
                commandEffect.addProperty("layerStartTime", pitStartTime);
                commandEffect.addProperty("layerEndTime", pitEndTime);
                filterList.add(commandEffect);
            }
        });
        return filterList;
    }

    /**
     * Builds the key used for the protocol, draft and path maps, and as the file name in the OSS
     * path: orderId, taskId, track index and millis joined by underscores, with ".json" appended.
     */
    private String getVideoUniqueInfo(Long orderId, Long taskId, Long currentTimeMillis, int index) {
        //作为Map中的Key使用，保证不同口播片段使用不同的主键
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        sdf.format(new Date(currentTimeMillis));
        return orderId + "_" + taskId + "_" + index + "_" + currentTimeMillis + ".json";
    }

    /**
     * True only when the field exists, is not JSON null, and is either any value (cls null) or an
     * instance of cls. For {"a":null} it is false, and for {"a":[1]} it is true with JsonArray but
     * false with JsonObject.
     */
    private Boolean checkJsonExists(JsonObject obj, String fieldName, Class cls) {
        if (obj.has(fieldName)) {
            if (null != obj.get(fieldName) && JsonNull.INSTANCE != obj.get(fieldName)) {
                if (null == cls) {
                    return true;
                } else if (cls.isInstance(obj.get(fieldName))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a "goods_attr_value" key only when all three fields are present primitives, non-blank
     * and not "0". goodsId 5, attrId 7 and attrValueId 9 give "5_7_9"; any "0" gives an empty
     * result.
     */
    private Optional<String> getGoodsAttrsValueTag(JsonObject tagObj) {
        if (checkJsonExists(tagObj, "goodsId", JsonPrimitive.class)
                && checkJsonExists(tagObj, "attrId", JsonPrimitive.class)
                && checkJsonExists(tagObj, "attrValueId", JsonPrimitive.class)) {
            String a = tagObj.getAsJsonPrimitive("goodsId").getAsString();
            String b = tagObj.getAsJsonPrimitive("attrId").getAsString();
            String c = tagObj.getAsJsonPrimitive("attrValueId").getAsString();
            if (!StringUtils.isAnyBlank(a, b, c) && !StringUtils.equals("0", a) && !StringUtils.equals("0", b) && !StringUtils.equals("0", c)) {
                return Optional.of(a + "_" + b + "_" + c);
            }
        }
        return Optional.empty();
    }

    /**
     * Same rule as getGoodsAttrsValueTag with a fourth field, so 5, 7, 9 and 11 give "5_7_9_11".
     */
    private Optional<String> getGoodsAttrsValueDescTag(JsonObject tagObj) {
        if (checkJsonExists(tagObj, "goodsId", JsonPrimitive.class)
                && checkJsonExists(tagObj, "attrId", JsonPrimitive.class)
                && checkJsonExists(tagObj, "attrValueId", JsonPrimitive.class)
                && checkJsonExists(tagObj, "attrValueDescId", JsonPrimitive.class)) {
            String a = tagObj.getAsJsonPrimitive("goodsId").getAsString();
            String b = tagObj.getAsJsonPrimitive("attrId").getAsString();
            String c = tagObj.getAsJsonPrimitive("attrValueId").getAsString();
            String d = tagObj.getAsJsonPrimitive("attrValueDescId").getAsString();
            if (!StringUtils.isAnyBlank(a, b, c, d) && !StringUtils.equals("0", a) && !StringUtils.equals("0", b) && !StringUtils.equals("0", c) && !StringUtils.equals("0", d)) {
                return Optional.of(a + "_" + b + "_" + c + "_" + d);
            }
        }
        return Optional.empty();
    }

    /**
     * Copies the iterable into a list so a uniform index can be drawn. An empty source returns
     * null, which callers that chain getAsJsonObject would hit as a null dereference.
     */
    private <T> T selectRandom(Iterable<T> iterable) {
        List<T> list = new ArrayList<T>();
        for (T element : iterable) {
            list.add(element);
        }
        if (list.isEmpty()) {
            return null;
        }
        // A new Random per call; the draws are not reproducible between runs.
        int index = new Random().nextInt(list.size());
        return list.get(index);
    }

    /**
     * Looks up the description of the first track's first speaker. An empty audioInfo or a missing
     * audio_speaker throws and returns the fallback, while a speaker absent from the map returns
     * whatever the map gives for it.
     */
    private String getAudioSpeakerDesc(JsonArray audioInfo) {
        try {
            return SpeakerZoo.audioSpeakerDesc.get(audioInfo.get(0).getAsJsonArray()
                    .get(0).getAsJsonObject().get("audio_speaker").getAsString());
        } catch (Exception e) {
            log.error("UNKNOWN SPEAKER: failed to find speaker desc");
            return "UNKNOWN SPEAKER";
        }
    }
}
