/*
 * Combines the goods attributes of several selling points into one merged selling point, then
 * searches for ordered sequences of video segments that cover those attributes and writes the best
 * sequences back to the context. invoke reads the selling points, the grouped segment search
 * results and the limits from context paths set by initialize, so initialize must succeed first.
 * Every segment is indexed by a SellingPointSegmentCandidate that maps segments to three-part
 * attribute prefixes. A SellingPointSegmentPermutation then runs a beam search over those
 * prefixes, keeping parallel lists per sequence. The outputs are the top sequences, their total
 * durations and the segment-id-to-JSON map that resolves them.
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
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class OralSegPermutationByMergedSellingPoint extends Operator {
    /**
     * Set only at the very end of a fully successful initialize; invoke refuses to run while it is
     * false.
     */
    private boolean isOk = false;

    /**
     * -----------------------------INPUT CP----------------------------
     * required
     */
    private String cp4SellingPoints = null;
    /**
     * Context paths read from the config's input section, not the values themselves; initialize
     * fails if any of the six is blank.
     */
    private String cp4InputSegments = null;
    private String cp4InputSellingPointEntityCountList = null;
    private String cp4InputResultCount = null;
    private String cp4InputMinDuration = null;
    private String cp4InputMaxDuration = null;

    /**
     * -----------------------------OUTPUT CP----------------------------
     * Required
     */
    private String outputPermutation = null;
    /**
     * Context paths under the config's output section where invoke stores its three results; all
     * must be non-blank.
     */
    private String outputPermutationDuration = null;
    private String outputSegmentsId2ObjMap = null;

    /**
     * Options, all required and positive
     */
    private Integer maxBeamSize = null;
    /**
     * Used by isSim: two sequences count as similar only when they share more than
     * countGreenChannel segments and their overlap ratio exceeds similarityThreshold.
     */
    private Double similarityThreshold = null;
    private Integer countGreenChannel = null;

    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
        // A repeated call returns true without rereading the config, so the first successful
        // configuration stays in force.
        if (isInitialized()) {
            return true;
        }

        ContextReader scoreReader = new ContextReader(config, true);
        scoreReader.read(ContextPath.compile("$['option']['maxBeamSize']").get(), JsonPrimitive.class)
                .ifPresent(x -> maxBeamSize = x.getAsInt());
        scoreReader.read(ContextPath.compile("$['option']['similarityThreshold']").get(), JsonPrimitive.class)
                .ifPresent(x -> similarityThreshold = x.getAsDouble());
        scoreReader.read(ContextPath.compile("$['option']['countGreenChannel']").get(), JsonPrimitive.class)
                .ifPresent(x -> countGreenChannel = x.getAsInt());
        // All three beam options must be present and strictly positive, or initialize fails before
        // any path is read.
        if (ObjectUtils.anyNull(maxBeamSize, similarityThreshold, countGreenChannel) ||
                maxBeamSize <= 0 || similarityThreshold <= 0 || countGreenChannel <= 0) {
            log.error("Illegal maxBeamSize/similarityThreshold/countGreenChannel in {}", config);
            return false;
        }

        /* Required */
        scoreReader.readAsString(ContextPath.compile("$['input']['sellingPoints']").get())
                .ifPresent(x -> cp4SellingPoints = x);
        scoreReader.readAsString(ContextPath.compile("$['input']['segments']").get())
                .ifPresent(x -> cp4InputSegments = x);
        scoreReader.readAsString(ContextPath.compile("$['input']['sellingPointEntityCountList']").get())
                .ifPresent(x -> cp4InputSellingPointEntityCountList = x);
        scoreReader.readAsString(ContextPath.compile("$['input']['resultCount']").get())
                .ifPresent(x -> cp4InputResultCount = x);
        scoreReader.readAsString(ContextPath.compile("$['input']['minDuration']").get())
                .ifPresent(x -> cp4InputMinDuration = x);
        scoreReader.readAsString(ContextPath.compile("$['input']['maxDuration']").get())
                .ifPresent(x -> cp4InputMaxDuration = x);
        // Every input path is mandatory; a blank one fails initialization, and isOk stays false.
        if (StringUtils.isAnyBlank(
                cp4SellingPoints,
                cp4InputSegments,
                cp4InputResultCount,
                cp4InputSellingPointEntityCountList,
                cp4InputMinDuration,
                cp4InputMaxDuration)) {
            log.error("Invalid input.segments/scriptId/strategy in {}", config);
            return false;
        }

        scoreReader.readAsString(ContextPath.compile("$['output']['permutation']").get())
                .ifPresent(x -> outputPermutation = x);
        scoreReader.readAsString(ContextPath.compile("$['output']['permutationDuration']").get())
                .ifPresent(x -> outputPermutationDuration = x);
        scoreReader.readAsString(ContextPath.compile("$['output']['segmentsId2ObjMap']").get())
                .ifPresent(x -> outputSegmentsId2ObjMap = x);
        // Output paths are checked the same way; only after this does isOk become true.
        if (StringUtils.isAnyBlank(
                outputPermutation,
                outputPermutationDuration,
                outputSegmentsId2ObjMap)) {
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

        // Values are looked up by the paths stored in initialize; a missing value leaves the
        // Optional empty and is rejected below.
        Optional<JsonArray> sellingPoints = context.read(cp4SellingPoints, JsonArray.class);
        Optional<JsonArray> segments = context.read(cp4InputSegments, JsonArray.class);
        Optional<List> sellingPointEntityCountList = context.read(cp4InputSellingPointEntityCountList, List.class);
        Optional<JsonPrimitive> resultCount = context.read(cp4InputResultCount, JsonPrimitive.class);
        Optional<JsonPrimitive> minDuration = context.read(cp4InputMinDuration, JsonPrimitive.class);
        Optional<JsonPrimitive> maxDuration = context.read(cp4InputMaxDuration, JsonPrimitive.class);
        // The count list must hold exactly one entry per selling point, because those counts split
        // the flat segments array into one group per selling point.
        if (!sellingPoints.isPresent() ||
                !segments.isPresent() ||
                !sellingPointEntityCountList.isPresent() ||
                !resultCount.isPresent() ||
                !minDuration.isPresent() ||
                !maxDuration.isPresent() ||
                sellingPoints.get().isEmpty() ||
                sellingPointEntityCountList.get().size() != sellingPoints.get().size()
        ) {
            log.error("Missing segments/scriptId/minMaxDuration in context");
            return false;
        }

        /**
         * 预处理阶段
         * 合并所有卖点的商品属性，属性值取前三段，并汇总成一个大卖点
         */
        Set<String> orderGoodsAttrsValueSet = new HashSet() ;
        // The config set keeps each full attribute string; the value set keeps only the first
        // three underscore parts, so "a_b_c_d" adds "a_b_c" and a two-part string adds nothing to
        // it.
        Set<String> orderGoodsAttrsConfigSet = new HashSet() ;
        JsonObject mergedSellingPoint = new JsonObject();
        mergedSellingPoint.add("goodsAttrsList",new JsonArray());
        // The merged selling point gets a fixed id that is only used in log lines and error
        // messages.
        mergedSellingPoint.addProperty("sellingPointId", 110);
        sellingPoints.get().forEach(sp -> {
            // Selling points whose goodsAttrsList is missing or JSON null add nothing. Attributes
            // repeated across selling points are appended again, so the merged list can hold
            // duplicates.
            if(sp.getAsJsonObject().has("goodsAttrsList") && JsonNull.INSTANCE != sp.getAsJsonObject().get("goodsAttrsList")){
                sp.getAsJsonObject().getAsJsonArray("goodsAttrsList").forEach(attr -> {
                    orderGoodsAttrsConfigSet.add(attr.getAsString());
                    String[] splitedAttr = attr.getAsString().split("_");
                    if(splitedAttr.length>=3){
                        orderGoodsAttrsValueSet.add(splitedAttr[0]+"_"+splitedAttr[1]+"_"+splitedAttr[2]);
                    }
                    mergedSellingPoint.getAsJsonArray("goodsAttrsList").add(attr);
                });
            }
        });

        /**
         * 字段说明：
         * @val List<SellingPointSegmentCandidate> sellingPointSegmentCandidateList
         * 各卖点的候选片段，只收录有片段的卖点
         */
        List<SellingPointSegmentCandidate> sellingPointSegmentCandidateList = new ArrayList<>();
        // Offset into the segments array. Each selling point takes the next size groups, so counts
        // [2,3] give the first point groups 0-1 and the second groups 2-4.
        Integer consumedESResult = 0;
        /**
         * 初始化 获得可用卖点
         */
        for(int ind = 0; ind< sellingPoints.get().size(); ind++) {
            SellingPointSegmentCandidate sellingPointSegmentCandidate =
                    new SellingPointSegmentCandidate(sellingPoints.get().get(ind).getAsJsonObject(), orderGoodsAttrsValueSet, orderGoodsAttrsConfigSet);
            // Each count is cast straight to Integer, so the context list must hold Integer
            // objects.
            Integer size = (Integer) sellingPointEntityCountList.get().get(ind);
            for (Integer consume=consumedESResult; consume < consumedESResult + size; consume++) {
                // A count sum larger than the number of segment groups is reported as a search
                // error instead of an index failure.
                if (consume >= segments.get().size()) {
                    log.error("卖点搜索素材结果数量异常");
                    throw new BizException(ResultStatusEnum.ELASTIC_SEARCH_ACCESS_ERROR.getCode(), "卖点搜索素材结果数量异常");
                }
                if (!segments.get().get(consume).getAsJsonArray().isEmpty()) {
                    segments.get().get(consume).getAsJsonArray().forEach(t -> {
                        sellingPointSegmentCandidate.addSegment(t.getAsJsonObject());
                    });
                }
            }
            // Only selling points that received at least one segment with a segment_id are kept.
            // This per-point list is used only for the empty check and logging; the search itself
            // runs on the merged candidate.
            if(!sellingPointSegmentCandidate.segmentId2DurationMap.isEmpty()) {
                sellingPointSegmentCandidateList.add(sellingPointSegmentCandidate);
            }else{
                log.error("empty selling point candidate: SellingPointId="+sellingPointSegmentCandidate.getSellingPointId());
            }
            consumedESResult += size;
        }
        // Throws when no selling point got any segment, before any search work is done.
        if (sellingPointSegmentCandidateList.isEmpty())  {
            log.error("全部卖点召回片段都为空，片段不够，请补充更多素材");
            throw new BizException(ResultStatusEnum.NOT_ENOUGH_MATERIAL_ERROR);
        }

        /**
         * log begin
         */
        sellingPointSegmentCandidateList.forEach(spsc -> {
            log.info(spsc.simpleInfo());
        });


        /**
         * 将大卖点基本信息初始化,
         */
        SellingPointSegmentCandidate sellingPointSegmentCandidate =
                new SellingPointSegmentCandidate(mergedSellingPoint, orderGoodsAttrsValueSet, orderGoodsAttrsConfigSet);
        /**
         * 将大卖点截取分段结果封装
         * 将索引得到的片段列表根据卖点顺序输入，但是卖点之分无意，归由于大卖点
         */
        segments.get().forEach(oneSegmentList -> {
            // Every group is added to the merged candidate, regardless of the per-point counts. A
            // segment id seen twice overwrites its map entries, and the id sets drop the
            // duplicate.
            oneSegmentList.getAsJsonArray().forEach(oneSegment -> {
                sellingPointSegmentCandidate.addSegment(oneSegment.getAsJsonObject());
            });
        });


        /**
         * 大卖点开始计算
         * @operate SellingPointSegmentPermutation.beamSearch
         */
        SellingPointSegmentPermutation sellingPointSegmentPermutation =
                new SellingPointSegmentPermutation(sellingPointSegmentCandidate,
                        maxBeamSize, similarityThreshold, countGreenChannel, resultCount.get().getAsInt(), minDuration.get().getAsLong(), maxDuration.get().getAsLong());

        // After this, the permutation lists hold the final beam, ordered by score or by head
        // scattering depending on how the last round was pruned.
        sellingPointSegmentPermutation.beamSearch();
        // Both lists are cut to resultCount with the same bound, so sequence i still matches
        // duration i; subList returns views over the beam lists.
        List<List<Long>> permutation = sellingPointSegmentPermutation.getPermutationList().subList(0,
                Math.min(resultCount.get().getAsInt(),sellingPointSegmentPermutation.getPermutationList().size()));
        List<Long> permutationDurationList = sellingPointSegmentPermutation.getPermutationDurationList().subList(0,
                Math.min(resultCount.get().getAsInt(),sellingPointSegmentPermutation.getPermutationDurationList().size()));

        /**
         * 计算结果输出
         */
        context.put(outputPermutation,permutation);
        context.put(outputPermutationDuration,permutationDurationList);
        // Consumers need this map to turn the segment ids in each sequence back into segment JSON.
        context.put(outputSegmentsId2ObjMap, sellingPointSegmentCandidate.getSegmentId2ObjMap());
        return true;
    }

    /**
     * Reorders permutations round-robin by their first segment so that equal heads are spread out.
     *
     * @param result permutations to reorder
     * @param cached earlier permutations whose head counts are skipped first, may be null
     * @return indices into result in the new order
     */
    private static List<Integer> headScatter(List<List<Long>> result, List<List<Long>> cached) {
        // Counts how many cached sequences start with each head segment; these counts later make a
        // head sit out passes of the round-robin.
        Map<Long, Integer> cachedHeadCount = new HashMap<>();
        Integer minCount = Integer.MAX_VALUE;
        if (null != cached) {
            for (List<Long> cachedPermutation : cached) {
                if (cachedHeadCount.containsKey(cachedPermutation.get(0))) {
                    cachedHeadCount.put(cachedPermutation.get(0), cachedHeadCount.get(cachedPermutation.get(0)) + 1);
                } else {
                    cachedHeadCount.put(cachedPermutation.get(0), 1);
                }
            }
            // Only when some head repeats among cached sequences is the smallest count subtracted
            // from every head, dropping heads at that minimum. For example, cached heads [5,5,7]
            // give {5:2,7:1}, which becomes {5:1}.
            if (cachedHeadCount.size() < cached.size()) {
                for (Integer count : cachedHeadCount.values()) {
                    minCount = count < minCount ? count : minCount;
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

        // Groups result indices by head segment. LinkedHashMap keeps heads in first-seen order,
        // and each queue keeps indices in ascending order.
        LinkedHashMap<Long, Queue<Integer>> buckets = new LinkedHashMap<>();
        Integer onePermutationIndex=0;
        while (onePermutationIndex < result.size()){
            if (buckets.containsKey(result.get(onePermutationIndex).get(0))) {
                buckets.get(result.get(onePermutationIndex).get(0)).add(onePermutationIndex);
            } else {
                Queue<Integer> tmp = new LinkedList();
                tmp.offer(onePermutationIndex);
                buckets.put(result.get(onePermutationIndex).get(0), tmp);
            }
            onePermutationIndex++;
        }

        List<Integer> headScatterResult = new ArrayList<>();
        // Round-robin over heads: each pass takes the next index from every bucket. With heads
        // [A,A,B] and no cache, pass one gives 0,2 and pass two gives 1, so the order is [0,2,1].
        while (headScatterResult.size() < result.size()) {
            Iterator<Map.Entry<Long, Queue<Integer>>> bucketsIt = buckets.entrySet().iterator();
            while(bucketsIt.hasNext()){
                Map.Entry<Long, Queue<Integer>> bucketsEntry = bucketsIt.next();
                Long key = bucketsEntry.getKey();
                // A head with a remaining cached count gives up its turn in this pass, and the
                // count is lowered instead. Emptied buckets are removed so later passes skip them.
                if (!cachedHeadCount.containsKey(key)) {
                    headScatterResult.add(bucketsEntry.getValue().poll());
                    if(bucketsEntry.getValue().isEmpty()){
                        bucketsIt.remove();
                    }
                } else {
                    // When the last skip is used, the head leaves the map and takes part from the
                    // next pass on.
                    if(1==cachedHeadCount.get(key)){
                        cachedHeadCount.remove(key);
                    }else{
                        cachedHeadCount.put(key,cachedHeadCount.get(key)-1);
                    }
                }
            }
        }
        return headScatterResult;
    }

    /**
     * SellingPointSegmentPermutation
     */
    @Data
    public static class SellingPointSegmentPermutation {
        /**
         * The search operates on this one candidate's indexes; the search never changes them.
         */
        private SellingPointSegmentCandidate sellingPointSegmentCandidate;
        private Integer maxBeamSize;
        private Double similarityThreshold;
        private Integer countGreenChannel;
        private Integer resultCount;
        private Long minDuration;
        private Long maxDuration;
        /**
         * Scratch set that isSim clears and refills on every call, so one instance must not run
         * isSim from two threads at once.
         */
        private HashSet<Long> mergeSet = new HashSet<>();

        /**
         * These six lists are parallel: index i in each describes the same sequence. They hold its
         * segment ids, total duration, per-attribute segment counts, summed cut score, per-segment
         * resource ids and score.
         */
        private List<List<Long>> permutationList = new ArrayList<>();
        private List<Long> permutationDurationList = new ArrayList<>();
        private List<Map<String,Integer>> permutationGoodsAttrList = new ArrayList<>();
        private List<Long> permutationCutScoreList = new ArrayList<>();
        private List<List<Long>> permutationReferList = new ArrayList<>();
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
         * Reflects the current beam, which shrinks or grows after each round of beamSearch.
         */
        public Integer getPermutationCount(){
            return permutationList.size();
        }

        /**
         * beam search method
         */
        public void beamSearch() {

            //  filtered goodsAttrs value list
            List<String> tagHaveSegment = new ArrayList() {{
                // A working copy of the candidate's attribute prefixes in order, duplicates
                // included, so the retainAll below doesn't alter the candidate.
                addAll(sellingPointSegmentCandidate.getGoodsAttrsValueList());
            }};
            // Keeps only prefixes that index at least one segment, so later lookups by
            // attrValueStr never return null.
            tagHaveSegment.retainAll(sellingPointSegmentCandidate.getGoodsAttrValuePath2segmentIdMap().keySet());
            if(tagHaveSegment.isEmpty()){
                throw new BizException(ResultStatusEnum.NOT_ENOUGH_MATERIAL_ERROR.getCode(),ResultStatusEnum.NOT_ENOUGH_MATERIAL_ERROR.getMsg()
                +"SellingPointID:"+sellingPointSegmentCandidate.getSellingPointId());
            }
            // Each remaining prefix is one round: round 0 seeds the beam with single segments, and
            // every later round tries to extend the beam with that prefix's segments.
            for (int i = 0; i < tagHaveSegment.size(); i++) {
                String attrValueStr = tagHaveSegment.get(i);
                if (0 == i) {
                    // first round: one permutation per segment
                    List<List<Long>> resultTmp = new ArrayList<>();
                    List<Long> resultDurationListTmp = new ArrayList<>();
                    List<Map<String, Integer>> resultGoodsAttrListTmp = new ArrayList<>();
                    List<Long> resultCutScoreListTmp = new ArrayList<>();
                    List<List<Long>> resultReferListTmp = new ArrayList<>();
                    List<Double> resultScoreListTmp = new ArrayList<>();
                    // Every segment carrying the first prefix becomes a one-segment sequence. Its
                    // duration, cut score and resource id start the running totals.
                    sellingPointSegmentCandidate.getSegmentByGoodsAttrValueStr(attrValueStr).forEach(segId -> {
                        resultTmp.add(new ArrayList<>() {{
                            add(segId);
                        }});
                        resultDurationListTmp.add(sellingPointSegmentCandidate.getDurationBySegmentId(segId));
                        Map<String, Integer> t = new HashMap<>();
                        // Seed attribute counts are 1 for every prefix the segment carries. The
                        // lookup is non-null because a segment in a prefix index also has a prefix
                        // set.
                        sellingPointSegmentCandidate.getGoodsAttrValueSetBySegmentId(segId).forEach(attr -> {
                            t.put(attr, 1);
                        });
                        resultGoodsAttrListTmp.add(t);
                        resultCutScoreListTmp.add(sellingPointSegmentCandidate.getCutScoreBySegmentId(segId));
                        resultReferListTmp.add(new ArrayList<>() {{
                            add(sellingPointSegmentCandidate.getReferBySegmentId(segId));
                        }});
                    });
                    // One-element list used as a mutable counter. It starts at the candidate
                    // count, and calcScore lowers it once per over-long candidate.
                    List<Integer> timeGoodCount = new ArrayList<>() {{
                        add(resultTmp.size());
                    }};
                    resultScoreListTmp = calcScore(resultTmp, resultDurationListTmp, resultGoodsAttrListTmp, resultCutScoreListTmp, resultReferListTmp, sellingPointSegmentCandidate.getGoodsAttrsValueList(), timeGoodCount);
                    // The number of candidates within the duration limit decides this
                    // ORAL_PIT_TIME_TOO_LONG assertion for the selling point.
                    AssertsUtil.isTrue(timeGoodCount.get(0) <= 0, ResultStatusEnum.ORAL_PIT_TIME_TOO_LONG.getCode(),
                            ResultStatusEnum.ORAL_PIT_TIME_TOO_LONG.getMsg() + ",卖点ID=" + sellingPointSegmentCandidate.getSellingPointId());
                    //排序的时候重新排序
                    List<Integer> indices = new ArrayList<>();
                    for (int ii = 0; ii < resultScoreListTmp.size(); ii++) {
                        indices.add(ii);
                    }
                    List<Double> finalResultScoreList = resultScoreListTmp;
                    // Sorts indices by score, highest first. Collections.sort is stable, so equal
                    // scores keep the set's iteration order.
                    Collections.sort(indices, new Comparator<Integer>() {
                        @Override
                        public int compare(Integer i1, Integer i2) {
                            Double x1 = finalResultScoreList.get(i1);
                            Double x2 = finalResultScoreList.get(i2);
                            return Double.compare(x2,x1);
                        }
                    });
                    // Copies in score order and stops once the beam reaches the number of
                    // within-limit candidates or maxBeamSize. For example, 10 seeds with 3
                    // over-long and a beam size of 5 keep the top 5; the first entry is copied
                    // before any check.
                    for (int ii : indices) {
                        permutationList.add(resultTmp.get(ii));
                        permutationDurationList.add(resultDurationListTmp.get(ii));
                        permutationGoodsAttrList.add(resultGoodsAttrListTmp.get(ii));
                        permutationCutScoreList.add(resultCutScoreListTmp.get(ii));
                        permutationReferList.add(resultReferListTmp.get(ii));
                        permutationScoreList.add(resultScoreListTmp.get(ii));
                        if(timeGoodCount.get(0)>permutationList.size()&&maxBeamSize>permutationList.size()){
                        }else{
                            break;
                        }
                    }
                } else { // >0
                    Set<Long> curSet = sellingPointSegmentCandidate.getSegmentByGoodsAttrValueStr(attrValueStr);
                    // Every later round rebuilds the whole beam from the current one plus the
                    // segments of this prefix.
                    selfCopyAppendBeam(curSet, attrValueStr);
                }

                // log begin
                log.info(simpleInfo(i));

            }
        }

        /**
         * Keeps every current sequence unchanged and adds a child for each possible one-segment
         * extension, then scores, sorts and prunes the combined list back into the beam fields. A
         * sequence therefore grows by at most one segment per round.
         */
        private void selfCopyAppendBeam(Set<Long> curSet, String curAttrValueStr) {
            List<List<Long>> result = new ArrayList<>();
            List<Long> resultDurationList = new ArrayList<>();
            List<Map<String,Integer>> resultGoodsAttrList = new ArrayList<>();
            List<Long> resultCutScoreList = new ArrayList<>();
            List<List<Long>> resultReferList = new ArrayList<>();
            List<Double> resultScoreList = new ArrayList<>();

            // keep all child with parent
            for(int ind=0;ind<permutationList.size();ind++) {
                result.add(permutationList.get(ind));
                resultDurationList.add(permutationDurationList.get(ind));
                resultGoodsAttrList.add(permutationGoodsAttrList.get(ind));
                resultCutScoreList.add(permutationCutScoreList.get(ind));
                resultReferList.add(permutationReferList.get(ind));
                // A sequence that already has this prefix through an earlier segment is carried
                // over but not extended.
                if (!permutationGoodsAttrList.get(ind).keySet().contains(curAttrValueStr)) {
                    List<Long> oneResult = permutationList.get(ind);
                    Map<String,Integer> oneGoodsAttrList = permutationGoodsAttrList.get(ind);
                    List<Long> oneReferList = permutationReferList.get(ind);
                    for (Long oneCur:curSet){
                        // Segments already in the sequence are skipped, so ids within a sequence
                        // stay distinct, which isSim relies on.
                        if(!oneResult.contains(oneCur)) {
                            result.add(new ArrayList<>() {{addAll(oneResult);add(oneCur);}});
                            resultDurationList.add(sellingPointSegmentCandidate.getDurationBySegmentId(oneCur)+permutationDurationList.get(ind));
                            // The child gets its own copy of the parent's counts, so incrementing
                            // it leaves the parent's map as it was.
                            HashMap<String,Integer> t = new HashMap<>() {{putAll(oneGoodsAttrList);}};
                            sellingPointSegmentCandidate.getGoodsAttrValueSetBySegmentId(oneCur).forEach(attr->{
                                if(t.containsKey(attr)){
                                    t.put(attr,t.get(attr)+1);
                                }else{
                                    t.put(attr,1);
                                }
                            });
                            resultGoodsAttrList.add(t);
                            // Cut scores are kept as a running sum; calcScore divides by the
                            // segment count to get the average.
                            resultCutScoreList.add(permutationCutScoreList.get(ind)+sellingPointSegmentCandidate.getCutScoreBySegmentId(oneCur));
                            resultReferList.add(new ArrayList<>() {{addAll(oneReferList);add(sellingPointSegmentCandidate.getReferBySegmentId(oneCur));}});
                        }
                    }
                }
            }

            // Starts at the candidate count; after calcScore it holds how many candidates stay
            // within the duration limit.
            int t = result.size();
            List<Integer> timeGoodCount = new ArrayList<>(){{add(t);}};
            resultScoreList = calcScore(result,resultDurationList,resultGoodsAttrList,resultCutScoreList,resultReferList,sellingPointSegmentCandidate.getGoodsAttrsValueList(),timeGoodCount);
            AssertsUtil.isTrue(timeGoodCount.get(0)<=0,ResultStatusEnum.ORAL_PIT_TIME_TOO_LONG.getCode(),
                    ResultStatusEnum.ORAL_PIT_TIME_TOO_LONG.getMsg() +",卖点ID="+sellingPointSegmentCandidate.getSellingPointId());
            //排序的时候重新排序
            List<Integer> indices = new ArrayList<>();
            for(int i=0;i<resultScoreList.size();i++){
                indices.add(i);
            }
            final List<Double> finalResultScoreList = resultScoreList;
            Collections.sort(indices, new Comparator<Integer>() {
                @Override
                public int compare(Integer i1, Integer i2) {
                    Double x1 = finalResultScoreList.get(i1);
                    Double x2 = finalResultScoreList.get(i2);
                    return Double.compare(x2,x1);
                }});
            List<List<Long>> resultTmp = new ArrayList<>();
            List<Long> resultDurationListTmp = new ArrayList<>();
            List<Map<String,Integer>> resultGoodsAttrListTmp = new ArrayList<>();
            List<Long> resultCutScoreListTmp = new ArrayList<>();
            List<List<Long>> resultReferListTmp = new ArrayList<>();
            List<Double> resultScoreListTmp = new ArrayList<>();
            for(int i:indices) {
                resultTmp.add(result.get(i));
                resultDurationListTmp.add(resultDurationList.get(i));
                resultGoodsAttrListTmp.add(resultGoodsAttrList.get(i));
                resultCutScoreListTmp.add(resultCutScoreList.get(i));
                resultReferListTmp.add(resultReferList.get(i));
                resultScoreListTmp.add(resultScoreList.get(i));
            }

            // Three pruning cases. Fewer candidates than maxBeamSize keeps all, sorted. Up to
            // maxBeamSize within-limit candidates keeps just those top entries. More than that
            // goes through the similarity filter and head scattering. A round where every
            // candidate is over-long, with at least maxBeamSize candidates, leaves an empty beam.
            if(resultTmp.size()>=maxBeamSize){
                if(timeGoodCount.get(0)<=maxBeamSize){
                    // 如果有超长的，超长就没有机会出现
                    permutationList = resultTmp.subList(0,timeGoodCount.get(0));
                    permutationDurationList = resultDurationListTmp.subList(0,timeGoodCount.get(0));
                    permutationGoodsAttrList = resultGoodsAttrListTmp.subList(0,timeGoodCount.get(0));
                    permutationCutScoreList = resultCutScoreListTmp.subList(0,timeGoodCount.get(0));
                    permutationReferList = resultReferListTmp.subList(0,timeGoodCount.get(0));
                    permutationScoreList = resultScoreListTmp.subList(0,timeGoodCount.get(0));
                }else {
                    // The original lists are cleared and reused to collect accepted candidates,
                    // while the sorted copies still hold every candidate.
                    result.clear();
                    resultDurationList.clear();
                    resultGoodsAttrList.clear();
                    resultCutScoreList.clear();
                    resultReferList.clear();
                    resultScoreList.clear();
                    // 筛选 复用上面的排序结果;
                    for (int ind = 0; ind < timeGoodCount.get(0); ind++) {
                        // Greedy filter in score order: a candidate is kept unless it resembles
                        // one already kept, so the higher-scoring member of a similar pair
                        // survives.
                        if (!isSimilar(result, resultTmp.get(ind), similarityThreshold, countGreenChannel)) {
                            result.add(resultTmp.get(ind));
                            resultDurationList.add(resultDurationListTmp.get(ind));
                            resultGoodsAttrList.add(resultGoodsAttrListTmp.get(ind));
                            resultCutScoreList.add(resultCutScoreListTmp.get(ind));
                            resultReferList.add(resultReferListTmp.get(ind));
                            resultScoreList.add(resultScoreListTmp.get(ind));
                        }
                    }
                    // re sort rank scatter
                    List<Integer> headScatterIndex = headScatter(result, null);

                    // 重新整理
                    resultTmp.clear();
                    resultDurationListTmp.clear();
                    resultGoodsAttrListTmp.clear();
                    resultCutScoreListTmp.clear();
                    resultReferListTmp.clear();
                    resultScoreListTmp.clear();
                    for(Integer ind:headScatterIndex) {
                        resultTmp.add(result.get(ind));
                        resultDurationListTmp.add(resultDurationList.get(ind));
                        resultGoodsAttrListTmp.add(resultGoodsAttrList.get(ind));
                        resultCutScoreListTmp.add(resultCutScoreList.get(ind));
                        resultReferListTmp.add(resultReferList.get(ind));
                        resultScoreListTmp.add(resultScoreList.get(ind));
                    }

                    // Truncates to maxBeamSize. These subList views become the beam that the next
                    // round reads.
                    permutationList = resultTmp.subList(0,Math.min(maxBeamSize,resultTmp.size()));
                    permutationDurationList = resultDurationListTmp.subList(0,Math.min(maxBeamSize,resultDurationListTmp.size()));
                    permutationGoodsAttrList = resultGoodsAttrListTmp.subList(0,Math.min(maxBeamSize,resultGoodsAttrListTmp.size()));
                    permutationCutScoreList = resultCutScoreListTmp.subList(0,Math.min(maxBeamSize,resultCutScoreListTmp.size()));
                    permutationReferList = resultReferListTmp.subList(0,Math.min(maxBeamSize,resultReferListTmp.size()));
                    permutationScoreList = resultScoreListTmp.subList(0,Math.min(maxBeamSize,resultScoreListTmp.size()));
                }
            }else{
                permutationList = resultTmp;
                permutationDurationList = resultDurationListTmp;
                permutationGoodsAttrList = resultGoodsAttrListTmp;
                permutationCutScoreList = resultCutScoreListTmp;
                permutationReferList = resultReferListTmp;
                permutationScoreList = resultScoreListTmp;
            }
        }


        /**
         * @score <br>
         * baseScore: 0 <br>
         * duration over maxDuration * 1000: -10000000 <br>
         * tags:     +100<br>
         * tag in segments >1: -200<br>
         * other tags: -10 each, plus -40 ,<br>
         * cutScoreSum/Average: Long ,<br>
         * referChange: -30,<br>
         * <br>
         */
        private List<Double> calcScore(List<List<Long>> resultList, List<Long> resultDurationList,
                                       List<Map<String,Integer>> resultGoodsAttrList, List<Long> resultCutScoreList,
                                       List<List<Long>> resultReferList, List<String> orderGoodsAttrList,
                                       List<Integer> timeGoodCount){
            // Builds each score additively. For example, a two-segment sequence within the limit
            // with counts {x:2,y:1,z:1}, order list [x,y], cut sum 120 and resources [9,9] scores
            // +200 -200 -50 +60 -0 = 10.
            List<Double> result = new ArrayList<>();
            for(int ind=0;ind<resultDurationList.size();ind++){
                // AtomicReference gives the lambdas below a mutable holder, since captured locals
                // must be effectively final.
                AtomicReference<Double> scoreTmp = new AtomicReference<>(0d);

                // maxDuration is multiplied by 1000 before comparing, so durations use a unit 1000
                // times finer than maxDuration. Each over-long candidate also lowers the shared
                // counter.
                if(resultDurationList.get(ind)>maxDuration*1000){
                    scoreTmp.updateAndGet(v->v+(-10000000));
                    timeGoodCount.set(0,timeGoodCount.get(0)-1);
                }

                Set<String> tmpStringSet = new HashSet<>();
                tmpStringSet.addAll(resultGoodsAttrList.get(ind).keySet());
                // Intersection with the order list. The set counts each covered prefix once, even
                // if the list repeats it.
                tmpStringSet.retainAll(orderGoodsAttrList);
                scoreTmp.updateAndGet(v->v+(100d * tmpStringSet.size()));
                final int finalInd = ind;
                // A covered prefix reached by more than one segment costs 200, which cancels its
                // +100 and more.
                tmpStringSet.forEach(attr->{
                    if(resultGoodsAttrList.get(finalInd).get(attr)>1){
                        scoreTmp.updateAndGet(v->v+(-200.0));
                    }
                });
                tmpStringSet.clear();
                tmpStringSet.addAll(resultGoodsAttrList.get(ind).keySet());
                tmpStringSet.removeAll(orderGoodsAttrList);
                // Each prefix outside the order list costs 10, and every sequence pays a flat 40.
                scoreTmp.updateAndGet(v->v+(-10d * tmpStringSet.size() - 40d));

                Long cutScoreSum = resultCutScoreList.get(ind);
                Integer segCount = resultList.get(ind).size();
                // The segment count is never zero, since every sequence is seeded with one
                // segment.
                scoreTmp.updateAndGet(v->v+(Double.valueOf(cutScoreSum) / Double.valueOf(segCount)));

                Integer referChangeCount = calcChange(resultReferList.get(ind));
                // Each switch to a different resource between neighbouring segments costs 30.
                scoreTmp.updateAndGet(v->v+(-30d * referChangeCount));

                result.add(scoreTmp.get());
            }
            return result;
        }

        /**
         * Counts neighbouring pairs with different ids; for example, [1,1,2,1] gives 2. Null,
         * empty or single-element lists give 0.
         */
        private Integer calcChange(List<Long> longs){
            int count = 0;
            if(null==longs||longs.isEmpty()) {
                return count;
            }
            for(int i=0;i<longs.size()-1;i++){
                if(!Objects.equals(longs.get(i), longs.get(i+1))){
                    count++;
                }
            }
            return count;
        }

        /**
         * @return {@code true} -> A cotains a simlar element of B
         */
        private boolean isSimilar(List<List<Long>> a, List<Long> b, Double threshold, Integer countGreenChannel) {
            // An empty accepted list means nothing to compare with, so the first candidate of a
            // filter pass is always accepted.
            if (null == a || a.size() == 0) {
                return false;
            }
            for(List<Long> oneA:a){
                if(isSim(oneA,b,threshold, countGreenChannel)){
                    return true;
                }
            }
            return false;
        }
        /**
         * The overlap is a.size()+b.size()-union size, because ids are distinct within each list.
         * For example, a=[1,2,3], b=[1,2,4] and countGreenChannel=1 give union 4, overlap 2 and
         * ratio 0.5, which is similar when the threshold is 0.4.
         */
        private boolean isSim(List<Long> a, List<Long> b, Double threshold, Integer countGreenChannel){
            mergeSet.clear();
            mergeSet.addAll(a);
            mergeSet.addAll(b);
            // Sharing at most countGreenChannel segments is never similar, whatever the ratio.
            if (mergeSet.size() >= b.size() + a.size() - countGreenChannel) {
                return false;
            }
            return ((double) (b.size() + a.size() - mergeSet.size()) / mergeSet.size() > threshold);
        }


        /**
         * log need
         *
         * @return
         */
        public String simpleInfo(Integer i) {
            // Dumps the round number and all six parallel lists in one log string.
            return
                    "SellingPointId:" + sellingPointSegmentCandidate.getSellingPointId() + ";" +
                            "round:" + i + ";" + "permutationList:" + permutationList.toString() +
                            ";" + "permutationDurationList" + permutationDurationList.toString() +
                            ";" + "permutationGoodsAttrList" + permutationGoodsAttrList.toString() +
                            ";" + "permutationCutScoreList" + permutationCutScoreList.toString() +
                            ";" + "permutationReferList" + permutationReferList.toString() +
                            ";" + "permutationScoreList" + permutationScoreList.toString();
        }
    }

    /**
     * to store its segment which may be combined
     */
    @Data
    public static class SellingPointSegmentCandidate {
        /**
         * Filled from the selling point JSON in the constructor; only logs and error messages read
         * it.
         */
        private Long sellingPointId;
        private List<String> goodsAttrsList = new ArrayList<>();
        /**
         * First three underscore parts of each goodsAttrsList entry, in order. Duplicates are
         * kept, and entries with fewer than three parts are skipped.
         */
        private List<String> goodsAttrsValueList = new ArrayList<>();
        /**
         * Full attribute strings matched by availableInThisStrategy when deciding which segment
         * attributes are indexed.
         */
        private Set<String> orderGoodsAttrsConfigSet = new HashSet<>();
        private Set<String> orderGoodsAttrsValueSet = new HashSet<>();

        /**
         * The last segment added with a given id replaces earlier JSON for it.
         */
        private Map<Long, JsonObject> segmentId2ObjMap = new HashMap<>();

        /**
         * Segments without ratio_subtitle_score get 0, so every added segment has an entry.
         */
        private Map<Long, Long> segmentId2CutScoreMap = new HashMap<>();

        /**
         * Two-way index between segment ids and three-part prefixes. A segment without an accepted
         * attribute appears in neither map, so the beam search can never pick it.
         */
        private Map<Long, Set<String>> segmentId2GoodsAttrValuePathMap = new HashMap<>();

        private Map<String, Set<Long>> goodsAttrValuePath2segmentIdMap = new HashMap<>();

        /**
         * Keyed by segment_id; read when summing sequence durations.
         */
        private Map<Long, Long> segmentId2DurationMap = new HashMap<>();

        /**
         * Holds each segment's resource_id, used to count resource changes in scoring.
         */
        private Map<Long, Long> segmentId2ReferMap = new HashMap<>();

        /**
         * The JSON must carry a numeric sellingPointId. The shared sets are copied into this
         * instance's own sets with addAll.
         */
        public SellingPointSegmentCandidate(JsonObject sellingPoint, Set<String> orderGoodsAttrsValue, Set<String> orderGoodsAttrsConfigSet) {
            this.sellingPointId = sellingPoint.getAsJsonPrimitive("sellingPointId").getAsLong();
            if(sellingPoint.has("goodsAttrsList") && JsonNull.INSTANCE != sellingPoint.get("goodsAttrsList")) {
                sellingPoint.getAsJsonArray("goodsAttrsList").forEach(attr -> {
                    goodsAttrsList.add(attr.getAsString());
                    String[] splitedAttr = attr.getAsString().split("_");
                    if (splitedAttr.length >= 3) {
                        goodsAttrsValueList.add(splitedAttr[0] + "_" + splitedAttr[1] + "_" + splitedAttr[2]);
                    }
                });
            }
            this.orderGoodsAttrsValueSet.addAll(orderGoodsAttrsValue);
            this.orderGoodsAttrsConfigSet.addAll(orderGoodsAttrsConfigSet);
        }

        /**
         * Returns null for a prefix no indexed segment carries; beamSearch only asks for prefixes
         * known to be present.
         */
        public Set<Long> getSegmentByGoodsAttrValueStr (String goodsAttrValueStr){
            return goodsAttrValuePath2segmentIdMap.get(goodsAttrValueStr);
        }

        public Long getDurationBySegmentId(Long segId) {
            return segmentId2DurationMap.get(segId);
        }

        public Set<String> getGoodsAttrValueSetBySegmentId(Long segId){
            return segmentId2GoodsAttrValuePathMap.get(segId);
        }

        /**
         * Returns null for a null or unknown id instead of calling the map with null.
         */
        public Long getCutScoreBySegmentId(Long segId) {
            if (null != segId && segmentId2CutScoreMap.containsKey(segId)){
                return segmentId2CutScoreMap.get(segId);
            } else {
                return null;
            }
        }

        public Long getReferBySegmentId(Long segId) {
            return segmentId2ReferMap.get(segId);
        }

        /**
         * Returns false and leaves every map unchanged when the segment is null or has no
         * segment_id. Otherwise the segment must also carry numeric duration and resource_id,
         * which are read without a presence check.
         */
        public boolean addSegment(JsonObject segment) {
            if (null == segment || !segment.has("segment_id")) {
                return false;
            }

            Long segmentId = segment.getAsJsonPrimitive("segment_id").getAsLong();
            // Stored before attribute parsing, so a repeated id replaces the JSON while its
            // attribute sets only grow.
            segmentId2ObjMap.put(segmentId, segment);

            if (segment.has("ratio_subtitle_score") && JsonNull.INSTANCE != segment.get("ratio_subtitle_score")) {
                Long ratioSubtitleScore = segment.getAsJsonPrimitive("ratio_subtitle_score").getAsLong();
                this.segmentId2CutScoreMap.put(segmentId, ratioSubtitleScore);
            } else {
                this.segmentId2CutScoreMap.put(segmentId, 0L);
            }
            // Attributes come either as a JSON array of strings or as one comma-separated string.
            // For example, "a_b_c_d,e_f" indexes key "a_b_c" when accepted, while "e_f" has too
            // few parts and is skipped.
            if (segment.has("goods_attrs_real_strs") && JsonNull.INSTANCE != segment.get("goods_attrs_real_strs")) {
            JsonElement goodsAttrRealPath = segment.get("goods_attrs_real_strs");
                if (goodsAttrRealPath.isJsonArray()){
                    goodsAttrRealPath.getAsJsonArray().forEach(attr->{
                    if(availableInThisStrategy(orderGoodsAttrsConfigSet,attr.getAsString())){
                    String[] splitedAttr = attr.getAsString().split("_");
                    if(splitedAttr.length>=3) {
                        String goodsAttrsValue =splitedAttr[0]+"_"+splitedAttr[1]+"_"+splitedAttr[2];
                        if (segmentId2GoodsAttrValuePathMap.containsKey(segmentId)) {
                            segmentId2GoodsAttrValuePathMap.get(segmentId).add(goodsAttrsValue);
                        } else {
                            segmentId2GoodsAttrValuePathMap.put(segmentId, new HashSet<String>(){{add(goodsAttrsValue);}});
                        }
                        if (goodsAttrValuePath2segmentIdMap.containsKey(goodsAttrsValue)) {
                            goodsAttrValuePath2segmentIdMap.get(goodsAttrsValue).add(segmentId);
                        } else {
                            goodsAttrValuePath2segmentIdMap.put(goodsAttrsValue, new HashSet<Long>(){{add(segmentId);}});
                        }
                    }
                    }});
                }else {
                    // comma separated attribute string
                    String attrs = goodsAttrRealPath.getAsJsonPrimitive().getAsString();
                    // Each comma-separated piece goes through the same acceptance and three-part
                    // prefix rules as the array form.
                    String[] attrSplited = attrs.split(",");
                    for (String attr : attrSplited) {
                        if(availableInThisStrategy(orderGoodsAttrsConfigSet,attr)){
                        String[] splitedAttr = attr.split("_");
                        if (splitedAttr.length >= 3) {
                            String goodsAttrsValue = splitedAttr[0] + "_" + splitedAttr[1] + "_" + splitedAttr[2];
                            if (segmentId2GoodsAttrValuePathMap.containsKey(segmentId)) {
                                segmentId2GoodsAttrValuePathMap.get(segmentId).add(goodsAttrsValue);
                            } else {
                                segmentId2GoodsAttrValuePathMap.put(segmentId, new HashSet<String>(){{add(goodsAttrsValue);}});
                            }
                            if (goodsAttrValuePath2segmentIdMap.containsKey(goodsAttrsValue)) {
                                goodsAttrValuePath2segmentIdMap.get(goodsAttrsValue).add(segmentId);
                            } else {
                                goodsAttrValuePath2segmentIdMap.put(goodsAttrsValue, new HashSet<Long>(){{add(segmentId);}});
                            }
                        }
                    }
                }}
            }

            // Durations are stored as given; sequence totals add them up and compare against
            // maxDuration*1000.
            Long duration = segment.getAsJsonPrimitive("duration").getAsLong();
            this.segmentId2DurationMap.put(segmentId, duration);

            Long refer = segment.getAsJsonPrimitive("resource_id").getAsLong();
            this.segmentId2ReferMap.put(segmentId, refer);

            return true;
        }

        /**
         * For example, a segment attribute "a_b_c" is accepted when the config holds "a_b_c_d". An
         * empty config set accepts nothing, so no segment gets indexed.
         */
        private boolean availableInThisStrategy(Set<String> orderGoodsAttrsConfigSet, String asString) {
            // accepted when a configured attribute equals or starts with the given one
            for(String s:orderGoodsAttrsConfigSet){
                if(StringUtils.equals(s, asString)){
                    return true;
                }
                if(s.startsWith(asString)){
                    return true;
                }
            }
            return false;
        }

        /**
         * log need
         *
         * @return
         */
        public String simpleInfo() {
            // Log string of the four segment maps; the JSON, resource and attribute-list fields
            // are left out.
            return
                    "segmentId2CutScoreMap:" + segmentId2CutScoreMap.toString() +
                            ";segmentId2GoodsAttrValuePathMap" +
                            segmentId2GoodsAttrValuePathMap.toString() +
                            ";goodsAttrValuePath2segmentIdMap" +
                            goodsAttrValuePath2segmentIdMap.toString() +
                            ";segmentId2DurationMap" +
                            segmentId2DurationMap.toString();
        }
    }
}
