/*
 * Produces one permutation list for each entry of a list of pit-candidate sets, for the
 * multi-candidate case of a single sentence. initialize reads context key names from the operator
 * config, and invoke refuses to run until that has succeeded. invoke reads the entities, the pit
 * candidates and the candidate-set list, returning false if any is missing. It throws BizException
 * when entity and pit counts differ or an entity has no candidates. It then runs
 * PictureScriptCmp2.generatePermutationsBeamConsistency separately on each set and stores all
 * results, in list order, under one output key.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PictureSegmentPermutation4OneSentenceCandidates extends Operator {
    private static final Logger log = LoggerFactory.getLogger(PictureSegmentPermutation4OneSentenceCandidates.class);

    /**
     * Each path locates, inside the operator config JSON, the context key name to use; get()
     * throws at class load if compile yields an empty Optional.
     */
    @NonNull
    private static final ContextPath cp4InputEntitiesName =
            ContextPath.compile("$['input']['entities']").get();
    @NonNull
    private static final ContextPath cp4InputCandidateEntitiesLengthList =
            ContextPath.compile("$['input']['candidateEntitiesLengthList']").get();
    @NonNull
    private static final ContextPath cp4InputVideoPitCandidates =
            ContextPath.compile("$['input']['videoPitCandidates']").get();
    @NonNull
    private static final ContextPath cp4InputVideoPitCandidatesList =
            ContextPath.compile("$['input']['videoPitCandidatesList']").get();
    @NonNull
    private static final ContextPath cp4OutputSegmentPermutation4OneSentenceMultiCandidates =
            ContextPath.compile("$['output']['segmentPermutation4OneSentenceMultiCandidates']").get();

    /**
     * The names stay null until initialize copies them from the config, and a null name fails the
     * isAnyEmpty check there.
     */
    private String inputEntitiesName = null;
    private String inputCandidateEntitiesLengthListName = null;
    private String inputVideoPitCandidatesName = null;
    private String inputVideoPitCandidatesListName = null;
    private String outputSegmentPermutation4OneSentenceMultiCandidatesName = null;
    private boolean hasInitialized = false;


    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
        // Once initialized, a later call returns true without rereading the config.
        if (isInitialized()) {
            return true;
        }
        ContextReader contextReader = new ContextReader(config, true);
        contextReader.readAsString(cp4InputEntitiesName).ifPresent(x -> this.inputEntitiesName = x);
        contextReader.readAsString(cp4InputCandidateEntitiesLengthList).ifPresent(x -> this.inputCandidateEntitiesLengthListName = x);
        contextReader.readAsString(cp4InputVideoPitCandidates).ifPresent(x -> this.inputVideoPitCandidatesName = x);
        contextReader.readAsString(cp4InputVideoPitCandidatesList).ifPresent(x -> this.inputVideoPitCandidatesListName = x);
        contextReader.readAsString(cp4OutputSegmentPermutation4OneSentenceMultiCandidates).ifPresent(x -> this.outputSegmentPermutation4OneSentenceMultiCandidatesName = x);

        // isAnyEmpty treats null and "" alike, so any of the five names being absent or blank
        // leaves the operator uninitialized.
        if (StringUtils.isAnyEmpty(inputEntitiesName, inputVideoPitCandidatesListName, inputVideoPitCandidatesName,
                inputCandidateEntitiesLengthListName,
                outputSegmentPermutation4OneSentenceMultiCandidatesName)) {
            log.error("PictureSegmentPermutation4OneSentenceMultiCandidates.initialize: None of (inputEntitiesName, " +
                    "inputVideoPitCandidatesListName, inputCandidateEntitiesLengthListName, " +
                    "outputSegmentPermutation4OneSentenceMultiCandidatesName)");
            return false;
        }
        this.hasInitialized = true;
        return isInitialized();
    }


    @Override
    public boolean isInitialized() {
        return hasInitialized;
    }

    @Override
    public boolean invoke(Context context) {
        if (!this.isInitialized()) {
            log.error("SegmentPermutation has not been initialized");
            return false;
        }

        // A missing input makes invoke log and return false without throwing; only the data checks
        // below raise BizException.
        Optional<List> _inputEntity = context.read(this.inputEntitiesName, List.class);
        if (!_inputEntity.isPresent()) {
            log.error("SegmentESResultExtractor: inputEntity not found");
            return false;
        }

        Optional<List> _inputCandidateEntitiesLengthList = context.read(this.inputCandidateEntitiesLengthListName,
                List.class);
        if (!_inputCandidateEntitiesLengthList.isPresent()) {
            log.error("SegmentESResultExtractor: inputCandidateEntitiesLengthList not found");
            return false;
        }

        Optional<List> _videoPitCandidatesList = context.read(this.inputVideoPitCandidatesListName, List.class);
        if (!_videoPitCandidatesList.isPresent()) {
            log.error("SegmentPermutation: videoPitCandidatesList not found");
            return false;
        }

        Optional<PictureSegmentPreprocessor.PictureVideoPitCandidates> _videoPitCandidates =
                context.read(this.inputVideoPitCandidatesName, PictureSegmentPreprocessor.PictureVideoPitCandidates.class);
        if (!_videoPitCandidates.isPresent()) {
            log.error("SegmentPermutation: videoPitCandidates not found");
            return false;
        }

        // The equal-count check lets the loop index entities and dimValues with the same i. For
        // example, 4 entities against 5 candidates fails here before any lookup.
        if (_inputEntity.get().size() != _videoPitCandidates.get().size()) {
            log.info("PictureSegmentPermutation: inputEntity.get().size() != videoPitCandidates.get().size()");
            throw new BizException(ResultStatusEnum.PIT_RECALL_IS_EMPTY);
        }

        // The first entity whose candidate slot is empty aborts the operator with that entity's
        // details.
        for (int i = 0; i < _inputEntity.get().size(); i++) {

            if (_videoPitCandidates.get().dimValues.get(i).isEmpty()) {
                log.info("PictureSegmentPermutation: one pit empty result:{}",
                        _inputEntity.get().get(i).toString());
                // The entity is copied so that dropping textVector for the message does not modify
                // the map held in the context.
                final Map infoMap = new HashMap<>();
                infoMap.putAll((Map) _inputEntity.get().get(i));
                infoMap.remove("textVector");
                throw new BizException(ResultStatusEnum.PIT_RECALL_IS_EMPTY.getCode(), "可用素材不足，无法合成视频：" + infoMap.toString());
            }
        }

        // The result has one entry per element of videoPitCandidatesList, each being that
        // element's permutations. An empty candidate list yields an empty result that is still
        // stored, and invoke returns true.
        List<List<List<Long>>> outputSegmentPermutation4OneSentenceMultiCandidates = new ArrayList<>();
        _videoPitCandidatesList.get().forEach(x -> {
            // A fresh PictureScriptCmp2 is made for each candidate set, so permutations from one
            // set never mix into another. The cast throws ClassCastException if an element is not
            // a PictureVideoPitCandidates.
            PictureScriptCmp2 outputSegmentPermutation = new PictureScriptCmp2();
            // These arguments are hard-coded for every set; 50 here differs from the 100 used by
            // the all-pit operator.
            int selectNumDesired = 50;
            double randomRatio = 0.5;
            int generalCandidatesBeamSize = 1;
            outputSegmentPermutation.generatePermutationsBeamConsistency(selectNumDesired,
                    randomRatio,
                    generalCandidatesBeamSize,
                    (PictureSegmentPreprocessor.PictureVideoPitCandidates) x);
            // Sets are processed in list order, so the permutation list at index k corresponds to
            // candidate set k.
            outputSegmentPermutation4OneSentenceMultiCandidates.add(outputSegmentPermutation.permutations);
        });
        // Stored only after every set has been processed; an exception in any set leaves the
        // output key unset.
        context.put(this.outputSegmentPermutation4OneSentenceMultiCandidatesName, outputSegmentPermutation4OneSentenceMultiCandidates);
        return true;
    }
}
