/*
 * Builds ranked segment playlists for an order's selling points. invoke reads selling points,
 * grouped search hits, per-point hit counts, a result count and duration limits from the context
 * at paths set by initialize, which must have succeeded first. The hits are grouped into one
 * SellingPointSegmentCandidate per selling point, indexed by three-part attribute values.
 * SellingPointSegmentPermutation then grows a scored beam of segment-id lists for each point, one
 * attribute value at a time. StrategySegmentPermutation joins those beams in selling-point order
 * by cross product, dropping lists that are too long, near-duplicates and clustered first
 * segments, and invoke writes the top lists, their durations and an id-to-segment map back to the
 * context.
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
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;
import com.garridor.common.util.AssertsUtil;
import com.garridor.common.util.exception.BizException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Data;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OralSegPermutationBySellingPoints
 *
 * 通过卖点排列片段路径
 *
 */
public class OralSegPermutationBySellingPoints extends Operator{
    private static final Logger log = LoggerFactory.getLogger(OralSegPermutationBySellingPoints.class);
    /**
     * Set only at the end of a fully successful initialize. invoke refuses to run while it is
     * false, and once it is true a second initialize call returns early.
     */
    private boolean isOk = false;

    /**
     * Context paths that invoke reads its inputs from; initialize requires all six to be
     * non-blank.
     */
    private String cp4SellingPoints = null;
    private String cp4InputSegments = null;
    private String cp4InputSellingPointEntityCountList = null;
    private String cp4InputResultCount = null;
    private String cp4InputMinDuration = null;
    private String cp4InputMaxDuration = null;
    /**
     * Context paths that invoke writes its results to; initialize requires all three.
     */
    private String outputPermutation = null;
    private String outputPermutationDuration = null;
    private String outputSegmentsId2ObjMap = null;

    /**
     * Beam width used at both the per-point and the strategy level; initialize rejects missing or
     * non-positive values.
     */
    private Integer maxBeamSize = null;
    /**
     * Overlap-to-union ratio above which two segment lists count as duplicates; must be positive.
     */
    private Double similarityThreshold = null;
    /**
     * Number of shared segments two lists may have before the ratio test in isSim applies at all;
     * must be positive.
     */
    private Integer countGreenChannel = null;

    /**
     * Reads the three numeric options, then the input paths, then the output paths, and returns
     * false at the first group that is missing or invalid. Fields are assigned before each check,
     * so a failed call can leave some of them set while isOk stays false.
     */
    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
        if (isInitialized()) {
            return true;
        }
        ContextReader contextReader = new ContextReader(config, true);
        Optional<JsonPrimitive> maxSegmentSize = contextReader.read(ContextPath.compile("$['option']['maxBeamSize']").get(), JsonPrimitive.class);
        maxSegmentSize.ifPresent(x -> maxBeamSize = x.getAsInt());
        Optional<JsonPrimitive> similarityThreshold1 = contextReader.read(ContextPath.compile("$['option']['similarityThreshold']").get(), JsonPrimitive.class);
        similarityThreshold1.ifPresent(x -> similarityThreshold = x.getAsDouble());
        Optional<JsonPrimitive> countGreenChannel1 = contextReader.read(ContextPath.compile("$['option']['countGreenChannel']").get(), JsonPrimitive.class);
        countGreenChannel1.ifPresent(x -> countGreenChannel = x.getAsInt());
        // anyNull is tested first so the unboxing comparisons that follow never see null; zero and
        // negative values are rejected.
        if (ObjectUtils.anyNull(maxBeamSize, similarityThreshold, countGreenChannel)
                || maxBeamSize <= 0 || similarityThreshold <= 0 || countGreenChannel <= 0) {
            log.error("Illegal maxBeamSize/similarityThreshold/countGreenChannel in {}", config);
            return false;
        }
        contextReader.readAsString(ContextPath.compile("$['input']['sellingPoints']").get()).ifPresent(x -> this.cp4SellingPoints = x);
        contextReader.readAsString(ContextPath.compile("$['input']['segments']").get()).ifPresent(x -> this.cp4InputSegments = x);
        contextReader.readAsString(ContextPath.compile("$['input']['sellingPointEntityCountList']").get()).ifPresent(x -> this.cp4InputSellingPointEntityCountList = x);
        contextReader.readAsString(ContextPath.compile("$['input']['resultCount']").get()).ifPresent(x -> this.cp4InputResultCount = x);
        contextReader.readAsString(ContextPath.compile("$['input']['minDuration']").get()).ifPresent(x -> this.cp4InputMinDuration = x);
        contextReader.readAsString(ContextPath.compile("$['input']['maxDuration']").get()).ifPresent(x -> this.cp4InputMaxDuration = x);
        if (StringUtils.isAnyBlank(cp4SellingPoints, cp4InputSegments, cp4InputResultCount, cp4InputSellingPointEntityCountList, cp4InputMinDuration, cp4InputMaxDuration)) {
            log.error("Invalid input.segments/scriptId/strategy in {}", config);
            return false;
        }

        contextReader.readAsString(ContextPath.compile("$['output']['permutation']").get()).ifPresent(x -> this.outputPermutation = x);
        contextReader.readAsString(ContextPath.compile("$['output']['permutationDuration']").get()).ifPresent(x -> this.outputPermutationDuration = x);
        contextReader.readAsString(ContextPath.compile("$['output']['segmentsId2ObjMap']").get()).ifPresent(x -> this.outputSegmentsId2ObjMap = x);
        if (StringUtils.isAnyBlank(outputPermutation, outputPermutationDuration, outputSegmentsId2ObjMap)) {
            log.error("Invalid output.permutation in {}", config);
            return false;
        }
        isOk = true;
        return isInitialized();
    }

    @Override
    public boolean isInitialized() {
        return isOk;
    }

    @Override
    public boolean invoke(Context context) {
        if (!isInitialized()) {
            log.error("{} has not been initialized", this.getClass().getSimpleName());
            return false;
        }

        // All six inputs are looked up at the paths stored by initialize.
        Optional<JsonArray> sellingPoints = context.read(cp4SellingPoints, JsonArray.class);
        Optional<JsonArray> segments = context.read(cp4InputSegments, JsonArray.class);
        // Read as a raw List; each element is later cast to Integer and paired by index with a
        // selling point.
        Optional<List> sellingPointEntityCountList = context.read(cp4InputSellingPointEntityCountList, List.class);
        Optional<JsonPrimitive> resultCount = context.read(cp4InputResultCount, JsonPrimitive.class);
        Optional<JsonPrimitive> minDuration = context.read(cp4InputMinDuration, JsonPrimitive.class);
        Optional<JsonPrimitive> maxDuration = context.read(cp4InputMaxDuration, JsonPrimitive.class);

        // The counts must line up one-to-one with sellingPoints, because index ind of each is
        // paired below. An empty sellingPoints array is rejected here.
        if (!sellingPoints.isPresent() || !segments.isPresent() || !sellingPointEntityCountList.isPresent() || !resultCount.isPresent() || !minDuration.isPresent() || !maxDuration.isPresent() || sellingPoints.get().isEmpty() || sellingPointEntityCountList.get().size() != sellingPoints.get().size()) {
            log.error("Missing segments/scriptId/minMaxDuration in context");
            return false;
        }

        // 订单维度的卖点含有属性配置
        // orderGoodsAttrsConfigSet: 所有卖点配置的完整属性
        // orderGoodsAttrsValueSet: 所有卖点配置的属性取前三级
        Set<String> orderGoodsAttrsValueSet = new HashSet<>();
        // Union over every selling point of the order. Full attribute strings go to the config
        // set, and their first three underscore-separated parts (for example a_b_c_d gives a_b_c)
        // go to the value set. Strings with fewer than three parts reach only the config set.
        Set<String> orderGoodsAttrsConfigSet = new HashSet<>();
        sellingPoints.get().forEach(sp -> {
            // Selling points without goodsAttrsList, or with it set to JSON null, add nothing.
            if (sp.getAsJsonObject().has("goodsAttrsList") && JsonNull.INSTANCE != sp.getAsJsonObject().get("goodsAttrsList")) {
                sp.getAsJsonObject().getAsJsonArray("goodsAttrsList").forEach(attr -> {
                    orderGoodsAttrsConfigSet.add(attr.getAsString());
                    String[] splitedAttr = attr.getAsString().split("_");
                    if (splitedAttr.length >= 3) {
                        orderGoodsAttrsValueSet.add(splitedAttr[0] + "_" + splitedAttr[1] + "_" + splitedAttr[2]);
                    }
                });
            }
        });


        // segments is a flat array of hit arrays, and each selling point owns the next size
        // entries in order. For counts [2, 1], selling point 0 takes segments[0] and segments[1],
        // and selling point 1 takes segments[2].
        List<SellingPointSegmentCandidate> sellingPointSegmentCandidateList = new ArrayList<>();
        // Running offset into segments: the number of entries claimed by earlier selling points.
        Integer consumedESResult = 0;
        for (int ind = 0; ind < sellingPoints.get().size(); ind++) {
            SellingPointSegmentCandidate sellingPointSegmentCandidate = new SellingPointSegmentCandidate(sellingPoints.get().get(ind).getAsJsonObject(), orderGoodsAttrsValueSet, orderGoodsAttrsConfigSet);
            // The cast requires the context to hold Integer elements in this list.
            Integer size = (Integer) sellingPointEntityCountList.get().get(ind);
            int consume = consumedESResult;
            for (; consume < consumedESResult + size; consume++) {
                // Counts that sum past the length of segments mean hits and counts disagree. The
                // whole call then fails instead of pairing hits with the wrong selling point.
                if (consume >= segments.get().size()) {
                    log.error("卖点搜索素材结果数量异常");
                    throw new BizException(ResultStatusEnum.ELASTIC_SEARCH_ACCESS_ERROR.getCode(), "卖点搜索素材结果数量异常");
                }
                // Empty hit arrays still use up their slot in the offset.
                if (segments.get().get(consume).getAsJsonArray().isEmpty()) {
                    continue;
                }
                segments.get().get(consume).getAsJsonArray().forEach(t -> {
                    sellingPointSegmentCandidate.addSegment(t.getAsJsonObject());
                });
            }
            // A selling point with no hits is logged and left out, so later stages see only points
            // that have at least one segment.
            if (!sellingPointSegmentCandidate.segmentId2DurationMap.isEmpty()) {
                sellingPointSegmentCandidateList.add(sellingPointSegmentCandidate);
            } else {
                log.error("empty selling point candidate: SellingPointId=" + sellingPointSegmentCandidate.getSellingPointId());
            }
            // Advances by the full count even for a dropped point, so the next point starts right
            // after this point's hit arrays.
            consumedESResult += size;
        }

        if (sellingPointSegmentCandidateList.isEmpty()) {
            log.error("全部卖点召回片段都为空，片段不够，请补充更多素材");
            throw new BizException(ResultStatusEnum.NOT_ENOUGH_MATERIAL_ERROR);
        }
        // 打印所有卖点的简要信息
        sellingPointSegmentCandidateList.forEach(spsc -> {
            log.info(spsc.simpleInfo());
        });
        List<SellingPointSegmentPermutation> sellingPointSegmentPermutationList = new ArrayList<>();
        // Each per-point beam is finished before the strategy level starts, because the strategy
        // search reads their completed lists.
        sellingPointSegmentCandidateList.forEach(spsc -> {
            SellingPointSegmentPermutation sellingPointSegmentPermutation = new SellingPointSegmentPermutation(spsc, maxBeamSize, similarityThreshold, countGreenChannel, resultCount.get().getAsInt(), minDuration.get().getAsLong(), maxDuration.get().getAsLong());
            sellingPointSegmentPermutation.beamSearch();
            sellingPointSegmentPermutationList.add(sellingPointSegmentPermutation);
        });

        // Joins the beams in list order, which is the input order of selling points without the
        // dropped ones.
        StrategySegmentPermutation strategySegmentPermutation = new StrategySegmentPermutation(sellingPointSegmentPermutationList, maxBeamSize, similarityThreshold, countGreenChannel, resultCount.get().getAsInt(), minDuration.get().getAsLong(), maxDuration.get().getAsLong());
        strategySegmentPermutation.beamSearch();

        // Both outputs are cut to the same length, the smaller of resultCount and the final beam
        // size, so duration i still belongs to permutation i.
        List<List<Long>> permutation = strategySegmentPermutation.getPermutationList().subList(0, Math.min(resultCount.get().getAsInt(), strategySegmentPermutation.getPermutationList().size()));
        List<Long> permutationDurationList = strategySegmentPermutation.getPermutationDurationList().subList(0, Math.min(resultCount.get().getAsInt(), strategySegmentPermutation.getPermutationDurationList().size()));

        context.put(outputPermutation, permutation);
        context.put(outputPermutationDuration, permutationDurationList);
        // Holds every hit segment object from all kept selling points, not only those used in the
        // returned lists.
        context.put(outputSegmentsId2ObjMap, strategySegmentPermutation.getSegmentId2ObjMap());
        return true;
    }


    /**
     * Index of one selling point's hits. It keeps the point's own attribute values next to the
     * order-wide sets. For each added segment it stores the JSON, cut score, duration and resource
     * id, plus two-way maps between segments and the three-part attribute values they carry. The
     * permutation classes read the hits only through these maps.
     */
    @Data
    public static class SellingPointSegmentCandidate {
        private Long sellingPointId;
        // 当前卖点的属性
        private List<String> goodsAttrsList = new ArrayList<>();
        /**
         * Three-part prefixes of goodsAttrsList in the same order; entries with fewer than three
         * parts are skipped and repeats are kept.
         */
        private List<String> goodsAttrsValueList = new ArrayList<>();
        // 订单粒度的卖点 goodsAttrs 级别
        private Set<String> orderGoodsAttrsConfigSet = new HashSet<>();
        // 订单粒度的卖点 goodsAttrsValue 级别
        private Set<String> orderGoodsAttrsValueSet = new HashSet<>();
        // segmentId: segmentInfo
        private Map<Long, JsonObject> segmentId2ObjMap = new HashMap<>();
        /**
         * Per-segment ratio_subtitle_score, or 0 when it is absent or null.
         */
        private Map<Long, Long> segmentId2CutScoreMap = new HashMap<>();
        // segmentId: existedGoodsAttrValueSet
        private Map<Long, Set<String>> segmentId2GoodsAttrValuePathMap = new HashMap<>();
        // existedGoodsAttrValuePath: segmentIdSet
        private Map<String, Set<Long>> goodsAttrValuePath2segmentIdMap = new HashMap<>();
        /**
         * Per-segment duration. invoke treats an empty map as a selling point with no hits.
         */
        private Map<Long, Long> segmentId2DurationMap = new HashMap<>();
        // segmentId: resourceId
        private Map<Long, Long> segmentId2ReferMap = new HashMap<>();

        /**
         * Parses this point's own attributes the same way invoke builds the order-wide sets, then
         * copies both order-wide sets into this instance.
         */
        public SellingPointSegmentCandidate(JsonObject sellingPoint, Set<String> orderGoodsAttrsValue, Set<String> orderGoodsAttrsConfigSet) {
            // sellingPointId is read unconditionally, so every selling point object must carry it.
            this.sellingPointId = sellingPoint.getAsJsonPrimitive("sellingPointId").getAsLong();
            if (sellingPoint.has("goodsAttrsList") && JsonNull.INSTANCE != sellingPoint.get("goodsAttrsList")) {
                sellingPoint.getAsJsonArray("goodsAttrsList").forEach(attr -> {
                    this.goodsAttrsList.add(attr.getAsString());
                    String[] splitedAttr = attr.getAsString().split("_");
                    if (splitedAttr.length >= 3) {
                        this.goodsAttrsValueList.add(splitedAttr[0] + "_" + splitedAttr[1] + "_" + splitedAttr[2]);
                    }
                });
            }
            // 订单粒度的所有卖点属性
            this.orderGoodsAttrsValueSet.addAll(orderGoodsAttrsValue);
            this.orderGoodsAttrsConfigSet.addAll(orderGoodsAttrsConfigSet);
        }

        public Set<Long> getSegmentByGoodsAttrValueStr(String goodsAttrValueStr) {
            // Null when no added segment carries the value. beamSearch only asks for values that
            // survived retainAll against this map's keys.
            return this.goodsAttrValuePath2segmentIdMap.get(goodsAttrValueStr);
        }

        public Long getDurationBySegmentId(Long segId) {
            return this.segmentId2DurationMap.get(segId);
        }

        public Set<String> getGoodsAttrValueSetBySegmentId(Long segId) {
            return this.segmentId2GoodsAttrValuePathMap.get(segId);
        }

        /**
         * Returns null for a null id or an id never added. Every added segment has an entry, 0 by
         * default.
         */
        public Long getCutScoreBySegmentId(Long segId) {
            if (null == segId || !this.segmentId2CutScoreMap.containsKey(segId)) {
                return null;
            }
            return this.segmentId2CutScoreMap.get(segId);
        }

        public Long getReferBySegmentId(Long segId) {
            return this.segmentId2ReferMap.get(segId);
        }

        /**
         * Returns false and records nothing for null input or input without segment_id. Adding the
         * same id twice overwrites its object, cut score, duration and resource id, while its
         * attribute values accumulate.
         */
        public boolean addSegment(JsonObject segment) {
            if (null == segment || !segment.has("segment_id")) {
                return false;
            }
            Long segmentId = segment.getAsJsonPrimitive("segment_id").getAsLong();
            this.segmentId2ObjMap.put(segmentId, segment);
            if (segment.has("ratio_subtitle_score") && !segment.get("ratio_subtitle_score").isJsonNull()) {
                Long ratioSubtitleScore = segment.getAsJsonPrimitive("ratio_subtitle_score").getAsLong();
                this.segmentId2CutScoreMap.put(segmentId, ratioSubtitleScore);
            } else {
                this.segmentId2CutScoreMap.put(segmentId, 0L);
            }
            // Both branches below apply the same filter and the same two-way indexing.
            if (segment.has("goods_attrs_real_strs") && JsonNull.INSTANCE != segment.get("goods_attrs_real_strs")) {
                JsonElement goodsAttrRealPath = segment.get("goods_attrs_real_strs");
                if (goodsAttrRealPath.isJsonArray()) {
                    // 属性字段可能是数组，也可能是逗号分隔的字符串
                    goodsAttrRealPath.getAsJsonArray().forEach(attr -> {
                        // Only attributes that match the order-wide configuration are indexed. A
                        // segment whose attributes all fail still has its object, duration and
                        // resource id stored, but no attribute value points to it, so the beam
                        // search never picks it.
                        if (availableInThisStrategy(this.orderGoodsAttrsConfigSet, attr.getAsString())) {
                            String[] splitedAttr = attr.getAsString().split("_");
                            if (splitedAttr.length >= 3) {
                                // Indexed by the first three parts, for example 1_2_3_4 as 1_2_3,
                                // in both the segment-to-values and value-to-segments maps.
                                String goodsAttrsValue = splitedAttr[0] + "_" + splitedAttr[1] + "_" + splitedAttr[2];
                                if (this.segmentId2GoodsAttrValuePathMap.containsKey(segmentId)) {
                                    this.segmentId2GoodsAttrValuePathMap.get(segmentId).add(goodsAttrsValue);
                                } else {
                                    this.segmentId2GoodsAttrValuePathMap.put(segmentId, new HashSet<String>() {{
                                        add(goodsAttrsValue);
                                    }});
                                }
                                if (this.goodsAttrValuePath2segmentIdMap.containsKey(goodsAttrsValue)) {
                                    this.goodsAttrValuePath2segmentIdMap.get(goodsAttrsValue).add(segmentId);
                                } else {
                                    this.goodsAttrValuePath2segmentIdMap.put(goodsAttrsValue, new HashSet<Long>() {{
                                       add(segmentId);
                                    }});
                                }
                            }
                        }
                    });
                } else {
                    // String form: it is split on commas, and each piece is filtered and indexed
                    // exactly as an array element would be.
                    String attrs = goodsAttrRealPath.getAsJsonPrimitive().getAsString();
                    String[] attrSplited = attrs.split(",");
                    for (String attr : attrSplited) {
                        if (availableInThisStrategy(this.orderGoodsAttrsConfigSet, attr)) {
                            String[] splitedAttr = attr.split("_");
                            if (splitedAttr.length >= 3) {
                                String goodsAttrsValue = splitedAttr[0] + "_" + splitedAttr[1] + "_" + splitedAttr[2];

                                if (this.segmentId2GoodsAttrValuePathMap.containsKey(segmentId)) {
                                    this.segmentId2GoodsAttrValuePathMap.get(segmentId).add(goodsAttrsValue);
                                } else {
                                    this.segmentId2GoodsAttrValuePathMap.put(segmentId, new HashSet<String>() {{
                                        add(goodsAttrsValue);
                                    }});
                                }
                                if (this.goodsAttrValuePath2segmentIdMap.containsKey(goodsAttrsValue)) {
                                    this.goodsAttrValuePath2segmentIdMap.get(goodsAttrsValue).add(segmentId);
                                } else {
                                    this.goodsAttrValuePath2segmentIdMap.put(goodsAttrsValue, new HashSet<Long>() {{
                                        add(segmentId);
                                    }});
                                }
                            }
                        }
                    }
                }
            }
            // duration and resource_id are read unconditionally, so every segment with a
            // segment_id must carry both.
            Long duration = segment.getAsJsonPrimitive("duration").getAsLong();
            this.segmentId2DurationMap.put(segmentId, duration);
            Long refer = segment.getAsJsonPrimitive("resource_id").getAsLong();
            this.segmentId2ReferMap.put(segmentId, refer);

            return true;
        }

        // 与配置属性相同，或者是某个配置属性的前缀，都视为命中
        private boolean availableInThisStrategy(Set<String> orderGoodsAttrsConfigSet, String asString) {
            // Matches against the order-wide config set, so an attribute counts if any selling
            // point of the order configures it. With 1_2_3_4 configured, a segment attribute 1_2_3
            // matches as a prefix, while 1_2_3_4_5 does not.
            for (String s : orderGoodsAttrsConfigSet) {
                if (StringUtils.equals(s, asString)) {
                    return true;
                }
                if (s.startsWith(asString)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Summary for logging; it leaves out the segment objects and resource ids.
         */
        public String simpleInfo() {
            return "segmentId2CutScoreMap:" + this.segmentId2CutScoreMap.toString()+ ";" + "segmentId2GoodsAttrValuePathMap" + this.segmentId2GoodsAttrValuePathMap.toString() + ";"+ "goodsAttrValuePath2segmentIdMap" + this.goodsAttrValuePath2segmentIdMap.toString()+ ";"+ "segmentId2DurationMap" + this.segmentId2DurationMap.toString();
        }
    }


    /**
     * Beam search over one selling point's segments. The six permutation lists are parallel: index
     * i in each describes the same candidate list of segment ids, its total duration,
     * attribute-value counts, cut score sum, distinct resource ids and score. beamSearch must run
     * once before the strategy level reads the lists.
     */
    @Data
    public static class SellingPointSegmentPermutation {
        private SellingPointSegmentCandidate sellingPointSegmentCandidate;
        private Integer maxBeamSize;
        private Double similarityThreshold;
        private Integer countGreenChannel;
        private Integer resultCount;
        private Long minDuration;
        private Long maxDuration;

        /**
         * Scratch set reused by isSim and cleared at the start of every call.
         */
        private HashSet<Long> mergeSet = new HashSet<>();
        private List<List<Long>> permutationList = new ArrayList<>();
        private List<Long> permutationDurationList = new ArrayList<>();
        /**
         * For each candidate, how many of its segments carry each three-part attribute value.
         */
        private List<Map<String, Integer>> permutationGoodsAttrList = new ArrayList<>();
        /**
         * Sum of the segments' cut scores; calcScore divides it by the segment count.
         */
        private List<Long> permutationCutScoreList = new ArrayList<>();
        /**
         * Distinct resource ids behind the candidate's segments; each extra source lowers the
         * score.
         */
        private List<Set<Long>> permutationReferList = new ArrayList<>();
        private List<Double> permutationScoreList = new ArrayList<>();

        public SellingPointSegmentPermutation(SellingPointSegmentCandidate sellingPointSegmentCandidate, Integer maxBeamSize, Double similarityThreshold, Integer countGreenChannel, Integer resultCount, Long minDuration, Long maxDuration) {
            this.sellingPointSegmentCandidate = sellingPointSegmentCandidate;
            this.maxBeamSize = maxBeamSize;
            this.similarityThreshold = similarityThreshold;
            this.countGreenChannel = countGreenChannel;
            this.resultCount = resultCount;
            this.minDuration = minDuration;
            this.maxDuration = maxDuration;
        }

        /**
         * Current beam size, which the strategy level uses as the loop bound over this point's
         * candidates.
         */
        public Integer getPermutationCount() {
            return this.permutationList.size();
        }

        // 按卖点属性逐个扩展片段排列：第一个属性作为起点，之后每个属性在已有排列上追加含该属性的片段
        public void beamSearch() {
            // Working list of this point's attribute values, in configuration order.
            List<String> tagHaveSegment = new ArrayList<String>(){{
                addAll(sellingPointSegmentCandidate.goodsAttrsValueList);
            }};
            // 只保留有片段的属性
            tagHaveSegment.retainAll(this.sellingPointSegmentCandidate.goodsAttrValuePath2segmentIdMap.keySet());
            // retainAll keeps duplicates, so a value listed twice is processed twice. On the
            // second pass every candidate already carries that value, so no extensions are added,
            // but the beam is still rescored and trimmed. When no value has any segment, the point
            // cannot contribute and the whole request fails.
            if (tagHaveSegment.isEmpty()) {
                throw new BizException(ResultStatusEnum.NOT_ENOUGH_MATERIAL_ERROR.getCode(), ResultStatusEnum.NOT_ENOUGH_MATERIAL_ERROR.getMsg() + "SellingPointID:" + this.sellingPointSegmentCandidate.getSellingPointId());
            }
            for (int i = 0; i < tagHaveSegment.size(); i++) {
                String attrValueStr = tagHaveSegment.get(i);
                // The first value seeds the beam with one single-segment candidate per segment
                // carrying it; for example, segments {7, 9} give [[7], [9]].
                if (0 == i) {
                    List<List<Long>> resultTmp = new ArrayList<>();
                    List<Long> resultDurationListTmp = new ArrayList<>();
                    List<Map<String, Integer>> resultGoodsAttrListTmp = new ArrayList<>();
                    List<Long> resultCutScoreListTmp = new ArrayList<>();
                    List<Set<Long>> resultReferListTmp = new ArrayList<>();
                    List<Double> resultScoreListTmp = new ArrayList<>();
                    this.sellingPointSegmentCandidate.getSegmentByGoodsAttrValueStr(attrValueStr).forEach(segId -> {
                        resultTmp.add(new ArrayList<Long>(){{add(segId);}});
                        resultDurationListTmp.add(this.sellingPointSegmentCandidate.getDurationBySegmentId(segId));
                        Map<String, Integer> t = new HashMap<>();
                        // Segments reached through the value map always have an attribute set, so
                        // this lookup finds one.
                        this.sellingPointSegmentCandidate.getGoodsAttrValueSetBySegmentId(segId).forEach(attr -> {
                           t.put(attr, 1);
                        });
                        resultGoodsAttrListTmp.add(t);
                        resultCutScoreListTmp.add(this.sellingPointSegmentCandidate.getCutScoreBySegmentId(segId));
                        resultReferListTmp.add(new HashSet<Long>(){{add(sellingPointSegmentCandidate.getReferBySegmentId(segId));}});
                    });
                    // 时长不超限的排列个数，calcScore 中扣减
                    List<Integer> timeGoodCount = new ArrayList<Integer>(){{
                        // Starts at the candidate count. calcScore subtracts one for each
                        // over-length candidate, so afterwards it holds how many candidates fit
                        // within maxDuration.
                        add(resultTmp.size());
                    }};
                    // timeGoodCount is a one-element list, so calcScore can update the count in
                    // place while it returns the scores.
                    resultScoreListTmp = calcScore(resultTmp, resultDurationListTmp, resultGoodsAttrListTmp, resultCutScoreListTmp, resultReferListTmp, this.sellingPointSegmentCandidate.goodsAttrsValueList, timeGoodCount);
                    // The condition holds only when no seed candidate fits within maxDuration. It
                    // is reported with the ORAL_PIT_TIME_TOO_LONG code and this selling point's
                    // id.
                    AssertsUtil.isTrue(timeGoodCount.get(0) <= 0, ResultStatusEnum.ORAL_PIT_TIME_TOO_LONG.getCode(), ResultStatusEnum.ORAL_PIT_TIME_TOO_LONG.getMsg() + ",卖点ID=" + this.sellingPointSegmentCandidate.getSellingPointId());
                    // 根据分数排列
                    List<Integer> indices = new ArrayList<>();
                    for (int ii = 0; ii < resultScoreListTmp.size(); ii++) {
                        indices.add(ii);
                    }
                    List<Double> finalResultScoreList = resultScoreListTmp;
                    // Sorts positions rather than candidates, so all six parallel lists can be
                    // reordered the same way. Collections.sort is stable, so equal scores keep
                    // their insertion order.
                    Collections.sort(indices, new Comparator<Integer>() {
                        @Override
                        public int compare(Integer i1, Integer i2) {
                            Double x1 = finalResultScoreList.get(i1);
                            Double x2 = finalResultScoreList.get(i2);

                            return Double.compare(x2, x1); // reversed
                        }
                    });
                    // Over-length candidates carry a -10,000,000 penalty, which places them after
                    // in-length ones unless other terms reach that size. At least one candidate is
                    // always taken, because the stop check runs after the add. Example: 5 seeds, 2
                    // of them too long, and maxBeamSize 10 give a beam of the best 3.
                    for (int ii: indices) {
                        // 按分数从高到低入栈，取满时长合规的个数或 maxBeamSize 个为止
                        permutationList.add(resultTmp.get(ii));
                        permutationDurationList.add(resultDurationListTmp.get(ii));
                        permutationGoodsAttrList.add(resultGoodsAttrListTmp.get(ii));
                        permutationCutScoreList.add(resultCutScoreListTmp.get(ii));
                        permutationReferList.add(resultReferListTmp.get(ii));
                        permutationScoreList.add(resultScoreListTmp.get(ii));
                        if (timeGoodCount.get(0) <= permutationList.size() || maxBeamSize <= permutationList.size()) {
                            break;
                        }
                    }
                } else {
                    // Each later value extends the existing beam with segments that carry it.
                    Set<Long> curSet = sellingPointSegmentCandidate.getSegmentByGoodsAttrValueStr(attrValueStr);
                    selfCopyAppendBeam(curSet, attrValueStr);
                }
                log.info(simpleInfo(i));
            }
        }

        // 保留已有排列，并对不含当前属性的排列追加含当前属性的片段
        private void selfCopyAppendBeam(Set<Long> curSet, String curAttrValueStr) {
            // Builds the next generation. Every current candidate is copied unchanged, and each
            // one that lacks curAttrValueStr also yields one extension for each segment in curSet
            // that it does not already hold. Example: beam [[1]] without value B and curSet {2, 3}
            // gives [[1], [1, 2], [1, 3]]. The whole generation is then rescored and trimmed.
            List<List<Long>> result = new ArrayList<>();
            List<Long> resultDurationList = new ArrayList<>();
            List<Map<String, Integer>> resultGoodsAttrList = new ArrayList<>();
            List<Long> resultCutScoreList = new ArrayList<>();
            List<Set<Long>> resultReferList = new ArrayList<>();
            List<Double> resultScoreList = new ArrayList<>();
            for (int ind =0; ind < this.permutationList.size(); ind++) {
                // Carried candidates share their list objects with the previous beam; the
                // extensions below are new lists.
                result.add(this.permutationList.get(ind));
                resultDurationList.add(this.permutationDurationList.get(ind));
                resultGoodsAttrList.add(this.permutationGoodsAttrList.get(ind));
                resultCutScoreList.add(this.permutationCutScoreList.get(ind));
                resultReferList.add(this.permutationReferList.get(ind));
                // A candidate that already has the value is only carried. A segment added for
                // another value may still bring this value again, which calcScore counts as a
                // repeat.
                if (!this.permutationGoodsAttrList.get(ind).keySet().contains(curAttrValueStr)) {
                    // 留存
                    List<Long> oneResult = this.permutationList.get(ind);
                    Map<String, Integer> oneGoodsAttrList = this.permutationGoodsAttrList.get(ind);
                    Set<Long> oneReferList = this.permutationReferList.get(ind);
                    // 拓展
                    for (Long oneCur: curSet) {
                       // Skipping segments that are already present keeps the ids in a candidate
                       // distinct. isSim relies on this when it derives overlap from list sizes.
                       if (!oneResult.contains(oneCur)) {
                           result.add(new ArrayList<Long>(){{addAll(oneResult); add(oneCur);}});
                           // Duration and cut score are running sums: the parent's total plus the
                           // new segment's value.
                           resultDurationList.add(this.sellingPointSegmentCandidate.getDurationBySegmentId(oneCur) + this.permutationDurationList.get(ind));
                           HashMap<String, Integer> t = new HashMap<String, Integer>() {{
                               putAll(oneGoodsAttrList);
                           }};
                           // Counts rise by one for each attribute value of the new segment, so a
                           // value brought by two segments reaches 2.
                           this.sellingPointSegmentCandidate.getGoodsAttrValueSetBySegmentId(oneCur).forEach(attr -> {
                                if (t.containsKey(attr)) {
                                    t.put(attr, t.get(attr) + 1);
                                } else {
                                    t.put(attr, 1);
                                }
                           });
                           resultGoodsAttrList.add(t);
                           resultCutScoreList.add(this.permutationCutScoreList.get(ind) + this.sellingPointSegmentCandidate.getCutScoreBySegmentId(oneCur));
                           // Union of the parent's resource ids with the new segment's; the same
                           // resource used twice counts once.
                           resultReferList.add(new HashSet<Long>(){{addAll(oneReferList);add(sellingPointSegmentCandidate.getReferBySegmentId(oneCur));}});
                       }
                    }
                }
            }

            int t = result.size();
            // Fresh over-length counter for this generation, starting at its full size.
            List<Integer> timeGoodCount = new ArrayList<Integer>(){{
                add(t);
            }};
            // Scores every candidate, carried ones included, because resultScoreList is filled
            // only here.
            resultScoreList = calcScore(result, resultDurationList, resultGoodsAttrList, resultCutScoreList, resultReferList, this.sellingPointSegmentCandidate.goodsAttrsValueList, timeGoodCount);
            // As in the first round, the condition holds only when every candidate of this
            // generation exceeds maxDuration.
            AssertsUtil.isTrue(timeGoodCount.get(0)<=0, ResultStatusEnum.ORAL_PIT_TIME_TOO_LONG.getCode(), ResultStatusEnum.ORAL_PIT_TIME_TOO_LONG.getMsg() + ",卖点ID=" + this.sellingPointSegmentCandidate.getSellingPointId());
            // 根据分数排列
            List<Integer> indices = new ArrayList<>();
            for (int i = 0; i < resultScoreList.size(); i++) {
                indices.add(i);
            }
            List<Double> finalResultScoreList1 = resultScoreList;
            Collections.sort(indices, new Comparator<Integer>() {
                @Override
                public int compare(Integer i1, Integer i2) {
                    Double x1 = finalResultScoreList1.get(i1);
                    Double x2 = finalResultScoreList1.get(i2);
                    return Double.compare(x2, x1); // reversed
                }
            });
            // Copies of the six lists in descending score order.
            List<List<Long>> resultTmp = new ArrayList<>();
            List<Long> resultDurationListTmp = new ArrayList<>();
            List<Map<String, Integer>> resultGoodsAttrListTmp = new ArrayList<>();
            List<Long> resultCutScoreListTmp = new ArrayList<>();
            List<Set<Long>> resultReferListTmp = new ArrayList<>();
            List<Double> resultScoreListTmp = new ArrayList<>();
            for (int i: indices) {
                resultTmp.add(result.get(i));
                resultDurationListTmp.add(resultDurationList.get(i));
                resultGoodsAttrListTmp.add(resultGoodsAttrList.get(i));
                resultCutScoreListTmp.add(resultCutScoreList.get(i));
                resultReferListTmp.add(resultReferList.get(i));
                resultScoreListTmp.add(resultScoreList.get(i));
            }
            // Trimming has three cases. With fewer candidates than maxBeamSize, all are kept in
            // score order. Otherwise, if no more than maxBeamSize fit in time, exactly those
            // timeGoodCount best are kept. Only when more than maxBeamSize fit do the similarity
            // filter and the head scatter run before the cut to maxBeamSize.
            if (resultTmp.size() >= maxBeamSize) {
                if (timeGoodCount.get(0)<=maxBeamSize) {
                    // After the sort, over-length candidates sit at or beyond index timeGoodCount,
                    // so this cut drops them.
                    permutationList = resultTmp.subList(0, timeGoodCount.get(0));
                    permutationDurationList = resultDurationListTmp.subList(0, timeGoodCount.get(0));
                    permutationGoodsAttrList = resultGoodsAttrListTmp.subList(0, timeGoodCount.get(0));
                    permutationCutScoreList = resultCutScoreListTmp.subList(0, timeGoodCount.get(0));
                    permutationReferList = resultReferListTmp.subList(0, timeGoodCount.get(0));
                    permutationScoreList = resultScoreListTmp.subList(0, timeGoodCount.get(0));
                } else {
                    // The unsorted lists are emptied and reused to collect the candidates that
                    // pass the similarity filter.
                    result.clear();
                    resultDurationList.clear();
                    resultGoodsAttrList.clear();
                    resultCutScoreList.clear();
                    resultReferList.clear();
                    resultScoreList.clear();
                    // Greedy pass in score order over in-length candidates. Each is kept unless it
                    // is similar to one already kept, so the higher-scoring member of a similar
                    // pair survives.
                    for (int ind =0; ind < timeGoodCount.get(0); ind++) {
                        // 2.2. 根据素材的相似度来进行重复项的筛选
                        if (!isSimilar(result, resultTmp.get(ind), similarityThreshold, countGreenChannel)) {
                            result.add(resultTmp.get(ind));
                            resultDurationList.add(resultDurationListTmp.get(ind));
                            resultGoodsAttrList.add(resultGoodsAttrListTmp.get(ind));
                            resultCutScoreList.add(resultCutScoreListTmp.get(ind));
                            resultReferList.add(resultReferListTmp.get(ind));
                            resultScoreList.add(resultScoreListTmp.get(ind));
                        }
                    }
                    // Reorders the survivors so that candidates with different first segments
                    // alternate. Because survivors are in score order, each scatter round takes
                    // the best remaining candidate for each first segment.
                    List<Integer> headScatterIndex = headScatter(result, null);
                    resultTmp.clear();
                    resultDurationListTmp.clear();
                    resultGoodsAttrListTmp.clear();
                    resultCutScoreListTmp.clear();
                    resultReferListTmp.clear();
                    resultScoreListTmp.clear();
                    for (int ind: headScatterIndex) {
                        resultTmp.add(result.get(ind));
                        resultDurationListTmp.add(resultDurationList.get(ind));
                        resultGoodsAttrListTmp.add(resultGoodsAttrList.get(ind));
                        resultCutScoreListTmp.add(resultCutScoreList.get(ind));
                        resultReferListTmp.add(resultReferList.get(ind));
                        resultScoreListTmp.add(resultScoreList.get(ind));
                    }
                    // Cutting after the scatter favours variety of first segment over strict score
                    // order.
                    this.permutationList =resultTmp.subList(0, Math.min(maxBeamSize, resultTmp.size()));
                    this.permutationDurationList =resultDurationListTmp.subList(0, Math.min(maxBeamSize, resultDurationListTmp.size()));
                    this.permutationGoodsAttrList =resultGoodsAttrListTmp.subList(0, Math.min(maxBeamSize, resultGoodsAttrListTmp.size()));
                    this.permutationCutScoreList =resultCutScoreListTmp.subList(0, Math.min(maxBeamSize, resultCutScoreListTmp.size()));
                    this.permutationReferList =resultReferListTmp.subList(0, Math.min(maxBeamSize, resultReferListTmp.size()));
                    this.permutationScoreList =resultScoreListTmp.subList(0, Math.min(maxBeamSize, resultScoreListTmp.size()));
                }
            } else {
                // Below maxBeamSize the whole generation becomes the beam in score order,
                // over-length candidates included.
                this.permutationList =resultTmp;
                this.permutationDurationList =resultDurationListTmp;
                this.permutationGoodsAttrList =resultGoodsAttrListTmp;
                this.permutationCutScoreList =resultCutScoreListTmp;
                this.permutationReferList =resultReferListTmp;
                this.permutationScoreList =resultScoreListTmp;
            }
        }

        // 计算每个排列的分数；超出最大时长的排列会从 timeGoodCount 中扣除
        private List<Double> calcScore(List<List<Long>> resultList, List<Long> resultDurationList, List<Map<String, Integer>> resultGoodsAttrList, List<Long> resultCutScoreList, List<Set<Long>> resultReferList, List<String> orderGoodsAttrList, List<Integer> timeGoodCount) {
            // Scores position ind from the parallel lists. orderGoodsAttrList receives this
            // selling point's attribute values, not the order-wide set. Worked example within
            // duration: counts {A:1, B:1, X:1} with point values [A, B], cut scores 60 and 80 over
            // two segments, and two resources give 200 - 10 - 40 + 70 - 100 = 120.
            List<Double> result = new ArrayList<>();
            // 按数位：卖点属性，时间限制，原本属性，字幕切割分数，-refer量
            for (int ind =0; ind < resultDurationList.size(); ind++) {
                AtomicReference<Double> scoreTmp = new AtomicReference<>(0.0);
                // maxDuration is multiplied by 1000 before it is compared with the summed segment
                // durations. The penalty also decrements timeGoodCount[0], the caller's count of
                // in-length candidates.
                if (resultDurationList.get(ind) > maxDuration * 1000L) {
                    (scoreTmp).updateAndGet(v -> v + (-10000000.0));
                    timeGoodCount.set(0, timeGoodCount.get(0)-1);
                }
                // Each point value present earns 100, and each value present more than once loses
                // that 100 again.
                Set<String> tmpStringSet = new HashSet<>();
                tmpStringSet.addAll(resultGoodsAttrList.get(ind).keySet());
                tmpStringSet.retainAll(orderGoodsAttrList);
                (scoreTmp).updateAndGet(v -> v + tmpStringSet.size() * 100.0);
                int finalInd = ind;
                tmpStringSet.forEach(attr -> {
                    if (resultGoodsAttrList.get(finalInd).get(attr) > 1) {
                        (scoreTmp).updateAndGet(v -> v + (-100.0));
                    }
                });
                // Each value present that is not one of this point's values costs 10, and every
                // candidate also loses a flat 40.
                tmpStringSet.clear();
                tmpStringSet.addAll(resultGoodsAttrList.get(ind).keySet());
                tmpStringSet.removeAll(orderGoodsAttrList);
                (scoreTmp).updateAndGet(v -> v + (tmpStringSet.size() * (-10.0) + (-40)));
                // Mean cut score per segment; for example, a sum of 140 over 2 segments adds 70.
                // segCount is at least one because every candidate holds a segment.
                Long cutScoreSum = resultCutScoreList.get(ind);
                Integer segCount = resultList.get(ind).size();
                (scoreTmp).updateAndGet(v -> v + (((double) cutScoreSum) / (double) segCount));
                // Each resource beyond the first costs 100.
                Integer referCount = resultReferList.get(ind).size();
                (scoreTmp).updateAndGet(v -> v + ((referCount - 1) * (-100.0)));
                result.add(scoreTmp.get());
            }
            return result;
        }

        /**
         * True when b is similar to any list already in a. A null or empty a never is, so the
         * first candidate of a filter pass is always kept.
         */
        private boolean isSimilar(List<List<Long>> a, List<Long> b, Double threshold, Integer countGreenChannel) {
            if (null==a || a.size() == 0) {
                return false;
            }
            for (List<Long> oneA: a) {
                if (isSim(oneA, b, threshold, countGreenChannel)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Overlap is |a| + |b| - |union|, which counts shared ids correctly because each list
         * holds distinct ids. Up to countGreenChannel shared ids are always tolerated; beyond
         * that, the pair is similar when overlap divided by union exceeds threshold. Example:
         * [1,2,3] against [1,2,4] gives union 4 and overlap 2. With countGreenChannel 1 the ratio
         * 0.5 is tested, and with 2 the pair is not similar.
         */
        private boolean isSim(List<Long> a, List<Long> b, Double threshold, Integer countGreenChannel) {
            mergeSet.clear();
            mergeSet.addAll(a);
            mergeSet.addAll(b);
            if (mergeSet.size() >= b.size() + a.size() - countGreenChannel) {
                // 容忍可替换片段差
                return false;
            }
            double sim = (double) (b.size() + a.size() - mergeSet.size()) / (double) (mergeSet.size());
            return sim > threshold;
        }

        /**
         * Log line for round i, listing all six parallel lists.
         */
        public String simpleInfo(Integer i) {
            return "SellingPointId:"+ this.sellingPointSegmentCandidate.getSellingPointId() + ";round:" + i + ";permutationList:" + permutationList.toString()
                    + ";permutationDurationList"+permutationDurationList.toString()
                    + ";permutationGoodsAttrList"+permutationGoodsAttrList.toString()
                    + ";permutationCutScoreList"+permutationCutScoreList.toString()
                    + ";permutationReferList"+permutationReferList.toString()
                    + ";permutationScoreList"+permutationScoreList.toString();
        }
    }

    /**
     * Strategy-level beam made of three parallel lists: segment ids, total duration and score.
     * beamSearch must run after every per-point beamSearch, and invoke reads its lists afterwards.
     */
    @Data
    // 将各卖点内的片段排列依次合并成整个策略的排列，合并过程中做相似过滤和按头部片段打散
    public static class StrategySegmentPermutation {
        // 保存了一个策略的所有卖点
        private List<SellingPointSegmentPermutation> sellingPointList;
        // segmentId: segmentInfo
        private Map<Long, JsonObject> segmentId2ObjMap = new HashMap<>();
        private Integer maxBeamSize;
        private Double similarityThreshold;
        private Integer countGreenChannel;
        private Integer resultCount;
        private Long minDuration;
        private Long maxDuration;
        /**
         * Scratch set reused by isSim and cleared on every call.
         */
        private HashSet<Long> mergeSet = new HashSet<>();
        private List<List<Long>> permutationList = new ArrayList<>();
        private List<Long> permutationDurationList = new ArrayList<>();
        private List<Double> permutationScoreList = new ArrayList<>();

        public StrategySegmentPermutation(List<SellingPointSegmentPermutation> sellingPointList, Integer maxBeamSize, Double similarityThreshold, Integer countGreenChannel, Integer resultCount, Long minDuration, Long maxDuration) {
            this.sellingPointList = sellingPointList;
            this.maxBeamSize = maxBeamSize;
            this.similarityThreshold = similarityThreshold;
            this.countGreenChannel = countGreenChannel;
            this.resultCount = resultCount;
            this.minDuration = minDuration;
            this.maxDuration = maxDuration;
            // Later selling points overwrite earlier entries for the same segment id.
            sellingPointList.forEach(sp -> {
                this.segmentId2ObjMap.putAll(sp.sellingPointSegmentCandidate.getSegmentId2ObjMap());
            });
        }

        /**
         * The first point's beam becomes the starting beam as it is, sharing its lists. Each later
         * point is folded in by cross product.
         */
        public void beamSearch() {
            for (int i = 0; i < sellingPointList.size(); i++) {
                if (0 == i) {
                    permutationList = sellingPointList.get(i).getPermutationList();
                    permutationDurationList = sellingPointList.get(i).getPermutationDurationList();
                    permutationScoreList = sellingPointList.get(i).getPermutationScoreList();
                } else {
                    selfCopyAppendBeam(sellingPointList.get(i));
                }
                log.info(simpleInfo(i));
            }
        }

        /**
         * Unlike the per-point step, nothing is carried unchanged. Every result joins one existing
         * candidate with one of currentSellingPoint's candidates, so each final list draws on
         * every kept selling point.
         */
        private void selfCopyAppendBeam(SellingPointSegmentPermutation currentSellingPoint) {
            List<List<Long>> result = new ArrayList<>();
            List<Long> resultDurationList = new ArrayList<>();
            List<Double> resultScoreList = new ArrayList<>();
            for (int ind =0; ind < permutationList.size(); ind++) {
                // Parent values. Each pairing below starts from a fresh copy of the parent's id
                // list, so sibling results do not share it.
                List<Long> prePermutation = permutationList.get(ind);
                Long preDuration = this.permutationDurationList.get(ind);
                Double preScore = this.permutationScoreList.get(ind);
                // 已有排列与当前卖点的每个排列两两组合
                for (int i = 0; i < currentSellingPoint.getPermutationCount(); i++) {
                    // The joined score is the plain sum of both parts' scores; it is not
                    // recomputed for the merged list.
                    Long newDuration = preDuration + currentSellingPoint.getPermutationDurationList().get(i);
                    Double newScore = preScore + currentSellingPoint.getPermutationScoreList().get(i);
                    List<Long> newPermutation = new ArrayList<Long>(){{addAll(prePermutation);}};
                    for (Long newSegId: currentSellingPoint.getPermutationList().get(i)) {
                        // Segments already in the list are not added again, and their duration is
                        // taken back out, so the total counts each segment once. Example: [1, 2]
                        // at 5000 joined with [2, 3] at 4000, where segment 2 lasts 1500, gives
                        // [1, 2, 3] at 7500.
                        if (newPermutation.contains(newSegId)) {
                            newDuration -= currentSellingPoint.getSellingPointSegmentCandidate().getDurationBySegmentId(newSegId);
                        } else {
                            newPermutation.add(newSegId);
                        }
                    }
                    // 筛选，然后进行排列
                    if (newDuration <= maxDuration * 1000L) {
                        // Only joins within maxDuration times 1000 enter the pool; longer ones are
                        // dropped here rather than penalised.
                        result.add(newPermutation);
                        resultDurationList.add(newDuration);
                        resultScoreList.add(newScore);
                    }
                }
            }

            // An empty pool means no combination fits the duration limit once this selling point
            // is added.
            if (result.isEmpty()) {
                log.error(ResultStatusEnum.TOO_MUCH_SELLING_POINT.getMsg());
                throw new BizException(ResultStatusEnum.TOO_MUCH_SELLING_POINT);
            }

            // 根据分数排列
            List<Integer> indices = new ArrayList<>();
            for (int i = 0; i < resultScoreList.size(); i++) {
                indices.add(i);
            }
            List<Double> finalResultScoreList = resultScoreList;
            // Stable descending sort of positions, so the three lists can be reordered together.
            Collections.sort(indices, new Comparator<Integer>() {
                @Override
                public int compare(Integer i1, Integer i2) {
                    Double x1 = finalResultScoreList.get(i1);
                    Double x2 = finalResultScoreList.get(i2);

                    return Double.compare(x2, x1); // reversed
                }
            });
            List<List<Long>> resultTmp = new ArrayList<>();
            List<Long> resultDurationListTmp = new ArrayList<>();
            List<Double> resultScoreListTmp = new ArrayList<>();
            for (int i: indices) {
                resultTmp.add(result.get(i));
                resultDurationListTmp.add(resultDurationList.get(i));
                resultScoreListTmp.add(resultScoreList.get(i));
            }

            result.clear();
            resultDurationList.clear();
            resultScoreList.clear();
            // Unlike the per-point step, the similarity filter runs over the whole sorted pool
            // here, with no duration count to bound it.
            for (int ind =0; ind < resultTmp.size(); ind++) {
                        // 2.2. 根据素材的相似度来进行重复项的筛选
                        if (!isSimilar(result, resultTmp.get(ind), similarityThreshold, countGreenChannel)) {
                            result.add(resultTmp.get(ind));
                            resultDurationList.add(resultDurationListTmp.get(ind));
                            resultScoreList.add(resultScoreListTmp.get(ind));
                        }
                    }
            // Scatters by first segment, then cuts to maxBeamSize.
            List<Integer> headScatterIndex = headScatter(result, null);
            resultTmp.clear();
            resultDurationListTmp.clear();
            resultScoreListTmp.clear();
            for (int ind: headScatterIndex) {
                resultTmp.add(result.get(ind));
                resultDurationListTmp.add(resultDurationList.get(ind));
                resultScoreListTmp.add(resultScoreList.get(ind));
            }

            // result.size() equals resultTmp.size() here, because the scatter returns one position
            // for each survivor.
            if (result.size() > maxBeamSize) {
                this.permutationList =resultTmp.subList(0, maxBeamSize);
                this.permutationDurationList =resultDurationListTmp.subList(0, maxBeamSize);
                this.permutationScoreList =resultScoreListTmp.subList(0, maxBeamSize);
            } else {
                this.permutationList =resultTmp;
                this.permutationDurationList =resultDurationListTmp;
                this.permutationScoreList =resultScoreListTmp;
            }

        }

        /**
         * Same rule as the per-point isSimilar: an empty or null a never matches.
         */
        private boolean isSimilar(List<List<Long>> a, List<Long> b, Double threshold, Integer countGreenChannel) {
            if (null==a || a.size() == 0) {
                return false;
            }
            for (List<Long> oneA: a) {
                if (isSim(oneA, b, threshold, countGreenChannel)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Same overlap rule as the per-point isSim, using this object's own scratch set.
         */
        private boolean isSim(List<Long> a, List<Long> b, Double threshold, Integer countGreenChannel) {
            mergeSet.clear();
            mergeSet.addAll(a);
            mergeSet.addAll(b);
            if (mergeSet.size() >= b.size() + a.size() - countGreenChannel) {
                // 容忍可替换片段差
                return false;
            }
            double sim = (double) (b.size() + a.size() - mergeSet.size()) / (double) (mergeSet.size());
            return sim > threshold;
        }
        public String simpleInfo(Integer i) {
            return "round:" + i
                    + ";permutationList:" + permutationList.toString()
                    + ";permutationDurationList"+permutationDurationList.toString()
                    + ";permutationScoreList"+permutationScoreList.toString();
        }
    }
    // 按排列的头部片段打散，返回重排后的下标
    private static List<Integer> headScatter(List<List<Long>> result, List<List<Long>> cached) {
        // Orders the positions of result round-robin by first segment. Buckets are keyed by first
        // id in first-seen order, and each round takes the next position from every bucket.
        // Example: heads [A, A, B, C, B] give buckets A:[0,1], B:[2,4], C:[3] and the output [0,
        // 2, 3, 1, 4]. Every list must be non-empty. Both callers pass null for cached, so the
        // skip map stays empty and only the round-robin applies.
        Map<Long, Integer> cachedHeadCount = new HashMap<>();
        Integer minCount = Integer.MAX_VALUE;
        // With cached lists, each cached first segment gets a number of rounds to sit out. When
        // heads repeat, every count is reduced by the smallest count and heads at that minimum are
        // removed; when all cached heads differ, each keeps a count of 1. Example: cached heads
        // [A, A, B] give A:2 and B:1, then A:1 with B removed, so A sits out one round.
        if (null != cached) {
            for (List<Long> cachedPermutation : cached) {
                if (cachedHeadCount.containsKey(cachedPermutation.get(0))) {
                    cachedHeadCount.put(cachedPermutation.get(0), cachedHeadCount.get(cachedPermutation.get(0)) + 1);
                } else {
                    cachedHeadCount.put(cachedPermutation.get(0), 1);
                }
            }
            if (cachedHeadCount.size() < cached.size()) {
                // 每个头的计数减去最小计数，减到 0 的头不再跳过
                for(Map.Entry<Long, Integer> entry : cachedHeadCount.entrySet()) {
                    minCount = entry.getValue() < minCount ? entry.getValue() : minCount;
                }
                Iterator<Map.Entry<Long, Integer>> cachedHeadCountIt = cachedHeadCount.entrySet().iterator();
                while(cachedHeadCountIt.hasNext()){
                    Map.Entry<Long, Integer> entry = cachedHeadCountIt.next();
                    if (entry.getValue().equals(minCount)) {
                        cachedHeadCountIt.remove();
                    } else {
                        entry.setValue(entry.getValue() - minCount);
                    }
                }
            }
        }
        // 以队头来排列，维护映射，qHead: [queue索引]
        LinkedHashMap<Long, Queue<Integer>> buckets = new LinkedHashMap<>();
        Integer onePermutationIndex = 0;
        while (onePermutationIndex < result.size()) {
            if (buckets.containsKey(result.get(onePermutationIndex).get(0))) {
                buckets.get(result.get(onePermutationIndex).get(0)).add(onePermutationIndex);
            } else {
                Queue<Integer> tmp = new LinkedList<>();
                tmp.offer(onePermutationIndex);
                buckets.put(result.get(onePermutationIndex).get(0), tmp);
            }
            onePermutationIndex++;
        }
        // 轮流从每个头的队列中取一个
        List<Integer> headScatterResult = new ArrayList<>();
        // Loops until every position has been emitted; a bucket is removed once its queue is
        // empty.
        while (headScatterResult.size() < result.size()) {
            Iterator<Map.Entry<Long, Queue<Integer>>> bucketsIt = buckets.entrySet().iterator();
            while (bucketsIt.hasNext()) {
                Map.Entry<Long, Queue<Integer>> bucketsEntry = bucketsIt.next();
                Long key = bucketsEntry.getKey();
                if (!cachedHeadCount.containsKey(key)) {
                    headScatterResult.add(bucketsEntry.getValue().poll());
                    if (bucketsEntry.getValue().isEmpty()) {
                        bucketsIt.remove();
                    }
                    continue;
                }
                // 如果有，那这轮先把在cache中为1的key整理出来
                if (1 == cachedHeadCount.get(key)) {
                    // A count of 1 is cleared and the bucket is skipped this round, so a key with
                    // count c sits out c rounds before it is drawn from.
                    cachedHeadCount.remove(key);
                    // 这轮不给了
                    continue;
                }
                // Counts above 1 drop by one, and the bucket also gives nothing this round.
                cachedHeadCount.put(key, cachedHeadCount.get(key) - 1);
            }
        }
        return headScatterResult;
    }
}
