/*
 * Orders candidate segments, one per pit, into sequences by beam search, scoring each join with a
 * remote semantic model through the PredictClient. beamSearch seeds one sequence per first-pit
 * candidate; selfCopyAppendBeamByModel then extends every sequence with each unused candidate of
 * the next pit, mixes the join score with the carried score plus decaying random noise, sorts, and
 * prunes by duration and overlap. Sequences, total durations and scores travel as three
 * index-aligned lists rewritten in place. The score cache and the seeded Random persist across
 * calls on one instance, so results depend on call order.
 */
package com.garridor.algorithm.portal.operator.cmp2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.openservices.eas.predict.http.PredictClient;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.garridor.algorithm.recommend.common.base.enums.ResultStatusEnum;
import com.garridor.common.util.AssertsUtil;

import java.util.ArrayList;
import java.util.Arrays;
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
import java.util.TreeMap;

import lombok.NonNull;

import org.apache.commons.lang3.tuple.Pair;

public class OralSegConsistency {
    /**
     * Keyed by left text, "##", right text; filled by semanticModelPredict and never cleared, so a
     * pair scored once on this instance is not sent to the model again.
     */
    private final Map<String, Double> consistencyCache = new HashMap<>();
    /**
     * Seeded in the constructor, so the noise in seqRecommendScores repeats for the same seed and
     * the same order of calls.
     */
    private final Random random = new Random();
    private final PredictClient client;
    /**
     * Upper bound on the sequences kept after each pruning pass.
     */
    private final int maxBeamSize;
    private final double similarityThreshold;
    /**
     * Slack used by isSim: two n-segment sequences whose id union reaches 2n minus this value
     * count as distinct. Applied to pruning at intermediate pits; the final filter passes 0.
     */
    private final int countGreenChannel;
    /**
     * Total-duration bounds: the maximum is enforced at every pruning pass, the minimum only in
     * the final filter.
     */
    private final long resultVideoMinDuration;
    private final long resultVideoMaxDuration;

    OralSegConsistency(@NonNull PredictClient client, long seed, int maxBeamSize, double similarityThreshold, int countGreenChannel, long minDuration, long maxDuration) {
        this.random.setSeed(seed);
        this.client = client;
        this.maxBeamSize = maxBeamSize;
        this.similarityThreshold = similarityThreshold;
        this.countGreenChannel = countGreenChannel;
        this.resultVideoMinDuration = minDuration;
        this.resultVideoMaxDuration = maxDuration;
    }

    /**
     * Min-max scaling to [0,1], e.g. [2,4,6] becomes [0,0.5,1]. An empty input is returned as the
     * same list; when all values are equal each entry becomes 0.5 rather than dividing by zero.
     */
    public static List<Double> normalizationDouble(List<Double> dataList) {
        if (dataList.isEmpty()) {
            return dataList;
        }

        List<Double> normalDataList = new ArrayList<>();
        double maxValue = Collections.max(dataList);
        double minValue = Collections.min(dataList);
        if (maxValue != minValue) {
            for (Double d : dataList) {
                double curValue = d;
                normalDataList.add((curValue - minValue) / (maxValue - minValue));
            }
        } else {
            for (int i = 0; i < dataList.size(); i++) {
                normalDataList.add(0.5D);
            }
        }
        return normalDataList;
    }

    /**
     * Exponential decay in x; a negative x+offset is clamped to 0, so the result never exceeds T0.
     * With T0=1, alpha=0.5, offset=0: x=2 gives e^-1≈0.37, x=3 gives e^-1.5≈0.22.
     */
    public static Double tValueFunction(Double T0, Double x, Double alpha, Double offset) {
        return T0 * Math.exp(-(alpha * Math.max(x + offset, 0)));
    }

    /**
     * Zips the three lists into rows, sorts by score descending and writes the rows back into the
     * caller's lists so they stay aligned. List.sort is stable, so equal scores keep their input
     * order.
     */
    public static void scoreSort(List<List<BeamSearchNode>> result, List<Long> resultDuration, List<Double> seqScores) {
        List<List<Object>> seqDurationScoreList = Lists.newLinkedList();
        for (int i = 0; i < result.size(); i++) {
            seqDurationScoreList.add(Arrays.asList(result.get(i), resultDuration.get(i), seqScores.get(i)));
        }

        seqDurationScoreList.sort(Collections.reverseOrder(Comparator.comparingDouble(x -> (Double) x.get(2))));
        result.clear();
        resultDuration.clear();
        seqScores.clear();

        seqDurationScoreList.forEach(x -> {
            result.add((List<BeamSearchNode>) x.get(0));
            resultDuration.add((Long) x.get(1));
            seqScores.add((Double) x.get(2));
        });
    }

    /**
     * Copies before appending because one parent sequence is extended once per candidate; the
     * parent stays unchanged and no two beams share a list.
     */
    private static List<BeamSearchNode> merge(List<BeamSearchNode> arrays, BeamSearchNode item) {
        ArrayList<BeamSearchNode> result = new ArrayList<>(arrays);
        result.add(item);
        return result;
    }

    /**
     * 束搜索的结果，头部会扎堆，按头部片段轮流取出，打散头部相同的结果
     */
    private static List<List<BeamSearchNode>> headScatter(List<List<BeamSearchNode>> result) {
        // 将头部相同的结果先归拢
        LinkedHashMap<Long, Queue<List<BeamSearchNode>>> buckets = new LinkedHashMap<>();
        // Groups sequences by first segment id, with buckets in order of first appearance, then
        // emits one per bucket per round, dropping emptied buckets: heads A,A,B,A,C come out as
        // A1,B3,C5,A2,A4. Every sequence must be non-empty; an empty input yields an empty list.
        for (List<BeamSearchNode> onePermutation : result) {
            if (buckets.containsKey(onePermutation.get(0).segmentId)) {
                buckets.get(onePermutation.get(0).segmentId).add(onePermutation);
            } else {
                Queue<List<BeamSearchNode>> tmp = new LinkedList<>();
                tmp.offer(onePermutation);
                buckets.put(onePermutation.get(0).segmentId, tmp);
            }
        }

        // 依次拿出来，输出一遍之后，移除空的内容，直到移除所有内容
        List<List<BeamSearchNode>> headScatterResult = new ArrayList<>();
        while (headScatterResult.size() < result.size()) {
            Iterator<Map.Entry<Long, Queue<List<BeamSearchNode>>>> bucketsIt = buckets.entrySet().iterator();
            while (bucketsIt.hasNext()) {
                Map.Entry<Long, Queue<List<BeamSearchNode>>> bucketsEntry = bucketsIt.next();
                headScatterResult.add(bucketsEntry.getValue().poll());
                if (bucketsEntry.getValue().isEmpty()) {
                    bucketsIt.remove();
                }
            }
        }

        return headScatterResult;
    }

    /**
     * Pit 0 starts one single-node sequence per candidate, scored by its relScore; each later pit
     * replaces the beam through selfCopyAppendBeamByModel.
     */
    public List<List<BeamSearchNode>> beamSearch(List<List<BeamSearchNode>> pitCandidates, int maxResultSize) {
        List<List<BeamSearchNode>> result = new ArrayList<>();
        List<Long> resultDuration = new ArrayList<>();
        List<Double> seqRecommendScores = new ArrayList<>();

        for (int i = 0; i < pitCandidates.size(); i++) {
            List<BeamSearchNode> candidates = pitCandidates.get(i);

            if (0 == i) {
                candidates.forEach(candidate -> {
                    result.add(Lists.newArrayList(candidate));
                    resultDuration.add(candidate.duration);
                    seqRecommendScores.add(candidate.relScore);
                });
            } else {
                selfCopyAppendBeamByModel(result, resultDuration, seqRecommendScores, i, candidates);
            }
        }

        // The final pass also drops sequences under the minimum duration, and with zero slack any
        // shared segment is judged by the overlap ratio.
        List<List<BeamSearchNode>> permutations = filterPermutationsBySimilarity(result, resultDuration, seqRecommendScores, 0, true);
        // Input is score-sorted, so bucket order follows each head's best sequence and truncation
        // keeps varied openings near the top.
        permutations = headScatter(permutations);
        if (permutations.size() > maxResultSize) {
            permutations = permutations.subList(0, maxResultSize);
        }
        return permutations;
    }

    /**
     * Builds every one-candidate extension of the beam for pitIndex and replaces the caller's
     * three lists in place, which is how beamSearch sees the new beam.
     */
    private void selfCopyAppendBeamByModel(List<List<BeamSearchNode>> preResult, List<Long> preResultDuration, List<Double> preSeqScores, Integer pitIndex, List<BeamSearchNode> candidates) {
        List<List<BeamSearchNode>> result = new ArrayList<>();
        List<Long> resultDuration = new ArrayList<>();
        List<Double> seqScores = new ArrayList<>();

        List<Pair<String, String>> textPairs = new ArrayList<>();

        // 挑选关键内容给语义模型打分
        for (int ind = 0; ind < preResult.size(); ind++) {
            List<BeamSearchNode> oneResult = preResult.get(ind);

            if (oneResult.isEmpty()) {
                continue;
            }

            for (BeamSearchNode segment : candidates) {
                // Skipping reused segments keeps segment ids distinct within a sequence, which the
                // union counts in isSim depend on.
                if (oneResult.stream().anyMatch(x -> x.segmentId == segment.segmentId)) {
                    continue;
                }

                result.add(merge(oneResult, segment));
                resultDuration.add(preResultDuration.get(ind) + segment.duration);
                // The extension starts with its parent's score; the join score is mixed in below.
                seqScores.add(preSeqScores.get(ind));
                // Pair index equals the new sequence's index in result, and semanticModelPredict
                // returns scores in that index order.
                textPairs.add(Pair.of(oneResult.get(oneResult.size() - 1).text, segment.text));
            }
        }

        // The message is formatted before the check, so preResult.get(0) is read on every call;
        // its length counts filled pits, making 1 + length the current pit's 1-based number, e.g.
        // 3 at pitIndex 2.
        AssertsUtil.isTrue(result.size() == 0, ResultStatusEnum.PIT_SEGMENT_CONFLICT.getCode(), String.format("%s 第%d个视频坑位所有片段都被前面坑位用过了", ResultStatusEnum.PIT_SEGMENT_CONFLICT.getMsg(), 1 + preResult.get(0).size()));

        // 温度参数初始值、间隔倍数
        double T0 = 1, alpha = 0.5, offset = 0;
        // pitIndex 1 gives T≈0.37, and later pits get less noise.
        double t = tValueFunction(T0, pitIndex + 1.0, alpha, offset);

        // 给前文和最后一个跳转片段的语义打分
        List<Double> segmentScores = semanticModelPredict(textPairs);
        // 计算序列推荐分数
        seqScores = seqRecommendScores(seqScores, segmentScores, t);
        // 分数从高到低排序
        scoreSort(result, resultDuration, seqScores);

        // 如果结果序列数目大于等于 maxBeamSize，提前过滤过于类似的结果
        if (result.size() >= maxBeamSize) {
            // The return value is ignored because the filter also rewrites its arguments; the
            // minimum duration is skipped since sequences can still grow.
            filterPermutationsBySimilarity(result, resultDuration, seqScores, countGreenChannel, false);
        }

        // Replaced in place because beamSearch holds these same list objects.
        preResult.clear();
        preResult.addAll(result);

        preResultDuration.clear();
        preResultDuration.addAll(resultDuration);

        preSeqScores.clear();
        preSeqScores.addAll(seqScores);
    }

    private List<List<BeamSearchNode>> filterPermutationsBySimilarity(List<List<BeamSearchNode>> result, List<Long> resultDuration, List<Double> seqScores, Integer countGreenChannel, boolean deleteShortPermutation) {
        // The three iterators advance together, so removing through each keeps the lists aligned.
        Iterator<Long> resultDurationIt = resultDuration.iterator();
        Iterator<List<BeamSearchNode>> resultIt = result.iterator();
        Iterator<Double> seqScoresIt = seqScores.iterator();

        // 按照短视频时长限制，过滤掉不符合要求的视频
        while (resultDurationIt.hasNext()) {
            Long time = resultDurationIt.next();
            resultIt.next();
            seqScoresIt.next();

            if (this.resultVideoMaxDuration < time || (deleteShortPermutation && time < this.resultVideoMinDuration)) {
                resultDurationIt.remove();
                resultIt.remove();
                seqScoresIt.remove();
            }
        }
        // 如果移除时长不达标后，没有结果了，直接抛出异常
        AssertsUtil.isTrue(result.size() == 0, ResultStatusEnum.ORAL_PIT_TIME_TOO_LONG);

        // Passes run strict to lenient: a sequence is similar when its overlap ratio exceeds the
        // threshold, so 0.01 first admits only disjoint or slack-tolerated ones. With
        // similarityThreshold 0.5 the passes use 0.01, 0.255 and 0.5.
        List<Double> simThresholdList = new ArrayList<>();
        simThresholdList.add(0.01D);
        simThresholdList.add((similarityThreshold + 0.01D) / 2.0D);
        simThresholdList.add(similarityThreshold);

        List<List<BeamSearchNode>> tmpResult = new ArrayList<>();
        List<Long> tmpResultDuration = new ArrayList<>();
        List<Double> tmpSeqScores = new ArrayList<>();
        for (Double threshold : simThresholdList) {
            // Each pass rescans in score order; an already picked sequence matches itself in
            // tmpResult and is not added twice.
            for (int ind = 0; ind < result.size() && tmpResult.size() < maxBeamSize; ind++) {
                if (!isSimilar(tmpResult, result.get(ind), threshold, countGreenChannel)) {
                    tmpResult.add(result.get(ind));
                    tmpResultDuration.add(resultDuration.get(ind));
                    tmpSeqScores.add(seqScores.get(ind));

                    if (tmpResult.size() >= maxBeamSize) {
                        break;
                    }
                }
            }
        }

        // Picks from later passes sit after earlier ones, so this restores score order.
        scoreSort(tmpResult, tmpResultDuration, tmpSeqScores);

        result.clear();
        result.addAll(tmpResult);

        resultDuration.clear();
        resultDuration.addAll(tmpResultDuration);

        seqScores.clear();
        seqScores.addAll(tmpSeqScores);

        return tmpResult;
    }

    private boolean isSimilar(List<List<BeamSearchNode>> selected, List<BeamSearchNode> candidate, Double threshold, Integer countGreenChannel) {
        // The first candidate of a pass is always accepted.
        if (null == selected || selected.size() == 0) {
            return false;
        }

        for (List<BeamSearchNode> oneA : selected) {
            if (isSim(oneA, candidate, threshold, countGreenChannel)) {
                return true;
            }
        }
        return false;
    }

    private boolean isSim(List<BeamSearchNode> existing, List<BeamSearchNode> candidate, Double threshold, Integer countGreenChannel) {
        // Only the first candidate.size() nodes of existing are compared; within one beam every
        // sequence has the same length.
        HashSet<Long> mergeSet = new HashSet<>();

        // 合并两个序列的片段 id
        existing.subList(0, candidate.size()).forEach(x -> mergeSet.add(x.segmentId));
        candidate.forEach(x -> mergeSet.add(x.segmentId));

        // 两个序列的并集总长度，恰好等于每个序列自身长度，则认为他们重合
        boolean result;
        // Ids are distinct within a sequence, so a union of exactly n means the same segment set,
        // in any order.
        if (mergeSet.size() <= candidate.size()) {
            result = true;
        }
        // 最极端的情况，两个序列完全没有交叠，此时并集元素数目，是各自元素数目之和。并集数目达到这个值减去 countGreenChannel，则认为不相似
        else if (mergeSet.size() >= candidate.size() * 2 - countGreenChannel) {
            // No overlap gives a union of 2n; with n=4 and slack 1, a union of 7 or 8 counts as
            // distinct.
            result = false;
        }
        // 中间状态，求两个序列交集的元素数目，占原始序列的比例，对比相似度阈值，回答，是否相似
        else {
            // Shared count is 2n minus union: n=4, union 5 gives 3/4=0.75; union 6 gives 0.5, not
            // similar at threshold 0.5 because the test is strict.
            result = ((double) (candidate.size() * 2 - mergeSet.size()) / candidate.size()) > threshold;
        }
        return result;
    }

    /**
     * Reads the cache first and sends uncached pairs to the model in batches of up to 32.
     */
    private List<Double> semanticModelPredict(List<Pair<String, String>> textPairs) {
        List<List<String>> batch = new ArrayList<>();
        JSONObject payload = new JSONObject();
        TreeMap<Integer, Double> index2score = Maps.newTreeMap();

        List<Integer> indexList = new ArrayList<>();

        for (int i = 0; i < textPairs.size(); i++) {
            String textKey = String.format("%s##%s", textPairs.get(i).getLeft(), textPairs.get(i).getRight());
            if (this.consistencyCache.containsKey(textKey)) {
                index2score.put(i, this.consistencyCache.get(textKey));
            } else {
                indexList.add(i);
                batch.add(Lists.newArrayList(textPairs.get(i).getLeft(), textPairs.get(i).getRight()));
            }

            int batchSize = 32;
            // Sends when the batch holds 32 pairs or at the last pair, so a trailing partial batch
            // is not dropped.
            if (!batch.isEmpty() && (i == textPairs.size() - 1 || batchSize == batch.size())) {
                payload.put("text", batch);

                try {
                    // The body is {"text": [[left, right], ...]}; the j-th entry of the response's
                    // score array belongs to the j-th queued pair.
                    String response = this.client.predict(payload.toJSONString());
                    JSONObject predict = JSONObject.parseObject(response);
                    JSONArray predictScores = predict.getJSONArray("score");
                    for (int j = 0; j < predictScores.size(); j++) {
                        index2score.put(indexList.get(j), predictScores.getDoubleValue(j));

                        textKey = batch.get(j).get(0) + "##" + batch.get(j).get(1);
                        this.consistencyCache.put(textKey, predictScores.getDoubleValue(j));
                    }
                } catch (Exception e) {
                    // On failure the batch's indices get no score, so the list comes back shorter
                    // than textPairs and seqRecommendScores keeps the carried scores.
                    e.printStackTrace();
                }

                // Cleared after every attempt so the next batch starts empty whether or not the
                // call succeeded.
                indexList.clear();
                batch.clear();
                payload.clear();
            }
        }

        // TreeMap iterates by ascending index, so scores line up with textPairs when none are
        // missing.
        List<Double> scores = Lists.newArrayList();
        index2score.forEach((k, v) -> scores.add(v));

        return scores;
    }

    private List<Double> seqRecommendScores(List<Double> preSeqScores, List<Double> segmentScores, Double t) {
        List<Double> scores = new ArrayList<>();

        // 如果前文排列有分数
        if (preSeqScores.isEmpty() || preSeqScores.size() != segmentScores.size()) {
            // A size mismatch means the model returned fewer scores; carried scores then pass
            // through unchanged, without noise.
            scores = preSeqScores;
        } else {
            List<Double> normPreScores = normalizationDouble(preSeqScores);
            List<Double> normCurScores = normalizationDouble(segmentScores);

            for (int i = 0; i < normPreScores.size(); i++) {
                // Noise is uniform in [0,0.5) times t. Example: carried [0.2,0.6,1.0] and join
                // [0.9,0.5,0.7] normalize to [0,0.5,1] and [1,0,0.5], giving products [0,0,0.5]
                // plus at most 0.18 noise when t≈0.37.
                double e = random.nextDouble() / 2;
                double score = mergeScore(normPreScores.get(i), normCurScores.get(i));
                scores.add(score + e * t);
            }

            // Rescaling keeps carried scores in [0,1] for the next pit.
            scores = normalizationDouble(scores);
        }

        return scores;
    }

    /**
     * A normalized zero on either side gives zero, leaving that sequence's rank to noise alone.
     */
    public Double mergeScore(Double s0, Double s1) {
        return s0 * s1;
    }

    /**
     * segmentId is the identity used for reuse checks, head bucketing and similarity; fields are
     * read directly by the search.
     */
    public static final class BeamSearchNode {
        long segmentId;
        String text;
        long duration;
        double relScore;

        private BeamSearchNode(long segmentId, String text, long duration, double score) {
            this.segmentId = segmentId;
            this.text = text;
            this.duration = duration;
            this.relScore = score;
        }

        /**
         * The boxed segmentId is unboxed, so null throws NullPointerException.
         */
        public static BeamSearchNode of(Long segmentId, String text, long duration, double relScore) {
            return new BeamSearchNode(segmentId, text, duration, relScore);
        }
    }
}
