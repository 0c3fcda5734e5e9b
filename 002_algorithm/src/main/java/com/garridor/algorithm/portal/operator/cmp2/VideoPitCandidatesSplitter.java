/*
 * Cuts one flat set of video pit candidates into consecutive pieces whose sizes come from a length
 * list read from the context. It puts the list of pieces back under a configured key. The flat set
 * holds three parallel lists: segment id lists, recall score maps and segment id to object maps.
 * Each piece takes the same index range from all three lists. The static slicing method is shared
 * with the all-pits splitter, which threads one counter through several calls. `invoke` instead
 * starts a fresh counter at zero for each call.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoPitCandidatesSplitter extends Operator {

    private static final Logger log = LoggerFactory.getLogger(com.garridor.algorithm.portal.operator.cmp2.VideoPitCandidatesSplitter.class);

    /**
     * The value found at this config path names the context key of the candidates.
     */
    @NonNull
    private static final ContextPath cp4InputVideoPitCandidates = ContextPath.compile(
            "$['input']['videoPitCandidates']").get();

    @NonNull
    private static final ContextPath cp4InputCandidateEntitiesLengthList = ContextPath.compile(
            "$['input']['candidateEntitiesLengthList']").get();

    @NonNull
    private static final ContextPath cp4OutputVideoPitCandidatesList = ContextPath.compile(
            "$['output']['videoPitCandidatesList']").get();

    /**
     * Context key names taken from the config in `initialize`; all three must be non-empty.
     */
    private String inputVideoPitCandidates = null;
    private String inputCandidateEntitiesLengthList = null;
    private String outputVideoPitCandidatesListName = null;
    private boolean hasInitialized = false;

    public boolean initialize(JsonObject config, ContextReader globalVar,
                              Map<String, GlobalResource.Resource> globalResources) {
        if (isInitialized()) { return true; }
        ContextReader contextReader = new ContextReader(config, true);

        contextReader.readAsString(cp4InputVideoPitCandidates).ifPresent(x -> inputVideoPitCandidates = x);
        contextReader.readAsString(cp4InputCandidateEntitiesLengthList).ifPresent(
                x -> inputCandidateEntitiesLengthList = x);
        contextReader.readAsString(cp4OutputVideoPitCandidatesList).ifPresent(
                x -> outputVideoPitCandidatesListName = x);
        // Rejects null or empty names; whitespace-only names pass.
        if (StringUtils.isAnyEmpty(
                inputVideoPitCandidates, inputCandidateEntitiesLengthList, outputVideoPitCandidatesListName)) {
            log.error("VideoPitCandidatesSplit.initialize: None of " +
                    "(inputVideoPitCandidates, inputCandidateEntitiesLengthList, outputVideoPitCandidatesListName) " +
                    "should be null");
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
        Optional<List> candidateEntitiesLengthList = context.read(inputCandidateEntitiesLengthList, List.class);
        // An empty length list is refused, so every successful call writes at least one piece.
        if (!candidateEntitiesLengthList.isPresent() || candidateEntitiesLengthList.get().isEmpty()) {
            log.error("VideoPitCandidatesSplit: candidateEntitiesLengthList not found or empty");
            return false;
        }

        List<PictureVideoPitCandidates> videoPitCandidatesList = new ArrayList<>();
        AtomicReference<Integer> usedCnt = new AtomicReference<>(0);
        // A new counter at zero means this operator always slices from the start of the candidate
        // lists.
        splitOnePitCandidates(videoPitCandidates, videoPitCandidatesList, (List<Integer>) candidateEntitiesLengthList.get(), usedCnt);

        context.put(outputVideoPitCandidatesListName, videoPitCandidatesList);

        return true;
    }

    // Cuts consecutive slices of the given lengths, starting at usedCnt, and advances usedCnt past them.
    public static void splitOnePitCandidates(Optional<PictureVideoPitCandidates> videoPitCandidates,
                                             List<PictureVideoPitCandidates> videoPitCandidatesList,
                                             List<Integer> candidateEntitiesLengthList,
                                             AtomicReference<Integer> usedCnt) {
        // These three lists are read as parallel arrays: index i in each one describes the same
        // candidate entity.
        ArrayList<ArrayList<Long>> candidateSegmentIdListList = videoPitCandidates.get().dimValues;
        ArrayList<HashMap<Long, Double>> pitRecallScoreMapList = videoPitCandidates.get().relevanceScores;
        ArrayList<HashMap<Long, Map>> candidateSegmentId2ObjMapList = videoPitCandidates.get().candidateSegmentId2ObjMapList;
        // Each length produces exactly one new candidate object; a length of 0 produces one with
        // three empty lists.
        candidateEntitiesLengthList.forEach(length -> {
            ArrayList<ArrayList<Long>> segmentIdListList = new ArrayList<>();
            // `subList(from, from + length)` throws `IndexOutOfBoundsException` when the range
            // runs past the end or the length is negative. Its elements are copied into a new
            // list, and the inner lists and maps themselves are shared, not copied.
            candidateSegmentIdListList.subList(usedCnt.get(), usedCnt.get() + length).forEach(x -> {
                segmentIdListList.add(x);
            });
            ArrayList<HashMap<Long, Double>> recallScoreMapList = new ArrayList<>();
            // Same bounds as the segment id slice, so the scores stay lined up with their segment
            // lists.
            pitRecallScoreMapList.subList(usedCnt.get(), usedCnt.get() + length).forEach(x -> {
                recallScoreMapList.add(x);
            });
            ArrayList<HashMap<Long, Map>> segmentId2ObjMapList = new ArrayList<>();
            // Third slice with the same bounds; all three must be cut before the counter moves.
            candidateSegmentId2ObjMapList.subList(usedCnt.get(), usedCnt.get() + length).forEach(x -> {
                segmentId2ObjMapList.add(x);
            });
            PictureVideoPitCandidates pitCandidates = new PictureVideoPitCandidates(
                    segmentIdListList, recallScoreMapList, segmentId2ObjMapList);
            videoPitCandidatesList.add(pitCandidates);
            // The counter moves only after all three slices are taken: lengths `[2,3]` from 0 give
            // `[0,2)` and `[2,5)`, leaving the counter at 5 for any later caller.
            usedCnt.updateAndGet(v -> v + length);
        });
    }

}
