/*
 * Builds a video protocol draft, a JSON object describing one video to render, from script,
 * subtitle, picture, audio and background-music inputs held in an operator context. initialize
 * reads context key names and storage settings from a JSON config, checks them and looks up a
 * storage client, after which invoke may run. invoke reads every input, fills baseInfo (size,
 * duration, fps, unique id and target storage URL), then lists video segments: first from
 * original-sound sentences in the script, then, unless the audio type is "original", from chosen
 * picture candidates per pit. A single background-music track, an empty transitions array and the
 * given picture and effect-audio lists complete the draft, which is written back to the context
 * under the configured output key.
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
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;
import com.garridor.algorithm.util.global_resource.OssClient;
import com.garridor.common.util.exception.BizException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operator whose instance state is fixed by a successful initialize; each invoke only reads that
 * state plus its own context, so one initialized instance can serve many contexts in turn.
 */
public class VideoProtocolDraftGenerator extends Operator {

    private static final Logger log = LoggerFactory.getLogger(VideoProtocolDraftGenerator.class);

    /**
     * Each compiled path below points into the operator config, not into the runtime context; the
     * string found there is the name of the context key that invoke reads, so the config maps this
     * operator onto whatever keys the pipeline uses.
     */
    @NonNull
    private static final ContextPath cp4InputOrderId = ContextPath.compile("$['input']['orderId']").get();

    @NonNull
    private static final ContextPath cp4InputScriptId = ContextPath.compile("$['input']['scriptId']").get();

    @NonNull
    private static final ContextPath cp4InputScriptVersion = ContextPath.compile("$['input']['scriptVersion']").get();

    @NonNull
    private static final ContextPath cp4InputTaskId = ContextPath.compile("$['input']['taskId']").get();

    @NonNull
    private static final ContextPath cp4InputScript = ContextPath.compile("$['input']['script']").get();

    @NonNull
    private static final ContextPath cp4InputOrder = ContextPath.compile("$['input']['order']").get();

    @NonNull
    private static final ContextPath cp4InputOralSubtitleList = ContextPath.compile("$['input']['oralSubtitleList']").get();

    @NonNull
    private static final ContextPath cp4InputEntities = ContextPath.compile("$['input']['entities']").get();

    @NonNull
    private static final ContextPath cp4InputSegmentPermutation = ContextPath.compile("$['input']['segmentPermutation']").get();

    @NonNull

    private static final ContextPath cp4InputVideoPitCandidates = ContextPath.compile("$['input']['videoPitCandidates']").get();


    @NonNull
    private static final ContextPath cp4InputBgmObj = ContextPath.compile("$['input']['bgmObj']").get();

    @NonNull
    private static final ContextPath cp4InputRealAudioType = ContextPath.compile("$['input']['realAudioType']").get();

    @NonNull
    private static final ContextPath cp4InputPictureList = ContextPath.compile("$['input']['pictureList']").get();

    @NonNull
    private static final ContextPath cp4InputEffectAudioList = ContextPath.compile("$['input']['effectAudioList']").get();

    @NonNull
    private static final ContextPath cp4InputWidth = ContextPath.compile("$['input']['width']").get();

    @NonNull
    private static final ContextPath cp4InputHeight = ContextPath.compile("$['input']['height']").get();


    /**
     * Config path for the context key under which the finished draft object is stored.
     */
    @NonNull
    private static final ContextPath cp4OutputVideoProtocolDraft = ContextPath.compile("$['output']['videoProtocolDraft']").get();

    @NonNull
    private static final ContextPath cp4OptionOssEndPoint = ContextPath.compile("$['ossEndPoint']").get();

    /**
     * These option paths are resolved against the storage config object (inline or from a global
     * variable), not against the operator config root.
     */
    @NonNull
    private static final ContextPath cp4OptionOssBucketName = ContextPath.compile("$['ossBucketName']").get();

    @NonNull
    private static final ContextPath cp4OptionOssPathPrefix = ContextPath.compile("$['ossPathPrefix']").get();

    /**
     * Context key names copied from the config by initialize; they stay null when the config lacks
     * the path, and invoke then reads with that null name.
     */
    private String inputOrderIdName = null;
    private String inputScriptIdName = null;
    private String inputScriptVersionName = null;
    private String inputTaskIdName = null;
    private String inputInputScriptName = null;
    private String inputOrderName = null;
    private String inputOralSubtitleListName = null;
    private String inputEntitiesName = null;
    private String inputSegmentPermutationName = null;
    private String inputVideoPitCandidatesName = null;
    private String inputBgmObjName = null;
    private String inputRealAudioTypeName = null;
    private String inputPictureListName = null;
    private String inputEffectAudioListName = null;
    private String inputWidthName = null;
    private String inputHeightName = null;

    private String outputVideoProtocolDraftName = null;

    private String ossEndPoint = null;
    private String ossBucketName = null;
    private String ossPathPrefix = null;
    /**
     * Holds the storage client found in globalResources; invoke calls get() on it, which relies on
     * initialize having rejected an empty Optional.
     */
    private Optional<OssClient> ossClient;

    /**
     * Set only at the very end of a successful initialize, so a failed initialize leaves the
     * operator unusable and can be retried.
     */
    private boolean hasInitialized = false;

    /**
     * Returns true at once when already initialized, so later configs are ignored; otherwise it
     * returns false on the first missing required setting, having possibly filled some fields
     * already.
     */
    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
        if (isInitialized()) {
            return true;
        }

        // The second argument to ContextReader is passed as true; the key names are then read one
        // by one, and each one found overwrites its field.
        ContextReader contextReader = new ContextReader(config, true);
        contextReader.readAsString(cp4InputOrderId).ifPresent(x -> this.inputOrderIdName = x);
        contextReader.readAsString(cp4InputScriptId).ifPresent(x -> this.inputScriptIdName = x);
        contextReader.readAsString(cp4InputScriptVersion).ifPresent(x -> this.inputScriptVersionName = x);
        contextReader.readAsString(cp4InputTaskId).ifPresent(x -> this.inputTaskIdName = x);
        contextReader.readAsString(cp4InputScript).ifPresent(x -> this.inputInputScriptName = x);
        contextReader.readAsString(cp4InputOrder).ifPresent(x -> this.inputOrderName = x);
        contextReader.readAsString(cp4InputOralSubtitleList).ifPresent(x -> this.inputOralSubtitleListName = x);
        contextReader.readAsString(cp4InputEntities).ifPresent(x -> this.inputEntitiesName = x);
        contextReader.readAsString(cp4InputSegmentPermutation).ifPresent(x -> this.inputSegmentPermutationName = x);
        contextReader.readAsString(cp4InputVideoPitCandidates).ifPresent(x -> this.inputVideoPitCandidatesName = x);
        contextReader.readAsString(cp4InputBgmObj).ifPresent(x -> this.inputBgmObjName = x);
        contextReader.readAsString(cp4InputRealAudioType).ifPresent(x -> this.inputRealAudioTypeName = x);
        contextReader.readAsString(cp4InputPictureList).ifPresent(x -> this.inputPictureListName = x);
        contextReader.readAsString(cp4InputEffectAudioList).ifPresent(x -> this.inputEffectAudioListName = x);
        contextReader.readAsString(cp4InputWidth).ifPresent(x -> this.inputWidthName = x);
        contextReader.readAsString(cp4InputHeight).ifPresent(x -> this.inputHeightName = x);
        contextReader.readAsString(cp4OutputVideoProtocolDraft).ifPresent(x -> this.outputVideoProtocolDraftName = x);

        // The thirteen key names checked here must be non-empty; the order, script, version and
        // task id names are not part of this check.
        if (StringUtils.isAnyEmpty(inputInputScriptName, inputOrderName, inputOralSubtitleListName, inputEntitiesName, inputSegmentPermutationName, inputVideoPitCandidatesName, inputBgmObjName, outputVideoProtocolDraftName, inputRealAudioTypeName, inputPictureListName, inputEffectAudioListName, inputWidthName, inputHeightName)) {
            log.error("VideoProtocolDraftGenerator.initialize: None of (inputInputScriptName, inputOrderName, inputOralSubtitleListName,inputOralEntitiesName,inputSegmentPermutationName,inputBgmObjName,outputVideoProtocolDraftName, inputRealAudioTypeName, inputPictureListName, inputEffectAudioListName, inputWidthName, inputHeightName)");
            return false;
        }

        // oss_config may be a string, taken as a path into globalVar that must lead to a map, or
        // an inline object; other JSON kinds, or a path that does not compile or resolve, leave
        // the bucket and prefix unset, which the next check rejects.
        contextReader.read(ContextPath.compile("$['option']['oss_config']").get(), JsonElement.class)
                .ifPresent(x -> {
                    if (x.isJsonPrimitive()) {
                        ContextPath.compile(x.getAsString())
                                .ifPresent(path -> globalVar.read(path, Map.class).ifPresent(
                                        y -> {
                                            ContextReader ossConfig = new ContextReader(y);
                                            ossConfig.read(cp4OptionOssBucketName, String.class).ifPresent(value -> this.ossBucketName = value);
                                            ossConfig.read(cp4OptionOssPathPrefix, String.class).ifPresent(value -> this.ossPathPrefix = value);
                                        }
                                )
                                );
                    } else if (x.isJsonObject()) {
                        ContextReader ossConfig = new ContextReader(x.getAsJsonObject());
                        ossConfig.readAsString(cp4OptionOssBucketName).ifPresent(value -> this.ossBucketName = value);
                        ossConfig.readAsString(cp4OptionOssPathPrefix).ifPresent(value -> this.ossPathPrefix = value);
                    }
                });

        // Both bucket name and path prefix are needed to build the storage URL in invoke.
        if (StringUtils.isAnyEmpty(ossBucketName, ossPathPrefix)) {
            log.error("VideoProtocolDraftGenerator.initialize: None of (ossBucketName, ossPathPrefix)");
            return false;
        }

        String ossClientId = ContextReader.getOrBlank(contextReader, "$['option']['oss_client_id']");
        // safeCast yields an Optional of the resource as an OssClient; the null check also guards
        // a null result, and an unknown id or a resource of another type fails initialization.
        ossClient = ClassUtils.safeCast(globalResources.getOrDefault(ossClientId, null), OssClient.class);
        if (ossClient == null || !ossClient.isPresent()) {
            log.error("Missing oss client named {}: {}", ossClientId, config);
            return false;
        }

        hasInitialized = true;
        return isInitialized();
    }

    /**
     * Reports the flag set at the end of initialize.
     */
    @Override
    public boolean isInitialized() {
        return hasInitialized;
    }

    /**
     * Reads all inputs with early returns of false and an error log on the first missing one; only
     * the three picture-segment inputs are optional, and only when the audio type is "original".
     * Malformed values further in throw instead of returning false.
     */
    @Override
    public boolean invoke(Context context) {
        if (!isInitialized()) {
            log.error("VideoProtocolDraftGenerator has not been initialized");
            return false;
        }

        //原声 还是 配乐
        Optional<JsonPrimitive> realAudioType = context.read(inputRealAudioTypeName, JsonPrimitive.class);
        if (!realAudioType.isPresent()) {
            log.error("realAudioType: strategyAudioType not found");
            return false;
        }
        // Any audio type other than exactly "original" turns on picture segments; for "original"
        // the video segments come only from the script's original-sound sentences.
        Boolean needPictureSegment = !"original".equals(realAudioType.get().getAsString());

        // The four identifiers are needed only to compose videoUniqueId further down.
        Optional<JsonPrimitive> orderId = context.read(inputOrderIdName, JsonPrimitive.class);
        if (!orderId.isPresent()) {
            log.error("VideoProtocolDraftGenerator: orderId not found");
            return false;
        }
        Optional<JsonPrimitive> scriptId = context.read(inputScriptIdName, JsonPrimitive.class);
        if (!scriptId.isPresent()) {
            log.error("VideoProtocolDraftGenerator: scriptId not found");
            return false;
        }
        Optional<JsonPrimitive> scriptVersion = context.read(inputScriptVersionName, JsonPrimitive.class);
        if (!scriptVersion.isPresent()) {
            log.error("VideoProtocolDraftGenerator: scriptVersion not found");
            return false;
        }
        Optional<JsonPrimitive> taskId = context.read(inputTaskIdName, JsonPrimitive.class);
        if (!taskId.isPresent()) {
            log.error("VideoProtocolDraftGenerator: taskId not found");
            return false;
        }

        Optional<JsonArray> script = context.read(inputInputScriptName, JsonArray.class);
        if (!script.isPresent()) {
            log.error("VideoProtocolDraftGenerator: script not found");
            return false;
        }

        Optional<JsonObject> order = context.read(inputOrderName, JsonObject.class);
        if (!order.isPresent()) {
            log.error("VideoProtocolDraftGenerator: order not found");
            return false;
        }

        Optional<JsonArray> oralSubtitleList = context.read(inputOralSubtitleListName, JsonArray.class);
        if (!oralSubtitleList.isPresent()) {
            log.error("VideoProtocolDraftGenerator: oralSubtitleList not found");
            return false;
        }

        Optional<JsonArray> pictureList = context.read(inputPictureListName, JsonArray.class);
        if (!pictureList.isPresent()) {
            log.error("VideoProtocolDraftGenerator: pictureList not found");
            return false;
        }

        Optional<JsonArray> effectAudioList = context.read(inputEffectAudioListName, JsonArray.class);
        if (!effectAudioList.isPresent()) {
            log.error("VideoProtocolDraftGenerator: effectAudioList not found");
            return false;
        }


        // entities and segmentPermutation are read as raw lists; entities holds one map per pit
        // and segmentPermutation a list of permutations, of which only the first is used.
        Optional<List> entities = context.read(inputEntitiesName, List.class);

        if (needPictureSegment && !entities.isPresent()) {
            log.error("VideoProtocolDraftGenerator: entities not found");
            return false;
        }

        Optional<List> segmentPermutation = context.read(inputSegmentPermutationName, List.class);
        if (needPictureSegment && !segmentPermutation.isPresent()) {
            log.error("VideoProtocolDraftGenerator: segmentPermutation not found");
            return false;
        }

        // Compares the first permutation's length to the pit count; for example three pits need a
        // first permutation of three segment ids. An empty permutation list makes get(0) throw
        // here.
        if (needPictureSegment && ((List) segmentPermutation.get().get(0)).size() != entities.get().size()) {
            log.error("VideoProtocolDraftGenerator: segmentPermutation.size() != entities.size()");
            return false;
        }

        // Deserialized straight into the preprocessor's candidate type; its per-pit maps from
        // segment id to segment data are used by the picture-segment builder.
        Optional<PictureSegmentPreprocessor.PictureVideoPitCandidates> videoPitCandidates = context.read(inputVideoPitCandidatesName, PictureSegmentPreprocessor.PictureVideoPitCandidates.class);
        if (needPictureSegment && !videoPitCandidates.isPresent()) {
            log.error("VideoProtocolDraftGenerator: videoPitCandidates not found");
            return false;
        }


        // bgmObj must hold elementId, name, originalUrl and duration, read when the bgm entry is
        // built.
        Optional<Map> bgmObj = context.read(inputBgmObjName, Map.class);
        if (!bgmObj.isPresent()) {
            log.error("VideoProtocolDraftGenerator: bgmObj not found");
            return false;
        }

        // width and height
        Optional<Long> width = context.read(inputWidthName, Long.class);
        if (!width.isPresent()) {
            log.error("VideoProtocolDraftGenerator: width not found");
            return false;
        }
        Optional<Long> height = context.read(inputHeightName, Long.class);
        if (!height.isPresent()) {
            log.error("VideoProtocolDraftGenerator: height not found");
            return false;
        }

        // width and height are copied from the inputs as given; no scaling is applied.
        JsonObject baseInfo = new JsonObject();
        baseInfo.addProperty("width", width.get());
        baseInfo.addProperty("height", height.get());

        // Total duration is the rawAudioEnd of the last subtitle sentence, so subtitles are taken
        // to be in time order; an empty subtitle list makes get(-1) throw.
        JsonObject lastSentence = oralSubtitleList.get().get(oralSubtitleList.get().size() - 1).getAsJsonObject();
        Long totalDuration = lastSentence.getAsJsonPrimitive("rawAudioEnd").getAsLong();

        baseInfo.addProperty("duration", totalDuration);
        // Frame rate is fixed at 25 whatever the source material.
        baseInfo.addProperty("fps", 25L);

        // Joins the JSON text of the four id primitives and the current epoch milliseconds with
        // underscores, for example ids 12, 34, 2, 56 at time T give 12_34_2_56_T; a string id
        // keeps its JSON quotes in this text.
        String videoUniqueId = orderId.get() + "_" + scriptId.get() + "_" + scriptVersion.get() + "_" + taskId.get() + "_" + System.currentTimeMillis();

        baseInfo.addProperty("videoUniqueId", videoUniqueId);

        // Day folder uses the year_month_day pattern with underscores, in the JVM default time
        // zone and locale.
        SimpleDateFormat sdfDay = new SimpleDateFormat();
        sdfDay.applyPattern("yyyy_MM_dd");
        String requestDay = sdfDay.format(System.currentTimeMillis());

        String fullOssFileName = "https://" + ossBucketName + "." + ossClient.get().getEndpoint().substring(8) + "/" + ossPathPrefix + "/" + requestDay + "/" + videoUniqueId;
        baseInfo.addProperty("ossUrl", fullOssFileName);

        // Oral segments come first and picture segments are appended to the same array afterwards,
        // so the list is ordered by source kind, not by time.
        JsonArray videoImageSegmentList = generatevideoImageSegmentListFromOralSegment(script);

        //原声配乐 1
        if (needPictureSegment) {
            //配乐拼接 2
            generatevideoImageSegmentListFromPictureSegment(entities, segmentPermutation, videoPitCandidates, videoImageSegmentList);
        }

        // Exactly one bgm entry is written; numeric fields go through their string form, so a
        // missing key or a non-integer text such as 12.0 throws NumberFormatException.
        JsonArray bgm = new JsonArray();
        JsonObject oneBgm = new JsonObject();
        bgm.add(oneBgm);
        oneBgm.addProperty("materialId", Long.valueOf(String.valueOf(bgmObj.get().get("elementId"))));
        oneBgm.addProperty("title", String.valueOf(bgmObj.get().get("name")));
        oneBgm.addProperty("url", String.valueOf(bgmObj.get().get("originalUrl")));
        oneBgm.addProperty("duration", Long.valueOf(String.valueOf(bgmObj.get().get("duration"))));
        oneBgm.addProperty("volume", 1L);
        oneBgm.addProperty("audioStart", 0L);
        // Playback of the music stops at the shorter of the video and the track; for a 30000 total
        // and a 20000 track, audioEnd is 20000 while rawAudioEnd stays 30000.
        oneBgm.addProperty("audioEnd", Math.min(totalDuration, Long.valueOf(String.valueOf(bgmObj.get().get("duration")))));
        oneBgm.addProperty("rawAudioStart", 0L);
        oneBgm.addProperty("rawAudioEnd", totalDuration);


        // transitions is always an empty array in this draft.
        JsonArray transitions = new JsonArray();
        JsonObject videoProtocolDraft = new JsonObject();
        videoProtocolDraft.add("baseInfo", baseInfo);
        videoProtocolDraft.add("oralSubtitleList", oralSubtitleList.get());
        videoProtocolDraft.add("videoImageSegmentList", videoImageSegmentList);
        videoProtocolDraft.add("bgm", bgm);
        videoProtocolDraft.add("transitions", transitions);
        videoProtocolDraft.add("pictureList", pictureList.get());
        videoProtocolDraft.add("effectAudioList", effectAudioList.get());

        log.info("videoProtocolDraft:{}", videoProtocolDraft.toString());
        // The draft is stored under the configured output key, replacing any earlier value there
        // as far as the context's put does.
        context.put(outputVideoProtocolDraftName, videoProtocolDraft);

        return true;
    }

    /**
     * 解析分镜调色参数，字段缺失、null、空串、字符串"null"返回默认值
     */
    static double parseSegmentDoubleField(Map<String, Object> segment, String fieldName, double defVal) {
        // String.valueOf turns a missing key or a null value into the text "null", which the next
        // check catches, so defVal covers both; any other non-numeric text throws
        // NumberFormatException.
        String strVal = String.valueOf(segment.get(fieldName));
        if (strVal == null || "".equals(strVal) || "null".equals(strVal)) {
            return defVal;
        }
        return Double.valueOf(strVal);
    }

    /**
     * 解析原声分镜调色参数，字段缺失、null、JsonNull返回默认值
     */
    static double parseJsonSegmentDoubleField(JsonObject segment, String fieldName, double defVal) {
        if (!segment.has(fieldName) || JsonNull.INSTANCE == segment.get(fieldName)) {
            return defVal;
        }
        // A value that is present but not a JSON primitive, such as an object, makes
        // getAsJsonPrimitive throw ClassCastException; a non-numeric string throws
        // NumberFormatException.
        return segment.getAsJsonPrimitive(fieldName).getAsDouble();
    }

    /**
     * Appends one segment per pit to the given list, pairing pit i with the candidate chosen by
     * the first permutation at position i; all three Optionals must be present, which invoke
     * ensures only when picture segments are needed.
     */
    void generatevideoImageSegmentListFromPictureSegment(
            Optional<List> entities,
            Optional<List> segmentPermutation,
            Optional<PictureSegmentPreprocessor.PictureVideoPitCandidates> videoPitCandidates,
            JsonArray videoImageSegmentList
    ) {
        // candidateSegmentId2ObjMapList holds one map per pit, from segment id to that candidate's
        // data.
        ArrayList<HashMap<Long, Map>> candidateSegmentId2ObjMapList = videoPitCandidates.get().candidateSegmentId2ObjMapList;
        // Unlike invoke's own checks, a length mismatch here throws BizException instead of
        // returning false, because this helper has no status to return.
        if (entities.get().size() != ((List) segmentPermutation.get().get(0)).size() || ((List) segmentPermutation.get().get(0)).size() != candidateSegmentId2ObjMapList.size()) {
            log.error("VideoProtocolDraftGenerator: entities segmentPermutation candidateSegmentId2ObjMapList not in same size");
            throw new BizException(ResultStatusEnum.FAIL.getCode(), "VideoProtocolDraftGenerator: entities segmentPermutation candidateSegmentId2ObjMapList not in same size");
        }

        for (int index = 0; index < entities.get().size(); index++) {
            Map<String, Object> pitInfo = (Map<String, Object>) entities.get().get(index);
            // Permutation entries must be Long objects for this cast; the id then selects the
            // candidate in this pit's map, and an id absent from the map leaves segmentInfo null
            // so the next line throws.
            Long segmentId = (Long) ((List) segmentPermutation.get().get(0)).get(index);
            Map<String, Object> segmentInfo = candidateSegmentId2ObjMapList.get(index).get(segmentId);
            JsonObject pictureSegmentObj = new JsonObject();
            pictureSegmentObj.addProperty("materialId", Long.valueOf(String.valueOf(segmentInfo.get("resource_id"))));
            pictureSegmentObj.addProperty("segmentId", Long.valueOf(String.valueOf(segmentInfo.get("segment_id"))));
            pictureSegmentObj.addProperty("format", "Video");
            // The url chosen below prefers mute_file_url, then process_url, then original_url,
            // each taken only when its text is longer than one character.
            pictureSegmentObj.addProperty("segmentType", (String) segmentInfo.get("segment_type"));
            //画面替换声音，替换成去声音的url。
            if (segmentInfo.containsKey("mute_file_url") && null != segmentInfo.get("mute_file_url") && segmentInfo.get("mute_file_url").toString().length() > 1) {
                //有去声音的片段！用去声音的片段！
                pictureSegmentObj.addProperty("url", (String) segmentInfo.get("mute_file_url"));
            } else if (segmentInfo.containsKey("process_url") && null != segmentInfo.get("process_url") && segmentInfo.get("process_url").toString().length() > 1) {
                //是场景切片的结果
                pictureSegmentObj.addProperty("url", (String) segmentInfo.get("process_url"));
            } else {
                //是原始片段结果
                pictureSegmentObj.addProperty("url", (String) segmentInfo.get("original_url"));
            }

            // originalUrl is always the original_url, whichever variant was chosen for url.
            pictureSegmentObj.addProperty("originalUrl", (String) segmentInfo.get("original_url"));
            // Numeric segment fields go through their string form, so missing keys turn into
            // "null" and throw NumberFormatException.
            pictureSegmentObj.addProperty("duration", Long.valueOf(String.valueOf(segmentInfo.get("duration"))));
            pictureSegmentObj.addProperty("width", Long.valueOf(String.valueOf(segmentInfo.get("segment_width"))));
            pictureSegmentObj.addProperty("height", Long.valueOf(String.valueOf(segmentInfo.get("segment_height"))));
            pictureSegmentObj.addProperty("coverImgPath", String.valueOf(segmentInfo.get("cover_img_path")));

            //从几分几秒开始
            Long fromTime = Long.valueOf(String.valueOf(segmentInfo.get("gmt_refer_start")));
//            到几分几秒结束
            Long toTime = Long.valueOf(String.valueOf(segmentInfo.get("gmt_refer_end")));
//            高光区间
            String strHLFrom = String.valueOf(segmentInfo.get("highlight_gmt_refer_start"));
            // Highlight bounds replace the full refer range only when both are present and
            // non-empty; one bound alone is ignored and the full gmt_refer range is used.
            String strHLTo = String.valueOf(segmentInfo.get("highlight_gmt_refer_end"));

            Long highlightFromTime = fromTime;
            Long highlightToTime = toTime;
            if (strHLFrom != null && !"".equals(strHLFrom) && !"null".equals(strHLFrom)) {
                if (strHLTo != null && !"".equals(strHLTo) && !"null".equals(strHLTo)) {
                    highlightFromTime = Long.valueOf(strHLFrom);
                    highlightToTime = Long.valueOf(strHLTo);
                }
            }

            // A speed rate that is missing, empty or not positive falls back to 1.0, which also
            // keeps the division below safe from zero.
            double speedRate = 1.0;
//            控制语速的
            String strSpeedRate = String.valueOf(segmentInfo.get("speed_rate"));
            if (strSpeedRate != null && !"".equals(strSpeedRate) && !"null".equals(strSpeedRate)) {
                speedRate = Double.valueOf(strSpeedRate);
                if (speedRate <= 0) {
                    speedRate = 1.0;
                }
            }

//            整体语音索引的开始和结束
            Long startTime = Long.valueOf(String.valueOf(pitInfo.get("start_time")));
            Long endTime = Long.valueOf(String.valueOf(pitInfo.get("end_time")));
//            高光区间长于坑位时长时，截短到坑位时长
            Double highlightDuration = (highlightToTime - highlightFromTime) / speedRate;
            if (endTime - startTime < highlightDuration) {
                highlightToTime = (long) Math.floor(highlightFromTime + ((endTime - startTime) * speedRate));
            }

            pictureSegmentObj.addProperty("fromTime", highlightFromTime);
            pictureSegmentObj.addProperty("toTime", highlightToTime);

            // segmentStartTime and segmentEndTime keep the full refer range, while fromTime and
            // toTime above carry the possibly clamped highlight span.
            pictureSegmentObj.addProperty("segmentStartTime", Long.valueOf(String.valueOf(segmentInfo.get("gmt_refer_start"))));
            pictureSegmentObj.addProperty("segmentEndTime", Long.valueOf(String.valueOf(segmentInfo.get("gmt_refer_end"))));

            //从几分几秒开始
            pictureSegmentObj.addProperty("startTime", startTime);
//            到几分几秒结束
            pictureSegmentObj.addProperty("endTime",endTime);

//            追溯ID
            pictureSegmentObj.addProperty("traceInfo", String.valueOf(pitInfo.get("traceInfo")));
            // String.valueOf writes the text "null" when a pit has no traceInfo or join key.
            pictureSegmentObj.addProperty("oralVideoJoinKey", String.valueOf(pitInfo.get("oralVideoJoinKey")));

            // Colour defaults are a temperature of 6550 and zero for every other adjustment, the
            // same defaults the oral-segment builder uses.
            pictureSegmentObj.addProperty("temperature", parseSegmentDoubleField(segmentInfo, "temperature", 6550));
            pictureSegmentObj.addProperty("hue", parseSegmentDoubleField(segmentInfo, "hue", 0));
            pictureSegmentObj.addProperty("saturation", parseSegmentDoubleField(segmentInfo, "saturation", 0));
            pictureSegmentObj.addProperty("brightness", parseSegmentDoubleField(segmentInfo, "brightness", 0));
            pictureSegmentObj.addProperty("contrast", parseSegmentDoubleField(segmentInfo, "contrast", 0));
            pictureSegmentObj.addProperty("highlight", parseSegmentDoubleField(segmentInfo, "highlight", 0));
            pictureSegmentObj.addProperty("shadow", parseSegmentDoubleField(segmentInfo, "shadow", 0));
            pictureSegmentObj.addProperty("sharpen", parseSegmentDoubleField(segmentInfo, "sharpen", 0));
            pictureSegmentObj.addProperty("fade", parseSegmentDoubleField(segmentInfo, "fade", 0));
            pictureSegmentObj.addProperty("corner", parseSegmentDoubleField(segmentInfo, "corner", 0));

            // 分镜切边字段
            setResizeParams(pictureSegmentObj, segmentInfo);

            // Added after setResizeParams so the cut fields it writes are part of the stored
            // object.
            videoImageSegmentList.add(pictureSegmentObj);

        }
    }

    /**
     * Turns each script sentence flagged isOriginal that has oralMaterialInfo containing a
     * segmentId into one segment in script order; other sentences add nothing. A sentence without
     * an isOriginal primitive throws before the try block is reached.
     */
    private JsonArray generatevideoImageSegmentListFromOralSegment(Optional<JsonArray> script) {
        JsonArray videoImageSegmentList = new JsonArray();
        script.get().forEach(sentence -> {
//                文中素材的！是原声素材Obj
            if (sentence.getAsJsonObject().getAsJsonPrimitive("isOriginal").getAsBoolean() && sentence.getAsJsonObject().has("oralMaterialInfo")) {
                JsonObject oralMaterialInfo = sentence.getAsJsonObject().getAsJsonObject("oralMaterialInfo");

                if (oralMaterialInfo.has("segmentId")) {
                    //组织片段
                    try {
                        JsonObject oralSegmentObj = new JsonObject();
                        // JSON values are copied as they are; missing keys pass null to add, which
                        // Gson stores as JsonNull instead of failing.
                        oralSegmentObj.add("materialId", oralMaterialInfo.get("referId"));
                        oralSegmentObj.add("segmentId", oralMaterialInfo.get("segmentId"));
                        // get returns null only when bgmLevel is absent; an explicit JSON null is
                        // copied, and the default of 1 applies only to an absent key.
                        if (null != oralMaterialInfo.get("bgmLevel")) {
                            oralSegmentObj.add("bgmLevel", oralMaterialInfo.get("bgmLevel"));
                        } else {
                            oralSegmentObj.addProperty("bgmLevel", 1L);
                        }
                        oralSegmentObj.addProperty("format", "Video");

                        //原声替换。 要去掉声音之后的！而不是之前的！
                        if (oralMaterialInfo.has("muteFileUrl") && JsonNull.INSTANCE != oralMaterialInfo.get("muteFileUrl") && oralMaterialInfo.get("muteFileUrl").getAsString().length() > 1) {
                            //说明 找到过去声音的！
                            oralSegmentObj.add("url", oralMaterialInfo.get("muteFileUrl"));
                        } else {
                            // Without a usable muteFileUrl, processUrl is taken even when it is
                            // missing or empty; unlike the picture path there is no original-url
                            // fallback.
                            oralSegmentObj.add("url", oralMaterialInfo.get("processUrl"));
                        }

//                    是原始视频的url
                        oralSegmentObj.add("originalUrl", oralMaterialInfo.get("originalUrl"));
                        oralSegmentObj.add("duration", oralMaterialInfo.get("duration"));
                        oralSegmentObj.add("width", oralMaterialInfo.get("segmentWidth"));
                        oralSegmentObj.add("height", oralMaterialInfo.get("segmentHeight"));

                        // startTime and endTime place the segment on the output timeline, fromTime
                        // and toTime pick the picture span from the source, and audioStart and
                        // audioEnd pick the source audio span.
                        oralSegmentObj.add("startTime", oralMaterialInfo.get("rawAudioStart"));
                        oralSegmentObj.add("endTime", oralMaterialInfo.get("rawAudioEnd"));
                        oralSegmentObj.add("fromTime", oralMaterialInfo.get("gmtPictureInterceptStart"));
                        oralSegmentObj.add("toTime", oralMaterialInfo.get("gmtPictureInterceptEnd"));

                        oralSegmentObj.add("segmentStartTime", oralMaterialInfo.get("gmtPictureInterceptStart"));
                        oralSegmentObj.add("segmentEndTime", oralMaterialInfo.get("gmtPictureInterceptEnd"));

                        oralSegmentObj.add("audioStart", oralMaterialInfo.get("gmtOralInterceptStart"));
                        oralSegmentObj.add("audioEnd", oralMaterialInfo.get("gmtOralInterceptEnd"));

                        oralSegmentObj.add("segmentType", oralMaterialInfo.get("segmentType"));

                        oralSegmentObj.add("coverImgPath", oralMaterialInfo.get("segmentCoverImgPath"));

                        //判断是否要切边
                        if (null != oralMaterialInfo.get("needCut") && oralMaterialInfo.getAsJsonPrimitive("needCut").getAsBoolean()) {
                            oralSegmentObj.add("needCut", oralMaterialInfo.get("needCut"));
                            oralSegmentObj.add("haveSubtitle", oralMaterialInfo.get("haveSubtitle"));
                            oralSegmentObj.add("leftCeilingX", oralMaterialInfo.get("leftCeilingX"));
                            oralSegmentObj.add("leftCeilingY", oralMaterialInfo.get("leftCeilingY"));
                            oralSegmentObj.add("rightFloorX", oralMaterialInfo.get("rightFloorX"));
                            oralSegmentObj.add("rightFloorY", oralMaterialInfo.get("rightFloorY"));
                            oralSegmentObj.add("segmentHeight", oralMaterialInfo.get("segmentHeight"));
                            oralSegmentObj.add("segmentWidth", oralMaterialInfo.get("segmentWidth"));
                            oralSegmentObj.add("zoomHeight", oralMaterialInfo.get("zoomHeight"));
                            oralSegmentObj.add("zoomWidth", oralMaterialInfo.get("zoomWidth"));

                        } else {
                            oralSegmentObj.addProperty("needCut", false);
                        }
                        // oralVideoJoinKey is copied as it stands, null included.
                        oralSegmentObj.add("oralVideoJoinKey", oralMaterialInfo.get("oralVideoJoinKey"));

                        // 调色参数，缺失时使用默认值
                        oralSegmentObj.addProperty("temperature", parseJsonSegmentDoubleField(oralMaterialInfo, "temperature", 6550));
                        oralSegmentObj.addProperty("hue", parseJsonSegmentDoubleField(oralMaterialInfo, "hue", 0));
                        oralSegmentObj.addProperty("saturation", parseJsonSegmentDoubleField(oralMaterialInfo, "saturation", 0));
                        oralSegmentObj.addProperty("brightness", parseJsonSegmentDoubleField(oralMaterialInfo, "brightness", 0));
                        oralSegmentObj.addProperty("contrast", parseJsonSegmentDoubleField(oralMaterialInfo, "contrast", 0));
                        oralSegmentObj.addProperty("highlight", parseJsonSegmentDoubleField(oralMaterialInfo, "highlight", 0));
                        oralSegmentObj.addProperty("shadow", parseJsonSegmentDoubleField(oralMaterialInfo, "shadow", 0));
                        oralSegmentObj.addProperty("sharpen", parseJsonSegmentDoubleField(oralMaterialInfo, "sharpen", 0));
                        oralSegmentObj.addProperty("fade", parseJsonSegmentDoubleField(oralMaterialInfo, "fade", 0));
                        oralSegmentObj.addProperty("corner", parseJsonSegmentDoubleField(oralMaterialInfo, "corner", 0));

                        // Only fully built segments are added, because a field error throws before
                        // this line.
                        videoImageSegmentList.add(oralSegmentObj);

                    } catch (Exception e) {
                        log.error("VideoProtocolDraftGenerator: videoImageSegmentList field extract failed!:");
                        e.printStackTrace();

                        throw new BizException(ResultStatusEnum.FAIL.getCode(), "VideoProtocolDraftGenerator: videoImageSegmentList field extract failed!");
                    }

                }
            }
        });
        return videoImageSegmentList;
    }


    /**
     * 设置分镜裁剪参数
     * 默认不需要裁剪
     */
    private void setResizeParams(JsonObject footage, Map<String, Object> segmentEsMap) {
        // needCut starts false and stays false unless all four keys are present, scoreString is
        // non-null and has at least eight comma-separated fields; a later addProperty with the
        // same name replaces the earlier value.
        footage.addProperty("needCut", false);
        if (!segmentEsMap.containsKey("segment_width")
                || !segmentEsMap.containsKey("segment_height")
                || !segmentEsMap.containsKey("have_subtitle")
                || !segmentEsMap.containsKey("scoreString")) {
            return;
        }
        if (null == segmentEsMap.get("scoreString")) {
            return;
        }
        // Field 0 is not used; fields 1 and 2 are zoom width and height, 3 to 6 the two corner
        // points, and field 7 is compared with a fixed phrase. For example a scoreString whose
        // fields 1 to 6 are 640,360,0,10,640,350 gives zoom 640 by 360 and corners (0,10) and
        // (640,350).
        String cutParam = segmentEsMap.get("scoreString").toString();
        String[] splitedCutParam = cutParam.split(",");
        if (splitedCutParam.length < 8) {
            return;
        }
        //表示需要剪切
        footage.addProperty("needCut", true);
        // have_subtitle must hold a Boolean object; a null or other type throws here after needCut
        // has already been set to true.
        footage.addProperty("haveSubtitle", ((Boolean) segmentEsMap.get("have_subtitle")).booleanValue());
        footage.addProperty("segmentWidth", Long.valueOf(String.valueOf(segmentEsMap.get("segment_width"))));
        footage.addProperty("segmentHeight", Long.valueOf(String.valueOf(segmentEsMap.get("segment_height"))));
        // Each cut field must be integer text, or Integer.valueOf throws NumberFormatException.
        footage.addProperty("zoomWidth", Integer.valueOf(splitedCutParam[1]));
        footage.addProperty("zoomHeight", Integer.valueOf(splitedCutParam[2]));
        footage.addProperty("leftCeilingX", Integer.valueOf(splitedCutParam[3]));
        footage.addProperty("leftCeilingY", Integer.valueOf(splitedCutParam[4]));
        footage.addProperty("rightFloorX", Integer.valueOf(splitedCutParam[5]));
        footage.addProperty("rightFloorY", Integer.valueOf(splitedCutParam[6]));
        // The raw scoreString is kept alongside the parsed fields.
        footage.addProperty("cutParam", cutParam);
        // When field 7 matches this phrase needCut goes back to false, but the parsed cut fields
        // written above stay on the object.
        if ("original segment result".equals(splitedCutParam[7])){
            footage.addProperty("needCut", false);
        }
    }

}
