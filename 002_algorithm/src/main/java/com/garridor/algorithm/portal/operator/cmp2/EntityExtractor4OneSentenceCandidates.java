/*
 * Builds video-entity candidates for a single sentence of a script. The operator reads its context
 * paths from config and resolves an OssClientPool. It then validates the request in the context
 * and downloads the script, which is a JSON array of sentences, by URL. It maps the order's
 * width:height ratio to a pixel size and collects font and video constraints. Finally it hands
 * everything to a static extractor that runs EntityExtractor4cmp2PicturePit once per embedding
 * candidate of the chosen sentence. initialize must succeed before invoke, and results are written
 * back under the configured output paths.
 */
package com.garridor.algorithm.portal.operator.cmp2;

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
import com.garridor.algorithm.util.global_resource.OssClientPool;
import com.garridor.common.util.exception.BizException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An Operator that is configured once through initialize and then run through invoke. The static
 * extract methods carry no instance state and append their results to lists supplied by the
 * caller.
 */
@SuppressWarnings("DuplicatedCode")
public class EntityExtractor4OneSentenceCandidates extends Operator {

    private static final Logger log = LoggerFactory.getLogger(EntityExtractor4OneSentenceCandidates.class);

    /**
     * Each compiled path points into the operator config, not into the request. The string found
     * there is itself the context path that invoke later reads from or writes to.
     */
    @NonNull
    private static final ContextPath cp4InputScriptInfoTypeUrl = ContextPath.compile("$['input']['scriptInfoTypeUrl']").get();
    @NonNull
    private static final ContextPath cp4InputStrategy = ContextPath.compile("$['input']['strategy']").get();
    @NonNull
    private static final ContextPath cp4InputSentenceIndex = ContextPath.compile("$['input']['sentenceIndex']").get();
    @NonNull
    private static final ContextPath cp4InputOrder = ContextPath.compile("$['input']['order']").get();

    @NonNull
    private static final ContextPath cp4InputScriptId = ContextPath.compile("$['input']['scriptId']").get();
    @NonNull
    private static final ContextPath cp4InputScriptVersion = ContextPath.compile("$['input']['scriptVersion']").get();
    @NonNull
    private static final ContextPath cp4OutputCandidateEntitiesLengthList = ContextPath.compile("$['output']['candidateEntitiesLengthList']").get();
    @NonNull
    private static final ContextPath cp4OutputEntities = ContextPath.compile("$['output']['entities']").get();

    @NonNull
    private static final ContextPath cp4OutputCandidateEntitiesList = ContextPath.compile("$['output']['candidateEntitiesList']").get();

    @NonNull
    private static final ContextPath cp4OutputScript = ContextPath.compile("$['output']['script']").get();
    @NonNull
    private static final ContextPath cp4OutputOralSubtitleList = ContextPath.compile("$['output']['oralSubtitleList']").get();
    @NonNull
    private static final ContextPath cp4OutputWidth = ContextPath.compile("$['output']['width']").get();

    @NonNull
    private static final ContextPath cp4OutputHeight = ContextPath.compile("$['output']['height']").get();

    /**
     * Holds a context path read from config in initialize. All of these except
     * outputCandidateEntitiesLengthList must be non-empty, or initialize returns false.
     */
    private String inputScriptInfoTypeUrl = null;
    private String inputSentenceIndex = null;
    private String inputStrategy = null;
    private String inputOrder = null;
    private String inputScriptId = null;
    private String inputScriptVersion = null;
    /**
     * This is the only path left out of the emptiness check in initialize. If the config omits it,
     * it stays null and is passed to context.put as is.
     */
    private String outputCandidateEntitiesLengthList = null;
    private String outputEntities = null;
    private String outputCandidateEntitiesList = null;
    private String outputScript = null;
    private String outputOralSubtitleList = null;
    private String outputWidthName = null;
    private String outputHeightName = null;

    // width:height ratio or resolution key -> [width, height]
    private Map<String, List<Long>> ratio2Resolution = null;
    /**
     * Set only after every config check passes and the resolution table is built. Later initialize
     * calls return true at once and keep the first config.
     */
    private boolean hasInitialized = false;
    /**
     * Null until initialize runs. After a successful initialize it is a present Optional, which
     * invoke unwraps with get() without checking again.
     */
    private Optional<OssClientPool> ossClientPool = null;

    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar,
                              Map<String, GlobalResource.Resource> globalResources) {
        // Re-initializing is a no-op, so a second config passed to an operator that is already set
        // up is ignored.
        if (isInitialized()) return true;

        // Each readAsString below assigns its field only when the config has a value, so a missing
        // key leaves that field null and the emptiness check catches it.
        ContextReader configReader = new ContextReader(config, true);
        configReader.readAsString(cp4InputSentenceIndex).ifPresent(x -> inputSentenceIndex = x);
        configReader.readAsString(cp4InputScriptInfoTypeUrl).ifPresent(x -> inputScriptInfoTypeUrl = x);
        configReader.readAsString(cp4InputStrategy).ifPresent(x -> inputStrategy = x);
        configReader.readAsString(cp4InputOrder).ifPresent(x -> inputOrder = x);
        configReader.readAsString(cp4InputScriptId).ifPresent(x -> inputScriptId = x);
        configReader.readAsString(cp4InputScriptVersion).ifPresent(x -> inputScriptVersion = x);
        configReader.readAsString(cp4OutputCandidateEntitiesLengthList).ifPresent(x -> outputCandidateEntitiesLengthList = x);
        configReader.readAsString(cp4OutputEntities).ifPresent(x -> outputEntities = x);
        configReader.readAsString(cp4OutputCandidateEntitiesList).ifPresent(x -> outputCandidateEntitiesList = x);
        configReader.readAsString(cp4OutputScript).ifPresent(x -> outputScript = x);
        configReader.readAsString(cp4OutputOralSubtitleList).ifPresent(x -> outputOralSubtitleList = x);
        configReader.readAsString(cp4OutputWidth).ifPresent(x -> outputWidthName = x);
        configReader.readAsString(cp4OutputHeight).ifPresent(x -> outputHeightName = x);


        // isAnyEmpty treats null and "" alike. Any missing required path makes initialize fail
        // without throwing and leaves hasInitialized false.
        if (StringUtils.isAnyEmpty(inputSentenceIndex, inputScriptInfoTypeUrl, inputStrategy, inputOrder,
                outputEntities, outputCandidateEntitiesList, outputScript, outputOralSubtitleList,
                inputScriptId, inputScriptVersion, outputWidthName, outputHeightName)) {
            log.error("EntityExtractor4cmp2PicturePit.initialize: " +
                    "None of (inputSentenceIndex, inputScriptInfoTypeUrl, inputStrategy, inputOrder, outputEntities, " +
                    "outputCandidateEntitiesList, outputScript, outputOralSubtitleList, outputWidthName, outputHeightName)" +
                    " should be empty/null");
            return false;
        }

        // The option value names an entry in globalResources. A missing entry, or one that
        // safeCast cannot turn into an OssClientPool, leaves the Optional null or empty, and
        // initialization fails.
        final String ossClientPoolId = ContextReader.getOrBlank(configReader, "$['option']['oss_client_pool']");
        this.ossClientPool = ClassUtils.safeCast(globalResources.getOrDefault(ossClientPoolId, null), OssClientPool.class);
        if (this.ossClientPool == null || !this.ossClientPool.isPresent()) {
            log.error("Missing oss client pool named {}: {}", ossClientPoolId, config);
            return false;
        }

        // Lookup table from the order's widthHeightRatio to [width, height] in pixels. It accepts
        // both ratio keys and explicit resolution keys, so "16:9" and "1280:720" both give [1280,
        // 720], while "800:800" and "1:1" both give [800, 800]. Every value list has exactly two
        // entries, which invoke reads at positions 0 and 1.
        this.ratio2Resolution = new HashMap<String, List<Long>>() {
            {
                put("1:1", new ArrayList<Long>() {
                    {
                        add(800L);
                        add(800L);
                    }
                });
                put("16:9", new ArrayList<Long>() {
                    {
                        add(1280L);
                        add(720L);
                    }
                });
                put("9:16", new ArrayList<Long>() {
                    {
                        add(720L);
                        add(1280L);
                    }
                });
                put("3:4", new ArrayList<Long>() {
                    {
                        add(750L);
                        add(1000L);
                    }
                });
                put("4:3", new ArrayList<Long>() {
                    {
                        add(1000L);
                        add(750L);
                    }
                });
                put("2:3", new ArrayList<Long>() {
                    {
                        add(800L);
                        add(1200L);
                    }
                });
                put("3:2", new ArrayList<Long>() {
                    {
                        add(1200L);
                        add(800L);
                    }
                });
                put("800:800", new ArrayList<Long>() {
                    {
                        add(800L);
                        add(800L);
                    }
                });
                put("1280:720", new ArrayList<Long>() {
                    {
                        add(1280L);
                        add(720L);
                    }
                });
                put("720:1280", new ArrayList<Long>() {
                    {
                        add(720L);
                        add(1280L);
                    }
                });
                put("750:1000", new ArrayList<Long>() {
                    {
                        add(750L);
                        add(1000L);
                    }
                });
                put("1000:750", new ArrayList<Long>() {
                    {
                        add(1000L);
                        add(750L);
                    }
                });
                put("800:1200", new ArrayList<Long>() {
                    {
                        add(800L);
                        add(1200L);
                    }
                });
                put("1200:800", new ArrayList<Long>() {
                    {
                        add(1200L);
                        add(800L);
                    }
                });
                put("1080:1920", new ArrayList<Long>() {
                    {
                        add(1080L);
                        add(1920L);
                    }
                });
                put("1920:1080", new ArrayList<Long>() {
                    {
                        add(1920L);
                        add(1080L);
                    }
                });
            }
        };

        // Only reached when the paths and the client pool are all valid, so isInitialized never
        // reports true for a half-configured operator.
        hasInitialized = true;
        return isInitialized();
    }

    @Override
    public boolean isInitialized() {
        return hasInitialized;
    }

    @Override
    public boolean invoke(Context context) {
        // Not being initialized is reported as a false return. Every missing or invalid request
        // field below throws a BizException instead.
        if (!isInitialized()) {
            log.error("EntityExtractor4cmp2PicturePit has not been initialized");
            return false;
        }

        // Each required context value is read under the path taken from config. An absent value
        // becomes a BAD_REQUEST BizException whose message names the missing item.
        Optional<JsonPrimitive> targetSentenceIndex = context.read(inputSentenceIndex, JsonPrimitive.class);
        if (!targetSentenceIndex.isPresent()) {
            log.error("EntityExtractor4cmp2PicturePit: sentenceIndex not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "targetSentenceIndex not found");
        }

        Optional<JsonPrimitive> scriptInfoTypeUrlStr = context.read(inputScriptInfoTypeUrl, JsonPrimitive.class);
        if (!scriptInfoTypeUrlStr.isPresent()) {
            log.error("EntityExtractor4cmp2PicturePit: scriptInfoTypeUrlStr not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "scriptInfoTypeUrlStr not found");
        }

        URL scriptInfoTypeUrl;
        try {
            // The string must form a syntactically valid URL. MalformedURLException is turned into
            // BAD_REQUEST, and reachability is not checked here.
            scriptInfoTypeUrl = new URL(scriptInfoTypeUrlStr.get().getAsString());
        } catch (MalformedURLException e) {
            log.error("EntityExtractor4cmp2PicturePit: scriptInfoTypeUrl MalformedURLException:{}", scriptInfoTypeUrlStr.get());
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "scriptInfoTypeUrl MalformedURLException:" +
                            scriptInfoTypeUrlStr.get());
        }
        String scriptInfoType;

        try {
            // Any failure while fetching the content through the pool is logged at info level and
            // turned into an OSS_GET_ERROR BizException. The cause is not attached.
            scriptInfoType = this.ossClientPool.get().getContentByUrl(scriptInfoTypeUrl);
        } catch (Exception e) {
            log.info("EntityExtractor4cmp2PicturePit:OssUtil.getContentByUrl(scriptInfoTypeUrl) {}", scriptInfoTypeUrl);
            throw new BizException(ResultStatusEnum.OSS_GET_ERROR);
        }
        // The downloaded text must parse as a JSON array, with one element per sentence. Anything
        // else, including a JSON object, is rejected as a bad request.
        final Optional<JsonArray> script = JsonUtils.fromJson(scriptInfoType, JsonArray.class);
        if (!script.isPresent()) {
            log.error("EntityExtractor4cmp2PicturePit: scriptInfoType not initialize properly");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "scriptInfoType not initialize properly");
        }

        Optional<JsonObject> strategy = context.read(inputStrategy, JsonObject.class);
        if (!strategy.isPresent()) {
            log.error("EntityExtractor4cmp2PicturePit: strategy not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "strategy not found");
        }

        Optional<JsonObject> order = context.read(inputOrder, JsonObject.class);
        if (!order.isPresent()) {
            log.error("EntityExtractor4cmp2PicturePit: order not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "order not found");
        }

        Optional<JsonPrimitive> scriptId = context.read(inputScriptId, JsonPrimitive.class);
        if (!scriptId.isPresent()) {
            log.error("EntityExtractor4cmp2PicturePit: scriptId not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "scriptId not found");
        }

        Optional<JsonPrimitive> scriptVersion = context.read(inputScriptVersion, JsonPrimitive.class);
        if (!scriptVersion.isPresent()) {
            log.error("EntityExtractor4cmp2PicturePit: scriptVersion not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "scriptVersion not found");
        }

        // orderId and audioType come from the strategy object, while widthHeightRatio and
        // textRequired come from the order object.
        Long orderId = strategy.get().getAsJsonPrimitive("orderId").getAsLong();

        // e.g. 16:9
        String widthHeightRatio = order.get().getAsJsonPrimitive("widthHeightRatio").getAsString();
        Long width;
        Long height;
        // An unknown ratio makes ratio2Resolution.get return null, so get(0) throws; the catch
        // turns that into an "illegal widthHeightRatio" BAD_REQUEST. Width and height are put into
        // the context inside this try, before the later checks. They therefore stay in the context
        // even if a later validation throws.
        try {
            width = this.ratio2Resolution.get(widthHeightRatio).get(0);
            height = this.ratio2Resolution.get(widthHeightRatio).get(1);
            context.put(outputWidthName, width);
            context.put(outputHeightName, height);
        } catch (Exception e) {
            log.error("EntityExtractor4cmp2PicturePit: illegal widthHeightRatio ");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "illegal widthHeightRatio:" + widthHeightRatio);
        }

        // Chinese/English/keyWord
        JsonArray textRequired = order.get().getAsJsonArray("textRequired");
        String audioType = strategy.get().getAsJsonPrimitive("audioType").getAsString();
        JsonArray startVideoRequiredJsonArray = strategy.get().getAsJsonArray("startVideoRequired");
        JsonArray startVideoForbidJsonArray = strategy.get().getAsJsonArray("startVideoForbid");
        JsonArray endVideoRequiredJsonArray = strategy.get().getAsJsonArray("endVideoRequired");
        JsonArray endVideoForbidJsonArray = strategy.get().getAsJsonArray("endVideoForbid");

        // Null or empty strategy arrays leave the matching list empty. Otherwise every element is
        // converted with getAsLong in array order.
        List<Long> startVideoRequired = new ArrayList<>();
        List<Long> startVideoForbid = new ArrayList<>();
        List<Long> endVideoRequired = new ArrayList<>();
        List<Long> endVideoForbid = new ArrayList<>();
        if (null != startVideoRequiredJsonArray && !startVideoRequiredJsonArray.isEmpty())
            startVideoRequiredJsonArray.forEach(t ->
                    startVideoRequired.add(t.getAsLong()));
        if (null != startVideoForbidJsonArray && !startVideoForbidJsonArray.isEmpty())
            startVideoForbidJsonArray.forEach(t ->
                    startVideoForbid.add(t.getAsLong()));
        if (null != endVideoRequiredJsonArray && !endVideoRequiredJsonArray.isEmpty())
            endVideoRequiredJsonArray.forEach(t ->
                    endVideoRequired.add(t.getAsLong()));
        if (null != endVideoForbidJsonArray && !endVideoForbidJsonArray.isEmpty())
            endVideoForbidJsonArray.forEach(t ->
                    endVideoForbid.add(t.getAsLong()));

        // This check runs after widthHeightRatio has already been used for the lookup above. It
        // only adds the rejection of an empty audioType, or of an empty ratio that somehow
        // matched.
        if (StringUtils.isAnyEmpty(audioType, widthHeightRatio)) {
            log.error("EntityExtractor4cmp2PicturePit: widthHeightRatio\u3001audioType not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + " widthHeightRatio\u3001audioType not found");
        }

        // textRequired must hold at least one entry. A null or empty array is a bad request,
        // because a Chinese caption entry is required below.
        if (null == textRequired || textRequired.isEmpty()) {
            log.error("EntityExtractor4cmp2PicturePit: textRequired not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "textRequired not found");
        }


        // AtomicReference is used because the lambda below cannot assign local variables. English
        // and keyword fonts stay null when no matching entry exists, and they are passed on as
        // null.
        AtomicReference<JsonObject> fontInfo = new AtomicReference<>(null);
        AtomicReference<JsonObject> englishFontInfo = new AtomicReference<>(null);
        AtomicReference<JsonObject> keywordFontInfo = new AtomicReference<>(null);
        // Each entry is sorted by its captionType. Entries without captionType, or with another
        // value, are skipped. If several entries share a type, the last one wins. deepCopy keeps
        // later edits from reaching the order JSON held in the context.
        textRequired.forEach(x -> {
            if (x.getAsJsonObject().has("captionType") &&
                    "Chinese".equals(x.getAsJsonObject().getAsJsonPrimitive("captionType").getAsString())) {
                fontInfo.set(x.getAsJsonObject().deepCopy());
            } else if (x.getAsJsonObject().has("captionType") &&
                    "English".equals(x.getAsJsonObject().getAsJsonPrimitive("captionType").getAsString())) {
                englishFontInfo.set(x.getAsJsonObject().deepCopy());
            } else if (x.getAsJsonObject().has("captionType") &&
                    "keyWord".equals(x.getAsJsonObject().getAsJsonPrimitive("captionType").getAsString()))
                keywordFontInfo.set(x.getAsJsonObject().deepCopy());
        });
        // Only the Chinese caption entry is mandatory. Without it no subtitles can be styled, so
        // the request is rejected.
        if (null == fontInfo.get()) {
            log.error("EntityExtractor4cmp2PicturePit: fontInfo not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + " fontInfo not found");
        }

        // Fixed pag asset URL and material id. They are passed unchanged to every subtitle
        // extraction for this request.
        String pagUrl = "https://pag-assets.example/800*800.pag";
        String pagMaterialId = "subtitle_pag_the_one";

        // Empty result holders that the static extractor appends to. Their contents after the call
        // are exactly what is published to the context below.
        List<Integer> candidateEntitiesLengthList = new ArrayList<>();
        List<Map> entities = new ArrayList<>();
        List<List<Map>> candidateEntitiesList = new ArrayList<>();
        AtomicReference<JsonArray> scriptWithPlaceHolders = new AtomicReference<>(new JsonArray());
        JsonArray oralSubtitleList = new JsonArray();

        // Uses the TTS variant, which always expands every embedding candidate. The isOriginal
        // flag that extractEntitiesForOneSentence honours is not consulted on this path.
        extractEntitiesForTTSOneSentence(
                script,
                targetSentenceIndex.get().getAsInt(),
                scriptId,
                scriptVersion,
                orderId,
                width,
                height,
                audioType,
                startVideoRequired,
                startVideoForbid,
                endVideoRequired,
                endVideoForbid,
                fontInfo,
                englishFontInfo,
                keywordFontInfo,
                pagUrl,
                pagMaterialId,
                candidateEntitiesLengthList,
                entities,
                candidateEntitiesList,
                oralSubtitleList
        );

        context.put(outputCandidateEntitiesLengthList, candidateEntitiesLengthList);
        context.put(outputEntities, entities);
        context.put(outputCandidateEntitiesList, candidateEntitiesList);
        // This is the parsed script array. The extractor sets the chosen sentence's
        // "embeddingList" on the same JsonObject, so the published script carries that field for
        // the target sentence.
        context.put(outputScript, script.get());
        context.put(outputOralSubtitleList, oralSubtitleList);

        return true;
    }


    /**
     * For the sentence at sentenceIndex, runs the subtitle and entity extraction once per entry of
     * its candidateEmbeddingList. It appends per-candidate entity counts to
     * candidateEntitiesLengthList, all entities as one flat list to entities, and each candidate's
     * entities as its own list to candidateEntitiesList. For example, two candidates yielding 3
     * and 2 entities give lengths [3, 2], five flat entities and two inner lists. oralSubtitleList
     * receives the first candidate's subtitles only.
     */
    public static void extractEntitiesForTTSOneSentence(
            Optional<JsonArray> script,
            int sentenceIndex,
            Optional<JsonPrimitive> scriptId,
            Optional<JsonPrimitive> scriptVersion,
            Long orderId,
            Long width,
            Long height,
            String audioType,
            List<Long> startVideoRequired,
            List<Long> startVideoForbid,
            List<Long> endVideoRequired,
            List<Long> endVideoForbid,
            AtomicReference<JsonObject> fontInfo,
            AtomicReference<JsonObject> englishFontInfo,
            AtomicReference<JsonObject> keywordFontInfo,
            String pagUrl,
            String pagMaterialId,
            List<Integer> candidateEntitiesLengthList,
            List<Map> entities,
            List<List<Map>> candidateEntitiesList,
            JsonArray oralSubtitleList
    ) {
        // sentenceCnt counts the whole script and is passed on even though only one sentence is
        // processed. Further down it decides whether this sentence is the last one.
        Integer sentenceCnt = script.get().size();

        // An index equal to or past the sentence count is a bad request. For example, a script of
        // 3 sentences accepts the indexes 0 to 2.
        if (sentenceIndex >= sentenceCnt) {
            log.error("EntityExtractor4cmp2PicturePit: targetSentenceIndex.get().getAsLong() > sentenceCnt");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + " targetSentenceIndex > sentence count");
        }

        // Wraps the target sentence in a one-element array so the shared extractor can treat it as
        // a script. Gson's add stores the same JsonObject, not a copy, so changes made below also
        // reach the original script.
        JsonArray singleSentenceScript = new JsonArray();
        singleSentenceScript.add(script.get().get(sentenceIndex));

        JsonArray candidateEmbeddingList = null;
        // Any failure here becomes one BAD_REQUEST with the message "get candidateEmbeddingList
        // error". This covers a non-object sentence, a missing or non-array field, or an empty
        // list, because the empty-list BizException is itself caught by this catch.
        try {
            candidateEmbeddingList = singleSentenceScript.get(0).getAsJsonObject().getAsJsonArray("candidateEmbeddingList");
            if (candidateEmbeddingList.isEmpty()) {
                log.error("EntityExtractor4cmp2PicturePit: candidateEmbeddingList.isEmpty()");
                throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                        ResultStatusEnum.BAD_REQUEST.getMsg() + "empty candidateEmbeddingList in target sentence");
            }
        } catch (Exception e) {
            log.error("EntityExtractor4cmp2PicturePit: get candidateEmbeddingList error");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + "get candidateEmbeddingList error");
        }

        boolean subtitleListSet = false;
        // Each pass overwrites "embeddingList" on the sentence with the current candidate, so the
        // extractor sees exactly one candidate at a time. After the loop the field holds the last
        // candidate.
        for (int candIndex = 0; candIndex < candidateEmbeddingList.size(); candIndex++) {
            JsonElement oneCandidateEmbeddingList = candidateEmbeddingList.get(candIndex);
            // Fresh arrays for every candidate keep one candidate's subtitles and embeddings out
            // of the next candidate's extraction.
            JsonArray oralSubtitleListTmp = new JsonArray();
            JsonArray embeddingList = new JsonArray();
            singleSentenceScript.get(0).getAsJsonObject().add("embeddingList", oneCandidateEmbeddingList);

            List<Map> tmpEntities = extractOralSubtitleAndEntities(sentenceCnt,
                    sentenceIndex,
                    Optional.of(singleSentenceScript),
                    scriptId,
                    scriptVersion,
                    orderId,
                    width,
                    height,
                    audioType,
                    startVideoRequired,
                    startVideoForbid,
                    endVideoRequired,
                    endVideoForbid,
                    fontInfo,
                    englishFontInfo,
                    keywordFontInfo,
                    pagUrl,
                    pagMaterialId,
                    oralSubtitleListTmp,
                    embeddingList,
                    true
            );

            candidateEntitiesLengthList.add(tmpEntities.size());
            entities.addAll(tmpEntities);
            candidateEntitiesList.add(tmpEntities);
            // Only the first candidate's subtitles are kept. The loop assumes the subtitle layout
            // does not depend on which candidate is used.
            if (!subtitleListSet) {
                oralSubtitleList.addAll(oralSubtitleListTmp);
                subtitleListSet = true;
            }
        }
    }


    /**
     * Same expansion as extractEntitiesForTTSOneSentence, except when the sentence has isOriginal
     * set to true. In that case only subtitles are produced, and the entity lists are left
     * untouched.
     */
    public static void extractEntitiesForOneSentence(
            Optional<JsonArray> script,
            int sentenceIndex,
            Optional<JsonPrimitive> scriptId,
            Optional<JsonPrimitive> scriptVersion,
            Long orderId,
            Long width,
            Long height,
            String audioType,
            List<Long> startVideoRequired,
            List<Long> startVideoForbid,
            List<Long> endVideoRequired,
            List<Long> endVideoForbid,
            AtomicReference<JsonObject> fontInfo,
            AtomicReference<JsonObject> englishFontInfo,
            AtomicReference<JsonObject> keywordFontInfo,
            String pagUrl,
            String pagMaterialId,
            List<Integer> candidateEntitiesLengthList,
            List<Map> entities,
            List<List<Map>> candidateEntitiesList,
            JsonArray oralSubtitleList
    ) {
        Integer sentenceCnt = script.get().size();

        if (sentenceIndex >= sentenceCnt) {
            log.error("EntityExtractor4cmp2PicturePit: targetSentenceIndex.get().getAsLong() > sentenceCnt");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                    ResultStatusEnum.BAD_REQUEST.getMsg() + " targetSentenceIndex > sentence count");
        }

        JsonArray singleSentenceScript = new JsonArray();
        singleSentenceScript.add(script.get().get(sentenceIndex));

        JsonArray candidateEmbeddingList = null;
        // A missing isOriginal counts as false, so the sentence goes through full candidate
        // expansion. A present value must be readable as a boolean.
        boolean isOriginal = false;
        if (singleSentenceScript.get(0).getAsJsonObject().has("isOriginal")) {
            isOriginal = singleSentenceScript.get(0).getAsJsonObject().getAsJsonPrimitive("isOriginal").getAsBoolean();
        }
        if (!isOriginal) {
            // Failures are handled as in the TTS variant: a missing, non-array or empty
            // candidateEmbeddingList ends as the same "get candidateEmbeddingList error"
            // BAD_REQUEST.
            try {
                candidateEmbeddingList = singleSentenceScript.get(0).getAsJsonObject().getAsJsonArray("candidateEmbeddingList");
                if (candidateEmbeddingList.isEmpty()) {
                    log.error("EntityExtractor4cmp2PicturePit: candidateEmbeddingList.isEmpty()");
                    throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                            ResultStatusEnum.BAD_REQUEST.getMsg() + "empty candidateEmbeddingList in target sentence");
                }
            } catch (Exception e) {
                log.error("EntityExtractor4cmp2PicturePit: get candidateEmbeddingList error");
                throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                        ResultStatusEnum.BAD_REQUEST.getMsg() + "get candidateEmbeddingList error");
            }

            boolean subtitleListSet = false;
            log.info("EntityExtractor4cmp2PicturePit: sentence [{}], candi size [{}]", sentenceIndex, candidateEmbeddingList.size());
            // Each candidate is placed on the sentence as "embeddingList" in turn. Its entities
            // are appended to the three entity outputs, and only the first pass contributes
            // subtitles.
            for (int candIndex = 0; candIndex < candidateEmbeddingList.size(); candIndex++) {
                JsonElement oneCandidateEmbeddingList = candidateEmbeddingList.get(candIndex);
                JsonArray oralSubtitleListTmp = new JsonArray();
                JsonArray embeddingList = new JsonArray();
                singleSentenceScript.get(0).getAsJsonObject().add("embeddingList", oneCandidateEmbeddingList);

                List<Map> tmpEntities = extractOralSubtitleAndEntities(sentenceCnt, sentenceIndex, Optional.of(singleSentenceScript),
                        scriptId, scriptVersion, orderId, width, height, audioType,
                        startVideoRequired, startVideoForbid, endVideoRequired, endVideoForbid, fontInfo,
                        englishFontInfo, keywordFontInfo, pagUrl, pagMaterialId,
                        oralSubtitleListTmp, embeddingList, true
                );

                candidateEntitiesLengthList.add(tmpEntities.size());
                entities.addAll(tmpEntities);
                candidateEntitiesList.add(tmpEntities);
                if (!subtitleListSet) {
                    log.error("going to add oralSubtitleListTmp[{}]", oralSubtitleListTmp.size());
                    oralSubtitleList.addAll(oralSubtitleListTmp);
                    subtitleListSet = true;
                }
            }
        } else {
            // Original sentences run once with needEmbedding false. The call returns null and the
            // result is ignored, so no count or entity list is added for this sentence.
            JsonArray oralSubtitleListTmp = new JsonArray();
            JsonArray embeddingList = new JsonArray();

            extractOralSubtitleAndEntities(sentenceCnt, sentenceIndex, Optional.of(singleSentenceScript),
                    scriptId, scriptVersion, orderId, width, height, audioType,
                    startVideoRequired, startVideoForbid, endVideoRequired, endVideoForbid, fontInfo,
                    englishFontInfo, keywordFontInfo, pagUrl, pagMaterialId,
                    oralSubtitleListTmp, embeddingList, false
            );
            oralSubtitleList.addAll(oralSubtitleListTmp);
        }
    }

    /**
     * Fills the oral subtitle list for the given script and, when embeddings are needed,
     * extracts the entities for it; returns null otherwise.
     */
    private static List<Map> extractOralSubtitleAndEntities(
            Integer sentenceCnt,
            int sentenceIndex,
            Optional<JsonArray> script,
            Optional<JsonPrimitive> scriptId,
            Optional<JsonPrimitive> scriptVersion,
            Long orderId,
            Long width,
            Long height,
            String audioType,
            List<Long> startVideoRequired,
            List<Long> startVideoForbid,
            List<Long> endVideoRequired,
            List<Long> endVideoForbid,
            AtomicReference<JsonObject> fontInfo,
            AtomicReference<JsonObject> englishFontInfo,
            AtomicReference<JsonObject> keywordFontInfo,
            String pagUrl,
            String pagMaterialId,
            JsonArray oralSubtitleList,
            JsonArray embeddingList,
            boolean needEmbedding
    ) {
        // A new EntityExtractor4cmp2PicturePit is created for every call, so no extractor state
        // carries over between candidates or sentences.
        EntityExtractor4cmp2PicturePit entityExtractor4cmp2PicturePit = new EntityExtractor4cmp2PicturePit();
        // Receives the caller's empty oralSubtitleList and embeddingList arrays. The code below
        // reads subtitles back from oralSubtitleList, so this call has to run before the entity
        // step.
        entityExtractor4cmp2PicturePit.extractOralSubtitleList(script, fontInfo, englishFontInfo,
                keywordFontInfo, pagUrl, pagMaterialId, oralSubtitleList, embeddingList);

        // Subtitle-only callers stop here and get null. Only needEmbedding true continues to
        // entity extraction.
        if (!needEmbedding) {
            return null;
        }

        Long LastPitInd = null;
        // sentenceCnt describes the full script, not the one-sentence array. With 5 sentences,
        // index 2 satisfies 4 > 2 and gets Long.MAX_VALUE, while index 4 is the last sentence and
        // takes the index of its final subtitle.
        if (sentenceCnt - 1 > sentenceIndex) {
            LastPitInd = Long.MAX_VALUE;
        } else { // sentenceCnt - 1 == sentenceIndex
            try {
                // Reads the "index" of the last subtitle in the last oral subtitle entry. An empty
                // list, a missing "subtitles" field or a missing index all throw, and the catch
                // reports them as "no subtitles!" with BAD_REQUEST.
                JsonArray lastSubtitles = oralSubtitleList.get(oralSubtitleList.size() - 1).getAsJsonObject().get("subtitles").getAsJsonArray();
                LastPitInd = lastSubtitles.get(lastSubtitles.size() - 1).getAsJsonObject().getAsJsonPrimitive("index").getAsLong();
            } catch (Exception e) {
                log.error("EntityExtractor4cmp2PicturePit: no subtitles!");
                throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                        ResultStatusEnum.BAD_REQUEST.getMsg() + "EntityExtractor4cmp2PicturePit: no subtitles!");
            }
        }

        // Both collections start empty and stay local to this call. Nothing in them is returned to
        // the caller beyond what extractEntities puts into its own result.
        LinkedHashMap<Long, Map<String, Object>> subtitleIndex2EsParamMap = new LinkedHashMap<>();
        List<Map<String, Object>> subtitleEsParamList = new ArrayList<>();
        // The result is returned as is. The TTS and candidate loops call size() on it right away,
        // so they expect a list from this path.
        List<Map> tmpEntities = entityExtractor4cmp2PicturePit.extractEntities(scriptId,
                scriptVersion, orderId, width, height, audioType, startVideoRequired, startVideoForbid,
                endVideoRequired, endVideoForbid, oralSubtitleList, embeddingList,
                LastPitInd, subtitleIndex2EsParamMap, subtitleEsParamList);

        return tmpEntities;
    }
}
