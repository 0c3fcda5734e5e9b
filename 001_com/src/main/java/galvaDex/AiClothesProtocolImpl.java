/*
 * Builds a video protocol JSON string from a PAG template description and a material parameter
 * JSON, with up to three tracks: one compose, one voice and one background music.
 * genAiClothesVideoProtocol first parses the template through getPagLayerFromJSON, which divides
 * layer times by 1000. createPagCompose then sorts template layers by garridorType and markName
 * and fills them by position from the images, videos, placeholder_videos and title_texts arrays
 * through getLayerObj. Next the entry method calls the TTS service through getTtsByText for each
 * voiced title, and builds background-music entries whose volume fades follow the voice clips.
 * Element ids and track ids come from two static counters that the synchronized entry method
 * resets to zero on each call.
 */
package galvaDex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.garridor.common.util.http.HttpUtil;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static, and the only mutable state is the two counters below, which the entry
 * method resets and then draws from while it builds one protocol.
 */
public class AiClothesProtocolImpl {
    private static final Logger log = LoggerFactory.getLogger(AiClothesProtocolImpl.class);

    /**
     * Values of a layer's garridorType that choose how it is sorted and filled; a layer with any
     * other type is put into compose unchanged.
     */
    private static final String ED_TEXT = "EdText";
    private static final String ED_VIDEO = "EdVideo";
    private static final String ED_IMAGE = "EdImage";


    /**
     * Source of element ids. After the reset, the compose child always draws 0, voice clips draw
     * the next ids in title order, and BGM clips draw the ids after those.
     */
    private static int layerIndex = 0;

    // 获取自增的index，每次调用返回当前值后自增
    private static int getIncreaseIndex(){
        return layerIndex++;
    }

    /**
     * Source of trackId strings. After the reset, pagCompose, bgmAudio and oralAudio get "0", "1"
     * and "2" in creation order, although the tracks are emitted in a different order and empty
     * ones are dropped.
     */
    private static int trackIndex = 0;

    private static int getTrackIncreaseIndex(){
        return trackIndex++;
    }

    /**
     *
     * @param paramStr 素材参数
     * @param templateStr 可配的模板协议
     * @return 生成的视频协议JSON字符串
     */
    public static synchronized String genAiClothesVideoProtocol(String TTS_API, String paramStr, String templateStr) throws Exception {
        // Resetting both counters inside the class-wide lock makes ids restart at 0 for every
        // protocol, and stops two calls from drawing from the same counters while one build is in
        // progress.
        layerIndex = 0;
        trackIndex = 0;
        // 原始数据
        try {
            // The material JSON must carry params, with basicInfo, pag_oss_path and
            // pag_info_oss_path inside it; images, videos, placeholder_videos, title_texts and
            // bgm_audios are each optional.
            JSONObject assetJSON = JSONObject.parseObject(paramStr);
            // Layer gmtStuffStart and gmtStuffEnd come back divided by 1000, so they are on the
            // same scale as videoDuration below and can serve directly as clip start times.
            JSONObject pagComposeLayerObj = getPagLayerFromJSON(templateStr);
            JSONObject pagBasicObj = pagComposeLayerObj.getJSONObject("basic");


            // params is copied into the output as given, and createPagCompose reads pag_oss_path
            // from it again.
            JSONObject params_ = assetJSON.getJSONObject("params");

            //生成视频的Obj，用于存放返回值
            JSONObject videoJSON = new JSONObject();
            videoJSON.put("params", params_);

            // basicInfo must be present. Its videoUniqueId goes into the output and is also sent
            // to the TTS service as record_id.
            JSONObject basicInfo = new JSONObject(params_.getJSONObject("basicInfo"));

            videoJSON.put("basicInfo", basicInfo);
            videoJSON.put("version", "2.0.0");
            videoJSON.put("videoUniqueId",basicInfo.getString("videoUniqueId"));
            videoJSON.put("ossUrl",basicInfo.getString("ossUrl"));

            // Integer division of the template duration: the sample's 13000000 gives 13000. This
            // value ends the compose child and every BGM clip.
            int videoDuration = pagBasicObj.getIntValue("duration")/1000;
            videoJSON.put("duration",videoDuration);
            // The frame rate is fixed at 25 and is not taken from the template's basic.fps.
            videoJSON.put("fps",25);
            videoJSON.put("width",pagBasicObj.getIntValue("width"));
            videoJSON.put("height",pagBasicObj.getIntValue("height"));
            videoJSON.put("CSVersion","PAGClothes");
            videoJSON.put("isOpenHD", true);
            String pag_info_oss_path = params_.getString("pag_info_oss_path");
            videoJSON.put("pag_info_oss_path",pag_info_oss_path);

            // Starts empty. Only tracks that end up with children are appended, at the end of the
            // build.
            videoJSON.put("tracks",new JSONArray());
            //pagCompose 轨道上的视频、图片、文字、放置视频等
            JSONObject pagTrackObject = new JSONObject();
            pagTrackObject.put("trackType","pagCompose");
            // The first track id drawn after the reset, so this track is always "0".
            pagTrackObject.put("trackId",String.valueOf(getTrackIncreaseIndex()));
            pagTrackObject.put("children",new JSONArray());

            //bgm音频轨道
            JSONObject bgmTrackObject = new JSONObject();
            bgmTrackObject.put("trackType","bgmAudio");
            bgmTrackObject.put("trackId",String.valueOf(getTrackIncreaseIndex()));
            bgmTrackObject.put("children",new JSONArray());

            //TTS 口播轨道
            JSONObject oralTrackObject = new JSONObject();
            oralTrackObject.put("trackType","oralAudio");
            oralTrackObject.put("trackId",String.valueOf(getTrackIncreaseIndex()));
            oralTrackObject.put("children",new JSONArray());

            //组合协议对象
            JSONObject combizeObj = createPagCompose(pagComposeLayerObj, assetJSON);
            JSONObject pagChildren = combizeObj.getJSONObject("childrenObj");
            //pagCompose轨道组装好
            pagTrackObject.put("children", Lists.newArrayList(pagChildren));

            //TTS
            long start = System.currentTimeMillis();
            // The EdText layers in template order. Title i is paired with text layer i, the same
            // pairing createPagCompose used to write the text into the layers.
            JSONArray pagTextList = combizeObj.getJSONArray("pagTextList");        //pag模板中文本
            if (assetJSON.containsKey("title_texts")){

                JSONArray resourceTextList = assetJSON.getJSONArray("title_texts");    //协议中文本素材

                for (int i = 0; i < resourceTextList.size(); i++) {

                    //口播轨道 创建子元素

                    JSONObject resourceObj = resourceTextList.getJSONObject(i);//文本素材对象
                    Boolean needTts = resourceObj.getBoolean("needTts");
                    String text = resourceObj.getString("text");

                    // Titles marked not to be voiced, and titles with empty text, get no voice
                    // clip and no TTS call.
                    if (!needTts || text.isEmpty()){
                        continue;
                    }

                    // A title with no matching text layer has no time slot, so it is skipped
                    // before any service call.
                    if (i >= pagTextList.size()){
                        continue;
                    }

                    JSONObject textLayer = pagTextList.getJSONObject(i);

                    // The layer start, already divided by 1000, becomes the start of the voice
                    // clip.
                    int gmtStuffStart = textLayer.getIntValue("gmtStuffStart");
                    int gmtStuffEnd = textLayer.getIntValue("gmtStuffEnd");

                    // One blocking HTTP call per voiced title. A failure throws out of the loop,
                    // and the whole protocol fails through the catch below.
                    JSONObject ttsObject = getTtsByText(TTS_API,resourceObj,basicInfo.getString("videoUniqueId"));
                    int tts_duration = ttsObject.getIntValue("tts_duration");

                    //封装一个TTS
                    JSONObject oralObj = new JSONObject();
                    oralObj.put("startTime",gmtStuffStart);
                    // The clip end depends only on the audio length. With start 3000 and
                    // tts_duration 1800, the clip spans 3000 to 4800 and plays audio 0 to 1800.
                    oralObj.put("endTime",gmtStuffStart + tts_duration);
                    oralObj.put("fromTime",0);
                    oralObj.put("toTime",tts_duration);
                    oralObj.put("url",ttsObject.getString("tts_oss_path"));
                    oralObj.put("id",String.valueOf(getIncreaseIndex()));
                    oralObj.put("playRate",1);
                    oralTrackObject.getJSONArray("children").add(oralObj);
                }
            }

            // The timing covers all TTS calls together, including skipped titles.
            log.info("tts cost time: " + (System.currentTimeMillis() - start) + " ms");

            //BGM轨道
            if (assetJSON.containsKey("bgm_audios")){

                JSONArray bgmList = assetJSON.getJSONArray("bgm_audios");    //协议中BGM素材
                for (int i = 0; i < bgmList.size(); i++) {

                    JSONObject paramBgmObj = bgmList.getJSONObject(i);

                    //封装一个BGM元素
                    JSONObject bgmObj = new JSONObject();
                    // Every BGM clip covers the whole video, 0 to 13000 in the sample, and plays
                    // its source from 0.
                    bgmObj.put("startTime",0);
                    bgmObj.put("endTime",videoDuration);
                    bgmObj.put("fromTime",0);
                    bgmObj.put("toTime",videoDuration);
                    bgmObj.put("url",paramBgmObj.getString("oss_path"));
                    bgmObj.put("id",String.valueOf(getIncreaseIndex()));
                    bgmObj.put("playRate",1);
                    bgmObj.put("fade",new JSONArray());

                    //遍历一遍TTS，打出对应的fade
                    JSONArray oralList = oralTrackObject.getJSONArray("children");
                    // One fade per voice clip at volume 0.7 over that clip's range. For example,
                    // clips at 3000–4800 and 5000–6200 give two 0.7 fades with those bounds.
                    for (int j = 0; j < oralList.size(); j++) {
                        JSONObject oralObj = oralList.getJSONObject(j);
                        int startTime = oralObj.getIntValue("startTime");
                        int endTime = oralObj.getIntValue("endTime");

                        JSONObject fade = new JSONObject();
                        fade.put("volume",0.7);
                        fade.put("startTime",startTime);
                        fade.put("endTime",endTime);
                        bgmObj.getJSONArray("fade").add(fade);
                    }

                    // Appended after the voice-clip fades: volume 1.0 across the whole video with
                    // a fadeOut of 2000. With no voice clips, this is the only fade.
                    JSONObject fade = new JSONObject();
                    fade.put("volume",1.0);
                    fade.put("fadeOut",2000);
                    fade.put("startTime",0);
                    fade.put("endTime",videoDuration);
                    bgmObj.getJSONArray("fade").add(fade);
                    // Each entry in bgm_audios adds its own full-length clip with an identical
                    // fade list.
                    bgmTrackObject.getJSONArray("children").add(bgmObj);
                }
            }

            // 收集生成的JSON，具体子轨道内分别填充
            if (pagTrackObject.getJSONArray("children").size() != 0){
                videoJSON.getJSONArray("tracks").add(pagTrackObject);
            }
            if (oralTrackObject.getJSONArray("children").size() != 0){
                videoJSON.getJSONArray("tracks").add(oralTrackObject);
            }
            if (bgmTrackObject.getJSONArray("children").size() != 0){
                videoJSON.getJSONArray("tracks").add(bgmTrackObject);
            }
            return videoJSON.toString();
        } catch (Exception e) {
            // Only the message is logged. The same exception is rethrown, so the caller receives
            // the original failure.
            log.error("AI-clothes {}", e.getMessage());
            throw e;
        }
    }

    /**
     * 1、创建合成对象
     * 2、在合成对象内置入其子对象：图片、视频等
     */
    private static JSONObject createPagCompose(JSONObject pagComposeLayerObj,JSONObject assetJSON){

        // Recomputes the duration with the same division by 1000 as the caller, so both agree, for
        // example 13000.
        JSONObject pagBasicObj = pagComposeLayerObj.getJSONObject("basic");
        JSONObject params_ = assetJSON.getJSONObject("params");

        int videoDuration = pagBasicObj.getIntValue("duration")/1000; //视频时长
        // Becomes the url of the compose child.
        String pag_oss_path = params_.getString("pag_oss_path");    //后生成好的pag的oss路径


        JSONObject childrenObj = new JSONObject();
        // The first element id drawn after the reset, so the compose child is always "0".
        childrenObj.put("id",String.valueOf(getIncreaseIndex()));
        childrenObj.put("format","pag");
        childrenObj.put("width",0);
        childrenObj.put("height",0);
        childrenObj.put("url",pag_oss_path);
        childrenObj.put("repeatMode",2);
        //transform
        JSONObject transform = new JSONObject();
        // An identity transform: no rotation, unit scale and no translation.
        transform.put("rotate", Lists.newArrayList(0,0,0));
        transform.put("scale", Lists.newArrayList(1,1,1));
        transform.put("translate", Lists.newArrayList(0,0,0));
        childrenObj.put("transform",transform);

        //startTime
        // 构建子轨道对象
        childrenObj.put("startTime",0);
        // The child spans the whole video and plays its source from 0 to videoDuration at rate 1.
        childrenObj.put("endTime",videoDuration);
        childrenObj.put("fromTime",0);
        childrenObj.put("toTime",videoDuration);
        childrenObj.put("playRate",1);


        // The same array object that getPagLayerFromJSON stored, so edits made to its layers below
        // appear in the compose value written onto the child.
        JSONArray composeLayerList = pagComposeLayerObj.getJSONArray("composeLayer");

        // These six lists hold the same layer objects as composeLayerList. getLayerObj changes
        // them in place, and it never works on copies.
        JSONArray pagImageList =  new JSONArray();  //图片图层
        JSONArray pagVideoList =  new JSONArray();   //视频图层
        JSONArray pagTextList =  new JSONArray();   //文本图层

        JSONArray pagPlaceVideoList =  new JSONArray();   //placeholder占位视频图层
        JSONArray pagMainImageList =  new JSONArray();  //主体图层
        JSONArray pagModelImageList =  new JSONArray();  //模特图层

        // 分类获取图层：图片、视频、文本、占位视频、主图、模特
        for (int i = 0; i < composeLayerList.size(); i++) {
            JSONObject layerObj = composeLayerList.getJSONObject(i);
            String garridorType = layerObj.getString("garridorType");
            if (Objects.equals(garridorType, ED_VIDEO)){
                String markName = layerObj.getString("markName");
                // markName is required on video and image layers. A sample layer named
                // "v_1&placeholder" lands here, while "v_8&placeholde", which lacks the final r,
                // goes to the normal video list.
                if (markName.contains("placeholder")){
                    pagPlaceVideoList.add(layerObj);
                }else {
                    pagVideoList.add(layerObj);
                }

            }else if (Objects.equals(garridorType, ED_IMAGE)){
                String markName = layerObj.getString("markName");
                // mainImage is tested first, so a markName containing both mainImage and
                // modelImage counts as a main layer.
                if (markName.contains("mainImage")){
                    pagMainImageList.add(layerObj);
                }else if (markName.contains("modelImage")){
                    pagModelImageList.add(layerObj);
                }else {
                    if (assetJSON.containsKey("images")){
                        JSONArray resourceList = assetJSON.getJSONArray("images");
                        if (resourceList.size() != 0){
                            // A random index from 0 to size-1 over all images, whatever their
                            // type; with two images it is 0 or 1. This URL stays only if no
                            // normal-type image exists, because matching by position below
                            // overwrites it otherwise.
                            int randomNum = (int)(Math.random() * resourceList.size());
                            layerObj.put("imageUrl",resourceList.getJSONObject(randomNum).getString("oss_path"));
                        }
                    }
                    pagImageList.add(layerObj);
                }
            }else if (Objects.equals(garridorType, ED_TEXT)){
                // Walks a copied key array, so adding fontSpec or fontFamily does not change the
                // key set being iterated. When both fontStyle and fontType exist, the one later in
                // key order sets fontSpec; fontFamily likewise ends up with whichever of fontName
                // or fontFamily comes later.
                Object[] keyArray = layerObj.keySet().toArray();
                for (Object keyObj : keyArray){
                    String key = String.valueOf(keyObj);
                    if (key.equals("fontStyle") || key.equals("fontType")){
                        layerObj.put("fontSpec",layerObj.getString(key));
                    }

                    if (key.equals("fontName") || key.equals("fontFamily")){
                        layerObj.put("fontFamily",layerObj.getString(key));
                    }
                }
                pagTextList.add(layerObj);
            }
        }

        //构造可用资源：图片、主体图、模特图
        if (assetJSON.containsKey("images")){

            JSONArray resMainPicList = new JSONArray();    //协议中素材:主体图
            JSONArray resModelPicList = new JSONArray();    //协议中素材:模特图
            JSONArray resNormalPicList = new JSONArray();   //协议中素材:普通图

            JSONArray resourceList = assetJSON.getJSONArray("images");    //协议中图片素材
            for (int i = 0; i < resourceList.size(); i++) {
                JSONObject resourceObj = resourceList.getJSONObject(i);
                // A type of mainItem goes to the main list and modelFitting to the model list. Any
                // other type, or a missing one, counts as a normal image.
                String resType = resourceObj.getString("type");
                if (Objects.equals(resType, "mainItem")){
                    resMainPicList.add(resourceObj);
                }else if (Objects.equals(resType, "modelFitting")){
                    resModelPicList.add(resourceObj);
                }else {
                    resNormalPicList.add(resourceObj);
                }
            }

            //pag模板主体图对应
            for (int i = 0; i < pagMainImageList.size(); i++) {
                if (i < resMainPicList.size()){
                    JSONObject layerObject = pagMainImageList.getJSONObject(i);
                    JSONObject resourceObj = resMainPicList.getJSONObject(i);
                    getLayerObj(layerObject,resourceObj);
                }else {
                    if (resMainPicList.size() != 0){
                        JSONObject layerObject = pagMainImageList.getJSONObject(i);
                        JSONObject resourceObj = resMainPicList.getJSONObject(0);
                        getLayerObj(layerObject,resourceObj);
                    }
                }
            }

            //pag模板模特图对应
            for (int i = 0; i < pagModelImageList.size(); i++) {
                if (i < resModelPicList.size()){
                    JSONObject layerObject = pagModelImageList.getJSONObject(i);
                    JSONObject resourceObj = resModelPicList.getJSONObject(i);
                    getLayerObj(layerObject,resourceObj);
                }else {
                    if (resModelPicList.size() != 0){
                        JSONObject layerObject = pagModelImageList.getJSONObject(i);
                        JSONObject resourceObj = resModelPicList.getJSONObject(0);
                        getLayerObj(layerObject,resourceObj);
                    }
                }
            }

            //pag模板普通图对应
            for (int i = 0; i < pagImageList.size(); i++) {
                if (i < resNormalPicList.size()){
                    JSONObject layerObject = pagImageList.getJSONObject(i);
                    JSONObject resourceObj = resNormalPicList.getJSONObject(i);
                    getLayerObj(layerObject,resourceObj);
                }else {
                    if (resNormalPicList.size() != 0){
                        JSONObject layerObject = pagImageList.getJSONObject(i);
                        JSONObject resourceObj = resNormalPicList.getJSONObject(0);
                        getLayerObj(layerObject,resourceObj);
                    }
                }
            }
        }

        //pag中视频图层对应
        if (assetJSON.containsKey("videos")){

            JSONArray videoResourceList = assetJSON.getJSONArray("videos");    //协议中视频素材
            //pag模板图层对应素材合成
            for (int i = 0; i < pagVideoList.size(); i++) {
                if (i < videoResourceList.size()){
                    JSONObject resourceObj = videoResourceList.getJSONObject(i);//视频素材对象
                    JSONObject imageLayer = pagVideoList.getJSONObject(i);      //pag图层对象
                    getLayerObj(imageLayer,resourceObj);
                }else {
                    if (videoResourceList.size() != 0){
                        JSONObject imageLayer = pagVideoList.getJSONObject(i);      //pag图层对象
                        JSONObject resourceObj = videoResourceList.getJSONObject(0);//视频素材对象
                        getLayerObj(imageLayer,resourceObj);
                    }
                }
            }
        }


        //pag中占位视频对应
        if (assetJSON.containsKey("placeholder_videos")){

            JSONArray resPlaceholderList = assetJSON.getJSONArray("placeholder_videos");    //协议中的占位素材

            for (int i = 0; i < pagPlaceVideoList.size(); i++) {
                if (i < resPlaceholderList.size()){
                    JSONObject resourceObj = resPlaceholderList.getJSONObject(i);//视频素材对象
                    JSONObject imageLayer = pagPlaceVideoList.getJSONObject(i);      //pag图层对象
                    getLayerObj(imageLayer,resourceObj);
                }else {
                    if (resPlaceholderList.size() != 0){
                        JSONObject imageLayer = pagPlaceVideoList.getJSONObject(i);      //pag图层对象
                        JSONObject resourceObj = resPlaceholderList.getJSONObject(0);//视频素材对象
                        getLayerObj(imageLayer,resourceObj);
                    }
                }
            }
        }

        //pag中文本对应
        if (assetJSON.containsKey("title_texts")){
            JSONArray resourceTextList = assetJSON.getJSONArray("title_texts");    //协议中文本素材
            for (int i = 0; i < pagTextList.size(); i++) {
                if (i < resourceTextList.size()){
                    JSONObject resourceObj = resourceTextList.getJSONObject(i);//文本素材对象
                    JSONObject textLayer = pagTextList.getJSONObject(i);      //pag图层对象
                    getLayerObj(textLayer,resourceObj);
                }
            }
        }

        // compose holds every template layer with its edits, including layers of unrecognised
        // types that were never sorted.
        childrenObj.put("compose",composeLayerList);

        //滤镜
        JSONArray filterTimeRange = new JSONArray();
        childrenObj.put("commonEffects",getFilterList(filterTimeRange));


        // pagTextList goes back to the caller for timing the voice clips. childrenObj is the
        // element placed on the pagCompose track.
        JSONObject combizeObj = new JSONObject();
        combizeObj.put("pagTextList",pagTextList);
        combizeObj.put("childrenObj",childrenObj);

        return combizeObj;
    }


    /**
     * Requests speech for one title and returns tts_duration and tts_oss_path, taken from the
     * first entry of the response's data array. The text and the speaker are sent as one-element
     * lists, record_id is the video's unique id, and speechRate is 0 when the title gives none.
     */
    private static JSONObject getTtsByText(String TTS_API,JSONObject textObj,String videoUniqueId) throws Exception {
        float speechRate = textObj.getFloatValue("speechRate");
        String speaker = textObj.getString("speaker");
        String text = textObj.getString("text");


        JSONObject jsonObject = new JSONObject();

        jsonObject.put("algoType","tts");
        jsonObject.put("ListOfSentence", Lists.newArrayList(text));
        jsonObject.put("ListOfSpeaker", Lists.newArrayList(speaker));
        jsonObject.put("source", "ai-clothing");
        jsonObject.put("record_id", videoUniqueId);
        jsonObject.put("splitWord", false);
        jsonObject.put("volumeSize", 1);
        jsonObject.put("speechRate", speechRate);
        System.out.println(jsonObject.toJSONString());
        // A blocking POST with the JSON body. The response body is then parsed as JSON.
        String res = HttpUtil.getInstance().doPost(TTS_API, jsonObject.toJSONString());

        JSONObject ttsObject = JSONObject.parseObject(res);
        JSONArray ttsList = ttsObject.getJSONArray("data");

        //TTS调用不成功
        if (ttsList == null || ttsList.size()==0){
            throw new Exception (res);
        }

        JSONObject resultObj = new JSONObject();
        // Only the first entry is read, since the request sent a single sentence.
        JSONObject ttsObj = ttsList.getJSONObject(0);
        int duration = ttsObj.getIntValue("duration");
        String audio_oss_path = ttsObj.getString("audio_oss_path");

        resultObj.put("tts_duration",duration);
        resultObj.put("tts_oss_path",audio_oss_path);
        return resultObj;
    }
    /**
     * Writes the resource into the template layer in place. The field it fills depends on the
     * layer's garridorType: the video URL and cut range, the image URL, or the text.
     */
    private static void getLayerObj(JSONObject pagLayerObj,JSONObject resourceObj){

        // The type is read from the template layer, not from the resource, so it decides which
        // field is written.
        String garridorType = pagLayerObj.getString("garridorType");
        String url = resourceObj.getString("oss_path");   //交付oss地址
        if (Objects.equals(garridorType, ED_VIDEO)){

            //截取添加
            int layerStart = pagLayerObj.getIntValue("gmtStuffStart");
            int layerEnd = pagLayerObj.getIntValue("gmtStuffEnd");

            pagLayerObj.put("creativeMaterialProcessUrl",url);
            pagLayerObj.put("gmtInterceptStart",0);
            pagLayerObj.put("gmtInterceptEnd",layerEnd-layerStart);

        }else if (Objects.equals(garridorType, ED_IMAGE)){
            pagLayerObj.put("imageUrl",url);
        }else if (Objects.equals(garridorType, ED_TEXT)){
            pagLayerObj.put("text",resourceObj.getString("text"));
        }
        // Written onto every layer passed in, whatever its type, including types that get no URL
        // or text.
        pagLayerObj.put("isOpenGauss",0);
        pagLayerObj.put("scaleMode",3);
    }

    //按传入的起止时间生成灰度滤镜列表
    private static JSONArray getFilterList(JSONArray jsonArray){

        JSONArray filterList = new JSONArray();

        // One effect per time range, with fragCodeList and samplingList both pointing at the same
        // shader URL. An empty input gives an empty list.
        for (int i = 0; i < jsonArray.size(); i++) {

            JSONObject jsonObject = jsonArray.getJSONObject(i);
            int startTime = jsonObject.getIntValue("startTime");
            int endTime = jsonObject.getIntValue("endTime");

            JSONObject object = new JSONObject();
            object.put("startTime",startTime);
            object.put("endTime",endTime);
            object.put("fragCodeList", Lists.newArrayList("https://assets.example/footage_effect/filter/gray.frag"));
            object.put("samplingList", Lists.newArrayList("https://assets.example/footage_effect/filter/gray.frag"));
            object.put("uniformList", new JSONObject());
            object.put("from",0);
            object.put("form",1);
            filterList.add(object);
        }
        return filterList;
    }
    //把所有图层的时间改为ms
    private static JSONObject getPagLayerFromJSON(String pagLayerStr){

        // The template must carry a "layer" array and a "basic" object.
        JSONObject srcJSON = JSONObject.parseObject(pagLayerStr);
        JSONObject layerObj = new JSONObject();
        layerObj.put("composeLayer",srcJSON.getJSONArray("layer"));

        // The same array instance stored as composeLayer, so the converted times are visible
        // through it.
        JSONArray layerList = srcJSON.getJSONArray("layer");
        for (int i = 0; i < layerList.size(); i++) {
            JSONObject pagLayerObj = layerList.getJSONObject(i);
            // Integer division: 11000000 becomes 11000. basic.duration is not converted here, and
            // callers divide it themselves.
            int layerStart = pagLayerObj.getIntValue("gmtStuffStart")/1000;
            int layerEnd = pagLayerObj.getIntValue("gmtStuffEnd")/1000;
            pagLayerObj.put("gmtStuffStart",layerStart);
            pagLayerObj.put("gmtStuffEnd",layerEnd);
        }


        layerObj.put("basic",srcJSON.getJSONObject("basic"));

        return layerObj;
    }

    /**
     * Sample run. It builds a protocol from an inline template and parameters, which calls the TTS
     * service over HTTP once for each voiced title (at the URL given as the first argument, if any).
     */
    public static void main(String[] args) throws Exception {

        String str = "";
        {
            // The sample template has six EdText layers and eight EdVideo layers, three of them
            // with a markName containing placeholder, and no EdImage layers.
            str = "{\"basic\":{\"duration\":13000000,\"fps\":25.0,\"height\":960,\"uniqueKey\":\"--1-0-0-13000000-720-960\",\"width\":720},\"layer\":[{\"expectTextCount\":\"20\",\"fontFamily\":\"Noto Sans CJK SC\",\"fontName\":\"Noto Sans CJK SC\",\"fontSize\":16.0,\"fontStyle\":\"Regular\",\"fontType\":\"Regular\",\"gmtStuffEnd\":13000000,\"gmtStuffStart\":0,\"layerHeight\":0.0,\"layerId\":59,\"layerIndex\":1,\"layerName\":\"t_1|20\",\"layerUniqueKey\":\"t_1|20&subtitles-1-502-0-13000000-0-0\",\"layerWidth\":0.0,\"markName\":\"t_1|20&subtitles\",\"mediaType\":\"Text\",\"garridorType\":\"EdText\",\"paddingId\":502,\"text\":\"sOOTD          fallfashion                 new product     2024vol.13\",\"visible\":true},{\"expectTextCount\":\"6\",\"fontFamily\":\"Noto Sans CJK SC\",\"fontName\":\"Noto Sans CJK SC\",\"fontSize\":33.0,\"fontStyle\":\"Medium\",\"fontType\":\"Medium\",\"gmtStuffEnd\":13000000,\"gmtStuffStart\":11000000,\"layerHeight\":0.0,\"layerId\":57,\"layerIndex\":2,\"layerName\":\"t_5|6\",\"layerUniqueKey\":\"t_5|6&subtitles-2-1330-11000000-13000000-0-0\",\"layerWidth\":0.0,\"markName\":\"t_5|6&subtitles\",\"mediaType\":\"Text\",\"garridorType\":\"EdText\",\"paddingId\":1330,\"text\":\"更轻 更有弹性\",\"visible\":true},{\"expectTextCount\":\"12\",\"fontFamily\":\"Noto Sans CJK SC\",\"fontName\":\"Noto Sans CJK SC\",\"fontSize\":33.0,\"fontStyle\":\"Medium\",\"fontType\":\"Medium\",\"gmtStuffEnd\":11000000,\"gmtStuffStart\":9000000,\"layerHeight\":0.0,\"layerId\":55,\"layerIndex\":3,\"layerName\":\"t_4|12\",\"layerUniqueKey\":\"t_4|12&subtitles-3-1329-9000000-11000000-0-0\",\"layerWidth\":0.0,\"markName\":\"t_4|12&subtitles\",\"mediaType\":\"Text\",\"garridorType\":\"EdText\",\"paddingId\":1329,\"text\":\"女神范高级收腰风衣外套\",\"visible\":true},{\"expectTextCount\":\"6\",\"fontFamily\":\"Noto Sans CJK SC\",\"fontName\":\"Noto Sans CJK SC\",\"fontSize\":33.0,\"fontStyle\":\"Medium\",\"fontType\":\"Medium\",\"gmtStuffEnd\":9000000,\"gmtStuffStart\":7000000,\"layerHeight\":0.0,\"layerId\":53,\"layerIndex\":4,\"layerName\":\"t_3|6\",\"layerUniqueKey\":\"t_3|6&subtitles-4-1328-7000000-9000000-0-0\",\"layerWidth\":0.0,\"markName\":\"t_3|6&subtitles\",\"mediaType\":\"Text\",\"garridorType\":\"EdText\",\"paddingId\":1328,\"text\":\"更轻 更有弹性\",\"visible\":true},{\"expectTextCount\":\"6\",\"fontFamily\":\"Noto Sans CJK SC\",\"fontName\":\"Noto Sans CJK SC\",\"fontSize\":33.0,\"fontStyle\":\"Medium\",\"fontType\":\"Medium\",\"gmtStuffEnd\":7000000,\"gmtStuffStart\":5000000,\"layerHeight\":0.0,\"layerId\":51,\"layerIndex\":5,\"layerName\":\"t_2|6\",\"layerUniqueKey\":\"t_2|6&subtitles-5-1327-5000000-7000000-0-0\",\"layerWidth\":0.0,\"markName\":\"t_2|6&subtitles\",\"mediaType\":\"Text\",\"garridorType\":\"EdText\",\"paddingId\":1327,\"text\":\"更轻 更有弹性\",\"visible\":true},{\"expectTextCount\":\"12\",\"fontFamily\":\"Noto Sans CJK SC\",\"fontName\":\"Noto Sans CJK SC\",\"fontSize\":33.0,\"fontStyle\":\"Medium\",\"fontType\":\"Medium\",\"gmtStuffEnd\":5000000,\"gmtStuffStart\":3000000,\"layerHeight\":0.0,\"layerId\":49,\"layerIndex\":6,\"layerName\":\"t_1|12\",\"layerUniqueKey\":\"t_1|12&subtitles-6-1326-3000000-5000000-0-0\",\"layerWidth\":0.0,\"markName\":\"t_1|12&subtitles\",\"mediaType\":\"Text\",\"garridorType\":\"EdText\",\"paddingId\":1326,\"text\":\"女神范高级收腰风衣外套\",\"visible\":true},{\"gmtStuffEnd\":13000000,\"gmtStuffStart\":11000000,\"layerHeight\":1000.0,\"layerId\":56,\"layerIndex\":0,\"layerName\":\"v_8\",\"layerUniqueKey\":\"v_8&placeholde-0-547-11000000-13000000-750-1000\",\"layerWidth\":750.0,\"markName\":\"v_8&placeholde\",\"mediaType\":\"Video\",\"garridorType\":\"EdVideo\",\"paddingId\":547,\"visible\":true},{\"gmtStuffEnd\":11000000,\"gmtStuffStart\":9000000,\"layerHeight\":1300.0,\"layerId\":54,\"layerIndex\":1,\"layerName\":\"v_7\",\"layerUniqueKey\":\"v_7&video-1-545-9000000-11000000-975-1300\",\"layerWidth\":975.0,\"markName\":\"v_7&video\",\"mediaType\":\"Video\",\"garridorType\":\"EdVideo\",\"paddingId\":545,\"visible\":true},{\"gmtStuffEnd\":9000000,\"gmtStuffStart\":7000000,\"layerHeight\":1300.0,\"layerId\":52,\"layerIndex\":2,\"layerName\":\"v_6\",\"layerUniqueKey\":\"v_6&video-2-540-7000000-9000000-975-1300\",\"layerWidth\":975.0,\"markName\":\"v_6&video\",\"mediaType\":\"Video\",\"garridorType\":\"EdVideo\",\"paddingId\":540,\"visible\":true},{\"gmtStuffEnd\":7000000,\"gmtStuffStart\":5000000,\"layerHeight\":1000.0,\"layerId\":50,\"layerIndex\":3,\"layerName\":\"v_5\",\"layerUniqueKey\":\"v_5&video-3-537-5000000-7000000-750-1000\",\"layerWidth\":750.0,\"markName\":\"v_5&video\",\"mediaType\":\"Video\",\"garridorType\":\"EdVideo\",\"paddingId\":537,\"visible\":true},{\"gmtStuffEnd\":5000000,\"gmtStuffStart\":3000000,\"layerHeight\":1300.0,\"layerId\":48,\"layerIndex\":4,\"layerName\":\"v_4\",\"layerUniqueKey\":\"v_4&video-4-535-3000000-5000000-975-1300\",\"layerWidth\":975.0,\"markName\":\"v_4&video\",\"mediaType\":\"Video\",\"garridorType\":\"EdVideo\",\"paddingId\":535,\"visible\":true},{\"gmtStuffEnd\":3000000,\"gmtStuffStart\":2000000,\"layerHeight\":1008.0,\"layerId\":47,\"layerIndex\":5,\"layerName\":\"v_3\",\"layerUniqueKey\":\"v_3&placeholder-5-526-2000000-3000000-756-1008\",\"layerWidth\":756.0,\"markName\":\"v_3&placeholder\",\"mediaType\":\"Video\",\"garridorType\":\"EdVideo\",\"paddingId\":526,\"visible\":true},{\"gmtStuffEnd\":2000000,\"gmtStuffStart\":1000000,\"layerHeight\":960.0,\"layerId\":46,\"layerIndex\":6,\"layerName\":\"v_2\",\"layerUniqueKey\":\"v_2&placeholder-6-525-1000000-2000000-720-960\",\"layerWidth\":720.0,\"markName\":\"v_2&placeholder\",\"mediaType\":\"Video\",\"garridorType\":\"EdVideo\",\"paddingId\":525,\"visible\":true},{\"gmtStuffEnd\":1000000,\"gmtStuffStart\":0,\"layerHeight\":1008.0,\"layerId\":45,\"layerIndex\":7,\"layerName\":\"v_1\",\"layerUniqueKey\":\"v_1&placeholder-7-524-0-1000000-756-1008\",\"layerWidth\":756.0,\"markName\":\"v_1&placeholder\",\"mediaType\":\"Video\",\"garridorType\":\"EdVideo\",\"paddingId\":524,\"visible\":true}]}";
        }

        {
            // Six voiced titles mean six TTS calls. The two images are never used because the
            // template has no image layers, five normal video layers share four videos, and one
            // BGM clip gets six 0.7 fades plus the closing 1.0 fade.
            String params = "{\"bgm_audios\":[{\"oss_path\":\"https://media.example/music/01b65a93d8b1211e3fb938c70c79469c.wav\"}],\"images\":[{\"oss_path\":\"https://creative.example/imagegen/c01189ee9f5c47338223c5e216305c90-3077924978-0.png\",\"type\":\"mainItem\"},{\"oss_path\":\"https://creative.example/imagegen/60c32eb5bca74f91986d5fbdffbef7c2-2482989528-0.png\",\"type\":\"modelFitting\"}],\"params\":{\"basicInfo\":{\"videoUniqueId\":\"c01189ee9f5c47338223c5e216305c90\"},\"pag_info_oss_path\":\"https://assets.example/ai-clothes/ai-clothes-pag/v1/8.json\",\"pag_oss_path\":\"https://assets.example/ai-clothes/ai-clothes-pag/v1/8.pag\"},\"placeholder_videos\":[{\"oss_path\":\"https://assets.example/ai-clothes/empty_lens/sample-1.mp4\"},{\"oss_path\":\"https://assets.example/ai-clothes/empty_lens/sample-2.mp4\"},{\"oss_path\":\"https://assets.example/ai-clothes/empty_lens/sample-3.mp4\"},{\"oss_path\":\"https://assets.example/ai-clothes/empty_lens/sample-4.mp4\"}],\"title_texts\":[{\"needTts\":true,\"speaker\":\"BV009_DPE_streaming\",\"speechRate\":0,\"text\":\"我们的衣服以其卓越的品质和独特的设计而闻名\"},{\"needTts\":true,\"speaker\":\"BV009_DPE_streaming\",\"speechRate\":0,\"text\":\"最优质材料\"},{\"needTts\":true,\"speaker\":\"BV009_DPE_streaming\",\"speechRate\":0,\"text\":\"都能让您焕发出自信的光彩\"},{\"needTts\":true,\"speaker\":\"BV009_DPE_streaming\",\"speechRate\":0,\"text\":\"耐用舒适\"},{\"needTts\":true,\"speaker\":\"BV009_DPE_streaming\",\"speechRate\":0,\"text\":\"时尚实用\"},{\"needTts\":true,\"speaker\":\"BV009_DPE_streaming\",\"speechRate\":0,\"text\":\"无论是日常穿着还是特殊场合\"}],\"videos\":[{\"oss_path\":\"https://assets.example/tempdata/sample-video-1.mp4\"},{\"oss_path\":\"https://assets.example/tempdata/sample-video-2.mp4\"},{\"oss_path\":\"https://assets.example/tempdata/sample-video-3.mp4\"},{\"oss_path\":\"https://assets.example/tempdata/sample-video-4.mp4\"}]}";
            // The first argument, when given, replaces the default TTS endpoint.
            String PROD_TTS_API = args.length > 0 ? args[0] : "https://tts.example/api/realtime";
            String json = genAiClothesVideoProtocol(PROD_TTS_API,params,str);
            System.out.println(json);
        }
    }
}
