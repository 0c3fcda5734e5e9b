/*
 * Builds ordered sequences of segment ids, one id per pit, and keeps them in the public
 * permutations field. generatePermutationsBeamConsistency runs a beam search that extends every
 * sequence pit by pit and fuses the previous sequence score with each new segment's relevance plus
 * a decaying random term. It prunes near-duplicate sequences over three similarity passes, then
 * spreads the results so heads already seen in cachedPermutations move back.
 * generatePermutationsBeamConsistency4AllPit instead greedily picks top-relevance segments for
 * each sentence under each strategy, keeps the strategy with the best average, and never reuses a
 * segment across sentences. picturePitCount carries the beam step count between
 * selfCopyAppendBeamByModel calls until the beam method resets it, and further helpers snap a
 * footage's picture interval to nearby reference boundaries or clip its intercept.
 */
package com.garridor.algorithm.portal.operator.cmp2;

import com.alibaba.fastjson.JSONObject;
import com.garridor.algorithm.recommend.common.base.enums.ResultStatusEnum;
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
import java.util.Queue;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PictureScriptCmp2 {
    private final static Logger log = LoggerFactory.getLogger(PictureScriptCmp2.class);
    private final Map<String, Double> consistencyCache = new HashMap<>();
    /**
     * Source of the noise added in seqRecommendScores; it is unseeded, so rankings can differ
     * between runs on identical input.
     */
    private final Random random = new Random();
    /**
     * Assigned by the beam method, then reordered by headScatter and capped at maxResultSize; the
     * all-pit method appends one sequence to it instead.
     */
    public List<List<Long>> permutations;  // 排列结果，每个排列为各坑位所选的候选id
    /**
     * Read by headScatter to push back heads seen before and by the final filter to drop sequences
     * too close to these; each cached sequence needs at least as many ids as a compared candidate,
     * since isSim takes its prefix.
     */
    public List<List<Long>> cachedPermutations; // 缓存的排列结果
    public List<String> videoUniqueIds = new ArrayList<>();
    public List<String> cachedVideoUniqueIds;
    public LinkedHashMap<Long, Map> allCandidateVideoMap = new LinkedHashMap<>();
    /**
     * Duration per candidate id, summed only over oral pits; every candidate of an oral pit needs
     * an entry, or unboxing the missing value throws.
     */
    public Map<Long, Long> oralCandidateVideoDurationMap = new HashMap<>();
    /**
     * Each generate method sets this to 1000 when it is null or not positive.
     */
    public Integer maxResultSize;  // 排列结果最大数量
    public List<Long> videoPitIdList = new ArrayList<>();
    public List<Integer> videoIndexList = new ArrayList<>();

    // 相似度计算时合并两个序列id的集合
    private HashSet<Long> mergeSet = new HashSet<>();

    // 口播句式和画面句子的计数
    private double oralPitCount = 0.0;
    /**
     * Incremented once per extended pit in selfCopyAppendBeamByModel and reset to zero at the end
     * of generatePermutationsBeamConsistency, so the noise weight t restarts with each beam run;
     * oralPitCount is only ever reset.
     */
    private double picturePitCount = 0.0;

    /*
    t函数
    * */
    public static Double tValueFunction(Double T0, Double x, Double alpha, Double offset) {
        // Exponential decay, clamped so that a negative x+offset gives T0: with T0 1, alpha 0.5
        // and offset 0, x=1 gives about 0.607, x=2 about 0.368 and x=3 about 0.223.
        return T0 * Math.exp(-alpha * Math.max(x + offset, 0));
    }


    /*
    *   数据标准化
    * */
    public static List<Double> normalizationDouble(List<Double> dataList) {
        // An empty list comes back as the same object, not a new one.
        if (dataList.isEmpty()) {
            return dataList;
        }
        List<Double> normDataList = new ArrayList<>();
        // Min-max scaling, so [2, 4, 6] maps to [0, 0.5, 1].
        double maxValue = Collections.max(dataList);
        double minValue = Collections.min(dataList);
        if (maxValue != minValue) {
            for (double curValue: dataList) {
                normDataList.add((curValue - minValue) / (maxValue - minValue));
            }
        } else {
            // All-equal values have no spread, so each maps to the midpoint 0.5 instead of
            // dividing by zero.
            for (int i = 0; i < dataList.size(); i++) {
                normDataList.add(0.5);
            }
        }
        return normDataList;
    }


    /*
    *   结果按降序排序
    * */
    public static void scoreSort(List<List<Long>> result, List<Long> resultDuration, List<Double> seqScores) {
        // Each key is a one-entry map pairing a sequence with its duration, so identical
        // sequence-and-duration pairs collapse into one key and the later score replaces the
        // earlier; the three lists can therefore shrink.
        Map<Map<List<Long>, Long>, Double> seqDurationScoreMap = new HashMap<>();
        for (int i = 0;  i < result.size(); i++) {
            Map<List<Long>, Long> seq2duration = new HashMap<>();
            seq2duration.put(result.get(i), resultDuration.get(i));
            seqDurationScoreMap.put(seq2duration, seqScores.get(i));
        }
        List<Map.Entry<Map<List<Long>, Long>, Double>> seqDurationScoreList = new ArrayList<>(seqDurationScoreMap.entrySet());
        // Descending by score; ties follow HashMap iteration order, not input order.
        seqDurationScoreList.sort(Collections.reverseOrder(Comparator.comparingDouble(Map.Entry::getValue)));
        // The caller's lists are cleared and refilled in place, keeping index i aligned across all
        // three.
        result.clear();
        resultDuration.clear();
        seqScores.clear();
        if (!seqDurationScoreList.isEmpty()) {
            for (Map.Entry<Map<List<Long>, Long>, Double> seqDurationScore: seqDurationScoreList) {
                // keySet and values of a one-entry map hold exactly its one sequence and its one
                // duration.
                result.addAll(seqDurationScore.getKey().keySet());
                resultDuration.addAll(seqDurationScore.getKey().values());
                seqScores.add(seqDurationScore.getValue());
            }
        }
    }

    /*
    *   排列分流
    * */
    private static List<List<Long>> headScatter(List<List<Long>> result, List<List<Long>> cached) {
        // Counts how often each first id occurs across the cached permutations; the counts left
        // after the step below become skip credits for the round robin. Each cached permutation
        // must be non-empty for get(0).
        Map<Long, Integer> cachedHeadCount = new HashMap<>();
        Integer minCount = Integer.MAX_VALUE;

        if(null != cached) {
            for (List<Long> cachedPermutation: cached) {
                if (cachedHeadCount.containsKey(cachedPermutation.get(0))) {
                    cachedHeadCount.put(cachedPermutation.get(0), cachedHeadCount.get(cachedPermutation.get(0)) + 1);
                } else {
                    cachedHeadCount.put(cachedPermutation.get(0), 1);
                }
            }

            // Only when some head repeats is the smallest count subtracted from every head, and
            // heads at that minimum are dropped; when all heads are distinct, each keeps one
            // credit. Example: cached heads A,A,A,B give A=3 and B=1, the minimum is 1, so A keeps
            // 2 credits and B none.
            if (cachedHeadCount.size() < cached.size()) {
                for (Integer count: cachedHeadCount.values()) {
                    minCount = count < minCount ? count : minCount;
                }
                Iterator<Map.Entry<Long, Integer>> cachedHeadCountIt = cachedHeadCount.entrySet().iterator();
                while (cachedHeadCountIt.hasNext()) {
                    Map.Entry<Long, Integer> entry = cachedHeadCountIt.next();
                    if (entry.getValue().equals(minCount)) {
                        cachedHeadCountIt.remove();
                    } else {
                        entry.setValue(entry.getValue() - minCount);
                    }
                }
            }
        }
        // Buckets follow the order in which heads first appear in result, and each queue keeps
        // result's order, which is score order when result arrives sorted.
        LinkedHashMap<Long, Queue<List<Long>>> buckets = new LinkedHashMap<>();
        for (List<Long> onePermutation: result) {
            if (buckets.containsKey(onePermutation.get(0))) {
                buckets.get(onePermutation.get(0)).add(onePermutation);
            } else {
                Queue<List<Long>> tmp = new LinkedList<>();
                tmp.offer(onePermutation);
                buckets.put(onePermutation.get(0), tmp);
            }
        }
        List<List<Long>> headScatterResult = new ArrayList<>();
        // Round robin: each pass gives every bucket one turn, and a head with credit spends one
        // instead of emitting. Continuing the example with buckets A=[a1,a2] and B=[b1]: pass 1
        // skips A and emits b1, pass 2 skips A again, then a1 and a2 follow, giving b1,a1,a2. The
        // loop ends because every turn either spends a finite credit or emits.
        while (headScatterResult.size() < result.size()) {
            Iterator<Map.Entry<Long, Queue<List<Long>>>> bucketsIt = buckets.entrySet().iterator();
            while (bucketsIt.hasNext()) {
                Map.Entry<Long, Queue<List<Long>>> bucketsEntry = bucketsIt.next();
                Long key = bucketsEntry.getKey();
                if (cachedHeadCount.containsKey(key)) {
                    if (1 == cachedHeadCount.get(key)) {
                        cachedHeadCount.remove(key);
                    } else {
                        cachedHeadCount.put(key, cachedHeadCount.get(key) - 1);
                    }
                } else {
                    headScatterResult.add(bucketsEntry.getValue().poll());
                    if (bucketsEntry.getValue().isEmpty()) {
                        // Emptied buckets are removed so later passes never poll an empty queue.
                        bucketsIt.remove();
                    }
                }
            }
        }
        return headScatterResult;
    }

    /*
     * 候选句式前k个提取 beam search 算法，并用跟上一句的相似程度做相似度的衡量
     * @ maxBeamSize   最大候选数量
     * @ videoPitCandidates    各坑位的候选及评分
    * */
    public void generatePermutationsBeamConsistency(Integer maxBeamSize, Double simThreshold, Integer countGreenChannel, PictureSegmentPreprocessor.PictureVideoPitCandidates videoPitCandidates) {
        List<List<Long>> result = new ArrayList<>();
        List<Long> resultDuration = new ArrayList<>();
        List<Double> seqRecommendScores = new ArrayList<>();
        if (null == this.maxResultSize || this.maxResultSize <= 0) {
            this.maxResultSize = 1000;
        }
        for (int pitIndex = 0; pitIndex < videoPitCandidates.size(); ++pitIndex) {
            List<Long> curList = videoPitCandidates.getCandidateSegmentByIndex(pitIndex);
            HashMap<Long, Double> segmentId2relevanceScores = videoPitCandidates.relevanceScores.get(pitIndex);
            // The first pit seeds one single-id sequence per candidate, using its oral duration (0
            // on picture pits) and its raw relevance as the starting score.
            if (0 == pitIndex) {
                for (Long tempInt : curList) {
                    ArrayList<Long> temp = new ArrayList<>();
                    temp.add(tempInt);
                    result.add(temp);
                    resultDuration.add(videoPitCandidates.isOralPitByIndex(pitIndex) ? this.oralCandidateVideoDurationMap.get(tempInt): 0);
                    seqRecommendScores.add(segmentId2relevanceScores.get(tempInt));
                }
            } else {
                //根据模型做self-copy，加入新的一轮的数据，保留前 max_k 条，
                selfCopyAppendBeamByModel(result, resultDuration, seqRecommendScores, pitIndex, videoPitCandidates.isOralPitByIndex(pitIndex), curList, segmentId2relevanceScores, maxBeamSize, simThreshold, countGreenChannel);
            }
        }
        // Final pruning is capped at maxBeamSize, uses a green channel of 0 and also rejects
        // sequences too close to cachedPermutations; the filter rewrites result and its parallel
        // lists as well.
        this.permutations = filterPermutationsBySimilarity(maxBeamSize, simThreshold, result, resultDuration, seqRecommendScores, 0,true, true);
        // 结果头分流
        this.permutations = headScatter(this.permutations, this.cachedPermutations);

        // subList keeps a view over the scattered list, not a copy.
        if (this.permutations.size() > this.maxResultSize) {
            this.permutations = this.permutations.subList(0, this.maxResultSize);
        }
        // Resetting the counters lets the next run start the t decay from the first pit again.
        this.oralPitCount = 0;
        this.picturePitCount = 0;
    }

    /*
     *   对每个句子在各策略中贪心选取候选，取平均分最高的策略结果
     * @ maxBeamSize   最大候选数量
     * @ videoAllPitCandidates    每个句子各策略的候选
     * */
    public void generatePermutationsBeamConsistency4AllPit(Integer maxBeamSize, Double simThreshold, Integer countGreenChannel,
                                                           List<List<PictureSegmentPreprocessor.PictureVideoPitCandidates>> videoAllPitCandidates, List<List<List<Map>>> allPitCandidateEntitiesList,
                                                           List<Map> outputSelectedEntities, PictureSegmentPreprocessor.PictureVideoPitCandidates outputSelectedVideoPitCandidates) {

        // 记录已选取的片段id
        List<Long> result = new ArrayList<>();
        // Mirrors result for constant-time lookups in calcScoresAndSelectCandidateForOneSentence,
        // so segments chosen for earlier sentences are never picked again.
        HashSet<Long> resultSet = new HashSet<>();
        List<List<Long>> resultList = new ArrayList<>();
        List<Long> resultDuration = new ArrayList<>();
        ArrayList<HashMap<Long, Map>> candidateSegmentId2ObjMapList = new ArrayList<>();
        if (null == this.maxResultSize || this.maxResultSize <= 0) {
            this.maxResultSize = 1000;
        }
        // 大循环单位为句子
        for (int sentenceIndex = 0; sentenceIndex < videoAllPitCandidates.size(); sentenceIndex++){
            List<PictureSegmentPreprocessor.PictureVideoPitCandidates> oneSentenceCandidates = videoAllPitCandidates.get(sentenceIndex);
            List<Long> oneCurSentenceList = new ArrayList<>();
            List<Double> oneCurSentenceScore = new ArrayList<>();
            List<Long> oneSentenceResultDuration = new ArrayList<>();
            // Starting at 0 with a strict comparison means a strategy must average above 0 to win,
            // and ties keep the earlier strategy; if none beats 0, the empty result triggers the
            // exception below unless strategy 0 has no pits.
            double bestScore = 0;
            int bestStrategyIndex = 0;
            List<Long> bestStategyResult = new ArrayList<>();
            // 句子里面选分数最高的策略
            for (int strategyIndex = 0; strategyIndex < oneSentenceCandidates.size(); strategyIndex++){
                List<Long> curResultList = new ArrayList<>();
                // Each strategy gets a fresh output list and sees only the choices of earlier
                // sentences, not those of sibling strategies.
                double curScore = calcScoresAndSelectCandidateForOneSentence(oneSentenceCandidates.get(strategyIndex), maxBeamSize, simThreshold, countGreenChannel,result, resultSet, curResultList);
                if (curScore > bestScore){
                    bestScore = curScore;
                    bestStrategyIndex = strategyIndex;
                    bestStategyResult.clear();
                    bestStategyResult.addAll(curResultList);
                }
            }
            // A shorter result means some pit found no unused candidate, so the sentence cannot be
            // filled and a BizException is thrown.
            if(bestStategyResult.size() != oneSentenceCandidates.get(bestStrategyIndex).size()){
                log.error("在选取排序过程中，可用素材不足，无法合成视频");
                throw new BizException(ResultStatusEnum.PIT_RECALL_IS_EMPTY.getCode(), "在选取排序过程中，可用素材不足，无法合成视频");
            }
            result.addAll(bestStategyResult);
            resultSet.addAll(bestStategyResult);
            for (int bestResultIndex = 0; bestResultIndex < bestStategyResult.size(); bestResultIndex++){
                HashMap<Long, Map> oneSegObj = new HashMap<>();
                // Detail maps and entities are looked up by pit position within the winning
                // strategy, so allPitCandidateEntitiesList must be indexed
                // [sentence][strategy][pit] in step with videoAllPitCandidates.
                oneSegObj.put(bestStategyResult.get(bestResultIndex), oneSentenceCandidates.get(bestStrategyIndex).getCandidateSegmentDetailByIndex(bestResultIndex).get(bestStategyResult.get(bestResultIndex)));
                candidateSegmentId2ObjMapList.add(oneSegObj);
                outputSelectedEntities.add(allPitCandidateEntitiesList.get(sentenceIndex).get(bestStrategyIndex).get(bestResultIndex));
            }
        }
        if (permutations == null){
            permutations = new ArrayList<>();
        }
        // The whole run yields one sequence, appended to earlier content rather than replacing it.
        permutations.add(result);
        outputSelectedVideoPitCandidates.candidateSegmentId2ObjMapList = candidateSegmentId2ObjMapList;
    }

    /*
     * 每一个句子进行打分并进行贪心筛选
     */
    public double calcScoresAndSelectCandidateForOneSentence(PictureSegmentPreprocessor.PictureVideoPitCandidates videoPitCandidates, Integer maxBeamSize, Double simThreshold, Integer countGreenChannel, List<Long> prevResult, HashSet<Long> preResultSet, List<Long> outCurList) {
        List<Long> result = new ArrayList<>();
        List<Long> resultDuration = new ArrayList<>();
        List<Double> seqRecommendScores = new ArrayList<>();
        if (null == this.maxResultSize || this.maxResultSize <= 0) {
            this.maxResultSize = 1000;
        }
        Double totalScore = 0.0;
        // Greedy per pit: take the highest-scoring candidate not used by earlier sentences or
        // earlier pits of this sentence. Example: pits {a:0.9, b:0.5} and {a:0.8, c:0.4} pick a
        // then c, for a total of 1.3 and an average of 0.65. A pit whose candidates are all taken
        // adds no id and no score.
        for (int pitIndex = 0; pitIndex < videoPitCandidates.size(); ++pitIndex) {
            List<Long> curList = videoPitCandidates.getCandidateSegmentByIndex(pitIndex);
            HashMap<Long, Double> segmentId2relevanceScores = videoPitCandidates.relevanceScores.get(pitIndex);
            List<Map.Entry<Long, Double>> sortedSegmentsList = sortSegmentScores(segmentId2relevanceScores);
            for (Map.Entry<Long, Double> segmentScore : sortedSegmentsList) {
                if (!preResultSet.contains(segmentScore.getKey()) && !outCurList.contains(segmentScore.getKey())) {
                    outCurList.add(segmentScore.getKey());
                    totalScore += segmentScore.getValue();
                    break;
                }
            }
        }
        // Dividing by the pit count, not by the number of picks, lowers the average when pits go
        // unfilled; zero pits give NaN, which never wins the caller's strict comparison.
        return totalScore / videoPitCandidates.size();
    }

    /*
    * 获取段落按分数从高到低排序好的文案段列表
    * */
    public List<Map.Entry<Long, Double>> sortSegmentScores(HashMap<Long, Double> segmentId2relevanceScores){
        List<Map.Entry<Long, Double>> segScoreList = new ArrayList<>(segmentId2relevanceScores.entrySet());
        // Ties follow HashMap iteration order.
        segScoreList.sort(Collections.reverseOrder(Comparator.comparingDouble(Map.Entry::getValue)));
        return segScoreList;
    }

    /*
     *   选取前k个最优路径: 通过融合分数排序筛选最优的 max_k 条路径
     * */
    private void selfCopyAppendBeamByModel(List<List<Long>> preResult, List<Long> preResultDuration, List<Double> preSeqScores,
                                               Integer pitIndex, boolean isOralVideoPit, List<Long> curList, HashMap<Long, Double> segmentId2relevanceScores,
                                               Integer maxSize, Double simThreshold, Integer countGreenChannel) {
        List<List<Long>> result = new ArrayList<>();
        List<Long> resultDuration = new ArrayList<>();
        List<Double> seqScores = new ArrayList<>();
        List<Double> segmentScores = new ArrayList<>();
        List<Double> segmentRelevanceScores = new ArrayList<>();
        List<Long> permutationDuration = new ArrayList<>();
        // Every previous sequence is crossed with every current candidate it does not already
        // contain, so ids never repeat within a sequence and the number of extensions is at most
        // the previous count times the candidate count.
        for (int ind = 0; ind < preResult.size(); ++ind) {
            List<Long> oneResult = preResult.get(ind);
            if (!oneResult.isEmpty()){
                for (Long oneCur: curList) {
                    if (oneResult.contains(oneCur)) {  // 已存在，不加入
                        continue;
                    }
                    ArrayList<Long> tempList = new ArrayList<>(oneResult);
                    tempList.add(oneCur);
                    result.add(tempList);
                    // Only oral pits add duration; picture pits carry the previous total
                    // unchanged.
                    resultDuration.add(isOralVideoPit ? preResultDuration.get(ind) + this.oralCandidateVideoDurationMap.get(oneCur) : preResultDuration.get(ind));
                    // The previous sequence score is repeated for each extension so that it lines
                    // up index by index with the new segment relevance for fusion.
                    seqScores.add(preSeqScores.get(ind));
                    segmentRelevanceScores.add(segmentId2relevanceScores.get(oneCur));
                }
            }
        }
        // The check receives the condition that no extension was produced, together with the
        // not-enough-material status.
        AssertsUtil.isTrue(result.size() == 0, ResultStatusEnum.NOT_ENOUGH_MATERIAL_ERROR.getCode(), ResultStatusEnum.NOT_ENOUGH_MATERIAL_ERROR.getMsg());

        // t函数参数
        double T0 = 1.0;
        double alpha = 0.5;
        double offset = 0.0;

        // picturePitCount counts extension steps in this run, so t shrinks as the beam grows
        // longer: about 0.607 at the second pit and 0.368 at the third.
        this.picturePitCount += 1;

        double t = PictureScriptCmp2.tValueFunction(T0, this.picturePitCount, alpha, offset);
        segmentScores.addAll(segmentRelevanceScores);
        seqScores = this.seqRecommendScores(seqScores, segmentScores, t);

        //按照评分排序
        scoreSort(result, resultDuration, seqScores);

        // Pruning runs only once the beam reaches maxSize, and smaller beams keep every extension;
        // the filter keeps at most maxSize sequences and rewrites result, resultDuration and
        // seqScores in place.
        if (result.size() >= maxSize) {
            filterPermutationsBySimilarity(maxSize, simThreshold, result, resultDuration, seqScores, countGreenChannel,false, false);
        }
        // 更新前序结果
        preResult.clear();
        preResult.addAll(result);
        preResultDuration.clear();
        preResultDuration.addAll(resultDuration);
        preSeqScores.clear();
        preSeqScores.addAll(seqScores);
    }

    /* 获取模型预测的分数
     * */
    public ArrayList<Double> xbgModelPredict() {
        // 目前返回固定的占位分数
        ArrayList<Double> scores = new ArrayList<>();
        scores.add(0.0001);
        return scores;
    }


    /* 融合两种类型的分数，以生成当前序列的推荐分数
     * @preSeqScores   前一序列分数
     * @segmentScores  当前序列分数
     * @t              t函数值
     * @return         融合后的序列分数
     * */
    public List<Double> seqRecommendScores(List<Double> preSeqScores, List<Double> segmentScores, Double t){
        List<Double> scores = new ArrayList<>();
        // Mismatched sizes or an empty previous list skip fusion and return the previous list
        // object itself.
        if (!preSeqScores.isEmpty() && preSeqScores.size() == segmentScores.size()){
            List<Double> normPreScores = normalizationDouble(preSeqScores);
            List<Double> normCurScores = normalizationDouble(segmentScores);
            // 融合生成当前序列的分数
            for (int i = 0; i < normPreScores.size(); i++){
                // Noise is uniform in [0, 0.5) and scaled by t. Example: prev [0.2, 0.6, 1.0]
                // normalises to [0, 0.5, 1] and segments [0.3, 0.3, 0.9] to [0, 0, 1]; the
                // products are [0, 0, 1], so the first two are ordered only by noise of up to
                // about 0.30 when t is 0.607.
                double e = random.nextDouble()/2;
                double score = mergeScore(normPreScores.get(i), normCurScores.get(i));
                scores.add(score + e * t);
            }
            // 分数归一化
            scores = normalizationDouble(scores);
        } else{
            scores = preSeqScores;
        }
        return scores;
    }


    /* 融合分数的方式，目前为乘积
     * @s0      分数0
     * @s1      分数1
     * @return  融合后的分数
     * */
    public Double mergeScore(Double s0, Double s1){
        // Both inputs arrive normalised to [0, 1], so the product also lies there and is 0
        // whenever either input is the minimum of its list.
        return s0 * s1;
    }


    /*
     * 已有的sequence和候选append
     * */
    private boolean isSimilar(List<List<Long>> a, List<Long> b, Double threshold, Integer countGreenChannel) {
        // A null or empty reference list never marks a candidate as similar, so an empty output
        // alone never rejects anything.
        if (null == a || a.size() == 0) {
            return false;
        }
        for (List<Long> oneA: a) {
            if(isSim(oneA, b, threshold, countGreenChannel)){
                return true;
            }
        }
        return false;
    }

    /*
     * a是原序列，b是append的候选序列
     * */
    private boolean isSim(List<Long> a, List<Long> b, Double threshold, Integer countGreenChannel) {
        mergeSet.clear();
        // Only the prefix of a with b's length is compared, so a must hold at least b.size() ids
        // or subList throws.
        mergeSet.addAll(a.subList(0, b.size()));
        mergeSet.addAll(b);
        // 两序列的id完全重合
        if (mergeSet.size() <= b.size()){
            return true;
        }
        // The overlap equals 2n minus the union, where n is b's size. An overlap at or below
        // countGreenChannel is never similar; otherwise overlap/n must exceed threshold. Example:
        // n=4, prefix {1,2,3,4} and b {1,2,5,6} give a union of 6 and an overlap of 2; with green
        // 0 and threshold 0.3, 0.5 > 0.3 makes them similar, while green 2 gives 6 ≥ 6, not
        // similar.
        if (mergeSet.size() >= 2 * b.size() - countGreenChannel){
            return false;
        }
        return (double)(2 * b.size() - mergeSet.size())/b.size() > threshold;
    }

    /*
    * 过滤相似的排列
    * */
    private List<List<Long>> filterPermutationsBySimilarity(Integer maxSize, Double simThreshold, List<List<Long>> result, List<Long> resultDuration,
                                                     List<Double> seqScores, Integer countGreenChannel, boolean useCachedPermutations,
                                                     boolean deleteShortPermutation){
        AssertsUtil.isTrue(result.size() == 0, ResultStatusEnum.ORAL_PIT_TIME_TOO_LONG);
        // Three passes run from strictest to loosest: 0.01, the midpoint, then simThreshold, so
        // simThreshold 0.5 gives 0.01, 0.255 and 0.5. Lower thresholds flag more overlap as
        // similar, so the first pass admits the most diverse sequences and later passes fill the
        // remaining slots.
        List<Double> simThresholdList = new ArrayList<>();
        simThresholdList.add(0.01);
        simThresholdList.add((simThreshold + 0.01) / 2);
        simThresholdList.add(simThreshold);
        List<List<Long>> tmpResult = new ArrayList<>();
        List<Long> tmpResultDuration = new ArrayList<>();
        List<Double> tmpSeqScores = new ArrayList<>();
        for (Double threshold: simThresholdList) {
            for (int ind = 0; ind < result.size() && tmpResult.size() < maxSize; ++ind) {
                // An already admitted sequence matches itself as identical and is skipped in later
                // passes, so none is added twice; scanning in result order favours higher scores
                // when result arrives sorted.
                if (isSimilar(tmpResult, result.get(ind), threshold, countGreenChannel)
                        || (useCachedPermutations && isSimilar(this.cachedPermutations, result.get(ind), threshold, countGreenChannel))) {
                    continue;
                }
                tmpResult.add(result.get(ind));
                tmpResultDuration.add(resultDuration.get(ind));
                tmpSeqScores.add(seqScores.get(ind));
                if (tmpResult.size() >= maxSize) {
                    break;
                }
            }
        }

        //按照评分排序
        scoreSort(tmpResult, tmpResultDuration, tmpSeqScores);

        result.clear();
        result.addAll(tmpResult);
        resultDuration.clear();
        resultDuration.addAll(tmpResultDuration);
        seqScores.clear();
        seqScores.addAll(tmpSeqScores);
        return tmpResult;
    }

    /**
     * Oral and picture intervals both start as the footage's intercept; gmtInterceptStart and
     * gmtInterceptEnd must be stored as Long objects for these casts.
     */
    private void pictureOralStartEndAlign(JSONObject footage, Map<String, Object> segmentEsMap) {
        Long start = (Long) footage.get("gmtInterceptStart");
        Long end = (Long) footage.get("gmtInterceptEnd");
        footage.put("gmtOralInterceptStart", start);
        footage.put("gmtOralInterceptEnd", end);
        footage.put("gmtPictureInterceptStart", start);
        footage.put("gmtPictureInterceptEnd", end);
        // Snapping happens only when both reference lists exist and are non-empty; elements are
        // parsed through their string form, so any numeric element type is accepted.
        if (segmentEsMap.containsKey("referPictureInterceptStartList") && null != segmentEsMap.get("referPictureInterceptStartList") &&
            !((List) segmentEsMap.get("referPictureInterceptStartList")).isEmpty() &&
            segmentEsMap.containsKey("referPictureInterceptEndList") && null != segmentEsMap.get("referPictureInterceptEndList") &&
                    !((List) segmentEsMap.get("referPictureInterceptEndList")).isEmpty()){
            List<Long> startList = new ArrayList<>();
            List<Long> endList = new ArrayList<>();
            ((List) segmentEsMap.get("referPictureInterceptStartList")).forEach(s -> startList.add(Long.valueOf(String.valueOf(s))));
            ((List) segmentEsMap.get("referPictureInterceptEndList")).forEach(e -> endList.add(Long.valueOf(String.valueOf(e))));
            // Each boundary snaps to the nearest reference within 1000 on either side, or stays as
            // it is when none qualifies.
            Long startCandidate = findNearest(startList, start, 1000L);
            Long endCandidate = findNearest(endList, end, 1000L);

            // 画面时长允许的范围为音轨时长的 0.9~1.1 倍
            Long durationMin = Math.round((end - start) * 0.9);
            Long durationMax = Math.round((end - start) * 1.1);
            // Preference order: both ends snapped, then the snapped end with the original start,
            // then the snapped start with the original end, else the original interval. Spans over
            // 60 are trimmed by 30 on each snapped side. Example: start 10000 and end 20000 allow
            // spans from 9000 to 11000; snapped 9500 and 20400 span 10900, so the picture interval
            // becomes 9530 to 20370.
            if (durationMin <= endCandidate - startCandidate && endCandidate - startCandidate <= durationMax){
                if (endCandidate - startCandidate > 60 && endCandidate > 30) {
                    footage.put("gmtPictureInterceptStart", startCandidate + 30L);
                    footage.put("gmtPictureInterceptEnd", endCandidate - 30L);
                } else {
                    footage.put("gmtPictureInterceptStart", startCandidate);
                    footage.put("gmtPictureInterceptEnd", endCandidate);
                }
            } else if (durationMin <= endCandidate - start && endCandidate - start <= durationMax){
                if (endCandidate - start > 60 && endCandidate > 30){
                    footage.put("gmtPictureInterceptStart", start);
                    footage.put("gmtPictureInterceptEnd", endCandidate - 30L);
                } else {
                    footage.put("gmtPictureInterceptStart", start);
                    footage.put("gmtPictureInterceptEnd", endCandidate);
                }

            } else if (durationMin <= end - startCandidate && end - startCandidate <= durationMax){
                if (end - startCandidate > 60){
                    footage.put("gmtPictureInterceptStart", startCandidate + 30L);
                    footage.put("gmtPictureInterceptEnd", end);
                } else {
                    footage.put("gmtPictureInterceptStart", startCandidate);
                    footage.put("gmtPictureInterceptEnd", end);
                }
            } else{
                footage.put("gmtPictureInterceptStart", start);
                footage.put("gmtPictureInterceptEnd", end);
            }
        }
    }

    /*
    *   寻找最近邻的候选
    *
    * */
    private Long findNearest(List<Long> candidateList, Long target, Long deviation){
        // Falls back to target itself when no candidate lies within the deviation; the lower bound
        // is clamped at 0.
        Long targetCandidate = target;
        Long targetMin = Math.max(target - deviation, 0);  // 横向拓展的时间范围
        Long targetMax = target + deviation;
        int ind = 0;
        // Assumes candidateList is ascending: the first element above target is treated as the
        // successor, the one before it as the predecessor, and the scan then ends.
        while (ind < candidateList.size()){
            if (candidateList.get(ind).equals(target)){
                targetCandidate = candidateList.get(ind);
                break;
            }
            if (candidateList.get(ind) <= target){
                // When every element is at or below target, only the last and largest one is
                // taken, and only if it lies within the deviation.
                if (candidateList.size() == ind+1 && candidateList.get(ind) >= targetMin){
                    targetCandidate = candidateList.get(ind);
                }
                ind++;
            }else {
                if (candidateList.get(ind) < targetMax){
                    targetCandidate = candidateList.get(ind);
                }
                // The predecessor wins when the successor was out of range or when it is strictly
                // closer; equal distances keep the successor. Example: [9000, 9600, 10300] with
                // target 10000 has successor 10300 at 300 away and predecessor 9600 at 400 away,
                // so 10300 is returned.
                if (ind-1 >= 0 && candidateList.get(ind-1) >= targetMin &&
                        (targetCandidate.equals(target) || target - candidateList.get(ind-1) < targetCandidate - target)){
                    targetCandidate = candidateList.get(ind-1);
                }
                break;
            }
        }
        return targetCandidate;
    }

    private void clipSegment(JSONObject footage){
        // When the intercept span exceeds the gmtStuff span, the original end is saved as
        // gmtInterceptEndBackup and the end moves so both spans match. Example: intercept 1000 to
        // 9000 with gmtStuff 0 to 5000 sets the end to 6000 and the backup to 9000.
        if (footage.getInteger("gmtInterceptEnd") - footage.getInteger("gmtInterceptStart") > footage.getInteger("gmtStuffEnd") - footage.getInteger("gmtStuffStart")){
            footage.put("gmtInterceptEndBackup", footage.getInteger("gmtInterceptEnd"));
            footage.put("gmtInterceptEnd", footage.getInteger("gmtInterceptStart") + footage.getInteger("gmtStuffEnd") - footage.getInteger("gmtStuffStart"));
        }
    }
}
