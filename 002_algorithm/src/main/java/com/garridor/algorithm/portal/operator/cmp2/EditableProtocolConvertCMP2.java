/*
 * Turns a set of JSON strings into one JSON timeline document of typed tracks, where each track
 * holds a children array of layers. The inputs are canvas info, oral segments with subtitles,
 * video and image segments, background music, transition templates, pictures and sound effects.
 * VideoProtocolConvert is the entry point: it resets two static counters, builds empty track
 * objects, fills them through the create* helpers and appends only the non-empty tracks, in a
 * fixed order. Subtitle text is cut into keyword, Latin-letter and other runs, and each run is
 * tagged with a font class and a start offset before it receives the matching font settings. Bgm
 * volume plans come from markSplitBgm, which walks the video segments in start order and marks
 * mute, decibel-drop, fade-in and fade-out spans.
 */
package com.garridor.algorithm.portal.operator.cmp2;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditableProtocolConvertCMP2 {

    /**
     * fontClassify value for text runs that receive the plain fontInfo settings.
     */
    private static final String FONT_NORMAL = "NORMAL";

    /**
     * fontClassify value for keyword runs, which receive keywordFontInfo.
     */
    private static final String FONT_KEYWORD = "KEYWORD";

    /**
     * fontClassify value for runs made of Latin letters or only spaces; these runs receive
     * englishFontInfo.
     */
    private static final String FONT_ENGLISH = "ENGLISH";

    /**
     * Placeholder written over matched words so that String.split can cut the text there; any "<>"
     * already present in a subtitle is cut the same way.
     */
    private static final String SPLIT_KEY_WORD = "<>";

    /**
     * Key under which every text run records its font class, read back when font settings are
     * merged onto the run.
     */
    private static final String FONT_CLASSIFY_KEY = "fontClassify";

    /**
     * Track type strings written into each track's trackType field; "video" also serves as the
     * format flag that createVideoFromVideoImage checks to add video-only fields.
     */
    private static final String VIDEO_TRACK = "video";

    private static final String ORAL_AUDIO_TRACK = "oralAudio";

    private static final String BGM_AUDIO_TRACK = "bgmAudio";

    private static final String TEXT_TRACK = "text";

    private static final String SUBTITLE_TRACK = "subtitle";

    private static final String PHOTO_TRACK = "photo";

    private static final String EFFECT_TRACK = "effect";

    private static final String FILTER_TRACK = "filter";
    /**
     * Track type for the sound-effect layers built by createEffectSoundFromEffect.
     */
    private static final String SOUNF_EFFECT_TRACK = "soundAudio";

    /**
     * Segment format that sends a segment to the video track and also into the bgm planning list.
     */
    private static final String FORMAT_VIDEO = "Video";

    /**
     * Segment format that sends a segment to the video track and also into the list of transition
     * candidates.
     */
    private static final String FORMAT_PICTURE = "Picture";

    /**
     * Key of the layer array inside every track object.
     */
    private static final String CHILDREN = "children";

    // 转场时长 500ms
    private static final float TRANSITION_TIME = 500f;

    // 默认缩放模式
    private static final int SCALE_MODE_DEFAULT = 4;

    /**
     * Shared counter behind every layer, run and effect id; it is static, so the synchronized
     * entry method resets it and keeps concurrent calls from interleaving ids.
     */
    private static int layerIndex = 0;

    /**
     * Shared counter behind trackId values, reset together with layerIndex at the start of each
     * conversion.
     */
    private static int trackIndex = 0;

    /**
     * Post-increment returns the current value, so the first id handed out after a reset is 0.
     */
    private static int getIncreaseIndex() {
        return layerIndex++;
    }

    /**
     * Post-increment as well, so the first track created after a reset gets trackId "0".
     */
    private static int getTrackIncreaseIndex() {
        return trackIndex++;
    }

    /**
     * Track ids follow the order in which tracks are created, not the order they are emitted in,
     * so omitting empty tracks leaves gaps in the emitted trackId values.
     */
    private static void addTrackInfo(JSONObject jsonObject, String type, boolean hide) {
        jsonObject.put("trackType", type);
        jsonObject.put("trackId", String.valueOf(getTrackIncreaseIndex()));
        jsonObject.put("hide", hide);
    }


    /**
     * 视频协议转换 CMP2
     */
    public static synchronized String VideoProtocolConvert(String baseInfo, String oralSubtitleList, String videoImageSegmentList, String bgmList, String effectStringList, String pictureList, String effectAudioList) {

        // Both counters restart at 0 on every call, so ids in one result count up from 0 in
        // creation order.
        layerIndex = 0;
        trackIndex = 0;
        // Root of the result; it holds the canvas fields and ends with the tracks array.
        JSONObject jsonObject = new JSONObject();
        // get base info
        JSONObject baseInfoJson = JSONObject.parseObject(baseInfo);
        // fastjson getIntValue yields 0 for a missing key, so absent canvas fields come out as 0
        // rather than failing.
        jsonObject.put("width", baseInfoJson.getIntValue("width"));
        jsonObject.put("height", baseInfoJson.getIntValue("height"));
        jsonObject.put("duration", baseInfoJson.getIntValue("duration"));
        // fps是个常数值
        jsonObject.put("fps", 25);
        // The frame rate and protocol version are fixed values and do not depend on the input.
        jsonObject.put("version", "2.0.0");
        // add extra param
        jsonObject.put("videoUniqueId", baseInfoJson.getString("videoUniqueId"));
        jsonObject.put("ossUrl", baseInfoJson.getString("ossUrl"));

        // Collects the non-empty tracks at the end, in the order of the checks further down.
        JSONArray jsonArray = new JSONArray();

        // 视频中最多只有视频轨道，口播声音轨道，bgm背景轨道，文本，标题，配图，花字，
        // 轨道类型：视频、声音、多媒体（文字\标题\水印\特效)

        // 轨道类型，视频轨道
        JSONObject videoObject = new JSONObject();
        // This track receives both video clips and still images, each built by
        // createVideoFromVideoImage.
        addTrackInfo(videoObject, VIDEO_TRACK, false);
        videoObject.put(CHILDREN, new JSONArray());

        // 口播声音轨道
        JSONObject audioObject = new JSONObject();
        addTrackInfo(audioObject, ORAL_AUDIO_TRACK, false);
        audioObject.put(CHILDREN, new JSONArray());

        // bgm 轨道
        JSONObject bgmObject = new JSONObject();
        addTrackInfo(bgmObject, BGM_AUDIO_TRACK, false);
        bgmObject.put(CHILDREN, new JSONArray());

        // 文本轨道
        JSONObject textObject = new JSONObject();
        addTrackInfo(textObject, TEXT_TRACK, false);
        textObject.put(CHILDREN, new JSONArray());

        // 标题轨道
        JSONObject subtitleObject = new JSONObject();
        addTrackInfo(subtitleObject, SUBTITLE_TRACK, false);
        subtitleObject.put(CHILDREN, new JSONArray());

        // 配图轨道
        JSONObject photoObject = new JSONObject();
        addTrackInfo(photoObject, PHOTO_TRACK, false);
        photoObject.put(CHILDREN, new JSONArray());

        // 特效轨道
        JSONObject effectObject = new JSONObject();
        addTrackInfo(effectObject, EFFECT_TRACK, false);
        effectObject.put(CHILDREN, new JSONArray());

        // 滤镜轨道
        JSONObject filterObject = new JSONObject();
        addTrackInfo(filterObject, FILTER_TRACK, false);
        filterObject.put(CHILDREN, new JSONArray());

        // Png轨道
        JSONObject pngObject = new JSONObject();
        addTrackInfo(pngObject, PHOTO_TRACK, false);
        filterObject.put(CHILDREN, new JSONArray());

        // EffectAudio轨道
        JSONObject effectSoundObject = new JSONObject();
        addTrackInfo(effectSoundObject, SOUNF_EFFECT_TRACK, false);
        effectSoundObject.put(CHILDREN, new JSONArray());

        // get oral and its subtitle
        JSONArray oralSubtitleArray = JSONArray.parseArray(oralSubtitleList);
        // Each oral item yields one subtitle layer per subtitle entry and exactly one oral audio
        // layer.
        for (int i = 0; i < oralSubtitleArray.size(); i++) {
            JSONObject srcObj = oralSubtitleArray.getJSONObject(i);
            // The canvas size is passed so that createTextPAGFromOralSubtitle can pick a subtitle
            // position for this aspect ratio.
            JSONArray dstText = createTextPAGFromOralSubtitle(srcObj, SUBTITLE_TRACK, baseInfoJson.getIntValue("width"), baseInfoJson.getIntValue("height"));
            for (int j = 0; j < dstText.size(); j++) {
                subtitleObject.getJSONArray(CHILDREN).add(dstText.getJSONObject(j));
            }
            JSONObject dstAudio = createAudioFromOralSubtitle(srcObj, "oral");
            audioObject.getJSONArray(CHILDREN).add(dstAudio);
        }

        // get video or image
        JSONArray videoImageSegmentArray = JSONArray.parseArray(videoImageSegmentList);
        JSONArray imageArray = new JSONArray();
        // Only video segments take part in bgm planning; images never enter this list.
        List<VideoBgmObject> videoBgmList = new ArrayList<>();
        for (int i = 0; i < videoImageSegmentArray.size(); i++) {
            JSONObject srcObj = videoImageSegmentArray.getJSONObject(i);
            String format = srcObj.getString("format");
            if (Objects.equals(format, FORMAT_VIDEO)) {
                // video
                JSONObject dstVideo = createVideoFromVideoImage(srcObj, "video");
                videoObject.getJSONArray(CHILDREN).add(dstVideo);
                // Must run after createVideoFromVideoImage, which writes the new layer id back
                // onto srcObj.
                videoBgmList.add(createVideoBgmObject(srcObj));
            } else if (Objects.equals(format, FORMAT_PICTURE)) {
                // image

                JSONObject dstVideo = createVideoFromVideoImage(srcObj, "image");
                videoObject.getJSONArray(CHILDREN).add(dstVideo);
                // The same image layer object goes both into the video track and into imageArray,
                // which supplies the transition candidates.
                imageArray.add(dstVideo);
            }
        }

        // get bgm
        JSONArray bgmArray = JSONArray.parseArray(bgmList);
        // Stays empty unless planning runs, so bgm layers then carry an empty fade array.
        JSONArray bgmFadeList = new JSONArray();
        // 判断是否是抽口播片段，以及是原声还是用bgm.;
        if(needProcBgm(videoBgmList)) {
            bgmFadeList = markSplitBgm(videoBgmList);
        }

        // Every bgm layer receives the same fadeList array instance from createAudioFromBgm.
        for (int i = 0; i < bgmArray.size(); i++) {
            JSONObject srcObj = bgmArray.getJSONObject(i);
            JSONObject dstAudio = createAudioFromBgm(srcObj, "bgm", bgmFadeList);

            int startTime = dstAudio.getIntValue("startTime");
            int endTime = dstAudio.getIntValue("endTime");

            // The fade-out is half the layer span, capped at 1000; a 0–1500 layer gets 750 and a
            // 0–10000 layer gets 1000.
            dstAudio.put("fadeOut", Math.min(1000, (endTime - startTime) / 2));
            JSONArray bgmChildrenList = bgmObject.getJSONArray(CHILDREN);
            bgmChildrenList.add(dstAudio);
        }

        // get  转场效果
        List<JSONObject> list = JSONArray.parseArray(imageArray.toJSONString(), JSONObject.class);
        list.sort((o1, o2) -> {
            // Compares start times as doubles and maps the sign to -1, 0 or 1, so equal starts
            // keep their relative order under List.sort.
            double res = Double.parseDouble(o1.get("startTime").toString()) - Double.parseDouble(o2.get("startTime").toString());
            if (res > 0) {
                return 1;
            }
            if (res < 0) {
                return -1;
            }
            return 0;
        });
        // Each transition template is applied to every pair of adjacent images in start order.
        JSONArray effectArray = JSONArray.parseArray(effectStringList);
        for (int i = 0; i < effectArray.size(); i++) {
            // Re-parsing list.toString() gives each template a fresh copy, while the transitionIn
            // and transitionOut fields are written onto the real video-track layers through
            // videoObject.
            JSONObject effectObj = createEffect(JSONArray.parseArray(list.toString()), effectArray.getJSONObject(i), videoObject);
            // createEffect returns null when no two adjacent images touch, and then nothing is
            // added for that template.
            if (effectObj != null) {
                effectObject.getJSONArray(CHILDREN).add(effectObj);
            }
        }

        // 图片轨道
        JSONArray pictureArray = JSONArray.parseArray(pictureList);
        // Each picture becomes one photo-track layer, placed relative to the canvas size from the
        // base info.
        for (int i = 0; i < pictureArray.size(); i++) {
            int canvasW = baseInfoJson.getIntValue("width");
            int canvasH = baseInfoJson.getIntValue("height");
            JSONObject pngObj = createPngFromPicture(pictureArray.getJSONObject(i), canvasW, canvasH);
            photoObject.getJSONArray(CHILDREN).add(pngObj);
        }

        // 音效
        JSONArray effectAudioArray = JSONArray.parseArray(effectAudioList);
        for (int i = 0; i < effectAudioArray.size(); i++) {
            // Sound effects are built with format "bgm", the same format string the music layers
            // use.
            JSONObject pngObj = createEffectSoundFromEffect(effectAudioArray.getJSONObject(i), "bgm");
            effectSoundObject.getJSONArray(CHILDREN).add(pngObj);
        }

        // Tracks are appended only when they hold at least one layer, in this order: bgm, oral
        // audio, sound effects, video, text, subtitle, photo, filter, effect.
        if (bgmObject.getJSONArray(CHILDREN).size() != 0) {
            jsonArray.add(bgmObject);
        }

        if (audioObject.getJSONArray(CHILDREN).size() != 0) {
            jsonArray.add(audioObject);
        }

        if (effectSoundObject.getJSONArray(CHILDREN).size() != 0) {
            jsonArray.add(effectSoundObject);
        }

        if (videoObject.getJSONArray(CHILDREN).size() != 0) {
            jsonArray.add(videoObject);
        }

        // 文本轨道
        if (textObject.getJSONArray(CHILDREN).size() != 0) {
            jsonArray.add(textObject);
        }

        // 标题轨道
        if (subtitleObject.getJSONArray(CHILDREN).size() != 0) {
            jsonArray.add(subtitleObject);
        }

        // 配图轨道
        if (photoObject.getJSONArray(CHILDREN).size() != 0) {
            jsonArray.add(photoObject);
        }

        // 滤镜轨道
        if (filterObject.getJSONArray(CHILDREN).size() != 0) {
            jsonArray.add(filterObject);
        }

        // 特效轨道
        if (effectObject.getJSONArray(CHILDREN).size() != 0) {
            jsonArray.add(effectObject);
        }

        // Serialized once at the end; all layer objects added earlier are reached through the
        // track arrays.
        jsonObject.put("tracks", jsonArray);
        return jsonObject.toString();
    }

    /**
     * 口播、字幕轨道
     */
    private static JSONArray createTextPAGFromOralSubtitle(JSONObject srcObj, String format, int dstWidth, int dstHeight) {
        // One output layer per entry in "subtitles"; an oral item without that key yields an empty
        // array.
        JSONArray jsonArray = new JSONArray();

        // These values belong to the oral item and are copied into every subtitle layer it
        // produces.
        String relativeOralId = srcObj.getString("relativeOralId");
        float width = srcObj.getFloatValue("width");
        float height = srcObj.getFloatValue("height");
        String pagUrl = srcObj.getString("pagUrl");
        String materialId = srcObj.getString("pagMaterialId");

        // keywordFontInfo is read only when a keyword run exists and englishFontInfo only when an
        // ENGLISH run exists, so an item needs only the font blocks its text actually uses.
        JSONObject fontInfo = srcObj.getJSONObject("fontInfo");
        JSONObject keywordFontInfo = srcObj.getJSONObject("keywordFontInfo");
        JSONObject englishFontInfo = srcObj.getJSONObject("englishFontInfo");
        // cal scale ratio
        // 字幕坐标以9：16为基准，随着比例变化而变化 x' = x * (新的宽 / 旧的宽) , y' = y * (新的高 / 旧的高)
        // 依据不同的宽高比例，分别处理

        // 字幕信息 get subtitles. 一个oral 对应多个字幕段
        if (srcObj.containsKey("subtitles")) {
            JSONArray subtitles = srcObj.getJSONArray("subtitles");
            for (int i = 0; i < subtitles.size(); i++) {
                JSONObject dstObj = new JSONObject();

                // 转场暂时默认空
                dstObj.put("transition", "");
                // hide comes from the oral item when present and defaults to false.
                if (srcObj.containsKey("hide")) {
                    dstObj.put("hide", srcObj.getBooleanValue("hide"));
                } else {
                    dstObj.put("hide", false);
                }

                // Ratios from a 720x1280 reference to the canvas; for 1080x1920 both are 1.5, so
                // the 9:16 branch places the subtitle at (540, 1350).
                List<Float> wh = getWidthHeightScale(720, 1280, dstWidth, dstHeight);
                float wRatio = wh.get(0);
                float hRatio = wh.get(1);

                // 转换字幕坐标
                if ((float) dstWidth / dstHeight == 1) {
                    dstObj.put("isSubtitle", 1);
                    dstObj.put("position", Lists.newArrayList(400, 500));
                } else if ((float) dstWidth / dstHeight == 0.75) {
                    dstObj.put("isSubtitle", 1);
                    dstObj.put("position", Lists.newArrayList(375, 710));
                } else if ((float) dstWidth / dstHeight == 0.5625) {
                    dstObj.put("isSubtitle", 1);
                    dstObj.put("position", Lists.newArrayList((int) (360f * wRatio), (int) (900f * hRatio)));
                } else if ((float) dstHeight / dstWidth == 1.5) {
                    dstObj.put("isSubtitle", 1);
                    dstObj.put("position", Lists.newArrayList(400, 800));
                } else if ((float) dstHeight / dstWidth == 0.5625) {
                    dstObj.put("isSubtitle", 1);
                    if (dstWidth == 1280 && dstHeight == 720) {
                        dstObj.put("position", Lists.newArrayList(640, 650));
                    } else if (dstWidth == 1920 && dstHeight == 1080) {
                        dstObj.put("position", Lists.newArrayList(960, 975));
                    } else {
                        List<Float> landscapeWh = getWidthHeightScale(1280, 720, dstWidth, dstHeight);
                        dstObj.put("position", Lists.newArrayList((int) (640f * landscapeWh.get(0)), (int) (650f * landscapeWh.get(1))));
                    }
                } else {
                    // Any other aspect ratio gets isSubtitle 0 and no position key at all.
                    dstObj.put("isSubtitle", 0);
                }

                JSONObject srcText = subtitles.getJSONObject(i);
                // The layer id is taken before the ids of its text runs, so it is always smaller
                // than theirs.
                dstObj.put("id", String.valueOf(getIncreaseIndex()));
                // Tabs and line breaks are removed only from the displayed text; the runs are
                // split from the raw subtitle, so their start offsets still count those
                // characters.
                String text = srcText.getString("subtitle").replaceAll("\t|\r|\n", "");
                dstObj.put("text", text);
                // Times are copied unchanged; a 1200–3400 entry gets duration 2200, fromTime 0 and
                // toTime 2200.
                int startTime = srcText.getIntValue("start_time");
                int endTime = srcText.getIntValue("end_time");

                dstObj.put("startTime", startTime);
                dstObj.put("endTime", endTime);
                dstObj.put("fromTime", 0);
                dstObj.put("toTime", endTime - startTime);
                dstObj.put("duration", endTime - startTime);
                dstObj.put("relativeOralId", relativeOralId);
                dstObj.put("format", format);
                // Layer size is the oral item's width and height, not the canvas size.
                dstObj.put("width", width);
                dstObj.put("height", height);
                dstObj.put("url", pagUrl);
                dstObj.put("alpha", 1);

                // playRate 固定为1
                dstObj.put("playRate", 1.0);

                // os source id
                if (srcObj.containsKey("referId")) {
                    dstObj.put("referId", srcObj.getString("referId"));
                }

                dstObj.put("materialId", materialId);

                dstObj.put("scaleMode", 0);

                // transform & crop param
                JSONObject transform = srtCropParam(srcObj);
                dstObj.put("transform", transform.getJSONObject("transform"));
                // 裁剪参数，取值范围0-1
                dstObj.put("crop", transform.getJSONObject("crop"));

                // key word process
                JSONArray keyTextList = new JSONArray();
                // 按照关键字split key text
                JSONArray textList = splitKeyWordText(srcText);
                for (int j = 0; j < textList.size(); j++) {
                    JSONObject textObj = textList.getJSONObject(j);
                    if (textObj.getBoolean("isKeyword")) {
                        // Font settings are merged key by key, so a font key with the same name as
                        // a run field overwrites that field.
                        for (String key: keywordFontInfo.keySet()) {
                            textObj.put(key, keywordFontInfo.get(key));
                        }
                    } else {
                        // 按照英文字体来区分， 初始化时候就解析了
                        String fontType = textObj.getString(FONT_CLASSIFY_KEY);
                        if (Objects.equals(fontType, FONT_ENGLISH)) {
                            for (String key: englishFontInfo.keySet()) {
                                textObj.put(key, englishFontInfo.get(key));
                            }
                        } else {
                            for (String key: fontInfo.keySet()) {
                                textObj.put(key, fontInfo.get(key));
                            }
                        }
                    }
                    // Every run gets its own id from the shared counter, after its parent layer's
                    // id.
                    textObj.put("id", String.valueOf(getIncreaseIndex()));
                    keyTextList.add(textObj);
                }

                // 如果一个图层都没有被加进去，表示该段没有关键字问题，按照中文、英文分隔
                if (keyTextList.size() == 0) {
                    String subtitle = srcText.getString("subtitle");
                    // 对文字进行切割处理
                    JSONArray textList1 = splitNoKeyWordText(subtitle);
                    // 每个字对应一个图层的list
                    JSONArray emptyTextList = new JSONArray();

                    for (int textIndex = 0; textIndex < textList1.size(); textIndex++) {
                        JSONObject textObj = textList1.getJSONObject(textIndex);
                        String fontType = textObj.getString(FONT_CLASSIFY_KEY);
                        if (Objects.equals(fontType, FONT_ENGLISH)) {
                            for (String key: englishFontInfo.keySet()) {
                                textObj.put(key, englishFontInfo.get(key));
                            }
                        } else {
                            for (String key: fontInfo.keySet()) {
                                textObj.put(key, fontInfo.get(key));
                            }
                        }
                        textObj.put("id", String.valueOf(getIncreaseIndex()));
                        // 组合成一个大的图层
                        emptyTextList.add(textObj);
                    }
                    dstObj.put("texts", emptyTextList);
                } else {
                    // 否则图层为关键词list
                    dstObj.put("texts", keyTextList);
                }

                // 默认重复模式
                dstObj.put("repeatMode", RepeatMode.Repeat.ordinal());
                jsonArray.add(dstObj);
            }
        }
        return jsonArray;
    }

    /**
     * 文本中非关键字处理（按中英文切分）
     */
    private static JSONArray splitNoKeyWordText(String srcText) {
        // Runs come back from getEnglishFromStringAndSort already sorted by start offset.
        JSONArray engList =  getEnglishFromStringAndSort(srcText);
        JSONArray dstList = new JSONArray();
        List<Integer> indexList = new ArrayList<>();
        for (int i = 0; i < engList.size(); i++) {
            JSONObject object = engList.getJSONObject(i);
            String oneWord = object.getString("text");
            String fontClassify = object.getString(FONT_CLASSIFY_KEY);
            boolean hasEnglish = Objects.equals(fontClassify, FONT_ENGLISH);
            JSONObject textObj = new JSONObject();
            textObj.put("text", oneWord);
            // Any class other than ENGLISH, including a run with no letters, is written as NORMAL.
            textObj.put(FONT_CLASSIFY_KEY, hasEnglish ? FONT_ENGLISH : FONT_NORMAL);
            textObj.put("isKeyword", false);

            // For repeated run text the first match is already taken, so the loop searches again
            // past every recorded offset and keeps the last unused hit; with "ab中ab" the second
            // "ab" gets start 3.
            int index = srcText.indexOf(oneWord);
            if (indexList.contains(index)) {
                for (Integer integer : indexList) {
                    index = srcText.indexOf(oneWord, integer + 1);
                    if (!indexList.contains(index)) {
                        textObj.put("start", index);
                    }
                }
            } else {
                textObj.put("start", index);
            }
            dstList.add(textObj);
            indexList.add(index);
        }
        // Round-trips through a JSON string to return a separate copy of the runs.
        return JSONArray.parseArray(dstList.toString());
    }

    /**
     * 按关键字切分字幕文本，生成关键字与非关键字的文本片段
     */
    private static JSONArray splitKeyWordText(JSONObject subtitleJSON) {
        // No "keywords" key, or an empty list, returns an empty array, and the caller then falls
        // back to splitNoKeyWordText.
        if(!subtitleJSON.containsKey("keywords")) {
            return new JSONArray();
        }

        JSONArray keywordList = subtitleJSON.getJSONArray("keywords");
        if(keywordList == null || keywordList.size() == 0) {
            return new JSONArray();
        }

        String srcText = subtitleJSON.getString("subtitle");

        // Every occurrence of each keyword is replaced by the placeholder before splitting;
        // "今天AI很强" with keyword "AI" becomes "今天<>很强" and splits into "今天" and "很强".
        String newText = subtitleJSON.getString("subtitle");
        for (int i = 0; i < keywordList.size(); i++) {
            JSONObject object = keywordList.getJSONObject(i);
            String word = object.getString("word");
            newText = newText.replace(word, SPLIT_KEY_WORD);
        }

        JSONArray dstList = new JSONArray();
        String[] noKeyStrList = newText.split(SPLIT_KEY_WORD);
        List<Integer> indexList = new ArrayList<>();
        for (String noKeyStr : noKeyStrList) {
            // Empty pieces, from adjacent keywords or a keyword at the very start, are skipped.
            if (!noKeyStr.isEmpty()) {
                // Each piece is split again into runs, but the font class here depends only on
                // whether the run contains a Latin letter, so a space-only run becomes NORMAL.
                JSONArray engList = getEnglishFromStringAndSort(noKeyStr);
                for (int i = 0; i < engList.size(); i++) {
                    JSONObject jsonObject = engList.getJSONObject(i);
                    JSONObject dstObj = new JSONObject();
                    String oneWord = jsonObject.getString("text");
                    dstObj.put("text", oneWord);
                    dstObj.put("isKeyword", false);
                    boolean hasEnglish = oneWord.matches(".*[a-zA-Z].*");
                    dstObj.put(FONT_CLASSIFY_KEY, hasEnglish ? FONT_ENGLISH : FONT_NORMAL);
                    // The offset is searched in the full subtitle, not in the piece, so runs from
                    // different pieces share one coordinate space.
                    int index = srcText.indexOf(oneWord);
                    if (indexList.contains(index)) {
                        for (Integer integer : indexList) {
                            index = srcText.indexOf(oneWord, integer + 1);
                            if (!indexList.contains(index)) {
                                dstObj.put("start", index);
                            }
                        }
                    } else {
                        dstObj.put("start", index);
                    }
                    indexList.add(index);
                    dstList.add(dstObj);
                }
            }
        }

        // Keyword offsets are tracked apart from non-keyword offsets, and each keyword entry
        // yields exactly one run even if the word occurs several times in the text.
        indexList = new ArrayList<>();
        for (int i = 0; i < keywordList.size(); i++) {
            JSONObject wordObj = keywordList.getJSONObject(i);
            String oneWord = wordObj.getString("word");
            JSONObject dstObj = new JSONObject();
            dstObj.put("text", oneWord);
            dstObj.put("isKeyword", true);
            dstObj.put(FONT_CLASSIFY_KEY, FONT_KEYWORD);
            // A keyword that does not occur in the subtitle gets start -1 and sorts ahead of every
            // other run.
            int index = srcText.indexOf(oneWord);
            if (indexList.contains(index)) {
                for (Integer integer : indexList) {
                    index = srcText.indexOf(oneWord, integer + 1);
                    // For a repeated keyword the loop stops at the first later occurrence that is
                    // not yet taken.
                    if (index >= 0 && !indexList.contains(index)) {
                        dstObj.put("start", index);
                        break;
                    }
                }
            } else {
                dstObj.put("start", index);
            }
            indexList.add(index);

            // When no unused occurrence is found, start falls back to the result of the last
            // search.
            if (!dstObj.containsKey("start")) {
                dstObj.put("start", index);
            }
            dstList.add(dstObj);
        }

        // 以start为基准排序
        List<JSONObject> list = JSONArray.parseArray(dstList.toJSONString(), JSONObject.class);
        list.sort((o1, o2) -> {
            double res = Double.parseDouble(o1.get("start").toString()) - Double.parseDouble(o2.get("start").toString());
            if (res > 0) {
                return 1;
            }
            if (res < 0) {
                return -1;
            }
            return 0;
        });
        return JSONArray.parseArray(list.toString());
    }


    /**
     * oral audio
     */
    private static JSONObject createAudioFromOralSubtitle(JSONObject srcObj, String format) {
        JSONObject dstObj = new JSONObject();

        String relativeOralId = srcObj.getString("relativeOralId");
        dstObj.put("relativeOralId", relativeOralId);

        // The raw span goes to startTime/endTime and the audio span to fromTime/toTime; playing
        // 0–3000 over a 2000 span gives playRate 1.5, and a zero-length span gives an infinite or
        // NaN rate, since float division does not throw.
        int startTime = srcObj.getIntValue("rawAudioStart");
        int endTime = srcObj.getIntValue("rawAudioEnd");
        int fromTime = srcObj.getIntValue("audioStart");
        int toTime = srcObj.getIntValue("audioEnd");
        dstObj.put("startTime", startTime);
        dstObj.put("endTime", endTime);
        dstObj.put("fromTime", fromTime);
        dstObj.put("toTime", toTime);
        dstObj.put("url", srcObj.get("url"));
        dstObj.put("playRate", Float.valueOf(toTime - fromTime) / (endTime - startTime));
        // 音频时长
        dstObj.put("duration", srcObj.getIntValue("duration"));

        dstObj.put("format", format);
        dstObj.put("id", String.valueOf(getIncreaseIndex()));
        // The material id comes from pagMaterialId, the same field the subtitle layers use.
        dstObj.put("materialId", srcObj.getString("pagMaterialId"));
        // 是否静音
        dstObj.put("muted", false);
        dstObj.put("title", srcObj.getString("text"));
        dstObj.put("audioSpeaker", srcObj.getString("audioSpeaker"));
        dstObj.put("volume", 1.0);

        if (srcObj.containsKey("referId")) {
            dstObj.put("referId", srcObj.getString("referId"));
        }

        // 口播对应的结构
        if (srcObj.containsKey("segmentType") && srcObj.getString("segmentType").equals("OralSegment")) {
            dstObj.put("oralVideoJoinKey", srcObj.getString("oralVideoJoinKey"));
            dstObj.put("soundtrack", 1);
        } else {
            dstObj.put("soundtrack", 0);
        }

        return dstObj;
    }

    /**
     * bgm audio
     */
    private static JSONObject createAudioFromBgm(JSONObject srcObj, String format, JSONArray fadeList) {
        JSONObject dstObj = new JSONObject();

        // Same span mapping and playRate formula as the oral audio layers.
        int startTime = srcObj.getIntValue("rawAudioStart");
        int endTime = srcObj.getIntValue("rawAudioEnd");
        int fromTime = srcObj.getIntValue("audioStart");
        int toTime = srcObj.getIntValue("audioEnd");
        dstObj.put("startTime", srcObj.getIntValue("rawAudioStart"));
        dstObj.put("endTime", srcObj.getIntValue("rawAudioEnd"));
        dstObj.put("fromTime", srcObj.getIntValue("audioStart"));
        dstObj.put("toTime", srcObj.getIntValue("audioEnd"));
        dstObj.put("title", srcObj.getString("title"));
        dstObj.put("url", srcObj.get("url"));
        dstObj.put("playRate", Float.valueOf(toTime - fromTime) / (endTime - startTime));
        // 音频时长
        dstObj.put("duration", srcObj.getIntValue("duration"));

        dstObj.put("format", format);
        dstObj.put("id", String.valueOf(getIncreaseIndex()));
        dstObj.put("materialId", srcObj.getString("materialId"));
        // 是否静音
        dstObj.put("muted", false);

        // Every bgm layer carries the full plan from markSplitBgm, or an empty array when planning
        // did not run.
        dstObj.put("fade", fadeList);

        dstObj.put("volume", 1.0);

        return dstObj;
    }

    /**
     * video
     */
    private static JSONObject createVideoFromVideoImage(JSONObject srcObj, String format) {
        // playRate is the source span over the timeline span: placing source 1000–3000 on timeline
        // 0–4000 gives 0.5.
        int startTime = srcObj.getIntValue("startTime");
        int endTime = srcObj.getIntValue("endTime");
        int fromTime = srcObj.getIntValue("fromTime");
        int toTime = srcObj.getIntValue("toTime");
        int width = srcObj.getIntValue("width");
        int height = srcObj.getIntValue("height");

        JSONObject dstObj = new JSONObject();
        dstObj.put("hide", false);
        dstObj.put("traceInfo", srcObj.getString("traceInfo"));
        dstObj.put("startTime", startTime);
        dstObj.put("endTime", endTime);
        dstObj.put("fromTime", fromTime);
        dstObj.put("toTime", toTime);
        dstObj.put("playRate", Float.valueOf(toTime - fromTime) / (endTime - startTime));

        // 视频片段
        if (Objects.equals(format, VIDEO_TRACK)) {
            dstObj.put("segmentStartTime", srcObj.getIntValue("segmentStartTime"));
            dstObj.put("segmentEndTime", srcObj.getIntValue("segmentEndTime"));

            // segmentType is read without a presence check, so every video segment must carry it
            // or this line throws NullPointerException.
            boolean isKeepOral = srcObj.getString("segmentType").equals("OralSegment");
            if (isKeepOral) {
                dstObj.put("soundtrack", 1);
                dstObj.put("oralVideoJoinKey", srcObj.getString("oralVideoJoinKey"));
            } else {
                dstObj.put("soundtrack", 0);
            }
            // Every video layer is written muted at volume 0, whatever its soundtrack value.
            dstObj.put("muted", true);
            dstObj.put("volume", 0);
        }

        dstObj.put("format", format);
        // 透明度
        dstObj.put("alpha", 1);
        dstObj.put("segmentId", srcObj.getString("segmentId"));
        // 时长
        dstObj.put("duration", srcObj.getIntValue("duration"));

        dstObj.put("materialId", srcObj.getString("materialId"));
        dstObj.put("width", width);
        dstObj.put("height", height);
        dstObj.put("url", srcObj.getString("url"));
        dstObj.put("coverImgPath", srcObj.getString("coverImgPath"));
        // Drawn from the shared counter, so video and image ids interleave with subtitle and audio
        // ids in creation order.
        dstObj.put("id", String.valueOf(getIncreaseIndex()));
        dstObj.put("title", srcObj.getString("title"));
        // Writing the id back onto the source segment is what gives createVideoBgmObject the same
        // id as this clip, so it must stay before that call.
        srcObj.put("id", dstObj.getString("id"));

        // transform & crop 参数
        JSONObject transform = srtCropParam(srcObj);
        dstObj.put("transform", transform.getJSONObject("transform"));
        // 裁剪参数，取值范围0-1
        dstObj.put("crop", transform.getJSONObject("crop"));

        // 是否裁剪
        dstObj.put("needCut", 0);
        // 缩放模式
        dstObj.put("scaleMode", SCALE_MODE_DEFAULT);
        // 调色参数
        JSONObject palette = createPalette(srcObj);
        dstObj.put("palette", palette);
        return dstObj;
    }

    /**
     * 创建调色相关参数
     */
    private static JSONObject createPalette(JSONObject srcObj) {
        JSONObject dstObj = new JSONObject();
        // 色温、色调、饱和度、亮度、对比度、高光、阴影、锐度、褪色、暗角
        if (srcObj.containsKey("temperature")) {
            dstObj.put("temperature", srcObj.getDoubleValue("temperature"));
        } else {
            dstObj.put("temperature", 6550D);
        }

        if (srcObj.containsKey("hue")) {
            dstObj.put("hue", srcObj.getDoubleValue("hue"));
        } else {
            dstObj.put("hue", 0D);
        }

        if (srcObj.containsKey("saturation")) {
            dstObj.put("saturation", srcObj.getDoubleValue("saturation"));
        } else {
            dstObj.put("saturation", 0D);
        }

        if (srcObj.containsKey("brightness")) {
            dstObj.put("brightness", srcObj.getDoubleValue("brightness"));
        } else {
            dstObj.put("brightness", 0D);
        }

        if (srcObj.containsKey("contrast")) {
            // contrast is copied as the raw value rather than converted to a double, so its JSON
            // type follows the input.
            dstObj.put("contrast", srcObj.get("contrast"));
        } else {
            dstObj.put("contrast", 0D);
        }

        if (srcObj.containsKey("highlight")) {
            // The input key "highlight" is written out under "highLight".
            dstObj.put("highLight", srcObj.getDoubleValue("highlight"));
        } else {
            dstObj.put("highLight", 0D);
        }

        if (srcObj.containsKey("shadow")) {
            dstObj.put("shadow", srcObj.getDoubleValue("shadow"));
        } else {
            dstObj.put("shadow", 0D);
        }

        if (srcObj.containsKey("sharpen")) {
            dstObj.put("sharpen", srcObj.getDoubleValue("sharpen"));
        } else {
            dstObj.put("sharpen", 0D);
        }

        if (srcObj.containsKey("fade")) {
            dstObj.put("fade", srcObj.getDoubleValue("fade"));
        } else {
            dstObj.put("fade", 0D);
        }

        if (srcObj.containsKey("corner")) {
            dstObj.put("corner", srcObj.getDoubleValue("corner"));
        } else {
            dstObj.put("corner", 0D);
        }

        // status 固定为ON
        dstObj.put("status", "ON");
        return dstObj;
    }

    /**
     * picture png
     */
    private static JSONObject createPngFromPicture(JSONObject srcObj, float canvasW, float canvasH) {
        JSONObject dstObj = new JSONObject();
        String filePath = srcObj.getString("url");

        dstObj.put("materialId", srcObj.getString("materialId"));
        // The format comes from fileSubType and defaults to "png".
        if (srcObj.containsKey("fileSubType")) {
            String fileSubType = srcObj.getString("fileSubType");
            dstObj.put("format", fileSubType);
        } else {
            dstObj.put("format", "png");
        }

        dstObj.put("url", filePath);
        // duration is end minus start; no playRate is written for pictures.
        int startTime = srcObj.getIntValue("startTime");
        int endTime = srcObj.getIntValue("endTime");
        dstObj.put("hide", false);
        dstObj.put("startTime", startTime);
        dstObj.put("endTime", endTime);
        dstObj.put("duration", endTime - startTime);
        dstObj.put("id", String.valueOf(getIncreaseIndex()));


        // 缩放模式
        dstObj.put("scaleMode", 2);

        // 根据画板与png矩形框计算transform参数
        // 画板 (canvasCenterX, canvasCenterY)
        float canvasCenterX = canvasW / 2;
        float canvasCenterY = canvasH / 2;
        float pngWidth = srcObj.getFloatValue("width");
        float pngHeight = srcObj.getFloatValue("height");
        // X and Y are the box's top-left corner in canvas pixels and zoom_width/zoom_height its
        // size, so the box center is corner plus half the size.
        float X = srcObj.getFloatValue("X");
        float Y = srcObj.getFloatValue("Y");
        float zoom_width = srcObj.getFloatValue("zoom_width");
        float zoom_height =  srcObj.getFloatValue("zoom_height");
        dstObj.put("width", pngWidth);
        dstObj.put("height", pngHeight);
        // png矩形中心点
        float pngCenterX = X + zoom_width / 2;
        float pngCenterY = Y + zoom_height / 2;
        // 首先计算缩放的比率, 需要先判断一下，是按照宽度缩放还是高度
        // 宽高比
        float canvasAspect = canvasW / canvasH;
        // 图片对应的宽高比
        float pngAspect = pngWidth / pngHeight;
        float dstH = 0;
        float dstW = 0;
        // 按照宽缩放
        if (canvasAspect < pngAspect) {
            dstW = canvasW;
            dstH = dstW / pngAspect;
        } else {
            // 按照高缩放
            dstH = canvasH;
            dstW = dstH * pngAspect;
        }

        float pngBoxAspect = zoom_width / zoom_height;
        float inBoxPngW = 0;
        float inBoxPngH = 0;
        // Fits the picture inside the target box the same way: a 540x540 box (aspect 1.0) holds it
        // at 540x270.
        if (pngBoxAspect < pngAspect) {
            inBoxPngW = zoom_width;
            inBoxPngH = inBoxPngW / pngAspect;
        } else {
            inBoxPngH = zoom_height;
            inBoxPngW = inBoxPngH * pngAspect;
        }

        // Scale is the box fit over the canvas fit, giving 540/1080 = 0.5 and 270/540 = 0.5; both
        // axes match because both fits keep the picture's aspect ratio.
        float scaleX = inBoxPngW/ dstW;
        float scaleY = inBoxPngH/ dstH;

        // Offset of the box center from the canvas center as a fraction of canvas size: a 540x540
        // box at (0,0) on 1080x1920 gives (-0.25, -0.359375).
        float translateX = (pngCenterX - canvasCenterX)/ canvasW;
        float translateY = (pngCenterY - canvasCenterY)/ canvasH;

        JSONObject transform = new JSONObject();
        transform.put("rotate", Lists.newArrayList(0, 0, 0));
        transform.put("scale", Lists.newArrayList(scaleX,scaleY, 1));
        transform.put("translate", Lists.newArrayList(translateX, translateY, 0));
        dstObj.put("transform", transform);

        // 裁剪参数，取值范围0-1
        JSONObject cropObj = new JSONObject();
        cropObj.put("x0", 0);
        cropObj.put("x1", 1);
        cropObj.put("y0", 0);
        cropObj.put("y1", 1);
        dstObj.put("needCut", 0);
        dstObj.put("crop", cropObj);


        return dstObj;
    }

    /**
     * effect audio
     */
    private static JSONObject createEffectSoundFromEffect(JSONObject srcObj, String format) {
        // Times are copied as given, with no playRate and no check of the spans, and volume is
        // fixed at 1.0.
        int startTime = srcObj.getIntValue("startTime");
        int endTime = srcObj.getIntValue("endTime");
        int fromTime = srcObj.getIntValue("fromTime");
        int toTime = srcObj.getIntValue("toTime");
        JSONObject dstObj = new JSONObject();
        dstObj.put("materialId", srcObj.getString("materialId"));
        dstObj.put("format", format);
        dstObj.put("url", srcObj.getString("url"));
        dstObj.put("hide", false);

        dstObj.put("startTime", startTime);
        dstObj.put("endTime", endTime);
        dstObj.put("fromTime", fromTime);
        dstObj.put("toTime", toTime);
        // 时长
        dstObj.put("duration", srcObj.getIntValue("duration"));

        dstObj.put("id", String.valueOf(getIncreaseIndex()));

        // 音量默认1
        dstObj.put("volume", 1.0);

        return dstObj;
    }

    /**
     * 计算左上 右下 映射
     */
    public static JSONObject computeCropParam(JSONObject srcObj) {
        // Corner pixels divided by the zoom size give crop fractions from 0 to 1: left 100 with
        // zoomWidth 400 gives x0 0.25, and a zoom size of 0 gives an infinite or NaN fraction
        // rather than an exception.
        float left = srcObj.getFloatValue("leftCeilingX");
        float top = srcObj.getFloatValue("leftCeilingY");
        float right = srcObj.getFloatValue("rightFloorX");
        float bottom = srcObj.getFloatValue("rightFloorY");
        int zoomWidth = srcObj.getIntValue("zoomWidth");
        int zoomHeight = srcObj.getIntValue("zoomHeight");
        JSONObject cropObj = new JSONObject();
        cropObj.put("x0", left / zoomWidth);
        cropObj.put("x1", right / zoomWidth);
        cropObj.put("y0", top / zoomHeight);
        cropObj.put("y1", bottom / zoomHeight);
        return cropObj;
    }

    /**
     * parse cutParameter to crop param
     * cutParameter - 左上和右下点坐标(像素单位)
     */
    private static JSONObject srtCropParam(JSONObject srcObj) {
        // The pixel crop in cutParameter is divided by the object's own width and height.
        JSONObject dstObj = new JSONObject();
        float width = srcObj.getFloatValue("width");
        float height = srcObj.getFloatValue("height");
        // left、top、right、bottom
        if (srcObj.containsKey("needCut") && srcObj.getBoolean("needCut")) {
            dstObj.put("crop", computeCropParam(srcObj));
            dstObj.put("needCut", 1);
        } else {
            if (srcObj.containsKey("cutParameter")) {
                JSONArray cutParameter = srcObj.getJSONArray("cutParameter");
                float left = cutParameter.getFloatValue(0);
                float top = cutParameter.getFloatValue(1);
                float right = cutParameter.getFloatValue(2);
                float bottom = cutParameter.getFloatValue(3);
                JSONObject cropObj = new JSONObject();
                // Dividing by the object size turns pixels into fractions: [0, 0, 960, 540] on
                // 1920x1080 gives x1 0.5 and y1 0.5.
                cropObj.put("x0", left / width);
                cropObj.put("x1", right / width);
                cropObj.put("y0", top / height);
                cropObj.put("y1", bottom / height);
                dstObj.put("crop", cropObj);
                dstObj.put("needCut", 1);
            } else {
                JSONObject cropObj = new JSONObject();
                cropObj.put("x0", 0);
                cropObj.put("x1", 1);
                cropObj.put("y0", 0);
                cropObj.put("y1", 1);
                dstObj.put("needCut", 0);
                dstObj.put("crop", cropObj);
            }
        }

        // The transform is always the identity; callers read only the transform and crop keys from
        // the result, not needCut.
        JSONObject transform = new JSONObject();
        transform.put("rotate", Lists.newArrayList(0, 0, 0));
        transform.put("scale", Lists.newArrayList(1, 1, 1));
        transform.put("translate", Lists.newArrayList(0, 0, 0));
        dstObj.put("transform", transform);

        return dstObj;
    }

    /**
     * create effect
     */
    private static JSONObject createEffect(JSONArray childrenList, JSONObject tempEffect, JSONObject videoObject) {
        JSONObject dstObj = new JSONObject();

        // childrenList is a copy, so transitions are written onto the real video-track layers
        // found by matching id.
        JSONArray jsonArray = videoObject.getJSONArray(CHILDREN);

        // 图层两两组合
        JSONObject prevObj = null;
        boolean isHasEffect = false;
        // Walks consecutive images in start order; a pair gets a transition only when the earlier
        // one ends exactly where the later one starts, so gaps and overlaps are skipped.
        for (int i = 0; i < childrenList.size(); i++) {
            if (i == 0) {
                prevObj = childrenList.getJSONObject(i);
            } else {
                JSONObject curObj = childrenList.getJSONObject(i);
                // 判断图层时间中间是否有空隙
                float endTime = prevObj.getFloatValue("endTime");
                float startTime = curObj.getFloatValue("startTime");
                if (endTime == startTime) {
                    // Each touching pair takes a fresh effect id from the shared counter.
                    String index = String.valueOf(getIncreaseIndex());
                    dstObj.put("name", tempEffect.getString("name"));
                    dstObj.put("effectId", index);
                    dstObj.put("duration", tempEffect.getIntValue("duration"));
                    dstObj.put("func", tempEffect.getString("func"));
                    dstObj.put("layerList", Lists.newArrayList(prevObj.getString("id"), curObj.getString("id")));

                    // The window spans 500 ms on each side of the cut: a cut at 3000 gives 2500 to
                    // 3500.
                    float efStartTime = endTime - TRANSITION_TIME;
                    float efEndTime = endTime + TRANSITION_TIME;
                    for (int j = 0; j < jsonArray.size(); j++) {
                        // 确定转场效果，取节点两侧各0.5s，此段持续时间
                        if (Objects.equals(jsonArray.getJSONObject(j).getString("id"), prevObj.getString("id"))) {
                            efStartTime = endTime - TRANSITION_TIME;
                            efEndTime = endTime + TRANSITION_TIME;
                            dstObj.put("startTime", efStartTime);
                            dstObj.put("endTime", efEndTime);
                            // The earlier image receives transitionIn and the later one
                            // transitionOut; each is a parsed copy, so later changes to dstObj do
                            // not reach it.
                            jsonArray.getJSONObject(j).put("transitionIn", JSONObject.parseObject(dstObj.toString()));
                        }

                        if (Objects.equals(jsonArray.getJSONObject(j).getString("id"), curObj.getString("id"))) {
                            dstObj.put("startTime", efStartTime);
                            dstObj.put("endTime", efEndTime);
                            jsonArray.getJSONObject(j).put("transitionOut", JSONObject.parseObject(dstObj.toString()));
                        }
                    }
                    isHasEffect = true;
                }
                prevObj = curObj;
            }
        }

        // dstObj is reused for every pair, so the returned effect holds the last touching pair's
        // values; null means no pair touched.
        return isHasEffect ? JSONObject.parseObject(dstObj.toString()) : null;
    }


    /**
     * One planned bgm volume span attached to a video segment by markSplitBgm.
     */
    static class VideoBgmFadeObj {
        /**
         * The window the span's effect covers, such as the last fadeDurationMs of a segment for a
         * fade-out.
         */
        int fadeStartTime = 0;
        int fadeEndTime = 0;
        /**
         * Start and end levels for the span; markSplitBgm sets them, but its output stage writes
         * volume from the span type instead.
         */
        float fadeStartValue = 0;
        float fadeEndValue = 0;

        // 默认 origin
        String fadeType = "origin";

        /**
         * Set on a neighbour's fade span when the adjacent oral segment's own span is a decibel
         * drop.
         */
        boolean isFadeInDB = false;
        boolean isFadeOutDb = false;

        // 全局
        int startTime = 0;
        int endTime = 0;
    }

    /**
     * Per-video-segment planning state for bgm fades, built by createVideoBgmObject and consumed
     * by markSplitBgm.
     */
    static class VideoBgmObject {
        /**
         * True only for segments whose segmentType is OralSegment.
         */
        boolean isKeepOral = false;
        int startTime = 0;
        int endTime = 0;
        // -1 ，表示不处理
        int bgmLevel = -1;

        /**
         * Length of the fade-in and fade-out windows marked on non-oral neighbours.
         */
        int fadeDurationMs = 1000;
        /**
         * Copied from the clip layer id that createVideoFromVideoImage wrote back onto the
         * segment.
         */
        String id = "";

        /**
         * Spans in the order markSplitBgm added them; the output stage applies them in this order.
         */
        List<VideoBgmFadeObj> fadeList = new ArrayList<>();

        /**
         * Reports the first span's type, or "origin" when there is none.
         */
        String fadeType() {
            if(fadeList.size() == 0) {
                return "origin";
            }
            return fadeList.get(0).fadeType;
        }
    }

    /**
     * Sorts the caller's list in place by start time, then plans spans and emits one fade entry
     * per segment.
     */
    private static JSONArray markSplitBgm(List<VideoBgmObject> allVideoJsonArray) {
        List<VideoBgmObject> allVideoArray = allVideoJsonArray;
        allVideoArray.sort((o1, o2) -> {
            double res = o1.startTime - o2.startTime;
            if (res > 0) {
                return 1;
            }
            if (res < 0) {
                return -1;
            }
            return 0;
        });

        for(int i = 0; i < allVideoArray.size(); i++) {
            VideoBgmObject curVideoObj = allVideoArray.get(i);
            // Non-oral segments and oral segments with bgmLevel -1 get no span of their own.
            if(!curVideoObj.isKeepOral || curVideoObj.bgmLevel == -1) {
                continue;
            }

            // 当前的原声片段， 分为两种情况， 有bgm， 没有bgm， 作为一个fade的片段
            VideoBgmFadeObj curFadeObj = new VideoBgmFadeObj();
            curFadeObj.fadeStartTime = curVideoObj.startTime;
            curFadeObj.fadeEndTime = curVideoObj.endTime;
            // bgmLevel 1 or 2 mutes the music for the whole oral segment; any other level lowers
            // it by 10 dB instead.
            if(hasBgm(curVideoObj)) {
                curFadeObj.fadeType = FadeMode.MUTE.getType();
                curFadeObj.fadeStartValue = 0f;
                curFadeObj.fadeEndValue = 0f;
            } else {
                // db场景，降低音量
                curFadeObj.fadeType = FadeMode.DB_DOWN.getType();
                curFadeObj.fadeStartValue = -10;
                curFadeObj.fadeEndValue = -10;
            }
            curFadeObj.startTime = curVideoObj.startTime;
            curFadeObj.endTime = curVideoObj.endTime;
            curVideoObj.fadeList.add(curFadeObj);


            if(i >= 1) {
                VideoBgmObject preVideoObj = allVideoArray.get(i - 1);
                // 前一条如果是bgm， 需要设置bgm的淡出
                if(!preVideoObj.isKeepOral) {
                    VideoBgmFadeObj preFade = new VideoBgmFadeObj();
                    // 当前片段为降db
                    if(curVideoObj.fadeType().equals(FadeMode.DB_DOWN.getType())) {
                        preFade.isFadeOutDb = true;
                    }
                    preFade.fadeType = FadeMode.FADE_OUT.getType();
                    // The fade-out covers the last fadeDurationMs of the previous segment: a
                    // 0–5000 segment fades from 4000 to 5000.
                    preFade.fadeStartTime = preVideoObj.endTime - preVideoObj.fadeDurationMs;
                    preFade.fadeEndTime = preVideoObj.endTime;
                    preFade.fadeStartValue = 1;
                    preFade.fadeEndValue = 0;
                    preFade.startTime = preVideoObj.startTime;
                    preFade.endTime = preVideoObj.endTime;
                    preVideoObj.fadeList.add(preFade);
                }
            }

            if (i + 1 <= allVideoArray.size() - 1) {
                VideoBgmObject nextVideoObj = allVideoArray.get(i + 1);

                // 后一条口播的情况在处理该原声片段时处理
                if(!nextVideoObj.isKeepOral) {
                    VideoBgmFadeObj nextFade = new VideoBgmFadeObj();

                    // 当前片段为降db
                    if(curVideoObj.fadeType().equals(FadeMode.DB_DOWN.getType())) {
                        nextFade.isFadeInDB = true;
                    }
                    nextFade.fadeType = FadeMode.FADE_IN.getType();
                    nextFade.fadeStartTime = nextVideoObj.startTime;
                    // The fade-in covers the first fadeDurationMs of the next segment: an
                    // 8000–12000 segment fades in from 8000 to 9000.
                    nextFade.fadeEndTime = nextVideoObj.startTime + nextVideoObj.fadeDurationMs;
                    nextFade.fadeStartValue = 0;
                    nextFade.fadeEndValue = 1;
                    nextFade.startTime = nextVideoObj.startTime;
                    nextFade.endTime = nextVideoObj.endTime;
                    nextVideoObj.fadeList.add(nextFade);
                }
            }
        }


        // Emits one entry per segment in start order, with index counting up from 0.
        int fadeIndex = 0;
        JSONArray fadeList = new JSONArray();
        for(VideoBgmObject bgmObject : allVideoArray){

            // Segments with no spans, such as non-oral segments not next to a planned oral one,
            // become "origin" entries carrying their length.
            if(bgmObject.fadeList.size() == 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("bgmLevel", bgmObject.bgmLevel);
                jsonObject.put("index", fadeIndex ++);
                jsonObject.put("soundtrack", 0);
                jsonObject.put(FadeMode.ORIGIN.getType(), bgmObject.endTime-bgmObject.startTime);
                jsonObject.put("startTime", bgmObject.startTime);
                jsonObject.put("endTime", bgmObject.endTime);
                jsonObject.put("volume", 1.0);
                fadeList.add(JSONObject.parseObject(jsonObject.toString()));
                continue;
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("bgmLevel", bgmObject.bgmLevel);
            jsonObject.put("index", fadeIndex ++);
            // soundtrack 1 marks an oral segment's own entry.
            jsonObject.put("soundtrack", bgmObject.isKeepOral? 1 : 0);

            // Spans are applied in order to one object: later spans overwrite startTime, endTime
            // and volume while the type keys accumulate, so a segment between two oral ones ends
            // up with both fadeIn and fadeOut.
            for(VideoBgmFadeObj fadeObj: bgmObject.fadeList) {
                jsonObject.put("startTime", fadeObj.startTime);
                jsonObject.put("endTime", fadeObj.endTime);
                if (Objects.equals(fadeObj.fadeType, FadeMode.FADE_IN.getType())) {
                    // Fade lengths are written as a fixed 1000, not taken from fadeDurationMs.
                    jsonObject.put(FadeMode.FADE_IN.getType(), 1000);
                    jsonObject.put("volume", 1.0);
                } else if (Objects.equals(fadeObj.fadeType, FadeMode.FADE_OUT.getType())) {
                    jsonObject.put(FadeMode.FADE_OUT.getType(), 1000);
                    jsonObject.put("volume", 1.0);
                } else if (Objects.equals(fadeObj.fadeType, FadeMode.MUTE.getType())) {
                    jsonObject.put(FadeMode.MUTE.getType(), fadeObj.endTime - fadeObj.startTime);
                    jsonObject.put("volume", 0.0);
                } else if (Objects.equals(fadeObj.fadeType, FadeMode.DB_DOWN.getType())) {
                    jsonObject.put(FadeMode.DB_DOWN.getType(), fadeObj.endTime - fadeObj.startTime);
                    // 10^-0.5 ≈ 0.316 is the linear gain for -10 dB, matching the -10 set on the
                    // span.
                    double v = Math.pow(10, -0.5);
                    jsonObject.put("volume", v);
                } else {
                    jsonObject.put("volume", 1.0);
                }
            }
            fadeList.add(JSONObject.parseObject(jsonObject.toString()));
        }

        return fadeList;
    }

    private static JSONObject markBgmFade(JSONArray bgmArray) {
        JSONObject fadeObject = new JSONObject();
        if(bgmArray.size() == 0) {
            return fadeObject;
        }

        JSONObject jsonObject = bgmArray.getJSONObject(0);

        int startTime = jsonObject.getIntValue("rawAudioStart");
        int endTime = jsonObject.getIntValue("rawAudioEnd");
        fadeObject.put("bgmLevel", -1);
        fadeObject.put("index", layerIndex ++);
        fadeObject.put("soundtrack", 0);
        fadeObject.put("startTime", startTime);
        fadeObject.put("endTime", endTime);
        fadeObject.put(FadeMode.FADE_OUT.getType(), 1000);
        fadeObject.put("volume", 1.0);
        return fadeObject;
    }

    private static JSONArray markSrcSplitBgm(List<VideoBgmObject> allVideoJsonArray) {
        List<VideoBgmObject> allVideoArray = allVideoJsonArray;
        allVideoArray.sort((o1, o2) -> {
            double res = o1.startTime - o2.startTime;
            if (res > 0) {
                return 1;
            }
            if (res < 0) {
                return -1;
            }
            return 0;
        });

        for(int i = 0; i < allVideoArray.size(); i++) {
            VideoBgmObject curVideoObj = allVideoArray.get(i);

            // 每个片段都作为一个原声fade的片段
            VideoBgmFadeObj curFadeObj = new VideoBgmFadeObj();
            curFadeObj.fadeStartTime = curVideoObj.startTime;
            curFadeObj.fadeEndTime = curVideoObj.endTime;
            curFadeObj.fadeType = FadeMode.ORIGIN.getType();
            curFadeObj.fadeStartValue = 0f;
            curFadeObj.fadeEndValue = 0f;
            curFadeObj.startTime = curVideoObj.startTime;
            curFadeObj.endTime = curVideoObj.endTime;
            curVideoObj.fadeList.add(curFadeObj);
        }


        int index = 0;
        JSONArray fadeList = new JSONArray();
        for(VideoBgmObject bgmObject : allVideoArray){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("bgmLevel", bgmObject.bgmLevel);
            jsonObject.put("index", index ++);
            jsonObject.put("soundtrack", 0);
            jsonObject.put(FadeMode.ORIGIN.getType(), bgmObject.endTime-bgmObject.startTime);
            jsonObject.put("startTime", bgmObject.startTime);
            jsonObject.put("endTime", bgmObject.endTime);
            jsonObject.put("volume", 1.0);
            fadeList.add(JSONObject.parseObject(jsonObject.toString()));

        }

        return fadeList;
    }

    /**
     * Emitted by ordinal, so the order of the constants is part of the output: NoneValue 0, Scale
     * 1, Repeat 2, RepeatInverted 3.
     */
    enum RepeatMode {
        NoneValue,
        Scale,
        Repeat,
        RepeatInverted

    }

    /**
     * Each type string serves both as a span's fadeType and as the key written into the fade
     * entry.
     */
    enum FadeMode {
        ORIGIN("origin"),
        FADE_IN("fadeIn"),
        FADE_OUT("fadeOut"),
        DB_DOWN("dbDown"),
        MUTE("mute");

        private String type = "origin";

        FadeMode(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * True as soon as one oral segment has a bgmLevel other than -1; non-oral segments always keep
     * -1.
     */
    private static boolean needProcBgm(List<VideoBgmObject> videoJsonArray) {
        boolean isHit = false;
        for(VideoBgmObject curVideoObj:videoJsonArray) {
            if(curVideoObj.isKeepOral && curVideoObj.bgmLevel != -1) {
                isHit = true;
                break;
            }
        }
        return isHit;
    }

    /**
     * Levels 1 and 2 are the ones that lead to a mute span in markSplitBgm.
     */
    private static boolean hasBgm(VideoBgmObject jsonObject) {
        int bgmLevel = jsonObject.bgmLevel;
        return bgmLevel == 1 || bgmLevel == 2;
    }

    /**
     * segmentType, startTime and endTime are required here: a missing segmentType fails on equals
     * and a missing time fails on unboxing.
     */
    private static VideoBgmObject createVideoBgmObject(JSONObject srcObj) {
        VideoBgmObject bgmObject = new VideoBgmObject();
        bgmObject.id = srcObj.getString("id");
        bgmObject.isKeepOral = srcObj.getString("segmentType").equals("OralSegment");
        bgmObject.startTime = srcObj.getInteger("startTime");
        bgmObject.endTime = srcObj.getInteger("endTime");
        // bgmLevel is read only for oral segments; a missing or null value defaults to 1.
        if(bgmObject.isKeepOral) {
            if(srcObj.containsKey("bgmLevel") && null != srcObj.get("bgmLevel")) {
                bgmObject.bgmLevel = srcObj.getInteger("bgmLevel");
            }else {
                bgmObject.bgmLevel = 1;
            }
        }
        return bgmObject;
    }


    // =================== util method =======================================
    private static JSONArray getEnglishFromStringAndSort(String srcText) {
        // 不包含中文情况，直接不进行切割
        if(!isContainChinese(srcText)){
            JSONObject object = new JSONObject();
            object.put("text", srcText);
            object.put(FONT_CLASSIFY_KEY, FONT_ENGLISH);
            object.put("start", 0);
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(object);
            return jsonArray;
        }

        JSONArray jsonEnglishArray = new JSONArray();
        // Every non-letter is replaced by the placeholder, so splitting leaves the maximal
        // Latin-letter runs.
        String s1 = srcText.replaceAll("[^a-zA-Z]",SPLIT_KEY_WORD);
        String[] englistList = s1.split(SPLIT_KEY_WORD);
        List<Integer> indexList = new ArrayList<>();
        for (String s : englistList) {
            if (!s.isEmpty()) {
                JSONObject object = new JSONObject();
                object.put("text", s);
                object.put(FONT_CLASSIFY_KEY, FONT_ENGLISH);
                int index = srcText.indexOf(s);
                // A repeated letter run retries the search past each recorded offset and keeps the
                // last unused hit; in "ab中ab" the second "ab" gets start 3.
                if (indexList.contains(index)) {
                    for (Integer integer : indexList) {
                        index = srcText.indexOf(s, integer + 1);
                        if (!indexList.contains(index)) {
                            object.put("start", index);
                        }
                    }
                } else {
                    object.put("start", index);
                }
                indexList.add(index);
                jsonEnglishArray.add(object);
            }
        }

        // 剩下的中文
        String newStr = srcText;
        for (int i = 0; i < jsonEnglishArray.size(); i++) {
            JSONObject object = jsonEnglishArray.getJSONObject(i);
            String word = object.getString("text");
            newStr = newStr.replaceAll(word, SPLIT_KEY_WORD);
        }
        String[] chineseList = newStr.split(SPLIT_KEY_WORD);
        indexList = new ArrayList<>();
        for (String s : chineseList) {
            if (!s.isEmpty()) {
                JSONObject object = new JSONObject();
                object.put("text", s);
                // 纯空格片段使用英文字体
                if(s.replace(" ","").isEmpty()){
                    object.put(FONT_CLASSIFY_KEY, FONT_ENGLISH);
                }else {
                    object.put(FONT_CLASSIFY_KEY, FONT_NORMAL);
                }
                int index = srcText.indexOf(s);
                if (indexList.contains(index)) {
                    for (Integer integer : indexList) {
                        index = srcText.indexOf(s, integer + 1);
                        if (!indexList.contains(index)) {
                            object.put("start", index);
                        }
                    }
                } else {
                    object.put("start", index);
                }
                indexList.add(index);
                jsonEnglishArray.add(object);
            }
        }

        // 以start 排序
        List<JSONObject> list = JSONArray.parseArray(jsonEnglishArray.toJSONString(), JSONObject.class);
        list.sort((o1, o2) -> {
            double res = Double.parseDouble(o1.get("start").toString()) - Double.parseDouble(o2.get("start").toString());
            if (res > 0) {
                return 1;
            }
            if (res < 0) {
                return -1;
            }
            return 0;
        });
        return JSONArray.parseArray(list.toString());
    }

    private static boolean isContainChinese(String str) {
        // Matches the CJK Unified Ideographs range U+4E00 to U+9FA5, so CJK punctuation alone does
        // not count as Chinese.
        Pattern p = Pattern.compile("[\u4E00-\u9FA5]");
        Matcher m = p.matcher(str);
        if (m.find()) {
            return true;
        }
        return false;
    }

    /**
     * Returns [dstWidth/srcWidth, dstHeight/srcHeight]; 720x1280 to 1080x1920 gives [1.5, 1.5].
     */
    private static List<Float> getWidthHeightScale(float srcWidth, float srcHeight, float dstWidth, float dstHeight) {
        float wRatio = dstWidth / srcWidth;
        float hRation = dstHeight / srcHeight;
        return Lists.newArrayList(wRatio, hRation);
    }

    private static String genOssUrl(String videoUniqueId) {
        String[] listStr = videoUniqueId.split("_");
        String timeIntervalStr = listStr[listStr.length -1];
        Long timeStamp = Long.valueOf(timeIntervalStr);
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd" );
        String dateStr = sdf.format(new Date(timeStamp));
        dateStr = dateStr.replaceAll("-","_");
        return "https://oss-bucket.example/PROD/cmp2_video_protocol_recommend/" + dateStr + "/"+ videoUniqueId;
    }
}
