/*
 * Builds the overlay-picture and sound-effect tracks for a video from values held in the context.
 * initialize reads, from the operator config, the context key names for each input and output. It
 * also reads option paths into the global variables that supply label keys, material tag ids and a
 * show flag, and it fixes the overlay positions; invoke refuses to run until all of that has
 * succeeded. invoke sorts labelled entities into room and goods time slots, picks one picture
 * (from the order's own images or at random from the material service) and one sound effect, then
 * writes one entry per slot to each output. An order image carrying a fixed attrValueId becomes a
 * full-length overlay whether or not any slot exists; missing required inputs make invoke return
 * false, while material-service failures and bad picture sizes throw BizException.
 */
package com.garridor.algorithm.portal.operator.cmp2;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.recommend.common.base.enums.ResultStatusEnum;
import com.garridor.algorithm.service.DubboConsumerConfig;
import com.garridor.algorithm.util.ContextPath;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.global_resource.GlobalResource;
import com.garridor.common.model.PageBean;
import com.garridor.common.util.SpringContextUtil;
import com.garridor.common.util.exception.BizException;
import com.garridor.common.util.result.Result;
import com.garridor.material.facade.api.ElementResourceFacade;
import com.garridor.material.facade.request.ElementResourcePageRequest;
import com.garridor.material.facade.response.ElementResourceResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecommendPictureAndEffectAudio extends Operator {
    private static final Logger log = LoggerFactory.getLogger( RecommendPictureAndEffectAudio.class);
    /**
     * These config paths are compiled once at class load. Each one points to a string in the
     * operator config that names the context key to read or write, not to the data itself.
     */
    @NonNull
    private static final ContextPath cp4InputOrderPictureRequired = ContextPath.compile("$['input']['orderPictureRequired']").get();
    @NonNull
    private static final ContextPath cp4InputEntities = ContextPath.compile("$['input']['entities']").get();
    @NonNull
    private static final ContextPath cp4InputOralSubtitleList = ContextPath.compile("$['input']['oralSubtitleList']").get();
    @NonNull
    private static final ContextPath cp4InputWidthHeightRatio = ContextPath.compile("$['input']['widthHeightRatio']").get();
    @NonNull
    private static final ContextPath cp4OutputPictureList = ContextPath.compile("$['output']['pictureList']").get();
    @NonNull
    private static final ContextPath cp4OutputEffectAudioList = ContextPath.compile("$['output']['effectAudioList']").get();
    @NonNull
    private static final ContextPath cp4InputWidth = ContextPath.compile("$['input']['width']").get();
    @NonNull
    private static final ContextPath cp4InputHeight = ContextPath.compile("$['input']['height']").get();
    /**
     * Shared across invoke calls; each call that reaches the slot stage draws at most one picture
     * index and one audio index from it.
     */
    private final Random random = new Random();
    /**
     * Overlay position and size for each layout, keyed by name. It stays empty until initialize
     * fills it, and invoke looks up either the two plain entries or the two Max entries by those
     * exact names.
     */
    Map<String, Map<String, Long>> ratio2Position = new HashMap<>();
    /**
     * Context key names read from config in initialize; all eight must be non-empty or initialize
     * fails.
     */
    private String inputOrderPictureRequiredName = null;
    private String inputEntitiesName = null;
    private String inputWidthHeightRatioName = null;
    private String inputOralSubtitleListName = null;
    private String outputPictureName = null;
    private String outputEffectAudioName = null;
    /**
     * Label values taken from the global variable named by option judge_key and split on commas.
     * Index 0 marks room slots and index 1, if present, marks goods slots.
     */
    private List<String> judgeKeys = new ArrayList<>();
    /**
     * Material tag ids sent with the photo query and the effect-audio query; each comma-separated
     * piece must parse as a long.
     */
    private List<Long> requestKeys4Picture = new ArrayList<>();
    private List<Long> requestKeys4EffectAudio = new ArrayList<>();
    /**
     * Null until initialize reads it. invoke unboxes it in its conditions, which is why initialize
     * rejects a missing value.
     */
    private Boolean isShowPicture = null;
    private String inputWidthName = null;
    private String inputHeightName = null;
    /**
     * Set only at the end of a fully successful initialize; it gates both later initialize calls
     * and invoke.
     */
    private boolean hasInitialized = false;


    /**
     * Returns true at once when already initialized, so the config is read only on the first
     * successful call. Otherwise it returns false at the first missing piece, leaving
     * hasInitialized false.
     */
    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
        if (this.isInitialized()) {
            return true;
        }
        // Each string present in the config is stored as a context key name; absent ones stay null
        // and fail the emptiness check below.
        ContextReader contextReader = new ContextReader(config, true);
        contextReader.readAsString(cp4InputOrderPictureRequired).ifPresent(x -> inputOrderPictureRequiredName = x);
        contextReader.readAsString(cp4InputEntities).ifPresent(x -> inputEntitiesName = x);
        contextReader.readAsString(cp4InputWidthHeightRatio).ifPresent(x -> inputWidthHeightRatioName = x);
        contextReader.readAsString(cp4InputOralSubtitleList).ifPresent(x -> inputOralSubtitleListName = x);
        contextReader.readAsString(cp4OutputPictureList).ifPresent(x -> outputPictureName = x);
        contextReader.readAsString(cp4OutputEffectAudioList).ifPresent(x -> outputEffectAudioName = x);
        contextReader.readAsString(cp4InputWidth).ifPresent(x -> inputWidthName = x);
        contextReader.readAsString(cp4InputHeight).ifPresent(x -> inputHeightName = x);
        if (StringUtils.isAnyEmpty(inputOrderPictureRequiredName, inputEntitiesName, inputWidthHeightRatioName, inputOralSubtitleListName, outputPictureName, outputEffectAudioName, inputWidthName, inputHeightName)) {
            log.error("RecommendPictureAndEffectAudio.initialize: None of (inputOrderPictureRequiredName, inputEntitiesName, inputWidthHeightRatioName, outputPhotoName, outputEffectAudioName, inputWidthName, inputHeightName");
            return false;
        }
        // Each option holds a path into globalVar rather than the value itself. A non-primitive
        // option, a path that does not compile or an absent variable adds nothing, which leaves
        // the list empty and fails the check further down. For example, a variable holding "a,b"
        // gives judgeKeys [a, b].
        contextReader
                .read(ContextPath.compile("$['option']['judge_key']").get(), JsonElement.class)
                .ifPresent(x -> {
                    if (x.isJsonPrimitive()) {
                        ContextPath.compile(x.getAsString())
                                .ifPresent(path -> globalVar.read(path, String.class)
                                        .ifPresent(y -> Arrays.stream(y.split(",")).forEach(k -> judgeKeys.add(k))));
                    }
                });

        // Same lookup as judge_key, but each comma piece goes through Long.valueOf, so a piece
        // such as " 12" or "x" throws NumberFormatException out of initialize.
        contextReader
                .read(ContextPath.compile("$['option']['request_key_4_picture']").get(), JsonElement.class)
                .ifPresent(x -> {
                    if (x.isJsonPrimitive()) {
                        ContextPath.compile(x.getAsString())
                                .ifPresent(path -> globalVar.read(path, String.class)
                                        .ifPresent(y -> Arrays.stream(y.split(",")).forEach(k -> requestKeys4Picture.add(Long.valueOf(k)))));
                    }
                });

        contextReader
                .read(ContextPath.compile("$['option']['request_key_4_effect_audio']").get(), JsonElement.class)
                .ifPresent(x -> {
                    if (x.isJsonPrimitive()) {
                        ContextPath.compile(x.getAsString())
                                .ifPresent(path -> globalVar.read(path, String.class)
                                        .ifPresent(y -> Arrays.stream(y.split(",")).forEach(k -> requestKeys4EffectAudio.add(Long.valueOf(k)))));
                    }
                });

        // Here the global variable is read as a Boolean instead of being split.
        contextReader
                .read(ContextPath.compile("$['option']['isShowPicture']").get(), JsonElement.class)
                .ifPresent(x -> {
                    if (x.isJsonPrimitive()) {
                        ContextPath.compile(x.getAsString())
                                .ifPresent(path -> globalVar.read(path, Boolean.class)
                                        .ifPresent(y -> isShowPicture = y));
                    }
                });
        if (null == isShowPicture) {
            log.error("RecommendPictureAndEffectAudio.initialize: isShowPicture");
            return false;
        }
        // Only the first judge key is required here; the second is optional and guarded by a size
        // check in invoke.
        if (judgeKeys.isEmpty() || requestKeys4EffectAudio.isEmpty() || requestKeys4Picture.isEmpty()) {
            log.error("RecommendPictureAndEffectAudio.initialize: None of (judgeKeys,requestKeys4Picture, requestKeys4EffectAudio)");
            return false;
        }

        // Pixel placements for the slot overlays. Each Max entry is its plain entry scaled by 1.5,
        // for example X 600 to 900, Y 390 to 585 and size 120 to 180, and the Max entries are used
        // for a 1080:1920 input. Room overlays sit at X 600 or 900, while goods overlays sit at
        // the left edge, X 0.
        ratio2Position = new HashMap<String, Map<String, Long>>() {{
            put("9:16Guide2Room", new HashMap<String, Long>() {{
                put("X", 600L);
                put("Y", 390L);
                put("zoom_width", 120L);
                put("zoom_height", 120L);
            }});
            put("9:16Guide2Goods", new HashMap<String, Long>() {{
                put("X", 0L);
                put("Y", 720L);
                put("zoom_width", 120L);
                put("zoom_height", 120L);
            }});
            put("9:16MaxGuide2Room", new HashMap<String, Long>() {{
                put("X", 900L);
                put("Y", 585L);
                put("zoom_width", 180L);
                put("zoom_height", 180L);
            }});
            put("9:16MaxGuide2Goods", new HashMap<String, Long>() {{
                put("X", 0L);
                put("Y", 1080L);
                put("zoom_width", 180L);
                put("zoom_height", 180L);
            }});
        }};
        // Set last, so any earlier return leaves the operator uninitialized.
        this.hasInitialized = true;
        return this.isInitialized();
    }

    @Override
    public boolean isInitialized() {
        return this.hasInitialized;
    }


    /**
     * Returns false without writing any output when the operator is not initialized or a required
     * input is missing. On success it writes both output arrays, which may be empty, and returns
     * true.
     */
    @Override
    public boolean invoke(Context context) {
        if (!this.isInitialized()) {
            log.error("RecommendPictureAndEffectAudio has not been initialized");
            return false;
        }

        // The material-service facade is fetched from the Spring bean on every call rather than
        // kept in a field.
        DubboConsumerConfig dubboConsumerConfig = (DubboConsumerConfig) SpringContextUtil.getBean("dubboConsumerConfig");
        ElementResourceFacade elementResourceFacade = dubboConsumerConfig.getElementResourceFacade();

        // Ratio, subtitle list, width and height are all required; the order pictures read below
        // are optional.
        Optional<JsonPrimitive> inputWidthHeightRatio = context.read(inputWidthHeightRatioName, JsonPrimitive.class);
        if (!inputWidthHeightRatio.isPresent()) {
            log.error("RecommendPictureAndEffectAudio: inputWidthHeightRatio not found");
            return false;
        }

        Optional<JsonArray> oralSubtitleList = context.read(inputOralSubtitleListName, JsonArray.class);
        if (!oralSubtitleList.isPresent()) {
            log.error("RecommendPictureAndEffectAudio: oralSubtitleList not found");
            return false;
        }
        Optional<Long> width = context.read(inputWidthName, Long.class);
        if (!width.isPresent()) {
            log.error("RecommendPictureAndEffectAudio: width not found");
            return false;
        }
        Optional<Long> height = context.read(inputHeightName, Long.class);
        if (!height.isPresent()) {
            log.error("RecommendPictureAndEffectAudio: height not found");
            return false;
        }


        // Splits the order's images into at most one full-length record and a pool of candidates
        // for the slots. If several entries carry the fixed id, the last one wins.
        Optional<JsonArray> orderPictureRequired = context.read(inputOrderPictureRequiredName, JsonArray.class);
        JsonObject orderPictureRequiredRecordName = null;
        JsonArray orderPictureRequiredToBuy = new JsonArray();
        if (orderPictureRequired.isPresent()) {
            JsonArray orderPictureRequiredJA = orderPictureRequired.get().getAsJsonArray();
            // the entry with this attrValueId covers the whole video; the others are candidates for the guide pits
            for (int i = 0; i < orderPictureRequiredJA.size(); i++) {
                if (orderPictureRequiredJA.get(i).getAsJsonObject().has("attrValueId") && 21232100926023L == (orderPictureRequiredJA.get(i).getAsJsonObject().getAsJsonPrimitive("attrValueId").getAsLong())) {
                    orderPictureRequiredRecordName = orderPictureRequiredJA.get(i).getAsJsonObject();
                } else {
                    orderPictureRequiredToBuy.add(orderPictureRequiredJA.get(i));
                }
            }
        }
        // Each entity is handled as a raw Map, and the casts below rely on that shape.
        Optional<List> inputEntities = context.read(inputEntitiesName, List.class);
        if (!inputEntities.isPresent()) {
            log.error("RecommendPictureAndEffectAudio: inputEntities not found");
            return false;
        }
        // Slot lists of (start, end) pairs, parsed through their string form, so a start_time of
        // 1200 becomes 1200L. A value that renders as 1200.0 would fail to parse.
        List<Pair> guide2RoomPitTime = new ArrayList<>();
        List<Pair> guide2GoodsPitTime = new ArrayList<>();
        inputEntities.get().forEach(entity -> {
            // Entities with no label key, a null label list or an empty label list produce no
            // slot.
            if (!((Map) entity).containsKey("copywritingLabels") || null == ((Map) entity).get("copywritingLabels") || ((List) ((Map) entity).get("copywritingLabels")).isEmpty())
                return;
            // The first judge key takes precedence, so an entity carrying both keys becomes only a
            // room slot.
            if (((List) ((Map) entity).get("copywritingLabels")).contains(judgeKeys.get(0))) {
                Pair<Long, Long> p = Pair.of(Long.valueOf(String.valueOf(((Map) entity).get("start_time"))), Long.valueOf(String.valueOf(((Map) entity).get("end_time"))));
                guide2RoomPitTime.add(p);
            } else if (judgeKeys.size() > 1 && ((List) ((Map) entity).get("copywritingLabels")).contains(judgeKeys.get(1))) {
                Pair<Long, Long> p = Pair.of(Long.valueOf(String.valueOf(((Map) entity).get("start_time"))), Long.valueOf(String.valueOf(((Map) entity).get("end_time"))));
                guide2GoodsPitTime.add(p);
            }
        });
        // With nothing to place, both outputs are written as empty arrays and the material service
        // is never queried.
        if (guide2RoomPitTime.isEmpty() && guide2GoodsPitTime.isEmpty() && null == orderPictureRequiredRecordName) {
            context.put(outputPictureName, new JsonArray());
            context.put(outputEffectAudioName, new JsonArray());
            return true;
        }
        JsonArray pictureList = new JsonArray();
        // The full-length overlay runs from 0 to the rawAudioEnd of the last subtitle entry, so
        // the subtitle list must be non-empty here. It is placed at the origin and scaled to the
        // input width and height.
        if (null != orderPictureRequiredRecordName) {
            JsonObject lastSentence = oralSubtitleList.get().get(oralSubtitleList.get().size() - 1).getAsJsonObject();//根据文本语音节点里面语音最大end时间计算下总语音长度totalDuration
            Long totalDuration = lastSentence.getAsJsonPrimitive("rawAudioEnd").getAsLong();
            JsonObject t = new JsonObject();
            t.add("materialId", orderPictureRequiredRecordName.get("id"));
            t.add("url", orderPictureRequiredRecordName.get("imagePath"));
            t.add("fileSubType", orderPictureRequiredRecordName.get("fileSubType"));
            t.addProperty("startTime", 0);
            t.addProperty("endTime", totalDuration);
            t.addProperty("X", 0L);
            t.addProperty("Y", 0L);
            t.add("width", orderPictureRequiredRecordName.get("width"));
            t.add("height", orderPictureRequiredRecordName.get("height"));
            t.addProperty("zoom_width", width.get());
            t.addProperty("zoom_height", height.get());
            pictureList.add(t);
        }

        // Only these three portrait strings enable slot overlays and sound effects; any other
        // ratio still gets the full-length overlay alone.
        Boolean whRatioFits = StringUtils.equals("9:16", inputWidthHeightRatio.get().getAsString())
                || StringUtils.equals("720:1280", inputWidthHeightRatio.get().getAsString())
                || StringUtils.equals("1080:1920", inputWidthHeightRatio.get().getAsString());

        // The order's own candidate images take priority over the material service, and the single
        // image drawn is reused for every slot.
        if (isShowPicture && whRatioFits && (!guide2RoomPitTime.isEmpty() || !guide2GoodsPitTime.isEmpty())) {
            JsonObject picture = new JsonObject();
            if (orderPictureRequiredToBuy.size() > 0) {
                int chosenIndex = random.nextInt(orderPictureRequiredToBuy.size());
                picture = orderPictureRequiredToBuy.get(chosenIndex).getAsJsonObject();
                // Width and height must be present and positive. The picture here is the candidate
                // object taken from the input array.
                if (!picture.has("width") || !picture.has("height") || picture.getAsJsonPrimitive("width").getAsLong() <= 0 || picture.getAsJsonPrimitive("height").getAsLong() <= 0) {
                    throw new BizException(ResultStatusEnum.BAD_REQUEST.getCode(), ResultStatusEnum.BAD_REQUEST.getMsg() + ":order pictureRequired width height");
                }
            } else {
                // Otherwise photos tagged with requestKeys4Picture are queried. A thrown call, a
                // null or unsuccessful result, or an empty page all end in GET_PICTURE_ERROR.
                ElementResourcePageRequest elementResourcePageRequest = new ElementResourcePageRequest();
                elementResourcePageRequest.setElementType("photo");
                elementResourcePageRequest.setSmartTagIdList(requestKeys4Picture);
                log.info("RecommendPictureAndEffectAudio elementResourcePageRequest: " + elementResourcePageRequest.toString());
                Result<PageBean<ElementResourceResponse>> candidate = null;
                try {
                    candidate = elementResourceFacade.queryPageElementResource(elementResourcePageRequest);
                } catch (Exception e) {
                    log.error("RecommendPictureAndEffectAudio failed: 素材库获取贴片异常");
                    throw new BizException(ResultStatusEnum.GET_PICTURE_ERROR.getCode(), ResultStatusEnum.GET_PICTURE_ERROR.getMsg() + ":" + e.getMessage());
                }
                if (null == candidate || !candidate.isSuccess()) {
                    log.error("RecommendPictureAndEffectAudio failed :{}", null == candidate ? null : candidate.getMessage());
                    throw new BizException(ResultStatusEnum.GET_PICTURE_ERROR.getCode(), ResultStatusEnum.GET_PICTURE_ERROR.getMsg() + "empty list");
                }
                // An empty page is rejected before drawing because random.nextInt needs a positive
                // bound; with 5 results, the drawn index falls in 0 to 4.
                int candidateSize = candidate.getData().getResultObj().size();
                if (candidateSize <= 0) {
                    log.error("RecommendPictureAndEffectAudio: no resource found!");
                    throw new BizException(ResultStatusEnum.GET_PICTURE_ERROR.getCode(), ResultStatusEnum.GET_PICTURE_ERROR.getMsg() + "empty list");
                }
                int chosenIndex = random.nextInt(candidateSize);
                ElementResourceResponse chosen = candidate.getData().getResultObj().get(chosenIndex);
                if (null == chosen.getHeight() || null == chosen.getWidth() || chosen.getHeight() <= 0 || chosen.getWidth() <= 0) {
                    log.error("RecommendPictureAndEffectAudio: getHeight() null or <=0 || getWidth() null or <=0" + chosen);
                    throw new BizException(ResultStatusEnum.GET_PICTURE_ERROR.getCode(), ResultStatusEnum.GET_PICTURE_ERROR.getMsg() + ": getHeight() null or <=0 || getWidth() null or <=0");
                }
                // Copies the chosen material into the same keys an order image uses, so the slot
                // loops below read either source the same way.
                picture.addProperty("id", chosen.getElementId());
                picture.addProperty("imagePath", chosen.getOriginalUrl());
                picture.addProperty("width", chosen.getWidth());
                picture.addProperty("height", chosen.getHeight());
                picture.addProperty("fileSubType", chosen.getFileSubType());
            }
            // Plain positions are the default. 1080:1920 switches to the 1.5x Max positions, while
            // 9:16 and 720:1280 keep the plain ones.
            Map<String, Long> guide2RoomParam = ratio2Position.get("9:16Guide2Room");
            Map<String, Long> guide2GoodsParam = ratio2Position.get("9:16Guide2Goods");
            if (StringUtils.equals("1080:1920", inputWidthHeightRatio.get().getAsString())) {
                guide2RoomParam = ratio2Position.get("9:16MaxGuide2Room");
                guide2GoodsParam = ratio2Position.get("9:16MaxGuide2Goods");
            }
            // Effectively-final copies so the lambdas below can capture them.
            JsonObject finalPicture = picture;
            Map<String, Long> finalGuide2RoomParam = guide2RoomParam;
            // One picture entry per room slot. Every entry shares the chosen picture and differs
            // only in its time range, and all room entries are added before any goods entry.
            guide2RoomPitTime.forEach(pit -> {
                JsonObject t = new JsonObject();
                t.add("materialId", finalPicture.get("id"));
                t.add("url", finalPicture.get("imagePath"));
                t.add("fileSubType", finalPicture.get("fileSubType"));
                t.addProperty("startTime", Long.valueOf(String.valueOf(pit.getLeft())));
                t.addProperty("endTime", Long.valueOf(String.valueOf(pit.getRight())));
                t.addProperty("X", finalGuide2RoomParam.get("X"));
                t.addProperty("Y", finalGuide2RoomParam.get("Y"));
                t.add("width", finalPicture.get("width"));
                t.add("height", finalPicture.get("height"));
                t.addProperty("zoom_width", finalGuide2RoomParam.get("zoom_width"));
                t.addProperty("zoom_height", finalGuide2RoomParam.get("zoom_height"));
                pictureList.add(t);
            });
            Map<String, Long> finalGuide2GoodsParam = guide2GoodsParam;
            // Goods slots reuse the same picture, placed at the goods position.
            guide2GoodsPitTime.forEach(pit -> {
                JsonObject t = new JsonObject();
                t.add("materialId", finalPicture.get("id"));
                t.add("url", finalPicture.get("imagePath"));
                t.add("fileSubType", finalPicture.get("fileSubType"));
                t.addProperty("startTime", Long.valueOf(String.valueOf(pit.getLeft())));
                t.addProperty("endTime", Long.valueOf(String.valueOf(pit.getRight())));
                t.addProperty("X", finalGuide2GoodsParam.get("X"));
                t.addProperty("Y", finalGuide2GoodsParam.get("Y"));
                t.add("width", finalPicture.get("width"));
                t.add("height", finalPicture.get("height"));
                t.addProperty("zoom_width", finalGuide2GoodsParam.get("zoom_width"));
                t.addProperty("zoom_height", finalGuide2GoodsParam.get("zoom_height"));
                pictureList.add(t);
            });
        }
        // The picture list is put in the context before the audio query runs, so a later audio
        // failure leaves it already written.
        context.put(outputPictureName, pictureList);


        JsonArray effectAudioList = new JsonArray();
        // Uses the same gate as the picture block, so slot overlays and sound effects appear
        // together. One effect is drawn for all slots, and failures are reported as
        // GET_EFFECT_AUDIO_ERROR.
        if (isShowPicture && whRatioFits && (!guide2RoomPitTime.isEmpty() || !guide2GoodsPitTime.isEmpty())) {
            JsonObject effectAudio = new JsonObject();
            ElementResourcePageRequest elementResourcePageRequest = new ElementResourcePageRequest();
            elementResourcePageRequest.setElementType("effectAudio");
            elementResourcePageRequest.setSmartTagIdList(requestKeys4EffectAudio);
            log.info("RecommendPictureAndEffectAudio elementResourcePageRequest: " + elementResourcePageRequest.toString());
            Result<PageBean<ElementResourceResponse>> candidate = null;
            try {
                candidate = elementResourceFacade.queryPageElementResource(elementResourcePageRequest);
            } catch (Exception e) {
                log.error("RecommendPictureAndEffectAudio failed: 素材库获取音效异常");
                throw new BizException(ResultStatusEnum.GET_EFFECT_AUDIO_ERROR.getCode(), ResultStatusEnum.GET_EFFECT_AUDIO_ERROR.getMsg() + ":" + e.getMessage());
            }
            if (null == candidate || !candidate.isSuccess()) {
                log.error("RecommendPictureAndEffectAudio failed :{}", null == candidate ? null : candidate.getMessage());
                throw new BizException(ResultStatusEnum.GET_EFFECT_AUDIO_ERROR.getCode(), ResultStatusEnum.GET_EFFECT_AUDIO_ERROR.getMsg() + "empty list");
            }
            int candidateSize = candidate.getData().getResultObj().size();
            if (candidateSize <= 0) {
                log.error("RecommendPictureAndEffectAudio: no resource found!");
                throw new BizException(ResultStatusEnum.GET_EFFECT_AUDIO_ERROR.getCode(), ResultStatusEnum.GET_EFFECT_AUDIO_ERROR.getMsg() + "empty list");
            }
            int chosenIndex = random.nextInt(candidateSize);
            ElementResourceResponse chosen = candidate.getData().getResultObj().get(chosenIndex);
            effectAudio.addProperty("elementId", chosen.getElementId());
            effectAudio.addProperty("originalUrl", chosen.getOriginalUrl());
            // The duration is stored as a JSON property and read back for each slot through its
            // string form.
            effectAudio.addProperty("duration", chosen.getDuration());
            JsonObject finaleffectAudio = effectAudio;
            guide2RoomPitTime.forEach(pit -> {
                JsonObject t = new JsonObject();
                t.add("materialId", finaleffectAudio.get("elementId"));
                t.add("url", finaleffectAudio.get("originalUrl"));
                Long startTime = Long.valueOf(String.valueOf(pit.getLeft()));
                Long endTime = Long.valueOf(String.valueOf(pit.getRight()));
                Long duration = Long.valueOf(String.valueOf(finaleffectAudio.get("duration")));
                // toTime trims the clip to the slot length. A slot from 1000 to 2500 with a 3000
                // duration plays 0 to 1500, while an 800 duration plays its full 800.
                Long toTime = duration;
                if (endTime - startTime < duration)
                    toTime = endTime - startTime;
                t.addProperty("fromTime", 0L);
                t.addProperty("toTime", toTime);
                t.addProperty("startTime", startTime);
                t.addProperty("endTime", endTime);
                t.addProperty("duration", duration);
                effectAudioList.add(t);
            });
            // Goods slots get the same kind of audio entry, added after all room entries.
            guide2GoodsPitTime.forEach(pit -> {
                JsonObject t = new JsonObject();
                t.add("materialId", finaleffectAudio.get("elementId"));
                t.add("url", finaleffectAudio.get("originalUrl"));
                Long startTime = Long.valueOf(String.valueOf(pit.getLeft()));
                Long endTime = Long.valueOf(String.valueOf(pit.getRight()));
                Long duration = Long.valueOf(String.valueOf(finaleffectAudio.get("duration")));
                Long toTime = duration;
                if (endTime - startTime < duration)
                    toTime = endTime - startTime;
                t.addProperty("fromTime", 0L);
                t.addProperty("toTime", toTime);
                t.addProperty("startTime", startTime);
                t.addProperty("endTime", endTime);
                t.addProperty("duration", duration);
                effectAudioList.add(t);
            });

        }
        // Written even when no slot qualified, in which case it is an empty array.
        context.put(outputEffectAudioName, effectAudioList);
        return true;
    }
}
