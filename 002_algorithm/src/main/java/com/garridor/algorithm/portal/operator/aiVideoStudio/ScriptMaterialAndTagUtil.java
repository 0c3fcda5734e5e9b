/*
 * Turns a list of tagged media materials into a timed list of video clips and pictures that cover
 * a script's subtitles. extractMaterial builds the candidates and two kinds of map: tag key to id
 * list, and id to candidate object. filterBadMaterial may prune these maps, and
 * recommendResourceSegmentList then reads them. The recommendation walks subtitles in merged
 * spans. It prefers a video segment whose tags and length fit, then a tagged or fallback picture,
 * then a reused picture, and finally a default picture. Each chosen id is removed from copies of
 * the tag maps so it is not placed twice in one call.
 */
package com.garridor.algorithm.portal.operator.aiVideoStudio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.garridor.algorithm.recommend.common.base.enums.ResultStatusEnum;
import com.garridor.algorithm.recommend.common.util.ErrorMessageUtil;
import com.garridor.algorithm.util.JsonUtils;
import com.garridor.common.util.AssertsUtil;
import com.garridor.common.util.exception.BizException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 脚本筛选出的标签关联的素材
 */
public class ScriptMaterialAndTagUtil {
    private final static Logger log = LoggerFactory.getLogger(ScriptMaterialAndTagUtil.class);

    /**
     * Tag key appended to every material's tag list, so each candidate is also indexed under it.
     * The fill methods use this key as the fallback pool when none of a sentence's own tags has a
     * fitting candidate.
     */
    public static String WHATEVER = "WHATEVER";

    /**
     * Key on each candidate for the deduplicated union of its tagIds and quality-label
     * attrValueIds, built by collectLabel and read by filterBadMaterial.
     */
    public static String RANK_LABEL_LIST = "rankLabelIdList";

    /**
     * Key for the score from calcScore4OneObj: ratio closeness plus quality-label points plus
     * noise. Selection uses it as the base weight for pictures and as the first term of a video
     * segment's weight.
     */
    public static String WH_RATIO_SCORE = "whRatioScore";
    public static String AMENDMENT_WH_RATIO_SCORE = "amendmentWhRatioScore";

    /**
     * Image placed by fillWithDefault, declared there as 800x800, when a sentence can get no
     * picture at all.
     */
    private static String defaultPictureOssPath = "https://assets.example/ProdResourceDoNotDelete/default.jpeg";

    /**
     * One generator shared by scoring and selection, so two runs on the same input can pick
     * different resources.
     */
    private static Random random = new Random();

    /**
     * Fills the four caller-supplied maps and returns nothing. Key maps send a tag string to a
     * list of Long ids, and object maps send a Long id to its candidate JSON. Video segments are
     * keyed by their segmentId and pictures by resourceId. Both Optionals are read with get(), so
     * an empty one throws inside the try and ends as BAD_REQUEST.
     */
    public static void extractMaterial(Optional<JsonPrimitive> widthHeightRatio, Optional<JsonArray> materialListJP, Long videoHeight, Long videoWidth, Double whRatio, Map<Long, Long> imageQualityLabels2ScoreMap, Map<Object, List> candidateSegmentKey2IDMap, Map<Object, JsonObject> candidateSegmentID2ObjMap, Map<Object, List> candidatePictureKey2IDMap, Map<Object, JsonObject> candidatePictureID2ObjMap) {
        // Any parse failure, such as a missing required field, a wrong JSON type or an empty
        // Optional, is logged and rethrown as a BAD_REQUEST BizException. The maps may already be
        // partly filled when this happens.
        try {
            JsonArray materialList = materialListJP.get();
            for (JsonElement materialElement : materialList) {
                JsonObject oneMaterial = materialElement.getAsJsonObject();
                // These five fields are required. getAsJsonPrimitive returns null for a missing
                // field, so the chained call throws and the catch below turns that into
                // BAD_REQUEST.
                Long resourceId = oneMaterial.getAsJsonPrimitive("resourceId").getAsLong();
                String type = oneMaterial.getAsJsonPrimitive("type").getAsString();
                String url = oneMaterial.getAsJsonPrimitive("url").getAsString();
                Long width = oneMaterial.getAsJsonPrimitive("width").getAsLong();
                Long height = oneMaterial.getAsJsonPrimitive("height").getAsLong();

                // Material-level tags are the raw tagNames plus composite keys built from tagList.
                // For example, an entry {goodsId 7, attrId 3, attrValueId 9, attrValueDescId 2}
                // yields both "7_3_9" and "7_3_9_2".
                JsonArray tagNames = new JsonArray();
                if (checkJsonExists(oneMaterial, "tagNames", JsonArray.class)) {
                    oneMaterial.getAsJsonArray("tagNames").forEach(tag -> {
                        tagNames.add(tag);
                    });
                }
                if (checkJsonExists(oneMaterial, "tagList", JsonArray.class)) {
                    oneMaterial.getAsJsonArray("tagList").forEach(tagObj -> {
                        getGoodsAttrsValueTag(tagObj.getAsJsonObject()).ifPresent(
                                tagStr -> tagNames.add(tagStr)
                        );
                        getGoodsAttrsValueDescTag(tagObj.getAsJsonObject()).ifPresent(
                                tagStr -> tagNames.add(tagStr)
                        );
                    });
                }
                // Added last, so every segment or picture of this material can also be reached
                // through the fallback key.
                tagNames.add(WHATEVER);

                // Only the exact type "Video" is split into segments. Every other type becomes a
                // single picture candidate.
                if (StringUtils.equals("Video", type)) {
                    JsonArray segmentation = oneMaterial.getAsJsonArray("segmentation");
                    Long duration = oneMaterial.getAsJsonPrimitive("duration").getAsLong();

                    // A video with no segmentation array, or an empty one, adds no candidates.
                    if (null == segmentation || segmentation.isEmpty()) {
                        continue;
                    }
                    for (JsonElement rawSegment : segmentation) {
                        // widthHeightRatio must be present for any video that has segments, or
                        // get() throws and the call fails with BAD_REQUEST.
                        JsonObject segment = extractSegment(widthHeightRatio.get().getAsString(), videoHeight, videoWidth, whRatio, resourceId, type, url, width, height, duration, rawSegment, imageQualityLabels2ScoreMap);

                        // Each segment is indexed under all material-level tags, including the
                        // fallback key, and then under its own tagNames and tagList keys. A tag
                        // found at both levels puts the same id into that list twice. Weighted
                        // selection collapses such duplicates into one map entry, and removeAll
                        // deletes every copy.
                        for (JsonElement e : tagNames) {
                            // getAsString requires each tag to be a JSON primitive. An array or
                            // object here throws and becomes BAD_REQUEST.
                            addOrNew(candidateSegmentKey2IDMap, e.getAsString(), rawSegment.getAsJsonObject().getAsJsonPrimitive("segmentId").getAsLong());
                        }
                        if (checkJsonExists(rawSegment.getAsJsonObject(), "tagNames", JsonArray.class)) {
                            rawSegment.getAsJsonObject().getAsJsonArray("tagNames").forEach(
                                    tag -> addOrNew(candidateSegmentKey2IDMap, tag.getAsString(), rawSegment.getAsJsonObject().getAsJsonPrimitive("segmentId").getAsLong())
                            );
                        }
                        if (checkJsonExists(rawSegment.getAsJsonObject(), "tagList", JsonArray.class)) {
                            // Keys built from a segment's own tagList apply to that segment only,
                            // not to its sibling segments.
                            JsonArray tagNames4OneSegment = new JsonArray();
                            rawSegment.getAsJsonObject().getAsJsonArray("tagList").forEach(tagObj -> {
                                getGoodsAttrsValueTag(tagObj.getAsJsonObject()).ifPresent(
                                        tagStr -> tagNames4OneSegment.add(tagStr)
                                );
                                getGoodsAttrsValueDescTag(tagObj.getAsJsonObject()).ifPresent(
                                        tagStr -> tagNames4OneSegment.add(tagStr)
                                );
                            });

                            for (JsonElement e : tagNames4OneSegment) {
                                addOrNew(candidateSegmentKey2IDMap, e.getAsString(), rawSegment.getAsJsonObject().getAsJsonPrimitive("segmentId").getAsLong());
                            }
                        }

                        // The map key is the Long segmentId, but extractSegment stores segmentId
                        // in the object as a String, so lookups must use the Long. A repeated
                        // segmentId overwrites the earlier object while its key-list entries
                        // accumulate.
                        candidateSegmentID2ObjMap.put(rawSegment.getAsJsonObject().getAsJsonPrimitive("segmentId").getAsLong(), segment);
                    }
                } else {
                    // resourceId and materialId are stored as strings, while the map key stays a
                    // Long.
                    JsonObject picture = new JsonObject();

                    picture.addProperty("resourceId", resourceId.toString());
                    picture.addProperty("materialId", resourceId.toString());
                    picture.addProperty("format", type);
                    picture.addProperty("url", url);
                    picture.addProperty("width", width);
                    picture.addProperty("height", height);
                    // Crop box is [left, top, right, bottom] over the full frame, here [0, 0,
                    // width, height].
                    JsonArray cutParameter = new JsonArray();
                    cutParameter.add(0L);
                    cutParameter.add(0L);
                    cutParameter.add(width);
                    cutParameter.add(height);
                    picture.add("cutParameter", cutParameter);

                    if (checkJsonExists(oneMaterial, "imageQualityLabels", JsonArray.class)) {
                        picture.add("imageQualityLabels", oneMaterial.get("imageQualityLabels"));
                    }
                    if (checkJsonExists(oneMaterial.getAsJsonObject(), "tagIds", JsonArray.class)) {
                        picture.add("tagIds", oneMaterial.getAsJsonObject().get("tagIds"));
                    }
                    // Must run after tagIds and imageQualityLabels are copied onto the picture,
                    // because collectLabel reads them from the picture object, not from the
                    // material.
                    picture.add(RANK_LABEL_LIST, JsonUtils.toJsonTree(collectLabel(picture)));

                    // Example: with whRatio 0.5625 and a 1080x1920 picture the ratio part is 10. A
                    // 1920x1080 picture gives (0.5625/1.778)^2*10, about 1.0. Matching
                    // quality-label points and up to 1 of noise are added to either.
                    Double s = calcScore4OneObj(whRatio, imageQualityLabels2ScoreMap, picture);
                    picture.addProperty(WH_RATIO_SCORE, s);
                    picture.addProperty(AMENDMENT_WH_RATIO_SCORE, s);//默認和whratio一樣

                    // Pictures are indexed only by material-level tags, because they have no
                    // segment level.
                    for (JsonElement e : tagNames) {
                        addOrNew(candidatePictureKey2IDMap, e.getAsString(), resourceId);
                    }
                    candidatePictureID2ObjMap.put(resourceId, picture);
                }
            }
        } catch (Exception e) {
            log.error(ErrorMessageUtil.buildErrorMessage(e));
            throw new BizException(ResultStatusEnum.BAD_REQUEST);
        }

        AssertsUtil.isTrue(candidateSegmentKey2IDMap.isEmpty() && candidatePictureKey2IDMap.isEmpty(), ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg() + "Video segment and picture empty!");
    }

    /**
     * Finds every candidate whose label list contains any of badLabelIds. It removes those
     * candidates from both the object maps and the key maps, but only when more than three
     * candidates would remain overall. This is all or nothing: either every flagged candidate goes
     * or none does. The caller's maps are modified in place.
     */
    public static void filterBadMaterial(Map<Object, List> candidateSegmentKey2IDMap, Map<Object, JsonObject> candidateSegmentID2ObjMap, Map<Object, List> candidatePictureKey2IDMap, Map<Object, JsonObject> candidatePictureID2ObjMap, List<Long> badLabelIds) {
        Set<Long> badLabelAppearsSegmentIds = new HashSet<>();
        Set<Long> badLabelAppearsPictureIds = new HashSet<>();
        candidateSegmentID2ObjMap.entrySet().forEach(ent -> {
            if (checkJsonExists(ent.getValue().getAsJsonObject(), RANK_LABEL_LIST, JsonArray.class))
                ent.getValue().getAsJsonObject().getAsJsonArray(RANK_LABEL_LIST).forEach(
                        label -> {
                            if (badLabelIds.contains(label.getAsLong())) {
                                // The cast relies on the keys that extractMaterial puts in: Long
                                // segment ids and Long resource ids.
                                badLabelAppearsSegmentIds.add((Long) ent.getKey());
                            }
                        }
                );
        });
        candidatePictureID2ObjMap.entrySet().forEach(ent -> {
            if (checkJsonExists(ent.getValue().getAsJsonObject(), RANK_LABEL_LIST, JsonArray.class))
                ent.getValue().getAsJsonObject().getAsJsonArray(RANK_LABEL_LIST).forEach(
                        label -> {
                            if (badLabelIds.contains(label.getAsLong())) {
                                badLabelAppearsPictureIds.add((Long) ent.getKey());
                            }
                        }
                );
        });


        // A candidate with several bad labels is counted once because the id sets dedupe. Example:
        // 5 segments and 1 picture with 2 flagged gives 6-2=4, which is above 3, so both are
        // removed. With 3 flagged, 6-3=3 is not above 3, so nothing is removed.
        if (3 < candidateSegmentID2ObjMap.size() + candidatePictureID2ObjMap.size() - badLabelAppearsSegmentIds.size() - badLabelAppearsPictureIds.size()) {
            //大于三个资源时候再过滤掉过滤
            badLabelAppearsSegmentIds.forEach(id -> {
                candidateSegmentID2ObjMap.remove(id);
                // removeAll also deletes any tag key whose list becomes empty, including the
                // fallback key, so later lookups see that tag as having no candidates.
                removeAll(candidateSegmentKey2IDMap, id);
            });
            badLabelAppearsPictureIds.forEach(id -> {
                candidatePictureID2ObjMap.remove(id);
                removeAll(candidatePictureKey2IDMap, id);
            });
        }
    }

    /**
     * Returns the union of the numeric tagIds and the attrValueId of each quality label,
     * deduplicated through a HashSet, so the list order is not defined. Label entries without an
     * attrValueId primitive are skipped.
     */
    private static List<Long> collectLabel(JsonObject resourceObject) {
        Set<Long> result = new HashSet<>();
        if (checkJsonExists(resourceObject, "tagIds", JsonArray.class))
            resourceObject.getAsJsonArray("tagIds").forEach(tagObj -> {
                result.add(tagObj.getAsLong());
            });
        if (checkJsonExists(resourceObject, "imageQualityLabels", JsonArray.class))
            resourceObject.getAsJsonArray("imageQualityLabels").forEach(labelObj -> {
                if (checkJsonExists(labelObj.getAsJsonObject(), "attrValueId", JsonPrimitive.class)) {
                    result.add(labelObj.getAsJsonObject().getAsJsonPrimitive("attrValueId").getAsLong());
                }
            });

        return new ArrayList<>(result);
    }

    /**
     * Score = 10 * r^2 + sum of mapped label points + uniform noise in [0,1). Here r =
     * min(obj/target, target/obj) over width/height ratios, so the ratio part lies in (0, 10]. A
     * label listed twice is counted twice. The AtomicReference only lets the lambdas add to a
     * local total. A zero height with positive width makes the object ratio infinite and the ratio
     * part 0.
     */
    private static Double calcScore4OneObj(Double whRatio, Map<Long, Long> imageQualityLabels2ScoreMap, JsonObject resourceObject) {
        AtomicReference<Double> result = new AtomicReference<>(0.);
        if (checkJsonExists(resourceObject, "width", JsonPrimitive.class) && checkJsonExists(resourceObject, "height", JsonPrimitive.class)) {

            Double objWHRatio = resourceObject.getAsJsonPrimitive("width").getAsDouble() / resourceObject.getAsJsonPrimitive("height").getAsDouble();
            Double diffRatio = objWHRatio > whRatio ? (whRatio / objWHRatio) : (objWHRatio / whRatio);

            result.updateAndGet(v -> v + diffRatio * diffRatio * 10);
        }
        if (!imageQualityLabels2ScoreMap.isEmpty() && checkJsonExists(resourceObject, "imageQualityLabels", JsonArray.class)) {
            resourceObject.getAsJsonArray("imageQualityLabels").forEach(labelObj -> {
                if (checkJsonExists(labelObj.getAsJsonObject(), "attrValueId", JsonPrimitive.class)
                        && imageQualityLabels2ScoreMap.containsKey(labelObj.getAsJsonObject().getAsJsonPrimitive("attrValueId").getAsLong())) {
                    result.updateAndGet(v -> v + imageQualityLabels2ScoreMap.get(labelObj.getAsJsonObject().getAsJsonPrimitive("attrValueId").getAsLong()));
                }
            });
        }

        result.updateAndGet(v -> v + random.nextDouble());

        return result.get();
    }

    /**
     * Builds the output timeline for oralSubtitleList. It first copies each key-map list, so ids
     * consumed during this call are removed only from the copies while the caller's maps stay
     * intact. The object maps are shared but only read; chosen entries are deep-copied before
     * placement. Ids in usedResourceIdList are removed from both pools up front. Used picture ids
     * are also remembered so that reuse counting can start from them once the picture pool runs
     * dry.
     */
    public static JsonArray recommendResourceSegmentList(Map<Object, List> candidateSegmentKey2IDMap, Map<Object, JsonObject> candidateSegmentID2ObjMap, Map<Object, List> candidatePictureKey2IDMap, Map<Object, JsonObject> candidatePictureID2ObjMap, JsonArray oralSubtitleList, Boolean maxOnly, JsonArray usedResourceIdList) {
        JsonArray videoImageSegmentList = new JsonArray();

        Map<Object, List> candidateSegmentKey2IDMapTmp = new HashMap<>();
        candidateSegmentKey2IDMap.entrySet().forEach(ent -> {
            List idList = new ArrayList();
            idList.addAll(ent.getValue());
            candidateSegmentKey2IDMapTmp.put(ent.getKey(), idList);
        });
        Map<Object, List> candidatePictureKey2IDMapTmp = new HashMap<>();
        candidatePictureKey2IDMap.entrySet().forEach(ent -> {
            List idList = new ArrayList();
            idList.addAll(ent.getValue());
            candidatePictureKey2IDMapTmp.put(ent.getKey(), idList);
        });
        JsonArray usedPictureIdList = new JsonArray();
        // Each used id is removed from both copied pools whatever its type, because segment and
        // picture ids are looked up in both.
        if (!usedResourceIdList.isEmpty()) {
            usedResourceIdList.forEach(id -> {
                Long itemId = id.getAsJsonPrimitive().getAsLong();
                removeAll(candidateSegmentKey2IDMapTmp, itemId);
                removeAll(candidatePictureKey2IDMapTmp, itemId);
                // Only ids that are known pictures are recorded. fillSentenceWithPic counts these
                // as earlier uses when it has to reuse a picture.
                if (candidatePictureID2ObjMap.containsKey(itemId)) {
                    usedPictureIdList.add(itemId);
                }
            });
        }

        // Writes priority and segmentTags into the caller's oralSubtitleList in place, replacing
        // any earlier segmentTags, and copies segmentTags onto each sentence's subtitles, which
        // are what the matching below works on.
        setSegmentTagInSentences(oralSubtitleList);

        // Sentences are processed in their given order. The priority written above is stored on
        // them but not used to reorder them here.
        JsonArray oralSubtitleListPrioritySorted = oralSubtitleList;

        for (JsonElement oralSubtitle : oralSubtitleListPrioritySorted) {
            JsonArray subtitleList = oralSubtitle.getAsJsonObject().getAsJsonArray("subtitles");
            // The index always moves forward, because consumedSentenceCount starts at 1 and only
            // grows, so the loop ends. A sentence with an empty subtitles array adds nothing.
            for (int startIndex = 0; startIndex < subtitleList.size(); ) {
                LinkedHashMap<Long, JsonObject> subsentenceMergeResult = getSubtitlesMergeResult(startIndex, subtitleList);
                // Every call appends at least one entry to the output: a video segment, a picture
                // or the default picture.
                Integer consumedSentenceCount = fillMergeResult(videoImageSegmentList, subsentenceMergeResult, candidateSegmentID2ObjMap, candidatePictureID2ObjMap, candidateSegmentKey2IDMapTmp, candidatePictureKey2IDMapTmp, maxOnly, usedPictureIdList);
                startIndex += consumedSentenceCount;
            }
        }

        return videoImageSegmentList;
    }

    /**
     * Tries the candidate spans from longest to shortest and returns the consumedSentenceCount of
     * the first span that gets a video segment. Example: spans keyed {1500, 4200, 7000} are tried
     * as 7000, 4200, 1500. If the video pool is empty or no span fits a segment, the shortest span
     * gets a picture instead.
     */
    private static Integer fillMergeResult(JsonArray videoImageSegmentList, Map<Long, JsonObject> sentenceMergeResult, Map<Object, JsonObject> candidateSegmentID2ObjMap, Map<Object, JsonObject> candidatePictureID2ObjMap, Map<Object, List> candidateSegmentKey2IDMapTmp, Map<Object, List> candidatePictureKey2IDMapTmp, Boolean maxOnly, JsonArray usedPictureIdList) {
        List<Long> durationList = new ArrayList<>(sentenceMergeResult.keySet());
        durationList.sort(Comparator.reverseOrder());
        if (!candidateSegmentKey2IDMapTmp.isEmpty()) {
            for (Long duration : durationList) {
                if (fillSentenceWithVideo(videoImageSegmentList, sentenceMergeResult.get(duration), candidateSegmentID2ObjMap, candidateSegmentKey2IDMapTmp, maxOnly)) {
                    return sentenceMergeResult.get(duration).get("consumedSentenceCount").getAsInt();
                }
            }
        }

        // The list is never empty, because getSubtitlesMergeResult always keeps at least one span.
        // Its last element after the descending sort is the shortest span.
        JsonObject sentence = sentenceMergeResult.get(durationList.get(durationList.size() - 1));

        // This call always appends exactly one entry, so the shortest span is always consumed.
        fillSentenceWithPic(videoImageSegmentList, sentence, candidatePictureID2ObjMap, candidatePictureKey2IDMapTmp, maxOnly, usedPictureIdList);

        return sentence.get("consumedSentenceCount").getAsInt();
    }


    /**
     * Weights each segment under any of the sentence's tags as whRatioScore plus
     * calcDurationScore, skipping segments whose duration window rejects the sentence. Only when
     * none qualifies does it try the fallback pool, under the same duration rule. The chosen
     * segment is consumed from every tag list, deep-copied, and pinned to the sentence's audio
     * start and end. Returns false, having appended nothing, when no segment fits.
     */
    public static Boolean fillSentenceWithVideo(JsonArray videoImageSegmentList, JsonObject sentence, Map<Object, JsonObject> candidateSegmentID2ObjMap, Map<Object, List> candidateSegmentKey2IDMapTmp, Boolean maxOnly) {
        Map<Long, Double> candidateId2Score = new HashMap<>();
        if (checkJsonExists(sentence, "segmentTags", JsonArray.class) && !sentence.getAsJsonArray("segmentTags").isEmpty()) {
            sentence.getAsJsonArray("segmentTags").forEach(tag -> {
                List segmentIdList1 = candidateSegmentKey2IDMapTmp.get(tag.getAsString());
                if (null != segmentIdList1 && !segmentIdList1.isEmpty()) {
                    segmentIdList1.forEach(segmentId1 -> {
                        // Every id in the copied key maps has an object, because extractMaterial
                        // fills both maps together and filterBadMaterial and removeAll remove from
                        // both.
                        Double whRatioScore = candidateSegmentID2ObjMap.get(segmentId1).get(WH_RATIO_SCORE).getAsDouble();
                        Double durationScore = calcDurationScore(sentence, candidateSegmentID2ObjMap.get(segmentId1));
                        if (null != durationScore) {
                            // 置信度
                            candidateId2Score.put((Long)segmentId1, (whRatioScore + durationScore));
                        }
                    });
                }
            });
        }
        // The fallback pool is consulted only when no tagged segment passed. A candidate found in
        // several tag lists is scored once, since the map keeps one entry per id.
        if (candidateId2Score.isEmpty() && (null != candidateSegmentKey2IDMapTmp.get(WHATEVER)) && !candidateSegmentKey2IDMapTmp.get(WHATEVER).isEmpty()) {
            List segmentIdList = candidateSegmentKey2IDMapTmp.get(WHATEVER);
            if (null != segmentIdList && !segmentIdList.isEmpty()) {
                segmentIdList.forEach(segmentId1 -> {
                    Double whRatioScore = candidateSegmentID2ObjMap.get(segmentId1).get(WH_RATIO_SCORE).getAsDouble();
                    Double durationScore = calcDurationScore(sentence, candidateSegmentID2ObjMap.get(segmentId1));
                    if (null != durationScore) {
                        // 置信度
                        candidateId2Score.put((Long)segmentId1, (whRatioScore + durationScore));
                    }
                });
            }
        }
        if (!candidateId2Score.isEmpty()) {
            // With maxOnly the highest weight wins; otherwise the pick is weighted random.
            Long segmentId = selectRandom(candidateId2Score, maxOnly);
            // Removing the id from every tag list prevents the same segment from being placed
            // again later in this call.
            removeAll(candidateSegmentKey2IDMapTmp, segmentId);
            JsonObject chosen = candidateSegmentID2ObjMap.get(segmentId).deepCopy();

            chosen.add("startTime", sentence.get("raw_audio_start"));
            chosen.add("endTime", sentence.get("raw_audio_end"));
            // A segment longer than the sentence is trimmed from its own fromTime. Example:
            // fromTime 2000, duration 6000, sentence 5000 gives toTime 7000 and duration 5000. A
            // shorter segment keeps its length and still spans the sentence's audio times.
            if (chosen.get("duration").getAsLong() > sentence.get("duration").getAsLong()) {
                chosen.addProperty("toTime", chosen.get("fromTime").getAsLong() + sentence.get("duration").getAsLong());
                chosen.add("duration", sentence.get("duration"));
            }
            videoImageSegmentList.add(chosen);
            return true;
        }
        return false;
    }

    /**
     * Requires the durationRange1/2 arrays that extractSegment adds, so it applies to video
     * segments only. For a 6000 ms segment, range1 is (5000, 7500) and scores 10. Range2 is (60,
     * 5000) and scores 5*p/d; for example, a 3000 ms sentence scores 2.5. Bounds are exclusive, so
     * exactly 5000 and anything at or beyond 7500 return null, which callers treat as unusable.
     */
    public static Double calcDurationScore(JsonObject sentence, JsonObject segment) {
        JsonArray durationRange1 = segment.getAsJsonArray("durationRange1");
        JsonArray durationRange2 = segment.getAsJsonArray("durationRange2");
        Double segmentDuration = segment.get("duration").getAsDouble();
        Double pitDuration = sentence.get("duration").getAsDouble();
        if (durationRange1.get(0).getAsDouble() < pitDuration && pitDuration < durationRange1.get(1).getAsDouble()) {
            return 10.;
        } else if (durationRange2.get(0).getAsDouble() < pitDuration && pitDuration < durationRange2.get(1).getAsDouble()) {
            // Since p stays below d/1.2 here, this score is always under 5/1.2, about 4.17, so any
            // range1 match outranks it on duration.
            return 5 * pitDuration / segmentDuration;
        } else {
            return null;
        }
    }

    /**
     * Picture candidates are weighted by whRatioScore alone, under the sentence's tags first and
     * the fallback key second. The chosen picture is consumed and placed from 0 for the sentence's
     * duration. When no candidate remains, it reuses a picture based on use counts, and only when
     * no known picture was ever used does it insert the default. Always appends exactly one entry
     * and returns true.
     */
    private static Boolean fillSentenceWithPic(JsonArray videoImageSegmentList, JsonObject sentence, Map<Object, JsonObject> candidatePictureID2ObjMap, Map<Object, List> candidatePictureKey2IDMapTmp, Boolean maxOnly, JsonArray usedPictureIdList) {
        Map<Long, Double> candidateId2Score = new HashMap<>();
        if (checkJsonExists(sentence, "segmentTags", JsonArray.class) && !sentence.getAsJsonArray("segmentTags").isEmpty()) {
            sentence.getAsJsonArray("segmentTags").forEach(tag -> {
                List picIdList1 = candidatePictureKey2IDMapTmp.get(tag.getAsString());
                if (null != picIdList1 && !picIdList1.isEmpty()) {
                    picIdList1.forEach(picId -> candidateId2Score.put((Long)picId, candidatePictureID2ObjMap.get(picId).get(WH_RATIO_SCORE).getAsDouble()));
                }
            });
        }
        if (candidateId2Score.isEmpty() && (null != candidatePictureKey2IDMapTmp.get(WHATEVER)) && !candidatePictureKey2IDMapTmp.get(WHATEVER).isEmpty()) {
            List picIdList = candidatePictureKey2IDMapTmp.get(WHATEVER);
            if (null != picIdList && !picIdList.isEmpty()) {
                picIdList.forEach(picId -> candidateId2Score.put((Long)picId, candidatePictureID2ObjMap.get(picId).get(WH_RATIO_SCORE).getAsDouble()));
            }
        }
        if (!candidateId2Score.isEmpty()) {
            Long pictureId = selectRandom(candidateId2Score, maxOnly);
            removeAll(candidatePictureKey2IDMapTmp, pictureId);
            JsonObject chosen = candidatePictureID2ObjMap.get(pictureId).deepCopy();

            chosen.add("startTime", sentence.get("raw_audio_start"));
            chosen.add("endTime", sentence.get("raw_audio_end"));
            chosen.addProperty("fromTime", 0L);
            chosen.add("toTime", sentence.get("duration"));
            chosen.add("duration", sentence.get("duration"));

            videoImageSegmentList.add(chosen);
        } else {
            // Use counts combine the pictures listed as used before this call with the pictures
            // already placed in this call's output. Only ids still present in the picture object
            // map are counted.
            LinkedHashMap<Long, Long> pictureId2UseCount = new LinkedHashMap<>();
            usedPictureIdList.forEach(picId -> {
                if (candidatePictureID2ObjMap.containsKey(picId.getAsLong())) {
                    // String.valueOf gives the element's JSON text, such as 123 for a number,
                    // which Long.valueOf then parses.
                    if (pictureId2UseCount.containsKey(Long.valueOf(String.valueOf(picId)))) {
                        pictureId2UseCount.put(Long.valueOf(String.valueOf(picId)), pictureId2UseCount.get(Long.valueOf(String.valueOf(picId))) + 1);
                    } else {
                        pictureId2UseCount.put(Long.valueOf(String.valueOf(picId)), 1L);
                    }
                }
            });
            // Only output entries whose format is exactly "Picture" are counted. The default
            // picture has resourceId 0, so it counts only if some material also has id 0.
            videoImageSegmentList.forEach(pit -> {
                if (checkJsonExists(pit.getAsJsonObject(), "format", JsonPrimitive.class) && StringUtils.equals("Picture", pit.getAsJsonObject().getAsJsonPrimitive("format").getAsString())) {
                    Long resourceId = pit.getAsJsonObject().getAsJsonPrimitive("resourceId").getAsLong();
                    if (candidatePictureID2ObjMap.containsKey(resourceId)) {
                        if (pictureId2UseCount.containsKey(resourceId)) {
                            pictureId2UseCount.put(resourceId, pictureId2UseCount.get(resourceId) + 1);
                        } else {
                            pictureId2UseCount.put(resourceId, 1L);
                        }
                    }
                }
            });

            // Orders the ids by count, highest first. The sort is stable, so ties keep their
            // first-seen order, and the LinkedHashMap preserves the result.
            LinkedHashMap<Long, Long> sortedMap = pictureId2UseCount.entrySet().stream()
                    .sorted(Map.Entry.<Long, Long>comparingByValue(Comparator.reverseOrder()))
                    .collect(Collectors.toMap(
                            Map.Entry::getKey,
                            Map.Entry::getValue,
                            (e1, e2) -> e1,
                            LinkedHashMap::new
                    ));
            if (!sortedMap.isEmpty()) {
                Long preCnt = 0L;
                Long pictureId = 0L;
                // Takes the first picture, in descending order, whose count is strictly below the
                // top count. If all counts are equal, the first picture is used. Example: {A:3,
                // B:3, C:2, D:1} picks C, and {A:2, B:2} picks A.
                for (Long pictureIdTmp : sortedMap.keySet()) {
                    if (preCnt == 0) {
                        pictureId = pictureIdTmp;
                    }
                    if (pictureId2UseCount.get(pictureIdTmp) < preCnt) {
                        pictureId = pictureIdTmp;
                        break;
                    } else {
                        preCnt = pictureId2UseCount.get(pictureIdTmp);
                    }
                }

                JsonObject chosen = candidatePictureID2ObjMap.get(pictureId).deepCopy();
                chosen.add("startTime", sentence.get("raw_audio_start"));
                chosen.add("endTime", sentence.get("raw_audio_end"));
                chosen.addProperty("fromTime", 0L);
                chosen.add("toTime", sentence.get("duration"));
                chosen.add("duration", sentence.get("duration"));

                videoImageSegmentList.add(chosen);
            } else {
                fillWithDefault(videoImageSegmentList, sentence);
            }
        }
        return true;
    }

    /**
     * Placeholder entry with ids 0, format "Picture", the default image and a full 800x800 crop,
     * timed to cover the whole sentence.
     */
    private static void fillWithDefault(JsonArray videoImageSegmentList, JsonObject sentence) {
        JsonObject chosen = new JsonObject();
        chosen.addProperty("resourceId", 0L);
        chosen.addProperty("materialId", 0L);
        chosen.addProperty("format", "Picture");
        chosen.addProperty("url", defaultPictureOssPath);
        chosen.addProperty("width", 800L);
        chosen.addProperty("height", 800L);
        JsonArray cutParameter = new JsonArray();
        cutParameter.add(0L);
        cutParameter.add(0L);
        cutParameter.add(800L);
        cutParameter.add(800L);
        chosen.add("cutParameter", cutParameter);
        chosen.add("startTime", sentence.get("raw_audio_start"));
        chosen.add("endTime", sentence.get("raw_audio_end"));
        chosen.addProperty("fromTime", 0L);
        chosen.add("toTime", sentence.get("duration"));
        chosen.add("duration", sentence.get("duration"));
        videoImageSegmentList.add(chosen);
    }

    /**
     * Groups subtitles starting at startIndex in two phases. Phase one merges forward within the
     * same sentenceIndex while tags allow. Phase two crosses sentence boundaries, but only if the
     * span began a sentence and phase one stopped exactly at a boundary. Each stop point is
     * recorded as a copy keyed by total duration, so spans with equal durations overwrite one
     * another in this HashMap. tmpMergeSentence is mutated as the running span, so snapshots are
     * taken with deepCopy.
     */
    private static Map<Long, JsonObject> getSubsentenceMergeResult(int startIndex, JsonArray oralSubtitleList) {
        Map<Long, JsonObject> sentenceMergeResult = new HashMap<>();

        JsonObject tmpMergeSentence = oralSubtitleList.get(startIndex).getAsJsonObject().deepCopy();
        tmpMergeSentence.addProperty("consumedSentenceCount", 1L);
        sentenceMergeResult.put(tmpMergeSentence.get("duration").getAsLong(), tmpMergeSentence.deepCopy());
        int mergeTargetIndex = startIndex + 1;
        for (; mergeTargetIndex < oralSubtitleList.size(); mergeTargetIndex++) {
            // With false, a subtitle from a different sentence is refused, so the first phase
            // stops at the first sentence change or tag mismatch.
            if (tryMergeSubsentence(tmpMergeSentence, oralSubtitleList.get(mergeTargetIndex).getAsJsonObject(), false)) {
                sentenceMergeResult.put(tmpMergeSentence.get("duration").getAsLong(), tmpMergeSentence.deepCopy());
            } else {
                break;
            }
        }
        if ((startIndex == 0 || isCrossSentenceBound(startIndex - 1, startIndex, oralSubtitleList))//边界：第一句话 or 后句跨句话边界
                && (mergeTargetIndex < oralSubtitleList.size()
                && isCrossSentenceBound(mergeTargetIndex - 1, mergeTargetIndex, oralSubtitleList)//边界：前句话跨句话边界
                && tryMergeSubsentence(tmpMergeSentence, oralSubtitleList.get(mergeTargetIndex).getAsJsonObject(), true)//跨句话合句
        )) {
            // Skips past the subtitle that was just merged across the boundary.
            mergeTargetIndex++;
            for (; mergeTargetIndex < oralSubtitleList.size(); mergeTargetIndex++) {
                if (tryMergeSubsentence(tmpMergeSentence, oralSubtitleList.get(mergeTargetIndex).getAsJsonObject(), false)) {
                } else if (isCrossSentenceBound(mergeTargetIndex - 1, mergeTargetIndex, oralSubtitleList)) {
                    // Records the span as it stands before each boundary crossing, so every
                    // recorded span other than the last one ends at a sentence end.
                    sentenceMergeResult.put(tmpMergeSentence.get("duration").getAsLong(), tmpMergeSentence.deepCopy());
                    if (tryMergeSubsentence(tmpMergeSentence, oralSubtitleList.get(mergeTargetIndex).getAsJsonObject(), true)) {
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
            // Reaching the end of the list also records the final span.
            if (mergeTargetIndex == oralSubtitleList.size()) {
                sentenceMergeResult.put(tmpMergeSentence.get("duration").getAsLong(), tmpMergeSentence.deepCopy());
            }
            return sentenceMergeResult;
        } else {
            return sentenceMergeResult;
        }
    }

    /**
     * True only when both indices are in range and their sentenceIndex primitives differ. An
     * out-of-range index gives false.
     */
    private static boolean isCrossSentenceBound(int one, int another, JsonArray oralSubtitleList) {
        if (oralSubtitleList.size() > one && oralSubtitleList.size() > another && !oralSubtitleList.get(one).getAsJsonObject().getAsJsonPrimitive("sentenceIndex").equals(
                oralSubtitleList.get(another).getAsJsonObject().getAsJsonPrimitive("sentenceIndex")
        )
        ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds cumulative spans from startIndex, merging each following subtitle unconditionally,
     * and keys each span by its total duration in insertion order. Example: durations 1200, 900,
     * 2500 and 800 give 1200, 2100, 4600 and 5400. 1200 is dropped for being under 2000. 4600 is
     * dropped for being within 2000 of 5400. 5400-2100=3300 then ends the pruning, leaving {2100:
     * 2 subtitles, 5400: 4 subtitles}.
     */
    private static LinkedHashMap<Long, JsonObject> getSubtitlesMergeResult(int startIndex, JsonArray oralSubtitleList) {
        LinkedHashMap<Long, JsonObject> sentenceMergeResult = new LinkedHashMap<>();

        JsonObject tmpMergeSentence = oralSubtitleList.get(startIndex).getAsJsonObject().deepCopy();
        tmpMergeSentence.addProperty("consumedSentenceCount", 1L);
        sentenceMergeResult.put(tmpMergeSentence.get("duration").getAsLong(), tmpMergeSentence.deepCopy());
        for (int mergeTargetIndex = startIndex + 1; mergeTargetIndex < oralSubtitleList.size(); mergeTargetIndex++) {
            mergeSubsentence(tmpMergeSentence, oralSubtitleList.get(mergeTargetIndex).getAsJsonObject());
            // A zero-duration subtitle repeats the previous key, so its longer span replaces that
            // entry's value while keeping its position.
            sentenceMergeResult.put(tmpMergeSentence.get("duration").getAsLong(), tmpMergeSentence.deepCopy());
        }
        if (sentenceMergeResult.keySet().size() > 1) {
            // The first key is the shortest span. It is dropped when under 2000 ms, but only if a
            // longer span exists.
            if (2000 > (Long) sentenceMergeResult.keySet().toArray()[0]) {
                sentenceMergeResult.remove(sentenceMergeResult.keySet().toArray()[0]);
            }
        }
        // Only the two longest spans are compared on each pass, so shorter spans in the middle
        // survive. The loop always leaves at least one span.
        while (true) {
            Object[] durationList = sentenceMergeResult.keySet().toArray();
            if (durationList.length > 1) {
                if (2000 > (Long)durationList[durationList.length - 1] - (Long)durationList[durationList.length - 2]) {
                    sentenceMergeResult.remove(durationList[durationList.length - 2]);
                } else {
                    break;
                }
            } else {
                break;
            }
        }

        // At the start of the list, the single first subtitle is restored as the shortest span,
        // placed first. The picture fallback in fillMergeResult then covers only that opening
        // subtitle.
        if (isStartLongerThan3SecondsAfterDel(startIndex, sentenceMergeResult)) {
            tmpMergeSentence = oralSubtitleList.get(startIndex).getAsJsonObject().deepCopy();
            tmpMergeSentence.addProperty("consumedSentenceCount", 1L);
            LinkedHashMap<Long, JsonObject> tt = new LinkedHashMap<>();
            tt.put(tmpMergeSentence.get("duration").getAsLong(), tmpMergeSentence.deepCopy());
            tt.putAll(sentenceMergeResult);
            sentenceMergeResult = tt;
        }

        return sentenceMergeResult;
    }

    /**
     * True only when startIndex is 0, the shortest remaining span starts at or before 300, and it
     * lasts over 3000. Example: start_time 120 with first key 4200 gives true. Subtitles must
     * carry a start_time primitive, or this throws.
     */
    private static boolean isStartLongerThan3SecondsAfterDel(int startIndex, LinkedHashMap<Long, JsonObject> sentenceMergeResult) {
        if (startIndex > 0) {
            return false;
        }
        JsonObject first = sentenceMergeResult.get(sentenceMergeResult.keySet().toArray()[0]);
        Long startTime = first.getAsJsonPrimitive("start_time").getAsLong();
        if (startTime > 300) {
            return false;
        }
        if ((Long) sentenceMergeResult.keySet().toArray()[0] > 3000) {
            return true;
        }
        return false;
    }

    /**
     * Mutates targetObj through mergeSubsentence whenever it returns true. Both objects need
     * segmentTags arrays. Outside a cross-bound call they must also share a sentenceIndex. In
     * effect, merging happens when both tag lists are empty or when the lists share at least one
     * tag. A tagged subtitle and an untagged one are never merged.
     */
    private static boolean tryMergeSubsentence(JsonObject targetObj, JsonObject newObj, boolean crossSentenceBound) {
        if (crossSentenceBound || (targetObj.getAsJsonPrimitive("sentenceIndex").getAsLong() == newObj.getAsJsonPrimitive("sentenceIndex").getAsLong())) {
            if (targetObj.getAsJsonArray("segmentTags").isEmpty()
                    && newObj.getAsJsonArray("segmentTags").isEmpty()) {
                return mergeSubsentence(targetObj, newObj);
            } else if (targetObj.getAsJsonArray("segmentTags").isEmpty()
                    || targetObj.getAsJsonArray("segmentTags").isEmpty()) {
                return false;
            } else {
                // 有共同标签时才合并
                AtomicReference<Boolean> tag = new AtomicReference<>(false);
                // JsonArray.contains compares elements by equality, so identical tag strings
                // match.
                targetObj.getAsJsonArray("segmentTags").forEach(targetTag -> {
                    if (!tag.get() && newObj.getAsJsonArray("segmentTags").contains(targetTag)) {
                        tag.set(true);
                    }
                });
                if (tag.get()) {
                    return mergeSubsentence(targetObj, newObj);
                }
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Grows the running span in place. It adds one to consumedSentenceCount, takes the newer
     * sentenceIndex, sums durations, and moves raw_audio_end to the newer subtitle. New tags are
     * appended in order without repeats. raw_audio_start and start_time stay those of the first
     * subtitle. Example: 1200 ms plus 900 ms gives 2100 ms. Always returns true.
     */
    private static Boolean mergeSubsentence(JsonObject targetObj, JsonObject newObj) {
        targetObj.addProperty("consumedSentenceCount", targetObj.get("consumedSentenceCount").getAsLong() + 1L);
        targetObj.add("sentenceIndex", newObj.get("sentenceIndex"));
        targetObj.addProperty("duration", targetObj.get("duration").getAsLong() + newObj.get("duration").getAsLong());
        targetObj.addProperty("raw_audio_end", newObj.get("raw_audio_end").getAsLong());
        if (checkJsonExists(newObj, "segmentTags", JsonArray.class))
            newObj.getAsJsonArray("segmentTags").forEach(newTag -> {
                if (!targetObj.getAsJsonArray("segmentTags").contains(newTag)) {
                    targetObj.getAsJsonArray("segmentTags").add(newTag);
                }
            });
        return true;
    }

    /**
     * Copies the elements into a list, sorts them by the integer field in the requested direction,
     * and returns a new array of deep copies, leaving the input array as it was. An element
     * missing the field throws.
     */
    private static JsonArray sortJsonArrayByIntField(JsonArray targetJA, String sortFiled, boolean isAsc) {
        List<JsonElement> jsonList = new ArrayList<>();

        for (int i = 0; i < targetJA.size(); i++) {
            jsonList.add(targetJA.get(i));
        }
        Collections.sort(jsonList, new Comparator<JsonElement>() {
            @Override
            public int compare(JsonElement o1, JsonElement o2) {
                Integer score1 = o1.getAsJsonObject().getAsJsonPrimitive(sortFiled).getAsInt();
                Integer score2 = o2.getAsJsonObject().getAsJsonPrimitive(sortFiled).getAsInt();
                if (isAsc) {
                    return Integer.compare(score1, score2);
                }
                return Integer.compare(score2, score1);
            }
        });

        JsonArray result = new JsonArray();
        jsonList.forEach(t -> {
            result.add(t.deepCopy());
        });
        return result;
    }

    /**
     * Rewrites each sentence in place. Description tags are collected first, and any of them sets
     * priority 0. Value tags are appended next, and any tags at all lower priority to at most 1. A
     * sentence with no tags keeps priority 3. Every subtitle gets its own deep copy of the tag
     * list, replacing earlier segmentTags, so later merges on copied subtitles do not share
     * arrays. Example: one complete tag entry gives priority 0 and tags ["a_b_c_d", "a_b_c"].
     */
    private static void setSegmentTagInSentences(JsonArray oralSubtitleList) {
        for (JsonElement sentence : oralSubtitleList) {
            Integer priority = 3;
            JsonArray segmentTags = new JsonArray();

            if (checkJsonExists(sentence.getAsJsonObject(), "tagList", JsonArray.class)) {
                sentence.getAsJsonObject().getAsJsonArray("tagList").forEach(tagObj -> {
                    getGoodsAttrsValueDescTag(tagObj.getAsJsonObject()).ifPresent(
                            tag -> segmentTags.add(tag)
                    );
                });
            }
            if (!segmentTags.isEmpty()) {
                priority = 0;
            }

            if (checkJsonExists(sentence.getAsJsonObject(), "tagList", JsonArray.class)) {
                sentence.getAsJsonObject().getAsJsonArray("tagList").forEach(tagObj -> {
                    getGoodsAttrsValueTag(tagObj.getAsJsonObject()).ifPresent(
                            tag -> segmentTags.add(tag)
                    );
                });
            }
            // The list here already holds any description tags, so the min keeps 0 in that case.
            if (!segmentTags.isEmpty()) {
                priority = Math.min(priority, 1);
            }

            sentence.getAsJsonObject().addProperty("priority", priority);
            sentence.getAsJsonObject().add("segmentTags", segmentTags);
            sentence.getAsJsonObject().getAsJsonArray("subtitles").forEach(
                    subtitle -> subtitle.getAsJsonObject().add("segmentTags", segmentTags.deepCopy()));
        }
    }

    /**
     * Fills one sentence from several segments drawn at random, tag by tag, and consumes each
     * drawn id. Drawing stops once the total is within 1000 ms of the sentence length or past it.
     * Three layouts follow: stretch when slightly short, pad with a picture when far short, or
     * trim the last segment when over. segmentIdList and segmentDurationList are the caller's
     * lists and are appended to. sumDuration is reassigned only as a local. Returns false, with no
     * entries appended, when padding is needed but no tagged picture exists.
     */
    private static boolean getResourceBySegmentTags4OneSentence(Map<Object, JsonObject> candidateSegmentID2ObjMap, Map<Object, JsonObject> candidatePictureID2ObjMap, JsonArray videoImageSegmentList, Map<Object, List> candidateSegmentKey2IDMapTmp, Map<Object, List> candidatePictureKey2IDMapTmp, Long raw_audio_end, Long raw_audio_start, Long sentenceDuration, List<Long> segmentIdList, List<Long> segmentDurationList, Long sumDuration, List<String> segmentTags) {
        //收集segmentTag的视频
        for (Object segmentTag : segmentTags) {
            if (!candidateSegmentKey2IDMapTmp.containsKey(segmentTag)) {
                continue;
            }
            do {
                // The first draw for an empty list always happens. After that, drawing stops when
                // the remaining time is under 1000 ms, which includes overshoot because the
                // difference turns negative. It also stops when removeAll has emptied this tag's
                // key.
                if (segmentIdList.size() != 0 && (sentenceDuration - sumDuration < 1000 || !candidateSegmentKey2IDMapTmp.containsKey(segmentTag))) {
                    break;
                }

                Long segmentId = (Long) selectRandom(candidateSegmentKey2IDMapTmp.get(segmentTag));

                removeAll(candidateSegmentKey2IDMapTmp, segmentId);

                Long from = candidateSegmentID2ObjMap.get(segmentId).getAsJsonPrimitive("fromTime").getAsLong();
                Long to = candidateSegmentID2ObjMap.get(segmentId).getAsJsonPrimitive("toTime").getAsLong();
                segmentDurationList.add(to - from);
                segmentIdList.add(segmentId);
                // Durations come from the segment's fromTime and toTime, so a zero-length segment
                // keeps the loop going through the sumDuration <= 0 guard.
                sumDuration += to - from;
            } while (sumDuration <= 0 || sentenceDuration - sumDuration > 1000);

        }

        //把视频各分段，等比例剪辑，填补去本句子时长
        if (sumDuration > 0 && 0 <= sentenceDuration - sumDuration && sentenceDuration - sumDuration <= 1000) {
            // Stretch case: each slot is scaled by sentence/sum, and the last slot ends exactly at
            // raw_audio_end. Example: sentence 5000 starting at 10000 with segments 2000 and 2400
            // gives rate about 1.136. The slots are 10000 to 12272 and 12272 to 15000. Only start
            // and end times change; fromTime and toTime are kept.
            Double rate = Double.valueOf(sentenceDuration) / Double.valueOf(sumDuration);
            List<Long> cumulateTime = new ArrayList<>();
            cumulateTime.add(raw_audio_start);
            Long sum = raw_audio_start;
            for (int i = 0; i < segmentDurationList.size() - 1; i++) {
                sum += (long)(segmentDurationList.get(i) * rate);
                cumulateTime.add(sum);
            }
            cumulateTime.add(raw_audio_end);

            for (int ind = 0; ind < segmentIdList.size(); ind++) {
                Long segmentId = segmentIdList.get(ind);
                JsonObject segmentObj = candidateSegmentID2ObjMap.get(segmentId);
                JsonObject chosen = segmentObj.deepCopy();
                chosen.addProperty("startTime", cumulateTime.get(ind));
                chosen.addProperty("endTime", cumulateTime.get(ind + 1));

                videoImageSegmentList.add(chosen);
            }
        } else if (sentenceDuration - sumDuration > 0) {//视频不足以匹配本句时长，张冠李戴图片补齐
            // Padding case: the first sentence tag that has any picture supplies one. The segments
            // keep their natural lengths, and the picture covers the rest of the sentence up to
            // raw_audio_end.
            Long pictureId = null;
            for (Object pictureTag : segmentTags) {
                if (candidatePictureKey2IDMapTmp.containsKey(pictureTag)) {
                    pictureId = (Long) selectRandom(candidatePictureKey2IDMapTmp.get(pictureTag));
                    removeAll(candidatePictureKey2IDMapTmp, pictureId);
                    break;
                }
            }
            if (null != pictureId) {
                List<Long> cumulateTime = new ArrayList<>();
                cumulateTime.add(raw_audio_start);
                Long sum = raw_audio_start;
                for (int i = 0; i < segmentDurationList.size(); i++) {
                    sum += segmentDurationList.get(i);
                    cumulateTime.add(sum);
                }

                for (int ind = 0; ind < segmentIdList.size(); ind++) {
                    Long segmentId = segmentIdList.get(ind);
                    JsonObject segmentObj = candidateSegmentID2ObjMap.get(segmentId);
                    JsonObject chosen = segmentObj.deepCopy();
                    chosen.addProperty("startTime", cumulateTime.get(ind));
                    chosen.addProperty("endTime", cumulateTime.get(ind + 1));

                    videoImageSegmentList.add(chosen);
                }
                JsonObject pictureObj = candidatePictureID2ObjMap.get(pictureId);
                JsonObject chosen = pictureObj.deepCopy();
                chosen.addProperty("startTime", cumulateTime.get(cumulateTime.size() - 1));
                chosen.addProperty("endTime", raw_audio_end);
                chosen.addProperty("fromTime", 0L);
                chosen.addProperty("toTime", raw_audio_end - cumulateTime.get(cumulateTime.size() - 1));
                chosen.addProperty("duration", raw_audio_end - cumulateTime.get(cumulateTime.size() - 1));

                videoImageSegmentList.add(chosen);
                return true;
            } else {
                return false;
            }
        } else {//视频超过预期，裁剪最后一段
            // Overshoot case: slots follow natural lengths except the last, which ends at
            // raw_audio_end. The last segment's toTime is shortened to fit that slot. Example:
            // sentence 10000 to 15000 with segments 3000 and 3500 gives slots 10000 to 13000 and
            // 13000 to 15000, and the second segment's toTime becomes fromTime + 2000.
            List<Long> cumulateTime = new ArrayList<>();
            cumulateTime.add(raw_audio_start);
            Long sum = raw_audio_start;
            for (int i = 0; i < segmentDurationList.size() - 1; i++) {
                sum += segmentDurationList.get(i);
                cumulateTime.add(sum);
            }
            cumulateTime.add(raw_audio_end);
            Long cutDuration = sumDuration - sentenceDuration;
            for (int ind = 0; ind < segmentIdList.size(); ind++) {
                Long segmentId = segmentIdList.get(ind);
                JsonObject segmentObj = candidateSegmentID2ObjMap.get(segmentId);
                JsonObject chosen = segmentObj.deepCopy();
                chosen.addProperty("startTime", cumulateTime.get(ind));
                chosen.addProperty("endTime", cumulateTime.get(ind + 1));

                if (ind == segmentIdList.size() - 1) {
                    Long fromTime = chosen.getAsJsonPrimitive("fromTime").getAsLong();
                    // Overwrites the difference computed above with the actual length of the final
                    // slot.
                    cutDuration = cumulateTime.get(ind + 1) - cumulateTime.get(ind);
                    chosen.addProperty("toTime", fromTime + cutDuration);
                }
                videoImageSegmentList.add(chosen);
            }
        }
        return true;

    }

    /**
     * 随机获取集合中的一个元素
     *
     * @param iterable 集合
     * @param <T>      元素类型
     * @return 随机元素
     */
    private static <T> T selectRandom(Iterable<T> iterable) {
        // Ids listed twice under one tag get twice the chance of being picked.
        List<T> list = new ArrayList<>();
        for (T element : iterable) {
            list.add(element);
        }

        if (list.isEmpty()) {
            return null;
        }

        int index = random.nextInt(list.size());
        return list.get(index);
    }

    /**
     * 根据权重随机选择一个元素
     *
     * @param map     权重
     * @param maxOnly 为true时只取权重最大的元素
     * @param <T>     元素类型
     * @return 随机元素
     */
    private static <T> T selectRandom(Map<T, Double> map, Boolean maxOnly) {
        // Weighted pick: cumulative sums become TreeMap keys, a random number is drawn in [0,
        // total), and the first key above it wins. Example: {A:2, B:6, C:2} gives keys 2, 8 and
        // 10, so a draw of 5.3 picks B, which has a 60% chance. An entry with weight 0 shares the
        // key of the entry before it and replaces it. With maxOnly, the first entry in map
        // iteration order holding the top score wins.
        if (null == map || map.isEmpty()) {
            return null;
        }

        if (!maxOnly) {
            TreeMap<Double, T> treeMap = new TreeMap<>();
            double cumulativeSum = 0.0;

            for (Map.Entry<T, Double> entry : map.entrySet()) {
                cumulativeSum += entry.getValue();
                treeMap.put(cumulativeSum, entry.getKey());
            }

            double randNum = random.nextDouble() * cumulativeSum;
            return treeMap.higherEntry(randNum).getValue();
        } else {
            // Starting from the lowest finite double lets any finite score replace it.
            Double maxScore = -Double.MAX_VALUE;
            T maxItem = null;
            for (Map.Entry<T, Double> entry : map.entrySet()) {
                if (entry.getValue() > maxScore) {
                    maxScore = entry.getValue();
                    maxItem = entry.getKey();
                }
            }
            return maxItem;
        }
    }

    /**
     * Removes every occurrence of the id from every list in place, then drops keys whose lists
     * become empty. After this, a missing key means the tag has no candidates left. Example:
     * A=[5,7] and B=[5] with id 5 leave only A=[7]. Callers pass the copied maps during
     * recommendation, but filterBadMaterial passes the caller's own maps.
     */
    public static void removeAll(Map<Object, List> candidateSegmentKey2IDMapTmp, Long segmentId) {
        for (List<?> list : candidateSegmentKey2IDMapTmp.values()) {
            list.removeIf(e -> Objects.equals(e, segmentId));
        }
        candidateSegmentKey2IDMapTmp.entrySet().removeIf(e -> e.getValue().isEmpty());
    }


    /**
     * True only when the field is present, not JSON null, and an instance of cls; a null cls
     * accepts any type. Example: "tagIds": null gives false, and "tagIds": 5 checked against
     * JsonArray gives false.
     */
    private static Boolean checkJsonExists(JsonObject obj, String fieldName, Class cls) {
        if (!obj.has(fieldName)) {
            return false;
        }
        if (null == obj.get(fieldName) || JsonNull.INSTANCE == obj.get(fieldName)) {
            return false;
        }
        if (null == cls || cls.isInstance(obj.get(fieldName))) {
            return true;
        }
        return false;
    }

    /**
     * Builds "goodsId_attrId_attrValueId" only when all three fields are primitives that are
     * non-blank and not the literal "0". Example: {goodsId 12, attrId 4, attrValueId 0} gives
     * empty. Materials and sentences use the same builder, so their keys can match.
     */
    private static Optional<String> getGoodsAttrsValueTag(JsonObject tagObj) {
        if (
                checkJsonExists(tagObj, "goodsId", JsonPrimitive.class)
                        && checkJsonExists(tagObj, "attrId", JsonPrimitive.class)
                        && checkJsonExists(tagObj, "attrValueId", JsonPrimitive.class)
        ) {
            String goodsIdStr = tagObj.getAsJsonPrimitive("goodsId").getAsString();
            String attrIdStr = tagObj.getAsJsonPrimitive("attrId").getAsString();
            String attrValueIdStr = tagObj.getAsJsonPrimitive("attrValueId").getAsString();

            if (!StringUtils.isAnyBlank(goodsIdStr, attrIdStr, attrValueIdStr)
                    && !StringUtils.equals("0", goodsIdStr)
                    && !StringUtils.equals("0", attrIdStr)
                    && !StringUtils.equals("0", attrValueIdStr)) {
                return Optional.of(goodsIdStr + "_" + attrIdStr + "_" + attrValueIdStr);
            }
        }
        return Optional.empty();
    }

    /**
     * Same rules as getGoodsAttrsValueTag plus a fourth part, attrValueDescId. One tag entry can
     * therefore yield both keys.
     */
    private static Optional<String> getGoodsAttrsValueDescTag(JsonObject tagObj) {
        if (
                checkJsonExists(tagObj, "goodsId", JsonPrimitive.class)
                        && checkJsonExists(tagObj, "attrId", JsonPrimitive.class)
                        && checkJsonExists(tagObj, "attrValueId", JsonPrimitive.class)
                        && checkJsonExists(tagObj, "attrValueDescId", JsonPrimitive.class)
        ) {
            String goodsIdStr = tagObj.getAsJsonPrimitive("goodsId").getAsString();
            String attrIdStr = tagObj.getAsJsonPrimitive("attrId").getAsString();
            String attrValueIdStr = tagObj.getAsJsonPrimitive("attrValueId").getAsString();
            String attrValueDescIdStr = tagObj.getAsJsonPrimitive("attrValueDescId").getAsString();

            if (!StringUtils.isAnyBlank(goodsIdStr, attrIdStr, attrValueIdStr, attrValueDescIdStr)
                    && !StringUtils.equals("0", goodsIdStr)
                    && !StringUtils.equals("0", attrIdStr)
                    && !StringUtils.equals("0", attrValueIdStr)
                    && !StringUtils.equals("0", attrValueDescIdStr)) {
                return Optional.of(goodsIdStr + "_" + attrIdStr + "_" + attrValueIdStr + "_" + attrValueDescIdStr);
            }
        }
        return Optional.empty();
    }

    /**
     * Builds one segment candidate. The ids are stored as strings, and duration is end minus
     * start. fromTime and toTime start at the raw bounds and may later be trimmed, while
     * segmentStartTime and segmentEndTime keep the original bounds. Width, height and the
     * full-frame crop come from the material. tagIds and quality labels come only from the raw
     * segment, so the score's label part and the label list reflect the segment alone.
     */
    private static JsonObject extractSegment(String widthHeightRatio, Long videoHeight, Long videoWidth, Double whRatio, Long resourceId, String type, String url, Long width, Long height, Long duration, JsonElement rawSegment, Map<Long, Long> imageQualityLabels2ScoreMap) {
        JsonObject segment = new JsonObject();

        segment.addProperty("resourceId", resourceId.toString());
        segment.addProperty("materialId", resourceId.toString());
        segment.addProperty("format", type);
        segment.addProperty("url", url);

        Long segmentDuration = rawSegment.getAsJsonObject().get("end").getAsLong() - rawSegment.getAsJsonObject().get("start").getAsLong();
        segment.addProperty("duration", segmentDuration);
        segment.addProperty("width", width);
        segment.addProperty("height", height);
        segment.addProperty("segmentId", String.valueOf(rawSegment.getAsJsonObject().get("segmentId").getAsLong()));
        segment.add("fromTime", rawSegment.getAsJsonObject().get("start"));
        segment.add("toTime", rawSegment.getAsJsonObject().get("end"));
        segment.add("segmentStartTime", rawSegment.getAsJsonObject().get("start"));
        segment.add("segmentEndTime", rawSegment.getAsJsonObject().get("end"));
        if (checkJsonExists(rawSegment.getAsJsonObject(), "tagIds", JsonArray.class))
            segment.add("tagIds", rawSegment.getAsJsonObject().get("tagIds"));

        JsonArray cutParameter = new JsonArray();
        cutParameter.add(0L);
        cutParameter.add(0L);
        cutParameter.add(width);
        cutParameter.add(height);
        segment.add("cutParameter", cutParameter);

        if (checkJsonExists(rawSegment.getAsJsonObject(), "imageQualityLabels", JsonArray.class))
            segment.add("imageQualityLabels", rawSegment.getAsJsonObject().get("imageQualityLabels"));

        // Scored before the label list is built, but both read only fields that are already set on
        // the segment.
        Double s = calcScore4OneObj(whRatio, imageQualityLabels2ScoreMap, segment);
        segment.addProperty(WH_RATIO_SCORE, s);
        segment.addProperty(AMENDMENT_WH_RATIO_SCORE, s);
        segment.add(RANK_LABEL_LIST, JsonUtils.toJsonTree(collectLabel(segment)));

        // Windows read by calcDurationScore. Example: for 6000 ms, range1 is [5000, 7500] and
        // range2 is [60, 5000]. Long divided by double gives fractional bounds.
        JsonArray durationRangeAdd10 = new JsonArray();
        durationRangeAdd10.add(segmentDuration / 1.2);
        durationRangeAdd10.add(segmentDuration / 0.8);
        JsonArray durationRangeAdd5 = new JsonArray();
        durationRangeAdd5.add(segmentDuration / 100.);
        durationRangeAdd5.add(segmentDuration / 1.2);

        segment.add("durationRange1", durationRangeAdd10);
        segment.add("durationRange2", durationRangeAdd5);
        return segment;
    }

    /**
     * cutParameterInOneMaterial holds two boxes, [left, top, right, bottom]: indices 0 to 3 for
     * 1:1 and 4 to 7 for 9:16. "1:1" and "9:16" return their own box, "3:4" derives a box from
     * both, and any other ratio returns the 1:1 box. The "3:4" path needs all eight entries.
     */
    private static JsonArray getCutParameter(Long videoHeight, Long videoWidth, Double hwRatio, String widthHeightRatio, JsonArray cutParameterInOneMaterial) {
        if (StringUtils.equals(widthHeightRatio, "1:1")) {
            return subJsonArray(cutParameterInOneMaterial, 0, 3);
        } else if (StringUtils.equals(widthHeightRatio, "9:16")) {
            return subJsonArray(cutParameterInOneMaterial, 4, 7);
        } else if (StringUtils.equals(widthHeightRatio, "3:4")) {
            Long wh11Left = cutParameterInOneMaterial.get(0).getAsLong();
            Long wh11Top = cutParameterInOneMaterial.get(1).getAsLong();
            Long wh11Right = cutParameterInOneMaterial.get(2).getAsLong();
            Long wh11Bottom = cutParameterInOneMaterial.get(3).getAsLong();
            Long wh916Left = cutParameterInOneMaterial.get(4).getAsLong();
            Long wh916Top = cutParameterInOneMaterial.get(5).getAsLong();
            Long wh916Right = cutParameterInOneMaterial.get(6).getAsLong();
            Long wh916Bottom = cutParameterInOneMaterial.get(7).getAsLong();
            Long wh11Width = wh11Right - wh11Left;
            Long wh11Height = wh11Bottom - wh11Top;
            Long wh916Width = wh916Right - wh916Left;
            Long wh916Height = wh916Bottom - wh916Top;
            // When the 1:1 box is wider, the 9:16 box is widened around its centre to
            // round(h11*3/4), using the 1:1 top and bottom. It is shifted to stay inside the 1:1
            // sides, then clamped to the union of both boxes. Example: 1:1 [0,0,1080,1080] and
            // 9:16 [236,0,844,1080] give width 810, an extension of 202, and result
            // [135,0,945,1080].
            if (wh11Width > wh916Width) {
                Long bestWidth = Math.round(wh11Height * 3. / 4);
                Long extend = bestWidth - wh916Width;
                Long halfExtend = Math.round(extend / 2.);
                Long left = wh916Left - halfExtend;
                Long right = wh916Right + extend - halfExtend;
                if (left < wh11Left) {
                    Long diff = wh11Left - left;
                    left = wh11Left;
                    right = right + diff;
                } else if (right > wh11Right) {
                    Long diff = right - wh11Right;
                    right = wh11Right;
                    left = left - diff;
                }
                if (left < Math.min(wh11Left, wh916Left)) {
                    left = Math.min(wh11Left, wh916Left);
                }
                if (right > Math.max(wh11Right, wh916Right)) {
                    right = Math.max(wh11Right, wh916Right);
                }
                JsonArray result = new JsonArray();
                result.add(left);
                result.add(wh11Top);
                result.add(right);
                result.add(wh11Bottom);
                return result;
            } else if (wh11Height < wh916Height) {
                Long bestHeight = Math.round(wh11Height * 4. / 3);
                Long extend = bestHeight - wh11Height;
                Long halfExtend = Math.round(extend / 2.);
                Long top = wh11Top - halfExtend;
                Long bottom = wh11Bottom + extend - halfExtend;
                if (top < wh916Top) {
                    Long diff = wh916Top - top;
                    top = wh916Top;
                    bottom = bottom + diff;
                } else if (bottom > wh916Bottom) {
                    Long diff = bottom - wh916Bottom;
                    bottom = wh916Bottom;
                    top = top - diff;
                }
                if (top < Math.min(wh11Top, wh916Top)) {
                    top = Math.min(wh11Top, wh916Top);
                }
                if (bottom > Math.max(wh11Bottom, wh916Bottom)) {
                    bottom = Math.max(wh11Bottom, wh916Bottom);
                }

                JsonArray result = new JsonArray();
                result.add(wh11Left);
                result.add(top);
                result.add(wh11Right);
                result.add(bottom);
                return result;
            } else {
                return subJsonArray(cutParameterInOneMaterial, 0, 3);
            }
        }
        return subJsonArray(cutParameterInOneMaterial, 0, 3);
    }


    /**
     * Copies from startIndex up to endIndex inclusive, stopping early at the array end, so (0, 3)
     * yields four elements when available.
     */
    private static JsonArray subJsonArray(JsonArray array, int startIndex, int endIndex) {
        JsonArray subArray = new JsonArray();
        for (int i = startIndex; i <= endIndex && i < array.size(); i++) {
            JsonElement element = array.get(i);
            subArray.add(element);
        }
        return subArray;
    }

    /**
     * Appends the id to the tag's list, or creates a one-element list for a new tag. Duplicates
     * are kept, so an id added twice under one tag appears twice.
     */
    private static void addOrNew(Map<Object, List> candidateMap, Object stringKey, Object segment) {
        if (candidateMap.containsKey(stringKey)) {
            candidateMap.get(stringKey).add(segment);
        } else {
            candidateMap.put(stringKey, new ArrayList() {{
                add(segment);
            }});
        }
    }
}
