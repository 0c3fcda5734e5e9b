/*
 * Turns the search responses held in the context into arrays of flat segment objects and total hit
 * counts for later operators. initialize must succeed first: it builds the input path and the two
 * output keys that invoke uses. invoke reads each response's hits and total, and sends each hit
 * through extractSegment. extractSegment copies selected _source fields, rescales oral segments by
 * speech rate, parses the sort string, and adds the resize, timing-alignment and crop data. A
 * single bad hit empties its response's batch, and then invoke returns false without writing
 * output.
 */
package com.garridor.algorithm.portal.operator.cmp2;

import com.google.common.util.concurrent.AtomicDouble;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.JsonUtils;
import com.garridor.algorithm.util.global_resource.GlobalResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operator with per-instance configuration: the response path and the output keys are set once by
 * initialize, and every invoke after that reads them.
 */
public class SegmentExtractPreprocess extends Operator {
    private static final Logger log = LoggerFactory.getLogger(SegmentExtractPreprocess.class);
    /**
     * Maps each copied key to $['_source'][key]. Keys missing from a hit are skipped, so a segment
     * carries only the fields its document has. The *_process_behind keys are copied here so the
     * priority replacement can read them later.
     */
    private static final Map<String, ContextPath> fieldsMap = new HashMap<String, ContextPath>() {
        {
            Stream.of(
                "segment_id",
                "resource_md5",
                "segment_type",
                "process_url",
                "original_url",
                "audio_file_url",
                "audio_duration",
                "mute_file_url",
                "mute_duration",
                "resource_id",
                "cover_img_path",
                "cover_img_width",
                "cover_img_height",
                "asr_content",
                "duration",
                "have_subtitle",
                "goods_attrs_ids_values",
                "goods_attrs_real_strs",

                "mute_file_url_process_behind",
                "process_url_process_behind",
                "cover_img_path_process_behind",
                "audio_file_url_process_behind",
                // snapshot字段
                "summary_img_path",
                "summary_img_height",
                "summary_img_width",
                "summary_per_frm_width",
                "summary_per_frm_height",
                "resource_name",
                "name",
                "snapshot_version",

                //资源表的起始位置
                "gmt_refer_end",
                "gmt_refer_start",

                //资源类型
                "file_type",
                "file_sub_type",
                "banned",

                "speech_rate",
                "bgm_level",
                "tags",
                "cmp_tags",
                "tags_key",
                "goods_tags",
                // 调速比
                "speed_rate",

                // 高光
                "highlight_gmt_refer_start",
                "highlight_gmt_refer_end",
                // 视频调色
                "temperature", "hue", "saturation",
                "brightness", "contrast", "highlight",
                "shadow", "sharpen", "fade", "corner")
                   .forEach(x -> put(x, ContextPath.compile(String.format("$['_source']['%s']", x))
                                                   .get()));
        }
    };
    /**
     * Each *_process_behind value, when it is present and not JSON null, overwrites the base field
     * named on the right. A hit with both process_url and process_url_process_behind ends up with
     * the latter's value in process_url.
     */
    private static final Map<String, String> fieldPriorityReplaceMap = new LinkedHashMap<String, String>() {
        {
            put("audio_file_url_process_behind", "audio_file_url");
            put("cover_img_path_process_behind", "cover_img_path");
            put("process_url_process_behind", "process_url");
            put("mute_file_url_process_behind", "mute_file_url");
        }
    };
    @NonNull
    private static final ContextPath cp4Hits = ContextPath.compile("$['hits']['hits']")
                                                          .get();
    @NonNull
    private static final ContextPath cp4EsResultTotalHits = ContextPath.compile("$['hits']['total']['value']")
        .get();
    @NonNull
    private static final ContextPath cp4SpeechRate = ContextPath.compile("$['_source']['speech_rate']")
                                                               .get();
    @NonNull
    private static final ContextPath cp4Duration = ContextPath.compile("$['_source']['duration']")
                                                              .get();
    @NonNull
    private static final ContextPath cp4AddSubtitle = ContextPath.compile("$['_source']['add_subtitle']")
        .get();
    /**
     * Default used when speech_rate is missing. It is outside the stretch range, and the tolerance
     * check keeps it from being written back.
     */
    private static final JsonPrimitive invalidSpeechRate = new JsonPrimitive(-1d);
    private static final ContextPath cp4SegWidth = ContextPath.compile("$['_source']['segment_width']")
        .get();
    private static final ContextPath cp4SegHeight = ContextPath.compile("$['_source']['segment_height']")
        .get();
    private static final ContextPath cp4HasSubtitle = ContextPath.compile("$['_source']['have_subtitle']")
        .get();
    /**
     * The hit's sort array. Its first element is a comma-separated string. Token 0 is a score,
     * tokens 1 to 6 are crop numbers, and token 7 is a marker, used by both extractSegment and
     * getResizeParams.
     */
    private static final ContextPath cp4Sort = ContextPath.compile("$['sort']")
        .get();
    private static ContextPath cp4RefPicInterceptBegList =
        ContextPath.compile("$['_source']['referPictureInterceptStartList']").get();
    private static ContextPath cp4RefPicInterceptEndList =
        ContextPath.compile("$['_source']['referPictureInterceptEndList']").get();
    private static ContextPath cp4GmtReferBeg = ContextPath.compile("$['_source']['gmt_refer_start']").get();
    private static ContextPath cp4GmtReferEnd = ContextPath.compile("$['_source']['gmt_refer_end']").get();
    private static ContextPath cp4BgmLevel = ContextPath.compile("$['_source']['bgm_level']").get();
    /**
     * Becomes true only when initialize finds all three config values. invoke refuses to run while
     * it is false.
     */
    private boolean isOk = false;
    /**
     * Holds $['<name>']['responses'], where name is the config's input.esResponses. It stays empty
     * if that value is missing, and then initialize fails.
     */
    private Optional<ContextPath> cp4InputEsResponses = Optional.empty();
    private String outputSegments;
    private String outputSegmentsTotalSize;

    /**
     * Builds one segment from one hit. The order matters: fields are copied, then replaced by
     * priority, then oral timing is stretched, the sort string is parsed, and finally snip and
     * crop data are added. Any exception is logged and yields an empty result instead of a partial
     * segment.
     */
    static Optional<JsonObject> extractSegment(final JsonObject hit) {
        JsonObject segment = new JsonObject();

        ContextReader reader = new ContextReader(hit, true);
        try {
            fieldsMap.forEach(
                (k, v) -> reader.read(v, JsonElement.class)
                                .ifPresent(x -> segment.add(k, x)));
            reader.read(cp4BgmLevel, JsonPrimitive.class)
                .ifPresent(x -> segment.add("bgmLevel", x));

            // Read after copying. The priority replacement never touches segment_type, so reading
            // it before the replacement would give the same value.
            JsonElement segmentType = segment.get("segment_type");
            //本地资源字段根据优先级进行替换
            fieldPriorityReplaceMap.forEach((k, v) -> {
                // The extra null and JsonNull checks stop a JSON null *_process_behind value from
                // wiping out a valid base field.
                if (segment.has(k) && null != segment.get(k) && JsonNull.INSTANCE != segment.get(k)) {
                    segment.add(v, segment.get(k));
                }
            });
            if (segmentType != null
                && segmentType.isJsonPrimitive()
                && segmentType.getAsString()
                              .equals("OralSegment")) {
                // An oral segment must have a duration. Without it the exception is caught below,
                // this hit is dropped, and the whole response then fails in extractSegments.
                long duration = reader.read(cp4Duration, JsonPrimitive.class)
                                      .orElseThrow(() ->
                                          new RuntimeException(
                                              String.format("Missing duration in %s", hit)))
                                      .getAsLong();
                double speechRate = reader.read(cp4SpeechRate, JsonPrimitive.class)
                                          .orElse(invalidSpeechRate)
                                          .getAsDouble();
                //按照语速调整视频时长 按照公式 输出时长 = 视频原始时长 * 语速 / 5.2（最小为原始时长的0.7倍）
                long stretchDuration = duration;
                // Only rates strictly between 0 and 5 stretch the duration, so the -1 default and
                // rates of 5 or more keep the original. Rate 4.16 gives ratio 0.8, so duration
                // 10000 becomes 8000. Rate 2 gives 0.385, which is raised to the 0.7 floor, so
                // 10000 becomes 7000.
                if (speechRate > 0 && speechRate < 5) { //大于0 且小于5 需要调整
                    double targetZoomRatio = Math.max(speechRate / 5.2, 0.7);//拉伸到最大1/1.4
                    stretchDuration = (long)(targetZoomRatio * duration);
                    // add_subtitle is not in fieldsMap, so it appears in the segment only through
                    // this branch, and only when the duration was stretched.
                    reader.readAsString(cp4AddSubtitle)
                          .ifPresent(subtitlesStr -> {
                              AtomicReference<String> stretchSubtitles =
                                  new AtomicReference<>(subtitlesStr);
                              //更新add_subtitle 字段时间戳信息
                              if (subtitlesStr.length() > 10) {
                                  JsonUtils.fromJson(subtitlesStr, JsonArray.class)
                                      .ifPresent(subtitlesArray -> {
                                          subtitlesArray.forEach(oneSubtitle -> {
                                              if (oneSubtitle.isJsonObject()) {
                                                  JsonObject oneSubtitleObject = oneSubtitle.getAsJsonObject();
                                                  //gmtStuffStart
                                                  JsonElement timestamp = oneSubtitleObject.get("gmtStuffStart");
                                                  if (timestamp != null && timestamp.isJsonPrimitive()) {
                                                      // Each timestamp is read as a long and then scaled,
                                                      // so the stored value is a double: 1000 with ratio
                                                      // 0.8 becomes 800.0.
                                                      oneSubtitleObject.add(
                                                          "gmtStuffStart",
                                                          new JsonPrimitive(targetZoomRatio * timestamp.getAsLong()));
                                                  }
                                                  //gmtStuffEnd
                                                  timestamp = oneSubtitleObject.get("gmtStuffEnd");
                                                  if (timestamp != null && timestamp.isJsonPrimitive()) {
                                                      oneSubtitleObject.add(
                                                          "gmtStuffEnd",
                                                          new JsonPrimitive(targetZoomRatio * timestamp.getAsLong()));
                                                  }
                                              }
                                            });
                                          // The parsed array was changed in place, so serialising
                                          // it again gives the subtitle text with the scaled
                                          // timestamps.
                                          stretchSubtitles.set(subtitlesArray.toString());
                                      });
                              }
                              segment.addProperty(
                                  "add_subtitle",
                                  stretchSubtitles.get());
                          });
                }
                // Every oral segment gets stretchDuration, equal to duration when no stretch
                // applied.
                segment.add(
                    "stretchDuration",
                    new JsonPrimitive(stretchDuration));
                // The 1e-12 margin makes the -1 default fail this check, so speech_rate is
                // rewritten as a double only when the hit actually had one.
                if (speechRate - 1e-12 > -1) {
                    segment.add(
                        "speech_rate", new JsonPrimitive(speechRate));
                }
            }
            AtomicDouble score = new AtomicDouble(605000000000d);
            reader.read(cp4Sort, JsonArray.class)
                  .ifPresent(details -> {
                      // An empty sort array gives an empty string. The raw first element is still
                      // stored as _raw_sort_string even when it is blank.
                      String firstDetail = details.isEmpty() ? "" : details.get(0)
                                                                           .getAsString();
                      segment.addProperty("_raw_sort_string", firstDetail);
                      if (StringUtils.isBlank(firstDetail)) {
                          return;
                      }
                      // StringUtils.split drops empty tokens, so ",,5,6" yields two tokens. This
                      // differs from the String.split used in getResizeParams.
                      String[] sortValues = StringUtils.split(firstDetail, ",");
                      // isNumeric accepts digits only, so a decimal or negative first token such
                      // as "1.5" or "-3" leaves the default score.
                      if (sortValues.length >= 2 && StringUtils.isNumeric(sortValues[0])) {
                          score.set(Double.parseDouble(sortValues[0]));
                      }
                      for (String value : sortValues) {
                          // The prefix "ratio_subtitle_score=" is 21 characters long, so
                          // "ratio_subtitle_score=87" stores 87 as a long. A leading space or a
                          // non-digit value is ignored.
                          if (value.startsWith("ratio_subtitle_score=")
                              && value.length() > 21
                              && StringUtils.isNumeric(value.substring(21))) {
                              segment.addProperty(
                                  "ratio_subtitle_score",
                                  Long.valueOf(value.substring(21)));

                          }
                      }
                  });
            // getResizeParams always returns true, so this throw fires only when
            // pictureOralStartEndAlign finds no gmt_refer_start or gmt_refer_end, and the hit is
            // then dropped.
            JsonObject snipInfo = new JsonObject();
            if (!getResizeParams(reader, snipInfo)
                || !pictureOralStartEndAlign(reader, snipInfo)) {
                throw new RuntimeException("Failed to ger resize params and align start/end time for pictures");
            }
            segment.add("_snip_info", snipInfo);
            // Copies the snip keys to the top level as well. computeCropParam reads needCut and
            // the zoom and corner values from the segment itself, so this step must come before
            // it.
            snipInfo.keySet().forEach(k -> segment.add(k, snipInfo.get(k)));
            computeCropParam(segment).ifPresent(x -> segment.add("crop", x));
        } catch (Exception e) {
            log.error("preprocess oralSegment err: " + e.getMessage());
            log.error("Bad Segment: {}", hit);
            return Optional.empty();
        }
        return Optional.of(segment);
    }

    /**
     * Crop corners are normalised by the zoom size. Example: left 108 with zoom width 1080 gives
     * x0 = 0.1. It reads the camelCase keys getResizeParams writes; without needCut set to true,
     * the crop is the whole frame, 0 to 1.
     */
    private static Optional<JsonObject> computeCropParam(JsonObject srcObj) {
        JsonObject cropObj = new JsonObject();
        // needCut becomes true only on the branch of getResizeParams that parsed crop numbers from
        // the sort string. The fallback that uses the segment size still gives the whole frame, 0
        // to 1.
        if (srcObj.has("needCut")
            && srcObj.getAsJsonPrimitive("needCut").getAsBoolean()) {
            float left = srcObj.getAsJsonPrimitive("leftCeilingX").getAsFloat();
            float top = srcObj.getAsJsonPrimitive("leftCeilingY").getAsFloat();
            float right = srcObj.getAsJsonPrimitive("rightFloorX").getAsFloat();
            float bottom = srcObj.getAsJsonPrimitive("rightFloorY").getAsFloat();
            int zoomWidth = srcObj.getAsJsonPrimitive("zoomWidth").getAsInt();
            int zoomHeight = srcObj.getAsJsonPrimitive("zoomHeight").getAsInt();
            cropObj.addProperty("x0", left / zoomWidth);
            cropObj.addProperty("y0", top / zoomHeight);
            cropObj.addProperty("x1", right / zoomWidth);
            cropObj.addProperty("y1", bottom / zoomHeight);
        } else {
            cropObj.addProperty("x0", 0f);
            cropObj.addProperty("y0", 0f);
            cropObj.addProperty("x1", 1f);
            cropObj.addProperty("y1", 1f);
        }
        return Optional.of(cropObj);
    }

    /**
     * All or nothing: a non-object hit or a failed extraction leaves docs shorter than hits, and
     * the whole array is discarded. An empty hits array gives an empty, present result.
     */
    private static Optional<JsonArray> extractSegments(JsonArray hits) {
        JsonArray docs = new JsonArray();
        hits.forEach(doc -> {
            if (doc.isJsonObject()) {
                extractSegment(doc.getAsJsonObject()).ifPresent(docs::add);
            }
        });
        if (docs.size() != hits.size()) {
            log.error("With some illegal doc in hits");
            return Optional.empty();
        }
        return Optional.of(docs);
    }

    /**
     * @param docReader
     * @return true or throw runtime exception
     */
    private static boolean getResizeParams(ContextReader docReader, @NonNull JsonObject result) {
        //等比缩放参数
        result.addProperty("needCut", false);
        // Without both segment_width and segment_height, only needCut=false is written, and the
        // crop later covers the whole frame.
        Optional<JsonPrimitive> segWidth = docReader.read(cp4SegWidth, JsonPrimitive.class);
        Optional<JsonPrimitive> segHeight = docReader.read(cp4SegHeight, JsonPrimitive.class);
        Optional<JsonPrimitive> hasSubtitle = docReader.read(cp4HasSubtitle, JsonPrimitive.class);
        Optional<JsonArray> sort = docReader.read(cp4Sort, JsonArray.class);
        String cutParam = sort.isPresent() && sort.get().size() > 0 ? sort.get().get(0).getAsString() : "";
        // String.split keeps empty middle tokens, so "1,,3" has three entries and the positional
        // indexes below stay aligned. A missing sort gives a single empty token and takes the
        // fallback branch.
        String[] splitCutParam = cutParam.split(",");
        if (segWidth.isPresent() && segHeight.isPresent()) {
            result.add("segmentWidth", segWidth.get());
            result.add("segmentHeight", segHeight.get());

            // Layout example: "9,1080,1920,0,100,1079,1819,x" sets zoom 1080x1920 and corners
            // (0,100) to (1079,1819). A token 7 equal to "original segment result" keeps the full
            // segment instead. A non-integer token makes Integer.valueOf throw, and extractSegment
            // drops the hit.
            if (splitCutParam.length >= 8 && !"original segment result".equals(splitCutParam[7])) {
                result.addProperty("needCut", true);
                //分别写入zoomWidth、zoomHeight、leftCeilingX、leftCeilingY、rightFloorX、rightFloorY
                hasSubtitle.ifPresent(x -> result.add("haveSubtitle", x));
                result.addProperty("zoomWidth", Integer.valueOf(splitCutParam[1]));
                result.addProperty("zoomHeight", Integer.valueOf(splitCutParam[2]));
                result.addProperty("leftCeilingX", Integer.valueOf(splitCutParam[3]));
                result.addProperty("leftCeilingY", Integer.valueOf(splitCutParam[4]));
                result.addProperty("rightFloorX", Integer.valueOf(splitCutParam[5]));
                result.addProperty("rightFloorY", Integer.valueOf(splitCutParam[6]));
            } else {
                //otherwise segmentWidth和segmentHeight作为缩放参数，rightFloor作为截取参数
                hasSubtitle.ifPresent(x -> result.add("haveSubtitle", x));
                // The fallback spans the whole segment. A 1080x1920 segment gives corners (0,0)
                // and (1079,1919).
                result.add("zoomWidth", segWidth.get());
                result.add("zoomHeight", segHeight.get());
                result.addProperty("leftCeilingX", Integer.valueOf(0));
                result.addProperty("leftCeilingY", Integer.valueOf(0));
                result.addProperty("rightFloorX", Integer.valueOf(segWidth.get()
                                                                          .getAsInt() - 1));
                result.addProperty("rightFloorY", Integer.valueOf(segHeight.get()
                                                                           .getAsInt() - 1));
            }
        }
        return true;
    }

    /**
     * @param docReader
     * @return false if gmt_refer_start/gmt_refer_end is missing, otherwise true
     */
    private static boolean pictureOralStartEndAlign(ContextReader docReader, @NonNull JsonObject result) {
        Optional<JsonPrimitive> gmtReferBeg = docReader.read(cp4GmtReferBeg, JsonPrimitive.class);
        Optional<JsonPrimitive> gmtReferEnd = docReader.read(cp4GmtReferEnd, JsonPrimitive.class);
        if (!(gmtReferBeg.isPresent() && gmtReferEnd.isPresent())) {
            log.error("Missing gmt_refer_start/gmt_refer_end in {}", docReader);
            return false;
        }
        // The oral interval is always the original gmt_refer range. Only the picture interval may
        // be moved below.
        Long start = gmtReferBeg.get().getAsLong();
        Long end = gmtReferEnd.get().getAsLong();
        result.addProperty("gmtOralInterceptStart", start);
        result.addProperty("gmtOralInterceptEnd", end);
        result.addProperty("gmtPictureInterceptStart", start);
        result.addProperty("gmtPictureInterceptEnd", end);

        //有图片分析对齐文本模型结果
        List<Long> startList = new ArrayList<>();
        List<Long> endList = new ArrayList<>();
        docReader.read(cp4RefPicInterceptBegList, JsonArray.class).ifPresent(item -> {
            item.forEach(x -> startList.add(x.getAsLong()));
        });
        docReader.read(cp4RefPicInterceptEndList, JsonArray.class).ifPresent(item -> {
            item.forEach(x -> endList.add(x.getAsLong()));
        });
        // With either list missing or empty, the picture interval stays equal to the oral one.
        if (startList.isEmpty() || endList.isEmpty()) {
            return true;
        }
        // Each boundary is snapped to a nearby picture cut no more than 500 away, or kept as is
        // when there is none.
        Long startCandidate = findNearest(startList, start, 500L);
        Long endCandidate = findNearest(endList, end, 500L);
        //补桢
        if (startCandidate < start) {
            startCandidate = start;
        }
        if (endCandidate > end) {
            endCandidate = end;
        }
        //candidate长度大于原始片段时长的110%或小于90%，则不对齐像素对齐
        Long durationMin = Math.round((end - start) * 0.9);
        Long durationMax = Math.round((end - start) * 1.1);
        if (durationMin <= endCandidate - startCandidate && endCandidate - startCandidate <= durationMax) {
            //优先像素+候选
            if (endCandidate - startCandidate > 60 && endCandidate > 30) {
                result.addProperty("gmtPictureInterceptStart", startCandidate + 30);
                result.addProperty("gmtPictureInterceptEnd", endCandidate - 30);
            } else {
                result.addProperty("gmtPictureInterceptStart", startCandidate);
                result.addProperty("gmtPictureInterceptEnd", endCandidate);
            }
        } else if (durationMin <= (endCandidate - start) && (endCandidate - start) <= durationMax) {
            //尝试用原始start和候选end
            if (endCandidate - start > 60 && endCandidate > 30) {
                result.addProperty("gmtPictureInterceptStart", start);
                result.addProperty("gmtPictureInterceptEnd", endCandidate - 30);
            } else {
                result.addProperty("gmtPictureInterceptStart", start);
                result.addProperty("gmtPictureInterceptEnd", endCandidate);
            }
        } else if (durationMin <= (end - startCandidate) && (end - startCandidate) <= durationMax) {
            //尝试候选start和原始end
            if (end - startCandidate > 60) {
                result.addProperty("gmtPictureInterceptStart", startCandidate + 30);
                result.addProperty("gmtPictureInterceptEnd", end);
            } else {
                result.addProperty("gmtPictureInterceptStart", startCandidate);
                result.addProperty("gmtPictureInterceptEnd", end);
            }
        } else {
            //尝试原始start和end
            result.addProperty("gmtPictureInterceptStart", start);
            result.addProperty("gmtPictureInterceptEnd", end);
        }
        return true;
    }

    /**
     * Returns target when it is in the list or when no candidate falls in range. It stops at the
     * first element above target and weighs it against its left neighbour, so the result is the
     * nearest value only for an ascending list. Example: [900, 1300] with target 1000 and
     * deviation 500 picks 1300 first, then 900, because 100 < 300.
     */
    private static Long findNearest(List<Long> candidateList, Long target, Long deviation) {
        Long targetCandidate = target;
        // The lower bound is clamped at 0, so targets below the deviation never accept negative
        // candidates.
        Long targetMin = Math.max(target - deviation, 0L);
        Long targetMax = target + deviation;
        int ind = 0;
        while (ind < candidateList.size() && !candidateList.get(ind).equals(target)) {
            if (candidateList.get(ind) <= target) {
                // Elements at or below target are taken only when they are the last in the list.
                // Otherwise the left neighbour check below handles them.
                if (candidateList.size() == ind + 1 && candidateList.get(ind) >= targetMin) {
                    targetCandidate = candidateList.get(ind);
                }
            } else {
                //右侧候选最短
                if (candidateList.get(ind) < targetMax) {
                    targetCandidate = candidateList.get(ind);
                }
                //左侧候选如果存在，最短左侧候选值大于差距值时采用
                if (ind - 1 >= 0
                    && candidateList.get(ind - 1) >= targetMin
                    && (targetCandidate.equals(target) || (target - candidateList.get(ind - 1) < targetCandidate - target))) {
                    targetCandidate = candidateList.get(ind - 1);
                }
                break;
            }
            ind++;
        }
        return targetCandidate;
    }

    /**
     * Calling it again after success is a no-op, so a later config cannot change the paths.
     */
    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar,
                              Map<String, GlobalResource.Resource> globalResources) {
        if (isInitialized()) {
            return true;
        }
        ContextReader contextReader = new ContextReader(config, true);
        contextReader.readAsString(ContextPath.compile("$['input']['esResponses']")
                .get())
                     .ifPresent(x -> cp4InputEsResponses =
                                     ContextPath.compile(String.format("$['%s']['responses']", x)));
        if (!cp4InputEsResponses.isPresent()) {
            log.error("Invalid input.esResponses in {}", config);
            return false;
        }
        contextReader.readAsString(ContextPath.compile("$['output']['segments']")
                                              .get())
                     .ifPresent(x -> outputSegments = x);
        contextReader.readAsString(ContextPath.compile("$['output']['segmentsTotalSize']")
                .get())
            .ifPresent(x -> outputSegmentsTotalSize = x);
        // Both output keys are required. A missing or empty one fails initialization, which leaves
        // isOk false.
        if (StringUtils.isAnyEmpty(outputSegments, outputSegmentsTotalSize)) {
            log.error("Invalid output.segments in {}", config);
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
            log.error("{} has not been initialized", getClass().getSimpleName());
            return false;
        }
        // get() cannot fail here, because initialize only succeeds with this path set.
        Optional<JsonArray> esResponses = context.read(cp4InputEsResponses.get(), JsonArray.class);
        if (!esResponses.isPresent()) {
            log.error("Missing esResponses in context");
            return false;
        }
        log.info("cmp2 segmentsList recall: " + esResponses);
        JsonArray segmentsList = new JsonArray();
        JsonArray segmentsTotalSize = new JsonArray();
        // Response i adds at most one segments array and at most one total. A response without
        // hits.total.value still counts as valid but leaves the totals array shorter.
        esResponses.get()
                   .forEach(response -> {
                       if (response.isJsonObject()) {
                           new ContextReader(response.getAsJsonObject())
                               .read(cp4Hits, JsonArray.class)
                               .ifPresent(hits -> extractSegments(hits).ifPresent(segmentsList::add));
                           new ContextReader(response.getAsJsonObject())
                               .read(cp4EsResultTotalHits, JsonPrimitive.class)
                               .ifPresent(segmentsTotalSize::add);
                       }
                   });
        // Each response must produce a segments array. A non-object response, missing hits or one
        // bad hit all shrink segmentsList and abort without writing output.
        if (segmentsList.size() != esResponses.get().size()) {
            log.error("With some illegal responses in esResponses");
            return false;
        }
        //将result转为List;
        JsonUtils.jsonToList(segmentsList, true);
        // Both outputs are written only after every response succeeded, under the keys read in
        // initialize.
        context.put(outputSegments, segmentsList);
        context.put(outputSegmentsTotalSize, segmentsTotalSize);
        return true;
    }
}
