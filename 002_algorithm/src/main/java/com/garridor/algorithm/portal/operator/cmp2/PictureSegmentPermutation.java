/*
 * Checks that every pit of the input entities has picture segment candidates, then generates
 * segment permutations from those candidates with a beam search. initialize reads the three
 * context key names from the config. invoke reads the entity list and the candidate set, and
 * throws a business exception when their counts differ or any pit has no candidates. On success it
 * stores the generated permutations under the output key.
 */
package com.garridor.algorithm.portal.operator.cmp2;

import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.recommend.common.base.enums.ResultStatusEnum;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;
import com.garridor.common.util.exception.BizException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class PictureSegmentPermutation extends Operator {

    /**
     * Config paths holding the context key names this operator reads and writes.
     */
    @NonNull
    private static final ContextPath cp4InputEntitiesName = ContextPath.compile("$['input']['entities']").get();

    @NonNull
    private static final ContextPath cp4InputVideoPitCandidates = ContextPath.compile("$['input']['videoPitCandidates']").get();
    @NonNull
    private static final ContextPath cp4OutputSegmentPermutation = ContextPath.compile("$['output']['segmentPermutation']").get();

    private String inputVideoPitCandidatesName = null;
    private String inputEntitiesName = null;
    private String outputSegmentPermutationName = null;
    private boolean hasInitialized = false;

    @Override
    public boolean initialize(
            JsonObject config,
            ContextReader globalVar,
            Map<String, GlobalResource.Resource> globalResources) {

        if (isInitialized()) return true;
        ContextReader contextReader = new ContextReader(config, true);

        contextReader.readAsString(cp4InputVideoPitCandidates)
                .ifPresent(x -> inputVideoPitCandidatesName = x);
        contextReader.readAsString(cp4InputEntitiesName)
                .ifPresent(x -> inputEntitiesName = x);
        contextReader.readAsString(cp4OutputSegmentPermutation)
                .ifPresent(
                        x -> outputSegmentPermutationName = x
                );

        // isAnyEmpty rejects only null or empty names; a name made of spaces passes.
        if (StringUtils.isAnyEmpty(inputVideoPitCandidatesName, outputSegmentPermutationName, inputEntitiesName)) {
            log.error("SegmentPermutation.initialize: None of (inputESHitsSegmentListList, outputVideoPitCandidates, inputEntitiesName");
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
            log.error("SegmentPermutation has not been initialized");
            return false;
        }

        Optional<List> inputEntity = context.read(inputEntitiesName, List.class);

        if (!inputEntity.isPresent()) {
            log.error("SegmentESResultExtractor: inputEntity not found");
            return false;
        }

        Optional<PictureSegmentPreprocessor.PictureVideoPitCandidates> videoPitCandidates = context.read(inputVideoPitCandidatesName, PictureSegmentPreprocessor.PictureVideoPitCandidates.class);
        if (!videoPitCandidates.isPresent()) {
            log.error("SegmentPermutation: videoPitCandidates not found");
            return false;
        }
        // Entities and candidate pits pair by position, so a count mismatch is reported as an
        // empty pit recall and thrown rather than returned as false.
        if (inputEntity.get().size() != videoPitCandidates.get().size()) {
            log.info("PictureSegmentPermutation: inputEntity.get().size() != videoPitCandidates.get().size()");
            throw new BizException(ResultStatusEnum.PIT_RECALL_IS_EMPTY);
        }
        for (int index = 0; index < inputEntity.get().size(); index++) {
            // Stops at the first entity whose candidate list is empty.
            if (videoPitCandidates.get().dimValues.get(index).isEmpty()) {
                log.info("PictureSegmentPermutation: one pit empty result:{}", inputEntity.get().get(index).toString());

                // Copies the entity map before dropping textVector, so the context entry keeps its
                // vector while the exception message leaves it out.
                Map infoMap = new HashMap<>();
                infoMap.putAll((Map) inputEntity.get().get(index));
                infoMap.remove("textVector");
                throw new BizException(ResultStatusEnum.PIT_RECALL_IS_EMPTY.getCode(), "可用素材不足，无法合成视频：" + infoMap.toString());
            }
        }

        // The permutations field is read after generation and stored in the context as is.
        PictureScriptCmp2 script = new PictureScriptCmp2();
        script.generatePermutationsBeamConsistency(100, 0.5, 1, videoPitCandidates.get());

        context.put(outputSegmentPermutationName, script.permutations);
        return true;
    }
}
