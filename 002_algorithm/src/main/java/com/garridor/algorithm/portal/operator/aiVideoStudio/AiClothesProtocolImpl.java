/*
 * Builds a JSON video-render description from a PAG template description and a request asset JSON.
 * The template's layers are parsed and their start and end times divided by 1000. Image, video and
 * text layers are then filled with the asset's URLs and texts. The result is laid out as three
 * tracks: the PAG composition, background music and spoken audio. Spoken audio comes from posting
 * each title text to a TTS HTTP service and reading back the audio path and duration. Two static
 * counters hand out track ids and clip ids; genAiClothesVideoProtocol resets both to zero each
 * time it starts.
 */
package com.garridor.algorithm.portal.operator.aiVideoStudio;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.garridor.common.util.http.HttpUtil;

import java.util.Objects;

public class AiClothesProtocolImpl {

    /**
     * Endpoint that getTtsByText posts every TTS request to.
     */
    private static String TTS_API = "https://tts-realtime.example/api/realtime";

    /**
     * Counter for clip ids. It is static, so every call into the class shares it, and
     * genAiClothesVideoProtocol sets it back to 0 before building.
     */
    private static int layerIndex = 0;

    /**
     * Counter for track ids. It is reset together with layerIndex, so one build always numbers its
     * three tracks 0, 1 and 2.
     */
    private static int trackIndex = 0;

    /**
     * Post-increment: returns the current value and then advances it. The first call after a reset
     * yields 0 and the next yields 1.
     */
    private static int getIncreaseIndex() {
        return layerIndex++;
    }

    /**
     * Same post-increment pattern as getIncreaseIndex, but on the track counter.
     */
    private static int getTrackIncreaseIndex() {
        return trackIndex++;
    }



    /**
     * Entry point. paramStr is the asset JSON, which must hold "params" with a nested "basicInfo".
     * templateStr is the template JSON, which must hold "basic" and "layer". Returns the
     * serialized protocol. If any step throws, for example because a required key is missing, it
     * prints the message and returns "{}".
     */
    public static String genAiClothesVideoProtocol(String paramStr,String templateStr){

        // Both counters must be zeroed before anything calls the id getters. Otherwise ids would
        // continue from the previous build.
        layerIndex = 0;
        trackIndex = 0;
        try {
            JSONObject assetJSON = JSONObject.parseObject(paramStr);
            // The template is normalised first: every layer's gmtStuffStart and gmtStuffEnd are
            // divided by 1000 here, before any layer time is read below.
            JSONObject pagComposeLayerObj = getPagLayerFromJSON(templateStr);

            JSONObject pagBasicObj = pagComposeLayerObj.getJSONObject("basic");
            JSONObject params = assetJSON.getJSONObject("params");
            JSONObject videoJSON = new JSONObject();
            videoJSON.put("params",params);
            // basicInfo supplies videoUniqueId and ossUrl to the top level. A missing basicInfo
            // makes the getString calls below throw, and the method returns "{}".
            JSONObject basicInfo = new JSONObject(params.getJSONObject("basicInfo"));
            videoJSON.put("basicInfo",basicInfo);
            videoJSON.put("version","2.0.0");
            videoJSON.put("videoUniqueId",basicInfo.getString("videoUniqueId"));
            videoJSON.put("ossUrl",basicInfo.getString("ossUrl"));
            // Integer division truncates. A template duration of 15000000 gives 15000, and 1999
            // would give 1. This value is the end and to-time of the PAG child and of every BGM
            // clip.
            int videoDuration = pagBasicObj.getIntValue("duration") / 1000;
            videoJSON.put("duration",videoDuration);
            videoJSON.put("fps",25);
            videoJSON.put("width",pagBasicObj.getIntValue("width"));
            videoJSON.put("height",pagBasicObj.getIntValue("height"));
            videoJSON.put("CSVersion","PAGClothes");
            videoJSON.put("isOpenHD",true);
            // Read here but not put into the output. createPagCompose reads it again itself.
            String pag_oss_path = params.getString("pag_oss_path");
            String pag_info_oss_path = params.getString("pag_info_oss_path");
            videoJSON.put("pag_info_oss_path",pag_info_oss_path);

            //构造轨道
            JSONObject pagTrackObject = new JSONObject();
            // Track ids come out in creation order: pag "0", bgm "1", oral "2". This happens
            // before any clip id is drawn, because the two counters are separate.
            pagTrackObject.put("trackType","pagCompose");
            pagTrackObject.put("trackId",String.valueOf(getTrackIncreaseIndex()));

            JSONObject bgmTrackObject = new JSONObject();
            bgmTrackObject.put("trackType","bgmAudio");
            bgmTrackObject.put("trackId",String.valueOf(getTrackIncreaseIndex()));

            JSONObject oralTrackObject = new JSONObject();
            oralTrackObject.put("trackType","oralAudio");
            oralTrackObject.put("trackId",String.valueOf(getTrackIncreaseIndex()));

            //填充轨道上的资源内容
            JSONObject combizeObj = createPagCompose(pagComposeLayerObj, assetJSON);
            JSONObject pagChildren = combizeObj.getJSONObject("childrenObj");
            // The track holds exactly one child: the whole PAG composition.
            pagTrackObject.put("children", Lists.newArrayList(pagChildren));

            //填充口播的的内容
            JSONArray pagTextList = combizeObj.getJSONArray("pagTextList");
            // The oral track always gets a children array, even if it is empty. The BGM track gets
            // one only when "bgm_audios" is present.
            JSONArray oralChildrenList = new JSONArray();
            if (assetJSON.containsKey("title_texts")){
                JSONArray resourceTextList = assetJSON.getJSONArray("title_texts");
                for (int i = 0; i < resourceTextList.size(); i++) {
                    JSONObject resourceObj = resourceTextList.getJSONObject(i);
                    // Every title text is paired with every text layer. For 2 texts and 3 text
                    // layers this makes 6 oral clips and 6 TTS requests. Each clip starts at its
                    // layer's start, not at the text's own position.
                    for (int j = 0; j < pagTextList.size(); j++) {
                        JSONObject textLayer = pagTextList.getJSONObject(j);
                        // The text layer's values were copied as strings in createPagCompose;
                        // getIntValue parses them back to ints. gmtStuffEnd is read but does not
                        // limit the clip.
                        int gmtStuffStart = textLayer.getIntValue("gmtStuffStart");
                        int gmtStuffEnd = textLayer.getIntValue("gmtStuffEnd");
                        // One HTTP call per pairing, made inside the inner loop. The same text is
                        // therefore sent once for each text layer.
                        JSONObject ttsObject = getTtsByText(resourceObj.getString("text"));
                        // If the TTS response had no entries, getTtsByText returns an empty
                        // object. The duration is then 0 and the url null, giving a clip whose
                        // start equals its end.
                        int tts_duration = ttsObject.getIntValue("tts_duration");
                        JSONObject oralObj = new JSONObject();
                        oralObj.put("startTime",gmtStuffStart);
                        // The clip ends when the speech ends: the layer start plus the TTS
                        // duration.
                        oralObj.put("endTime",gmtStuffStart + tts_duration);
                        // fromTime and toTime select the whole TTS audio, from 0 to its full
                        // duration.
                        oralObj.put("fromTime",0);
                        oralObj.put("toTime",tts_duration);
                        oralObj.put("url",ttsObject.getString("tts_oss_path"));
                        // Clip ids continue after the PAG child. With two oral clips the ids are
                        // "1" and "2", and a following BGM clip gets "3".
                        oralObj.put("id", String.valueOf(getIncreaseIndex()));
                        oralObj.put("playRate",1);
                        oralChildrenList.add(oralObj);
                    }

                }
            }
            oralTrackObject.put("children",oralChildrenList);

            // 构造BGM音乐
            if (assetJSON.containsKey("bgm_audios")) {
                JSONArray bgmChildrenList = new JSONArray();
                JSONArray bgmList = assetJSON.getJSONArray("bgm_audios");
                for (int i = 0; i < bgmList.size(); i++) {
                    JSONObject paramBgmObj = bgmList.getJSONObject(i);
                    JSONObject bgmObj = new JSONObject();
                    bgmObj.put("startTime", 0);
                    bgmObj.put("endTime", videoDuration);
                    bgmObj.put("fromTime", 0);
                    bgmObj.put("toTime", videoDuration);
                    bgmObj.put("url", paramBgmObj.getString("oss_path"));
                    bgmObj.put("id", String.valueOf(getIncreaseIndex()));
                    bgmObj.put("playRate", 1);
                    bgmChildrenList.add(bgmObj);
                }
                bgmTrackObject.put("children", bgmChildrenList);
            }

            // Track order in the output is fixed: composition, music, then speech.
            videoJSON.put("tracks",Lists.newArrayList(pagTrackObject, bgmTrackObject, oralTrackObject));
            return videoJSON.toString();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return "{}";
    }

    /**
     * 构造pag轨道的具体内容
     * @param pagComposeLayerObj pag的图层信息
     * @param assetJSON 资源信息
     * @return 轨道的对应内容
     */
    private static JSONObject createPagCompose(JSONObject pagComposeLayerObj, JSONObject assetJSON) {
        // The duration is derived the same way as in the caller: template duration divided by
        // 1000, truncated.
        JSONObject pagBasicObj = pagComposeLayerObj.getJSONObject("basic");
        JSONObject params = assetJSON.getJSONObject("params");
        int videoDuration = pagBasicObj.getIntValue("duration") / 1000;
        String pag_oss_path = params.getString("pag_oss_path");
        String pag_info_oss_path = params.getString("pag_info_oss_path");

        JSONObject childrenObj = new JSONObject();
        // This is the first clip id drawn in a build, so it is "0" after the reset.
        childrenObj.put("id", String.valueOf(getIncreaseIndex()));
        childrenObj.put("format","pag");
        childrenObj.put("width",0);
        childrenObj.put("height",0);
        childrenObj.put("url",pag_oss_path);
        childrenObj.put("repeatMode",2);
        JSONObject transform = new JSONObject();
        transform.put("rotate", Lists.newArrayList(0,0,0));
        transform.put("scale", Lists.newArrayList(1,1,1));
        transform.put("translate", Lists.newArrayList(0,0,0));
        childrenObj.put("transform", transform);
        childrenObj.put("startTime",0);
        childrenObj.put("endTime",videoDuration);
        childrenObj.put("fromTime",0);
        childrenObj.put("toTime",videoDuration);
        childrenObj.put("playRate",1);

        // The image and video lists below hold the same layer objects as composeLayerList.
        // Replacements written into them by getLayerObj therefore also show in "compose". Text
        // layers are copied into new objects, so text replacement appears only in pagTextList.
        JSONArray composeLayerList = pagComposeLayerObj.getJSONArray("composeLayer");
        JSONArray pagImageList = new JSONArray();
        JSONArray pagPlaceImageList = new JSONArray();
        JSONArray pagVideoList = new JSONArray();
        JSONArray pagTextList = new JSONArray();
        JSONArray pagPlaceVideoList = new JSONArray();
        //收集pag top 层的图片、文字、视频
        for (int i = 0; i < composeLayerList.size(); i++) {
            JSONObject obj = composeLayerList.getJSONObject(i);
            String garridorType = obj.getString("garridorType");
            if (Objects.equals(garridorType,"EdVideo")){
                String markName = obj.getString("markName");
                // markName is required on video and image layers. A layer without it throws here,
                // and the whole build returns "{}".
                if (markName.contains("placeholder")) {
                    pagPlaceVideoList.add(obj);
                } else {
                    pagVideoList.add(obj);
                }
            } else if (Objects.equals(garridorType,"EdImage")){
                String markName = obj.getString("markName");
                // There is no else branch here. A placeholder image is added to both
                // pagPlaceImageList and pagImageList, so it can be filled by both the "images"
                // pass and the "placeholder_image" pass. Placeholder videos go to only one list.
                if (markName.contains("placeholder")){
                    pagPlaceImageList.add(obj);
                }
                pagImageList.add(obj);
            } else if (Objects.equals(garridorType,"EdText")){
                JSONObject newText = new JSONObject();
                // Every value is copied through getString, so numbers such as gmtStuffStart become
                // strings in the copy.
                Object[] keyArray = obj.keySet().toArray();
                for (Object keyObj: keyArray) {
                    String key = String.valueOf(keyObj);
                    // fontStyle or fontType is also stored as fontSpec, and fontName is also
                    // stored as fontFamily. If a layer has both source keys of a pair, whichever
                    // the key set yields last decides the value.
                    if (key.equals("fontStyle") || key.equals("fontType")) {
                        newText.put("fontSpec",obj.getString(key));
                    }
                    if (key.equals("fontName") || key.equals("fontFamily")) {
                        newText.put("fontFamily",obj.getString(key));
                    }
                    newText.put(key,obj.getString(key));
                }
                pagTextList.add(newText);
            }
        }

        //图片替换
        if (assetJSON.containsKey("images")) {
            JSONArray resourceList = assetJSON.getJSONArray("images");
            for (int i = 0; i < resourceList.size(); i++) {
                JSONObject resourceObj = resourceList.getJSONObject(i);
                // A resource with a non-empty type fills only layers whose markName contains that
                // same word. A type other than "主图", "商品图" or "模特图" matches nothing.
                if (resourceObj.containsKey("type") && !resourceObj.getString("type").isEmpty()) {
                    String type = resourceObj.getString("type");
                    if (Objects.equals(type, "主图")) {
                        for (int j = 0; j < pagImageList.size(); j++) {
                            JSONObject layerObject = pagImageList.getJSONObject(j);
                            String markName = layerObject.getString("markName");
                            if (markName.contains("主图")){
                                getLayerObj(layerObject,resourceObj);
                            }
                        }
                    } else if (Objects.equals(type, "商品图")) {
                        for (int j = 0; j < pagImageList.size(); j++) {
                            JSONObject layerObject = pagImageList.getJSONObject(j);
                            String markName = layerObject.getString("markName");
                            if (markName.contains("商品图")){
                                getLayerObj(layerObject,resourceObj);
                            }
                        }
                    } else if (Objects.equals(type, "模特图")){
                        for (int j = 0; j < pagImageList.size(); j++) {
                            JSONObject layerObject = pagImageList.getJSONObject(j);
                            String markName = layerObject.getString("markName");
                            if (markName.contains("模特图")){
                                getLayerObj(layerObject,resourceObj);
                            }
                        }
                    }

                } else {
                    // A resource with no type, or an empty one, fills every image layer whose
                    // markName contains none of the three words. With several untyped resources,
                    // each such layer ends up with the last one's oss_path.
                    for (int j = 0; j < pagImageList.size(); j++) {
                        JSONObject imageLayer = pagImageList.getJSONObject(j);
                        String markName = imageLayer.getString("markName");
                        if (!(markName.contains("主图") || markName.contains("商品图") || markName.contains("模特图"))){
                            getLayerObj(imageLayer,resourceObj);
                        }
                    }
                }
            }
        }

        if (assetJSON.containsKey("placeholder_image")) {
            JSONArray placeholder_image = assetJSON.getJSONArray("placeholder_image");
            // Placeholder images need no markName match: each resource is written into every
            // placeholder image layer, so the last resource wins.
            for (int i = 0; i < placeholder_image.size(); i++) {
                JSONObject resourceObj = placeholder_image.getJSONObject(i);
                for (int j = 0; j < pagPlaceImageList.size(); j++) {
                    JSONObject imageLayer = pagPlaceImageList.getJSONObject(j);
                    getLayerObj(imageLayer, resourceObj);
                }
            }
        }

        //视频的处理
        if (assetJSON.containsKey("videos")){
            JSONArray resourceList = assetJSON.getJSONArray("videos");
            // Every video resource is written into every non-placeholder video layer. Each layer
            // ends with the last resource's URL and a clip length of its own end minus its start.
            for (int i = 0; i < resourceList.size(); i++) {
                JSONObject resourceObj = resourceList.getJSONObject(i);
                for (int j = 0; j < pagVideoList.size(); j++) {
                    JSONObject imageLayer = pagVideoList.getJSONObject(j);
                    getLayerObj(imageLayer,resourceObj);
                }
            }
        }

        if (assetJSON.containsKey("placeholder_videos")) {
            JSONArray resourceList = assetJSON.getJSONArray("placeholder_videos");
            for (int i = 0; i < resourceList.size(); i++) {
                JSONObject resourceObj = resourceList.getJSONObject(i);
                for (int j = 0; j < pagPlaceVideoList.size(); j++) {
                    JSONObject imageLayer = pagPlaceVideoList.getJSONObject(j);
                    getLayerObj(imageLayer, resourceObj);
                }
            }
        }

        //替换文字
        if (assetJSON.containsKey("title_texts")){
            JSONArray resourceTextList = assetJSON.getJSONArray("title_texts");
            for (int i = 0; i < resourceTextList.size(); i++) {
                JSONObject resourceObj = resourceTextList.getJSONObject(i);
                for (int j = 0; j < pagTextList.size(); j++) {
                    JSONObject textLayer = pagTextList.getJSONObject(j);
                    getLayerObj(textLayer,resourceObj);
                }
            }
        }
        // composeLayerList goes out with the image and video replacements applied to its entries.
        childrenObj.put("compose",composeLayerList);
        JSONArray filterTimeRange = new JSONArray();
        childrenObj.put("commonEffects",getFilterList(filterTimeRange));
        // The same pagTextList instance is placed in both the child and the return wrapper. The
        // caller reads it from the wrapper to time the oral clips.
        childrenObj.put("pagTextList",pagTextList);

        JSONObject combizeObj = new JSONObject();
        // The wrapper gives the caller both pieces, so it does not have to dig pagTextList back
        // out of childrenObj.
        combizeObj.put("pagTextList",pagTextList);
        combizeObj.put("childrenObj",childrenObj);
        return combizeObj;
    }

    /**
     * 调用算法tts接口获取音频的地址以及音频的长度
     * @param text 视频的文字内容
     * @return ttsobject的json结果
     */
    private static JSONObject getTtsByText(String text) {
        // Builds a TTS request with a single sentence and a single speaker. Posts it, then keeps
        // only the first element of the response's "data" array as tts_duration and tts_oss_path.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("algoType","tts");
        jsonObject.put("ListOfSentence", Lists.newArrayList(text));
        jsonObject.put("ListOfSpeaker", Lists.newArrayList("zh_female_ziwei"));
        jsonObject.put("source","ai-clothing");
        jsonObject.put("record_id","123456");
        jsonObject.put("splitWord",false);
        jsonObject.put("volumeSize",1);
        // The full request body is printed on each call.
        System.out.println(jsonObject.toJSONString());
        String res = HttpUtil.getInstance().doPost(TTS_API,jsonObject.toJSONString());
        JSONObject ttsObject = JSONObject.parseObject(res);
        // A response without "data" makes ttsList null, and the loop then throws. The caller's
        // catch turns that into "{}".
        JSONArray ttsList = ttsObject.getJSONArray("data");
        JSONObject resultObj = new JSONObject();
        // 只取第一条tts结果
        for (int i = 0; i < ttsList.size(); i++) {
            JSONObject ttsObj = ttsList.getJSONObject(i);
            int duration = ttsObj.getIntValue("duration");
            String audio_oss_path = ttsObj.getString("audio_oss_path");
            resultObj.put("tts_duration",duration);
            resultObj.put("tts_oss_path",audio_oss_path);
            break;
        }
        return resultObj;
    }


    /**
     * Writes a resource into a layer according to the layer's garridorType. A video gets its URL
     * and a crop window from 0 to its on-screen length, an image gets its URL, and a text layer
     * gets the resource's text. isOpenGauss and scaleMode are set on every layer, whatever its
     * type.
     */
    private static void getLayerObj(JSONObject pagLayer,JSONObject resourceObj){
        String garridorType = pagLayer.getString("garridorType");
        String url = resourceObj.getString("oss_path");
        if (Objects.equals(garridorType,"EdVideo")){
            int layerStart = pagLayer.getIntValue("gmtStuffStart");
            int layerEnd = pagLayer.getIntValue("gmtStuffEnd");
            pagLayer.put("creativeMaterialProcessUrl",url);
            pagLayer.put("gmtInterceptStart",0);
            // The crop length equals the layer's time span. For a layer at 12320 to 15000 after
            // the division by 1000, gmtInterceptEnd is 2680.
            pagLayer.put("gmtInterceptEnd",layerEnd - layerStart);
        } else if (Objects.equals(garridorType,"EdImage")) {
            pagLayer.put("imageUrl",url);
        } else if (Objects.equals(garridorType,"EdText")) {
            pagLayer.put("text",resourceObj.getString("text"));
        }
        pagLayer.put("isOpenGauss",0);
        pagLayer.put("scaleMode",3);
    }

    /**
     * 获取滤镜列表
     * @return 这里暂时写死了滤镜的列表
     */
    private static JSONArray getFilterList(JSONArray jsonArray){
        // Produces one filter entry per input range. Each entry copies startTime and endTime, and
        // gets fixed shader URL lists and an empty uniform map. An empty input gives an empty
        // list.
        JSONArray filterList = new JSONArray();
        for (int i = 0; i < jsonArray.size(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            int startTime = jsonObject.getIntValue("startTime");
            int endTime = jsonObject.getIntValue("endTime");

            JSONObject object = new JSONObject();
            object.put("startTime",startTime);
            object.put("endTime",endTime);
            object.put("fragCodeList",Lists.newArrayList( "https://algo-data.example/footage_effect/filter/gray.frag"));
            object.put("samplingList",Lists.newArrayList( "https://algo-data.example/footage_effect/filter/gray.frag"));
            object.put("uniformList",new JSONObject());
            object.put("from",0);
            object.put("form",1);
            filterList.add(object);
        }
        return filterList;
    }



    /**
     * Re-packs the parsed template into "composeLayer", holding the layer array, and "basic". A
     * template without "layer" throws at the loop.
     */
    private static JSONObject getPagLayerFromJSON(String pagLayerStr) {
        JSONObject srcJSON = JSONObject.parseObject(pagLayerStr);
        JSONObject layerObj = new JSONObject();
        layerObj.put("composeLayer", srcJSON.getJSONArray("layer"));
        JSONArray layerList = srcJSON.getJSONArray("layer");
        for (int i = 0; i < layerList.size(); i++) {
            JSONObject pagLayerObj = layerList.getJSONObject(i);
            // Integer division by 1000 truncates. A start of 12320000 becomes 12320, and 999 would
            // become 0. The value is written back into the same layer object.
            int layerStart = pagLayerObj.getIntValue("gmtStuffStart") / 1000;
            int layerEnd = pagLayerObj.getIntValue("gmtStuffEnd") / 1000;
            pagLayerObj.put("gmtStuffStart", layerStart);
            pagLayerObj.put("gmtStuffEnd", layerEnd);
        }
        // "basic" keeps its original units. Callers divide its duration by 1000 themselves.
        layerObj.put("basic",srcJSON.getJSONObject("basic"));
        return layerObj;
    }

    /**
     * Manual run: sends one TTS request for a fixed sentence, then builds and prints a protocol
     * from an inline sample template and asset JSON.
     */
    public static void main(String[] args) {
        JSONObject ttsObject = getTtsByText("春秋必不可少的外套，专门为六十岁及老年人设计，舒适保暖，柔软亲肤");
        int duration = ttsObject.getIntValue("tts_duration");
        String oss_path = ttsObject.getString("tts_oss_path");
        String pagStr = "{\"basic\":{\"duration\":15000000,\"height\":720,\"width\":720},\"layer\":[{\"gmtStuffEnd\":15000000,\"gmtStuffStart\":12320000,\"layerHeight\":1080.0,\"layerId\":353,\"layerIndex\":0,\"layerName\":\"v_5\",\"layerWidth\":1080.0,\"markName\":\"v_5&video\",\"mediaType\":\"Video\",\"mogicType\":\"EdVideo\",\"paddingId\":3209729570,\"visible\":true},{\"gmtStuffEnd\":12760000,\"gmtStuffStart\":9440000,\"layerHeight\":1080.0,\"layerId\":335,\"layerIndex\":1,\"layerName\":\"v_4\",\"layerWidth\":1080.0,\"markName\":\"v_4&video\",\"mediaType\":\"Video\",\"mogicType\":\"EdVideo\",\"paddingId\":3209729566,\"visible\":true},{\"gmtStuffEnd\":9360000,\"gmtStuffStart\":6080000,\"layerHeight\":1080.0,\"layerId\":262,\"layerIndex\":2,\"layerName\":\"v_3\",\"layerWidth\":1080.0,\"markName\":\"v_3&video\",\"mediaType\":\"Video\",\"mogicType\":\"EdVideo\",\"paddingId\":3209729568,\"visible\":true},{\"gmtStuffEnd\":6360000,\"gmtStuffStart\":3440000,\"layerHeight\":1080.0,\"layerId\":209,\"layerIndex\":3,\"layerName\":\"v_2\",\"layerWidth\":1080.0,\"markName\":\"v_2&video\",\"mediaType\":\"Video\",\"mogicType\":\"EdVideo\",\"paddingId\":3209729567,\"visible\":true},{\"gmtStuffEnd\":6360000,\"gmtStuffStart\":3440000,\"layerHeight\":1080.0,\"layerId\":214,\"layerIndex\":3,\"layerName\":\"v_2\",\"layerWidth\":1080.0,\"markName\":\"v_2&video\",\"mediaType\":\"Video\",\"mogicType\":\"EdVideo\",\"paddingId\":3209729567,\"visible\":true},{\"gmtStuffEnd\":6360000,\"gmtStuffStart\":3440000,\"layerHeight\":1080.0,\"layerId\":219,\"layerIndex\":3,\"layerName\":\"v_2\",\"layerWidth\":1080.0,\"markName\":\"v_2&video\",\"mediaType\":\"Video\",\"mogicType\":\"EdVideo\",\"paddingId\":3209729567,\"visible\":true},{\"gmtStuffEnd\":6360000,\"gmtStuffStart\":3440000,\"layerHeight\":1080.0,\"layerId\":224,\"layerIndex\":3,\"layerName\":\"v_2\",\"layerWidth\":1080.0,\"markName\":\"v_2&video\",\"mediaType\":\"Video\",\"mogicType\":\"EdVideo\",\"paddingId\":3209729567,\"visible\":true},{\"gmtStuffEnd\":6360000,\"gmtStuffStart\":3440000,\"layerHeight\":1080.0,\"layerId\":229,\"layerIndex\":3,\"layerName\":\"v_2\",\"layerWidth\":1080.0,\"markName\":\"v_2&video\",\"mediaType\":\"Video\",\"mogicType\":\"EdVideo\",\"paddingId\":3209729567,\"visible\":true},{\"gmtStuffEnd\":6360000,\"gmtStuffStart\":3440000,\"layerHeight\":1080.0,\"layerId\":234,\"layerIndex\":3,\"layerName\":\"v_2\",\"layerWidth\":1080.0,\"markName\":\"v_2&video\",\"mediaType\":\"Video\",\"mogicType\":\"EdVideo\",\"paddingId\":3209729567,\"visible\":true},{\"gmtStuffEnd\":6360000,\"gmtStuffStart\":3440000,\"layerHeight\":1080.0,\"layerId\":239,\"layerIndex\":3,\"layerName\":\"v_2\",\"layerWidth\":1080.0,\"markName\":\"v_2&video\",\"mediaType\":\"Video\",\"mogicType\":\"EdVideo\",\"paddingId\":3209729567,\"visible\":true},{\"gmtStuffEnd\":6360000,\"gmtStuffStart\":3440000,\"layerHeight\":1080.0,\"layerId\":244,\"layerIndex\":3,\"layerName\":\"v_2\",\"layerWidth\":1080.0,\"markName\":\"v_2&video\",\"mediaType\":\"Video\",\"mogicType\":\"EdVideo\",\"paddingId\":3209729567,\"visible\":true},{\"gmtStuffEnd\":6360000,\"gmtStuffStart\":3440000,\"layerHeight\":1080.0,\"layerId\":249,\"layerIndex\":3,\"layerName\":\"v_2\",\"layerWidth\":1080.0,\"markName\":\"v_2&video\",\"mediaType\":\"Video\",\"mogicType\":\"EdVideo\",\"paddingId\":3209729567,\"visible\":true},{\"gmtStuffEnd\":10000000,\"gmtStuffStart\":0,\"layerHeight\":1080.0,\"layerId\":198,\"layerIndex\":4,\"layerName\":\"v_1\",\"layerWidth\":1080.0,\"markName\":\"v_1&video\",\"mediaType\":\"Video\",\"mogicType\":\"EdVideo\",\"paddingId\":3209729569,\"visible\":true}],\"markInfo\":{\"video\":[{\"end\":10000,\"key\":\"\",\"layerIndex\":4,\"name\":\"video\",\"paddingId\":3209729569,\"start\":0},{\"end\":6360,\"key\":\"\",\"layerIndex\":3,\"name\":\"video\",\"paddingId\":3209729567,\"start\":3440},{\"end\":6360,\"key\":\"\",\"layerIndex\":3,\"name\":\"video\",\"paddingId\":3209729567,\"start\":3440},{\"end\":6360,\"key\":\"\",\"layerIndex\":3,\"name\":\"video\",\"paddingId\":3209729567,\"start\":3440},{\"end\":6360,\"key\":\"\",\"layerIndex\":3,\"name\":\"video\",\"paddingId\":3209729567,\"start\":3440},{\"end\":6360,\"key\":\"\",\"layerIndex\":3,\"name\":\"video\",\"paddingId\":3209729567,\"start\":3440},{\"end\":6360,\"key\":\"\",\"layerIndex\":3,\"name\":\"video\",\"paddingId\":3209729567,\"start\":3440},{\"end\":6360,\"key\":\"\",\"layerIndex\":3,\"name\":\"video\",\"paddingId\":3209729567,\"start\":3440},{\"end\":6360,\"key\":\"\",\"layerIndex\":3,\"name\":\"video\",\"paddingId\":3209729567,\"start\":3440},{\"end\":6360,\"key\":\"\",\"layerIndex\":3,\"name\":\"video\",\"paddingId\":3209729567,\"start\":3440},{\"end\":9360,\"key\":\"\",\"layerIndex\":2,\"name\":\"video\",\"paddingId\":3209729568,\"start\":6080},{\"end\":12760,\"key\":\"\",\"layerIndex\":1,\"name\":\"video\",\"paddingId\":3209729566,\"start\":9440},{\"end\":15000,\"key\":\"\",\"layerIndex\":0,\"name\":\"video\",\"paddingId\":3209729570,\"start\":12320}]}}";
        String params= "{\"params\":{\"time_stamp\":\"20231220084850731069\",\"pag_oss_path\":\"https://algo-data.example/qianniu_image/template_pags/2023-12-19/17-五坑-1-1.pag\",\"msg_oss_path\":\"qianniu_image/qianniu_pags/message\",\"pag_info_oss_path\":\"https://algo-data.example/qianniu_image/template_pags/2023-12-19/17-五坑-1-1_template.json\",\"group_name\":\"algo_video_engine_group\",\"nameserver\":\"172.16.184.126:9876\",\"topic_name\":\"algo_engine_video_topic_dev\",\"tags\":\"algo_engine_video_tag_dev\",\"resultQueue\":\"create_video_protocol_accept_tag_dev\",\"basicInfo\":{\"batchId\":280431220799795,\"orderId\":280331220388206,\"taskId\":280431220799795,\"templateId\":2123312122557244,\"appKey\":\"YOUR_APP_KEY\",\"title\":\"【测试勿拍】2023冬季新款时尚显瘦合体套装圆领百褶连衣裙女_746403291367_主图视频_1:1_746403291367_主图视频_1:1\",\"ossUrl\":\"https://segment-data.example/DEBUG/ai_video_studio_protocol/2023_12_20/280331220388206_280431220799795_0_1703062131119\",\"ossDraftPath\":\"https://segment-data.example/DEBUG/ai_video_studio_Draft/2023_12_20/280331220388206_280431220799795_0_1703062131119\",\"videoUniqueId\":\"280331220388206_280431220799795_0_1703062131119\"}},\"bgm_audios\":[{\"text\":\"food-vlog-kind\",\"in_video_start_time\":0.0,\"in_video_end_time\":51,\"start_time\":0.0,\"end_time\":51,\"oss_path\":\"https://algo-cdn.example/user/tempdata/mp3norm/85/17-%E4%BA%94%E5%9D%91.mp3\"}],\"title_texts\":[{\"text\":\"\"},{\"text\":\"\"},{\"text\":\"\"},{\"text\":\"\"},{\"text\":\"\"},{\"text\":\"\"},{\"text\":\"\"},{\"text\":\"\"},{\"text\":\"\"},{\"text\":\"\"},{\"text\":\"\"},{\"text\":\"\"},{\"text\":\"\"}],\"images\":[{\"resourceMode\":\"video\",\"paddingId\":3209729570,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231215/1702633214050.mp4\",\"clipStart\":10440,\"clipEnd\":13120},{\"resourceMode\":\"video\",\"paddingId\":3209729566,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231215/1702633214050.mp4\",\"clipStart\":0,\"clipEnd\":3320},{\"resourceMode\":\"image\",\"paddingId\":3209729568,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231108/7134a9a86f708192e2b14976b64f36a2.jpg\"},{\"resourceMode\":\"image\",\"paddingId\":3209729567,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231108/01b4fff7661f5485fe8acb3fa99e476a.jpg\"},{\"resourceMode\":\"image\",\"paddingId\":3209729567,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231108/01b4fff7661f5485fe8acb3fa99e476a.jpg\"},{\"resourceMode\":\"image\",\"paddingId\":3209729567,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231108/01b4fff7661f5485fe8acb3fa99e476a.jpg\"},{\"resourceMode\":\"image\",\"paddingId\":3209729567,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231108/01b4fff7661f5485fe8acb3fa99e476a.jpg\"},{\"resourceMode\":\"image\",\"paddingId\":3209729567,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231108/01b4fff7661f5485fe8acb3fa99e476a.jpg\"},{\"resourceMode\":\"image\",\"paddingId\":3209729567,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231108/01b4fff7661f5485fe8acb3fa99e476a.jpg\"},{\"resourceMode\":\"image\",\"paddingId\":3209729567,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231108/01b4fff7661f5485fe8acb3fa99e476a.jpg\"},{\"resourceMode\":\"image\",\"paddingId\":3209729567,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231108/01b4fff7661f5485fe8acb3fa99e476a.jpg\"},{\"resourceMode\":\"image\",\"paddingId\":3209729567,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231108/01b4fff7661f5485fe8acb3fa99e476a.jpg\"},{\"resourceMode\":\"image\",\"paddingId\":3209729569,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231127/1700722621243.jpg\"}],\"videos\":[{\"resourceMode\":\"video\",\"paddingId\":3209729570,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231215/1702633214050.mp4\",\"clipStart\":10440,\"clipEnd\":13120},{\"resourceMode\":\"video\",\"paddingId\":3209729566,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231215/1702633214050.mp4\",\"clipStart\":0,\"clipEnd\":3320},{\"resourceMode\":\"image\",\"paddingId\":3209729568,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231108/7134a9a86f708192e2b14976b64f36a2.jpg\"},{\"resourceMode\":\"image\",\"paddingId\":3209729567,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231108/01b4fff7661f5485fe8acb3fa99e476a.jpg\"},{\"resourceMode\":\"image\",\"paddingId\":3209729567,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231108/01b4fff7661f5485fe8acb3fa99e476a.jpg\"},{\"resourceMode\":\"image\",\"paddingId\":3209729567,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231108/01b4fff7661f5485fe8acb3fa99e476a.jpg\"},{\"resourceMode\":\"image\",\"paddingId\":3209729567,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231108/01b4fff7661f5485fe8acb3fa99e476a.jpg\"},{\"resourceMode\":\"image\",\"paddingId\":3209729567,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231108/01b4fff7661f5485fe8acb3fa99e476a.jpg\"},{\"resourceMode\":\"image\",\"paddingId\":3209729567,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231108/01b4fff7661f5485fe8acb3fa99e476a.jpg\"},{\"resourceMode\":\"image\",\"paddingId\":3209729567,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231108/01b4fff7661f5485fe8acb3fa99e476a.jpg\"},{\"resourceMode\":\"image\",\"paddingId\":3209729567,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231108/01b4fff7661f5485fe8acb3fa99e476a.jpg\"},{\"resourceMode\":\"image\",\"paddingId\":3209729567,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231108/01b4fff7661f5485fe8acb3fa99e476a.jpg\"},{\"resourceMode\":\"image\",\"paddingId\":3209729569,\"oss_path\":\"https://creative-data.example/TEST/algorithm_qn/process/20231127/1700722621243.jpg\"}]}";
        // The argument order is asset JSON first, template second, matching
        // genAiClothesVideoProtocol's parameters.
        String json = genAiClothesVideoProtocol(params,pagStr);
        System.out.println(json);
    }

}
