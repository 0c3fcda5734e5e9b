/*
 * Turns the subtitle, candidate and picture-segment inputs in a pipeline context into a JSON array
 * with one video protocol draft per element of the video pit candidates list. initialize reads
 * from the operator config the thirteen context key names that invoke reads from and writes to,
 * and succeeds only when all of them are non-empty. invoke needs a successful initialize first. It
 * reads every input and stops on the first missing one. Then, for each index i, it builds a
 * baseInfo block and lets a VideoProtocolDraftGenerator fill that draft's image segment list from
 * the i-th element of the three parallel candidate lists.
 */
package com.garridor.algorithm.portal.operator.cmp2;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoProtocolDraftGenerator4OneSentenceCandidates extends Operator {
  private static final Logger log = LoggerFactory.getLogger(VideoProtocolDraftGenerator4OneSentenceCandidates.class);

  /**
   * Fixed paths into the operator config. The string found at each path is a context key name, not
   * data: invoke uses it to read an input or to write the output.
   */
  @NonNull private final static ContextPath cp4InputOrderId = ContextPath.compile("$['input']['orderId']").get();
  @NonNull private final static ContextPath cp4InputScriptId = ContextPath.compile("$['input']['scriptId']").get();
  @NonNull private final static ContextPath cp4InputScriptVersion = ContextPath.compile("$['input']['scriptVersion']").get();
  @NonNull private final static ContextPath cp4InputTaskId = ContextPath.compile("$['input']['taskId']").get();
  @NonNull private final static ContextPath cp4InputScript = ContextPath.compile("$['input']['script']").get();
  @NonNull private final static ContextPath cp4InputOrder = ContextPath.compile("$['input']['order']").get();
  @NonNull private final static ContextPath cp4InputOralSubtitleList = ContextPath.compile("$['input']['oralSubtitleList']").get();
  @NonNull private final static ContextPath cp4InputCandidateEntitiesList = ContextPath.compile("$['input']['candidateEntitiesList']").get();
  @NonNull private final static ContextPath cp4InputSegmentPermutation4OneSentenceMultiCandidatesName = ContextPath.compile("$['input']['segmentPermutation4OneSentenceMultiCandidates']").get();
  @NonNull private final static ContextPath cp4InputVideoPitCandidatesList = ContextPath.compile("$['input']['videoPitCandidatesList']").get();
  @NonNull private final static ContextPath cp4InputWidth = ContextPath.compile("$['input']['width']").get();
  @NonNull private final static ContextPath cp4InputHeight = ContextPath.compile("$['input']['height']").get();
  @NonNull private final static ContextPath cp4OutputVideoProtocolDraft = ContextPath.compile("$['output']['videoProtocolDraft']").get();

  /**
   * Null until initialize finds the matching config entry; invoke passes these straight to
   * context.read and context.put.
   */
  private String inputOrderIdName = null;
  private String inputScriptIdName = null;
  private String inputScriptVersionName = null;
  private String inputTaskIdName = null;
  private String inputInputScriptName = null;
  private String inputOrderName = null;
  private String inputOralSubtitleListName = null;
  private String inputCandidateEntitiesListName = null;
  private String inputSegmentPermutation4OneSentenceMultiCandidatesName = null;
  private String inputVideoPitCandidatesListName = null;
  private String inputWidthName = null;
  private String inputHeightName = null;
  private String outputVideoProtocolDraftName = null;


  /**
   * Becomes true only after every key name is non-empty, and it is all that isInitialized reports.
   */
  private boolean hasInitialized = false;

  @Override
  public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
    // Once initialized, later configs are ignored, so the key names cannot be changed by calling
    // initialize again.
    if (isInitialized()) {
      return true;
    }

    final ContextReader contextReader = new ContextReader(config, true);

    // Absent entries leave the field as it was, so names read in an earlier, failed initialize
    // carry over into a later call.
    contextReader.readAsString(cp4InputOrderId).ifPresent(x -> inputOrderIdName = x);
    contextReader.readAsString(cp4InputScriptId).ifPresent(x -> inputScriptIdName = x);
    contextReader.readAsString(cp4InputScriptVersion).ifPresent(x -> inputScriptVersionName = x);
    contextReader.readAsString(cp4InputTaskId).ifPresent(x -> inputTaskIdName = x);
    contextReader.readAsString(cp4InputScript).ifPresent(x -> inputInputScriptName = x);
    contextReader.readAsString(cp4InputOrder).ifPresent(x -> inputOrderName = x);
    contextReader.readAsString(cp4InputOralSubtitleList).ifPresent(x -> inputOralSubtitleListName = x);
    contextReader.readAsString(cp4InputCandidateEntitiesList).ifPresent(x -> inputCandidateEntitiesListName = x);
    contextReader.readAsString(cp4InputSegmentPermutation4OneSentenceMultiCandidatesName).ifPresent(x -> inputSegmentPermutation4OneSentenceMultiCandidatesName = x);
    contextReader.readAsString(cp4InputVideoPitCandidatesList).ifPresent(x -> inputVideoPitCandidatesListName = x);
    contextReader.readAsString(cp4InputWidth).ifPresent(x -> inputWidthName = x);
    contextReader.readAsString(cp4InputHeight).ifPresent(x -> inputHeightName = x);
    contextReader.readAsString(cp4OutputVideoProtocolDraft).ifPresent(x -> outputVideoProtocolDraftName = x);

    // isAnyEmpty treats null and "" alike, so a missing entry or an empty string fails
    // initialization and leaves hasInitialized false.
    if (StringUtils.isAnyEmpty(inputOrderIdName,
        inputScriptIdName,
        inputScriptVersionName,
        inputTaskIdName,
        inputInputScriptName,
        inputOrderName,
        inputOralSubtitleListName,
        inputCandidateEntitiesListName,
        inputSegmentPermutation4OneSentenceMultiCandidatesName,
        inputVideoPitCandidatesListName,
        inputWidthName,
        inputHeightName,
        outputVideoProtocolDraftName)) {
      log.error("VideoProtocolDraftGenerator.initialize: cp config error");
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
    // Without this guard the key names could be null and every context.read below would use a null
    // key.
    if (!isInitialized()) {
      log.error("VideoProtocolDraftGenerator has not been initialized");
      return false;
    }

    // Inputs are read in a fixed order and the method returns false at the first absent one,
    // before context.put, so a failed call writes no output. script and order must be present even
    // though the loop below does not use them.
    final Optional<JsonPrimitive> orderId = context.read(inputOrderIdName, JsonPrimitive.class);
    if (!orderId.isPresent()) {
      log.error("VideoProtocolDraftGenerator: orderId not found");
      return false;
    }
    final Optional<JsonPrimitive> scriptId = context.read(inputScriptIdName, JsonPrimitive.class);
    if (!scriptId.isPresent()) {
      log.error("VideoProtocolDraftGenerator: scriptId not found");
      return false;
    }
    final Optional<JsonPrimitive> scriptVersion = context.read(inputScriptVersionName, JsonPrimitive.class);
    if (!scriptVersion.isPresent()) {
      log.error("VideoProtocolDraftGenerator: scriptVersion not found");
      return false;
    }
    final Optional<JsonPrimitive> taskId = context.read(inputTaskIdName, JsonPrimitive.class);
    if (!taskId.isPresent()) {
      log.error("VideoProtocolDraftGenerator: taskId not found");
      return false;
    }
    final Optional<JsonArray> script = context.read(inputInputScriptName, JsonArray.class);
    if (!script.isPresent()) {
      log.error("VideoProtocolDraftGenerator: script not found");
      return false;
    }
    final Optional<JsonObject> order = context.read(inputOrderName, JsonObject.class);
    if (!order.isPresent()) {
      log.error("VideoProtocolDraftGenerator: order not found");
      return false;
    }
    final Optional<JsonArray> oralSubtitleList = context.read(inputOralSubtitleListName, JsonArray.class);
    if (!oralSubtitleList.isPresent()) {
      log.error("VideoProtocolDraftGenerator: oralSubtitleList not found");
      return false;
    }
    // These three raw lists are indexed in parallel by the loop index i. candidateEntitiesList and
    // segmentPermutation4OneSentenceMultiCandidates therefore need at least as many elements as
    // videoPitCandidatesList, or List.get throws.
    final Optional<List> candidateEntitiesList = context.read(inputCandidateEntitiesListName, List.class);
    if (!candidateEntitiesList.isPresent()) {
      log.error("VideoProtocolDraftGenerator: candidateEntitiesList not found");
      return false;
    }
    final Optional<List> segmentPermutation4OneSentenceMultiCandidates = context.read(inputSegmentPermutation4OneSentenceMultiCandidatesName, List.class);
    if (!segmentPermutation4OneSentenceMultiCandidates.isPresent()) {
      log.error("VideoProtocolDraftGenerator: segmentPermutation4OneSentenceMultiCandidates not found");
      return false;
    }
    final Optional<List> videoPitCandidatesList = context.read(inputVideoPitCandidatesListName, List.class);
    if (!videoPitCandidatesList.isPresent()) {
      log.error("VideoProtocolDraftGenerator: videoPitCandidatesList not found");
      return false;
    }
    final Optional<Long> width = context.read(inputWidthName, Long.class);
    if (!width.isPresent()) {
      log.error("VideoProtocolDraftGenerator: width not found");
      return false;
    }
    final Optional<Long> height = context.read(inputHeightName, Long.class);
    if (!height.isPresent()) {
      log.error("VideoProtocolDraftGenerator: height not found");
      return false;
    }

    // A single generator instance serves every draft built in the loop.
    VideoProtocolDraftGenerator videoProtocolDraftGenerator = new VideoProtocolDraftGenerator();

    // If videoPitCandidatesList is empty, this array stays empty and is still written as the
    // output, and the method returns true.
    JsonArray videoProtocolDraftList = new JsonArray();
    for (int i = 0; i < videoPitCandidatesList.get().size(); i++) {
      JsonObject baseInfo = new JsonObject();
      baseInfo.addProperty("width", width.get());
      baseInfo.addProperty("height", height.get());
      // The total duration is the rawAudioEnd of the last subtitle. oralSubtitleList must
      // therefore be non-empty, and each element must be an object holding that field. The same
      // value is recomputed on every iteration.
      JsonObject lastSentence = oralSubtitleList.get().get((oralSubtitleList.get().size() - 1)).getAsJsonObject();
      final Long totalDuration = lastSentence.getAsJsonPrimitive("rawAudioEnd").getAsLong();
      baseInfo.addProperty("duration", totalDuration);
      // The frame rate is always 25, whatever the input.
      baseInfo.addProperty("fps", 25L);
      // Joins the primitives' JSON text with the draft index and the current time. For orderId 12,
      // scriptId 3, scriptVersion 1, taskId 7 and i 0 this gives "12_3_1_7_0_" followed by the
      // milliseconds. String primitives keep their quotes in this text. The index keeps drafts
      // built in the same millisecond distinct.
      baseInfo.addProperty("videoUniqueId", "" + orderId.get() + "_" + scriptId.get() + "_" + scriptVersion.get() + "_" + taskId.get() + "_" + i + "_" + System.currentTimeMillis());

      // The generator appends its segments into this array. Each list element is wrapped with
      // Optional.ofNullable, so a null element arrives as an empty Optional. The third element
      // must be a PictureSegmentPreprocessor.PictureVideoPitCandidates, or the cast throws
      // ClassCastException.
      JsonArray videoImageSegmentList = new JsonArray();
      // 根据pictureSegment 生成图片片段列表
      videoProtocolDraftGenerator.generatevideoImageSegmentListFromPictureSegment(
          Optional.ofNullable((List) candidateEntitiesList.get().get(i)),
          Optional.ofNullable((List) segmentPermutation4OneSentenceMultiCandidates.get().get(i)),
          Optional.ofNullable((PictureSegmentPreprocessor.PictureVideoPitCandidates) videoPitCandidatesList.get().get(i)),
          videoImageSegmentList);

      // Every draft gets the same oralSubtitleList input. Its bgm, transitions, pictureList and
      // effectAudioList are always empty arrays here.
      JsonObject videoProtocolDraft = new JsonObject();
      videoProtocolDraft.add("baseInfo", baseInfo);
      videoProtocolDraft.add("oralSubtitleList", oralSubtitleList.get());
      videoProtocolDraft.add("videoImageSegmentList", videoImageSegmentList);
      videoProtocolDraft.add("bgm", new JsonArray());
      videoProtocolDraft.add("transitions", new JsonArray());
      videoProtocolDraft.add("pictureList", new JsonArray());
      videoProtocolDraft.add("effectAudioList", new JsonArray());
      videoProtocolDraftList.add(videoProtocolDraft);
      log.info("videoProtocolDraft:{}", videoProtocolDraft.toString());
    }
    // The output is written once, after all drafts are built, under the configured output key.
    context.put(outputVideoProtocolDraftName, videoProtocolDraftList);
    return true;
  }
}
