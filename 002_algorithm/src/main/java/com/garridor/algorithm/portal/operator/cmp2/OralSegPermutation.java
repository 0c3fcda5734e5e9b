/*
 * Produces ranked orderings of spoken-script segments, one segment per slot, by passing each
 * slot's candidate list to OralSegConsistency's beam search and writing the resulting list of node
 * lists into the context. initialize must succeed first: it reads the model holder, the numeric
 * search options and the context paths for inputs and output from the config, then sets the flag
 * that invoke checks. invoke reads the candidates, the script id and the two duration bounds from
 * the context, turns each candidate JSON object into a BeamSearchNode, and runs the search. All
 * configuration lives in instance fields that invoke only reads.
 */
package com.garridor.algorithm.portal.operator.cmp2;

import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.portal.operator.cmp2.OralSegConsistency.BeamSearchNode;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.AliyunPaiEasSdkHolder;
import com.garridor.algorithm.util.global_resource.GlobalResource;
import com.garridor.common.util.AssertsUtil;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import static com.garridor.algorithm.recommend.common.base.enums.ResultStatusEnum.PIT_RECALL_IS_EMPTY;
import static com.garridor.algorithm.util.ContextPath.compile;

/**
 * 口播片段排列
 * <p>
 * 1) operator = OralSegPermutation
 * 2) option = <p/> {
 *   "consistency_model": "$['algo']['consistency_model']",
 *   "maxBeamSize": 10,
 *   "similarityThreshold": <double, > 0>,
 *   "countGreenChannel": 500,
 *   "maxResultSize": 20
 * }
 * 3) input = {
 *   "segments": "pit_candidates",
 *   "scriptId": ...,
 *   "strategy": ...
 * }
 * 4) output = {
 *   "permutation": "consistency"
 * }
 */
@Slf4j
public class OralSegPermutation extends Operator {
    /**
     * Set only at the end of a fully successful initialize. invoke refuses to run while it is
     * false, and a repeated initialize returns early once it is true.
     */
    private boolean isOk = false;

    private AliyunPaiEasSdkHolder aliyunPaiEasSdkHolder;

    /**
     * Context paths compiled in initialize. Each stays empty until its input key is found, so the
     * get() calls in invoke depend on initialize having checked all four.
     */
    private Optional<ContextPath> cp4InputSegments = Optional.empty();
    private Optional<ContextPath> cp4InputScriptId = Optional.empty();
    /**
     * Both bounds come from the strategy key, as index 0 and index 1 of its videoDurationType
     * array. For example, strategy "s" gives $['s']['videoDurationType'][0] for the minimum.
     */
    private Optional<ContextPath> cp4InputMinDuration = Optional.empty();
    private Optional<ContextPath> cp4InputMaxDuration = Optional.empty();

    private String outputPermutation;

    /**
     * Null means the option is not configured; initialize rejects any of these four that is still
     * null.
     */
    private Integer maxBeamSize = null;
    private Double similarityThreshold = null;
    private Integer countGreenChannel = null;
    private Integer maxResultSize = null;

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

        // All four reads must return values. Otherwise invoke logs an error and returns false
        // without writing any output.
        Optional<JsonArray> pitCandidates = context.read(cp4InputSegments.get(), JsonArray.class);
        Optional<JsonPrimitive> scriptId = context.read(cp4InputScriptId.get(), JsonPrimitive.class);
        Optional<JsonPrimitive> minDuration = context.read(cp4InputMinDuration.get(), JsonPrimitive.class);
        Optional<JsonPrimitive> maxDuration = context.read(cp4InputMaxDuration.get(), JsonPrimitive.class);
        if (!pitCandidates.isPresent() || !scriptId.isPresent() || !minDuration.isPresent() || !maxDuration.isPresent()) {
            log.error("Missing segments/scriptId/minMaxDuration in context");
            return false;
        }

        // Each element of the candidates array is one slot and must itself be a JSON array. The
        // message numbers slots from 1.
        for (int i = 0; i < pitCandidates.get().size(); i++) {
            JsonArray segments = pitCandidates.get().get(i).getAsJsonArray();
            AssertsUtil.isTrue(segments.isEmpty(), PIT_RECALL_IS_EMPTY.getCode(), String.format("%s 第%d个口播坑位", PIT_RECALL_IS_EMPTY.getMsg(), i + 1));
        }

        // durations are given in seconds, the consistency model works in milliseconds
        OralSegConsistency consistency = new OralSegConsistency(aliyunPaiEasSdkHolder.get().get(),
            scriptId.get().getAsLong(), maxBeamSize, similarityThreshold, countGreenChannel,
            minDuration.get().getAsLong() * 1000, maxDuration.get().getAsLong() * 1000);

        // 转换类型
        List<List<BeamSearchNode>> beamSearchNodes = getBeamSearchNode(pitCandidates.get());
        // maxResultSize caps how many orderings beamSearch is asked to return.
        List<List<BeamSearchNode>> result = consistency.beamSearch(beamSearchNodes, maxResultSize);
        context.put(outputPermutation, result);
        return true;
    }

    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar,
                              Map<String, GlobalResource.Resource> globalResources) {
        // Later calls keep the first successful configuration and ignore the new config.
        if (this.isInitialized()) {
            return true;
        }

        ContextReader contextReader = new ContextReader(config, true);
        // The holder comes from the shared GlobalResource registry, keyed by the consistency_model
        // object. A missing key or a failed lookup leaves the field null, and initialization
        // fails.
        contextReader.read(compile("$['option']['consistency_model']").get(), JsonObject.class)
                .ifPresent(x -> this.aliyunPaiEasSdkHolder = GlobalResource.getOrCreate(AliyunPaiEasSdkHolder.class, x)
                        .orElse(null));
        if (this.aliyunPaiEasSdkHolder == null) {
            log.error("Failed to initialize consistency_model with {}", config);
            return false;
        }
        contextReader.read(compile("$['option']['maxBeamSize']").get(), JsonPrimitive.class)
                .ifPresent(x -> maxBeamSize = x.getAsInt());
        contextReader.read(compile("$['option']['similarityThreshold']").get(), JsonPrimitive.class)
                .ifPresent(x -> similarityThreshold = x.getAsDouble());
        contextReader.read(compile("$['option']['countGreenChannel']").get(), JsonPrimitive.class)
                .ifPresent(x -> countGreenChannel = x.getAsInt());
        contextReader.read(compile("$['option']['maxResultSize']").get(), JsonPrimitive.class)
                .ifPresent(x -> maxResultSize = x.getAsInt());
        // maxResultSize is only checked for null here. A zero or negative value passes this check
        // and is replaced below.
        if (ObjectUtils.anyNull(maxBeamSize, similarityThreshold, countGreenChannel, maxResultSize) ||
            maxBeamSize <= 0 || similarityThreshold <= 0 || countGreenChannel <= 0) {
            log.error("Illegal maxBeamSize/similarityThreshold/countGreenChannel/maxResultSize in {}", config);
            return false;
        }
        // A non-positive maxResultSize becomes 1000. For example, a configured 0 gives 1000, while
        // 20 stays 20.
        maxResultSize = maxResultSize <= 0 ? 1000 : maxResultSize;

        // Each input value names a context key and is wrapped into a top-level path. For example,
        // "pit_candidates" becomes $['pit_candidates'].
        contextReader.readAsString(compile("$['input']['segments']").get())
                .ifPresent(x -> cp4InputSegments = ContextPath.compile(String.format("$['%s']", x)));
        contextReader.readAsString(compile("$['input']['scriptId']").get())
                .ifPresent(x -> cp4InputScriptId = ContextPath.compile(String.format("$['%s']", x)));
        contextReader.readAsString(compile("$['input']['strategy']").get())
                .ifPresent(x -> {
                    cp4InputMinDuration = ContextPath.compile(String.format("$['%s']['videoDurationType'][0]", x));
                    cp4InputMaxDuration = ContextPath.compile(String.format("$['%s']['videoDurationType'][1]", x));
                });
        if (!cp4InputSegments.isPresent() || !cp4InputScriptId.isPresent() ||
                !cp4InputMinDuration.isPresent() || !cp4InputMaxDuration.isPresent()) {
            log.error("Invalid input.segments/scriptId/strategy in {}", config);
            return false;
        }

        contextReader.readAsString(compile("$['output']['permutation']").get())
                .ifPresent(x -> outputPermutation = x);
        // isEmpty covers both a missing key, which leaves the field null, and an empty string.
        if (StringUtils.isEmpty(outputPermutation)) {
            log.error("Invalid output.permutation in {}", config);
            return false;
        }

        isOk = true;
        return isInitialized();
    }

    /**
     * Keeps both slot order and candidate order. If a candidate lacks segment_id, asr_content,
     * stretchDuration or _sort_score, Gson's get returns null and the following getAs call throws
     * a NullPointerException.
     */
    private List<List<BeamSearchNode>> getBeamSearchNode(JsonArray pitCandidates) {
        List<List<BeamSearchNode>> result = Lists.newArrayList();
        for (int i = 0; i < pitCandidates.size(); i++) {
            List<BeamSearchNode> segments = Lists.newArrayList();
            JsonArray candidates = pitCandidates.get(i).getAsJsonArray();
            candidates.forEach(candidate -> {
                JsonObject segment = candidate.getAsJsonObject();
                long segmentId = segment.get("segment_id").getAsLong();
                String text = segment.get("asr_content").getAsString();
                long duration = segment.get("stretchDuration").getAsLong();
                double score = segment.get("_sort_score").getAsDouble();
                segments.add(BeamSearchNode.of(segmentId, text, duration, score));
            });
            result.add(segments);
        }
        return result;
    }
}
