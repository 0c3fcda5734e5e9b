/*
 * Builds segment permutations across all pits from the context, plus the selected entities and
 * selected pit candidates that go with them. initialize reads context key names from the operator
 * config and must succeed before invoke does any work. invoke reads five inputs by those keys and
 * returns false if any is missing. It throws BizException when the entities and pit candidates
 * disagree in count or an entity has no candidates. Otherwise it hands the all-pit lists to
 * PictureScriptCmp2.generatePermutationsBeamConsistency4AllPit and writes three outputs back under
 * the configured output keys.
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

public class PictureSegmentPermutation4AllPit extends Operator {
    private static final Logger log = LoggerFactory.getLogger(PictureSegmentPermutation4AllPit.class);

    /**
     * Each path points into the operator config JSON, and the string found there is a context key
     * name, not data. The Optional from compile is unwrapped with get(), so a path that failed to
     * compile would throw while the class loads.
     */
    @NonNull
    private static final ContextPath cp4InputEntitiesName =
            ContextPath.compile("$['input']['entities']").get();
    @NonNull
    private static final ContextPath cp4AllPitCandidateEntitiesLengthList =
            ContextPath.compile("$['input']['allPitCandidateEntitiesLengthList']").get();
    @NonNull
    private static final ContextPath cp4AllPitCandidateEntitiesList =
            ContextPath.compile("$['input']['allPitCandidateEntitiesList']").get();
    @NonNull
    private static final ContextPath cp4InputVideoPitCandidates =
            ContextPath.compile("$['input']['videoPitCandidates']").get();
    @NonNull
    private static final ContextPath cp4InputVideoAllPitCandidatesList =
            ContextPath.compile("$['input']['videoAllPitCandidatesList']").get();

    @NonNull
    private static final ContextPath cp4OutputSegmentPermutationName =
            ContextPath.compile("$['output']['segmentPermutation']").get();
    @NonNull
    private static final ContextPath cp4OutputSelectedEntitiesName =
            ContextPath.compile("$['output']['selectedEntities']").get();
    @NonNull
    private static final ContextPath cp4OutputSelectedVideoPitCandidatesName =
            ContextPath.compile("$['output']['selectedVideoPitCandidates']").get();


    /**
     * Every name starts null, so a key absent from the config stays null and the isAnyEmpty check
     * in initialize rejects it.
     */
    private String inputEntitiesName = null;
    private String inputAllPitCandidateEntitiesLengthListName = null;
    private String inputAllPitCandidateEntitiesListName = null;
    private String inputVideoPitCandidatesName = null;
    private String inputVideoAllPitCandidatesListName = null;


    private String outputSegmentPermutationName = null;
    private String outputSelectedEntitiesName = null;
    private String outputSelectedVideoPitCandidatesName = null;
    /**
     * Set only after every name is present; invoke checks it and refuses to run until then.
     */
    private boolean hasInitialized = false;


    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
        // A repeat call returns true without rereading the config, so the first successful
        // configuration sticks for this instance.
        if (isInitialized()) {
            return true;
        }
        ContextReader contextReader = new ContextReader(config, true);
        contextReader.readAsString(cp4InputEntitiesName).ifPresent(x -> this.inputEntitiesName = x);
        contextReader.readAsString(cp4AllPitCandidateEntitiesLengthList).ifPresent(x -> this.inputAllPitCandidateEntitiesLengthListName = x);
        contextReader.readAsString(cp4AllPitCandidateEntitiesList).ifPresent(x -> this.inputAllPitCandidateEntitiesListName = x);
        contextReader.readAsString(cp4InputVideoPitCandidates).ifPresent(x -> this.inputVideoPitCandidatesName = x);
        contextReader.readAsString(cp4InputVideoAllPitCandidatesList).ifPresent(x -> this.inputVideoAllPitCandidatesListName = x);
        contextReader.readAsString(cp4OutputSegmentPermutationName).ifPresent(x -> this.outputSegmentPermutationName = x);
        contextReader.readAsString(cp4OutputSelectedEntitiesName).ifPresent(x -> this.outputSelectedEntitiesName = x);
        contextReader.readAsString(cp4OutputSelectedVideoPitCandidatesName).ifPresent(x -> this.outputSelectedVideoPitCandidatesName = x);

        // isAnyEmpty is true for a null or "" value, so one missing key among the eight makes
        // initialize return false with hasInitialized still false.
        if (StringUtils.isAnyEmpty(inputEntitiesName, inputVideoAllPitCandidatesListName, inputVideoPitCandidatesName, inputAllPitCandidateEntitiesLengthListName, inputAllPitCandidateEntitiesListName, outputSegmentPermutationName, outputSelectedEntitiesName, outputSelectedVideoPitCandidatesName)) {
            log.error("PictureSegmentPermutation4OneSentenceMultiCandidates.initialize: None of (inputEntitiesName, inputVideoAllPitCandidatesListName, inputAllPitCandidateEntitiesLengthListName, outputSegmentPermutationName, outputSelectedEntitiesName, outputSelectedVideoPitCandidatesName)");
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
            log.error("SegmentPermutation4AllPit has not been initialized");
            return false;
        }


        // A missing input is a soft failure: invoke logs and returns false. Bad data further down
        // throws BizException instead.
        Optional<List> _inputEntity = context.read(this.inputEntitiesName, List.class);
        if (!_inputEntity.isPresent()) {
            log.error("SegmentPermutation4AllPit: inputEntity not found");
            return false;
        }

        Optional<List> _allPitCandidateEntitiesLengthList = context.read(this.inputAllPitCandidateEntitiesLengthListName,
                List.class);
        if (!_allPitCandidateEntitiesLengthList.isPresent()) {
            log.error("SegmentPermutation4AllPit: allPitCandidateEntitiesLengthList not found");
            return false;
        }

        Optional<List> _allPitCandidateEntitiesList = context.read(this.inputAllPitCandidateEntitiesListName,
                List.class);
        if (!_allPitCandidateEntitiesList.isPresent()) {
            log.error("SegmentPermutation4AllPit: allPitCandidateEntitiesList not found");
            return false;
        }

        Optional<List> _videoAllPitCandidatesList = context.read(this.inputVideoAllPitCandidatesListName, List.class);
        if (!_videoAllPitCandidatesList.isPresent()) {
            log.error("SegmentPermutation4AllPit: videoAllPitCandidatesList not found");
            return false;
        }

        Optional<PictureSegmentPreprocessor.PictureVideoPitCandidates> _videoPitCandidates =
                context.read(this.inputVideoPitCandidatesName, PictureSegmentPreprocessor.PictureVideoPitCandidates.class);
        if (!_videoPitCandidates.isPresent()) {
            log.error("SegmentPermutation4AllPit: videoPitCandidates not found");
            return false;
        }

        // The loop below uses the same index i for the entity list and for dimValues, so
        // mismatched counts are rejected before any indexing. For example, 3 entities against 2
        // pit candidates throws here.
        if (_inputEntity.get().size() != _videoPitCandidates.get().size()) {
            log.error("SegmentPermutation4AllPit: inputEntity.get().size() != videoPitCandidates.get().size()");
            throw new BizException(ResultStatusEnum.PIT_RECALL_IS_EMPTY);
        }

        // One empty pit stops the whole operator, because no permutation can fill a pit that has
        // no candidates. The first empty index found is the one reported.
        for (int i = 0; i < _inputEntity.get().size(); i++) {

            if (_videoPitCandidates.get().dimValues.get(i).isEmpty()) {
                log.error("SegmentPermutation4AllPit: one pit empty index: {}, result:{}", i, _inputEntity.get().get(i).toString());
                // The entity is copied into a new map so that removing a key for the error message
                // leaves the entity in the context unchanged. The cast assumes each entity element
                // is a Map.
                final Map infoMap = new HashMap<>();
                infoMap.putAll((Map) _inputEntity.get().get(i));
                // The textVector entry is dropped so the exception message carries the remaining
                // entity fields without that key.
                infoMap.remove("textVector");
                throw new BizException(ResultStatusEnum.PIT_RECALL_IS_EMPTY.getCode(), "可用素材不足，无法合成视频：" + infoMap.toString());
            }
        }


        // Both containers start empty and are passed to the generator as output arguments;
        // whatever the call leaves in them is what gets stored in the context.
        final List<Map> outputSelectedEntities = new ArrayList<>();
        PictureSegmentPreprocessor.PictureVideoPitCandidates outputSelectedVideoPitCandidates = new PictureSegmentPreprocessor.PictureVideoPitCandidates();

        PictureScriptCmp2 outputSegmentPermutation = new PictureScriptCmp2();
        // These three arguments are fixed in code, not read from config, so every invocation uses
        // 100, 0.5 and 1.
        int selectNumDesired = 100;
        double randomRatio = 0.5;
        int generalCandidatesBeamSize = 1;
        outputSegmentPermutation.generatePermutationsBeamConsistency4AllPit(selectNumDesired,
                randomRatio,
                generalCandidatesBeamSize,
                _videoAllPitCandidatesList.get(), _allPitCandidateEntitiesList.get(),
                outputSelectedEntities, outputSelectedVideoPitCandidates);


        // The outputs are written only after the generator returns normally; if it throws, none of
        // the three output keys is set.
        context.put(this.outputSegmentPermutationName, outputSegmentPermutation.permutations);
        context.put(this.outputSelectedEntitiesName, outputSelectedEntities);
        context.put(this.outputSelectedVideoPitCandidatesName, outputSelectedVideoPitCandidates);
        return true;
    }

}
