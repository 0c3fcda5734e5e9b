/*
 * Turns a PAG template description and a request listing assets into one JSON video protocol with
 * a PAG compose track, a spoken-audio track and a background-music track.
 * genAiClothesVideoProtocol drives the flow. getPagLayerFromJSON rescales the template's layer
 * times, and createPagCompose sorts the template layers by type and fills them in place with the
 * request's images, videos and texts. getTtsByText then fetches one speech clip per title text
 * over HTTP, and each music clip is ducked under every speech clip. Two static counters hand out
 * clip and track ids and are shared by all calls, so the entry method is synchronized and resets
 * both before each build.
 */
package com.garridor.algorithm.portal.operator.aiVideoStudio;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.garridor.common.util.http.HttpUtil;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has only static members, so the two counters below are shared by every caller and rely on the
 * synchronized entry method.
 */
public class AITest {
    private static final Logger log = LoggerFactory.getLogger(AITest.class);
    private final static String ED_TEXT = "EdText";
    private final static String ED_VIDEO = "EdVideo";
    private final static String ED_IMAGE = "EdImage";
    /**
     * Read once at class load from the tts.url system property, falling back to the given URL when
     * the property is unset.
     */
    private final static String TTS_API = System.getProperty("tts.url", "https://tts-api.example/api/realtime");
    /**
     * Next clip id; within one build the compose clip, the speech clips and the music clips take
     * 0, 1, 2 and so on in creation order.
     */
    private static int layerIndex = 0;
    /**
     * Next track id; the three tracks take 0 (compose), 1 (music) and 2 (speech) in the order they
     * are created.
     */
    private static int trackIndex = 0;

    /**
     * Post-increment: returns the current value and then advances, so the first call after a reset
     * yields 0.
     */
    private static int getIncreaseIndex() {
        return layerIndex++;
    }

    private static int getTrackIncreaseIndex() {
        return trackIndex++;
    }


    /**
     * Builds the protocol from the request JSON (paramStr) and the template JSON (templateStr),
     * reading params.basicInfo from the request and basic plus layer from the template. Any
     * exception, including a failed TTS request, is logged and rethrown. It is synchronized
     * because both counters are static; parallel builds would otherwise interleave ids.
     */
    public static synchronized String genAiClothesVideoProtocol(String paramStr, String templateStr) throws Exception {
        // Reset on every call so that ids restart at 0 for each build.
        layerIndex = 0;
        trackIndex = 0;
        try {
            JSONObject assetJSON = JSONObject.parseObject(paramStr);
            // Must run before createPagCompose, which reads the rescaled layer times produced
            // here.
            JSONObject pagComposeLayerObj = getPagLayerFromJSON(templateStr);
            JSONObject pagBasicObj = pagComposeLayerObj.getJSONObject("basic");
            JSONObject params = assetJSON.getJSONObject("params");
            JSONObject videoJSON = new JSONObject();
            videoJSON.put("params", params);
            // basicInfo is also written at top level, and its videoUniqueId serves both as the
            // protocol id and as the TTS record_id.
            JSONObject basicInfo = new JSONObject(params.getJSONObject("basicInfo"));
            videoJSON.put("basicInfo", basicInfo);
            videoJSON.put("version", "2.0.0");
            videoJSON.put("videoUniqueId", basicInfo.getString("videoUniqueId"));
            videoJSON.put("ossUrl", basicInfo.getString("ossUrl"));
            // Integer division: the sample template's 13000000 gives 13000. That value becomes the
            // end time of the compose clip and of every music clip.
            int videoDuration = pagBasicObj.getIntValue("duration") / 1000;
            videoJSON.put("duration", videoDuration);
            // Fixed at 25 whatever fps the template's basic block states.
            videoJSON.put("fps", 25);
            videoJSON.put("width", pagBasicObj.getIntValue("width"));
            videoJSON.put("height", pagBasicObj.getIntValue("height"));
            videoJSON.put("CSVersion", "PAGClothes");
            videoJSON.put("isOpenHD", true);
            // Passed through from params. The compose clip's url comes from params.pag_oss_path
            // instead.
            String pag_info_oss_path = params.getString("pag_info_oss_path");
            videoJSON.put("pag_info_oss_path", pag_info_oss_path);
            // Filled at the end only with the tracks that end up having children.
            videoJSON.put("tracks", new JSONArray());
            //pagTrack
            JSONObject pagTrackObject = new JSONObject();
            pagTrackObject.put("trackType", "pagCompose");
            // Track ids come out as 0 here, 1 for music and 2 for speech.
            pagTrackObject.put("trackId", String.valueOf(getTrackIncreaseIndex()));
            pagTrackObject.put("children", new JSONArray());

            //bgmTrack
            JSONObject bgmTrackObject = new JSONObject();
            bgmTrackObject.put("trackType", "bgmAudio");
            bgmTrackObject.put("trackId", String.valueOf(getTrackIncreaseIndex()));
            bgmTrackObject.put("children", new JSONArray());

            //oralTrack
            JSONObject oralTrackObject = new JSONObject();
            oralTrackObject.put("trackType", "oralAudio");
            oralTrackObject.put("trackId", String.valueOf(getTrackIncreaseIndex()));
            oralTrackObject.put("children", new JSONArray());

            // Returns the filled compose clip under childrenObj and the template's text layers, in
            // template order, under pagTextList.
            JSONObject combizeObj = createPagCompose(pagComposeLayerObj, assetJSON);
            //pag track
            JSONObject pagChildren = combizeObj.getJSONObject("childrenObj");
            // The children list always holds exactly this one compose clip, so the compose track
            // is always emitted.
            pagTrackObject.put("children", Lists.newArrayList(pagChildren));

            // Times only the TTS loop that follows.
            long start = System.currentTimeMillis();
            JSONArray pagTextList = combizeObj.getJSONArray("pagTextList");
            // title_texts is matched to text layers by position: the i-th entry is spoken from the
            // start of the i-th EdText layer of the template.
            if (assetJSON.containsKey("title_texts")) {
                JSONArray bgmList = assetJSON.getJSONArray("title_texts");
                for (int i = 0; i < bgmList.size(); i++) {
                    JSONObject paramBgmObj = bgmList.getJSONObject(i);
                    Boolean needTts = paramBgmObj.getBoolean("needTts");
                    String text = paramBgmObj.getString("text");
                    // Entries with needTts false, with empty text, or whose index goes past the
                    // number of text layers produce no speech clip.
                    if (needTts && !text.isEmpty() && i < pagTextList.size()) {
                        JSONObject fade = pagTextList.getJSONObject(i);
                        // Already rescaled by getPagLayerFromJSON, so 11000000 in the template
                        // reads as 11000 here.
                        int gmtStuffStart = fade.getIntValue("gmtStuffStart");
                        int gmtStuffEnd = fade.getIntValue("gmtStuffEnd");
                        // One blocking HTTP request per spoken text. A response without data
                        // throws and aborts the whole build.
                        JSONObject ttsObject = getTtsByText(paramBgmObj, basicInfo.getString("videoUniqueId"));
                        int tts_duration = ttsObject.getIntValue("tts_duration");
                        JSONObject oralObj = new JSONObject();
                        oralObj.put("startTime", gmtStuffStart);
                        // Clip length follows the speech, not the layer: a start of 11000 plus a
                        // tts_duration of 3000 gives an end of 14000 whatever the layer's end.
                        oralObj.put("endTime", gmtStuffStart + tts_duration);
                        oralObj.put("fromTime", 0);
                        oralObj.put("toTime", tts_duration);
                        oralObj.put("url", ttsObject.getString("tts_oss_path"));
                        // Ids continue after the compose clip's 0, so speech clips take 1, 2 and
                        // so on.
                        oralObj.put("id", String.valueOf(getIncreaseIndex()));
                        oralObj.put("playRate", 1);
                        oralTrackObject.getJSONArray("children").add(oralObj);
                    }
                }
            }
            // Measures the elapsed time from the start mark set before the TTS loop.
            log.info("tts cost time: " + (System.currentTimeMillis() - start) + " ms");

            // Runs after the TTS loop because the ducking entries below read the speech clips
            // already added to the speech track.
            if (assetJSON.containsKey("bgm_audios")) {
                JSONArray bgmList = assetJSON.getJSONArray("bgm_audios");
                for (int i = 0; i < bgmList.size(); i++) {
                    JSONObject paramBgmObj = bgmList.getJSONObject(i);
                    JSONObject bgmObj = new JSONObject();
                    // Each music clip spans the whole video, from 0 to videoDuration, at play rate
                    // 1.
                    bgmObj.put("startTime", 0);
                    bgmObj.put("endTime", videoDuration);
                    bgmObj.put("fromTime", 0);
                    bgmObj.put("toTime", videoDuration);
                    bgmObj.put("url", paramBgmObj.getString("oss_path"));
                    bgmObj.put("id", String.valueOf(getIncreaseIndex()));
                    bgmObj.put("playRate", 1);
                    bgmObj.put("fade", new JSONArray());
                    // One ducking entry per speech clip lowers the music during that clip's
                    // startTime..endTime.
                    JSONArray oralList = oralTrackObject.getJSONArray("children");
                    for (int j = 0; j < oralList.size(); j++) {
                        JSONObject oralObj = oralList.getJSONObject(j);
                        int startTime = oralObj.getIntValue("startTime");
                        int endTime = oralObj.getIntValue("endTime");
                        //fade bgm
                        JSONObject fadeVolume = new JSONObject();
                        // Volume of the music while speech plays; the full-length entry below uses
                        // 1.0.
                        fadeVolume.put("volume", 0.7);
                        fadeVolume.put("startTime", startTime);
                        fadeVolume.put("endTime", endTime);
                        bgmObj.getJSONArray("fade").add(fadeVolume);
                    }
                    //fade bgm
                    JSONObject fade = new JSONObject();
                    fade.put("volume", 1.0);
                    fade.put("fadeOut", 2000);
                    fade.put("startTime", 0);
                    fade.put("endTime", videoDuration);
                    bgmObj.getJSONArray("fade").add(fade);
                    bgmTrackObject.getJSONArray("children").add(bgmObj);
                }
            }
            // Output order is compose, speech, music, which differs from the track id order 0, 2,
            // 1. An empty speech or music track is left out.
            if (pagTrackObject.getJSONArray("children").size() != 0) {
                videoJSON.getJSONArray("tracks").add(pagTrackObject);
            }
            if (oralTrackObject.getJSONArray("children").size() != 0) {
                videoJSON.getJSONArray("tracks").add(oralTrackObject);
            }
            if (bgmTrackObject.getJSONArray("children").size() != 0) {
                videoJSON.getJSONArray("tracks").add(bgmTrackObject);
            }
            return videoJSON.toString();
        } catch (Exception e) {
            // Logs only the message; the same exception is rethrown to the caller.
            log.error("AI-clothes {}", e.getMessage());
            throw e;
        }
    }

    /**
     * Builds the single compose clip and fills template layers with request assets. Layers are
     * changed in place: the per-type lists hold the same objects as composeLayerList, so every
     * change shows up in the compose array written at the end.
     */
    private static JSONObject createPagCompose(JSONObject pagComposeLayerObj, JSONObject assetJSON) {
        JSONObject pagBasicObj = pagComposeLayerObj.getJSONObject("basic");
        JSONObject params = assetJSON.getJSONObject("params");
        //compose
        int videoDuration = pagBasicObj.getIntValue("duration") / 1000;
        String pag_oss_path = params.getString("pag_oss_path");
        JSONObject childrenObj = new JSONObject();
        // First clip id of a build, 0 after the reset.
        childrenObj.put("id", String.valueOf(getIncreaseIndex()));
        childrenObj.put("format", "pag");
        // Width and height stay 0, the transform is identity, and the clip spans 0..videoDuration
        // at play rate 1.
        childrenObj.put("width", 0);
        childrenObj.put("height", 0);
        childrenObj.put("url", pag_oss_path);
        childrenObj.put("repeatMode", 2);
        JSONObject transform = new JSONObject();
        transform.put("rotate", Lists.newArrayList(0, 0, 0));
        transform.put("scale", Lists.newArrayList(1, 1, 1));
        transform.put("translate", Lists.newArrayList(0, 0, 0));
        childrenObj.put("transform", transform);
        childrenObj.put("startTime", 0);
        childrenObj.put("endTime", videoDuration);
        childrenObj.put("fromTime", 0);
        childrenObj.put("toTime", videoDuration);
        childrenObj.put("playRate", 1);

        // The same array the template parse produced, with layer times already divided by 1000.
        JSONArray composeLayerList = pagComposeLayerObj.getJSONArray("composeLayer");
        JSONArray pagImageList = new JSONArray();
        JSONArray pagVideoList = new JSONArray();
        JSONArray pagTextList = new JSONArray();
        JSONArray pagPlaceVideoList = new JSONArray();
        JSONArray pagMainImageList = new JSONArray();
        JSONArray pagModelImageList = new JSONArray();
        // Sorts layers by garridorType. Layers of any other type stay in the compose array but
        // receive no asset.
        for (int i = 0; i < composeLayerList.size(); i++) {
            JSONObject layerObj = composeLayerList.getJSONObject(i);
            String garridorType = layerObj.getString("garridorType");
            if (Objects.equals(garridorType, ED_VIDEO)) {
                String markName = layerObj.getString("markName");
                // Substring test on markName: "v_1&placeholder" goes to the placeholder list,
                // "v_7&video" to the regular video list.
                if (markName.contains("placeholder")) {
                    pagPlaceVideoList.add(layerObj);
                } else {
                    pagVideoList.add(layerObj);
                }
            } else if (Objects.equals(garridorType, ED_IMAGE)) {
                String markName = layerObj.getString("markName");
                // Checked in order, so a markName containing both mainImage and modelImage counts
                // as a main image.
                if (markName.contains("mainImage")) {
                    pagMainImageList.add(layerObj);
                } else if (markName.contains("modelImage")) {
                    pagModelImageList.add(layerObj);
                } else {
                    // Gives a plain image layer a random pick from all images. If any image of
                    // another type exists, getLayerObj later overwrites this URL.
                    if (assetJSON.containsKey("images") && !assetJSON.getJSONArray("images").isEmpty()) {
                        JSONArray resourceList = assetJSON.getJSONArray("images");
                        // Math.random() is in [0,1), so scaling by the size and truncating yields
                        // an index from 0 to size-1; with three images it picks 0, 1 or 2.
                        int randomNum = (int) (Math.random() * resourceList.size());
                        layerObj.put("imageUrl", resourceList.getJSONObject(randomNum).getString("oss_path"));
                    }
                    pagImageList.add(layerObj);
                }
            } else if (Objects.equals(garridorType, ED_TEXT)) {
                // Iterates over a copied key array so the puts below cannot disturb the iteration.
                // fontSpec gets the value of fontStyle or fontType, and fontFamily gets fontName
                // or fontFamily; when both keys exist, the one met last in key order wins.
                for (Object o : layerObj.keySet().toArray()) {
                    String key = String.valueOf(o);
                    if (key.equals("fontStyle") || key.equals("fontType")) {
                        layerObj.put("fontSpec", layerObj.getString(key));
                    }
                    if (key.equals("fontName") || key.equals("fontFamily")) {
                        layerObj.put("fontFamily", layerObj.getString(key));
                    }
                }
                // Text layers keep template order, which decides which title_texts entry and which
                // speech clip each one gets.
                pagTextList.add(layerObj);
            }
        }
        // Images are split by type: mainItem feeds mainImage layers, modelFitting feeds modelImage
        // layers, and anything else feeds the plain image layers.
        if (assetJSON.containsKey("images")) {
            JSONArray resPlaceholderList = new JSONArray();
            JSONArray resModelPicList = new JSONArray();
            JSONArray resNormalPicList = new JSONArray();
            JSONArray resourceList = assetJSON.getJSONArray("images");
            for (int i = 0; i < resourceList.size(); i++) {
                JSONObject layerObject = resourceList.getJSONObject(i);
                String resType = layerObject.getString("type");
                if (Objects.equals(resType, "mainItem")) {
                    resPlaceholderList.add(layerObject);
                } else if (Objects.equals(resType, "modelFitting")) {
                    resModelPicList.add(layerObject);
                } else {
                    resNormalPicList.add(layerObject);
                }
            }
            // Fill rule used for every layer group: layer i takes resource i; once resources run
            // out, each further layer takes resource 0; with no resources the layer is left as it
            // is. For example, three mainImage layers and one mainItem image all get that one
            // image.
            for (int i = 0; i < pagMainImageList.size(); i++) {
                if (i < resPlaceholderList.size()) {
                    JSONObject layerObject = pagMainImageList.getJSONObject(i);
                    JSONObject resourceObj = resPlaceholderList.getJSONObject(i);
                    getLayerObj(layerObject, resourceObj);
                } else if (resPlaceholderList.size() != 0) {
                    JSONObject layerObject = pagMainImageList.getJSONObject(i);
                    JSONObject resourceObj = resPlaceholderList.getJSONObject(0);
                    getLayerObj(layerObject, resourceObj);
                }
            }
            for (int i = 0; i < pagModelImageList.size(); i++) {
                if (i < resModelPicList.size()) {
                    JSONObject layerObject = pagModelImageList.getJSONObject(i);
                    JSONObject resourceObj = resModelPicList.getJSONObject(i);
                    getLayerObj(layerObject, resourceObj);
                } else if (resModelPicList.size() != 0) {
                    JSONObject layerObject = pagModelImageList.getJSONObject(i);
                    JSONObject resourceObj = resModelPicList.getJSONObject(0);
                    getLayerObj(layerObject, resourceObj);
                }
            }
            for (int i = 0; i < pagImageList.size(); i++) {
                if (i < resNormalPicList.size()) {
                    JSONObject layerObject = pagImageList.getJSONObject(i);
                    JSONObject resourceObj = resNormalPicList.getJSONObject(i);
                    getLayerObj(layerObject, resourceObj);
                } else if (resNormalPicList.size() != 0) {
                    JSONObject layerObject = pagImageList.getJSONObject(i);
                    JSONObject resourceObj = resNormalPicList.getJSONObject(0);
                    getLayerObj(layerObject, resourceObj);
                }
            }
        }

        // Same fill rule for regular video layers. With the sample data, the five non-placeholder
        // layers v_8, v_7, v_6, v_5 and v_4 meet four videos, so v_4 gets videos[0].
        if (assetJSON.containsKey("videos")) {
            JSONArray resPlaceholderList = assetJSON.getJSONArray("videos");
            for (int i = 0; i < pagVideoList.size(); i++) {
                if (i < resPlaceholderList.size()) {
                    JSONObject resourceObj = resPlaceholderList.getJSONObject(i);
                    JSONObject textLayer = pagVideoList.getJSONObject(i);
                    getLayerObj(textLayer, resourceObj);
                } else if (resPlaceholderList.size() != 0) {
                    // Here resourceObj holds the layer and textLayer holds videos[0]. The call
                    // still passes the layer first and the asset second.
                    JSONObject resourceObj = pagVideoList.getJSONObject(i);
                    JSONObject textLayer = resPlaceholderList.getJSONObject(0);
                    getLayerObj(resourceObj, textLayer);
                }
            }
        }

        // Placeholder layers draw from placeholder_videos with the same rule. The sample has three
        // such layers (v_3, v_2, v_1) and four videos, so each layer gets its own.
        if (assetJSON.containsKey("placeholder_videos")) {
            JSONArray resPlaceholderList = assetJSON.getJSONArray("placeholder_videos");
            for (int i = 0; i < pagPlaceVideoList.size(); i++) {
                if (i < resPlaceholderList.size()) {
                    JSONObject resourceObj = resPlaceholderList.getJSONObject(i);
                    JSONObject textLayer = pagPlaceVideoList.getJSONObject(i);
                    getLayerObj(textLayer, resourceObj);
                } else if (resPlaceholderList.size() != 0) {
                    // As above, resourceObj is the layer and textLayer is the first placeholder
                    // video, passed in layer-then-asset order.
                    JSONObject resourceObj = pagPlaceVideoList.getJSONObject(i);
                    JSONObject textLayer = resPlaceholderList.getJSONObject(0);
                    getLayerObj(resourceObj, textLayer);
                }
            }
        }

        // Text layers take title_texts by index only. With fewer titles than layers, the remaining
        // layers keep their template text, with no fallback to the first title.
        if (assetJSON.containsKey("title_texts")) {
            JSONArray resPlaceholderList = assetJSON.getJSONArray("title_texts");
            for (int i = 0; i < pagTextList.size(); i++) {
                if (i < resPlaceholderList.size()) {
                    JSONObject resourceObj = resPlaceholderList.getJSONObject(i);
                    JSONObject textLayer = pagTextList.getJSONObject(i);
                    getLayerObj(textLayer, resourceObj);
                }
            }
        }
        // The array now carries every asset written in place above.
        childrenObj.put("compose", composeLayerList);
        // An empty array in gives an empty commonEffects array out.
        JSONArray resPlaceholderList = new JSONArray();
        childrenObj.put("commonEffects", getFilterList(resPlaceholderList));
        // Both entries are read by genAiClothesVideoProtocol: childrenObj becomes the compose
        // track's child, and pagTextList supplies the speech start times.
        JSONObject layerObj = new JSONObject();
        layerObj.put("pagTextList", pagTextList);
        layerObj.put("childrenObj", childrenObj);
        return layerObj;
    }

    /**
     * Requests speech for one text and returns tts_duration and tts_oss_path, taken from the first
     * element of the response's data array. speechRate becomes 0 when absent. The request JSON is
     * also printed to standard output before sending.
     */
    private static JSONObject getTtsByText(JSONObject textObj, String videoUniqueId) throws Exception {
        float speechRate = textObj.getFloatValue("speechRate");
        String speaker = textObj.getString("speaker");
        String text = textObj.getString("text");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("algoType", "tts");
        jsonObject.put("ListOfSentence", Lists.newArrayList(text));
        jsonObject.put("ListOfSpeaker", Lists.newArrayList(speaker));
        jsonObject.put("source", "ai-clothing");
        jsonObject.put("record_id", videoUniqueId);
        jsonObject.put("splitWord", false);
        jsonObject.put("volumeSize", 1);
        jsonObject.put("speechRate", speechRate);
        System.out.println(jsonObject.toJSONString());
        // Sends one sentence and one speaker per request; record_id ties the request to the video
        // being built.
        String res = HttpUtil.getInstance().doPost(TTS_API, jsonObject.toJSONString());
        JSONObject ttsObject = JSONObject.parseObject(res);
        JSONArray ttsList = ttsObject.getJSONArray("data");
        // A null or empty data array both count as failure.
        if (ttsList != null && ttsList.size() != 0) {
            JSONObject resultObj = new JSONObject();
            JSONObject ttsObj = ttsList.getJSONObject(0);
            int duration = ttsObj.getIntValue("duration");
            String audio_oss_path = ttsObj.getString("audio_oss_path");
            resultObj.put("tts_duration", duration);
            resultObj.put("tts_oss_path", audio_oss_path);
            return resultObj;
        } else {
            // The message is the raw response body. The exception reaches
            // genAiClothesVideoProtocol, which logs and rethrows it, so one failed speech request
            // fails the whole build.
            throw new Exception(res);
        }
    }


    /**
     * Writes an asset into a template layer according to the layer's own garridorType, then sets
     * isOpenGauss 0 and scaleMode 3 on every layer passed in, whatever its type.
     */
    private static void getLayerObj(JSONObject pagLayer, JSONObject resourceObj) {
        String garridorType = pagLayer.getString("garridorType");
        String url = resourceObj.getString("oss_path");
        if (Objects.equals(garridorType, ED_VIDEO)) {
            int layerStart = pagLayer.getIntValue("gmtStuffStart");
            int layerEnd = pagLayer.getIntValue("gmtStuffEnd");
            pagLayer.put("creativeMaterialProcessUrl", url);
            pagLayer.put("gmtInterceptStart", 0);
            // The intercept length equals the layer's slot: with rescaled times 7000 to 9000 it is
            // 2000, starting at offset 0 of the asset.
            pagLayer.put("gmtInterceptEnd", layerEnd - layerStart);
        } else if (Objects.equals(garridorType, ED_IMAGE)) {
            pagLayer.put("imageUrl", url);
        } else if (Objects.equals(garridorType, ED_TEXT)) {
            // Text layers take the resource's text, not its oss_path.
            pagLayer.put("text", resourceObj.getString("text"));
        }
        pagLayer.put("isOpenGauss", 0);
        pagLayer.put("scaleMode", 3);
    }

    /**
     * Maps each input entry to a filter effect over the same startTime..endTime range. Each effect
     * uses a fixed shader URL for both frag code and sampling and an empty uniform map.
     */
    private static JSONArray getFilterList(JSONArray jsonArray) {
        JSONArray filterList = new JSONArray();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            int startTime = jsonObject.getIntValue("startTime");
            int endTime = jsonObject.getIntValue("endTime");
            JSONObject object = new JSONObject();
            object.put("startTime", startTime);
            object.put("endTime", endTime);
            object.put("fragCodeList", Lists.newArrayList("https://algo-data.example/footage_effect/filter/gray.frag"));
            object.put("samplingList", Lists.newArrayList("https://algo-data.example/footage_effect/filter/gray.frag"));
            object.put("uniformList", new JSONObject());
            object.put("from", 0);
            object.put("form", 1);
            filterList.add(object);
        }
        return filterList;
    }


    /**
     * Wraps the template as composeLayer plus basic and divides each layer's gmtStuffStart and
     * gmtStuffEnd by 1000 in place. The loop changes the same array already stored under
     * composeLayer, so the two steps can run in either order. Integer division truncates: 1500
     * would become 1, and 11000000 becomes 11000.
     */
    private static JSONObject getPagLayerFromJSON(String pagLayerStr) {
        JSONObject srcJSON = JSONObject.parseObject(pagLayerStr);
        JSONObject layerObj = new JSONObject();
        layerObj.put("composeLayer", srcJSON.getJSONArray("layer"));
        JSONArray layerList = srcJSON.getJSONArray("layer");
        for (int i = 0; i < layerList.size(); i++) {
            JSONObject pagLayerObj = layerList.getJSONObject(i);
            int layerStart = pagLayerObj.getIntValue("gmtStuffStart") / 1000;
            int layerEnd = pagLayerObj.getIntValue("gmtStuffEnd") / 1000;
            pagLayerObj.put("gmtStuffStart", layerStart);
            pagLayerObj.put("gmtStuffEnd", layerEnd);
        }
        layerObj.put("basic", srcJSON.getJSONObject("basic"));
        return layerObj;
    }


    /**
     * Sample run with a 720x960 template holding six text and eight video layers, and a request
     * with one music track, two images, six spoken titles and eight videos. The six titles trigger
     * six live TTS requests before the protocol is printed. The two images find no image layers in
     * this template.
     */
    public static void main(String[] args) throws Exception {

        String pagStr = "{\"basic\":{\"duration\":13000000,\"fps\":25.0,\"height\":960,\"uniqueKey\":\"--1-0-0-13000000-720-960\",\"width\":720},\"layer\":[{\"expectTextCount\":\"20\",\"fontFamily\":\"Noto Sans CJK SC\",\"fontName\":\"Noto Sans CJK SC\",\"fontSize\":16.0,\"fontStyle\":\"Regular\",\"fontType\":\"Regular\",\"gmtStuffEnd\":13000000,\"gmtStuffStart\":0,\"layerHeight\":0.0,\"layerId\":59,\"layerIndex\":1,\"layerName\":\"t_1|20\",\"layerUniqueKey\":\"t_1|20&subtitles-1-502-0-13000000-0-0\",\"layerWidth\":0.0,\"markName\":\"t_1|20&subtitles\",\"mediaType\":\"Text\",\"garridorType\":\"EdText\",\"paddingId\":502,\"text\":\"sOOTD          fallfashion                 new product     2024vol.13\",\"visible\":true},{\"expectTextCount\":\"6\",\"fontFamily\":\"Noto Sans CJK SC\",\"fontName\":\"Noto Sans CJK SC\",\"fontSize\":33.0,\"fontStyle\":\"Medium\",\"fontType\":\"Medium\",\"gmtStuffEnd\":13000000,\"gmtStuffStart\":11000000,\"layerHeight\":0.0,\"layerId\":57,\"layerIndex\":2,\"layerName\":\"t_5|6\",\"layerUniqueKey\":\"t_5|6&subtitles-2-1330-11000000-13000000-0-0\",\"layerWidth\":0.0,\"markName\":\"t_5|6&subtitles\",\"mediaType\":\"Text\",\"garridorType\":\"EdText\",\"paddingId\":1330,\"text\":\"更轻 更有弹性\",\"visible\":true},{\"expectTextCount\":\"12\",\"fontFamily\":\"Noto Sans CJK SC\",\"fontName\":\"Noto Sans CJK SC\",\"fontSize\":33.0,\"fontStyle\":\"Medium\",\"fontType\":\"Medium\",\"gmtStuffEnd\":11000000,\"gmtStuffStart\":9000000,\"layerHeight\":0.0,\"layerId\":55,\"layerIndex\":3,\"layerName\":\"t_4|12\",\"layerUniqueKey\":\"t_4|12&subtitles-3-1329-9000000-11000000-0-0\",\"layerWidth\":0.0,\"markName\":\"t_4|12&subtitles\",\"mediaType\":\"Text\",\"garridorType\":\"EdText\",\"paddingId\":1329,\"text\":\"女神范高级收腰风衣外套\",\"visible\":true},{\"expectTextCount\":\"6\",\"fontFamily\":\"Noto Sans CJK SC\",\"fontName\":\"Noto Sans CJK SC\",\"fontSize\":33.0,\"fontStyle\":\"Medium\",\"fontType\":\"Medium\",\"gmtStuffEnd\":9000000,\"gmtStuffStart\":7000000,\"layerHeight\":0.0,\"layerId\":53,\"layerIndex\":4,\"layerName\":\"t_3|6\",\"layerUniqueKey\":\"t_3|6&subtitles-4-1328-7000000-9000000-0-0\",\"layerWidth\":0.0,\"markName\":\"t_3|6&subtitles\",\"mediaType\":\"Text\",\"garridorType\":\"EdText\",\"paddingId\":1328,\"text\":\"更轻 更有弹性\",\"visible\":true},{\"expectTextCount\":\"6\",\"fontFamily\":\"Noto Sans CJK SC\",\"fontName\":\"Noto Sans CJK SC\",\"fontSize\":33.0,\"fontStyle\":\"Medium\",\"fontType\":\"Medium\",\"gmtStuffEnd\":7000000,\"gmtStuffStart\":5000000,\"layerHeight\":0.0,\"layerId\":51,\"layerIndex\":5,\"layerName\":\"t_2|6\",\"layerUniqueKey\":\"t_2|6&subtitles-5-1327-5000000-7000000-0-0\",\"layerWidth\":0.0,\"markName\":\"t_2|6&subtitles\",\"mediaType\":\"Text\",\"garridorType\":\"EdText\",\"paddingId\":1327,\"text\":\"更轻 更有弹性\",\"visible\":true},{\"expectTextCount\":\"12\",\"fontFamily\":\"Noto Sans CJK SC\",\"fontName\":\"Noto Sans CJK SC\",\"fontSize\":33.0,\"fontStyle\":\"Medium\",\"fontType\":\"Medium\",\"gmtStuffEnd\":5000000,\"gmtStuffStart\":3000000,\"layerHeight\":0.0,\"layerId\":49,\"layerIndex\":6,\"layerName\":\"t_1|12\",\"layerUniqueKey\":\"t_1|12&subtitles-6-1326-3000000-5000000-0-0\",\"layerWidth\":0.0,\"markName\":\"t_1|12&subtitles\",\"mediaType\":\"Text\",\"garridorType\":\"EdText\",\"paddingId\":1326,\"text\":\"女神范高级收腰风衣外套\",\"visible\":true},{\"gmtStuffEnd\":13000000,\"gmtStuffStart\":11000000,\"layerHeight\":1000.0,\"layerId\":56,\"layerIndex\":0,\"layerName\":\"v_8\",\"layerUniqueKey\":\"v_8&placeholde-0-547-11000000-13000000-750-1000\",\"layerWidth\":750.0,\"markName\":\"v_8&placeholde\",\"mediaType\":\"Video\",\"garridorType\":\"EdVideo\",\"paddingId\":547,\"visible\":true},{\"gmtStuffEnd\":11000000,\"gmtStuffStart\":9000000,\"layerHeight\":1300.0,\"layerId\":54,\"layerIndex\":1,\"layerName\":\"v_7\",\"layerUniqueKey\":\"v_7&video-1-545-9000000-11000000-975-1300\",\"layerWidth\":975.0,\"markName\":\"v_7&video\",\"mediaType\":\"Video\",\"garridorType\":\"EdVideo\",\"paddingId\":545,\"visible\":true},{\"gmtStuffEnd\":9000000,\"gmtStuffStart\":7000000,\"layerHeight\":1300.0,\"layerId\":52,\"layerIndex\":2,\"layerName\":\"v_6\",\"layerUniqueKey\":\"v_6&video-2-540-7000000-9000000-975-1300\",\"layerWidth\":975.0,\"markName\":\"v_6&video\",\"mediaType\":\"Video\",\"garridorType\":\"EdVideo\",\"paddingId\":540,\"visible\":true},{\"gmtStuffEnd\":7000000,\"gmtStuffStart\":5000000,\"layerHeight\":1000.0,\"layerId\":50,\"layerIndex\":3,\"layerName\":\"v_5\",\"layerUniqueKey\":\"v_5&video-3-537-5000000-7000000-750-1000\",\"layerWidth\":750.0,\"markName\":\"v_5&video\",\"mediaType\":\"Video\",\"garridorType\":\"EdVideo\",\"paddingId\":537,\"visible\":true},{\"gmtStuffEnd\":5000000,\"gmtStuffStart\":3000000,\"layerHeight\":1300.0,\"layerId\":48,\"layerIndex\":4,\"layerName\":\"v_4\",\"layerUniqueKey\":\"v_4&video-4-535-3000000-5000000-975-1300\",\"layerWidth\":975.0,\"markName\":\"v_4&video\",\"mediaType\":\"Video\",\"garridorType\":\"EdVideo\",\"paddingId\":535,\"visible\":true},{\"gmtStuffEnd\":3000000,\"gmtStuffStart\":2000000,\"layerHeight\":1008.0,\"layerId\":47,\"layerIndex\":5,\"layerName\":\"v_3\",\"layerUniqueKey\":\"v_3&placeholder-5-526-2000000-3000000-756-1008\",\"layerWidth\":756.0,\"markName\":\"v_3&placeholder\",\"mediaType\":\"Video\",\"garridorType\":\"EdVideo\",\"paddingId\":526,\"visible\":true},{\"gmtStuffEnd\":2000000,\"gmtStuffStart\":1000000,\"layerHeight\":960.0,\"layerId\":46,\"layerIndex\":6,\"layerName\":\"v_2\",\"layerUniqueKey\":\"v_2&placeholder-6-525-1000000-2000000-720-960\",\"layerWidth\":720.0,\"markName\":\"v_2&placeholder\",\"mediaType\":\"Video\",\"garridorType\":\"EdVideo\",\"paddingId\":525,\"visible\":true},{\"gmtStuffEnd\":1000000,\"gmtStuffStart\":0,\"layerHeight\":1008.0,\"layerId\":45,\"layerIndex\":7,\"layerName\":\"v_1\",\"layerUniqueKey\":\"v_1&placeholder-7-524-0-1000000-756-1008\",\"layerWidth\":756.0,\"markName\":\"v_1&placeholder\",\"mediaType\":\"Video\",\"garridorType\":\"EdVideo\",\"paddingId\":524,\"visible\":true}]}";
        String params = "{\"bgm_audios\":[{\"oss_path\":\"https://music-assets.example/shetu_music/01b65a93d8b1211e3fb938c70c79469c.wav\"}],\"images\":[{\"oss_path\":\"https://creative-assets.example/algorithm/imagegen/qn_applet/DEV/c01189ee9f5c47338223c5e216305c90-3077924978-0.png\",\"type\":\"mainItem\"},{\"oss_path\":\"https://creative-assets.example/algorithm/imagegen/qn_applet/DEV/60c32eb5bca74f91986d5fbdffbef7c2-2482989528-0.png\",\"type\":\"modelFitting\"}],\"params\":{\"basicInfo\":{\"videoUniqueId\":\"c01189ee9f5c47338223c5e216305c90\"},\"pag_info_oss_path\":\"https://algo-data.example/ai-clothes/ai-clothes-pag/v1/8.json\",\"pag_oss_path\":\"https://algo-data.example/ai-clothes/ai-clothes-pag/v1/8.pag\"},\"placeholder_videos\":[{\"oss_path\":\"https://algo-data.example/ai-clothes/empty_lens/pexels-author-one-9008315%20(Original).mp4\"},{\"oss_path\":\"https://algo-data.example/ai-clothes/empty_lens/pexels-author-two-6810202%20(2160p).mp4\"},{\"oss_path\":\"https://algo-data.example/ai-clothes/empty_lens/pexels-author-three-20144592%20(2160p).mp4\"},{\"oss_path\":\"https://algo-data.example/ai-clothes/empty_lens/pexels-author-four-19820031%20(1080p).mp4\"}],\"title_texts\":[{\"needTts\":true,\"speaker\":\"BV009_DPE_streaming\",\"speechRate\":0,\"text\":\"我们的衣服以其卓越的品质和独特的设计而闻名\"},{\"needTts\":true,\"speaker\":\"BV009_DPE_streaming\",\"speechRate\":0,\"text\":\"最优质材料\"},{\"needTts\":true,\"speaker\":\"BV009_DPE_streaming\",\"speechRate\":0,\"text\":\"都能让您焕发出自信的光彩\"},{\"needTts\":true,\"speaker\":\"BV009_DPE_streaming\",\"speechRate\":0,\"text\":\"耐用舒适\"},{\"needTts\":true,\"speaker\":\"BV009_DPE_streaming\",\"speechRate\":0,\"text\":\"时尚实用\"},{\"needTts\":true,\"speaker\":\"BV009_DPE_streaming\",\"speechRate\":0,\"text\":\"无论是日常穿着还是特殊场合\"}],\"videos\":[{\"oss_path\":\"https://algo-data.example/xyz/tempdata/d_00001_91ODIc-gMDS_l64_s1.mp4\"},{\"oss_path\":\"https://algo-data.example/xyz/tempdata/d_00001_91ODIc-gMDS_l96_s1.mp4\"},{\"oss_path\":\"https://algo-data.example/xyz/tempdata/d_00001_91cC%2B1%2BC4SS_l96_s1.mp4\"},{\"oss_path\":\"https://algo-data.example/xyz/tempdata/d_00001_91cqgHAeFJS_l64_s1.mp4\"}]}";

        String json = genAiClothesVideoProtocol(params, pagStr);
        System.out.println(json);
    }
}
