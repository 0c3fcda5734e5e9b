/*
 * Turns a fetched script into per-subtitle search parameter maps for picture segments, plus the
 * subtitle objects and script that go with them. initialize must succeed before invoke: it reads
 * the context key names from config, finds the OSS client pool and fills the ratio table. invoke
 * reads the script URL and the strategy, order, scriptId and scriptVersion inputs, downloads and
 * parses the script, and picks fonts from the order. extractOralSubtitleList then builds the
 * subtitle list and gathers embeddings, and extractEntities builds the parameter maps. The
 * entities, script and subtitle list go back into the context.
 */
package com.garridor.algorithm.portal.operator.cmp2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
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
import com.garridor.common.util.SpringContextUtil;
import com.garridor.common.util.exception.BizException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Resource;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance keeps its configuration across calls; the random generator is its only state that
 * changes after initialize.
 */
public class EntityExtractor4cmp2PicturePit extends Operator
{
    private static final Logger log = LoggerFactory.getLogger(EntityExtractor4cmp2PicturePit.class);

    /**
     * Input paths inside the operator's config; each resolves to the name of a context entry that
     * invoke reads.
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

    /**
     * Output paths inside the config; each resolves to the name of a context entry that invoke
     * writes.
     */
    @NonNull
    private static final ContextPath cp4OutputEntities = ContextPath.compile("$['output']['entities']").get();
    @NonNull
    private static final ContextPath cp4OutputScript = ContextPath.compile("$['output']['script']").get();
    @NonNull
    private static final ContextPath cp4OutputOralSubtitleList = ContextPath.compile("$['output']['oralSubtitleList']").get();
    @NonNull
    private static final ContextPath cp4OutputWidth = ContextPath.compile("$['output']['width']").get();
    @NonNull
    private static final ContextPath cp4OutputHeight = ContextPath.compile("$['output']['height']").get();

    /**
     * Holds either a literal file name or a path into the global variables; initialize decides
     * which.
     */
    @NonNull
    private static final ContextPath cp4OptionCmpFile = ContextPath.compile("$['option']['cmp2AttrFile']").get();
    /**
     * Injected here, but reassigned from the Spring context each time copywriting labels are
     * processed in extractEntities.
     */
    @Resource
    Cmp2AttrConfig cmp2AttrConfig;

    /**
     * Shared by every call to setOralVideoJoinKey4PicturePit, so picture-segment join keys differ
     * from run to run.
     */
    private Random random = new Random();
    /**
     * Context key names, not values; all must be non-empty for initialize to succeed.
     */
    private String inputScriptInfoTypeUrl = null;
    private String inputStrategy = null;
    private String inputOrder = null;
    private String inputScriptId = null;
    private String inputScriptVersion = null;

    /**
     * Context key names that invoke writes its results under.
     */
    private String outputEntities = null;
    private String outputScript = null;
    private String outputOralSubtitleList = null;
    private String outputWidthName = null;
    private String outputHeightName = null;
    /**
     * Maps a width:height label to a two-element list of [width, height] in pixels; built in
     * initialize.
     */
    private Map<String, List<Long>> ratio2Resolution = null;
    private Map<Long, Long> cmpTags2AttrIds = null;
    /**
     * Set only at the end of a successful initialize; invoke refuses to run while it is false.
     */
    private boolean hasInitialized = false;
    private String cmpFile = null;
    /**
     * Stays null until initialize reaches the pool lookup; after a successful initialize it always
     * holds a pool.
     */
    private Optional<OssClientPool> ossClientPool;
    /**
     * Appends srcObj[key] as a long when srcElm is a JSON object that has the key; any other
     * element is skipped without error.
     */
    private static void extractToList(JsonElement srcElm, List<Long> targetList, String key) {
        if (!srcElm.isJsonObject()) {
            return;
        }
        JsonObject srcObj = srcElm.getAsJsonObject();
        if (srcObj.has(key) && null != srcObj.get(key)) {
            targetList.add(srcObj.get(key).getAsLong());
        }
    }

    /**
     * Only null and "" count as empty; whitespace does not.
     */
    private static boolean isStringEmpty(String str){
        return str==null||str.equals("");
    }

    /**
     * Builds up to three underscore-joined paths from one attribute tag, each longer path
     * extending the previous one. Example: goodsId 7, attrId 12, attrValueId 30, no
     * attrValueDescTypeId and attrValueDescId 5 give "7_12", "7_12_30_0" and "7_12_30_0_5".
     * Nothing is added unless both goodsId and attrId are non-empty.
     */
    private static void formatAttrsPath(JsonObject srcObj, List<String> goodsAttrsIdsList, List<String> goodsAttrsIdsTypesList, List<String> goodsAttrsIdsDescList) {
        String goodsId;
        String attrId;

        //一级:goodsId_attrId

        if ((srcObj.has("goodsId")&&!isStringEmpty(srcObj.get("goodsId").getAsString()))&&(srcObj.has("attrId")&&!isStringEmpty(srcObj.get("attrId").getAsString()))) {
            goodsId = srcObj.get("goodsId").getAsString();
            attrId = srcObj.get("attrId").getAsString();
            String gradeElement=goodsId + "_" + attrId;
            goodsAttrsIdsList.add(String.copyValueOf(gradeElement.toCharArray()));

            //二级:goodsId_attrId_attrValueId_attrValueDescTypeId
            if(!(srcObj.has("attrValueId") && !isStringEmpty(srcObj.get("attrValueId").getAsString()))){
                // Without an attrValueId only the first level is recorded.
                return;
            }
            //添加二级
            gradeElement +="_" + srcObj.get("attrValueId").getAsString();
            // A missing type id is written as "_0", so the second level always has four parts.
            if(srcObj.has("attrValueDescTypeId")&&!isStringEmpty(srcObj.get("attrValueDescTypeId").getAsString())){
                gradeElement+="_" + srcObj.get("attrValueDescTypeId").getAsString();
                goodsAttrsIdsTypesList.add(String.copyValueOf(gradeElement.toCharArray()));
            }else {
                gradeElement += "_0";
                goodsAttrsIdsTypesList.add(String.copyValueOf(gradeElement.toCharArray()));
            }

            //三级:goodsId_attrId_attrValueId_attrValueDescTypeId_attrValueDescId
            if(srcObj.has("attrValueDescId")&&!isStringEmpty(srcObj.get("attrValueDescId").getAsString())){
                //添加三级
                gradeElement+="_" + srcObj.get("attrValueDescId").getAsString();
                // The third level extends the second, so it contains the type id or the "_0"
                // placeholder.
                goodsAttrsIdsDescList.add(String.copyValueOf(gradeElement.toCharArray()));
            }
        }
    }

    /**
     * Feeds each entry of the item's goodsAttrTags array through formatAttrsPath, so the three
     * lists grow in the order the tags appear; items without the array leave the lists untouched.
     */
    public static void extractGoodsAttrFromEmbeddingItem(JsonElement t, List<String> goodsAttrsIdsList, List<String> goodsAttrsIdsTypesList, List<String> goodsAttrsIdsDescList) {

        // t must be a JSON object; each tag entry must be one too, or getAsJsonObject throws.
        if (t.getAsJsonObject().has("goodsAttrTags") && null != t.getAsJsonObject().get("goodsAttrTags")) {
            JsonArray goodsAttrTagsJA = t.getAsJsonObject().getAsJsonArray("goodsAttrTags");
            goodsAttrTagsJA.forEach(v -> {
                formatAttrsPath(v.getAsJsonObject(), goodsAttrsIdsList, goodsAttrsIdsTypesList, goodsAttrsIdsDescList);
            });
        }
    }

    /**
     * Called again after success, it returns true at once and keeps the earlier configuration.
     */
    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources)
    {
        if(isInitialized()){
            return true;
        }
        // Each optional read assigns its field only when the path yields a string; absent paths
        // leave the field null, which the emptiness check below then rejects.
        ContextReader configReader = new ContextReader(config, true);
        configReader.readAsString(cp4InputScriptInfoTypeUrl).ifPresent(x -> inputScriptInfoTypeUrl = x);
        configReader.readAsString(cp4InputStrategy).ifPresent(x -> inputStrategy = x);
        configReader.readAsString(cp4InputOrder).ifPresent(x -> inputOrder = x);
        configReader.readAsString(cp4InputScriptId).ifPresent(x -> inputScriptId = x);
        configReader.readAsString(cp4InputScriptVersion).ifPresent(x -> inputScriptVersion = x);

        configReader.readAsString(cp4OutputEntities).ifPresent(x -> outputEntities = x);
        configReader.readAsString(cp4OutputScript).ifPresent(x -> outputScript = x);
        configReader.readAsString(cp4OutputOralSubtitleList).ifPresent(x -> outputOralSubtitleList = x);
        configReader.readAsString(cp4OutputWidth).ifPresent(x -> outputWidthName = x);
        configReader.readAsString(cp4OutputHeight).ifPresent(x -> outputHeightName = x);

        // If the configured value compiles as a context path, the file name is read from globalVar
        // at that path; otherwise the value itself is the file name.
        configReader.readAsString(cp4OptionCmpFile).ifPresent(x -> {
            Optional<ContextPath> path = ContextPath.compile(x);
            if (path.isPresent()) {
                globalVar.readAsString(path.get()).ifPresent(z -> cmpFile = z);
            } else {
                cmpFile = x;
            }
        });

        // All ten key names are required; a missing one leaves the operator uninitialized and
        // makes invoke fail.
        if (StringUtils.isAnyEmpty(inputScriptInfoTypeUrl, inputStrategy, inputOrder,
                outputEntities, outputScript, outputOralSubtitleList, inputScriptId ,inputScriptVersion,
                outputWidthName, outputHeightName)) {
            log.error("EntityExtractor4cmp2PicturePit.initialize: None of (inputScriptInfoTypeUrl, inputStrategy, inputOrder, " +
                    "outputEntities, outputScript, outputOralSubtitleList, outputWidthName, outputHeightName) should be empty/null");
            return false;
        }
        // The pool id comes from option.oss_client_pool and is looked up among the global
        // resources; a missing or wrongly typed resource fails initialization.
        String ossClientPoolId = ContextReader.getOrBlank(configReader, "$['option']['oss_client_pool']");
        ossClientPool = ClassUtils.safeCast(globalResources.getOrDefault(ossClientPoolId, null), OssClientPool.class);
        if (ossClientPool == null || !ossClientPool.isPresent()) {
            log.error("Missing oss client pool named {}: {}", ossClientPoolId, config);
            return false;
        }
        // Keys come in two forms, aspect ratios such as "16:9" and pixel sizes such as "1280:720",
        // both mapping to [width, height]. Keys must stay distinct because Collectors.toMap throws
        // on a duplicate key.
        ratio2Resolution = Stream.of(
                Pair.of("16:9", Arrays.asList(1280L, 720L)),
                Pair.of("9:16", Arrays.asList(720L, 1280L)),
                Pair.of("3:4", Arrays.asList(750L, 1000L)),
                Pair.of("4:3", Arrays.asList(1000L, 750L)),
                Pair.of("2:3", Arrays.asList(800L, 1200L)),
                Pair.of("3:2", Arrays.asList(1200L, 800L)),
                Pair.of("1:1", Arrays.asList(800L, 800L)),

                Pair.of("800:800", Arrays.asList(800L, 800L)),
                Pair.of("1280:720", Arrays.asList(1280L, 720L)),
                Pair.of("720:1280", Arrays.asList(720L, 1280L)),
                Pair.of("750:1000", Arrays.asList(750L, 1000L)),
                Pair.of("1000:750", Arrays.asList(1000L, 750L)),
                Pair.of("800:1200", Arrays.asList(800L, 1200L)),
                Pair.of("1200:800", Arrays.asList(1200L, 800L)),
                Pair.of("1080:1920", Arrays.asList(1080L, 1920L)),
                Pair.of("1920:1080", Arrays.asList(1920L, 1080L))
        ).collect(Collectors.toMap(Pair::getKey, Pair::getValue));
        // Set last, so any earlier return leaves the operator uninitialized.
        this.hasInitialized = true;
        return isInitialized();
    }

    @Override
    public boolean isInitialized(){
        return this.hasInitialized;
    }

    /**
     * Every missing or malformed input ends in a BizException rather than a false return; false is
     * returned only when initialize has not succeeded.
     */
    @Override
    public boolean invoke(Context context)
    {
        if(!isInitialized()){
            log.error("EntityExtractor4cmp2PicturePit has not been initialized");
            return false;
        }

        // Each input is read under the key name stored by initialize, not under a fixed path.
        Optional<JsonPrimitive> scriptInfoTypeUrlStr = context.read(inputScriptInfoTypeUrl, JsonPrimitive.class);
        if (!scriptInfoTypeUrlStr.isPresent()) {
            log.error("EntityExtractor4cmp2PicturePit: scriptInfoTypeUrlStr not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg()+"scriptInfoTypeUrlStr not found");
        }
        URL scriptInfoTypeUrl;
        try {
            // The string must be an absolute URL; a parse failure becomes a bad-request error that
            // includes the raw value.
            scriptInfoTypeUrl = new URL(scriptInfoTypeUrlStr.get().getAsString());
        } catch (MalformedURLException e) {
            log.error("EntityExtractor4cmp2PicturePit: scriptInfoTypeUrl MalformedURLException:{}", scriptInfoTypeUrlStr.get());
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg()+"scriptInfoTypeUrl MalformedURLException:"+scriptInfoTypeUrlStr.get());
        }

        String scriptInfoType;
        try {
            // Any failure while fetching the script is reported as an OSS error rather than a bad
            // request.
            scriptInfoType = ossClientPool.get().getContentByUrl(scriptInfoTypeUrl);
        } catch (Exception e) {
            log.info("EntityExtractor4cmp2PicturePit:OssUtil.getContentByUrl(scriptInfoTypeUrl) {}",scriptInfoTypeUrl);
            throw new BizException(ResultStatusEnum.OSS_GET_ERROR);
        }
        // The fetched content must parse as a JSON array of sentence objects; anything else is
        // rejected.
        Optional<JsonArray> script = JsonUtils.fromJson(scriptInfoType, JsonArray.class);
        if (!script.isPresent()) {
            log.error("EntityExtractor4cmp2PicturePit: scriptInfoType not initialize properly");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg()+"scriptInfoType not initialize properly");
        }

        Optional<JsonObject> strategy = context.read(inputStrategy, JsonObject.class);
        if (!strategy.isPresent()) {
            log.error("EntityExtractor4cmp2PicturePit: strategy not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg()+"strategy not found");
        }

        Optional<JsonObject> order = context.read(inputOrder, JsonObject.class);
        if (!order.isPresent()) {
            log.error("EntityExtractor4cmp2PicturePit: order not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg()+"order not found");
        }

        Optional<JsonPrimitive> scriptId = context.read(inputScriptId, JsonPrimitive.class);
        if(!scriptId.isPresent()){
            log.error("EntityExtractor4cmp2PicturePit: scriptId not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg()+"scriptId not found");
        }

        Optional<JsonPrimitive> scriptVersion = context.read(inputScriptVersion, JsonPrimitive.class);
        if(!scriptVersion.isPresent()){
            log.error("EntityExtractor4cmp2PicturePit: scriptVersion not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg()+"scriptVersion not found");
        }

        // orderId is taken from the strategy and later becomes scopeId in every search parameter
        // map.
        Long orderId = strategy.get().getAsJsonPrimitive("orderId").getAsLong();
        // widthHeightRatio must be a key of ratio2Resolution, for example "9:16" gives width 720
        // and height 1280.
        String widthHeightRatio = order.get().getAsJsonPrimitive("widthHeightRatio").getAsString();
        Long width, height;
        try{
            // An unknown ratio makes get return null and the next call throw, which the catch
            // turns into an illegal-ratio error.
            width = ratio2Resolution.get(widthHeightRatio).get(0);
            height = ratio2Resolution.get(widthHeightRatio).get(1);
            // Width and height are written to the context here, before the remaining inputs are
            // checked, so they stay in place if a later step throws.
            context.put(outputWidthName, width);
            context.put(outputHeightName, height);
        }catch(Exception e){
            log.error("EntityExtractor4cmp2PicturePit: illegal widthHeightRatio ");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg()+"illegal widthHeightRatio:"+ String.valueOf(widthHeightRatio));
        }

        // Absent members come back as null from Gson, which the null checks below allow for.
        JsonArray textRequired = order.get().getAsJsonArray("textRequired");
        String audioType = strategy.get().getAsJsonPrimitive("audioType").getAsString();

        // The four video lists are optional; each is converted element by element to longs and
        // stays empty when absent or empty.
        JsonArray startVideoRequiredJsonArray = strategy.get().getAsJsonArray("startVideoRequired");
        JsonArray startVideoForbidJsonArray = strategy.get().getAsJsonArray("startVideoForbid");
        JsonArray endVideoRequiredJsonArray = strategy.get().getAsJsonArray("endVideoRequired");
        JsonArray endVideoForbidJsonArray = strategy.get().getAsJsonArray("endVideoForbid");

        List<Long> startVideoRequired = new ArrayList<>();
        List<Long> startVideoForbid = new ArrayList<>();
        List<Long> endVideoRequired = new ArrayList<>();
        List<Long> endVideoForbid = new ArrayList<>();
        if(null!=startVideoRequiredJsonArray&& !startVideoRequiredJsonArray.isEmpty()){
            startVideoRequiredJsonArray.forEach(t->{
                startVideoRequired.add(t.getAsLong());
            });
        }
        if(null!=startVideoForbidJsonArray&& !startVideoForbidJsonArray.isEmpty()){
            startVideoForbidJsonArray.forEach(t->{
                startVideoForbid.add(t.getAsLong());
            });
        }
        if(null!=endVideoRequiredJsonArray&& !endVideoRequiredJsonArray.isEmpty()){
            endVideoRequiredJsonArray.forEach(t->{
                endVideoRequired.add(t.getAsLong());
            });
        }
        if(null!=endVideoForbidJsonArray&& !endVideoForbidJsonArray.isEmpty()){
            endVideoForbidJsonArray.forEach(t->{
                endVideoForbid.add(t.getAsLong());
            });
        }

        // Both values have already been read at this point, so this only rejects an empty string.
        if (org.apache.commons.lang3.StringUtils.isAnyEmpty(audioType, widthHeightRatio)) {
            log.error("EntityExtractor4cmp2PicturePit: widthHeightRatio、audioType not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg()+" widthHeightRatio、audioType not found");
        }

        // At least one text entry is required, and one of them must be the Chinese caption for the
        // check further down.
        if(null==textRequired||textRequired.isEmpty()){
            log.error("EntityExtractor4cmp2PicturePit: textRequired not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg()+"textRequired not found");
        }

        //文本信息
        AtomicReference<JsonObject> fontInfo = new AtomicReference<>(null);
        // Held in AtomicReference so the lambda below can assign them; each holds a deep copy, so
        // later changes do not touch the order input.
        AtomicReference<JsonObject> englishFontInfo = new AtomicReference<>(null);
        AtomicReference<JsonObject> keywordFontInfo = new AtomicReference<>(null);
        // Entries are matched by captionType; if several share a type, the last one wins, and
        // entries with no or other types are ignored.
        textRequired.forEach(x->{
            if(x.getAsJsonObject().has("captionType")&&"Chinese".equals(x.getAsJsonObject().getAsJsonPrimitive("captionType").getAsString())){
                fontInfo.set(x.getAsJsonObject().deepCopy());
            }else if(x.getAsJsonObject().has("captionType")&&"English".equals(x.getAsJsonObject().getAsJsonPrimitive("captionType").getAsString())){
                englishFontInfo.set(x.getAsJsonObject().deepCopy());
            }else if(x.getAsJsonObject().has("captionType")&&"keyWord".equals(x.getAsJsonObject().getAsJsonPrimitive("captionType").getAsString())){
                keywordFontInfo.set(x.getAsJsonObject().deepCopy());
            }
        });

        // Only the Chinese font is mandatory; the English and keyword fonts are added to subtitle
        // objects only when present.
        if(null == fontInfo.get()){
            log.error("EntityExtractor4cmp2PicturePit: fontInfo not found");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg()+" fontInfo not found");
        }
        // Fixed values passed unchanged into every subtitle object built below.
        String pagUrl = "https://subtitle-assets.example/800*800.pag";
        String pagMaterialId = "subtitle_pag_the_one";

        //script信息提取：oralSubtitleList,embeddingList
        JsonArray oralSubtitleList = new JsonArray();
        JsonArray embeddingList = new JsonArray();

        // Fills both arrays in place, one subtitle object per oral segment or per TTS item, in
        // script order.
        extractOralSubtitleList(script, fontInfo, englishFontInfo, keywordFontInfo, pagUrl, pagMaterialId, oralSubtitleList, embeddingList);
        Long LastPitInd=null;
        try{
            // LastPitInd is the index of the last subtitle of the last subtitle object; an empty
            // list, missing subtitles or a missing index all end as the "no subtitles" error.
            JsonArray lastSubtitles = oralSubtitleList.get(oralSubtitleList.size() - 1).getAsJsonObject().get("subtitles").getAsJsonArray();
            LastPitInd = lastSubtitles.get(lastSubtitles.size() - 1).getAsJsonObject().getAsJsonPrimitive("index").getAsLong();
        }catch (Exception e){
            log.error("EntityExtractor4cmp2PicturePit: no subtitles!");
            throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg()+"EntityExtractor4cmp2PicturePit: no subtitles!");
        }

        //字幕信息映射：subtitleIndex2EsParamMap,subtitleEsParamList
        LinkedHashMap<Long, Map<String, Object>> subtitleIndex2EsParamMap = new LinkedHashMap<>();
        // Filled by extractEntities with the same map objects: the map finds a parameter by
        // subtitle index, the list keeps order.
        List<Map<String, Object>> subtitleEsParamList = new ArrayList<>();

        // Both collections are passed in empty; extractEntities fills them before it builds the
        // entities from the map.
        List<Map> entities = extractEntities(scriptId, scriptVersion, orderId, width, height, audioType, startVideoRequired, startVideoForbid, endVideoRequired, endVideoForbid, oralSubtitleList, embeddingList, LastPitInd, subtitleIndex2EsParamMap, subtitleEsParamList);

        //对象写入context
        context.put(outputEntities, entities);
        // The script is written after the join keys were added to its sentences, so the output
        // script and subtitle list share those keys.
        context.put(outputScript, script.get());
        context.put(outputOralSubtitleList, oralSubtitleList);

        return true;
    }

    /**
     * Builds one search parameter map per subtitle of each PictureSegment entry, adds video
     * constraints to the first and last maps, then merges each embedding's vector and tags into
     * the subtitles it covers. Subtitles covered by one embedding collapse into one map. The
     * returned list follows the subtitle map's insertion order.
     */
    public List<Map> extractEntities(Optional<JsonPrimitive> scriptId, Optional<JsonPrimitive> scriptVersion, Long orderId, Long width, Long height, String audioType, List<Long> startVideoRequired, List<Long> startVideoForbid, List<Long> endVideoRequired, List<Long> endVideoForbid, JsonArray oralSubtitleList, JsonArray embeddingList, Long LastPitInd, LinkedHashMap<Long, Map<String, Object>> subtitleIndex2EsParamMap, List<Map<String, Object>> subtitleEsParamList) {
        // 只处理PictureSegment的句子，按字幕生成检索参数
        oralSubtitleList.forEach(ttsSentence -> {

            // OralSegment entries produce no search parameters; they keep their own audio and
            // picture.
            if ("PictureSegment".equals(ttsSentence.getAsJsonObject().getAsJsonPrimitive("segmentType").getAsString())) {
                //当前句子的subtitleIndex2EsParamMap,subtitleEsParamList
                LinkedHashMap<Long, Map<String, Object>> subtitleIndex2EsParamMapTmp = new LinkedHashMap<>();
                List<Map<String, Object>> subtitleEsParamListTmp = new ArrayList<>();
                //句子最开始结束的时间戳
                Long ttsSentenceStart = ttsSentence.getAsJsonObject().getAsJsonPrimitive("rawAudioStart").getAsLong();
                Long ttsSentenceEnd = ttsSentence.getAsJsonObject().getAsJsonPrimitive("rawAudioEnd").getAsLong();
                JsonArray goodsTags = ttsSentence.getAsJsonObject().getAsJsonArray("goodsTags");
                JsonArray subtitles = ttsSentence.getAsJsonObject().getAsJsonArray("subtitles");
                // Only TTS-based entries reach here, so this is the random join key set by
                // setOralVideoJoinKey4PicturePit.
                String oralVideoJoinKey = ttsSentence.getAsJsonObject().getAsJsonPrimitive("oralVideoJoinKey").getAsString();

                // goodsTags is the same array object in every map of this sentence and is null
                // when the TTS item had none.
                subtitles.forEach(subtitle -> {
                    Map<String, Object> subtitleParam = new HashMap<>();
                    subtitleParam.put("scopeId", orderId);
                    subtitleParam.put("scopeType", 2L);
                    subtitleParam.put("segmentType", "PictureSegment");
                    // Each subtitle gets its own key by appending its index to the sentence key,
                    // e.g. "sentenceIndex2_random…_subtitleIndex5".
                    subtitleParam.put("oralVideoJoinKey", oralVideoJoinKey+"_subtitleIndex"+subtitle.getAsJsonObject().getAsJsonPrimitive("index").getAsLong());
                    subtitleParam.put("goodsTags", goodsTags);
                    subtitleParam.put("width", width);
                    subtitleParam.put("height", height);
                    subtitleParam.put("lastRequestTimestamp", 0L);
                    subtitleParam.put("pageStart", 0L);
                    subtitleParam.put("pageSize", 50L);
                    // Seed is scriptId modulo 10^10, times 100, plus scriptVersion times 10, plus
                    // the subtitle index. Example: scriptId 12345678901234, version 3, index 4
                    // give 5678901234*100 + 30 + 4 = 567890123434.
                    subtitleParam.put("rand_seed", scriptId.get().getAsLong()%10000000000L*100+scriptVersion.get().getAsLong()*10+subtitle.getAsJsonObject().getAsJsonPrimitive("index").getAsLong());
                    subtitleParam.put("start_time", subtitle.getAsJsonObject().getAsJsonPrimitive("start_time").getAsLong());
                    subtitleParam.put("end_time", subtitle.getAsJsonObject().getAsJsonPrimitive("end_time").getAsLong());
                    subtitleParam.put("index", subtitle.getAsJsonObject().getAsJsonPrimitive("index").getAsLong());
                    // Keyed by subtitle index; a later sentence reusing an index replaces the
                    // earlier map but keeps the key's first position in the LinkedHashMap.
                    subtitleIndex2EsParamMapTmp.put(subtitle.getAsJsonObject().getAsJsonPrimitive("index").getAsLong(), subtitleParam);
                    subtitleEsParamListTmp.add(subtitleParam);
                });

                // The first subtitle starts at the sentence's rawAudioStart instead of its own
                // start_time; an empty subtitles array makes get(0) throw here.
                subtitleEsParamListTmp.get(0).put("start_time", ttsSentenceStart);
                // Each subtitle ends where the next starts, and the last ends at rawAudioEnd, so
                // the sentence is covered without gaps. Example: sentence 1000–4000 with subtitle
                // starts 1200 and 2500 gives 1000–2500 and 2500–4000, each lasting 1500.
                for (int ind = 0; ind < subtitleEsParamListTmp.size(); ind++) {
                    if (ind == subtitleEsParamListTmp.size() - 1) {
                        subtitleEsParamListTmp.get(ind).put("end_time", ttsSentenceEnd);
                    } else {
                        subtitleEsParamListTmp.get(ind).put("end_time", subtitleEsParamListTmp.get(ind + 1).get("start_time"));
                    }
                    // The casts rely on every time value being a Long, which holds for all the
                    // values put above.
                    Long duration = (Long) subtitleEsParamListTmp.get(ind).get("end_time") - (Long) subtitleEsParamListTmp.get(ind).get("start_time");
                    subtitleEsParamListTmp.get(ind).put("duration", duration);
                    // durationMin is a Double (0.8 × duration) and durationMax a Long (10 ×
                    // duration); the merge step below casts them by those types. For duration 1500
                    // they are 1200.0 and 15000.
                    subtitleEsParamListTmp.get(ind).put("durationMin", duration * 0.8);
                    subtitleEsParamListTmp.get(ind).put("durationMax", duration * 10);
                }
                // Copied into the shared collections only after the times are final, so both views
                // hold the completed maps.
                subtitleIndex2EsParamMap.putAll(subtitleIndex2EsParamMapTmp);
                subtitleEsParamList.addAll(subtitleEsParamListTmp);
            }

        });

        // Start and end video constraints apply only to the "nonOriginal" and "mixed" audio types.
        if (StringUtils.equals("nonOriginal", audioType) || StringUtils.equals("mixed", audioType)) {
            // Start constraints go on the first picture parameter only if it is the script's
            // subtitle 0, i.e. the picture segment opens the video.
            if (null != startVideoRequired && !startVideoRequired.isEmpty() && ((Long) subtitleEsParamList.get(0).get("index")).longValue() == 0L) {
                subtitleEsParamList.get(0).put("startVideoRequired", startVideoRequired);
            }
            if (null != startVideoForbid && !startVideoForbid.isEmpty() && ((Long) subtitleEsParamList.get(0).get("index")).longValue() == 0L) {
                subtitleEsParamList.get(0).put("startVideoForbid", startVideoForbid);
            }
            // End constraints go on the last picture parameter only if its index equals
            // LastPitInd, i.e. it is the very last subtitle of the script.
            if (null != endVideoRequired && !endVideoRequired.isEmpty() && LastPitInd.equals(subtitleEsParamList.get(subtitleEsParamList.size() - 1).get("index"))) {
                subtitleEsParamList.get(subtitleEsParamList.size() - 1).put("endVideoRequired", endVideoRequired);
            }
            if (null != endVideoForbid && !endVideoForbid.isEmpty() && LastPitInd.equals(subtitleEsParamList.get(subtitleEsParamList.size() - 1).get("index"))) {
                subtitleEsParamList.get(subtitleEsParamList.size() - 1).put("endVideoForbid", endVideoForbid);
            }
        }
        /**
         * embeddingList：标识该句子内部哪一小段是一个衔接点，及其向量表征
         */
        //去重
        if (!embeddingList.isEmpty() && embeddingList.size() > 1) {
            // Compares each embedding with the one before it; in a run of equal vectorHash values
            // every element but the last is marked for deletion. Each survivor takes its
            // predecessor's startSubtitleIndex, so a run A(0–1), A(2–3), A(4–5) ends as one A
            // spanning 0–5.
            int pre = 0;
            int now = 1;
            while (now < embeddingList.size()) {
                // Only neighbours are compared; equal hashes that are not adjacent are both kept.
                if (StringUtils.equals(embeddingList.get(pre).getAsJsonObject().getAsJsonPrimitive("vectorHash").getAsString(), embeddingList.get(now).getAsJsonObject().getAsJsonPrimitive("vectorHash").getAsString())) {
                    // Marked rather than removed now, because removing during this index walk
                    // would shift the positions being compared.
                    embeddingList.get(pre).getAsJsonObject().addProperty("delete", true);
                    embeddingList.get(now).getAsJsonObject().add("startSubtitleIndex", embeddingList.get(pre).getAsJsonObject().get("startSubtitleIndex"));
                }
                now++;
                pre++;
            }
        }

        // An iterator removes the marked entries in one pass without skipping elements.
        Iterator<JsonElement> vItr = embeddingList.iterator();
        while (vItr.hasNext()) {
            JsonObject t = vItr.next().getAsJsonObject();
            if (t.has("delete")) {
                vItr.remove();
            }
        }

        // Each remaining embedding covers subtitles startSubtitleIndex..endSubtitleIndex inclusive
        // and hands them its vector and tags.
        embeddingList.forEach(t -> {
            List<Double> vector = new ArrayList<>();
            t.getAsJsonObject().getAsJsonArray("vector").forEach(v -> {
                // Each component is read through its string form and parsed as a Double.
                Double value = Double.valueOf(v.getAsJsonPrimitive().getAsString());
                vector.add(value);
            });
            String vectorHash = t.getAsJsonObject().getAsJsonPrimitive("vectorHash").getAsString();
            Long startInd = t.getAsJsonObject().getAsJsonPrimitive("startSubtitleIndex").getAsLong();
            Long endInd = t.getAsJsonObject().getAsJsonPrimitive("endSubtitleIndex").getAsLong();
            List<Long> cmpTags = new ArrayList<>();
            List<Long> goodsAttrsStr = new ArrayList<>();

            // Copywriting label ids become cmpTags, and cmp2AttrConfig receives them along with
            // the attrIds list.
            if (t.getAsJsonObject().has("copywritingLabels") && null != t.getAsJsonObject().get("copywritingLabels")) {
                try {
                    JsonArray copywritingLabelsJA = t.getAsJsonObject().getAsJsonArray("copywritingLabels");
                    copywritingLabelsJA.forEach(v -> {
                        extractToList(v.getAsJsonObject(), cmpTags, "id");
                    });
                    // The bean is fetched from the Spring context here, replacing whatever the
                    // field held.
                    cmp2AttrConfig = (Cmp2AttrConfig) SpringContextUtil.getBean("cmp2AttrConfig");
                    cmp2AttrConfig.transformCmpTags2GoodsAttrs(cmpTags, goodsAttrsStr);
                } catch (Exception e) {
                    log.error("old script !!!");
                }
            }
            List<String> goodsAttrsIdsList=new ArrayList<>();
            List<String> goodsAttrsIdsTypesList=new ArrayList<>();
            List<String> goodsAttrsIdsDescList=new ArrayList<>();
            // The three goods attribute path lists are built once per embedding and shared by
            // every subtitle map it covers.
            extractGoodsAttrFromEmbeddingItem(t, goodsAttrsIdsList, goodsAttrsIdsTypesList, goodsAttrsIdsDescList);

            // Subtitle indices not in the map are skipped, e.g. indices of oral segments or ones
            // already merged away.
            Long ind = startInd;
            while (ind<=endInd) {
                if (subtitleIndex2EsParamMap.containsKey(ind)) {
                    // Every map covered by the embedding gets the same vector, hash and list
                    // objects.
                    subtitleIndex2EsParamMap.get(ind).put("textVector", vector);
                    subtitleIndex2EsParamMap.get(ind).put("traceInfo", vectorHash);
                    subtitleIndex2EsParamMap.get(ind).put("cmpTags", cmpTags);
                    subtitleIndex2EsParamMap.get(ind).put("attrIds", goodsAttrsStr);
                    subtitleIndex2EsParamMap.get(ind).put("goodsAttrsIdsList", goodsAttrsIdsList);
                    subtitleIndex2EsParamMap.get(ind).put("goodsAttrsIdsTypesList", goodsAttrsIdsTypesList);
                    subtitleIndex2EsParamMap.get(ind).put("goodsAttrsIdsDescList", goodsAttrsIdsDescList);
                }
                // When two neighbouring covered subtitles both still have maps, the earlier one is
                // folded into the later one and removed. Example: indices 3, 4, 5 with durations
                // 1000, 1500, 2000 leave only map 5, starting at map 3's start_time with duration
                // 4500, durationMin 3600.0 and durationMax 45000.
                if(ind+1L<=endInd&&subtitleIndex2EsParamMap.containsKey(ind)&&subtitleIndex2EsParamMap.containsKey(ind+1L)){
                    //start_time取上一个可以一串连起来， duration duration-min duration-max 也可以一串连起来
                    Map next = subtitleIndex2EsParamMap.get(ind + 1L);
                    // now was already filled above, and next is filled in the next pass, so after
                    // the fold the survivor still carries this embedding's data.
                    Map now = subtitleIndex2EsParamMap.get(ind);
                    // Start time and durations are carried forward, so the last map in a chain
                    // spans the whole chain.
                    next.put("start_time",now.get("start_time"));
                    next.put("duration",(Long) now.get("duration")+(Long) next.get("duration"));
                    next.put("durationMin",(Double) now.get("durationMin")+(Double) next.get("durationMin"));
                    next.put("durationMax",(Long) now.get("durationMax")+(Long) next.get("durationMax"));
                    if (now.containsKey("startVideoRequired")) {
                        next.put("startVideoRequired", now.get("startVideoRequired"));
                    }
                    if (now.containsKey("startVideoForbid")) {
                        next.put("startVideoForbid", now.get("startVideoForbid"));
                    }
                    // Start constraints survive the merge because they move to next above; end
                    // constraints live on the last map, which is never removed here.
                    subtitleIndex2EsParamMap.remove(ind);
                }
                ind++;
            }
        });
        // Surviving maps in insertion order, i.e. in subtitle order as first inserted.
        List<Map> entities = new ArrayList<>(Arrays.asList(subtitleIndex2EsParamMap.values().toArray(new Map[0])));

        // Final pass: a map holding both start and end constraints keeps a single combined list
        // under the start key, then the _EXISTS flags are set.
        entities.forEach(m->{
            // The end values are appended in place to the start list object, then the end key is
            // removed.
            if(m.containsKey("startVideoRequired")&&m.containsKey("endVideoRequired")){
                List<Long> start= (List<Long>)m.get("startVideoRequired");
                List<Long> end= (List<Long>)m.get("endVideoRequired");
                start.addAll(end);
                m.put("startVideoRequired",start);
                m.remove("endVideoRequired");
            }
            if(m.containsKey("startVideoForbid")&&m.containsKey("endVideoForbid")){
                List<Long> start= (List<Long>)m.get("startVideoForbid");
                List<Long> end= (List<Long>)m.get("endVideoForbid");
                start.addAll(end);
                m.put("startVideoForbid",start);
                m.remove("endVideoForbid");
            }
            // Flags are set after the merge above, so a map whose constraints were combined gets
            // only the start flags.
            if(m.containsKey("startVideoRequired")){
                m.put("startVideoRequired_EXISTS",true);
            }
            if(m.containsKey("endVideoRequired")){
                m.put("endVideoRequired_EXISTS",true);
            }
            if(m.containsKey("startVideoForbid")){
                m.put("startVideoForbid_EXISTS",true);
            }
            if(m.containsKey("endVideoForbid")){
                m.put("endVideoForbid_EXISTS",true);
            }
            // goodsTags is null when the source TTS item had no goodsTags, so no flag is set for
            // those maps.
            if(m.get("goodsTags") != null){
                m.put("goodsTags_EXISTS",true);
            }
        });
        return entities;
    }

    /**
     * Walks the script's sentences in order, appending subtitle objects to oralSubtitleList and
     * each sentence's embeddingList items to embeddingList. A sentence with neither matching
     * branch throws, so the lists may be partly filled when the exception escapes.
     */
    public void extractOralSubtitleList(Optional<JsonArray> script, AtomicReference<JsonObject> fontInfo, AtomicReference<JsonObject> englishFontInfo, AtomicReference<JsonObject> keywordFontInfo, String pagUrl, String pagMaterialId, JsonArray oralSubtitleList, JsonArray embeddingList) {

        // Sentence numbers start at 0 and increase by one per script sentence, whichever branch
        // the sentence takes.
        AtomicReference<Long> sentenceIndex = new AtomicReference<>(0L);

        String finalPagUrl = pagUrl;
        String finalPagMaterialId = pagMaterialId;

        // The script array is not empty-checked; an empty script leaves both lists empty, and
        // invoke then reports "no subtitles".
        script.get().forEach(sentence -> {
            JsonObject oralMaterialInfo = sentence.getAsJsonObject().getAsJsonObject("oralMaterialInfo");
            JsonArray ttsList = sentence.getAsJsonObject().getAsJsonArray("ttsList");
            // An original sentence needs oralMaterialInfo and gives one OralSegment object; a
            // non-original one needs ttsList and gives one PictureSegment object per TTS item.
            if ((null != oralMaterialInfo) && sentence.getAsJsonObject().getAsJsonPrimitive("isOriginal").getAsBoolean()) {
                oralSubtitleList.add(getOralSubtitleObjFromOralSegment(oralMaterialInfo, finalPagUrl, finalPagMaterialId, fontInfo, englishFontInfo, keywordFontInfo, sentenceIndex.get()));
            } else if ((null != ttsList) && !sentence.getAsJsonObject().getAsJsonPrimitive("isOriginal").getAsBoolean()) {
                oralSubtitleList.addAll(getOralSubtitleObjFromTtsList(ttsList, finalPagUrl, finalPagMaterialId, fontInfo, englishFontInfo, keywordFontInfo, sentenceIndex.get()));
            } else {
                log.error("EntityExtractor4cmp2PicturePit: ScriptInfoType has neither oralMaterialInfo nor ttsList");
                throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg()+"ScriptInfoType has neither oralMaterialInfo nor ttsList");
            }
            // Embeddings are appended in script order, which the neighbour-based dedup in
            // extractEntities depends on.
            if (sentence.getAsJsonObject().has("embeddingList")) {
                embeddingList.addAll(sentence.getAsJsonObject().getAsJsonArray("embeddingList"));
            }
            //句子索引++
            sentenceIndex.getAndSet(sentenceIndex.get() + 1L);
        });
    }

    /**
     * Copies timing, audio and subtitle fields of one original-audio sentence into a new
     * OralSegment object. Crop fields are added only when needCut is true. Fonts are attached only
     * when present, and the join key is written both here and back into oralMaterialInfo.
     */
    private JsonObject getOralSubtitleObjFromOralSegment(JsonObject oralMaterialInfo, String pagUrl, String pagMaterialId,
                                                         AtomicReference<JsonObject> fontInfo, AtomicReference<JsonObject> englishFontInfo, AtomicReference<JsonObject> keywordFontInfo, Long sentenceIndex) {
        //预处理
        JsonObject result = new JsonObject();
        // audioStart and audioEnd below take the oral intercept times, unlike TTS items, whose
        // audio starts at 0.
        result.addProperty("sentenceIndex", sentenceIndex);
        result.addProperty("segmentType", "OralSegment");
        result.add("text", oralMaterialInfo.getAsJsonPrimitive("asrContent"));

        result.add("rawAudioStart", oralMaterialInfo.getAsJsonPrimitive("rawAudioStart"));
        result.add("rawAudioEnd", oralMaterialInfo.getAsJsonPrimitive("rawAudioEnd"));
        result.add("audioStart", oralMaterialInfo.getAsJsonPrimitive("gmtOralInterceptStart"));
        result.add("audioEnd", oralMaterialInfo.getAsJsonPrimitive("gmtOralInterceptEnd"));
        result.add("gmtOralInterceptStart", oralMaterialInfo.getAsJsonPrimitive("gmtOralInterceptStart"));
        result.add("gmtOralInterceptEnd", oralMaterialInfo.getAsJsonPrimitive("gmtOralInterceptEnd"));
        result.add("duration", oralMaterialInfo.getAsJsonPrimitive("duration"));
        result.add("referId", oralMaterialInfo.getAsJsonPrimitive("referId"));
        result.add("resourceMd5", oralMaterialInfo.getAsJsonPrimitive("resourceMd5"));
        //优先使用audioFileUrl，否则使用processUrl
        if (oralMaterialInfo.has("audioFileUrl") && JsonNull.INSTANCE != oralMaterialInfo.get("audioFileUrl") && oralMaterialInfo.getAsJsonPrimitive("audioFileUrl").getAsString().length() > 1) {
            // audioFileUrl is used only when present, not JSON null and longer than one character;
            // otherwise processUrl is used.
            result.add("url", oralMaterialInfo.getAsJsonPrimitive("audioFileUrl"));
        } else {
            result.add("url", oralMaterialInfo.getAsJsonPrimitive("processUrl"));
        }
        result.addProperty("pagUrl", pagUrl);
        result.addProperty("pagMaterialId", pagMaterialId);
        if (null != fontInfo.get()) {
            result.add("fontInfo", fontInfo.get());
        }
        if (null != englishFontInfo.get()) {
            result.add("englishFontInfo", englishFontInfo.get());
        }
        if (null != keywordFontInfo.get()) {
            result.add("keywordFontInfo", keywordFontInfo.get());
        }
        result.add("subtitles", oralMaterialInfo.getAsJsonArray("subtitles"));

        //裁剪
        result.add("gmtPictureInterceptStart", oralMaterialInfo.getAsJsonPrimitive("gmtPictureInterceptStart"));
        result.add("gmtPictureInterceptEnd", oralMaterialInfo.getAsJsonPrimitive("gmtPictureInterceptEnd"));
        // needCut must be present; the check below reads it as a boolean and decides whether the
        // crop box and zoom fields are copied.
        result.add("needCut", oralMaterialInfo.getAsJsonPrimitive("needCut"));
        // 如果需要裁剪
        if (oralMaterialInfo.getAsJsonPrimitive("needCut").getAsBoolean()) {
            // haveSubtitle is copied only when cutting, but the hide decision below reads it from
            // the source either way.
            result.add("haveSubtitle", oralMaterialInfo.getAsJsonPrimitive("haveSubtitle"));
            result.add("leftCeilingX", oralMaterialInfo.getAsJsonPrimitive("leftCeilingX"));
            result.add("leftCeilingY", oralMaterialInfo.getAsJsonPrimitive("leftCeilingY"));
            result.add("rightFloorX", oralMaterialInfo.getAsJsonPrimitive("rightFloorX"));
            result.add("rightFloorY", oralMaterialInfo.getAsJsonPrimitive("rightFloorY"));
            result.add("segmentHeight", oralMaterialInfo.getAsJsonPrimitive("segmentHeight"));
            result.add("segmentWidth", oralMaterialInfo.getAsJsonPrimitive("segmentWidth"));
            result.add("zoomHeight", oralMaterialInfo.getAsJsonPrimitive("zoomHeight"));
            result.add("zoomWidth", oralMaterialInfo.getAsJsonPrimitive("zoomWidth"));
        }
        //隐藏
        result.addProperty("hide", true);
        // hide stays true unless haveSubtitle is present and false, so a missing haveSubtitle
        // leaves the segment hidden.
        if (oralMaterialInfo.has("haveSubtitle") && null != oralMaterialInfo.get("haveSubtitle") && (!oralMaterialInfo.getAsJsonPrimitive("haveSubtitle").getAsBoolean())) {
            result.addProperty("hide", false);
        }

        // Also writes the key into oralMaterialInfo, which is part of the script later written to
        // the context.
        setOralVideoJoinKey4OralPit(oralMaterialInfo, sentenceIndex, result);

        return result;
    }

    /**
     * Builds a reproducible key from the sentence number and segmentId, e.g. sentence 2 with
     * segmentId 881 gives "sentenceIndex2_segmentId881". segmentId must be numeric.
     */
    private void setOralVideoJoinKey4OralPit(JsonObject materialInfo, Long sentenceIndex, JsonObject result) {
        String oralVideoJoinKey;
        oralVideoJoinKey = "sentenceIndex" + sentenceIndex + "_segmentId" + materialInfo.getAsJsonPrimitive("segmentId").getAsLong();
        result.addProperty("oralVideoJoinKey", oralVideoJoinKey);
        // Writing it into the source object makes the output script carry the same key as the
        // subtitle object.
        materialInfo.addProperty("oralVideoJoinKey", oralVideoJoinKey);
    }

    /**
     * Maps each TTS item of one sentence to a PictureSegment object carrying the sentence number,
     * audio timing, speaker, goods tag ids, fonts, subtitles and a random join key.
     */
    private JsonArray getOralSubtitleObjFromTtsList(JsonArray ttsList, String pagUrl, String pagMaterialId,
                                                    AtomicReference<JsonObject> fontInfo, AtomicReference<JsonObject> englishFontInfo, AtomicReference<JsonObject> keywordFontInfo, Long sentenceIndex) {
        JsonArray result = new JsonArray();
        // Every item in one sentence shares the same sentenceIndex; only the random part of the
        // key tells them apart.
        ttsList.forEach(tts -> {
            //预处理
            JsonObject oneTts = new JsonObject();

            // Font objects are added by reference, so every subtitle object shares the same font
            // instances.
            oneTts.addProperty("sentenceIndex", sentenceIndex);
            oneTts.addProperty("segmentType", "PictureSegment");

            oneTts.add("text", tts.getAsJsonObject().getAsJsonPrimitive("content"));

            oneTts.add("rawAudioStart", tts.getAsJsonObject().getAsJsonPrimitive("rawAudioStart"));
            oneTts.add("rawAudioEnd", tts.getAsJsonObject().getAsJsonPrimitive("rawAudioEnd"));
            // TTS audio is played from 0 to its own duration, so audioEnd equals duration.
            oneTts.addProperty("audioStart", 0L);
            oneTts.add("audioEnd", tts.getAsJsonObject().getAsJsonPrimitive("duration"));
            oneTts.add("duration", tts.getAsJsonObject().getAsJsonPrimitive("duration"));

            oneTts.add("url", tts.getAsJsonObject().getAsJsonPrimitive("ttsFile"));
            oneTts.add("audioSpeaker", tts.getAsJsonObject().getAsJsonPrimitive("timbreName"));
            // Tag objects become a plain array of their id values; entries without id are dropped,
            // and the key is set only when the source array is non-empty.
            JsonArray goodsTagsObjArray = tts.getAsJsonObject().getAsJsonArray("goodsTags");
            if (null != goodsTagsObjArray && !goodsTagsObjArray.isEmpty()) {
                JsonArray goodsTags = new JsonArray();
                goodsTagsObjArray.forEach(t -> {
                    if(t.getAsJsonObject().has("id")){
                        goodsTags.add(t.getAsJsonObject().getAsJsonPrimitive("id").getAsLong());
                    }
                });
                oneTts.add("goodsTags", goodsTags);
            }

            // Same fixed values for every TTS item, as passed from invoke.
            oneTts.addProperty("pagUrl", pagUrl);
            oneTts.addProperty("pagMaterialId", pagMaterialId);
            if (null != fontInfo.get()) {
                oneTts.add("fontInfo", fontInfo.get());
            }
            if (null != englishFontInfo.get()) {
                oneTts.add("englishFontInfo", englishFontInfo.get());
            }
            if (null != keywordFontInfo.get()) {
                oneTts.add("keywordFontInfo", keywordFontInfo.get());
            }
            // extractEntities later reads these subtitles' index, start_time and end_time.
            oneTts.add("subtitles", tts.getAsJsonObject().getAsJsonArray("subtitles"));

            //隐藏
            oneTts.addProperty("hide", false);

            // Picture segments are never hidden, unlike oral segments.
            setOralVideoJoinKey4PicturePit(tts.getAsJsonObject(), sentenceIndex, oneTts);

            result.add(oneTts);
        });
        return result;
    }

    /**
     * Builds "sentenceIndex<n>_random<int>" from the shared random generator, so two runs over the
     * same script give different keys.
     */
    private void setOralVideoJoinKey4PicturePit(JsonObject materialInfo, Long sentenceIndex, JsonObject result) {
        String oralVideoJoinKey;
        // nextInt may be negative, giving keys such as "sentenceIndex0_random-42".
        oralVideoJoinKey = "sentenceIndex" + sentenceIndex + "_random" + random.nextInt();
        result.addProperty("oralVideoJoinKey", oralVideoJoinKey);
        // Stored in the TTS item as well, so the script written to the context carries the same
        // key.
        materialInfo.addProperty("oralVideoJoinKey", oralVideoJoinKey);
    }

}
