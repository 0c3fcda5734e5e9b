/*
 * Builds one search-entity map for a video segment from context inputs and writes it to the
 * context. The segment is an interval from gmtStuffStart to gmtStuffEnd. initialize stores the
 * context key names and an OSS client pool; invoke only reads those fields and fails until
 * initialize has succeeded. invoke fetches a script-info JSON array and a video-protocol JSON
 * object by URL through the pool. It picks the script embedding whose subtitle time span overlaps
 * the interval most, and takes that embedding's vector, goods tags and goods attributes. It adds
 * size, duration bounds, paging and start/end video lists, then stores a single-element list under
 * the configured output key.
 */
package com.garridor.algorithm.portal.operator.cmp2;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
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
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityExtractor4cmp2FromVideoProtocol extends Operator {
    private static final Logger log = LoggerFactory.getLogger(EntityExtractor4cmp2FromVideoProtocol.class);
    /**
     * Each path names a config entry under $['input'] or $['output'] and is compiled once when the
     * class loads. The config value found there is not data itself but the key that invoke later
     * reads from, or writes to, the Context.
     */
    @NonNull
    private static final ContextPath cp4InputPitId = ContextPath.compile("$['input']['pitId']").get();
    @NonNull
    private static final ContextPath cp4InputScriptInfoTypeUrl = ContextPath.compile("$['input']['scriptInfoTypeUrl']").get();

    @NonNull
    private static final ContextPath cp4InputVideoProtocolOssPath = ContextPath.compile("$['input']['videoProtocolOssPath']").get();
    @NonNull
    private static final ContextPath cp4InputStartVideoRequired = ContextPath.compile("$['input']['startVideoRequired']").get();
    @NonNull
    private static final ContextPath cp4InputStartVideoForbid = ContextPath.compile("$['input']['startVideoForbid']").get();
    @NonNull
    private static final ContextPath cp4InputEndVideoRequired = ContextPath.compile("$['input']['endVideoRequired']").get();
    @NonNull
    private static final ContextPath cp4InputEndVideoForbid = ContextPath.compile("$['input']['endVideoForbid']").get();
    @NonNull
    private static final ContextPath cp4InputPageStart = ContextPath.compile("$['input']['pageStart']").get();
    @NonNull
    private static final ContextPath cp4InputOrderId = ContextPath.compile("$['input']['orderId']").get();
    @NonNull
    private static final ContextPath cp4InputPageSize = ContextPath.compile("$['input']['pageSize']").get();
    @NonNull
    private static final ContextPath cp4InputRequestSegmentId = ContextPath.compile("$['input']['requestSegmentId']").get();

    @NonNull
    private static final ContextPath cp4InputGmtStuffStart = ContextPath.compile("$['input']['gmtStuffStart']").get();
    @NonNull
    private static final ContextPath cp4InputGmtStuffEnd= ContextPath.compile("$['input']['gmtStuffEnd']").get();
    /**
     * Config entry whose value is the context key that receives the output entity list.
     */
    @NonNull
    private static final ContextPath cp4OutputEntities = ContextPath.compile("$['output']['entities']").get();
    /**
     * These hold the context key names that invoke reads.
     */
    private String inputPitId = null;
    private String inputScriptInfoTypeUrl = null;
    private String inputVideoProtocolOssPath = null;
    private String inputStartVideoRequired = null;
    private String inputStartVideoForbid = null;
    private String inputEndVideoRequired = null;
    private String inputEndVideoForbid = null;
    private String inputPageStart = null;
    private String inputPageSize = null;
    private String inputOrderId = null;
    private String inputRequestSegmentId = null;
    private String inputGmtStuffStart = null;
    private String inputGmtStuffEnd = null;

    /**
     * Context key for the result list; like the input keys, it is null until initialize finds it
     * in the config.
     */
    private String outputEntities = null;
    /**
     * Set true only after every key name and the OSS pool have been found, so a failed initialize
     * leaves it false and a later call can try again.
     */
    private boolean hasInitialized = false;
    /**
     * Holds the cast result of the global resource lookup; stays null until initialize reaches
     * that lookup, and invoke calls get() on it only after the initialized check.
     */
    private Optional<OssClientPool> ossClientPool;


    /**
     * Sets no state; every setting comes through initialize.
     */
    public EntityExtractor4cmp2FromVideoProtocol() {
    }

    /**
     * Copies fourteen key names from the config, then resolves the OSS pool from globalResources
     * by the id under $['option']['oss_client_pool']. Returns false, with a log line, when a name
     * is missing or empty or the pool is absent or of another type.
     */
    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
        // Once initialized, later calls return true without reading the new config, so key names
        // and pool cannot be changed on a live instance.
        if (this.isInitialized()) {
            return true;
        } else {
            ContextReader configReader = new ContextReader(config, true);
            // Each read assigns its field only when the path yields a string; otherwise the field
            // stays null and the emptiness check below fails.
            configReader.readAsString(cp4InputPitId).ifPresent((x) -> {
                this.inputPitId = x;
            });
            configReader.readAsString(cp4InputScriptInfoTypeUrl).ifPresent((x) -> {
                this.inputScriptInfoTypeUrl = x;
            });
            configReader.readAsString(cp4InputVideoProtocolOssPath).ifPresent((x) -> {
                this.inputVideoProtocolOssPath = x;
            });
            configReader.readAsString(cp4InputStartVideoRequired).ifPresent((x) -> {
                this.inputStartVideoRequired = x;
            });
            configReader.readAsString(cp4InputStartVideoForbid).ifPresent((x) -> {
                this.inputStartVideoForbid = x;
            });
            configReader.readAsString(cp4InputEndVideoRequired).ifPresent((x) -> {
                this.inputEndVideoRequired = x;
            });
            configReader.readAsString(cp4InputEndVideoForbid).ifPresent((x) -> {
                this.inputEndVideoForbid = x;
            });
            configReader.readAsString(cp4InputPageStart).ifPresent((x) -> {
                this.inputPageStart = x;
            });
            configReader.readAsString(cp4InputPageSize).ifPresent((x) -> {
                this.inputPageSize = x;
            });
            configReader.readAsString(cp4InputOrderId).ifPresent((x) -> {
                this.inputOrderId = x;
            });
            configReader.readAsString(cp4InputRequestSegmentId).ifPresent((x) -> {
                this.inputRequestSegmentId = x;
            });
            configReader.readAsString(cp4InputGmtStuffStart).ifPresent((x) -> {
                this.inputGmtStuffStart = x;
            });
            configReader.readAsString(cp4InputGmtStuffEnd).ifPresent((x) -> {
                this.inputGmtStuffEnd = x;
            });
            configReader.readAsString(cp4OutputEntities).ifPresent((x) -> {
                this.outputEntities = x;
            });
            // isAnyEmpty counts both null and "" as empty, so a single missing or blank name among
            // the fourteen makes initialize return false.
            if (StringUtils.isAnyEmpty(new CharSequence[]{this.inputPitId, this.inputScriptInfoTypeUrl, this.inputVideoProtocolOssPath, this.inputStartVideoRequired, this.inputStartVideoForbid, this.inputEndVideoRequired, this.inputEndVideoForbid, this.outputEntities,this.inputPageStart,this.inputPageSize,this.inputOrderId,this.inputRequestSegmentId,this.inputGmtStuffStart, this.inputGmtStuffEnd})) {
                log.error("EntityExtractor4cmp2FromVideoProtocol.initialize: None of (inputPitId,inputScriptInfoTypeUrl, inputVideoProtocolOssPath, inputStartVideoRequired, inputStartVideoForbid,inputEndVideoRequired,inputEndVideoForbid,outputEntities, inputPageStart, inputPageSize, inputOrderId, inputRequestSegmentId, inputGmtStuffStart, inputGmtStuffEnd) should be empty/null");
                return false;
            } else {
                // The pool id is read as a string and used as the key into globalResources; a key
                // with no entry makes getOrDefault return null before the cast.
                String ossClientPoolId = ContextReader.getOrBlank(configReader, "$['option']['oss_client_pool']");
                // The cast result is checked both for null and for presence below, so a missing
                // entry and an entry of the wrong type both end in the error branch.
                this.ossClientPool = ClassUtils.safeCast(globalResources.getOrDefault(ossClientPoolId, null), OssClientPool.class);
                if (this.ossClientPool != null && this.ossClientPool.isPresent()) {
                    // The only place hasInitialized becomes true, and only after the pool was
                    // found.
                    this.hasInitialized = true;
                    return this.isInitialized();
                } else {
                    log.error("Missing oss client pool named {}: {}", ossClientPoolId, config);
                    return false;
                }
            }
        }
    }

    @Override
    public boolean isInitialized() {
        return this.hasInitialized;
    }

    /**
     * Returns false only when not initialized; each missing required input, bad URL, failed fetch
     * or malformed script ends in a BizException. On success it always writes the output list and
     * returns true.
     */
    @Override
    public boolean invoke(Context context) {
        if (!this.isInitialized()) {
            log.error("EntityExtractor4cmp2FromVideoProtocol has not been initialized");
            return false;
        } else {
            // The segment start and end are required and read as longs; they bound the interval
            // used for the overlap search and for the start/end list choice at the end.
            Optional<JsonPrimitive> gmtStuffStartJP=context.read(this.inputGmtStuffStart,JsonPrimitive.class);
            if (!gmtStuffStartJP.isPresent()){
                log.error("EntityExtractor4cmp2FromVideoProtocol: gmtStuffStartJP not found");
                throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                        ResultStatusEnum.BAD_REQUEST.getMsg() + "gmtStuffStartJP not found");
            }
            Long gmtStuffStart=gmtStuffStartJP.get().getAsLong();
            Optional<JsonPrimitive> gmtStuffEndJP=context.read(this.inputGmtStuffEnd,JsonPrimitive.class);
            if (!gmtStuffEndJP.isPresent()){
                log.error("EntityExtractor4cmp2FromVideoProtocol: gmtStuffEndJP not found");
                throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                        ResultStatusEnum.BAD_REQUEST.getMsg() + "gmtStuffEndJP not found");
            }
            Long gmtStuffEnd=gmtStuffEndJP.get().getAsLong();
            //获取"ScriptInfotype"放在oss上url:
            Optional<JsonPrimitive> scriptInfoTypeUrlStr = context.read(this.inputScriptInfoTypeUrl, JsonPrimitive.class);
            // The script-info URL value must be a JSON primitive whose string form parses as a
            // java.net.URL, or a BAD_REQUEST BizException is thrown.
            if (!scriptInfoTypeUrlStr.isPresent()) {
                log.error("EntityExtractor4cmp2FromVideoProtocol: scriptInfoTypeUrlStr not found");
                throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                        ResultStatusEnum.BAD_REQUEST.getMsg() + "scriptInfoTypeUrlStr not found");
            }
            URL scriptInfoTypeUrl;
            try {
                scriptInfoTypeUrl = new URL(scriptInfoTypeUrlStr.get().getAsString());
            } catch (MalformedURLException e) {
                log.error("EntityExtractor4cmp2FromVideoProtocol: scriptInfoTypeUrl MalformedURLException:{}", scriptInfoTypeUrlStr.get());
                throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                        ResultStatusEnum.BAD_REQUEST.getMsg() + "scriptInfoTypeUrl MalformedURLException:" + scriptInfoTypeUrlStr.get());
            }
            String scriptInfoType;
            try {
                // Any exception from the fetch is rethrown as a BAD_REQUEST BizException whose
                // message carries the URL.
                scriptInfoType = ossClientPool.get().getContentByUrl(scriptInfoTypeUrl);
            } catch (Exception e) {
                log.info("EntityExtractor4cmp2FromVideoProtocol:OssUtil.getContentByUrl(scriptInfoTypeUrl) {}", scriptInfoTypeUrl);
                throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                        ResultStatusEnum.BAD_REQUEST.getMsg() + "OssUtil.getContentByUrl(scriptInfoTypeUrl):" + scriptInfoTypeUrl);
            }

            //获取"VideoProtocol"放在oss上url:
            Optional<JsonPrimitive> videoProtocolOssPath = context.read(this.inputVideoProtocolOssPath, JsonPrimitive.class);
            // Same pattern as the script URL, but a fetch failure maps to OSS_GET_ERROR instead of
            // BAD_REQUEST.
            if (!videoProtocolOssPath.isPresent()) {
                log.error("EntityExtractor4cmp2FromVideoProtocol: videoProtocolOssPath not found");
                throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                        ResultStatusEnum.BAD_REQUEST.getMsg() + "videoProtocolOssPath not found");
            }
            URL videoProtocolUrl;
            try {
                videoProtocolUrl = new URL(videoProtocolOssPath.get().getAsString());
            } catch (MalformedURLException e) {
                log.error("EntityExtractor4cmp2FromVideoProtocol: videoProtocolOssPath Url MalformedURLException:{}", videoProtocolOssPath.get());
                throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                        ResultStatusEnum.BAD_REQUEST.getMsg() + "videoProtocolOssPath Url MalformedURLException" + videoProtocolOssPath.get());
            }
            String videoProtocol;
            try {
                videoProtocol = ossClientPool.get().getContentByUrl(videoProtocolUrl);
            } catch (Exception e) {
                log.info("EntityExtractor4cmp2FromVideoProtocol:OssUtil.getContentByUrl(videoProtocolUrl) {}", videoProtocolUrl);
                throw new BizException(ResultStatusEnum.OSS_GET_ERROR);
            }

            //获取"duration" "width" "height"
            Gson g = new Gson();
            // duration, width and height are read as numbers from the top level of the protocol
            // object, with no checks around these reads.
            JsonObject videoProtocolObj = g.fromJson(videoProtocol,JsonObject.class);
            Long videoTotalDuration = videoProtocolObj.getAsJsonPrimitive("duration").getAsLong();
            // duration is the length of the requested interval, not of the video. For start 3000
            // and end 8000 it is 5000; videoTotalDuration is used only for the end-of-video test
            // below.
            Long duration=gmtStuffEnd-gmtStuffStart;
            Long width = videoProtocolObj.getAsJsonPrimitive("width").getAsLong();
            Long height = videoProtocolObj.getAsJsonPrimitive("height").getAsLong();

            //获取"textVec" "goodsAttrsIdsList" "goodsAttrsIdsTypesList" "goodsAttrsDescList"
            AtomicReference<JsonArray> textVectorJA = new AtomicReference<>(null);
            List<Double> textVector = new ArrayList<>();
            AtomicReference<JsonArray> goodsTagsJA = new AtomicReference<>(null);
            List<Long> goodsTags = new ArrayList<>();
            List<String> goodsAttrsIdsList = new ArrayList<>();
            List<String> goodsAttrsIdsTypesList = new ArrayList<>();
            List<String> goodsAttrsIdsDescList = new ArrayList<>();

            // An unparsable script or one that is not a JSON array yields an empty Optional and a
            // BAD_REQUEST.
            Optional<JsonArray> script = JsonUtils.fromJson(scriptInfoType, JsonArray.class);
            if (!script.isPresent()) {
                log.error("EntityExtractor4cmp2FromVideoProtocol: scriptInfoType not initialize properly");
                throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                        ResultStatusEnum.BAD_REQUEST.getMsg() + ": EntityExtractor4cmp2FromVideoProtocol: scriptInfoType not initialize properly");
            } else {
                // Maps subtitle index to start_time and end_time across every tts of every
                // sentence. If an index repeats, the later subtitle overwrites the earlier one.
                Map<Long, Long> subtitleIndex2StartTimeMap = new HashMap<>();
                Map<Long, Long> subtitleIndex2EndTimeMap = new HashMap<>();
                // Any runtime error in this walk is turned into a single BAD_REQUEST, such as a
                // non-object element or a subtitle lacking index, start_time or end_time.
                try {
                    script.get().forEach(sentence -> {
                        // Sentences with no ttsList, or an empty one, add nothing to the maps.
                        if (sentence.getAsJsonObject().has("ttsList")) {
                            JsonArray ttsList = sentence.getAsJsonObject().getAsJsonArray("ttsList");
                            if (null != ttsList && !ttsList.isEmpty()) {
                                ttsList.forEach(tts -> {
                                    if (tts.getAsJsonObject().has("subtitles")) {
                                        JsonArray subtitles = tts.getAsJsonObject().getAsJsonArray("subtitles");
                                        if (null != subtitles && !subtitles.isEmpty()) {
                                            subtitles.forEach(subtitle -> {
                                                subtitleIndex2StartTimeMap.put(subtitle.getAsJsonObject().getAsJsonPrimitive("index").getAsLong(), subtitle.getAsJsonObject().getAsJsonPrimitive("start_time").getAsLong());
                                                subtitleIndex2EndTimeMap.put(subtitle.getAsJsonObject().getAsJsonPrimitive("index").getAsLong(), subtitle.getAsJsonObject().getAsJsonPrimitive("end_time").getAsLong());
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    });
                }catch (Exception e){
                    log.error("EntityExtractor4cmp2FromVideoProtocol: scriptInfoType ttsList subtitles format Error");
                    throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                            ResultStatusEnum.BAD_REQUEST.getMsg() + ": scriptInfoType ttsList subtitles format Error");
                }

                // keep the embedding whose subtitle time range overlaps the stuff interval the most
                AtomicReference<Long> overlapTime = new AtomicReference<>(0L);
                script.get().forEach(sentence -> {
                    if (sentence.getAsJsonObject().has("embeddingList")) {
                        JsonArray embeddingList = sentence.getAsJsonObject().getAsJsonArray("embeddingList");
                        if (null != embeddingList && !embeddingList.isEmpty()) {
                            embeddingList.forEach(emb -> {
                                Long startInd = emb.getAsJsonObject().get("startSubtitleIndex").getAsLong();
                                // An index missing from the maps gives MAX_VALUE as start or
                                // MIN_VALUE as end. That makes startTime < endTime false, so the
                                // embedding scores 0.
                                Long startTime = subtitleIndex2StartTimeMap.containsKey(startInd) ? subtitleIndex2StartTimeMap.get(startInd) : Long.MAX_VALUE;
                                Long endInd = emb.getAsJsonObject().get("endSubtitleIndex").getAsLong();
                                Long endTime = subtitleIndex2EndTimeMap.containsKey(endInd) ? subtitleIndex2EndTimeMap.get(endInd) : Long.MIN_VALUE;
                                Long overlapTimeTmp = 0L;
                                // For the interval [1000,4000]: a span of [0,5000] covers it and
                                // scores 3000; [0,2000] scores 2000-1000=1000; [2000,3000] lies
                                // inside and scores 1000; [2000,6000] scores 4000-2000=2000. A
                                // disjoint span scores 0.
                                if (startTime < endTime) {
                                    if (startTime <= gmtStuffStart && gmtStuffEnd <= endTime) {
                                        overlapTimeTmp = gmtStuffEnd - gmtStuffStart;
                                    } else if (startTime <= gmtStuffStart && gmtStuffStart < endTime && endTime <= gmtStuffEnd) {
                                        overlapTimeTmp = endTime - gmtStuffStart;
                                    } else if (gmtStuffStart <= startTime && endTime <= gmtStuffEnd) {
                                        overlapTimeTmp = endTime - startTime;
                                    } else if (gmtStuffStart <= startTime && startTime <= gmtStuffEnd && gmtStuffEnd <= endTime) {
                                        overlapTimeTmp = gmtStuffEnd - startTime;
                                    }
                                }
                                if (overlapTimeTmp > overlapTime.get()) {
                                    overlapTime.set(overlapTimeTmp);
                                    // The vector stays a JsonArray here and is converted to
                                    // doubles only after the search ends.
                                    textVectorJA.set(emb.getAsJsonObject().getAsJsonArray("vector"));
                                    Long startSubtitleIndex = emb.getAsJsonObject().getAsJsonPrimitive("startSubtitleIndex").getAsLong();
                                    // Cleared so that a new winner with no matching subtitle does
                                    // not keep the previous winner's goods tags.
                                    goodsTagsJA.set(null);
                                    // Only this sentence's ttsList is searched, for a tts whose
                                    // subtitles include the embedding's startSubtitleIndex. If
                                    // several tts match, the last one's goodsTags is kept.
                                    JsonArray ttsList = sentence.getAsJsonObject().getAsJsonArray("ttsList");
                                    if (null != ttsList && !ttsList.isEmpty()) {
                                        ttsList.forEach(tts -> {
                                            JsonArray subtitles = tts.getAsJsonObject().getAsJsonArray("subtitles");
                                            if (null != subtitles && !subtitles.isEmpty()) {
                                                subtitles.forEach(subtitle -> {
                                                    if (subtitle.getAsJsonObject().getAsJsonPrimitive("index").getAsLong() == startSubtitleIndex) {
                                                        goodsTagsJA.set(tts.getAsJsonObject().getAsJsonArray("goodsTags"));
                                                    }
                                                });
                                            }
                                        });
                                    }
                                    // The three lists are emptied before the helper is given them,
                                    // so after the search they hold data only from the final
                                    // winning embedding.
                                    goodsAttrsIdsList.clear(); goodsAttrsIdsTypesList.clear(); goodsAttrsIdsDescList.clear();
                                    EntityExtractor4cmp2PicturePit.extractGoodsAttrFromEmbeddingItem(emb, goodsAttrsIdsList, goodsAttrsIdsTypesList, goodsAttrsIdsDescList);
                                }
                            });
                        }
                    }
                });
            }
            // Each vector element is parsed through its string form into a Double. With no winning
            // embedding, textVector stays empty and is still emitted as an empty list, with only
            // an error log.
            if(null != textVectorJA.get() && !textVectorJA.get().isEmpty()){
                textVectorJA.get().forEach(v->{
                    Double value = Double.valueOf(v.getAsJsonPrimitive().getAsString());
                    textVector.add(value);
                });
            }else{
                log.error("EntityExtractor4cmp2FromVideoProtocol: failed to find textVector");
            }
            // Collects each goods tag's id; when none are found, the goodsTags key is left out of
            // the entity instead of being emitted empty.
            if (null != goodsTagsJA && null !=goodsTagsJA.get() && !goodsTagsJA.get().isEmpty()) {
                goodsTagsJA.get().forEach(gt->{
                    goodsTags.add(gt.getAsJsonObject().getAsJsonPrimitive("id").getAsLong());
                });
            }

            /**
             *  startVideoRequired startVideoForbid  endVideoRequired endVideoForbid
             */
            Optional<JsonArray> startVideoRequiredJsonArray = context.read(this.inputStartVideoRequired, JsonArray.class);
            Optional<JsonArray> startVideoForbidJsonArray = context.read(this.inputStartVideoForbid, JsonArray.class);
            Optional<JsonArray> endVideoRequiredJsonArray = context.read(this.inputEndVideoRequired, JsonArray.class);
            Optional<JsonArray> endVideoForbidJsonArray = context.read(this.inputEndVideoForbid, JsonArray.class);
            List<Long> startVideoRequired = new ArrayList<>();
            List<Long> startVideoForbid = new ArrayList<>();
            List<Long> endVideoRequired = new ArrayList<>();
            List<Long> endVideoForbid = new ArrayList<>();
            // If the key holds no array or an empty one, the list stays empty and is still
            // emitted when its branch below applies.
            if (startVideoRequiredJsonArray.isPresent() && !startVideoRequiredJsonArray.get().isEmpty()) {
                startVideoRequiredJsonArray.get().forEach(t -> startVideoRequired.add(t.getAsLong()));
            }
            if (startVideoForbidJsonArray.isPresent() && !startVideoForbidJsonArray.get().isEmpty()) {
                startVideoForbidJsonArray.get().forEach(t -> startVideoForbid.add(t.getAsLong()));
            }
            if (endVideoRequiredJsonArray.isPresent() && !endVideoRequiredJsonArray.get().isEmpty()) {
                endVideoRequiredJsonArray.get().forEach(t -> endVideoRequired.add(t.getAsLong()));
            }
            if (endVideoForbidJsonArray.isPresent() && !endVideoForbidJsonArray.get().isEmpty()) {
                endVideoForbidJsonArray.get().forEach(t -> endVideoForbid.add(t.getAsLong()));
            }

            /**
             * pageStart pageSize orderId requestSegmentId
             */
            Optional<JsonPrimitive> pageStart = context.read(this.inputPageStart,JsonPrimitive.class);
            // pageStart, pageSize and orderId are required values. requestSegmentId must have a
            // configured key name, but its value may be missing from the context, in which case it
            // is simply not emitted.
            if(!pageStart.isPresent()){
                log.error("EntityExtractor4cmp2FromVideoProtocol: pageStart not found");
                throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                        ResultStatusEnum.BAD_REQUEST.getMsg() + "pageStart not found");
            }

            Optional<JsonPrimitive> pageSize = context.read(this.inputPageSize,JsonPrimitive.class);
            if(!pageSize.isPresent()){
                log.error("EntityExtractor4cmp2FromVideoProtocol: pageSize not found");
                throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                        ResultStatusEnum.BAD_REQUEST.getMsg() + "pageSize not found");
            }

            Optional<JsonPrimitive> orderId = context.read(this.inputOrderId,JsonPrimitive.class);
            if(!orderId.isPresent()){
                log.error("EntityExtractor4cmp2FromVideoProtocol: orderId not found");
                throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(),
                        ResultStatusEnum.BAD_REQUEST.getMsg() + "orderId not found");
            }

            Optional<JsonPrimitive> requestSegmentIdJP = context.read(this.inputRequestSegmentId,JsonPrimitive.class);


            // The single entity map. Values are stored as Long, Double, String or List, as each
            // put shows.
            Map<String,Object> entities = new HashMap<>();
            // scopeId is the orderId value; orderId is also the source of rand_seed below.
            entities.put("scopeId", orderId.get().getAsLong());

            entities.put("scopeType", 2L);
            entities.put("segmentType", "PictureSegment");

            if(null != goodsTags && !goodsTags.isEmpty()){
                entities.put("goodsTags", goodsTags);
            }
            entities.put("width", width);
            entities.put("height", height);
            // lastRequestTimestamp is always 0 in this operator.
            entities.put("lastRequestTimestamp", 0L);
            entities.put("duration", duration);
            // durationMin is a double at 0.8 of the interval and durationMax a long at ten times
            // it. For duration 5000 that gives 4000.0 and 50000.
            entities.put("durationMin", (double) duration * 0.8);
            entities.put("durationMax", duration * 10);
            entities.put("pageStart", pageStart.get().getAsLong());
            entities.put("pageSize", pageSize.get().getAsLong());
            if(requestSegmentIdJP.isPresent()){
                entities.put("requestSegmentId", requestSegmentIdJP.get().getAsLong());
            }
            // The seed keeps the last ten decimal digits of orderId; 12345678901234 gives
            // 5678901234. Java's % keeps the dividend's sign, so a negative orderId gives a
            // negative seed.
            entities.put("rand_seed", orderId.get().getAsLong() % 10000000000L);
            entities.put("textVector", textVector);
            entities.put("goodsAttrsIdsList", goodsAttrsIdsList);
            entities.put("goodsAttrsIdsTypesList", goodsAttrsIdsTypesList);
            entities.put("goodsAttrsIdsDescList", goodsAttrsIdsDescList);


            // The end test comes first. An interval reaching or passing the video's total duration
            // gets only the end lists, even when it also starts at 0. An interval starting at 0
            // otherwise gets only the start lists. Any other interval gets neither. With total
            // 30000: [25000,30000] gives end, [0,5000] gives start, [5000,10000] gives none.
            if (videoTotalDuration <= gmtStuffEnd) {
                entities.put("endVideoRequired", endVideoRequired);
                entities.put("endVideoForbid", endVideoForbid);
            } else if (gmtStuffStart == 0L) {
                entities.put("startVideoRequired", startVideoRequired);
                entities.put("startVideoForbid", startVideoForbid);
            }

            // The output is always a list holding exactly one map, stored under the configured
            // output key.
            List<Map> entitiesList = new ArrayList<>();
            entitiesList.add(entities);
            context.put(this.outputEntities, entitiesList);
            return true;
        }

    }

}
