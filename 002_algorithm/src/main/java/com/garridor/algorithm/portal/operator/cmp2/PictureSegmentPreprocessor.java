/*
 * Turns per-pit lists of search-hit maps read from the context into a PictureVideoPitCandidates
 * object that is written back to the context. For each hit, invoke first records its segment id, a
 * recall score and the map itself. It then edits the same map in place in three steps: it merges
 * in resize properties, adds a "crop" entry computed by EditableProtocolConvertCMP2, and copies
 * each "_process_behind" field onto its base field. The outer list order is kept, so index i in
 * every parallel list refers to the same pit. initialize must succeed first, because it supplies
 * the input and output context names from the operator config.
 */
package com.garridor.algorithm.portal.operator.cmp2;

import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.JsonUtils;
import com.garridor.algorithm.util.global_resource.GlobalResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 将inputESHitsSegmentListList转化为videoPitCandidates
 * 结构：
 * dimValues              List[List[long]]  各维度可取的值（即子 segment id)
 * requiredSegmentTypeList    List[String]  各维度对应的 segment 类型
 * relevanceScores        List[Map[long->double]]   candidate id 到分数的表
 */
public class PictureSegmentPreprocessor extends Operator {
    /**
     * Holds parallel lists indexed by pit: dimValues[i] lists candidate ids, relevanceScores[i]
     * maps each id to its score, candidateSegmentId2ObjMapList[i] maps each id to its hit map, and
     * requiredSegmentTypeList[i] gives the pit type.
     */
    public static class PictureVideoPitCandidates {
        public ArrayList<ArrayList<Long>> dimValues;
        public List<String> requiredSegmentTypeList;
        public ArrayList<HashMap<Long, Double>> relevanceScores;
        public ArrayList<HashMap<Long, Map>> candidateSegmentId2ObjMapList;

        public PictureVideoPitCandidates() {
        }

        /**
         * The type list gets one "PictureSegment" entry per pit, so isOralPitByIndex is false for
         * every index of an object built here; the three given lists are stored by reference.
         */
        public PictureVideoPitCandidates(ArrayList<ArrayList<Long>> candidateSegmentIdListList, ArrayList<HashMap<Long, Double>> pitRecallScoreMapList, ArrayList<HashMap<Long, Map>> candidateSegmentId2ObjMapList) {
            this.dimValues = candidateSegmentIdListList;
            this.requiredSegmentTypeList = new ArrayList<>();
            candidateSegmentIdListList.forEach(x -> this.requiredSegmentTypeList.add("PictureSegment"));
            this.relevanceScores = pitRecallScoreMapList;
            this.candidateSegmentId2ObjMapList = candidateSegmentId2ObjMapList;
        }

        public int size() {
            return dimValues.size();
        }

        public List<Long> getCandidateSegmentByIndex(int i) {
            return dimValues.get(i);
        }

        public HashMap<Long, Map> getCandidateSegmentDetailByIndex(int i) {
            return candidateSegmentId2ObjMapList.get(i);
        }

        public boolean isOralPitByIndex(int i) {
            return "OralSegment".equals(requiredSegmentTypeList.get(i));
        }
    }

    private static final Logger log = LoggerFactory.getLogger(PictureSegmentPreprocessor.class);

    //替换规则的 kv 映射，比如：source是audio_file_url_process_behind，target是audio_file_url。
    private static final Map<String, String> fieldPriorityReplaceMap = new LinkedHashMap<String, String>() {
        {
            put("audio_file_url_process_behind", "audio_file_url");
            put("cover_img_path_process_behind", "cover_img_path");
            put("process_url_process_behind", "process_url");
            put("mute_file_url_process_behind", "mute_file_url");
        }
    };

    @NonNull
    private static final ContextPath cp4InputEsResultName = ContextPath.compile("$['input']['esHitsSegmentListList']").get();
    @NonNull
    private static final ContextPath cp4OutputVideoPitCandidates = ContextPath.compile("$['output']['videoPitCandidates']").get();

    private String inputESHitsSegmentListListName = null;
    private String outputVideoPitCandidatesName = null;

    private boolean hasInitialized = false;

    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
        // Repeat calls after a success return true without rereading the config.
        if (isInitialized()) {
            return true;
        }
        ContextReader contextReader = new ContextReader(config, true);
        contextReader.readAsString(cp4InputEsResultName).ifPresent(x -> inputESHitsSegmentListListName = x);
        contextReader.readAsString(cp4OutputVideoPitCandidates).ifPresent(x -> outputVideoPitCandidatesName = x);
        // isAnyEmpty treats null as empty, so a key missing from the config fails initialization
        // here.
        if (StringUtils.isAnyEmpty(inputESHitsSegmentListListName, outputVideoPitCandidatesName)) {
            log.error("SegmentPreprocessor.initialize: None of (inputESHitsSegmentListList, outputVideoPitCandidates");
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
        if (!isInitialized()) {
            log.error("SegmentPreprocessor has not been initialized");
            return false;
        }
        // The input is read as a raw List, and each element is cast to List<Map> below; an element
        // that is not a list throws ClassCastException.
        Optional<List> inputESHitsSegmentListList = context.read(inputESHitsSegmentListListName, List.class);
        if (!inputESHitsSegmentListList.isPresent()) {
            log.error("SegmentPreprocessor: inputESHitsSegmentListList not found");
            return false;
        }
        ArrayList<HashMap<Long, Double>> candidateSegmentId2RecallScoreMapList = new ArrayList<>();
        ArrayList<ArrayList<Long>> candidateSegmentIdListList = new ArrayList<>();
        ArrayList<HashMap<Long, Map>> candidateSegmentId2ObjMapList = new ArrayList<>();

        inputESHitsSegmentListList.get().forEach(pitCandidateList -> {
            HashMap<Long, Double> pitRecallScoreMap = new HashMap<>();
            ArrayList<Long> candidateSegmentIdList = new ArrayList<>();
            HashMap<Long, Map> candidateSegmentId2ObjMap = new HashMap<>();

            ((List<Map>) pitCandidateList).forEach(segmentMap -> {
                // Scoring runs before the map is edited, so it reads the original "scoreString".
                // The stored map is the same object, so the later edits are visible through
                // candidateSegmentId2ObjMapList too.
                extractRankScore(pitRecallScoreMap, candidateSegmentIdList, candidateSegmentId2ObjMap, segmentMap);

                JsonObject t = new JsonObject();
                setResizeParams(t, segmentMap);
                // The Gson properties are converted to a Map and merged, overwriting hit fields
                // with the same keys; .get() throws if the conversion returns an empty Optional.
                segmentMap.putAll(JsonUtils.jsonToMap(t, true).get());
                // The crop is computed after the merge, so it sees the resize fields just added.
                segmentMap.put("crop", com.garridor.algorithm.portal.operator.cmp2
                        .EditableProtocolConvertCMP2.computeCropParam(new JSONObject(segmentMap)));
                // Replacement runs last, so the "_process_behind" values win over the base fields.
                fieldPriorityReplace(segmentMap);
            });

            candidateSegmentId2RecallScoreMapList.add(pitRecallScoreMap);
            candidateSegmentIdListList.add(candidateSegmentIdList);
            candidateSegmentId2ObjMapList.add(candidateSegmentId2ObjMap);
        });
        PictureVideoPitCandidates videoPitCandidates = new PictureVideoPitCandidates(candidateSegmentIdListList,
                candidateSegmentId2RecallScoreMapList,
                candidateSegmentId2ObjMapList);
        context.put(outputVideoPitCandidatesName, videoPitCandidates);
        return true;
    }

    /**
     * @discription 根据替换字段规则的 kv 映射表，执行对应的替换
     */
    private void fieldPriorityReplace(Map segment) {
        fieldPriorityReplaceMap.forEach((k, v) -> {
            // Null source values are skipped, so the base field keeps its value.
            if (segment.containsKey(k) && null != segment.get(k)) {
                segment.put(v, segment.get(k));
            }
        });
    }

    /**
     * @discription 从召回的结果中提取候选segment分数
     */
    private void extractRankScore(HashMap<Long, Double> pitRecallScoreMap, ArrayList<Long> candidateSegmentIdList,
                                  HashMap<Long, Map> candidateSegmentId2ObjMap, Map segmentMap) {
        // 随意定义一个范围很大的分数，用来做默认值
        double score = 6.05E11;
        // The id goes through String.valueOf, so a missing "segment_id" becomes "null" and throws
        // NumberFormatException outside the try, aborting invoke.
        Long segmentId = Long.valueOf(String.valueOf(segmentMap.get("segment_id")));
        // A duplicate id appears twice in the list, but the object and score maps keep only the
        // last hit.
        candidateSegmentIdList.add(segmentId);
        candidateSegmentId2ObjMap.put(segmentId, segmentMap);

        try {
            // The first comma field is used only if there are at least two fields and
            // StringUtils.isNumeric accepts it. "87,640" gives 87.0, while "0.87,640" or "-3,640"
            // fails the digits-only check and keeps the default 6.05E11.
            String sortVal = (String) segmentMap.get("scoreString");
            if (!StringUtils.isBlank(sortVal)) {
                String[] sortValues = StringUtils.split(sortVal, ",");
                if (sortValues.length >= 2) {
                    if (StringUtils.isNumeric(sortValues[0])) {
                        score = Double.parseDouble(sortValues[0]);
                    }
                }
            }
            pitRecallScoreMap.put(segmentId, score);
        } catch (Exception e) {
            log.error("preprocess recall score error: " + e.getMessage());
            pitRecallScoreMap.put(segmentId, score);
        }
    }

    /**
     * @discription 处理索引返回的cutParam
     */
    private void setResizeParams(JsonObject footage, Map<String, Object> segmentEsMap) {
        footage.addProperty("needCut", false);

        // If width, height or a non-null scoreString is missing, only needCut=false is set and no
        // size fields are added.
        if (!segmentEsMap.containsKey("segment_width") || !segmentEsMap.containsKey("segment_height") || !segmentEsMap.containsKey("scoreString") || null == segmentEsMap.get("scoreString")) {
            return;
        }

        String cutParam = segmentEsMap.get("scoreString").toString();
        String[] splitedCutParam = cutParam.split(",");
        // With eight or more fields, fields 1–6 give the zoom size and two corner points. For
        // "87,640,360,10,20,630,340,x" this yields zoomWidth 640, zoomHeight 360 and corners
        // (10,20) and (630,340).
        if (splitedCutParam.length >= 8) {
            footage.addProperty("needCut", true);
            if (segmentEsMap.containsKey("have_subtitle")) {
                // have_subtitle is cast to Boolean, so a null or non-Boolean value throws here.
                footage.addProperty("haveSubtitle", ((Boolean) segmentEsMap.get("have_subtitle")).booleanValue());
            } else {
                footage.addProperty("haveSubtitle", false);
            }
            footage.addProperty("segmentWidth", Long.valueOf(String.valueOf(segmentEsMap.get("segment_width"))));
            footage.addProperty("segmentHeight", Long.valueOf(String.valueOf(segmentEsMap.get("segment_height"))));
            footage.addProperty("zoomWidth", Integer.valueOf(splitedCutParam[1]));
            footage.addProperty("zoomHeight", Integer.valueOf(splitedCutParam[2]));
            footage.addProperty("leftCeilingX", Integer.valueOf(splitedCutParam[3]));
            footage.addProperty("leftCeilingY", Integer.valueOf(splitedCutParam[4]));
            footage.addProperty("rightFloorX", Integer.valueOf(splitedCutParam[5]));
            footage.addProperty("rightFloorY", Integer.valueOf(splitedCutParam[6]));
            footage.addProperty("cutParam", cutParam);
        } else {
            // With fewer fields there is no crop: the zoom size equals the segment size, the
            // corners are (0,0) and (width,height), and no cutParam is added.
            footage.addProperty("needCut", false);
            if (segmentEsMap.containsKey("have_subtitle")) {
                footage.addProperty("haveSubtitle", ((Boolean) segmentEsMap.get("have_subtitle")).booleanValue());
            } else {
                footage.addProperty("haveSubtitle", false);
            }
            footage.addProperty("segmentWidth", Long.valueOf(String.valueOf(segmentEsMap.get("segment_width"))));
            footage.addProperty("segmentHeight", Long.valueOf(String.valueOf(segmentEsMap.get("segment_height"))));
            footage.addProperty("zoomWidth", Long.valueOf(String.valueOf(segmentEsMap.get("segment_width"))));
            footage.addProperty("zoomHeight", Long.valueOf(String.valueOf(segmentEsMap.get("segment_height"))));
            footage.addProperty("leftCeilingX", 0);
            footage.addProperty("leftCeilingY", 0);
            footage.addProperty("rightFloorX", Long.valueOf(String.valueOf(segmentEsMap.get("segment_width"))));
            footage.addProperty("rightFloorY", Long.valueOf(String.valueOf(segmentEsMap.get("segment_height"))));
        }
    }
}
