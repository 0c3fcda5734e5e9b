/*
 * Builds the JSON editing protocol for a generated video from seven JSON-string inputs: canvas
 * info, spoken entries with their subtitles, video and picture segments, background music,
 * transitions, overlay pictures and filters. VideoProtocolConvert is the entry point. It creates
 * empty track objects, hands each input entry to a private create method that turns it into one
 * layer (or several, for subtitles), and then appends the non-empty tracks in a fixed order. Every
 * track and layer takes its id from the static counters trackIndex and layerIndex, which the entry
 * method resets and guards by being synchronized. Transitions are worked out only after all
 * picture layers exist, and they are written as transitionIn and transitionOut onto the
 * video-track layers whose ids match.
 */
package com.garridor.algorithm.portal.operator.aiVideoStudio;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 转场、以及字体字号
 */
public class EditableProtocolConvertAIVideoStudio {
    // 正常字体分类
    private static final String FONT_NORMAL = "NORMAL";
    // 关键字字体分类
    private static final String FONT_KEYWORD = "KEYWORD";
    // 英文字体分类
    private static final String FONT_ENGLISH = "ENGLISH";

    /**
     * Placeholder that keywords and English runs are replaced with before the text is split on it,
     * so a subtitle that already contains "<>" is split there as well. String.split reads it as a
     * regex, and neither character is special there.
     */
    private static final String SPLIT_KEY_WORD = "<>";
    // 字体分类的key
    private static final String FONT_CLASSIFY_KEY = "fontClassify";
    // 视频轨道
    private static final String VIDEO_TRACK = "video";
    // 口播音频轨道
    private static final String ORAL_AUDIO_TRACK = "oralAudio";
    // bgm轨道
    private static final String BGM_AUDIO_TRACK = "bgmAudio";
    // 文本轨道
    private static final String TEXT_TRACK = "text";
    // 字幕轨道
    private static final String SUBTITLE_TRACK = "subtitle";
    // 照片轨道
    private static final String PHOTO_TRACK = "photo";
    // 效果轨道
    private static final String EFFECT_TRACK = "effect";
    // 滤镜轨道
    private static final String FILTER_TRACK = "filter";
    private static final String SOUNF_EFFECT_TRACK = "soundAudio";

    /**
     * Compared case-sensitively with each segment's "format" field in VideoProtocolConvert. A
     * segment whose format is neither of these two values falls through both branches and gets no
     * layer at all.
     */
    private static final String FORMAT_VIDEO = "Video";
    private static final String FORMAT_PICTURE = "Picture";

    /**
     * Key under which every track object keeps its JSONArray of layers. The loops in
     * VideoProtocolConvert add to it, and the final size checks read it to decide which tracks are
     * emitted.
     */
    private static final String CHILDREN = "children";

    //默认转场动画时长
    private static final float TRANSITION_TIME = 500;

    /**
     * Layers store ordinal() rather than the name, so the declaration order is part of the output:
     * NoneValue 0, Scale 1, Repeat 2, RepeatInverted 3. Reordering these constants or inserting
     * one changes the repeatMode that subtitle layers carry.
     */
    static enum RepeatMode {
        NoneValue, Scale /*拉伸*/, Repeat /*平铺*/, RepeatInverted /*镜像平铺*/;
    }

    /**
     * Written as scaleMode on every video, image and png layer, unless a digital-human source or a
     * filter uniform supplies its own value.
     */
    private static final int SCALE_MODE_DEFAULT = 4;

    /**
     * Shared across the whole class: every layer and every transition takes the next value as its
     * id. Ids are therefore unique only within one VideoProtocolConvert call, which resets both
     * counters to 0.
     */
    private static int layerIndex = 0;
    /**
     * Separate counter for track ids, so track ids and layer ids can hold the same values. For
     * example, the oral audio track and the first subtitle layer both get "0".
     */
    private static int trackIndex = 0;

    /**
     * Post-increment returns the current value and then advances, so the first layer of a call
     * gets 0 and the next one gets 1.
     */
    private static int getIncreaseIndex() {
        return layerIndex++;
    }

    private static int getTrackIncreaseIndex() {
        return trackIndex++;
    }

    /**
     * Stamps a track header. Each call uses up one track id, even when the track later stays empty
     * and is left out of the output.
     */
    private static void addTrackInfo(JSONObject jsonObject, String TrackId, boolean isHide) {
        jsonObject.put("trackType", TrackId);
        jsonObject.put("trackId", String.valueOf(getTrackIncreaseIndex()));
        jsonObject.put("hide", isHide);
    }

    /**
     * Declared synchronized because the id counters are static. Without it, two concurrent calls
     * would interleave their increments, and one call could reset the counters in the middle of
     * the other. Every list argument must be JSON array text ("[]" when there are none), and
     * baseInfo must be a JSON object, because each parsed result is used directly.
     */
    public static synchronized String VideoProtocolConvert(String baseInfo,
                                              String oralSubtitleList,
                                              String videoImageSegmentList,
                                              String bgmList,
                                              String effectStringList,
                                              String pictureList,
                                              String filterList) {
        // 数据清理
        layerIndex = 0;
        trackIndex = 0;
        // The top-level object carries the whole baseInfo under basicInfo, plus fields copied out
        // of it. videoUniqueId and ossUrl come from baseInfo's videoUniqueId and ossPath.
        JSONObject jsonObject = new JSONObject();
        JSONObject baseInfoJson = JSONObject.parseObject(baseInfo);
        jsonObject.put("basicInfo", baseInfoJson);
        // width, height and duration are copied to the top level as ints. getIntValue yields 0 for
        // a missing key, so a baseInfo without them gives a 0-sized canvas rather than an error.
        jsonObject.put("width", baseInfoJson.getIntValue("width"));
        jsonObject.put("height", baseInfoJson.getIntValue("height"));
        jsonObject.put("duration", baseInfoJson.getIntValue("duration"));
        // The frame rate and both version fields are constants. Any fps inside baseInfo is not
        // read here, although it still travels inside basicInfo.
        jsonObject.put("fps", 25);
        jsonObject.put("version", "2.0.0");
        jsonObject.put("minorVersion", "2");
        jsonObject.put("videoUniqueId", baseInfoJson.getString("videoUniqueId"));
        jsonObject.put("ossUrl", baseInfoJson.getString("ossPath"));

        // Tracks are created in this order, so the trackIds run: oralAudio 0, bgmAudio 1, video 2,
        // digital-human video 3, text 4, subtitle 5, photo 6, the second photo track 7 and effect
        // 8. The output order chosen at the end differs from this numbering.
        JSONObject audioObject = new JSONObject();
        addTrackInfo(audioObject, ORAL_AUDIO_TRACK, false);
        audioObject.put(CHILDREN, new JSONArray());

        JSONObject bgmObject = new JSONObject();
        addTrackInfo(bgmObject, BGM_AUDIO_TRACK, false);
        bgmObject.put(CHILDREN, new JSONArray());

        JSONArray jsonArray = new JSONArray();

        JSONObject videoObject = new JSONObject();
        addTrackInfo(videoObject, VIDEO_TRACK, false);
        videoObject.put(CHILDREN, new JSONArray());

        // 数字人轨道
        JSONObject humanVideoObject = new JSONObject();
        // Uses the same trackType "video" as the main video track. The two are told apart only by
        // trackId and by which layers they hold.
        addTrackInfo(humanVideoObject, VIDEO_TRACK, false);
        humanVideoObject.put(CHILDREN, new JSONArray());


        JSONObject textObject = new JSONObject();
        addTrackInfo(textObject, TEXT_TRACK, false);
        textObject.put(CHILDREN, new JSONArray());

        JSONObject subtitleObject = new JSONObject();
        addTrackInfo(subtitleObject, SUBTITLE_TRACK, false);
        subtitleObject.put(CHILDREN, new JSONArray());

        JSONObject photoObject = new JSONObject();
        addTrackInfo(photoObject, PHOTO_TRACK, false);
        photoObject.put(CHILDREN, new JSONArray());

        JSONObject pngObject = new JSONObject();
        addTrackInfo(pngObject, PHOTO_TRACK, false);
        pngObject.put(CHILDREN, new JSONArray());

        JSONObject effectObject = new JSONObject();
        addTrackInfo(effectObject, EFFECT_TRACK, false);
        effectObject.put(CHILDREN, new JSONArray());


        JSONArray oralSubtitleArray = JSONArray.parseArray(oralSubtitleList);

        // Each spoken entry yields its subtitle layers first and then one audio layer, so layer
        // ids interleave entry by entry. In main's data, the first entry's two subtitles get ids 0
        // and 1 and its audio gets 2. An entry with no "subtitles" key still contributes its audio
        // layer.
        for (int i = 0; i < oralSubtitleArray.size(); i++) {
            JSONObject srcObj = oralSubtitleArray.getJSONObject(i);
            // The canvas size decides the subtitle position and the default font size inside
            // createTextPAGFromOralSubtitle. The format argument becomes the format field of each
            // subtitle layer.
            JSONArray dstText = createTextPAGFromOralSubtitle(srcObj, SUBTITLE_TRACK, baseInfoJson.getIntValue("width"), baseInfoJson.getIntValue("height"));
            for (int j = 0; j < dstText.size(); j++) {
                subtitleObject.getJSONArray(CHILDREN).add(dstText.getJSONObject(j));
            }

            JSONObject dstAudio = createAudioFromOralSubtitle(srcObj, "oral");
            audioObject.getJSONArray(CHILDREN).add(dstAudio);
        }

        JSONArray videoImageSegmentArray = JSONArray.parseArray(videoImageSegmentList);

        JSONArray imageArray = new JSONArray();

        List<VideoBgmObject> videoBgmList = new ArrayList<>();

        // Video segments go either to the digital-human track or to the main video track. Pictures
        // always go to the main video track and are also collected in imageArray, and those are
        // the only layers that transitions are computed between. imageArray holds the same
        // JSONObject instances as the video track, so anything later written onto the track's
        // layers is visible through it too.
        for (int i = 0; i < videoImageSegmentArray.size(); i++) {
            JSONObject srcObj = videoImageSegmentArray.getJSONObject(i);
            String format = srcObj.getString("format");
            if (Objects.equals(format, FORMAT_VIDEO)) {
                JSONObject dstVideo = createVideoFromVideoImage(srcObj, VIDEO_TRACK, filterList);
                // isDigitalHuman is present on the layer only when the source carried it, hence
                // the containsKey guard before reading the Boolean.
                if (dstVideo.containsKey("isDigitalHuman") && dstVideo.getBoolean("isDigitalHuman")) {
                    humanVideoObject.getJSONArray(CHILDREN).add(dstVideo);
                } else {
                    videoObject.getJSONArray(CHILDREN).add(dstVideo);
                    // Only non-digital-human video segments get a VideoBgmObject; pictures and
                    // digital-human segments get none.
                    videoBgmList.add(createVideoBgmObject(srcObj));
                }

            } else if (Objects.equals(format, FORMAT_PICTURE)) {
                // Pictures get the format "image", which is the only format that
                // createVideoFromVideoImage attaches matching filters to.
                JSONObject dstVideo = createVideoFromVideoImage(srcObj, "image", filterList);
                videoObject.getJSONArray(CHILDREN).add(dstVideo);
                imageArray.add(dstVideo);
            }
        }

        JSONArray bgmArray = JSONArray.parseArray(bgmList);

        // A single fade array shared by every bgm layer. createAudioFromBgm puts this same
        // instance under each layer's "fade" key, so anything added to it shows up on all of them.
        JSONArray bgmFadeList = new JSONArray();

        // Bgm layer ids come after every subtitle, audio, video and picture id, because this loop
        // runs after those loops. In main's data the one bgm layer gets id 22.
        for (int i = 0; i < bgmArray.size(); i++) {
            JSONObject srcObj = bgmArray.getJSONObject(i);
            JSONObject dstAudio = createAudioFromBgm(srcObj, "bgm", bgmFadeList);
            JSONArray bgmChildrenList = bgmObject.getJSONArray(CHILDREN);
            bgmChildrenList.add(dstAudio);
        }

        // 效果转场的处理
        List<JSONObject> list = JSONArray.parseArray(imageArray.toJSONString(), JSONObject.class);
        // Sorts a detached copy of the picture layers by startTime so that createEffect can
        // compare neighbours. The copy is made by serializing imageArray and parsing it back, so
        // sorting leaves the track order untouched. List.sort is stable, so layers with equal
        // startTime keep their input order.
        list.sort((a, b) -> {
            double diff = Double.parseDouble(a.get("startTime").toString()) - Double.parseDouble(b.get("startTime").toString());
            if (diff > 0) {
                return 1;
            } else if (diff < 0) {
                return -1;
            }
            return 0;
        });

        // Each element of effectStringList describes one transition. Its name, duration and func
        // are copied onto every abutting pair of picture layers.
        JSONArray effectArray = JSONArray.parseArray(effectStringList);
        for (int i = 0; i < effectArray.size(); i++) {
            // Each effect gets its own freshly parsed copy of the sorted list but the live
            // videoObject, so its transitionIn and transitionOut writes land on the real layers.
            // All effects match the same pairs, so each effect overwrites the keys written by the
            // one before, and the last effect in the list wins. A null return, meaning no abutting
            // pair, adds nothing.
            JSONObject effectObj = createEffect(JSONArray.parseArray(list.toString()), effectArray.getJSONObject(i), videoObject);
            if (effectObj != null) {
                effectObject.getJSONArray(CHILDREN).add(effectObj);
            }
        }

        // 图片轨道处理
        JSONArray pictureArray = JSONArray.parseArray(pictureList);
        // Each overlay picture is placed on the canvas size read from baseInfo. Its layer goes to
        // photoObject, the first of the two photo tracks.
        for (int i = 0; i < pictureArray.size(); i++) {
            int canvasW = baseInfoJson.getIntValue("width");
            int canvasH = baseInfoJson.getIntValue("height");
            JSONObject pngObj = createPngFromPicture(pictureArray.getJSONObject(i), canvasW, canvasH);
            photoObject.getJSONArray(CHILDREN).add(pngObj);
        }

        // bgm轨道输入
        if (bgmObject.getJSONArray(CHILDREN).size() != 0) {
            jsonArray.add(bgmObject);
        }

        // 口播输入
        if (audioObject.getJSONArray(CHILDREN).size() != 0) {
            jsonArray.add(audioObject);
        }

        // 视频轨道输入
        if (videoObject.getJSONArray(CHILDREN).size() != 0) {
            jsonArray.add(videoObject);
        }

        // 数字人轨道输入
        if (humanVideoObject.getJSONArray(CHILDREN).size() != 0) {
            jsonArray.add(humanVideoObject);
        }

        if (textObject.getJSONArray(CHILDREN).size() != 0) {
            jsonArray.add(textObject);
        }

        if (subtitleObject.getJSONArray(CHILDREN).size() != 0) {
            jsonArray.add(subtitleObject);
        }

        if (photoObject.getJSONArray(CHILDREN).size() != 0) {
            jsonArray.add(photoObject);
        }

        jsonObject.put("tracks", jsonArray);

        // The JSON text is the only output. The static counters keep their final values until the
        // next call resets them.
        return jsonObject.toString();
    }

    /**
     * 口播字幕转 文本PAG图层
     *
     * @param srcObj   口播字幕
     * @param dstWidth 画布宽
     * @param dstHight 画布高
     */
    private static JSONArray createTextPAGFromOralSubtitle(JSONObject srcObj, String format, int dstWidth, int dstHight) {
        // Returns one layer per element of "subtitles". Size, url, material id, font and crop come
        // from the enclosing spoken entry and are the same for all of its subtitles; text and
        // timing come from each subtitle itself.
        JSONArray jsonTextArray = new JSONArray();
        String relativeOralId = srcObj.getString("relativeOralId");

        float width = srcObj.getFloatValue("width");
        float height = srcObj.getFloatValue("height");

        String pagUrl = srcObj.getString("pagUrl");
        String materialId = srcObj.getString("pagMaterialId");
        JSONObject fontInfo = srcObj.getJSONObject("fontInfo");

        // A missing "subtitles" key means no subtitle layers for this entry. An empty array also
        // yields none, because the loop never runs.
        if (!srcObj.containsKey("subtitles")) {
            return jsonTextArray;
        } else {
            JSONArray subtitle_s = srcObj.getJSONArray("subtitles");
            for (int i = 0; i < subtitle_s.size(); i++) {
                JSONObject dstObj = new JSONObject();

                dstObj.put("transition", "");
                dstObj.put("hide", false);

                // Scale factors relative to a 720x1280 reference canvas; only the 9:16 branch uses
                // them. For a 1080x1920 canvas both factors are 1.5, so the position becomes (540,
                // 1350).
                List<Float> strt = getWidthHeightScale(720, 1280, dstWidth, dstHight);
                float sx = strt.get(0);
                float sy = strt.get(1);
                float fontSize = 40f;
                // The branch is picked by exact float equality of the canvas aspect ratio, so only
                // exact ratios match. A 750x1000 canvas gives 0.75 and the position (375, 710)
                // with the default font size 40; a 1000x1000 canvas gives 1 and (400, 600). A
                // canvas that matches none of the ratios is marked isSubtitle 0 and gets no
                // position key.
                if (((float) dstWidth / (float) dstHight) == (float) 1) {
                    fontSize = 40f;
                    dstObj.put("isSubtitle", 1);
                    dstObj.put("position", Lists.newArrayList(400, 600));
                } else if (((float) dstWidth / (float) dstHight) == (float) 0.75) {
                    dstObj.put("isSubtitle", 1);
                    dstObj.put("position", Lists.newArrayList(375, 710));
                } else if (((float) dstWidth / (float) dstHight) == (float) 0.5625) {
                    fontSize = 44f;
                    dstObj.put("isSubtitle", 1);
                    dstObj.put("position", Lists.newArrayList((int) (360f * sx), (int) (900f * sy)));
                } else if (((float) dstHight / (float) dstWidth) == (float) 1.5) {
                    dstObj.put("isSubtitle", 1);
                    dstObj.put("position", Lists.newArrayList(400, 800));
                } else if (((float) dstHight / (float) dstWidth) == (float) 0.5625) {
                    dstObj.put("isSubtitle", 1);
                    if (dstWidth == 1280 && dstHight == 720) {
                        dstObj.put("position", Lists.newArrayList(640, 650));
                    } else if (dstWidth == 1920 && dstHight == 1080) {
                        dstObj.put("position", Lists.newArrayList(960, 975));
                    }
                } else {
                    dstObj.put("isSubtitle", 0);
                }

                JSONObject srcText = subtitle_s.getJSONObject(i);

                // Takes the next layer id. The entry's audio layer gets its id only after all of
                // its subtitles have taken theirs.
                dstObj.put("id", String.valueOf(getIncreaseIndex()));
                // Tab, carriage return and newline are removed outright, not turned into spaces.
                // Each subtitle must carry a "subtitle" string, since this line works on it
                // directly.
                String subtitle_txt = srcText.getString("subtitle").replaceAll("\t|\r|\n", "");

                int startTime = srcText.getIntValue("start_time");
                int endTime = srcText.getIntValue("end_time");

                // startTime and endTime place the layer on the timeline, while fromTime 0 and a
                // toTime equal to the length make the whole text play once. For example, 0 to 1460
                // gives a toTime and duration of 1460.
                dstObj.put("startTime", startTime);
                dstObj.put("endTime", endTime);
                dstObj.put("fromTime", 0);
                dstObj.put("toTime", (endTime - startTime));
                dstObj.put("duration", (endTime - startTime));

                dstObj.put("relativeOralId", relativeOralId);

                dstObj.put("format", format);
                dstObj.put("width", width);
                dstObj.put("height", height);

                dstObj.put("url", pagUrl);
                dstObj.put("alpha", 1);

                dstObj.put("playRate", 1.00d);

                if (srcObj.containsKey("referId")) {
                    dstObj.put("referId", srcObj.getString("referId"));
                }

                dstObj.put("materialId", materialId);

                dstObj.put("scaleMode", 0);
                // The crop is computed from the spoken entry's width, height and cut settings, so
                // all subtitles of one entry share the same crop. Only transform and crop are
                // taken from the result.
                JSONObject transform = srtCropParam(srcObj);
                dstObj.put("transform", transform.getJSONObject("transform"));
                dstObj.put("crop", transform.getJSONObject("crop"));
                dstObj.put("repeatMode", RepeatMode.Repeat.ordinal());

                // The text and the defaults are put on a clone rather than on fontInfo, which all
                // subtitles of this entry share. A missing fontInfo makes this line throw, so
                // every entry with subtitles must carry one.
                JSONObject fontobject = fontInfo.clone();
                fontobject.put("text", subtitle_txt);
                // A stroke width of 6 is filled in only when fontInfo has none of its own.
                if (!fontobject.containsKey("strokeWidth")) {
                    fontobject.put("strokeWidth", 6);
                }

                // The font size chosen above is used only when fontInfo has none. In that case it
                // is also copied onto the layer as fontSize; otherwise the layer has no top-level
                // fontSize key.
                if (!fontobject.containsKey("fontSize")) {
                    fontobject.put("fontSize", fontSize);
                    dstObj.put("fontSize", fontSize);
                }

                dstObj.put("texts", Lists.newArrayList(fontobject));
                dstObj.put("text", subtitle_txt);
                // Adds a serialized-and-reparsed form of dstObj, so the Guava lists used for
                // position and texts arrive as JSONArrays, like the rest of the parsed data.
                jsonTextArray.add(JSONObject.parseObject(dstObj.toJSONString()));
            }

        }
        return jsonTextArray;
    }

    /**
     * 没有关键词字幕字体大小分类
     *
     * @param srcText 字幕
     * @return 字幕拆分
     */
    private static JSONArray splitNoKeyWordText(String srcText) {
        // Splits text that has no keywords into English and other pieces through
        // getEnglishFromStringAndSort, then relabels each piece. None is marked as a keyword, and
        // anything not classed ENGLISH becomes NORMAL.
        JSONArray engList = getEnglishFromStringAndSort(srcText);
        JSONArray dstList = new JSONArray();
        List<Integer> indexList = new ArrayList<>();
        for (int i = 0; i < engList.size(); i++) {
            JSONObject object = engList.getJSONObject(i);
            String oneWord = object.getString("text");
            String fontClassify = object.getString(FONT_CLASSIFY_KEY);
            boolean isEN = Objects.equals(fontClassify, FONT_ENGLISH);

            JSONObject textObj = new JSONObject();
            textObj.put("text", oneWord);
            textObj.put(FONT_CLASSIFY_KEY, isEN ? FONT_ENGLISH : FONT_NORMAL);
            textObj.put("isKeyword", false);
            // start is the first position of the piece in the full text. When an earlier piece
            // already recorded that position, the text is searched again after each recorded
            // position.
            int index = srcText.indexOf(oneWord);
            if (indexList.contains(index)) {
                Iterator<Integer> iterator = indexList.iterator();
                while (iterator.hasNext()) {
                    Integer integer = iterator.next();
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
        // Returns a reparsed copy in the order produced by getEnglishFromStringAndSort, which is
        // already sorted by start.
        return JSONArray.parseArray(dstList.toString());
    }

    /**
     * 把关键字字幕进行拆分并进行分类
     *
     * @param subtitleJSON 字幕json
     * @return 字幕json如果分割、如果有关键词则进行拆分
     */
    private static JSONArray splitKeyWordText(JSONObject subtitleJSON) {
        // Returns an empty array when there are no keywords. A caller then gets no pieces at all
        // rather than the unsplit subtitle.
        if (!subtitleJSON.containsKey("keywords")) {
            return new JSONArray();
        }
        JSONArray keywordList = subtitleJSON.getJSONArray("keywords");
        if (keywordList == null || keywordList.size() == 0) {
            return new JSONArray();
        }
        String srcText = subtitleJSON.getString("subtitle");
        String newText = subtitleJSON.getString("subtitle");

        for (int i = 0; i < keywordList.size(); i++) {
            JSONObject object = keywordList.getJSONObject(i);
            String word = object.getString("word");
            // 关键词按字面替换，不作为正则
            newText = newText.replace(word, SPLIT_KEY_WORD);
        }

        // Worked case: the subtitle "超级好用" with keyword "好用" becomes "超级<>", which leaves one
        // non-keyword piece, "超级", at start 0. The keyword is then added at start 2, and the final
        // sort yields 超级 (NORMAL) followed by 好用 (KEYWORD).
        JSONArray dstList = new JSONArray();
        String[] noKeyStrList = newText.split(SPLIT_KEY_WORD);
        List<Integer> indexList = new ArrayList<>();
        // Non-keyword pieces are further split into English and other runs. Each run's start is
        // looked up in the full original subtitle, not in the piece, so these positions share one
        // coordinate system with the keyword positions.
        for (String noKeyStr : noKeyStrList) {
            if (!noKeyStr.isEmpty()) {
                JSONArray engList = getEnglishFromStringAndSort(noKeyStr);
                for (int i = 0; i < engList.size(); i++) {
                    JSONObject jsonObject = engList.getJSONObject(i);
                    JSONObject dstObj = new JSONObject();
                    String oneWord = jsonObject.getString("text");
                    dstObj.put("text", oneWord);
                    dstObj.put("isKeyword", false);
                    boolean hasEnglish = oneWord.matches(".*[a-zA-z].*") ? true : false;
                    dstObj.put(FONT_CLASSIFY_KEY, hasEnglish ? FONT_ENGLISH : FONT_NORMAL);
                    int index = srcText.indexOf(oneWord);
                    if (indexList.contains(index)) {
                        Iterator<Integer> iterator = indexList.iterator();
                        while (iterator.hasNext()) {
                            Integer integer = iterator.next();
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

        // Keyword positions are tracked in a fresh list, so a keyword may take a position already
        // used by a non-keyword piece. A repeated keyword searches forward from the earlier
        // keyword positions and takes the first free match.
        indexList = new ArrayList<>();

        for (int i = 0; i < keywordList.size(); i++) {
            JSONObject wordObj = keywordList.getJSONObject(i);
            String oneWord = wordObj.getString("word");
            JSONObject dstObj = new JSONObject();
            dstObj.put("text", oneWord);
            dstObj.put("isKeyword", true);
            dstObj.put(FONT_CLASSIFY_KEY, FONT_KEYWORD);
            int index = srcText.indexOf(oneWord);
            if (indexList.contains(index)) {
                Iterator<Integer> iterator = indexList.iterator();
                while (iterator.hasNext()) {
                    Integer integer = iterator.next();
                    index = srcText.indexOf(oneWord, integer + 1);
                    if (index >= 0 && !indexList.contains(index)) {
                        dstObj.put("start", index);
                        break;
                    }
                }
            } else {
                dstObj.put("start", index);
            }
            indexList.add(index);
            // When no free later occurrence is found, start falls back to the last index tried,
            // which can be -1. Either way, every keyword object ends up with a start key, which
            // the sort below needs.
            if (!dstObj.containsKey("start")) {
                dstObj.put("start", index);
            }
            dstList.add(dstObj);
        }

        List<JSONObject> list = JSONArray.parseArray(dstList.toJSONString(), JSONObject.class);
        // Orders keyword and non-keyword pieces together by their position in the original
        // subtitle. Pieces with an equal start keep their insertion order, with non-keyword pieces
        // first.
        list.sort((a, b) -> {
            double diff = Double.parseDouble(a.get("start").toString()) - Double.parseDouble(b.get("start").toString());
            if (diff > 0) {
                return 1;
            } else if (diff < 0) {
                return -1;
            }
            return 0;
        });

        return JSONArray.parseArray(list.toString());
    }

    /**
     * 从口播字幕中提取口播音频AUDIO图层
     *
     * @param srcObj 口播字幕
     */
    private static JSONObject createAudioFromOralSubtitle(JSONObject srcObj, String format) {
        JSONObject dstObj = new JSONObject();

        // Builds the one audio layer of a spoken entry. rawAudioStart and rawAudioEnd place it on
        // the timeline, audioStart and audioEnd select the slice of the audio file, and playRate
        // is the slice length over the timeline length. For main's first entry that is 2450 /
        // 2470, about 0.992.
        String relativeOralId = srcObj.getString("relativeOralId");

        dstObj.put("relativeOralId", relativeOralId);

        int startTime = srcObj.getIntValue("rawAudioStart");
        int endTime = srcObj.getIntValue("rawAudioEnd");

        int fromTime = srcObj.getIntValue("audioStart");
        int toTime = srcObj.getIntValue("audioEnd");

        dstObj.put("startTime", startTime);
        dstObj.put("endTime", endTime);
        dstObj.put("fromTime", fromTime);
        dstObj.put("toTime", toTime);

        dstObj.put("url", srcObj.get("url"));
        // The cast makes this a float division, so an entry whose raw start equals its raw end
        // yields Infinity or NaN instead of throwing.
        dstObj.put("playRate", (float) (toTime - fromTime) / (endTime - startTime));
        dstObj.put("duration", srcObj.getIntValue("duration"));

        dstObj.put("format", format);
        dstObj.put("id", String.valueOf(getIncreaseIndex()));

        // The audio layer's materialId is the entry's pagMaterialId, the same value that the
        // entry's subtitle layers carry.
        dstObj.put("materialId", srcObj.getString("pagMaterialId"));
        dstObj.put("muted", false);

        dstObj.put("title", srcObj.getString("text"));
        dstObj.put("audioSpeaker", srcObj.getString("audioSpeaker"));

        // Spoken audio is written at half volume, while bgm layers are written at 1.0.
        dstObj.put("volume", 0.5d);

        if (srcObj.containsKey("referId")) {
            dstObj.put("referId", srcObj.getString("referId"));
        }

        // Only entries whose segmentType is exactly "OralSegment" get soundtrack 1 and carry an
        // oralVideoJoinKey; all others get soundtrack 0.
        if (srcObj.containsKey("segmentType") && srcObj.getString("segmentType").equals("OralSegment")) {
            dstObj.put("oralVideoJoinKey", srcObj.getString("oralVideoJoinKey"));
            dstObj.put("soundtrack", 1);
        } else {
            dstObj.put("soundtrack", 0);
        }

        return dstObj;
    }

    /**
     * 从Bgm列表中提取背景AUDIO图层
     *
     * @param srcObj 背景bgm
     */
    private static JSONObject createAudioFromBgm(JSONObject srcObj, String format, JSONArray fadeList) {
        // Uses the same timing scheme as the spoken audio. Main's single bgm runs from 0 to 16360
        // on the timeline and uses the slice 0 to 16360, so its playRate is 1.0. The four times
        // are read once into locals for playRate and again for the stored fields; both reads
        // return the same values.
        JSONObject dstObj = new JSONObject();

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
        dstObj.put("playRate", (float) (toTime - fromTime) / (endTime - startTime));
        dstObj.put("duration", srcObj.getIntValue("duration"));

        dstObj.put("format", format);
        dstObj.put("id", String.valueOf(getIncreaseIndex()));

        dstObj.put("materialId", srcObj.getString("materialId"));
        dstObj.put("muted", false);
        dstObj.put("fade", fadeList);
        dstObj.put("volume", 1.0d);

        return dstObj;
    }

    /**
     * Maps each fade kind to the string stored in VideoBgmFadeObj.fadeType and returned by
     * VideoBgmObject.fadeType().
     */
    enum FadeMode {
        ORIGIN("origin"),
        FADE_IN("fadeIn"),
        FADE_OUT("fadeOut"),
        DB_DOWN("dbDown"),
        MUTE("mute");

        /**
         * The field initializer runs before the constructor body, which then overwrites it, so
         * each constant ends up with the string it was declared with.
         */
        private String type = "origin";

        private FadeMode(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }

    /**
     * 背景Bgm的淡入淡出片段信息
     */
    static class VideoBgmFadeObj {
        /**
         * A new fade object is a zero-length "origin" fade: all times and values are 0 and both
         * flags are false until a caller sets them.
         */
        int fadeStartTime = 0;
        int fadeEndTime = 0;

        float fadeStartValue = 0.0f;
        float fadeEndValue = 0.0f;

        String fadeType = FadeMode.ORIGIN.getType();

        boolean isFadeInDB = false;
        boolean isFadeOutDb = false;

        int startTime = 0;
        int endTime = 0;
    }

    /**
     * Timing record for one non-digital-human video segment. createVideoBgmObject fills in the
     * segment's layer id, startTime and endTime.
     */
    static class VideoBgmObject {
        boolean isKeepOral = false;
        int startTime = 0;
        int endTime = 0;
        /**
         * -1 stays unless createVideoBgmObject sets a level, which it does only when isKeepOral is
         * true.
         */
        int bgmLevel = -1;
        int fadeDurationMs = 1000;
        String id = "";

        List<VideoBgmFadeObj> fadeList = new ArrayList<>();

        /**
         * Reports the type of the first fade only, or "origin" when no fade has been added.
         */
        String fadeType() {
            if (fadeList.size() == 0) {
                return FadeMode.ORIGIN.getType();
            }
            return fadeList.get(0).fadeType;
        }
    }

    /**
     * 从视频或者图片相关信息
     *
     * @param srcObj 视频图片
     * @param format video / image
     */
    private static JSONObject createVideoFromVideoImage(JSONObject srcObj, String format, String filterList) {
        // Builds one video or image layer. startTime and endTime place it on the timeline,
        // fromTime and toTime select the source range, and playRate is the range over the
        // placement. Main's digital-human video maps 0–2450 onto 0–2470, about 0.992. The division
        // is in float, so a zero-length placement gives Infinity or NaN rather than an exception.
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
        dstObj.put("playRate", (float) (toTime - fromTime) / (endTime - startTime));

        // Only "video" layers carry segment bounds, and they are always muted at volume 0;
        // pictures always get soundtrack 0. An OralSegment video, like main's digital-human
        // segment, gets soundtrack 1.
        if (Objects.equals(format, "video")) {
            dstObj.put("segmentStartTime", srcObj.getIntValue("segmentStartTime"));
            dstObj.put("segmentEndTime", srcObj.getIntValue("segmentEndTime"));
            dstObj.put("muted", true);
            dstObj.put("volume", 0);

            if (srcObj.containsKey("segmentType") && srcObj.getString("segmentType").equals("OralSegment")) {
                dstObj.put("soundtrack", 1);
            } else {
                dstObj.put("soundtrack", 0);
            }

        } else {
            dstObj.put("soundtrack", 0);
        }

        dstObj.put("format", format);
        dstObj.put("alpha", 1);
        dstObj.put("segmentId", srcObj.getString("segmentId"));

        dstObj.put("duration", srcObj.getIntValue("duration"));
        dstObj.put("materialId", srcObj.getString("materialId"));
        dstObj.put("resourceId", srcObj.getString("resourceId"));

        dstObj.put("width", width);
        dstObj.put("height", height);

        dstObj.put("url", srcObj.getString("url"));
        dstObj.put("coverImgPath", srcObj.getString("coverImgPath"));
        // Takes the next layer id. Pictures and videos share the counter, so their ids follow the
        // input order regardless of format: in main's data the five pictures get ids 16 to 20 and
        // the video gets 21.
        dstObj.put("id", String.valueOf(getIncreaseIndex()));

        dstObj.put("title", srcObj.getString("title"));

        // Writes the new layer id back into the source entry. createVideoBgmObject reads "id" from
        // this same object right after, so this line must run before that call.
        srcObj.put("id", dstObj.getString("id"));

        // The crop comes from the segment's needCut, cutParameter, width and height. For main's
        // first picture, cutParameter [0,0,720,966] on a 720x966 image gives the full-frame crop,
        // 0 to 1 on both axes.
        JSONObject transform = srtCropParam(srcObj);
        dstObj.put("transform", transform.getJSONObject("transform"));
        dstObj.put("crop", transform.getJSONObject("crop"));

        dstObj.put("needCut", 0);
        dstObj.put("scaleMode", SCALE_MODE_DEFAULT);

        // 数字人标记
        if (srcObj.containsKey("isDigitalHuman")) {
            // A digital-human video keeps the source's own transform and scaleMode in place of the
            // identity transform and SCALE_MODE_DEFAULT; getIntValue gives 0 if the source has no
            // scaleMode. The crop from srtCropParam is kept in both cases.
            boolean isHuman = srcObj.getBooleanValue("isDigitalHuman");
            dstObj.put("isDigitalHuman", isHuman);
            if (isHuman) {
                dstObj.put("transform", srcObj.getJSONObject("transform"));
                dstObj.put("scaleMode", srcObj.getIntValue("scaleMode"));
            }
        }

        // The filter list is parsed anew for every layer. The uniformList rewrite below therefore
        // changes only this layer's copy and never reaches another layer's filters. filterList
        // must be JSON array text.
        JSONArray filterArray = JSONArray.parseArray(filterList);

        // Filters attach only to image layers, and only when layerStartTime and layerEndTime
        // exactly equal the source's startTime and endTime. In main's data, each of the five
        // pictures matches exactly one filter.
        if (filterArray.size() != 0 && Objects.equals(format, "image")) {
            JSONArray commonEffects = new JSONArray();
            for (int i = 0; i < filterArray.size(); i++) {
                JSONObject filter = filterArray.getJSONObject(i);
                if (filter.getIntValue("layerStartTime") == srcObj.getIntValue("startTime") && filter.getIntValue("layerEndTime") == srcObj.getIntValue("endTime")) {
                    commonEffects.add(filter);
                    // The same commonEffects array is put again on each match, so a layer that
                    // several filters match ends up with all of them in one array.
                    dstObj.put("commonEffects", commonEffects);
                    // A matching filter must have a uniformList. A uniform that carries scaleMode
                    // overrides the layer's scaleMode and replaces the filter's whole uniformList
                    // with a single moveMode entry. That replacement also shows inside
                    // commonEffects, which holds the same filter object. The loop keeps walking
                    // the old array, which uniformList still refers to. Main's uniforms carry only
                    // range, so scaleMode stays 4.
                    JSONArray uniformList = filter.getJSONArray("uniformList");
                    for (int j = 0; j < uniformList.size(); j++) {
                        JSONObject uniformObj = uniformList.getJSONObject(j);
                        if (uniformObj.containsKey("scaleMode")) {
                            dstObj.put("scaleMode", uniformObj.getIntValue("scaleMode"));
                            JSONArray jsonArray = new JSONArray();
                            JSONObject uniform = new JSONObject();
                            uniform.put("moveMode", uniformObj.getIntValue("scaleMode"));
                            jsonArray.add(uniform);
                            filter.put("uniformList", jsonArray);
                        }
                    }
                }
            }
        }
        return dstObj;
    }


    /**
     * 创建PNG图层
     *
     * @param srcObj  png图片
     * @param canvasW 画布宽
     * @param canvasH 画布高
     */
    private static JSONObject createPngFromPicture(JSONObject srcObj, float canvasW, float canvasH) {
        // Places an overlay picture by fitting it twice with its aspect ratio kept: once into the
        // whole canvas, and once into its zoom box. The scale is the box fit over the canvas fit.
        // The translate is the offset of the box centre from the canvas centre, as a fraction of
        // the canvas size.
        JSONObject dstObj = new JSONObject();
        String filePath = srcObj.getString("url");
        dstObj.put("materialId", srcObj.getString("materialId"));
        // fileSubType, when present, becomes the layer format; otherwise the format is "png".
        if (srcObj.containsKey("fileSubType")) {
            String fileSubType = srcObj.getString("fileSubType");
            dstObj.put("format", fileSubType);
        } else {
            dstObj.put("format", "png");
        }

        dstObj.put("url", filePath);

        int startTime = srcObj.getIntValue("startTime");
        int endTime = srcObj.getIntValue("endTime");

        dstObj.put("hide", false);
        dstObj.put("startTime", startTime);
        dstObj.put("endTime", endTime);
        dstObj.put("duration", (endTime - startTime));
        dstObj.put("id", String.valueOf(getIncreaseIndex()));
        dstObj.put("scaleMode", SCALE_MODE_DEFAULT);

        float canvaCenterX = canvasW / 2f;
        float canvaCenterY = canvasH / 2f;

        float pngWidth = srcObj.getFloatValue("width");
        float pngHeight = srcObj.getFloatValue("height");

        float X = srcObj.getFloatValue("X");
        float Y = srcObj.getFloatValue("Y");

        float zoom_width = srcObj.getFloatValue("zoom_width");
        float zoom_height = srcObj.getFloatValue("zoom_height");

        dstObj.put("width", pngWidth);
        dstObj.put("height", pngHeight);

        //图片放置框中点
        float pngCenterX = X + zoom_width / 2;
        float pngCenterY = Y + zoom_height / 2;

        float screen = canvasW / canvasH;
        float img = pngWidth / pngHeight;

        float finalH = 0;
        float finalW = 0;

        // Worked case on a 750x1000 canvas with a 500x500 picture: the canvas ratio 0.75 is below
        // the picture ratio 1, so finalW and finalH are both 750.
        if (screen < img) {
            //填充满canvas宽度
            finalW = canvasW;
            finalH = finalW / img;
        } else {
            //填充满canvas高度
            finalH = canvasH;
            finalW = finalH * img;
        }

        float finalRatio = zoom_width / zoom_height;

        float tempW = 0;
        float tempH = 0;

        // The same fit, applied to the zoom box. For a 300x300 box, finalRatio 1 is not below 1,
        // so tempH and tempW are both 300, and the scale becomes 300 / 750 = 0.4 on both axes.
        if (finalRatio < img) {
            tempW = zoom_width;
            tempH = tempW / img;
        } else {
            tempH = zoom_height;
            tempW = tempH * img;
        }

        float xPercent = tempW / finalW;
        float yPercent = tempH / finalH;

        //计算中心点偏差
        float xOffset = (pngCenterX - canvaCenterX);
        float yOffset = (pngCenterY - canvaCenterY);

        // Continuing the case with X 100 and Y 200: the box centre is (250, 350) and the canvas
        // centre is (375, 500). The translate is therefore (-125/750, -150/1000), about (-0.167,
        // -0.15).
        float xRation = xOffset / canvasW;
        float yRation = yOffset / canvasH;

        JSONObject transform = new JSONObject();
        transform.put("rotate", Lists.newArrayList(0, 0, 0));
        transform.put("scale", Lists.newArrayList(xPercent, yPercent, 1));
        transform.put("translate", Lists.newArrayList(xRation, yRation, 0));
        dstObj.put("transform", transform);

        JSONObject cropObj = new JSONObject();
        cropObj.put("x0", 0);
        cropObj.put("x1", 1);
        cropObj.put("y0", 0);
        cropObj.put("y1", 1);

        // Overlay pictures always get needCut 0 and the full 0-to-1 crop rectangle.
        dstObj.put("needCut", 0);
        dstObj.put("crop", cropObj);
        return dstObj;
    }

    /**
     * Turns the crop corners into fractions of the zoomed size. For example, leftCeilingX 180 and
     * rightFloorX 540 with zoomWidth 720 give x0 0.25 and x1 0.75. The zoom sizes are read as ints
     * but divided as floats, so a zero or missing zoom size yields Infinity or NaN rather than an
     * exception.
     */
    public static JSONObject computeCropParam(JSONObject srcObj) {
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
     * Returns crop, needCut and transform; the callers in this class read only crop and transform.
     * If needCut is true, the corners come from computeCropParam. Otherwise a non-empty
     * cutParameter is divided by the source width and height, and an empty or absent one gives the
     * full frame.
     */
    private static JSONObject srtCropParam(JSONObject srcObj) {
        JSONObject dstObj = new JSONObject();

        float width = srcObj.getFloatValue("width");
        float height = srcObj.getFloatValue("height");

        if (srcObj.containsKey("needCut") && srcObj.getBoolean("needCut")) {
            dstObj.put("crop", computeCropParam(srcObj));
            dstObj.put("needCut", 1);
        } else {
            if (srcObj.containsKey("cutParameter")) {
                if (srcObj.getJSONArray("cutParameter").size() != 0) {
                    JSONArray cutParameter = srcObj.getJSONArray("cutParameter");

                    // cutParameter is read as left, top, right, bottom in pixels and needs at
                    // least four numbers. [0,0,720,966] on a 720x966 source gives 0 to 1 on both
                    // axes, yet needCut is still 1, because only emptiness is checked.
                    float left = cutParameter.getFloatValue(0);
                    float top = cutParameter.getFloatValue(1);
                    float right = cutParameter.getFloatValue(2);
                    float bottom = cutParameter.getFloatValue(3);

                    JSONObject cropObj = new JSONObject();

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
                    dstObj.put("crop", cropObj);
                    dstObj.put("needCut", 0);
                }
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

        // The transform is always the identity here. A digital-human layer has it replaced
        // afterwards in createVideoFromVideoImage.
        JSONObject transform = new JSONObject();
        transform.put("rotate", Lists.newArrayList(0, 0, 0));
        transform.put("scale", Lists.newArrayList(1, 1, 1));
        transform.put("translate", Lists.newArrayList(0, 0, 0));
        dstObj.put("transform", transform);

        return dstObj;
    }

    /**
     * 创建转场相关信息
     *
     * @param childrenList 按开始时间排序的图片图层
     */
    private static JSONObject createEffect(JSONArray childrenList, JSONObject tempEffect, JSONObject videoObject) {
        // Scans the start-sorted picture layers in pairs. For each pair where one layer ends
        // exactly when the next starts, it fills dstObj with the effect's name, duration and func,
        // a new effectId, and the two layer ids. The window is TRANSITION_TIME on either side of
        // the boundary: layers 0–2470 and 2470–5110 give startTime 1970 and endTime 2970. The
        // effect's own duration is stored but does not size the window.
        JSONObject dstObj = new JSONObject();
        JSONArray jsonArray = videoObject.getJSONArray(CHILDREN);

        JSONObject prevObj = null;
        boolean isHasEffect = false;
        for (int i = 0; i < childrenList.size(); i++) {
            if (i == 0) {
                prevObj = childrenList.getJSONObject(i);
            } else {
                JSONObject curObj = childrenList.getJSONObject(i);
                float endTime = prevObj.getFloatValue("endTime");
                float startTime = curObj.getFloatValue("startTime");
                // A transition is made only where one layer ends at exactly the millisecond the
                // next one starts; a gap or an overlap gets none. prevObj moves forward at every
                // step, so each layer is compared with the one just before it.
                if (endTime == startTime) {
                    // 前后图层EndTime等于StartTime 存在转场效果
                    String index = String.valueOf(getIncreaseIndex());
                    // Every abutting pair takes one layer id as its effectId, even though all
                    // pairs reuse the same dstObj. In main's data, the four boundaries at 2470,
                    // 5110, 9140 and 13120 take ids 23 to 26.
                    dstObj.put("name", tempEffect.getString("name"));
                    dstObj.put("effectId", index);
                    dstObj.put("format", 0);
                    dstObj.put("duration", tempEffect.getIntValue("duration"));
                    dstObj.put("func", tempEffect.getString("func"));
                    dstObj.put("layerList", Lists.newArrayList(prevObj.getString("id"), curObj.getString("id")));
                    // Both values are set before the search, so the transitionOut branch has them
                    // even when the later layer of the pair comes first in the track.
                    float efStartTime = endTime - TRANSITION_TIME, efEndTime = endTime + TRANSITION_TIME;
                    // Searches the live video track by id, because childrenList holds reparsed
                    // copies and writing to those would not reach the output.
                    for (int j = 0; j < jsonArray.size(); j++) {
                        if (Objects.equals(jsonArray.getJSONObject(j).getString("id"), prevObj.getString("id"))) {
                            // 上一个片段处理TransitionIn
                            efStartTime = endTime - TRANSITION_TIME;
                            efEndTime = endTime + TRANSITION_TIME;
                            dstObj.put("startTime", efStartTime);
                            dstObj.put("endTime", efEndTime);
                            // Each write stores a reparsed snapshot of dstObj. Later boundaries
                            // keep putting values into the same dstObj, and the snapshot keeps
                            // them from changing transitions already stored on earlier layers. The
                            // earlier layer of the pair receives the snapshot as transitionIn and
                            // the later one as transitionOut.
                            jsonArray.getJSONObject(j).put("transitionIn", JSONObject.parseObject(dstObj.toString()));
                        }
                        if (Objects.equals(jsonArray.getJSONObject(j).getString("id"), curObj.getString("id"))) {
                            // 下一个片段处理转场TransitionOut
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
        // Returns null when no pair abuts, which includes having fewer than two picture layers.
        // Otherwise it returns a snapshot of dstObj, which by then holds the values of the last
        // abutting pair only.
        return isHasEffect ? JSONObject.parseObject(dstObj.toString()) : null;
    }

    /**
     * 视频的背景音乐Bgm的的相关信息
     *
     * @param srcObj 视频图片
     */
    private static VideoBgmObject createVideoBgmObject(JSONObject srcObj) {
        VideoBgmObject bgmObject = new VideoBgmObject();
        // Reads the id that createVideoFromVideoImage wrote back into srcObj.
        bgmObject.id = srcObj.getString("id");

        bgmObject.isKeepOral = false;

        // getInteger is unboxed into an int field, so a segment without startTime or endTime
        // throws here.
        bgmObject.startTime = srcObj.getInteger("startTime");
        bgmObject.endTime = srcObj.getInteger("endTime");

        // isKeepOral was set to false just above, so this block does not run and bgmLevel stays
        // -1.
        if (bgmObject.isKeepOral) {
            if (srcObj.containsKey("bgmLevel") && null != srcObj.get("bgmLevel")) {
                bgmObject.bgmLevel = srcObj.getInteger("bgmLevel");
            } else {
                bgmObject.bgmLevel = 1;
            }
        }

        return bgmObject;
    }

    // 拆分英文与非英文片段，并按开始位置排序
    private static JSONArray getEnglishFromStringAndSort(String srcText) {
        // Text with no character in U+4E00–U+9FA5 is returned whole as one ENGLISH piece at start
        // 0, whatever it contains, so text made only of digits or punctuation is also classed
        // ENGLISH.
        if (!isContainChinese(srcText)) {
            JSONObject object = new JSONObject();
            object.put("text", srcText);
            object.put(FONT_CLASSIFY_KEY, FONT_ENGLISH);
            object.put("start", 0);
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(object);
            return jsonArray;
        }
        JSONArray jsonEnglishArray = new JSONArray();
        // Every character that is not an ASCII letter becomes the placeholder, so splitting leaves
        // only the letter runs. For "买iPhone好", that is the single run "iPhone" at start 1.
        String s1 = srcText.replaceAll("[^a-z^A-Z]", SPLIT_KEY_WORD);
        String[] englistList = s1.split(SPLIT_KEY_WORD);
        List<Integer> indexList = new ArrayList<>();
        for (String s : englistList) {
            if (!s.isEmpty()) {
                JSONObject object = new JSONObject();
                object.put("text", s);
                object.put(FONT_CLASSIFY_KEY, FONT_ENGLISH);
                int index = srcText.indexOf(s);
                if (indexList.contains(index)) {
                    Iterator<Integer> iterator = indexList.iterator();
                    while (iterator.hasNext()) {
                        Integer integer = iterator.next();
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
        // Removes each English run from a copy to expose the remaining pieces. "买<>好" splits into
        // 买 at 0 and 好 at 7, and the final sort orders the three pieces 买, iPhone, 好. The runs
        // contain only letters, so replaceAll's regex matches them literally.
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
                // A piece made only of spaces is classed ENGLISH, so the gap between two English
                // words keeps the English font.
                if (s.replace(" ", "").isEmpty()) {
                    object.put(FONT_CLASSIFY_KEY, FONT_ENGLISH);
                } else {
                    object.put(FONT_CLASSIFY_KEY, FONT_NORMAL);
                }
                int index = srcText.indexOf(s);
                if (indexList.contains(index)) {
                    Iterator<Integer> iterator = indexList.iterator();
                    while (iterator.hasNext()) {
                        Integer integer = iterator.next();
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

        // English runs and the remaining pieces sit together in jsonEnglishArray, English runs
        // first, and are then ordered by start. The method returns a reparsed copy of the sorted
        // list.
        List<JSONObject> list = JSONArray.parseArray(jsonEnglishArray.toJSONString(), JSONObject.class);
        list.sort((a, b) -> {
            double diff = Double.parseDouble(a.get("start").toString()) - Double.parseDouble(b.get("start").toString());
            if (diff > 0) {
                return 1;
            } else if (diff < 0) {
                return -1;
            }
            return 0;
        });
        return JSONArray.parseArray(list.toString());
    }

    // 是否包含中文
    private static boolean isContainChinese(String str) {
        // The pattern is compiled on every call. find() succeeds as soon as any single character
        // falls in the range, so one Chinese character anywhere in the text is enough.
        Pattern p = Pattern.compile("[\u4E00-\u9FA5]");
        Matcher m = p.matcher(str);
        if (m.find()) {
            return true;
        }
        return false;
    }

    // 获取宽高缩放比
    private static List<Float> getWidthHeightScale(float srcWidth, float srcHeight, float dstWidth, float dstHeight) {
        // Returns [dstWidth / srcWidth, dstHeight / srcHeight]. With the 720x1280 reference used
        // by the subtitle code, a 1080x1920 canvas gives [1.5, 1.5].
        float wRatio = dstWidth / srcWidth;
        float hRation = dstHeight / srcHeight;
        return Lists.newArrayList(wRatio, hRation);
    }

    /**
     * Runs one conversion on inline data and prints the result. The data has a 750x1000 canvas,
     * five spoken entries with eleven subtitles, five back-to-back pictures plus one digital-human
     * video, one bgm, one transition, no overlay pictures, and one filter per picture.
     */
    public static void main(String[] args) {
        String baseInfo ="{\"height\":1000,\"width\":750,\"duration\":16360,\"fps\":25,\"videoUniqueId\":\"2803403224594667_2804403225557932_0_1711420109056.json\",\"ossPath\":\"https://assets-one.example/DEBUG/ai_video_studio_protocol/2024_03_26/2803403224594667_2804403225557932_0_1711420109056.json\",\"scriptOssPath\":\"https://assets-two.example/DEV/atomic/qianniu_result/20240325/2803403224594667_2804403225557932_20240322/2803403224594667_2804403225557932_1711097193683_1711358593.1888697.json\",\"useDigitalHuman\":true}";
        String oralText ="[{\"text\":\"故宫龙凤情侣水杯，真的太精致了\",\"raw_audio_start\":0,\"raw_audio_end\":2470,\"sentenceIndex\":0,\"audio_start\":0,\"audio_end\":2450,\"audio_oss_path\":\"https://assets-one.example/DEBUG/digital_human/2024_03_26/1089847130144776192.webm \",\"tags\":[\"产品名称\"],\"tagList\":[],\"audio_speaker\":\"BV025_streaming\",\"subtitles\":[{\"subtitle\":\"故宫龙凤情侣水杯\",\"start_time\":0,\"end_time\":1460,\"keywords\":[],\"sentenceIndex\":0,\"rawAudioStart\":0,\"rawAudioEnd\":1460,\"raw_audio_start\":0,\"raw_audio_end\":1460,\"duration\":1460},{\"subtitle\":\"真的太精致了\",\"start_time\":1470,\"end_time\":2470,\"keywords\":[],\"sentenceIndex\":0,\"rawAudioStart\":1460,\"rawAudioEnd\":2470,\"raw_audio_start\":1460,\"raw_audio_end\":2470,\"duration\":1010}],\"rawAudioStart\":0,\"rawAudioEnd\":2470,\"audioStart\":0,\"audioEnd\":2450,\"relativeOralId\":\"fb34f1e1e146074d170f26216dcf7e26_0_2470\",\"duration\":2450,\"url\":\"https://assets-one.example/DEBUG/digital_human/2024_03_26/1089847130144776192.webm\",\"pagUrl\":\"https://assets-one.example/750*1000.pag\",\"pagMaterialId\":\"pag3_4\",\"fontInfo\":{\"fontFamily\":\"ZiZhiQuXiMaiTi\",\"fontSpec\":\"Regular\",\"color\":[255,255,255],\"strokeColor\":[0,0,0]},\"englishFontInfo\":{\"fontFamily\":\"ZiZhiQuXiMaiTi\",\"fontSpec\":\"Regular\",\"color\":[255,255,255],\"strokeColor\":[0,0,0]},\"keywordFontInfo\":{\"fontFamily\":\"ZiZhiQuXiMaiTi\",\"fontSpec\":\"Regular\",\"color\":[255,201,6],\"strokeColor\":[0,0,0]},\"audioSpeaker\":\"BV025_streaming\",\"consumedSentenceCount\":1,\"priority\":3,\"segmentTags\":[]},{\"text\":\"买了这对杯子，你就是真爱的代言人\",\"raw_audio_start\":2470,\"raw_audio_end\":5110,\"sentenceIndex\":1,\"audio_start\":0,\"audio_end\":2640,\"audio_oss_path\":\"https://assets-two.example/CMP2.0/tts_audios/20240325/4c702a64ea8911eeaf10f2143936db41_1_0325_1723.mp3\",\"tags\":[],\"tagList\":[],\"audio_speaker\":\"BV025_streaming\",\"subtitles\":[{\"subtitle\":\"买了这对杯子\",\"start_time\":2470,\"end_time\":3648,\"keywords\":[],\"sentenceIndex\":1,\"rawAudioStart\":2470,\"rawAudioEnd\":3648,\"raw_audio_start\":2470,\"raw_audio_end\":3648,\"duration\":1178},{\"subtitle\":\"你就是真爱的代言人\",\"start_time\":3700,\"end_time\":5110,\"keywords\":[],\"sentenceIndex\":1,\"rawAudioStart\":3648,\"rawAudioEnd\":5110,\"raw_audio_start\":3648,\"raw_audio_end\":5110,\"duration\":1462}],\"rawAudioStart\":2470,\"rawAudioEnd\":5110,\"audioStart\":0,\"audioEnd\":2640,\"relativeOralId\":\"d82690b7546f21460003997c825c50f0_2470_5110\",\"duration\":2640,\"url\":\"https://assets-two.example/CMP2.0/tts_audios/20240325/4c702a64ea8911eeaf10f2143936db41_1_0325_1723.mp3\",\"pagUrl\":\"https://assets-one.example/750*1000.pag\",\"pagMaterialId\":\"pag3_4\",\"fontInfo\":{\"fontFamily\":\"ZiZhiQuXiMaiTi\",\"fontSpec\":\"Regular\",\"color\":[255,255,255],\"strokeColor\":[0,0,0]},\"englishFontInfo\":{\"fontFamily\":\"ZiZhiQuXiMaiTi\",\"fontSpec\":\"Regular\",\"color\":[255,255,255],\"strokeColor\":[0,0,0]},\"keywordFontInfo\":{\"fontFamily\":\"ZiZhiQuXiMaiTi\",\"fontSpec\":\"Regular\",\"color\":[255,201,6],\"strokeColor\":[0,0,0]},\"audioSpeaker\":\"BV025_streaming\",\"consumedSentenceCount\":1,\"priority\":3,\"segmentTags\":[]},{\"text\":\"喝水都能感受到浓浓的情意，每一口都是甜蜜的味道\",\"raw_audio_start\":5110,\"raw_audio_end\":9140,\"sentenceIndex\":2,\"audio_start\":0,\"audio_end\":4030,\"audio_oss_path\":\"https://assets-two.example/CMP2.0/tts_audios/20240325/4c8ac16cea8911eeb413f2143936db41_2_0325_1723.mp3\",\"tags\":[],\"tagList\":[],\"audio_speaker\":\"BV025_streaming\",\"subtitles\":[{\"subtitle\":\"喝水都能感受到浓浓的情意\",\"start_time\":5110,\"end_time\":7272,\"keywords\":[],\"sentenceIndex\":2,\"rawAudioStart\":5110,\"rawAudioEnd\":7272,\"raw_audio_start\":5110,\"raw_audio_end\":7272,\"duration\":2162},{\"subtitle\":\"每一口都是甜蜜的味道\",\"start_time\":7272,\"end_time\":9140,\"keywords\":[],\"sentenceIndex\":2,\"rawAudioStart\":7272,\"rawAudioEnd\":9140,\"raw_audio_start\":7272,\"raw_audio_end\":9140,\"duration\":1868}],\"rawAudioStart\":5110,\"rawAudioEnd\":9140,\"audioStart\":0,\"audioEnd\":4030,\"relativeOralId\":\"94d9a414bf51928c3b3949649355a2bb_5110_9140\",\"duration\":4030,\"url\":\"https://assets-two.example/CMP2.0/tts_audios/20240325/4c8ac16cea8911eeb413f2143936db41_2_0325_1723.mp3\",\"pagUrl\":\"https://assets-one.example/750*1000.pag\",\"pagMaterialId\":\"pag3_4\",\"fontInfo\":{\"fontFamily\":\"ZiZhiQuXiMaiTi\",\"fontSpec\":\"Regular\",\"color\":[255,255,255],\"strokeColor\":[0,0,0]},\"englishFontInfo\":{\"fontFamily\":\"ZiZhiQuXiMaiTi\",\"fontSpec\":\"Regular\",\"color\":[255,255,255],\"strokeColor\":[0,0,0]},\"keywordFontInfo\":{\"fontFamily\":\"ZiZhiQuXiMaiTi\",\"fontSpec\":\"Regular\",\"color\":[255,201,6],\"strokeColor\":[0,0,0]},\"audioSpeaker\":\"BV025_streaming\",\"consumedSentenceCount\":1,\"priority\":3,\"segmentTags\":[]},{\"text\":\"送给闺蜜、新人或者自己，都是超级合适的礼物\",\"raw_audio_start\":9140,\"raw_audio_end\":13120,\"sentenceIndex\":3,\"audio_start\":0,\"audio_end\":3980,\"audio_oss_path\":\"https://assets-two.example/CMP2.0/tts_audios/20240325/4c782f3eea8911ee9422f2143936db41_3_0325_1723.mp3\",\"tags\":[],\"tagList\":[],\"audio_speaker\":\"BV025_streaming\",\"subtitles\":[{\"subtitle\":\"送给闺蜜、新人或者自己\",\"start_time\":9140,\"end_time\":11358,\"keywords\":[],\"sentenceIndex\":3,\"rawAudioStart\":9140,\"rawAudioEnd\":11358,\"raw_audio_start\":9140,\"raw_audio_end\":11358,\"duration\":2218},{\"subtitle\":\"都是超级合适的礼物\",\"start_time\":11358,\"end_time\":13120,\"keywords\":[],\"sentenceIndex\":3,\"rawAudioStart\":11358,\"rawAudioEnd\":13120,\"raw_audio_start\":11358,\"raw_audio_end\":13120,\"duration\":1762}],\"rawAudioStart\":9140,\"rawAudioEnd\":13120,\"audioStart\":0,\"audioEnd\":3980,\"relativeOralId\":\"08a6b2b7f3afafc30943dc4bec4d35db_9140_13120\",\"duration\":3980,\"url\":\"https://assets-two.example/CMP2.0/tts_audios/20240325/4c782f3eea8911ee9422f2143936db41_3_0325_1723.mp3\",\"pagUrl\":\"https://assets-one.example/750*1000.pag\",\"pagMaterialId\":\"pag3_4\",\"fontInfo\":{\"fontFamily\":\"ZiZhiQuXiMaiTi\",\"fontSpec\":\"Regular\",\"color\":[255,255,255],\"strokeColor\":[0,0,0]},\"englishFontInfo\":{\"fontFamily\":\"ZiZhiQuXiMaiTi\",\"fontSpec\":\"Regular\",\"color\":[255,255,255],\"strokeColor\":[0,0,0]},\"keywordFontInfo\":{\"fontFamily\":\"ZiZhiQuXiMaiTi\",\"fontSpec\":\"Regular\",\"color\":[255,201,6],\"strokeColor\":[0,0,0]},\"audioSpeaker\":\"BV025_streaming\",\"consumedSentenceCount\":1,\"priority\":3,\"segmentTags\":[]},{\"text\":\"快来买一对，跟心爱的人一起享受爱的味道吧\",\"raw_audio_start\":13120,\"raw_audio_end\":16360,\"sentenceIndex\":4,\"audio_start\":0,\"audio_end\":3240,\"audio_oss_path\":\"https://assets-two.example/CMP2.0/tts_audios/20240325/4c7aafdeea8911ee8848f2143936db41_4_0325_1723.mp3\",\"tags\":[],\"tagList\":[],\"audio_speaker\":\"BV025_streaming\",\"subtitles\":[{\"subtitle\":\"快来买一对\",\"start_time\":13120,\"end_time\":14078,\"keywords\":[],\"sentenceIndex\":4,\"rawAudioStart\":13120,\"rawAudioEnd\":14078,\"raw_audio_start\":13120,\"raw_audio_end\":14078,\"duration\":958},{\"subtitle\":\"跟心爱的人\",\"start_time\":14110,\"end_time\":15090,\"keywords\":[],\"sentenceIndex\":4,\"rawAudioStart\":14078,\"rawAudioEnd\":15090,\"raw_audio_start\":14078,\"raw_audio_end\":15090,\"duration\":1012},{\"subtitle\":\"一起享受爱的味道吧\",\"start_time\":15090,\"end_time\":16360,\"keywords\":[],\"sentenceIndex\":4,\"rawAudioStart\":15090,\"rawAudioEnd\":16360,\"raw_audio_start\":15090,\"raw_audio_end\":16360,\"duration\":1270}],\"rawAudioStart\":13120,\"rawAudioEnd\":16360,\"audioStart\":0,\"audioEnd\":3240,\"relativeOralId\":\"18940dd8dd58a7a9a1633b25e328ac03_13120_16360\",\"duration\":3240,\"url\":\"https://assets-two.example/CMP2.0/tts_audios/20240325/4c7aafdeea8911ee8848f2143936db41_4_0325_1723.mp3\",\"pagUrl\":\"https://assets-one.example/750*1000.pag\",\"pagMaterialId\":\"pag3_4\",\"fontInfo\":{\"fontFamily\":\"ZiZhiQuXiMaiTi\",\"fontSpec\":\"Regular\",\"color\":[255,255,255],\"strokeColor\":[0,0,0]},\"englishFontInfo\":{\"fontFamily\":\"ZiZhiQuXiMaiTi\",\"fontSpec\":\"Regular\",\"color\":[255,255,255],\"strokeColor\":[0,0,0]},\"keywordFontInfo\":{\"fontFamily\":\"ZiZhiQuXiMaiTi\",\"fontSpec\":\"Regular\",\"color\":[255,201,6],\"strokeColor\":[0,0,0]},\"audioSpeaker\":\"BV025_streaming\",\"consumedSentenceCount\":1,\"priority\":3,\"segmentTags\":[]}]";
        String videoImage = "[{\"resourceId\":\"24014032260934331\",\"materialId\":\"24014032260934331\",\"format\":\"Picture\",\"url\":\"https://assets-three.example/algorithm_qn/process/20240322/4119145679ca9086f9774fe34db1fc43.jpg\",\"width\":720,\"height\":966,\"cutParameter\":[0,0,720,966],\"imageQualityLabels\":[{\"attrId\":331,\"attrName\":\"素材背景\",\"attrValueId\":2123312072495091,\"attrValueName\":\"背景图\",\"entityId\":103},{\"attrId\":328,\"attrName\":\"素材文字\",\"attrValueId\":2123312072494967,\"attrValueName\":\"未知文字\",\"entityId\":103},{\"attrId\":329,\"attrName\":\"素材边框\",\"attrValueId\":2123312072495023,\"attrValueName\":\"无边框\",\"entityId\":103},{\"attrId\":330,\"attrName\":\"素材人物\",\"attrValueId\":2123312072495083,\"attrValueName\":\"无人物\",\"entityId\":103}],\"tagIds\":[212340307301157],\"rankLabelIdList\":[2123312072494967,2123312072495091,2123312072495023,212340307301157,2123312072495083],\"whRatioScore\":10.84173471414333,\"amendmentWhRatioScore\":10.84173471414333,\"startTime\":0,\"endTime\":2470,\"fromTime\":0,\"toTime\":2470,\"duration\":2470,\"isDigitalHuman\":false},{\"resourceId\":\"24014032260936233\",\"materialId\":\"24014032260936233\",\"format\":\"Picture\",\"url\":\"https://assets-three.example/algorithm_qn/process/20240322/833d50e95858e9bc69d3f5284ce565a0.jpg\",\"width\":720,\"height\":935,\"cutParameter\":[0,0,720,935],\"imageQualityLabels\":[{\"attrId\":331,\"attrName\":\"素材背景\",\"attrValueId\":2123312072495091,\"attrValueName\":\"背景图\",\"entityId\":103},{\"attrId\":328,\"attrName\":\"素材文字\",\"attrValueId\":2123312072494967,\"attrValueName\":\"未知文字\",\"entityId\":103},{\"attrId\":329,\"attrName\":\"素材边框\",\"attrValueId\":2123312072495023,\"attrValueName\":\"无边框\",\"entityId\":103},{\"attrId\":330,\"attrName\":\"素材人物\",\"attrValueId\":2123312072495083,\"attrValueName\":\"无人物\",\"entityId\":103}],\"tagIds\":[212340307301157],\"rankLabelIdList\":[2123312072494967,2123312072495091,2123312072495023,212340307301157,2123312072495083],\"whRatioScore\":10.398171087888677,\"amendmentWhRatioScore\":10.398171087888677,\"startTime\":2470,\"endTime\":5110,\"fromTime\":0,\"toTime\":2640,\"duration\":2640,\"isDigitalHuman\":false},{\"resourceId\":\"24014032260933558\",\"materialId\":\"24014032260933558\",\"format\":\"Picture\",\"url\":\"https://assets-three.example/algorithm_qn/process/20240322/22b7be967b36352bef71ec6ecff08c5c.jpg\",\"width\":720,\"height\":960,\"cutParameter\":[0,0,720,960],\"imageQualityLabels\":[{\"attrId\":331,\"attrName\":\"素材背景\",\"attrValueId\":2123312072495091,\"attrValueName\":\"背景图\",\"entityId\":103},{\"attrId\":328,\"attrName\":\"素材文字\",\"attrValueId\":2123312072494967,\"attrValueName\":\"未知文字\",\"entityId\":103},{\"attrId\":329,\"attrName\":\"素材边框\",\"attrValueId\":2123312072495023,\"attrValueName\":\"无边框\",\"entityId\":103},{\"attrId\":330,\"attrName\":\"素材人物\",\"attrValueId\":2123312072495083,\"attrValueName\":\"无人物\",\"entityId\":103}],\"tagIds\":[212340307301157],\"rankLabelIdList\":[2123312072494967,2123312072495091,2123312072495023,212340307301157,2123312072495083],\"whRatioScore\":10.144146133284961,\"amendmentWhRatioScore\":10.144146133284961,\"startTime\":5110,\"endTime\":9140,\"fromTime\":0,\"toTime\":4030,\"duration\":4030,\"isDigitalHuman\":false},{\"resourceId\":\"24014032260936228\",\"materialId\":\"24014032260936228\",\"format\":\"Picture\",\"url\":\"https://assets-three.example/algorithm_qn/process/20240322/d9988827d94b87cac66f7406b5f96767.jpg\",\"width\":720,\"height\":962,\"cutParameter\":[0,0,720,962],\"imageQualityLabels\":[{\"attrId\":331,\"attrName\":\"素材背景\",\"attrValueId\":2123312072495091,\"attrValueName\":\"背景图\",\"entityId\":103},{\"attrId\":328,\"attrName\":\"素材文字\",\"attrValueId\":2123312072494967,\"attrValueName\":\"未知文字\",\"entityId\":103},{\"attrId\":329,\"attrName\":\"素材边框\",\"attrValueId\":2123312072495023,\"attrValueName\":\"无边框\",\"entityId\":103},{\"attrId\":330,\"attrName\":\"素材人物\",\"attrValueId\":2123312072495083,\"attrValueName\":\"无人物\",\"entityId\":103}],\"tagIds\":[212340307301157],\"rankLabelIdList\":[2123312072494967,2123312072495091,2123312072495023,212340307301157,2123312072495083],\"whRatioScore\":10.074810960064767,\"amendmentWhRatioScore\":10.074810960064767,\"startTime\":9140,\"endTime\":13120,\"fromTime\":0,\"toTime\":3980,\"duration\":3980,\"isDigitalHuman\":false},{\"resourceId\":\"24014032260936208\",\"materialId\":\"24014032260936208\",\"format\":\"Picture\",\"url\":\"https://assets-three.example/algorithm_qn/process/20240322/99e960a5b26a3b1f1006ffec82fb0be1.jpg\",\"width\":720,\"height\":964,\"cutParameter\":[0,0,720,964],\"imageQualityLabels\":[{\"attrId\":331,\"attrName\":\"素材背景\",\"attrValueId\":2123312072495091,\"attrValueName\":\"背景图\",\"entityId\":103},{\"attrId\":328,\"attrName\":\"素材文字\",\"attrValueId\":2123312072494967,\"attrValueName\":\"未知文字\",\"entityId\":103},{\"attrId\":329,\"attrName\":\"素材边框\",\"attrValueId\":2123312072495023,\"attrValueName\":\"无边框\",\"entityId\":103},{\"attrId\":330,\"attrName\":\"素材人物\",\"attrValueId\":2123312072495083,\"attrValueName\":\"无人物\",\"entityId\":103}],\"tagIds\":[212340307301157],\"rankLabelIdList\":[2123312072494967,2123312072495091,2123312072495023,212340307301157,2123312072495083],\"whRatioScore\":10.058113611050457,\"amendmentWhRatioScore\":10.058113611050457,\"startTime\":13120,\"endTime\":16360,\"fromTime\":0,\"toTime\":3240,\"duration\":3240,\"isDigitalHuman\":false},{\"materialId\":2439777,\"segmentId\":2439777,\"format\":\"Video\",\"segmentType\":\"OralSegment\",\"bgm_level\":1,\"url\":\"https://assets-one.example/DEBUG/digital_human/2024_03_26/1089847130144776192.webm\",\"duration\":2450,\"width\":1080,\"height\":1920,\"startTime\":0,\"endTime\":2470,\"fromTime\":0,\"toTime\":2450,\"cutParameter\":[],\"isDigitalHuman\":true,\"need_cut\":false,\"have_subtitle\":false,\"transform\":{\"rotate\":[0,0,0],\"scale\":[0.2604166666666667,0.2604166666666667,0],\"translate\":[0.25,0.25,0]}}]";
        String bgm = "[{\"tag\":\"欢快轻松\",\"title\":\"欢快轻快轻松欢滑稽搞笑幽默抖音bgm vlog背景音乐\",\"url\":\"https://assets-four.example/shetu_music/0_norm_bgm/70/115946dbf7448c8fafc6a927f98da419.wav\",\"duration\":147000,\"volume\":1,\"raw_audio_start\":0,\"rawAudioStart\":0,\"raw_audio_end\":16360,\"rawAudioEnd\":16360,\"audio_start\":0,\"audioStart\":0,\"audio_end\":16360,\"audioEnd\":16360}]";
        String transtion = "[{\"name\":\"push\",\"effectId\":\"0\",\"duration\":1000,\"fromTime\":0,\"toTime\":500,\"func\":\"easeIn\"}]";
        String filter= "[{\"startTime\":0,\"endTime\":2470,\"fragCodeList\":[\"https://assets-two.example/footage_effect/grow/grow1.frag\"],\"samplingList\":[1],\"uniformList\":[{\"range\":1.1}],\"from\":0,\"to\":1,\"layerStartTime\":0,\"layerEndTime\":2470},{\"startTime\":0,\"endTime\":2640,\"fragCodeList\":[\"https://assets-two.example/footage_effect/grow/grow1.frag\"],\"samplingList\":[1],\"uniformList\":[{\"range\":1.1}],\"from\":0,\"to\":1,\"layerStartTime\":2470,\"layerEndTime\":5110},{\"startTime\":0,\"endTime\":4030,\"fragCodeList\":[\"https://assets-two.example/footage_effect/grow/grow1.frag\"],\"samplingList\":[1],\"uniformList\":[{\"range\":1.1}],\"from\":0,\"to\":1,\"layerStartTime\":5110,\"layerEndTime\":9140},{\"startTime\":0,\"endTime\":3980,\"fragCodeList\":[\"https://assets-two.example/footage_effect/grow/grow1.frag\"],\"samplingList\":[1],\"uniformList\":[{\"range\":1.1}],\"from\":0,\"to\":1,\"layerStartTime\":9140,\"layerEndTime\":13120},{\"startTime\":0,\"endTime\":3240,\"fragCodeList\":[\"https://assets-two.example/footage_effect/grow/grow1.frag\"],\"samplingList\":[1],\"uniformList\":[{\"range\":1.1}],\"from\":0,\"to\":1,\"layerStartTime\":13120,\"layerEndTime\":16360}]";

        // The arguments follow the declared parameter order, so "[]" goes to pictureList and the
        // filter data to filterList. The output holds the bgm, oral audio, video, digital-human
        // and subtitle tracks, since text and photo stay empty. Each of the four picture
        // boundaries gets a transition.
        String json=VideoProtocolConvert(
                baseInfo,
                oralText,
                videoImage,
                bgm,
                transtion,
                "[]",
                filter);
        System.out.println(json);
    }
}
