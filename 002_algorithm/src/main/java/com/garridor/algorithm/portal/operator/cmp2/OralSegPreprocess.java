/*
 * Turns search responses held in the context into preprocessed segment objects. initialize reads
 * two names from the config: the context key whose "responses" array holds the search responses,
 * and the key that receives the output. invoke must only run after initialize succeeds. For each
 * response, invoke passes the response's hits.hits array to extractSegments, which calls
 * extractSegment once per hit. extractSegment copies selected _source fields, rescales
 * oral-segment subtitle timelines, parses the sort string into a score and a crop box, and picks a
 * picture capture window. If any hit or response fails, invoke returns false and writes no output.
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
 * Each instance holds the state that initialize fills in (isOk and the two configured names). All
 * segment processing is static and shares only the static path tables.
 */
public class OralSegPreprocess extends Operator {
    private static final Logger log = LoggerFactory.getLogger(OralSegPreprocess.class);

    /**
     * Maps each output key to the _source field of the same name. extractSegment copies every one
     * of these that is present in a hit, so a field joins the output by adding its name here. The
     * repeated "duration" collapses into one map entry.
     */
    private static final Map<String, ContextPath> fieldsMap = new HashMap<String, ContextPath>() {{
        Stream.of("segment_id",
                "resource_md5",
                "segment_type",
                "process_url",
                "original_url",
                "audio_file_url",
                "mute_file_url",
                "resource_id",
                "cover_img_path",
                "asr_content",
                "duration",
                "have_subtitle",
                "duration",
                "goods_attrs_ids_values",
                "goods_attrs_real_strs",
                "mute_file_url_process_behind",
                "process_url_process_behind",
                "cover_img_path_process_behind",
                "audio_file_url_process_behind",
                "speed_rate",
                "bgm_level",
                "temperature",
                "hue",
                "saturation",
                "brightness",
                "contrast",
                "highlight",
                "shadow",
                "sharpen",
                "fade",
                "corner"
        ).forEach(x -> this.put(x, ContextPath.compile(String.format("$['_source']['%s']", x)).get()));
    }};

    /**
     * Pairs of (post-processed field, base field), kept in insertion order. When the first field
     * is in the segment and is not JSON null, its value overwrites the second, so readers of the
     * base name get the processed asset.
     */
    private static final Map<String, String> fieldPriorityReplaceMap = new LinkedHashMap<String, String>() {{
        put("audio_file_url_process_behind", "audio_file_url");
        put("cover_img_path_process_behind", "cover_img_path");
        put("process_url_process_behind", "process_url");
        put("mute_file_url_process_behind", "mute_file_url");
    }};

    @NonNull
    private static final ContextPath cp4Hits = ContextPath.compile("$['hits']['hits']").get();

    @NonNull
    private static final ContextPath cp4SpeechRate = ContextPath.compile("$['_source']['speech_rate']").get();

    @NonNull
    private static final ContextPath cp4SpeedRate = ContextPath.compile("$['_source']['speed_rate']").get();

    @NonNull
    private static final ContextPath cp4Duration = ContextPath.compile("$['_source']['duration']").get();

    @NonNull
    private static final ContextPath cp4AddSubtitle = ContextPath.compile("$['_source']['add_subtitle']").get();

    /**
     * A value of -1.0 marks an absent rate. It fails the positive thresholds that extractSegment
     * tests, so a missing rate leaves duration and subtitles untouched.
     */
    private static final JsonPrimitive invalidSpeechRate = new JsonPrimitive(-1.0);

    private static final JsonPrimitive invalidSpeedRate = new JsonPrimitive(-1.0);

    private static final ContextPath cp4SegWidth = ContextPath.compile("$['_source']['segment_width']").get();

    private static final ContextPath cp4SegHeight = ContextPath.compile("$['_source']['segment_height']").get();

    private static final ContextPath cp4HasSubtitle = ContextPath.compile("$['_source']['have_subtitle']").get();

    /**
     * The first string in the sort array is comma-separated. extractSegment reads part 0 as the
     * score and looks for ratio_subtitle_score=N entries; getResizeParams reads parts 1 to 7 as
     * crop data.
     */
    private static final ContextPath cp4Sort = ContextPath.compile("$['sort']").get();

    private static ContextPath cp4RefPicInterceptBegList = ContextPath.compile("$['_source']['referPictureInterceptStartList']").get();

    private static ContextPath cp4RefPicInterceptEndList = ContextPath.compile("$['_source']['referPictureInterceptEndList']").get();

    private static ContextPath cp4GmtReferBeg = ContextPath.compile("$['_source']['gmt_refer_start']").get();

    private static ContextPath cp4GmtReferEnd = ContextPath.compile("$['_source']['gmt_refer_end']").get();

    private static ContextPath cp4BgmLevel = ContextPath.compile("$['_source']['bgm_level']").get();

    /**
     * Set only at the end of a successful initialize; invoke refuses to run while it is false.
     */
    private boolean isOk = false;

    /**
     * Stays empty until initialize finds input.esResponses. invoke calls get() on it and relies on
     * the isOk check to guarantee it is present.
     */
    private Optional<ContextPath> cp4InputEsResponses = Optional.empty();

    /**
     * Context key under which invoke stores the array of per-response segment arrays.
     */
    private String outputSegments;

    /**
     * Builds one segment from a search hit. It returns empty if any step throws, for example a
     * missing duration on an oral segment, a non-numeric crop value or a missing gmt_refer window.
     * Callers treat an empty result as a bad hit.
     */
    static Optional<JsonObject> extractSegment(JsonObject hit) {
        JsonObject segment = new JsonObject();
        ContextReader reader = new ContextReader(hit, true);
        // 提取hit中指定的字段
        try {
            // Copies each field whose path exists. A field holding JSON null is copied as null,
            // which the replacement step below checks for.
            fieldsMap.forEach((k, v) -> {
                reader.read(v, JsonElement.class).ifPresent(x -> {
                    segment.add(k, x);
                });
            });

            reader.read(cp4BgmLevel, JsonPrimitive.class).ifPresent(x -> {
                segment.add("bgmLevel", x);
            });

            JsonElement segmentType = segment.get("segment_type");
            // Must run after the copy loop so the process_behind values are already in the
            // segment, and before any step that reads base fields back from the segment.
            fieldPriorityReplaceMap.forEach((k, v) -> {
                if (segment.has(k) && null != segment.get(k) && JsonNull.INSTANCE != segment.get(k)) {
                    segment.add(v, segment.get(k));
                }
            });

            // Only segments typed "OralSegment" get rate handling, stretchDuration and
            // speech_rate. Other segment types keep only their copied fields.
            if (segmentType != null && segmentType.isJsonPrimitive() &&
                    segmentType.getAsString().equals("OralSegment")) {
                // 口播片段处理速率，拉伸倍率，字幕时间轴变换
                long duration = reader.read(cp4Duration, JsonPrimitive.class).orElseThrow(() -> new RuntimeException(String.format("Missing duration in %s", hit))).getAsLong();
                // Speed rate takes precedence over speech rate. When speed_rate is positive, the
                // speech-rate stretch is skipped and stretchDuration stays equal to duration.
                double speedRate = reader.read(cp4SpeedRate, JsonPrimitive.class).orElse(invalidSpeechRate).getAsDouble();
                double speechRate = reader.read(cp4SpeechRate, JsonPrimitive.class).orElse(invalidSpeechRate).getAsDouble();
                long stretchDuration = duration;
                // Example: speed_rate 2.0 gives a ratio of 0.5, so a subtitle with gmtStuffStart
                // 4000 becomes 2000.0.
                if (speedRate > 0d) {
                    // speedRate>0 时存在加速操作，字幕时间轴按 1/speedRate 缩放
                    double targetZoomRatio = 1d / speedRate; // 减速的倍率

                    reader.readAsString(cp4AddSubtitle).ifPresent(subtitlesStr -> {
                        AtomicReference<String> stretchSubtitles = new AtomicReference<>(subtitlesStr);
                        // A string of ten characters or fewer, or one that does not parse as a
                        // JSON array, is written back unchanged. Array entries that are not
                        // objects are left as they are.
                        if (subtitlesStr.length() > 10) {
                            JsonUtils.fromJson(subtitlesStr, JsonArray.class).ifPresent(subtitlesArray -> {
                                subtitlesArray.forEach(oneSubtitle -> {
                                    if (oneSubtitle.isJsonObject()) {
                                        JsonObject oneSubtitleObject = oneSubtitle.getAsJsonObject();
                                        JsonElement timestamp;
                                        // An entry without a primitive gmtStuffStart or
                                        // gmtStuffEnd keeps that key as it is. Rescaled
                                        // timestamps are stored as doubles.
                                        timestamp = oneSubtitleObject.get("gmtStuffStart");
                                        if (timestamp != null && timestamp.isJsonPrimitive()) {
                                            oneSubtitleObject.add("gmtStuffStart", new JsonPrimitive(targetZoomRatio * timestamp.getAsLong()));
                                        }
                                        timestamp = oneSubtitleObject.get("gmtStuffEnd");
                                        if (timestamp != null && timestamp.isJsonPrimitive()) {
                                            oneSubtitleObject.add("gmtStuffEnd", new JsonPrimitive(targetZoomRatio * timestamp.getAsLong()));
                                        }
                                    }
                                });
                                // The array was edited in place, so serializing it yields the
                                // rescaled timeline, which is stored back as a string like the
                                // input.
                                stretchSubtitles.set(subtitlesArray.toString());
                            });
                        }
                        // add_subtitle is not in fieldsMap, so an oral segment gets it only
                        // through this branch or the one below. When neither rate applies, the
                        // segment has no add_subtitle.
                        segment.addProperty("add_subtitle", stretchSubtitles.get());
                    });
                } else if (speechRate > 0d && speechRate < 5.0d) {
                    // 口播字速<5时拉伸时长
                    // 拉伸字幕时间轴
                    double targetZoomRatio = Math.max(speechRate / 5.2, 0.7); // 新旧字幕时间轴的倍数关系
                    // Example: speech_rate 4.16 gives max(0.8, 0.7) = 0.8, so duration 10000
                    // becomes 8000. Speech_rate 2.6 gives 0.5, which is raised to the 0.7 floor,
                    // so the result is 7000. The cast truncates toward zero.
                    stretchDuration = (long) (targetZoomRatio * duration);
                    // 需要将倍数关系作用于字幕列表时间轴timestamp
                    reader.readAsString(cp4AddSubtitle).ifPresent(subtitlesStr -> {
                        AtomicReference<String> stretchSubtitles = new AtomicReference<>(subtitlesStr);
                        // Same rescaling as the speed-rate branch, applying this branch's ratio to
                        // both timestamps.
                        if (subtitlesStr.length() > 10) {
                            JsonUtils.fromJson(subtitlesStr, JsonArray.class).ifPresent(subtitlesArray -> {
                                subtitlesArray.forEach(oneSubtitle -> {
                                    if (oneSubtitle.isJsonObject()) {
                                        JsonObject oneSubtitleObject = oneSubtitle.getAsJsonObject();
                                        JsonElement timestamp;
                                        timestamp = oneSubtitleObject.get("gmtStuffStart");
                                        if (timestamp != null && timestamp.isJsonPrimitive()) {
                                            oneSubtitleObject.add("gmtStuffStart", new JsonPrimitive(targetZoomRatio * timestamp.getAsLong()));
                                        }
                                        timestamp = oneSubtitleObject.get("gmtStuffEnd");
                                        if (timestamp != null && timestamp.isJsonPrimitive()) {
                                            oneSubtitleObject.add("gmtStuffEnd", new JsonPrimitive(targetZoomRatio * timestamp.getAsLong()));
                                        }
                                    }
                                });
                                stretchSubtitles.set(subtitlesArray.toString());
                            });
                        }
                        segment.addProperty("add_subtitle", stretchSubtitles.get());
                    });
                }

                segment.add("stretchDuration", new JsonPrimitive(stretchDuration));
                // Writes speech_rate only when a value above the -1.0 default was read: 0 or 3.5
                // is written, an absent rate is not. The epsilon keeps an exact -1.0 out.
                if (speechRate - 1e-12 > -1.0) {
                    segment.add("speech_rate", new JsonPrimitive(speechRate));
                }
            }
            // Default score, used when the sort array is missing or blank, or when its first part
            // is not all digits.
            AtomicDouble score = new AtomicDouble(6.05E11);
            // 取出排序score
            reader.read(cp4Sort, JsonArray.class).ifPresent(details -> {
                // Throws if the first element is not a primitive, and the outer catch turns that
                // into an empty result. _raw_sort_string is written even when it is empty.
                String firstDetail = details.isEmpty() ? "" : details.get(0).getAsString();
                // 原始sort值
                segment.addProperty("_raw_sort_string", firstDetail);
                // 重置score
                if (!StringUtils.isBlank(firstDetail)) {
                    String[] sortValues = StringUtils.split(firstDetail, ",");
                    // StringUtils.isNumeric accepts digits only, so "123.5" or "-4" keeps the
                    // default, and at least two parts are required. Example:
                    // "123,ratio_subtitle_score=87" sets the score to 123.0 and
                    // ratio_subtitle_score to 87.
                    if (sortValues.length >= 2 && StringUtils.isNumeric(sortValues[0])) {
                        score.set(Double.parseDouble(sortValues[0]));
                    }
                    for (String value : sortValues) {
                        // The prefix is 21 characters long, so substring(21) is the text after
                        // "=". An empty or non-digit value is skipped.
                        if (value.startsWith("ratio_subtitle_score=") && value.length() > 21 && StringUtils.isNumeric(value.substring(21))) {
                            segment.addProperty("ratio_subtitle_score", Long.valueOf(value.substring(21)));
                        }
                    }
                }

            });

            segment.add("_sort_score", new JsonPrimitive(score.get()));
            JsonObject snipInfo = new JsonObject();
            // getResizeParams returns true on every path, so only a missing gmt_refer window
            // returns false here. Both helpers write into the same snipInfo object.
            if (!getResizeParams(reader, snipInfo)
                    || !pictureOralStartEndAlign(reader, snipInfo)) {
                throw new RuntimeException("Failed to ger resize params and align start/end time for pictures");
            }
            segment.add("_snip_info", snipInfo);
        } catch (Exception e) {
            // Any exception in the steps above ends up here. The hit is logged in full so the
            // failing input can be found.
            log.error("preprocess oralSegment err: " + e.getMessage());
            log.error("Bad Segment: {}", hit);
            return Optional.empty();
        }
        return Optional.of(segment);
    }

    /**
     * Returns empty when any hit is not an object or fails extraction, detected by comparing the
     * output size with the input size. An empty hits array yields an empty array.
     */
    private static Optional<JsonArray> extractSegments(JsonArray hits) {
        final JsonArray docs = new JsonArray();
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
     * Fills in the crop description in result. needCut starts false; when width or height is
     * missing, nothing else is added. Integer.valueOf on a non-integer sort part throws to the
     * caller.
     */
    private static boolean getResizeParams(ContextReader docReader, @NonNull JsonObject result) {
        result.addProperty("needCut", false);
        Optional<JsonPrimitive> segWidth = docReader.read(cp4SegWidth, JsonPrimitive.class);
        Optional<JsonPrimitive> segHeight = docReader.read(cp4SegHeight, JsonPrimitive.class);
        Optional<JsonPrimitive> hasSubtitle = docReader.read(cp4HasSubtitle, JsonPrimitive.class);
        Optional<JsonArray> sort = docReader.read(cp4Sort, JsonArray.class);
        // Sort parts used by index: 1 and 2 give the zoomed size, 3 and 4 the top-left corner, 5
        // and 6 the bottom-right corner. Part 7 equal to "original segment result" means no cut.
        String cutParam = sort.isPresent() && sort.get().size() > 0 ? sort.get().get(0).getAsString() : "";
        String[] splitCutParam = cutParam.split(",");
        if (segWidth.isPresent() && segHeight.isPresent()) {
            result.add("segmentWidth", segWidth.get());
            result.add("segmentHeight", segHeight.get());
            if ((splitCutParam.length >= 8) && !"original segment result".equals(splitCutParam[7])) {
                result.addProperty("needCut", true);
                hasSubtitle.ifPresent(x -> result.add("haveSubtitle", x));
                result.addProperty("zoomWidth", Integer.valueOf(splitCutParam[1]));
                result.addProperty("zoomHeight", Integer.valueOf(splitCutParam[2]));
                result.addProperty("leftCeilingX", Integer.valueOf(splitCutParam[3]));
                result.addProperty("leftCeilingY", Integer.valueOf(splitCutParam[4]));
                result.addProperty("rightFloorX", Integer.valueOf(splitCutParam[5]));
                result.addProperty("rightFloorY", Integer.valueOf(splitCutParam[6]));
            } else {
                hasSubtitle.ifPresent(x -> result.add("haveSubtitle", x));
                // Without cut data the box spans the whole frame. Example: 1080x1920 gives corners
                // (0,0) and (1079,1919).
                result.add("zoomWidth", segWidth.get());
                result.add("zoomHeight", segHeight.get());
                result.addProperty("leftCeilingX", 0);
                result.addProperty("leftCeilingY", 0);
                result.addProperty("rightFloorX", segWidth.get().getAsInt() - 1);
                result.addProperty("rightFloorY", segHeight.get().getAsInt() - 1);
            }
        }
        return true;
    }

    // 为该oralSegment截取最适宜产生的图片
    private static boolean pictureOralStartEndAlign(ContextReader docReader, @NonNull JsonObject result) {
        // 口播截取的起点和终点
        final Optional<JsonPrimitive> gmtReferBeg = docReader.read(cp4GmtReferBeg, JsonPrimitive.class);
        final Optional<JsonPrimitive> gmtReferEnd = docReader.read(cp4GmtReferEnd, JsonPrimitive.class);

        // Both refer timestamps are required; otherwise the method returns false and
        // extractSegment discards the hit. The picture window starts equal to the oral window and
        // is narrowed only when both candidate lists are non-empty.
        if (gmtReferBeg.isPresent() && gmtReferEnd.isPresent()) {
            Long start = gmtReferBeg.get().getAsLong();
            Long end = gmtReferEnd.get().getAsLong();
            result.addProperty("gmtOralInterceptStart", start);
            result.addProperty("gmtOralInterceptEnd", end);

            // 初始化：最终采用的优选帧候选，默认和口播截取窗口一样
            result.addProperty("gmtPictureInterceptStart", start);
            result.addProperty("gmtPictureInterceptEnd", end);

            // Candidate boundaries. findNearest assumes each list is in ascending order.
            // Non-numeric entries throw up to extractSegment.
            List<Long> startList = new ArrayList<>();
            List<Long> endList = new ArrayList<>();
            docReader.read(cp4RefPicInterceptBegList, JsonArray.class).ifPresent(item -> {
                // 优选帧候补起点
                item.forEach(x -> startList.add(x.getAsLong()));
            });
            docReader.read(cp4RefPicInterceptEndList, JsonArray.class).ifPresent(item -> {
                // 优选帧候补终点
                item.forEach(x -> endList.add(x.getAsLong()));
            });

            // Each boundary is snapped to the nearest candidate within 500 of it, or kept if there
            // is none, and then clamped inside the oral window.
            if (!startList.isEmpty() && !endList.isEmpty()) {
                Long startCandidate = findNearest(startList, start, 500L); // 口播起点附近最近的波动帧
                Long endCandidate = findNearest(endList, end, 500L); // 口播终点附近最近的波动帧

                // 保证不溢出口播截取窗口
                if (startCandidate < start) {
                    startCandidate = start;
                }
                if (endCandidate > end) {
                    endCandidate = end;
                }

                // Tolerance of ±10% on the oral length. Example: start 1000 and end 3000 give a
                // range of 1800 to 2200.
                Long durationMin = Math.round((end - start) * 0.9);
                Long durationMax = Math.round((end - start) * 1.1);

                // Tries both snapped ends first, then only the snapped end, then only the snapped
                // start, and otherwise falls back to the oral window. Example: start 1000, end
                // 3000, snapped 1100 and 2950 give a length of 1850, which is in range and over
                // 60, so the window becomes 1130 to 2920.
                if (durationMin <= (endCandidate - startCandidate) && (endCandidate - startCandidate) <= durationMax) {
                    // 波动帧截取时长在口播时长的±10%以内
                    if (endCandidate - startCandidate > 60L && endCandidate > 30L) {
                        // 前后各缩减30
                        result.addProperty("gmtPictureInterceptStart", startCandidate + 30L);
                        result.addProperty("gmtPictureInterceptEnd", endCandidate - 30L);
                    } else {
                        result.addProperty("gmtPictureInterceptStart", startCandidate);
                        result.addProperty("gmtPictureInterceptEnd", endCandidate);
                    }
                } else if (durationMin <= (endCandidate - start) && (endCandidate - start) <= durationMax) {
                    // 波动帧起点偏离，起点取口播起点
                    if (endCandidate - start > 60L && endCandidate > 30L) {
                        // 终点缩减30
                        result.addProperty("gmtPictureInterceptStart", start);
                        result.addProperty("gmtPictureInterceptEnd", endCandidate - 30L);
                    } else {
                        result.addProperty("gmtPictureInterceptStart", start);
                        result.addProperty("gmtPictureInterceptEnd", endCandidate);
                    }
                } else if (durationMin <= (end - startCandidate) && (end - startCandidate) <= durationMax) {
                    // 波动帧终点偏离，终点取口播终点
                    if (end - startCandidate > 60L) {
                        // Here only the start is trimmed by 30; the end stays at the oral end.
                        result.addProperty("gmtPictureInterceptStart", startCandidate + 30L);
                        result.addProperty("gmtPictureInterceptEnd", end);
                    } else {
                        result.addProperty("gmtPictureInterceptStart", startCandidate);
                        result.addProperty("gmtPictureInterceptEnd", end);
                    }
                } else {
                    // 保持口播截取窗口
                    result.addProperty("gmtPictureInterceptStart", start);
                    result.addProperty("gmtPictureInterceptEnd", end);
                }
            }
        }else {
            // The reader is logged to show which document lacked the window.
            log.error("Missing gmt_refer_start/gmt_refer_end in {}", docReader);
            return false;
        }
        return true;
    }

    /**
     * Returns the candidate nearest to target within the deviation, scanning only up to the first
     * value above target. Below target, values at or above targetMin count; above target, only
     * values strictly below targetMax count. On a tie the value above target wins, because the
     * lower one must be strictly closer. Examples with target 1000 and deviation 500: [900, 1100]
     * gives 1100, [400, 1600] gives 1000, [600, 1450] gives 600.
     */
    private static Long findNearest(List<Long> candidateList, Long target, Long deviation) {
        // candidateList 需为升序
        // 在 target 附近 deviation 范围内找最近的候选值，找不到时返回 target
        Long targetCandidate = target;
        Long targetMin = Math.max(target - deviation, 0L); // 不能小于0
        Long targetMax = target + deviation;
        int ind = 0;
        while (ind < candidateList.size()) {
            // An exact match returns target itself, since targetCandidate still holds target.
            if (candidateList.get(ind).equals(target)) {
                break;
            } else if (candidateList.get(ind) <= target) {
                // When every candidate is at or below target, only the last (largest) one is
                // considered.
                if (candidateList.size() == (ind + 1) && candidateList.get(ind) >= targetMin) { // 刚好小于等于
                    targetCandidate = candidateList.get(ind);
                }
                ++ind;
            } else { // find the first index b satisfy target < index(b)
                if (candidateList.get(ind) < targetMax) {
                    targetCandidate = candidateList.get(ind);
                }
                // 还需要比较 b-1
                if (ind - 1 >= 0 && candidateList.get(ind - 1) >= targetMin) {
                    // If the upper value was out of range, targetCandidate still equals target, so
                    // an in-range lower value replaces it whatever its distance.
                    if (targetCandidate.equals(target)
                            || (target - candidateList.get(ind - 1)) < (targetCandidate - target)) {
                        targetCandidate = candidateList.get(ind - 1); // b-1 更近
                    }
                }
                break;
            }
        }
        return targetCandidate;
    }

    /**
     * Repeated calls return true without rereading the config. A missing input.esResponses, or a
     * missing or empty output.segments, leaves the operator uninitialized.
     */
    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar,
                              Map<String, GlobalResource.Resource> globalResources) {
        if (isInitialized()) {
            return true;
        }
        ContextReader contextReader = new ContextReader(config, true);

        // The configured name becomes the first path key. Example: "recall" gives
        // $['recall']['responses'].
        contextReader.readAsString(ContextPath.compile("$['input']['esResponses']").get()).ifPresent(x -> {
            cp4InputEsResponses = ContextPath.compile(String.format("$['%s']['responses']", x));
        });
        if (!cp4InputEsResponses.isPresent()) {
            log.error("Invalid input.esResponses in {}", config);
            return false;
        }

        contextReader.readAsString(ContextPath.compile("$['output']['segments']").get()).ifPresent(x -> {
            outputSegments = x;
        });
        if (StringUtils.isAnyEmpty(outputSegments)) {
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

        // get() cannot fail here, because isOk is set only after this path was found.
        Optional<JsonArray> esResponses = context.read(cp4InputEsResponses.get(), JsonArray.class);
        if (!esResponses.isPresent()) {
            log.error("Missing esResponses in context");
            return false;
        }

        log.info("cmp2 segmentsList recall: " + esResponses);
        JsonArray segmentsList = new JsonArray();
        // segmentsList follows the order of the responses; each element is the segment array for
        // one response.
        esResponses.get().forEach(response -> {
            if (response.isJsonObject()) {
                new ContextReader(response.getAsJsonObject()).read(cp4Hits, JsonArray.class).ifPresent(hits -> {
                    extractSegments(hits).ifPresent(segmentsList::add);
                });
            }
        });

        // A response that is not an object, lacks hits.hits or contains any bad hit adds nothing.
        // The size mismatch then fails the whole call, and the context is not written.
        if (segmentsList.size() != esResponses.get().size()) {
            log.error("With some illegal responses in esResponses");
            return false;
        }

        context.put(outputSegments, segmentsList);

        return true;
    }

}
