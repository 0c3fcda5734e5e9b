/*
 * Turns a script fetched from object storage into per-sentence candidate entities for a
 * picture-pit video, driven by configured context key names. initialize must succeed first: it
 * records which context keys to read and write, looks up an OssClientPool among the global
 * resources and builds a table from aspect-ratio strings to pixel sizes. invoke then reads the
 * script URL, strategy, order, script id and version from the context, downloads and parses the
 * script as a JSON array, and resolves the canvas size. It collects feature-word id lists and
 * caption styles, hands each sentence to EntityExtractor4OneSentenceCandidates together with
 * shared output lists, and writes the accumulated results back to the context. Static helpers
 * flatten goods attribute tags into underscore-joined key strings.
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
import com.garridor.algorithm.util.Cmp2AttrConfig;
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
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Resource;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;


@Slf4j
public class EntityExtractor4cmp2PicturePitV2 extends Operator {

    /**
     * Each ContextPath is compiled once at class load; Optional.get() throws if a pattern fails to
     * compile, so a bad literal here stops the class from loading rather than failing per request.
     */
    @NonNull
    private static final ContextPath cp4InputScriptInfoTypeUrl = ContextPath.compile("$['input']['scriptInfoTypeUrl']").get();
    @NonNull
    private static final ContextPath cp4InputStrategy = ContextPath.compile("$['input']['strategy']").get();
    @NonNull
    private static final ContextPath cp4InputOrder = ContextPath.compile("$['input']['order']").get();
    @NonNull
    private static final ContextPath cp4InputScriptId = ContextPath.compile("$['input']['scriptId']").get();
    @NonNull
    private static final ContextPath cp4InputScriptVersion = ContextPath.compile("$['input']['scriptVersion']").get();
    @NonNull
    private static final ContextPath cp4OutputEntities = ContextPath.compile("$['output']['entities']").get();
    @NonNull
    private static final ContextPath cp4OutputScript = ContextPath.compile("$['output']['script']").get();
    @NonNull
    private static final ContextPath cp4OutputOralSubtitleList = ContextPath.compile("$['output']['oralSubtitleList']").get();
    @NonNull
    private static final ContextPath cp4OutputAllPitCandidateEntitiesLengthList = ContextPath.compile("$['output']['allPitCandidateEntitiesLengthList']").get();
    @NonNull
    private static final ContextPath cp4OutputAllPitCandidateEntitiesList = ContextPath.compile("$['output']['allPitCandidateEntitiesList']").get();
    @NonNull
    private static final ContextPath cp4OutputWidth = ContextPath.compile("$['output']['width']").get();
    @NonNull
    private static final ContextPath cp4OutputHeight = ContextPath.compile("$['output']['height']").get();
    @NonNull
    private static final ContextPath cp4OptionCmpFile = ContextPath.compile("$['option']['cmp2AttrFile']").get();



    @Resource
    Cmp2AttrConfig cmp2AttrConfig;

    private Random random = new Random();
    /**
     * Each of these holds a context key name read from the operator config in initialize, not the
     * data itself; invoke reads or writes the context under these names.
     */
    private String inputScriptInfoTypeUrl = null;
    private String inputStrategy = null;
    private String inputOrder = null;
    private String inputScriptId = null;
    private String inputScriptVersion = null;
    private String outputEntities = null;
    private String outputScript = null;
    private String outputOralSubtitleList = null;
    private String outputAllPitCandidateEntitiesLengthList = null;
    private String outputAllPitCandidateEntitiesList = null;


    /**
     * Key names under which invoke stores the resolved canvas width and height.
     */
    private String outputWidthName = null;
    private String outputHeightName = null;
    /**
     * Filled in initialize; each value is a two-element list of width then height.
     */
    private Map<String, List<Long>> ratio2Resolution = null;
    private Map<Long, Long> cmpTags2AttrIds = null;
    private boolean hasInitialized = false;
    private String cmpFile = null;


    /**
     * Set in initialize from the global resources; invoke calls get() on it, which is only valid
     * because initialize returns false when the pool is absent.
     */
    private Optional<OssClientPool> ossClientPool;

    /**
     * Returns early on repeated calls, so the config is applied only by the first successful call;
     * hasInitialized is set at the very end, so a call that returns false leaves the operator
     * uninitialized and can be retried.
     */
    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
        if (isInitialized()) {
            return true;
        }

        ContextReader contextReader = new ContextReader(config,true);

        contextReader.readAsString(cp4InputScriptInfoTypeUrl).ifPresent(x -> {inputScriptInfoTypeUrl = x;});
        contextReader.readAsString(cp4InputStrategy).ifPresent(x -> {inputStrategy = x;});
        contextReader.readAsString(cp4InputOrder).ifPresent(x -> {inputOrder = x;});
        contextReader.readAsString(cp4InputScriptId).ifPresent(x -> {inputScriptId = x;});
        contextReader.readAsString(cp4InputScriptVersion).ifPresent(x -> {inputScriptVersion = x;});
        contextReader.readAsString(cp4OutputEntities).ifPresent(x -> {outputEntities = x;});
        contextReader.readAsString(cp4OutputScript).ifPresent(x -> {outputScript = x;});
        contextReader.readAsString(cp4OutputOralSubtitleList).ifPresent(x -> {outputOralSubtitleList = x;});
        contextReader.readAsString(cp4OutputWidth).ifPresent(x -> {outputWidthName = x;});
        contextReader.readAsString(cp4OutputHeight).ifPresent(x -> {outputHeightName = x;});
        contextReader.readAsString(cp4OutputAllPitCandidateEntitiesLengthList).ifPresent(x -> {outputAllPitCandidateEntitiesLengthList = x;});
        contextReader.readAsString(cp4OutputAllPitCandidateEntitiesList).ifPresent(x -> {outputAllPitCandidateEntitiesList = x;});


        // The cmp2AttrFile option is treated as a context path into globalVar when it compiles as
        // one, and otherwise used literally as the file value; if it compiles but globalVar has
        // nothing at that path, cmpFile stays null.
        contextReader.readAsString(cp4OptionCmpFile).ifPresent(x -> {
            Optional<ContextPath> path = ContextPath.compile(x);
            if (path.isPresent()) {
                globalVar.readAsString(path.get()).ifPresent(z -> cmpFile = z);
            } else {
                cmpFile = x;
            }
        });
        // Ten key names are required here; a missing or empty one makes initialize fail and leaves
        // the operator unusable.
        if (StringUtils.isAnyEmpty(inputScriptInfoTypeUrl, inputStrategy, inputOrder, outputEntities, outputScript,outputOralSubtitleList
        ,inputScriptId,inputScriptVersion,outputWidthName,outputHeightName)) {
            log.error("EntityExtractor4cmp2PicturePit.initialize: None of (inputScriptInfoTypeUrl," +
                    " inputStrategy, inputOrder, outputEntities, outputScript, outputOralSubtitleList, outputWidthName, outputHeightName) should be empty/null");
            return false;
        }

        // The pool is looked up by the id given in the config; safeCast yields an Optional, and an
        // id with no matching resource, or a resource of another type, ends initialization with
        // false.
        final String ossClientPoolId = ContextReader.getOrBlank(contextReader, "$['option']['oss_client_pool']");
        ossClientPool = ClassUtils.safeCast(globalResources.getOrDefault(ossClientPoolId, null), OssClientPool.class);

        if (ossClientPool == null || !ossClientPool.isPresent()) {
            log.error("Missing oss client pool named {}: {}", ossClientPoolId, config);
            return false;
        }

        // Both ratio keys such as "16:9" and explicit pixel keys such as "1280:720" map to the
        // same width-then-height pair, so an order may give either form; the two 1080 by 1920
        // sizes are reachable only through their pixel keys.
        ratio2Resolution = new HashMap<>() {
            {
                put("1:1", new ArrayList<>() {
                    {
                        add(800L);
                        add(800L);
                    }
                });
                put("16:9", new ArrayList<>() {
                    {
                        add(1280L);
                        add(720L);
                    }
                });
                put("9:16", new ArrayList<>() {
                    {
                        add(720L);
                        add(1280L);
                    }
                });
                put("3:4", new ArrayList<>() {
                    {
                        add(750L);
                        add(1000L);
                    }
                });
                put("4:3", new ArrayList<>() {
                    {
                        add(1000L);
                        add(750L);
                    }
                });
                put("2:3", new ArrayList<>() {
                    {
                        add(800L);
                        add(1200L);
                    }
                });
                put("3:2", new ArrayList<>() {
                    {
                        add(1200L);
                        add(800L);
                    }
                });
                put("800:800", new ArrayList<>() {
                    {
                        add(800L);
                        add(800L);
                    }
                });
                put("1280:720", new ArrayList<>() {
                    {
                        add(1280L);
                        add(720L);
                    }
                });
                put("720:1280", new ArrayList<>() {
                    {
                        add(720L);
                        add(1280L);
                    }
                });
                put("750:1000", new ArrayList<>() {
                    {
                        add(750L);
                        add(1000L);
                    }
                });
                put("1000:750", new ArrayList<>() {
                    {
                        add(1000L);
                        add(750L);
                    }
                });
                put("800:1200", new ArrayList<>() {
                    {
                        add(800L);
                        add(1200L);
                    }
                });
                put("1200:800", new ArrayList<>() {
                    {
                        add(1200L);
                        add(800L);
                    }
                });
                put("1080:1920", new ArrayList<>() {
                    {
                        add(1080L);
                        add(1920L);
                    }
                });
                put("1920:1080", new ArrayList<>() {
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

    @Override
    public boolean isInitialized() {
        return hasInitialized;
    }

    /**
     * Reads and validates all inputs before producing any output; apart from the uninitialized
     * case, which returns false, every missing or malformed input throws a BizException carrying
     * BAD_REQUEST, and a failed download throws one carrying OSS_GET_ERROR.
     */
    @Override
    public boolean invoke(Context context) {
        if (!isInitialized()) {
            log.error("EntityExtractor4cmp2PicturePit has not been initialized");
            return false;
        }


        /**
         * read from context
         */
        Optional<JsonPrimitive> scriptInfoTypeUrlStr = context.read(inputScriptInfoTypeUrl, JsonPrimitive.class);
        if (!scriptInfoTypeUrlStr.isPresent()) {
            log.error("EntityExtractor4cmp2PicturePit: scriptInfoTypeUrlStr not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg() + "scriptInfoTypeUrlStr not found");
        }


        // The context value is expected to be a string primitive holding an absolute URL; a
        // malformed one becomes a BAD_REQUEST rather than propagating MalformedURLException.
        URL scriptInfoTypeUrl;
        try {
            scriptInfoTypeUrl = new URL(scriptInfoTypeUrlStr.get().getAsString());
        } catch (MalformedURLException e) {
            log.error("EntityExtractor4cmp2PicturePit: scriptInfoTypeUrl MalformedURLException:{}", scriptInfoTypeUrlStr.get());
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg() + "scriptInfoTypeUrl MalformedURLException:" + scriptInfoTypeUrlStr.get());
        }

        // Any exception from the pool during the download is logged and replaced by an
        // OSS_GET_ERROR BizException, so callers see one error type for storage failures.
        String scriptInfoType;
        try {
            scriptInfoType = ossClientPool.get().getContentByUrl(scriptInfoTypeUrl);
        } catch (Exception e) {
            log.info("EntityExtractor4cmp2PicturePit:ossClientPool.getContentByUrl(scriptInfoTypeUrl) " + scriptInfoTypeUrl, e);
            throw new BizException(ResultStatusEnum.OSS_GET_ERROR);
        }

        // The downloaded text must parse as a JSON array; each element is one sentence, and the
        // array size later drives the per-sentence loop.
        Optional<JsonArray> script = JsonUtils.fromJson(scriptInfoType, JsonArray.class);
        if (!script.isPresent()) {
            log.error("EntityExtractor4cmp2PicturePit: scriptInfoType not initialize properly");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg() + "scriptInfoType not initialize properly");
        }

        Optional<JsonObject> strategy = context.read(inputStrategy, JsonObject.class);
        if (!strategy.isPresent()) {
            log.error("EntityExtractor4cmp2PicturePit: strategy not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg() + "strategy not found");
        }

        Optional<JsonObject> order = context.read(inputOrder, JsonObject.class);
        if (!order.isPresent()) {
            log.error("EntityExtractor4cmp2PicturePit: order not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg() + "order not found");
        }

        Optional<JsonPrimitive> scriptId = context.read(inputScriptId, JsonPrimitive.class);
        if (!scriptId.isPresent()) {
            log.error("EntityExtractor4cmp2PicturePit: scriptId not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg() + "scriptId not found");
        }

        Optional<JsonPrimitive> scriptVersion = context.read(inputScriptVersion, JsonPrimitive.class);
        if (!scriptVersion.isPresent()) {
            log.error("EntityExtractor4cmp2PicturePit: scriptVersion not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg() + "scriptVersion not found");
        }

        // strategy must carry a numeric orderId and order a string widthHeightRatio; neither is
        // checked before use here.
        Long orderId = strategy.get().getAsJsonPrimitive("orderId").getAsLong();

        String widthHeightRatio = order.get().getAsJsonPrimitive("widthHeightRatio").getAsString();
        Long width;
        Long height;
        // An unknown ratio makes the map lookup return null, and the resulting exception is caught
        // and reported as an illegal ratio; for example "4:3" gives width 1000 and height 750,
        // both written to the context before any entity work starts.
        try {
             width = ratio2Resolution.get(widthHeightRatio).get(0);
             height = ratio2Resolution.get(widthHeightRatio).get(1);
             context.put(outputWidthName, width);
             context.put(outputHeightName, height);
        } catch (Exception e) {
            log.error("EntityExtractor4cmp2PicturePit: illegal widthHeightRatio ");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg() + "illegal widthHeightRatio:" + widthHeightRatio);
        }



        JsonArray textRequired = order.get().getAsJsonArray("textRequired");
        String audioType = strategy.get().getAsJsonPrimitive("audioType").getAsString();
        // 开头、结尾视频的必选与禁用特征词
        JsonArray startVideoRequiredJsonArray = strategy.get().getAsJsonArray("startVideoRequired");
        JsonArray startVideoForbidJsonArray = strategy.get().getAsJsonArray("startVideoForbid");
        JsonArray endVideoRequiredJsonArray = strategy.get().getAsJsonArray("endVideoRequired");
        JsonArray endVideoForbidJsonArray = strategy.get().getAsJsonArray("endVideoForbid");


        // An absent or empty feature-word array leaves the matching list empty; present elements
        // must be numeric, since each is read with getAsLong.
        List<Long> startVideoRequired = new ArrayList<>();
        List<Long> startVideoForbid = new ArrayList<>();
        List<Long> endVideoRequired = new ArrayList<>();
        List<Long> endVideoForbid = new ArrayList<>();
        // 补充特征词、禁用特征词的校验，非空，需要的时候使用
        if (null != startVideoRequiredJsonArray && !startVideoRequiredJsonArray.isEmpty()) {
            startVideoRequiredJsonArray.forEach(t ->
                    startVideoRequired.add(t.getAsLong())
            );
        }


        if (null != startVideoForbidJsonArray && !startVideoForbidJsonArray.isEmpty()) {
            startVideoForbidJsonArray.forEach(t ->
                    startVideoForbid.add(t.getAsLong())
            );
        }

        if (null != endVideoRequiredJsonArray && !endVideoRequiredJsonArray.isEmpty()) {
            endVideoRequiredJsonArray.forEach(t ->
                    endVideoRequired.add(t.getAsLong())
            );
        }

        if (null != endVideoForbidJsonArray && !endVideoForbidJsonArray.isEmpty()) {
            endVideoForbidJsonArray.forEach(t ->
                    endVideoForbid.add(t.getAsLong())
            );
        }


        // audioType must be non-empty; widthHeightRatio has already been looked up above, so an
        // empty value would have failed there first.
        if (StringUtils.isAnyEmpty(audioType, widthHeightRatio)) {
            log.error("EntityExtractor4cmp2PicturePit: widthHeightRatio、audioType not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg() + " widthHeightRatio、audioType not found");

        }

        // pit
        if (null == textRequired || textRequired.isEmpty()) {
            log.error("EntityExtractor4cmp2PicturePit: textRequired not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg() + "textRequired not found");
        }

        // 提取中文、英文、关键词字段的样式信息,为了获取pit字幕的字体信息
        AtomicReference<JsonObject> fontInfo = new AtomicReference<>(null);
        AtomicReference<JsonObject> englishFontInfo = new AtomicReference<>(null);
        AtomicReference<JsonObject> keywordFontInfo = new AtomicReference<>(null);

        // Entries are matched by captionType; if several share a type, the last one wins, and
        // deepCopy keeps later edits from touching the order's own JSON. Entries without
        // captionType, or with any other value, are ignored.
        textRequired.forEach(x -> {
            if (x.getAsJsonObject().has("captionType") && "Chinese".equals(x.getAsJsonObject().getAsJsonPrimitive("captionType").getAsString())) {
                fontInfo.set(x.getAsJsonObject().deepCopy());
            } else if (x.getAsJsonObject().has("captionType") && "English".equals(x.getAsJsonObject().getAsJsonPrimitive("captionType").getAsString())) {
                englishFontInfo.set(x.getAsJsonObject().deepCopy());
            } else if (x.getAsJsonObject().has("captionType") && "keyWord".equals(x.getAsJsonObject().getAsJsonPrimitive("captionType").getAsString())) {
                keywordFontInfo.set(x.getAsJsonObject().deepCopy());
            }
        });

        // Only the Chinese style is mandatory; the English and keyword styles may stay null and
        // are passed on as such.
        if (null == fontInfo.get()) {
            log.error("EntityExtractor4cmp2PicturePit: fontInfo not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg() + " fontInfo not found");
        }

        String pagUrl = "https://media-cdn.example/800*800.pag";
        String pagMaterialId = "subtitle_pag_the_one";

        // 一句话的口播字幕List
        JsonArray oralSubtitleList = new JsonArray();

        // entities and oralSubtitleList are shared across all sentences: the per-sentence
        // extractor appends to them, so after the loop they hold every sentence's results in
        // sentence order.
        List<Map> entities = new ArrayList();




        // The two outer lists are parallel: the same position in each refers to the same
        // sentence's candidate counts and candidates.
        int sentenceCnt = script.get().size();
        // 每个句子的候选实体数量及候选实体
        List<List<Integer>> allPitCandidateEntitiesLengthList = new ArrayList<>();
        List<List<List<Map>>> allPitCandidateEntitiesList = new ArrayList<>();

        //逐个句子召回





        for (int sentenceIndex = 0; sentenceIndex < sentenceCnt; sentenceIndex++) {

            // Fresh per-sentence lists are filled by the extractor and kept only if it produced at
            // least one count.
            List<Integer> candidateEntitiesLengthList = new ArrayList<>();
            List<List<Map>> candidateEntitiesList = new ArrayList<>();

            //提取一个句子的候选字幕
            EntityExtractor4OneSentenceCandidates.extractEntitiesForOneSentence(
                    script, sentenceIndex, scriptId, scriptVersion, orderId,  width,  height, audioType,
                    startVideoRequired,  startVideoForbid,  endVideoRequired,  endVideoForbid,
                    fontInfo,  englishFontInfo,  keywordFontInfo, pagUrl,  pagMaterialId,
                    candidateEntitiesLengthList,  entities, candidateEntitiesList, oralSubtitleList);

            // Sentences that yield no candidates are skipped, so outer positions do not match
            // sentence indices; with three sentences where only the middle one yields nothing,
            // both outer lists have size two and position 1 holds sentence 2.
            if (candidateEntitiesLengthList.size() > 0) {
                allPitCandidateEntitiesLengthList.add(candidateEntitiesLengthList);
                allPitCandidateEntitiesList.add(candidateEntitiesList);
            }
        }

        // The script is written back unchanged in content as the parsed array, alongside the
        // collected entities, subtitles and candidate lists.
        context.put(outputEntities, entities);
        context.put(outputScript, script.get());
        context.put(outputOralSubtitleList, oralSubtitleList);

        context.put(outputAllPitCandidateEntitiesLengthList, allPitCandidateEntitiesLengthList);
        context.put(outputAllPitCandidateEntitiesList, allPitCandidateEntitiesList);

        return true;
    }

    /**
     * Appends the long value stored under key when srcElm is a JSON object that has that key; any
     * other element is skipped.
     */
    private static void extractToList(JsonElement srcElm, List<Long> targetList, String key) {
        if (!srcElm.isJsonObject())
            return;
        JsonObject srcObj = srcElm.getAsJsonObject();
        if (srcObj.has(key) && null != srcObj.get(key)) {
            targetList.add(srcObj.get(key).getAsLong());
        }
    }

    /**
     * Treats null and the empty string alike, so formatAttrsPath can test missing and blank ids
     * with one call.
     */
    private static boolean isStringEmpty(String str) {
        return str == null || str.equals("");
    }

    /**
     * Builds nested underscore-joined keys from one attribute tag and adds each level to its list;
     * missing goodsId or attrId adds nothing, and missing attrValueId adds only the first level.
     */
    private static void formatAttrsPath(JsonObject srcObj, List<String> goodsAttrsIdsList, List<String> goodsAttrsIdsTypesList, List<String> goodsAttrsIdsDescList) {

        if (!srcObj.has("goodsId") || isStringEmpty(srcObj.get("goodsId").getAsString())) {
            return;
        }
        if (!srcObj.has("attrId") || isStringEmpty(srcObj.get("attrId").getAsString())) {
            return;
        }

        String goodsId = srcObj.get("goodsId").getAsString();
        String attrId = srcObj.get("attrId").getAsString();
        // The first level is goodsId_attrId, e.g. "g1_a2" for goodsId "g1" and attrId "a2".
        String gradeElement = goodsId + '_' + attrId;
        goodsAttrsIdsList.add(String.copyValueOf(gradeElement.toCharArray()));

        boolean hasGrade2 = false;

        if (!srcObj.has("attrValueId") || isStringEmpty(srcObj.get("attrValueId").getAsString())) {
            return;
        }

        // The value level extends the key, and a description type is then always appended, with 0
        // standing in when attrValueDescTypeId is absent or empty; for attrValueId "v3" and no
        // type this gives "g1_a2_v3_0".
        gradeElement = gradeElement + '_' + srcObj.get("attrValueId").getAsString();


        if ((srcObj.has("attrValueDescTypeId") && !isStringEmpty(srcObj.get("attrValueDescTypeId").getAsString()))) {
            gradeElement = gradeElement + '_' + srcObj.get("attrValueDescTypeId").getAsString();
            goodsAttrsIdsTypesList.add(String.copyValueOf(gradeElement.toCharArray()));
        } else {
            gradeElement = gradeElement + '_' + 0;
            goodsAttrsIdsTypesList.add(String.copyValueOf(gradeElement.toCharArray()));
        }


        // The description level is added only when attrValueDescId is present and non-empty,
        // extending the type-level key, e.g. "g1_a2_v3_0_d4" for id "d4".
        if ((srcObj.has("attrValueDescId") && !isStringEmpty(srcObj.get("attrValueDescId").getAsString()))) {
            gradeElement = gradeElement + '_' + srcObj.get("attrValueDescId").getAsString();
            goodsAttrsIdsDescList.add(String.copyValueOf(gradeElement.toCharArray()));
        }

    }

    /**
     * Expects t to be a JSON object; each element of its goodsAttrTags array goes through
     * formatAttrsPath, so the three lists accumulate keys from all tags in array order, and an
     * item without goodsAttrTags leaves them untouched.
     */
    public static void extractGoodsAttrFromEmbeddingItem(JsonElement t,
                                                         List<String> goodsAttrsIdsList,
                                                         List<String> goodsAttrsIdsTypesList,
                                                         List<String> goodsAttrsIdsDescList) {
        if (!t.getAsJsonObject().has("goodsAttrTags") || null == t.getAsJsonObject().get("goodsAttrTags")) {
            return;
        }
        JsonArray goodsAttrTagsJA = t.getAsJsonObject().getAsJsonArray("goodsAttrTags");
        goodsAttrTagsJA.forEach(v -> formatAttrsPath(v.getAsJsonObject(), goodsAttrsIdsList, goodsAttrsIdsTypesList, goodsAttrsIdsDescList));
    }
}
