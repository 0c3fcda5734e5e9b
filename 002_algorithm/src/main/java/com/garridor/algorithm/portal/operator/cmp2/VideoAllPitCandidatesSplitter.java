/*
 * Splits one flat set of video pit candidates into groups, one group per pit, using a list of
 * slice lengths for each pit. It relies on `VideoPitCandidatesSplitter.splitOnePitCandidates` for
 * the slicing and passes one shared counter through all pits. Because of that counter, each pit's
 * slices continue where the previous pit stopped instead of restarting at zero. The result is a
 * list of lists of candidates, written under the configured output key after every pit has been
 * processed.
 */
package com.garridor.algorithm.portal.operator.cmp2;

import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.portal.operator.cmp2.PictureSegmentPreprocessor.PictureVideoPitCandidates;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoAllPitCandidatesSplitter extends Operator {

    private static final Logger log = LoggerFactory.getLogger(VideoAllPitCandidatesSplitter.class);

    /**
     * Fixed location in the operator config; its value is the name of the context key that holds
     * the candidates.
     */
    @NonNull
    private static final ContextPath cp4InputVideoPitCandidates = ContextPath.compile(
            "$['input']['videoPitCandidates']").get();

    @NonNull
    private static final ContextPath cp4InputAllPitCandidateEntitiesLengthList = ContextPath.compile(
            "$['input']['allPitCandidateEntitiesLengthList']").get();

    @NonNull
    private static final ContextPath cp4OutputVideoAllPitCandidatesList = ContextPath.compile(
            "$['output']['videoAllPitCandidatesList']").get();

    /**
     * Context key names read from the config; all three must be non-empty before the operator
     * counts as initialized.
     */
    private String inputVideoPitCandidates = null;
    private String inputAllPitCandidateEntitiesLengthList = null;
    private String outputVideoAllPitCandidatesList = null;
    private boolean hasInitialized = false;

    public boolean initialize(JsonObject config, ContextReader globalVar,
                              Map<String, GlobalResource.Resource> globalResources) {
        if (isInitialized()) { return true; }
        ContextReader contextReader = new ContextReader(config, true);

        contextReader.readAsString(cp4InputVideoPitCandidates).ifPresent(x -> inputVideoPitCandidates = x);
        contextReader.readAsString(cp4InputAllPitCandidateEntitiesLengthList).ifPresent(
                x -> inputAllPitCandidateEntitiesLengthList = x);
        contextReader.readAsString(cp4OutputVideoAllPitCandidatesList).ifPresent(
                x -> outputVideoAllPitCandidatesList = x);
        // Null and empty names fail this check; names made only of whitespace are accepted.
        if (StringUtils.isAnyEmpty(
                inputVideoPitCandidates, inputAllPitCandidateEntitiesLengthList, outputVideoAllPitCandidatesList)) {
            log.error("VideoPitCandidatesSplit.initialize: None of " +
                    "(inputVideoPitCandidates, inputAllPitCandidateEntitiesLengthList, outputVideoAllPitCandidatesList)" +
                    " should be null");
            return false;
        }
        hasInitialized = true;
        return isInitialized();
    }

    public boolean isInitialized() {
        return hasInitialized;
    }

    public boolean invoke(Context context) {
        if (!isInitialized()) {
            log.error("VideoPitCandidatesSplit has not been initialized");
            return false;
        }

        Optional<PictureVideoPitCandidates> videoPitCandidates = context.read(inputVideoPitCandidates,
                PictureVideoPitCandidates.class);
        if (!videoPitCandidates.isPresent()) {
            log.error("VideoPitCandidatesSplit: videoPitCandidates not found");
            return false;
        }

        Optional<List> allPitCandidateEntitiesLengthList = context.read(inputAllPitCandidateEntitiesLengthList,
                List.class);
        // An empty outer list is refused, so the output always has at least one group.
        if (!allPitCandidateEntitiesLengthList.isPresent() || allPitCandidateEntitiesLengthList.get().isEmpty()) {
            log.error("VideoAllPitCandidatesSplit: allPitCandidateEntitiesLengthList not found or empty");
            return false;
        }

        List<List<PictureVideoPitCandidates>> videoAllPitCandidatesList = new ArrayList<>();
        // One counter for all pits: with lengths `[[2,1],[3]]`, pit 0 gets slices `[0,2)` and
        // `[2,3)` and pit 1 gets `[3,6)`. All lengths together must not exceed the candidate list
        // size, or `subList` throws.
        AtomicReference<Integer> usedCnt = new AtomicReference<>(0);
        for (int pitIndex = 0; pitIndex < allPitCandidateEntitiesLengthList.get().size(); ++pitIndex) {
            // Unchecked cast: each element must itself be a list of Integer lengths.
            List<Integer> candidateEntitiesLengthList = (List<Integer>) allPitCandidateEntitiesLengthList.get().get(pitIndex);
            List<PictureVideoPitCandidates> oneVideoPitCandidatesList = new ArrayList<>();
            VideoPitCandidatesSplitter.splitOnePitCandidates(videoPitCandidates, oneVideoPitCandidatesList,
                    candidateEntitiesLengthList, usedCnt);
            // A pit whose length list is empty still adds an empty group, so the output index
            // matches the pit index.
            videoAllPitCandidatesList.add(oneVideoPitCandidatesList);
        }

        context.put(outputVideoAllPitCandidatesList, videoAllPitCandidatesList);

        return true;
    }
}
