/*
 * Operator that, for one video request, assigns a video segment or picture from the supplied
 * material list to each timed layer of a template annotation file, fills in background music and
 * storage paths, and converts the result into a video protocol that is written back to the
 * context. initialize must succeed first. It reads context paths and option values, parses the
 * label-score strings into maps, and binds the storage client and client pool; invoke refuses to
 * run until then. invoke validates the request and loads the material list and annotation. It
 * ranks candidates by width/height ratio score, then assigns materials in a label-preferred pass
 * followed by a fallback pass that share one use-count map. Finally it builds the image_video
 * entries, calls chooseBGM and the protocol converter, and puts six outputs into the context.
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
import com.garridor.algorithm.service.DubboConsumerConfig;
import com.garridor.algorithm.util.ClassUtils;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.JsonUtils;
import com.garridor.algorithm.util.global_resource.GlobalResource;
import com.garridor.algorithm.util.global_resource.OssClient;
import com.garridor.algorithm.util.global_resource.OssClientPool;
import com.garridor.algorithm.util.global_resource.SpeakerZoo;
import com.garridor.common.model.PageBean;
import com.garridor.common.util.SpringContextUtil;
import com.garridor.common.util.exception.BizException;
import com.garridor.common.util.result.Result;
import com.garridor.material.facade.api.ElementResourceFacade;
import com.garridor.material.facade.request.ElementResourcePageRequest;
import com.garridor.material.facade.response.ElementResourceResponse;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class rankMaterialAndGalvaDex extends Operator {

    private static final Logger log = LoggerFactory.getLogger(rankMaterialAndGalvaDex.class);

    /**
     * Each cp4 path points into the operator config. The string found there is itself a context
     * path, which invoke uses to read a request value or write a result.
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

    /**
     * The algJsonResult object read through this path must carry params.pag_info_oss_path,
     * params.basicInfo.templateId, an images array and a non-empty bgm_audios array, or invoke
     * rejects the request.
     */
    @NonNull
    private static final ContextPath cp4InputAlgJsonResult = ContextPath.compile("$['input']['algJsonResult']").get();

    /**
     * The inline material list is preferred. The OSS URL path below is consulted only when the
     * inline list is missing or empty.
     */
    @NonNull
    private static final ContextPath cp4InputMaterialList = ContextPath.compile("$['input']['materialList']").get();
    @NonNull
    private static final ContextPath cp4InputMaterialListOssUrl = ContextPath.compile("$['input']['materialListOssUrl']").get();
    @NonNull
    private static final ContextPath cp4InputUsedResourceIdList = ContextPath.compile("$['input']['usedResourceIdList']").get();

    /**
     * Output paths for the three protocol maps, keyed by video unique id or by protocol OSS path.
     */
    @NonNull
    private static final ContextPath cp4OutputVideoProtocolPK2DetailMap = ContextPath.compile("$['output']['videoProtocolPK2DetailMap']").get();
    @NonNull
    private static final ContextPath cp4OutputVideoProtocolDraftPK2DetailMap = ContextPath.compile("$['output']['videoProtocolDraftPK2DetailMap']").get();
    @NonNull
    private static final ContextPath cp4OutputVideoProtocolOssPath2indexMap = ContextPath.compile("$['output']['videoProtocolOssPath2indexMap']").get();
    @NonNull
    private static final ContextPath cp4OutputBgmStyle = ContextPath.compile("$['output']['bgmStyle']").get();
    @NonNull
    private static final ContextPath cp4OutputTtsStyle = ContextPath.compile("$['output']['ttsStyle']").get();
    @NonNull
    private static final ContextPath cp4OutputRecommendTag = ContextPath.compile("$['output']['recommendTag']").get();

    /**
     * Key under which a layer object carries its amendment label-to-score map, copied from
     * amendmentLabels2ScoreMap when the layer's markName selects a type.
     */
    private static String AMENDMENT_LABEL_2_SCORE_MAP = "amendmentLabels2ScoreMap";
    /**
     * Three fixed tag strings; selectRandom picks one per produced protocol for the recommendTag
     * output.
     */
    private static List<String> recommendTag = new ArrayList() {
        {
            add("行业爆款");
            add("首选推荐");
            add("时下最新");
        }
    };
    /**
     * Shared generator used by chooseBGM to pick one of the returned background music candidates.
     */
    private final Random random = new Random();
    /**
     * The input* and output* fields hold context paths, not values; they stay null unless the
     * config supplies them, and initialize fails if any is empty.
     */
    private String inputOrderId = null;
    private String inputTaskId = null;
    private String inputCurrentTimeMillis = null;
    private String inputVideoType = null;
    private String inputWidthHeightRatio = null;
    private String inputAlgJsonResult = null;
    private String inputMaterialList = null;
    private String inputMaterialListOssUrl = null;
    private String outputVideoProtocolPK2DetailMap = null;
    private String outputVideoProtocolDraftPK2DetailMap = null;
    private String outputVideoProtocolOssPath2indexMap = null;
    private String outputBgmStyle = null;
    private String outputTtsStyle = null;

    private String outputRecommendTag = null;

    /**
     * Option values resolved through globalVar; they become the bucket and path prefix parts of
     * the protocol and draft URLs.
     */
    private String protocolOssBucketName = null;
    private String protocolOssPathPrefix = null;
    private String draftOssBucketName = null;
    private String draftOssPathPrefix = null;

    /**
     * Lookup from ratio string to a two-element list [width, height]. It is filled only when the
     * client pool is found, so it is non-null whenever hasInitialized is true.
     */
    private Map<String, List<Long>> ratio2Resolution = null;

    /**
     * Both are set from globalResources by initialize via ClassUtils.safeCast; invoke calls get()
     * on them, relying on initialize having confirmed they are present.
     */
    private Optional<OssClientPool> ossClientPool;
    private Optional<OssClient> ossClient;

    /**
     * Boxed so initialize can tell "not configured" (null) apart from false and fail in that case.
     */
    private Boolean maxOnly = null;

    private String imageQualityLabels2Score = null;
    /**
     * Parsed from a "label:score,label:score" string, e.g. "3:10,5:20" becomes {3→10, 5→20};
     * passed to extractMaterial when ranking materials.
     */
    private Map<Long, Long> imageQualityLabels2ScoreMap = new HashMap<>();

    private String amendmentLabels2Score = null;
    /**
     * Two-level map type → (label → score), parsed from "type:label:score" triples. A layer whose
     * markName second part equals a type gets that inner map attached.
     */
    private Map<String, Map<Long, Long>> amendmentLabels2ScoreMap = new HashMap<>();

    private String badLabelIdsStr = null;
    /**
     * Parsed from a comma-separated list of long ids, e.g. "1,2,3".
     */
    private List<Long> badLabelIds = new ArrayList<>();

    /**
     * Set only at the very end of a successful initialize; both isInitialized and invoke depend on
     * it.
     */
    private boolean hasInitialized = false;

    /**
     * Reads configuration once; later calls return true immediately after a prior success. Option
     * entries are indirect: the config holds a context path string, and the value is read from
     * globalVar at that path, e.g. option maxOnly "$['x']" yields the Boolean stored at $['x'] in
     * globalVar. Any missing or unparsable entry, or a missing client or pool, logs an error and
     * returns false, leaving hasInitialized false.
     */
    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar,
        Map<String, GlobalResource.Resource> globalResources) {
        if (isInitialized()) {
            return true;
        }
        // The second argument is passed as true to this ContextReader; the config is read only
        // through it here.
        ContextReader contextReader = new ContextReader(config, true);
        contextReader.readAsString(cp4InputOrderId).ifPresent(x -> inputOrderId = x);
        contextReader.readAsString(cp4InputTaskId).ifPresent(x -> inputTaskId = x);
        contextReader.readAsString(cp4InputCurrentTimeMillis).ifPresent(x -> inputCurrentTimeMillis = x);
        contextReader.readAsString(cp4InputVideoType).ifPresent(x -> inputVideoType = x);
        contextReader.readAsString(cp4InputWidthHeightRatio).ifPresent(x -> inputWidthHeightRatio = x);
        contextReader.readAsString(cp4InputAlgJsonResult).ifPresent(x -> inputAlgJsonResult = x);

        contextReader.readAsString(cp4InputMaterialList).ifPresent(x -> inputMaterialList = x);
        contextReader.readAsString(cp4InputMaterialListOssUrl).ifPresent(x -> inputMaterialListOssUrl = x);
        contextReader.readAsString(cp4OutputVideoProtocolPK2DetailMap).ifPresent(x -> outputVideoProtocolPK2DetailMap = x);
        contextReader.readAsString(cp4OutputVideoProtocolDraftPK2DetailMap).ifPresent(x -> outputVideoProtocolDraftPK2DetailMap = x);
        contextReader.readAsString(cp4OutputVideoProtocolOssPath2indexMap).ifPresent(x -> outputVideoProtocolOssPath2indexMap = x);

        contextReader.readAsString(cp4OutputBgmStyle).ifPresent(x -> outputBgmStyle = x);
        contextReader.readAsString(cp4OutputTtsStyle).ifPresent(x -> outputTtsStyle = x);
        contextReader.readAsString(cp4OutputRecommendTag).ifPresent(x -> outputRecommendTag = x);

        // Each option lookup below ignores non-primitive entries and entries whose string does not
        // compile as a path, leaving the field null so the emptiness check catches it.
        contextReader.read(ContextPath.compile("$['option']['protocolOssBucketName']").get(), JsonElement.class)
            .ifPresent(x -> {
                if (x.isJsonPrimitive()) {
                    ContextPath.compile(x.getAsString()).ifPresent(path -> {
                        globalVar.read(path, String.class).ifPresent(y -> protocolOssBucketName = y);
                    });
                }
            });

        contextReader.read(ContextPath.compile("$['option']['protocolOssPathPrefix']").get(), JsonElement.class)
            .ifPresent(x -> {
                if (x.isJsonPrimitive()) {
                    ContextPath.compile(x.getAsString()).ifPresent(path -> {
                        globalVar.read(path, String.class).ifPresent(y -> protocolOssPathPrefix = y);
                    });
                }
            });

        contextReader.read(ContextPath.compile("$['option']['draftOssBucketName']").get(), JsonElement.class)
            .ifPresent(x -> {
                if (x.isJsonPrimitive()) {
                    ContextPath.compile(x.getAsString()).ifPresent(path -> {
                        globalVar.read(path, String.class).ifPresent(y -> draftOssBucketName = y);
                    });
                }
            });

        contextReader.read(ContextPath.compile("$['option']['draftOssPathPrefix']").get(), JsonElement.class)
            .ifPresent(x -> {
                if (x.isJsonPrimitive()) {
                    ContextPath.compile(x.getAsString()).ifPresent(path -> {
                        globalVar.read(path, String.class).ifPresent(y -> draftOssPathPrefix = y);
                    });
                }
            });

        contextReader.read(ContextPath.compile("$['option']['maxOnly']").get(), JsonElement.class)
            .ifPresent(x -> {
                if (x.isJsonPrimitive()) {
                    ContextPath.compile(x.getAsString()).ifPresent(path -> {
                        globalVar.read(path, Boolean.class).ifPresent(y -> maxOnly = y);
                    });
                }
            });

        contextReader.read(ContextPath.compile("$['option']['imageQualityLabels2Score']").get(), JsonElement.class)
            .ifPresent(x -> {
                if (x.isJsonPrimitive()) {
                    ContextPath.compile(x.getAsString()).ifPresent(path -> {
                        globalVar.read(path, String.class).ifPresent(y -> imageQualityLabels2Score = y);
                    });
                }
            });

        contextReader.read(ContextPath.compile("$['option']['badLabelIds']").get(), JsonElement.class)
            .ifPresent(x -> {
                if (x.isJsonPrimitive()) {
                    ContextPath.compile(x.getAsString()).ifPresent(path -> {
                        globalVar.read(path, String.class).ifPresent(y -> badLabelIdsStr = y);
                    });
                }
            });

        contextReader.read(ContextPath.compile("$['option']['amendmentLabels2Score']").get(), JsonElement.class)
            .ifPresent(x -> {
                if (x.isJsonPrimitive()) {
                    ContextPath.compile(x.getAsString()).ifPresent(path -> {
                        globalVar.read(path, String.class).ifPresent(y -> amendmentLabels2Score = y);
                    });
                }
            });

        // Every path and option string must be non-empty; a single empty one rejects the whole
        // config before any parsing starts.
        if (StringUtils.isAnyEmpty(inputOrderId, inputTaskId, inputCurrentTimeMillis, inputVideoType,
            inputWidthHeightRatio, inputAlgJsonResult,
            inputMaterialList, inputMaterialListOssUrl, outputVideoProtocolPK2DetailMap,
            outputVideoProtocolDraftPK2DetailMap, protocolOssBucketName, protocolOssPathPrefix,
            draftOssBucketName, draftOssPathPrefix, outputVideoProtocolOssPath2indexMap,
            outputBgmStyle, outputTtsStyle, outputRecommendTag, imageQualityLabels2Score, amendmentLabels2Score, badLabelIdsStr)) {
            log.error("initialize: None of config entry should be empty/null");
            return false;
        }

        if (null == maxOnly) {
            log.error("initialize: maxOnly null");
            return false;
        }

        // Each comma-separated item must be exactly "long:long"; a missing part or non-numeric
        // text throws and fails initialize.
        try {
            Arrays.stream(imageQualityLabels2Score.split(",")).forEach(kv -> {
                imageQualityLabels2ScoreMap.put(Long.valueOf(kv.split(":")[0]), Long.valueOf(kv.split(":")[1]));
            });
        } catch (Exception e) {
            log.error("initialize: imageQualityLabels2Score error");
            return false;
        }

        try {
            // A single non-numeric id throws and fails initialize.
            Arrays.stream(badLabelIdsStr.split(",")).forEach(t -> badLabelIds.add(Long.valueOf(t)));
        } catch (Exception e) {
            log.error("initialize: badLabelIdsStr error");
            return false;
        }

        // Each item is "type:label:score", e.g. "a:3:10,a:4:5,b:3:1" gives {a:{3:10,4:5},
        // b:{3:1}}; a repeated type adds to its existing inner map instead of replacing it.
        try {
            Arrays.stream(amendmentLabels2Score.split(",")).forEach(kkv -> {
                String type = kkv.split(":")[0];
                Long label = Long.valueOf(kkv.split(":")[1]);
                Long score = Long.valueOf(kkv.split(":")[2]);
                if (amendmentLabels2ScoreMap.containsKey(type)) {
                    amendmentLabels2ScoreMap.get(type).put(label, score);
                } else {
                    amendmentLabels2ScoreMap.put(type, new HashMap() {
                        {
                            put(label, score);
                        }
                    });
                }
            });
        } catch (Exception e) {
            log.error("initialize: amendmentLabels2ScoreMap error");
            return false;
        }

        // A blank id makes the lookup miss, so ossClient ends up absent and initialize fails.
        String ossClientId = ContextReader.getOrBlank(contextReader, "$['option']['oss_client_id']");
        ossClient = ClassUtils.safeCast(globalResources.getOrDefault(ossClientId, null), OssClient.class);
        if (ossClient == null || !ossClient.isPresent()) {
            log.error("Missing oss client named {}: {}", ossClientId, config);
            return false;
        }
        String ossClientPoolId = ContextReader.getOrBlank(contextReader, "$['option']['oss_client_pool']");
        ossClientPool = ClassUtils
            .safeCast(globalResources.getOrDefault(ossClientPoolId, null), OssClientPool.class);
        // The pool is mandatory: invoke fetches both the material list and the annotation file
        // through it, so initialization finishes only inside this branch.
        if (ossClientPool != null && ossClientPool.isPresent()) {
            // Both reduced ratios such as "16:9" and pixel sizes such as "1280:720" are accepted;
            // each maps to [width, height], so "9:16" gives width 720 and height 1280.
            ratio2Resolution = new HashMap() {
                {
                    put("1:1", new ArrayList() {
                        {
                            add(800L);
                            add(800L);
                        }
                    });
                    put("16:9", new ArrayList() {
                        {
                            add(1280L);
                            add(720L);
                        }
                    });
                    put("9:16", new ArrayList() {
                        {
                            add(720L);
                            add(1280L);
                        }
                    });
                    put("3:4", new ArrayList() {
                        {
                            add(750L);
                            add(1000L);
                        }
                    });
                    put("4:3", new ArrayList() {
                        {
                            add(1000L);
                            add(750L);
                        }
                    });

                    put("2:3", new ArrayList() {
                        {
                            add(800L);
                            add(1200L);
                        }
                    });
                    put("3:2", new ArrayList() {
                        {
                            add(1200L);
                            add(800L);
                        }
                    });
                    put("800:800", new ArrayList() {
                        {
                            add(800L);
                            add(800L);
                        }
                    });
                    put("1280:720", new ArrayList() {
                        {
                            add(1280L);
                            add(720L);
                        }
                    });
                    put("720:1280", new ArrayList() {
                        {
                            add(720L);
                            add(1280L);
                        }
                    });
                    put("750:1000", new ArrayList() {
                        {
                            add(750L);
                            add(1000L);
                        }
                    });
                    put("1000:750", new ArrayList() {
                        {
                            add(1000L);
                            add(750L);
                        }
                    });

                    put("800:1200", new ArrayList() {
                        {
                            add(800L);
                            add(1200L);
                        }
                    });
                    put("1200:800", new ArrayList() {
                        {
                            add(1200L);
                            add(800L);
                        }
                    });

                    put("1080:1920", new ArrayList() {
                        {
                            add(1080L);
                            add(1920L);
                        }
                    });

                    put("1920:1080", new ArrayList() {
                        {
                            add(1920L);
                            add(1080L);
                        }
                    });
                }
            };
            hasInitialized = true;
            return isInitialized();
        }
        log.error("Missing oss client pool named {}: {}", ossClientPoolId, config);
        return false;
    }

    @Override
    public boolean isInitialized() {
        return hasInitialized;
    }

    /**
     * Fails fast with BizException (BAD_REQUEST) when a required request value or annotation field
     * is missing. Returns false only when the operator has not been initialized. On success it
     * writes all six outputs and returns true; the outputs are empty collections if the protocol
     * converter yields null.
     */
    @Override
    public boolean invoke(final Context context) {
        if (!isInitialized()) {
            log.error("pitMergeAndMaterialMatch has not been initialized");
            return false;
        }

        // The field holds a context path from config; the actual request value is read from the
        // per-call context.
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

        Optional<JsonObject> algJsonResult = context.read(inputAlgJsonResult, JsonObject.class);
        if (!algJsonResult.isPresent()) {
            log.error("algJsonResult not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                ResultStatusEnum.BAD_REQUEST.getMsg() + "algJsonResult not found");
        }

        // checkJsonExists also rejects a field of the wrong JSON type, so a string "params" fails
        // here just like a missing one.
        if (!checkJsonExists(algJsonResult.get(), "params", JsonObject.class)) {
            log.error("algJsonResult params absent");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                ResultStatusEnum.BAD_REQUEST.getMsg() + "algJsonResult params absent");
        }
        JsonObject params = algJsonResult.get().getAsJsonObject("params");
        if (!checkJsonExists(params, "pag_info_oss_path", JsonPrimitive.class)) {
            log.error("algJsonResult params pag_info_oss_path absent");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                ResultStatusEnum.BAD_REQUEST.getMsg() + "algJsonResult params pag_info_oss_path absent");
        }

        if (!checkJsonExists(params, "basicInfo", JsonObject.class)) {
            log.error("algJsonResult params basicInfo absent");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                ResultStatusEnum.BAD_REQUEST.getMsg() + "algJsonResult params basicInfo absent");
        }
        JsonObject basicInfo = params.getAsJsonObject("basicInfo");
        if (!checkJsonExists(basicInfo, "templateId", JsonPrimitive.class)) {
            log.error("algJsonResult params basicInfo templateId absent");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                ResultStatusEnum.BAD_REQUEST.getMsg() + "algJsonResult params basicInfo templateId absent");
        }
        // getAsLong throws if templateId is a non-numeric string; the value later tags the
        // background music query.
        Long templateId = basicInfo.getAsJsonPrimitive("templateId").getAsLong();

        if (!checkJsonExists(algJsonResult.get(), "images", JsonArray.class)) {
            log.error("algJsonResult images absent");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                ResultStatusEnum.BAD_REQUEST.getMsg() + "algJsonResult images absent");
        }
        JsonArray images = algJsonResult.get().getAsJsonArray("images");

        if (!checkJsonExists(algJsonResult.get(), "bgm_audios", JsonArray.class)) {
            log.error("algJsonResult bgm_audios absent");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                ResultStatusEnum.BAD_REQUEST.getMsg() + "algJsonResult bgm_audios absent");
        }
        JsonArray bgmAudios = algJsonResult.get().getAsJsonArray("bgm_audios");
        // bgm_audios must hold at least one element, because chooseBGM always edits element 0.
        if (bgmAudios.isEmpty()) {
            log.error("algJsonResult bgm_audios empty");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                ResultStatusEnum.BAD_REQUEST.getMsg() + "algJsonResult bgm_audios empty");
        }

        // read material list
        final Optional<JsonArray> materialListJA = context.read(inputMaterialList, JsonArray.class);
        Optional<JsonArray> materialListJAInner = materialListJA;
        if (!materialListJA.isPresent() || materialListJA.get().isEmpty()) {
            Optional<JsonPrimitive> materialListOssUrlJP = context.read(inputMaterialListOssUrl, JsonPrimitive.class);
            if (materialListOssUrlJP.isPresent()) {
                // read from materialListOssUrl
                URL materialListOssUrl;
                try {
                    materialListOssUrl = new URL(materialListOssUrlJP.get().getAsString());
                } catch (MalformedURLException e) {
                    log.error("MalformedURLException:{}", materialListOssUrlJP.get().getAsString());
                    throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                        ResultStatusEnum.BAD_REQUEST.getMsg() + "MalformedURLException:" + materialListOssUrlJP.get()
                            .getAsString());
                }
                String materialListString;
                try {
                    materialListString = ossClientPool.get().getContentByUrl(materialListOssUrl);
                } catch (Exception e) {
                    log.info("ossClientPool.getContentByUrl(materialListOssUrl) " + materialListOssUrl, e);
                    throw new BizException(ResultStatusEnum.OSS_GET_ERROR);
                }
                // JsonUtils.fromJson returns an Optional. If the fetched text is not a JSON array,
                // the Optional is presumably empty and the check below rejects the request.
                materialListJAInner = JsonUtils.fromJson(materialListString, JsonArray.class);
            }
        }
        if (!materialListJAInner.isPresent()) {
            log.error("materialList not initialize properly");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                ResultStatusEnum.BAD_REQUEST.getMsg() + "materialList not initialize properly");
        }

        // decide videoWidth and videoHeight
        Long videoWidth = null;
        Long videoHeight = null;
        // Only a ratio string found in ratio2Resolution enables the rest of the method; any other
        // value falls to the BAD_REQUEST thrown at the end.
        if (this.ratio2Resolution.containsKey(widthHeightRatio.get().getAsString())) {
            videoWidth = this.ratio2Resolution.get(widthHeightRatio.get().getAsString()).get(0);
            videoHeight = this.ratio2Resolution.get(widthHeightRatio.get().getAsString()).get(1);
            // Floating-point width/height, e.g. "9:16" → 720/1280 = 0.5625, handed to
            // extractMaterial to score how well each material fits.
            Double whRatio = (double) videoWidth.longValue() / (double) videoHeight.longValue();

            String pagAnnotationOssPath = algJsonResult.get().getAsJsonObject("params")
                .getAsJsonPrimitive("pag_info_oss_path").getAsString();
            URL pagInfoUrl;
            try {
                // The stored path is percent-encoded, so it is decoded before being parsed as a
                // URL; a path without escapes passes through unchanged.
                String decodedURL = URLDecoder.decode(pagAnnotationOssPath, StandardCharsets.UTF_8.toString());
                pagInfoUrl = new URL(decodedURL);
            } catch (MalformedURLException e) {
                log.error("MalformedURLException pag_info_oss_path:{}", pagAnnotationOssPath);
                throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "MalformedURLException pag_info_oss_path:"
                        + pagAnnotationOssPath);
            } catch (UnsupportedEncodingException e) {
                log.error("UnsupportedEncodingException pag_info_oss_path:{}", pagAnnotationOssPath);
                throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "MalformedURLException pag_info_oss_path:"
                        + pagAnnotationOssPath);
            }
            String pagInfoString;
            try {
                pagInfoString = ossClientPool.get().getContentByUrl(pagInfoUrl);
            } catch (Exception e) {
                log.info("ossClientPool.getContentByUrl(pagInfoUrl) " + pagInfoUrl, e);
                throw new BizException(ResultStatusEnum.OSS_GET_ERROR);
            }
            Optional<JsonObject> pagInfoObj = JsonUtils.fromJson(pagInfoString, JsonObject.class);
            if (!pagInfoObj.isPresent()) {
                log.error("pagInfoJson pag_info_oss_path:{}", pagAnnotationOssPath);
                throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "MalformedURLException pag_info_oss_path:"
                        + pagAnnotationOssPath);
            }

            Long pagDuration = null;
            try {
                // basic.duration is scaled down by 1000 with integer division, e.g. 15500 becomes
                // 15; the result bounds the background music times.
                pagDuration = pagInfoObj.get().getAsJsonObject("basic").getAsJsonPrimitive("duration").getAsLong()
                    / 1000;
            } catch (Exception e) {
                log.error("pagInfoObj basic duration absent");
                throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "pagInfoObj basic duration absent:" + pagAnnotationOssPath);
            }

            // Insertion-ordered map of one request per distinct markName. Duplicate layers
            // collapse into the copy with the longest (gmtStuffEnd − gmtStuffStart)/1000 duration,
            // and on a tie the first one is kept.
            LinkedHashMap<String, JsonObject> markName2LayerRequest = new LinkedHashMap<>();
            try {
                pagInfoObj.get().getAsJsonArray("layer").forEach(layerObj -> {
                    String markName1 = layerObj.getAsJsonObject().getAsJsonPrimitive("markName").getAsString();
                    String[] splitedMarkName = markName1.split("&");
                    // The amendment map is added to the original layer object before it is
                    // deep-copied below, so the stored copy also carries it. The type is the part
                    // after the first "&", e.g. "title&a" selects type "a".
                    if (splitedMarkName.length > 1 && amendmentLabels2ScoreMap.containsKey(splitedMarkName[1])) {
                        layerObj.getAsJsonObject().add(AMENDMENT_LABEL_2_SCORE_MAP,
                            JsonUtils.toJsonTree(amendmentLabels2ScoreMap.get(splitedMarkName[1])));
                    }
                    if (markName2LayerRequest.containsKey(markName1)) {
                        Long oldDuration = markName2LayerRequest.get(markName1).getAsJsonPrimitive("duration").getAsLong();
                        Long newDuration = (
                            layerObj.getAsJsonObject().getAsJsonPrimitive("gmtStuffEnd").getAsLong() - layerObj
                                .getAsJsonObject().getAsJsonPrimitive("gmtStuffStart").getAsLong()) / 1000;
                        if (newDuration > oldDuration) {
                            JsonObject newObj = layerObj.getAsJsonObject().deepCopy();
                            newObj.addProperty("duration", newDuration);
                            markName2LayerRequest.put(markName1, newObj);
                        }
                    } else {
                        JsonObject newObj = layerObj.getAsJsonObject().deepCopy();
                        Long newDuration = (
                            layerObj.getAsJsonObject().getAsJsonPrimitive("gmtStuffEnd").getAsLong() - layerObj
                                .getAsJsonObject().getAsJsonPrimitive("gmtStuffStart").getAsLong()) / 1000;
                        newObj.addProperty("duration", newDuration);
                        markName2LayerRequest.put(markName1, newObj);
                    }
                });
            } catch (Exception e) {
                log.error("illegal pagAnnotationOssPath content:" + pagAnnotationOssPath);
                throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "illegal pagAnnotationOssPath content:"
                        + pagAnnotationOssPath);
            }

            // The four maps start empty and are handed to extractMaterial, which the later passes
            // read as: key → list of segment or picture ids, and id → material JSON.
            Map<Object, List> candidateSegmentKey2IDMap = new HashMap<>();
            Map<Object, JsonObject> candidateSegmentID2ObjMap = new HashMap<>();
            Map<Object, List> candidatePictureKey2IDMap = new HashMap<>();
            Map<Object, JsonObject> candidatePictureID2ObjMap = new HashMap<>();

            ScriptMaterialAndTagUtil.extractMaterial(widthHeightRatio, materialListJAInner,
                videoHeight, videoWidth, whRatio, imageQualityLabels2ScoreMap,
                candidateSegmentKey2IDMap, candidateSegmentID2ObjMap, candidatePictureKey2IDMap,
                candidatePictureID2ObjMap);

            List<Long> sortedImageIdList = new ArrayList<>();
            List<Long> sortedSegmentIdList = new ArrayList<>();

            // rank all materials by their width/height ratio score
            sortResource(candidateSegmentID2ObjMap, candidatePictureID2ObjMap, sortedImageIdList, sortedSegmentIdList,
                ScriptMaterialAndTagUtil.WH_RATIO_SCORE);

            // generate footer of paths of protocol and protocol-draft
            String videoUniqueId = getVideoUniqueInfo(orderId.get().getAsLong(), taskId.get().getAsLong(),
                System.currentTimeMillis(), 0);

            // Formats today's date as yyyy_MM_dd; it becomes one directory level in both storage
            // paths.
            SimpleDateFormat sdfDay = new SimpleDateFormat();
            String strPattern = "yyyy_MM_dd";
            sdfDay.applyPattern(strPattern);
            String requestDay = sdfDay.format(System.currentTimeMillis());

            String ossPath =
                "https://" + protocolOssBucketName + "." + ossClient.get().getEndpoint().substring(8) + "/" + protocolOssPathPrefix + "/"
                    + requestDay + "/" + videoUniqueId;
            String ossDraftPath =
                "https://" + draftOssBucketName + "." + ossClient.get().getEndpoint().substring(8) + "/" + draftOssPathPrefix + "/"
                    + requestDay + "/" + videoUniqueId;

            // Writing these into basicInfo puts the paths into both the draft string and the
            // converted protocol, since both are derived from algJsonResult later.
            algJsonResult.get().getAsJsonObject("params").getAsJsonObject("basicInfo").addProperty("ossUrl", ossPath);
            algJsonResult.get().getAsJsonObject("params").getAsJsonObject("basicInfo")
                .addProperty("ossDraftPath", ossDraftPath);
            algJsonResult.get().getAsJsonObject("params").getAsJsonObject("basicInfo")
                .addProperty("videoUniqueId", videoUniqueId);

            // Layer requests are handled in ascending gmtStuffStart order, so earlier layers get
            // first choice of unused materials in both passes.
            List<Map.Entry<String, JsonObject>> markName2LayerRequestEntList =
                markName2LayerRequest.entrySet().stream().sorted((o1, o2) -> {
                    Long d1 = o1.getValue().getAsJsonPrimitive("gmtStuffStart").getAsLong();
                    Long d2 = o2.getValue().getAsJsonPrimitive("gmtStuffStart").getAsLong();
                    if (d1 > d2) {
                        return 1;
                    } else if (d1 < d2) {
                        return -1;
                    } else {
                        return 0;
                    }
                }).collect(Collectors.toList());

            // Average number of layers per candidate material, rounded up, e.g. 7 layers over 3
            // materials gives ceil(2.33) = 3.
            Integer maxUseCount =
                (int) Math.ceil((double) markName2LayerRequestEntList.size() / (candidateSegmentID2ObjMap.size()
                    + candidatePictureID2ObjMap.size()));

            // iterate each layer request (sort by gmtStuffStart) , for each layer request
            //   * check AMENDMENT_LABEL_2_SCORE_MAP exists or not
            //   * candidate material list/set consist of label-filtered candidates,
            //     i.e. those whose rank list have some intersection with AMENDMENT_LABEL_2_SCORE_MAP
            //   * rank candidates
            //   * get first resource id (according to isVideo or isPicture)
            //   * add to resource id set (increase resource use count)
            Map<String, Long> markName2ResourceId = new HashMap<>();
            HashMap<Long, Long> resourceId2UseCount = new HashMap<>();
            // First pass: only layers carrying an amendment map are served, and only from
            // materials whose rank labels intersect that map. Layers that find nothing here are
            // left for the fallback pass.
            for (Map.Entry<String, JsonObject> ent : markName2LayerRequestEntList) {

                String markName = ent.getKey();
                JsonObject layerRequest = ent.getValue();
                if (markName2ResourceId.containsKey(markName)) {
                    continue;
                }

                if (!checkJsonExists(layerRequest,
                    AMENDMENT_LABEL_2_SCORE_MAP, JsonObject.class)) {
                    continue;
                }
                JsonObject label2ScoreMap = layerRequest.getAsJsonObject(AMENDMENT_LABEL_2_SCORE_MAP);

                // getPreferResource returns a filtered copy and also stamps an amended score on
                // every segment object; this stamping must happen before sortResource reads that
                // score below.
                Map<Object, List> candidateSegmentKey2IDMapPrefer =
                    getPreferResource(candidateSegmentKey2IDMap, candidateSegmentID2ObjMap, label2ScoreMap);

                // A segment already chosen for any layer is removed from this layer's preferred
                // candidates regardless of its count.
                resourceId2UseCount.forEach((k, v) -> {
                    ScriptMaterialAndTagUtil.removeAll(candidateSegmentKey2IDMapPrefer, k);
                });

                Map<Object, List> candidatePictureKey2IDMapPrefer =
                    getPreferResource(candidatePictureKey2IDMap, candidatePictureID2ObjMap, label2ScoreMap);
                resourceId2UseCount.forEach((k, v) -> {
                    if (v >= 1L) {
                        ScriptMaterialAndTagUtil.removeAll(candidatePictureKey2IDMapPrefer, k);
                    }
                });

                // No labeled material remains for this layer, so it is deferred to the fallback
                // pass.
                if (candidatePictureKey2IDMapPrefer.isEmpty() && candidateSegmentKey2IDMapPrefer.isEmpty()) {
                    continue;
                }

                List<Long> sortedImageIdListPrefer = new ArrayList<>();
                List<Long> sortedSegmentIdListPrefer = new ArrayList<>();
                // Ranks every candidate, not only the label-filtered ones, by the amended score.
                // Labeled materials get their label bonus added, while the rest keep their plain
                // ratio score.
                sortResource(candidateSegmentID2ObjMap, candidatePictureID2ObjMap, sortedImageIdListPrefer,
                    sortedSegmentIdListPrefer, ScriptMaterialAndTagUtil.AMENDMENT_WH_RATIO_SCORE);
                // Removing every already-used id means a preferred image is never reused within
                // this pass.
                sortedImageIdListPrefer.removeAll(resourceId2UseCount.keySet());
                sortedSegmentIdListPrefer.removeAll(resourceId2UseCount.keySet());

                // mediaType must be exactly "Video" or "Image"; layers with any other value get no
                // material in either pass.
                if (StringUtils.equals("Video", layerRequest.getAsJsonPrimitive("mediaType").getAsString())) {

                    JsonArray videoImageSegmentList = new JsonArray();

                    // fillSentenceWithVideo is given the filtered key map; when it reports
                    // success, its first entry's segmentId is taken as the layer's resource.
                    if (!candidateSegmentKey2IDMapPrefer.isEmpty() && ScriptMaterialAndTagUtil
                        .fillSentenceWithVideo(videoImageSegmentList, layerRequest, candidateSegmentID2ObjMap,
                            candidateSegmentKey2IDMapPrefer, true)) {
                        // chosen video(resourceId)
                        Long resourceId = videoImageSegmentList.get(0).getAsJsonObject().getAsJsonPrimitive("segmentId")
                            .getAsLong();
                        markName2ResourceId.put(markName, resourceId);

                        if (resourceId2UseCount.containsKey(resourceId)) {
                            resourceId2UseCount.put(resourceId, resourceId2UseCount.get(resourceId) + 1L);
                            continue;
                        }
                        resourceId2UseCount.put(resourceId, 1L);
                        continue;

                    } else if (!sortedImageIdListPrefer.isEmpty()) {
                        // chosen image(resourceId)
                        Long resourceId = getResourceByScoreAndUseCount(sortedImageIdListPrefer, resourceId2UseCount);
                        markName2ResourceId.put(markName, resourceId);

                        if (resourceId2UseCount.containsKey(resourceId)) {
                            resourceId2UseCount.put(resourceId, resourceId2UseCount.get(resourceId) + 1L);
                        } else {
                            resourceId2UseCount.put(resourceId, 1L);
                        }

                        continue;
                    }

                } else if (StringUtils.equals("Image", layerRequest.getAsJsonPrimitive("mediaType").getAsString())) {
                    if (!sortedImageIdListPrefer.isEmpty()) {

                        // chosen image(resourceId)
                        Long resourceId = getResourceByScoreAndUseCount(sortedImageIdListPrefer, resourceId2UseCount);
                        markName2ResourceId.put(markName, resourceId);

                        if (resourceId2UseCount.containsKey(resourceId)) {
                            resourceId2UseCount.put(resourceId, resourceId2UseCount.get(resourceId) + 1L);
                        } else {
                            resourceId2UseCount.put(resourceId, 1L);
                        }

                        continue;
                    } else {
                        continue;
                    }
                }
            }

            // get sorted video/image list using "whRatioScore" for this layer request
            //   * for video, get sentence list of this layer request, and fill video segment according to gmtStuffEnd - gmtStuffStart
            //   * use the first video as resourceId
            //   * if not available , directly use the first image as resourceId
            //   * for image, directly use the first image as resourceId
            for (Map.Entry<String, JsonObject> ent : markName2LayerRequestEntList) {

                String markName = ent.getKey();
                JsonObject layerRequest = ent.getValue();
                if (markName2ResourceId.containsKey(markName)) {
                    continue;
                }

                if (StringUtils.equals("Video", layerRequest.getAsJsonPrimitive("mediaType").getAsString())) {
                    JsonArray videoImageSegmentList = new JsonArray();

                    if (!candidateSegmentKey2IDMap.isEmpty() && ScriptMaterialAndTagUtil
                        .fillSentenceWithVideo(videoImageSegmentList, layerRequest, candidateSegmentID2ObjMap,
                            candidateSegmentKey2IDMap, true)) {
                        // chosen video(resourceId)
                        Long resourceId = videoImageSegmentList.get(0).getAsJsonObject().getAsJsonPrimitive("segmentId")
                            .getAsLong();
                        markName2ResourceId.put(markName, resourceId);

                        if (resourceId2UseCount.containsKey(resourceId)) {
                            resourceId2UseCount.put(resourceId, resourceId2UseCount.get(resourceId) + 1L);
                            continue;
                        }
                        resourceId2UseCount.put(resourceId, 1L);
                        continue;
                    } else if (!sortedImageIdList.isEmpty()) {
                        // chosen image(resourceId)
                        Long resourceId = getResourceByScoreAndUseCount(sortedImageIdList, resourceId2UseCount);
                        markName2ResourceId.put(markName, resourceId);

                        if (resourceId2UseCount.containsKey(resourceId)) {
                            resourceId2UseCount.put(resourceId, resourceId2UseCount.get(resourceId) + 1L);
                        } else {
                            resourceId2UseCount.put(resourceId, 1L);
                        }

                        continue;
                    } else {
                        throw new BizException(ResultStatusEnum.NOT_ENOUGH_MATERIAL_ERROR);
                    }
                } else if (StringUtils.equals("Image", layerRequest.getAsJsonPrimitive("mediaType").getAsString())) {
                    if (!sortedImageIdList.isEmpty()) {

                        // chosen image(resourceId)
                        Long resourceId = getResourceByScoreAndUseCount(sortedImageIdList, resourceId2UseCount);
                        markName2ResourceId.put(markName, resourceId);

                        if (resourceId2UseCount.containsKey(resourceId)) {
                            resourceId2UseCount.put(resourceId, resourceId2UseCount.get(resourceId) + 1L);
                        } else {
                            resourceId2UseCount.put(resourceId, 1L);
                        }

                        continue;
                    } else {
                        throw new BizException(ResultStatusEnum.NOT_ENOUGH_MATERIAL_ERROR);
                    }
                }
            }

            // build the image_video entries from the resources chosen for each layer
            JsonArray image_video = new JsonArray();
            // Iterates the original annotation layers, not the deduplicated requests, so every
            // layer sharing a markName gets an entry pointing to the same material.
            pagInfoObj.get().getAsJsonArray("layer").forEach(layerObj -> {
                String markName1 = layerObj.getAsJsonObject().getAsJsonPrimitive("markName").getAsString();

                Long imgOrSegId = markName2ResourceId.get(markName1);
                if (null != imgOrSegId) {
                    Long gmtStuffStart = layerObj.getAsJsonObject().getAsJsonPrimitive("gmtStuffStart").getAsLong()
                        / 1000;
                    Long gmtStuffEnd = layerObj.getAsJsonObject().getAsJsonPrimitive("gmtStuffEnd").getAsLong() / 1000;
                    Long paddingId = layerObj.getAsJsonObject().getAsJsonPrimitive("paddingId").getAsLong();
                    Long layerId = layerObj.getAsJsonObject().getAsJsonPrimitive("layerId").getAsLong();
                    String layerUniqueKey = "";
                    if (checkJsonExists(layerObj.getAsJsonObject(), "layerUniqueKey", JsonPrimitive.class)) {
                        layerUniqueKey = layerObj.getAsJsonObject().getAsJsonPrimitive("layerUniqueKey").getAsString();
                    }

                    // An id found among segments is always treated as video, even if a picture has
                    // the same id.
                    if (candidateSegmentID2ObjMap.containsKey(imgOrSegId)) {
                        String videoUrl =
                            candidateSegmentID2ObjMap.get(imgOrSegId).getAsJsonPrimitive("url").getAsString();
                        Long fromTime =
                            candidateSegmentID2ObjMap.get(imgOrSegId).getAsJsonPrimitive("fromTime").getAsLong();
                        Long toTime = candidateSegmentID2ObjMap.get(imgOrSegId).getAsJsonPrimitive("toTime").getAsLong();

                        // The clip is shortened to the layer length when the segment is longer.
                        // For example, a layer from 2 to 6 and a segment from 10 to 20 give
                        // clipEnd 14; a shorter segment is left untouched.
                        if (gmtStuffEnd - gmtStuffStart < toTime - fromTime) {
                            toTime = fromTime + (gmtStuffEnd - gmtStuffStart);
                        }
                        JsonObject t = new JsonObject();
                        t.addProperty("resourceMode", "video");
                        t.addProperty("paddingId", paddingId);
                        t.addProperty("layerId", layerId);
                        t.addProperty("oss_path", videoUrl);
                        t.addProperty("clipStart", fromTime);
                        t.addProperty("clipEnd", toTime);
                        t.addProperty("layerStart", gmtStuffStart);
                        t.addProperty("layerEnd", gmtStuffEnd);
                        t.addProperty("layerUniqueKey", layerUniqueKey);
                        image_video.add(t);
                    } else if (candidatePictureID2ObjMap.containsKey(imgOrSegId)) {
                        JsonObject t = new JsonObject();
                        t.addProperty("resourceMode", "image");
                        t.addProperty("paddingId", paddingId);
                        t.addProperty("layerId", layerId);
                        String picUrl = candidatePictureID2ObjMap.get(imgOrSegId).getAsJsonPrimitive("url").getAsString();
                        t.addProperty("oss_path", picUrl);
                        t.addProperty("layerStart", gmtStuffStart);
                        t.addProperty("layerEnd", gmtStuffEnd);
                        t.addProperty("layerUniqueKey", layerUniqueKey);
                        image_video.add(t);
                    }
                }

            });
            // The same array instance is stored under both keys, so a later change to one also
            // shows in the other.
            algJsonResult.get().add("images", image_video);
            algJsonResult.get().add("image_video", image_video);

            // chooseBGM edits bgm_audios[0] inside algJsonResult, so it must run before the
            // protocol conversion and draft serialization read that object.
            chooseBGM(templateId, bgmAudios, pagDuration);

            Map<String, String> videoProtocolPK2DetailMap = new HashMap<>();
            Map<String, String> videoProtocolDraftPK2DetailMap = new HashMap<>();
            Map<String, Integer> videoProtocolOssPath2indexMap = new HashMap<>();
            JsonArray bgmStyleList = new JsonArray();
            JsonArray recommendTagList = new JsonArray();
            JsonArray ttsStyleList = new JsonArray();
            // The protocol is built from the raw annotation text plus the fully updated
            // algJsonResult; a null result leaves all output maps and lists empty.
            final String oneProtocol =
                EditableProtocolConvertPAG.VideoProtocolConvert(pagInfoString, algJsonResult.get().toString());
            if (null != oneProtocol) {
                // Exactly one protocol is produced per call, so its storage path maps to index 0
                // and both detail maps share the single videoUniqueId key.
                videoProtocolOssPath2indexMap.put(ossPath, 0);
                videoProtocolPK2DetailMap.put(videoUniqueId, oneProtocol);
                videoProtocolDraftPK2DetailMap.put(videoUniqueId, algJsonResult.get().toString());
                bgmStyleList.add("商品展示");
                recommendTagList.add(selectRandom(recommendTag));
                ttsStyleList.add("模板视频");
            }

            // Outputs are written even when conversion returned null, so downstream readers see
            // empty collections rather than missing paths.
            context.put(outputVideoProtocolPK2DetailMap, videoProtocolPK2DetailMap);
            context.put(outputVideoProtocolDraftPK2DetailMap, videoProtocolDraftPK2DetailMap);
            context.put(outputVideoProtocolOssPath2indexMap, videoProtocolOssPath2indexMap);
            context.put(outputBgmStyle, bgmStyleList);
            context.put(outputTtsStyle, ttsStyleList);
            context.put(outputRecommendTag, recommendTagList);
            return true;
        }
        throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
            ResultStatusEnum.BAD_REQUEST.getMsg() + "wrong widthHeightRatio");
    }

    /**
     * Copies the ranked list and stable-sorts it by ascending use count, with unused ids counting
     * as 0, so equal counts keep their score order. For example, [7,3,9] with counts {7:2, 3:0}
     * sorts to [3,9,7] and returns 3. The list must be non-empty; callers check this first.
     */
    private Long getResourceByScoreAndUseCount(List<Long> sortedImageIdList,
        HashMap<Long, Long> resourceId2UseCount) {
        List<Long> t = new ArrayList<>();
        t.addAll(sortedImageIdList);
        Collections.sort(t, (id1, id2) -> {
            Long count1 = resourceId2UseCount.getOrDefault(id1, 0L);
            Long count2 = resourceId2UseCount.getOrDefault(id2, 0L);
            return (int) (count1 - count2);
        });
        return t.get(0);
    }

    /**
     * Returns a deep-enough copy of the key → id-list map that drops materials whose
     * RANK_LABEL_LIST shares no label with label2ScoreMap, so the caller's map is unchanged. As a
     * side effect it writes AMENDMENT_WH_RATIO_SCORE into every material object: the ratio score
     * plus the scores of matching labels, e.g. 0.8 with matching label 3 scored 10 gives 10.8.
     */
    private Map<Object, List> getPreferResource(
        Map<Object, List> candidateResourceKey2IDMap,
        Map<Object, JsonObject> candidateResourceID2ObjMap,
        JsonObject label2ScoreMap) {

        Set<Long> preferLabelSet = new HashSet<>();
        // The map came from a Map<Long,Long> serialized to JSON, so its keys are numeric strings
        // parsed back to Long here.
        label2ScoreMap.entrySet().forEach(e -> preferLabelSet.add(Long.valueOf(e.getKey())));

        Map<Object, List> candidateResourceKey2IDMapTmp = new HashMap<>();
        // Each id list is copied so that removeAll below edits only this result, not the shared
        // candidate map.
        candidateResourceKey2IDMap.entrySet().forEach(e -> {
            List t = new ArrayList<>();
            t.addAll(e.getValue());
            candidateResourceKey2IDMapTmp.put(e.getKey(), t);
        });

        candidateResourceID2ObjMap.entrySet().forEach(e -> {
            Long segmentId = (Long) e.getKey();
            JsonObject segmentObj = e.getValue();
            if (checkJsonExists(segmentObj,
                ScriptMaterialAndTagUtil.RANK_LABEL_LIST, JsonArray.class)) {
                JsonArray rankLabel = segmentObj.getAsJsonArray(ScriptMaterialAndTagUtil.RANK_LABEL_LIST);
                Set<Long> rankLabelSet = new HashSet<>();
                rankLabel.forEach(l -> {
                    rankLabelSet.add(l.getAsLong());
                });
                rankLabelSet.retainAll(preferLabelSet);
                // Materials without a matching label keep their plain ratio score as the amended
                // score, so a later sort by the amended score never meets a missing field.
                if (rankLabelSet.isEmpty()) {
                    ScriptMaterialAndTagUtil.removeAll(candidateResourceKey2IDMapTmp, segmentId);
                    segmentObj.add(ScriptMaterialAndTagUtil.AMENDMENT_WH_RATIO_SCORE,
                        segmentObj.get(ScriptMaterialAndTagUtil.WH_RATIO_SCORE));
                } else {
                    AtomicReference<Double> whScore = new AtomicReference<>();
                    whScore.set(segmentObj.getAsJsonPrimitive(ScriptMaterialAndTagUtil.WH_RATIO_SCORE).getAsDouble());
                    rankLabelSet.forEach(l -> {
                        // Label lookups use the Long's string form because JSON object keys are
                        // strings.
                        whScore.updateAndGet(v -> v + label2ScoreMap.get(l.toString()).getAsDouble());
                    });
                    segmentObj.addProperty(ScriptMaterialAndTagUtil.AMENDMENT_WH_RATIO_SCORE, whScore.get());
                }
            } else {
                ScriptMaterialAndTagUtil.removeAll(candidateResourceKey2IDMapTmp, segmentId);
                segmentObj.add(ScriptMaterialAndTagUtil.AMENDMENT_WH_RATIO_SCORE,
                    segmentObj.get(ScriptMaterialAndTagUtil.WH_RATIO_SCORE));
            }
        });
        return candidateResourceKey2IDMapTmp;
    }

    /**
     * Appends ids to the two caller-supplied lists, highest scoreName value first, without
     * clearing them. Every material object must carry scoreName, or getAsDouble on the missing
     * field throws.
     */
    private void sortResource(Map<Object, JsonObject> candidateSegmentID2ObjMap,
        Map<Object, JsonObject> candidatePictureID2ObjMap, List<Long> sortedImageIdList,
        List<Long> sortedSegmentIdList, String scoreName) {

        candidatePictureID2ObjMap.entrySet().stream().sorted(new Comparator<Map.Entry>() {
            @Override
            public int compare(Map.Entry o1, Map.Entry o2) {
                Double score1 = ((JsonObject) o1.getValue()).get(scoreName).getAsDouble();
                Double score2 = ((JsonObject) o2.getValue()).get(scoreName).getAsDouble();
                return score2.compareTo(score1);
            }
        }).forEach(t -> sortedImageIdList.add(Long.valueOf(t.getKey().toString())));

        candidateSegmentID2ObjMap.entrySet().stream().sorted(new Comparator<Map.Entry>() {
            @Override
            public int compare(Map.Entry o1, Map.Entry o2) {
                Double score1 = ((JsonObject) o1.getValue()).get(scoreName).getAsDouble();
                Double score2 = ((JsonObject) o2.getValue()).get(scoreName).getAsDouble();
                return score2.compareTo(score1);
            }
        }).forEach(t -> sortedSegmentIdList.add(Long.valueOf(t.getKey().toString())));
    }

    /**
     * Asks the element resource service, through the Dubbo consumer bean from the Spring context,
     * for background music matching the template id and duration. It then writes the choice into
     * bgm_audios[0]. On success with at least one result it picks one uniformly at random and sets
     * name, path and 0..pagDuration times. Otherwise only the end times are set on the existing
     * default entry.
     */
    private void chooseBGM(Long templateId, JsonArray bgmAudios, Long pagDuration) {

        List<Long> bgmTagId = new ArrayList<>();
        bgmTagId.add(templateId);
        ElementResourcePageRequest elementResourcePageRequest = new ElementResourcePageRequest();
        elementResourcePageRequest.setElementType("bgmAudio");
        elementResourcePageRequest.setDuration(pagDuration);
        elementResourcePageRequest.setSmartTagIdList(bgmTagId);

        log.info("ai video studio pag bgm elementResourcePageRequest: " + elementResourcePageRequest.toString());

        DubboConsumerConfig dubboConsumerConfig =
            (DubboConsumerConfig) SpringContextUtil.getBean("dubboConsumerConfig");
        ElementResourceFacade elementResourceFacade = dubboConsumerConfig.getElementResourceFacade();
        Result<PageBean<ElementResourceResponse>> bgmCandidate = null;
        try {
            bgmCandidate = elementResourceFacade.queryPageElementResource(elementResourcePageRequest);

        } catch (Exception e) {
            bgmAudios.get(0).getAsJsonObject().addProperty("end_time", pagDuration);
            bgmAudios.get(0).getAsJsonObject().addProperty("in_video_end_time", pagDuration);
            log.error("ai video studio pag bgm failed, will use default {}", e.getMessage());
        }

        // After an exception bgmCandidate stays null, so this else branch runs as well and sets
        // the same end times again.
        if (null != bgmCandidate && bgmCandidate.isSuccess() && bgmCandidate.getData().getResultObj().size() > 0) {
            int chosenIndex = random.nextInt(bgmCandidate.getData().getResultObj().size());
            ElementResourceResponse chosenBgm = bgmCandidate.getData().getResultObj().get(chosenIndex);

            bgmAudios.get(0).getAsJsonObject().addProperty("text", chosenBgm.getElementName());
            bgmAudios.get(0).getAsJsonObject().addProperty("oss_path", chosenBgm.getOriginalUrl());

            bgmAudios.get(0).getAsJsonObject().addProperty("start_time", 0L);
            bgmAudios.get(0).getAsJsonObject().addProperty("end_time", pagDuration);
            bgmAudios.get(0).getAsJsonObject().addProperty("in_video_start_time", 0L);
            bgmAudios.get(0).getAsJsonObject().addProperty("in_video_end_time", pagDuration);

        } else {
            bgmAudios.get(0).getAsJsonObject().addProperty("end_time", pagDuration);
            bgmAudios.get(0).getAsJsonObject().addProperty("in_video_end_time", pagDuration);
            log.error("ai video studio pag bgm failed, will use default :{}",
                null == bgmCandidate ? null : bgmCandidate.getMessage());
        }
    }

    /**
     * Builds "orderId_taskId_index_millis.json", e.g. (12, 34, 5000, 0) gives "12_34_0_5000.json";
     * this id names both storage files.
     */
    private String getVideoUniqueInfo(Long orderId, Long taskId, Long currentTimeMillis, int index) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String date = sdf.format(new Date(currentTimeMillis));
        return orderId + "_" + taskId + "_" + index + "_" + currentTimeMillis + ".json";
    }

    /**
     * False when the field is absent or JSON null. With a null cls any other value passes;
     * otherwise the value must be an instance of cls, e.g. {"a":1} checked for "a" as JsonObject
     * gives false.
     */
    private Boolean checkJsonExists(JsonObject obj, String fieldName, Class cls) {
        if (!obj.has(fieldName) || null == obj.get(fieldName) || JsonNull.INSTANCE == obj.get(fieldName)) {
            return false;
        }
        if (null == cls) {
            return true;
        }
        if (cls.isInstance(obj.get(fieldName))) {
            return true;
        }
        return false;
    }

    /**
     * Joins goodsId, attrId and attrValueId as "a_b_c", e.g. 5, 6, 7 gives "5_6_7"; a missing,
     * blank or "0" part yields empty.
     */
    private Optional<String> getGoodsAttrsValueTag(JsonObject tagObj) {
        if (!checkJsonExists(tagObj, "goodsId", JsonPrimitive.class) || !checkJsonExists(tagObj, "attrId",
            JsonPrimitive.class) || !checkJsonExists(tagObj, "attrValueId", JsonPrimitive.class)) {
            return Optional.empty();
        }
        String a = tagObj.getAsJsonPrimitive("goodsId").getAsString();
        String b = tagObj.getAsJsonPrimitive("attrId").getAsString();
        String c = tagObj.getAsJsonPrimitive("attrValueId").getAsString();
        if (StringUtils.isAnyBlank(a, b, c) || StringUtils.equals("0", a) ||
            StringUtils.equals("0", b) || StringUtils.equals("0", c)) {
            return Optional.empty();
        }
        return Optional.of(a + "_" + b + "_" + c);
    }

    /**
     * Same as getGoodsAttrsValueTag with a fourth part attrValueDescId, e.g. 5, 6, 7, 8 gives
     * "5_6_7_8".
     */
    private Optional<String> getGoodsAttrsValueDescTag(JsonObject tagObj) {
        if (!checkJsonExists(tagObj, "goodsId", JsonPrimitive.class) || !checkJsonExists(tagObj, "attrId",
            JsonPrimitive.class) || !checkJsonExists(tagObj, "attrValueId", JsonPrimitive.class) || !checkJsonExists(
            tagObj, "attrValueDescId", JsonPrimitive.class)) {
            return Optional.empty();
        }
        String a = tagObj.getAsJsonPrimitive("goodsId").getAsString();
        String b = tagObj.getAsJsonPrimitive("attrId").getAsString();
        String c = tagObj.getAsJsonPrimitive("attrValueId").getAsString();
        String d = tagObj.getAsJsonPrimitive("attrValueDescId").getAsString();
        if (StringUtils.isAnyBlank(a, b, c, d) || StringUtils.equals("0", a) ||
            StringUtils.equals("0", b) || StringUtils.equals("0", c) || StringUtils.equals("0", d)) {
            return Optional.empty();
        }
        return Optional.of(a + "_" + b + "_" + c + "_" + d);
    }

    /**
     * Copies the iterable and returns a uniformly chosen element, or null when it is empty; with
     * the three recommendTag entries each has a one-in-three chance.
     */
    private <T> T selectRandom(final Iterable<T> iterable) {
        final List<T> list = new ArrayList<>();
        for (final T element : iterable) {
            list.add(element);
        }
        if (list.isEmpty()) {
            return null;
        }
        int index = new Random().nextInt(list.size());
        return list.get(index);
    }

    /**
     * Reads audio_speaker from the first object of the first inner array and looks it up in
     * SpeakerZoo.audioSpeakerDesc; any shape error in that path returns "UNKNOWN SPEAKER" instead
     * of throwing.
     */
    private String getAudioSpeakerDesc(JsonArray audioInfo) {
        try {
            return SpeakerZoo.audioSpeakerDesc
                .get(audioInfo.get(0).getAsJsonArray().get(0).getAsJsonObject().get("audio_speaker").getAsString());
        } catch (Exception e) {
            log.error("UNKNOWN SPEAKER: failed to find speaker desc");
            return "UNKNOWN SPEAKER";
        }
    }
}
