/*
 * Turns a PAG template description and a request's parameters into one JSON video protocol string
 * with two tracks: a pagCompose track holding a single pag child whose compose list is the
 * template's layers, and a bgmAudio track built from the request's bgm_audios.
 * VideoProtocolConvert parses the template through getPagLayerFromJSON, sorts layers into video,
 * image and text buckets by garridorType, then has getLayerObj write request resources into
 * matching layers. The buckets and the compose list hold the same layer objects, so those writes
 * appear in the output. Child and track ids come from two static counters that each call resets,
 * and the method is synchronized so calls do not interleave on them.
 */
package com.garridor.algorithm.portal.operator.aiVideoStudio;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Objects;

public class EditableProtocolConvertPAG {

    /**
     * Counter for child ids: the pag child always takes "0", so background music children are
     * numbered from "1" in request order.
     */
    private static int layerIndex=0;
    /**
     * Counter for track ids: the pag track always gets "0" and the bgm track "1".
     */
    private static int trackIndex=0;
    private static String RESOURCE_MODE_IMAGE="image";
    private static String RESOURCE_MODE_VIDEO="video";

    private static int getIncreaseIndex(){
        return layerIndex++;
    }

    private static int getTrackIncreaseIndex(){
        return trackIndex++;
    }

    public static synchronized String VideoProtocolConvert(String pagInfoStr,String paramsStr){
        layerIndex=0;
        trackIndex=0;

        JSONObject paramsJSON = JSONObject.parseObject(paramsStr);
        JSONObject pagComposeObj = getPagLayerFromJSON(pagInfoStr);

        JSONObject pagBasicObj = pagComposeObj.getJSONObject("basic");
        JSONObject params = paramsJSON.getJSONObject("params");
        JSONObject videoJSON = new JSONObject();
        videoJSON.put("params",params);

        JSONObject basicInfo = new JSONObject(params.getJSONObject("basicInfo"));
        videoJSON.put("basicInfo",basicInfo);

        videoJSON.put("version","2.0.0");
        videoJSON.put("minorVersion","1");
        videoJSON.put("videoUniqueId",basicInfo.getString("videoUniqueId"));
        videoJSON.put("ossUrl",basicInfo.getString("ossUrl"));

        // Integer division truncates, so a template duration of 15999 gives 15. This value also
        // sets the pag child's endTime and toTime.
        int videoDuration = pagBasicObj.getIntValue("duration") / 1000;
        videoJSON.put("duration",videoDuration);
        videoJSON.put("fps",25);
        videoJSON.put("width",pagBasicObj.getIntValue("width"));
        videoJSON.put("height",pagBasicObj.getIntValue("height"));
        videoJSON.put("CSVersion","PAG");

        String pag_oss_path = params.getString("pag_oss_path");
        String pag_info_oss_path = params.getString("pag_info_oss_path");
        videoJSON.put("pag_info_oss_path",pag_info_oss_path);

        // pag track 构建
        JSONObject pagTrackObject = new JSONObject();
        pagTrackObject.put("trackType","pagCompose");
        // The pag track is created first, so after the reset it takes track id "0".
        pagTrackObject.put("trackId",String.valueOf(getTrackIncreaseIndex()));

        // bgmTrack 构建
        JSONObject bgmTrackObject = new JSONObject();
        bgmTrackObject.put("trackType","bgmAudio");
        bgmTrackObject.put("trackId",String.valueOf(getTrackIncreaseIndex()));

        JSONObject childrenObj = new JSONObject();
        // Drawn before any bgm entry, so the pag child's id is always "0".
        childrenObj.put("id",String.valueOf(getIncreaseIndex()));
        childrenObj.put("format","pag");
        childrenObj.put("width",0);
        childrenObj.put("height",0);
        childrenObj.put("url",pag_oss_path);
        childrenObj.put("repeatMode",2);

        JSONObject transform = new JSONObject();
        transform.put("rotate",Lists.newArrayList(0,0,0));
        transform.put("scale",Lists.newArrayList(1,1,1));
        transform.put("translate",Lists.newArrayList(0,0,0));
        childrenObj.put("transform",transform);
        childrenObj.put("startTime",0);
        childrenObj.put("endTime",videoDuration);
        childrenObj.put("fromTime",0);
        childrenObj.put("toTime",videoDuration);

        JSONArray composeLayerList = pagComposeObj.getJSONArray("composeLayer");
        JSONArray pagImageList=new JSONArray();
        JSONArray pagVideoList=new JSONArray();
        JSONArray pagTextList=new JSONArray();

        // Layers with any other garridorType stay in compose unchanged.
        for ( int i = 0;  i < composeLayerList.size();  i++ ) {
            JSONObject obj = composeLayerList.getJSONObject(i);
            String garridorType = obj.getString("garridorType");
            if(Objects.equals(garridorType,"EdVideo")){
                pagVideoList.add(obj);
            }else if(Objects.equals(garridorType,"EdImage")){
                pagImageList.add(obj);
            }else if(Objects.equals(garridorType,"EdText")){
                pagTextList.add(obj);
            }
        }

        // 按 paddingId 替换pag图层素材
        if(paramsJSON.containsKey("image_video")){
            JSONArray resourceList = paramsJSON.getJSONArray("image_video");
            String uniqueKey="paddingId";
            for ( int i = 0;  i < resourceList.size();  i++ ) {
                JSONObject resourceObj = resourceList.getJSONObject(i);
                long paddingId = resourceObj.getLongValue(uniqueKey);
                for ( int i1 = 0;  i1 < pagVideoList.size();  i1++ ) {
                    JSONObject videoLayer = pagVideoList.getJSONObject(i1);
                    if(videoLayer.getLongValue(uniqueKey) == paddingId){
                        getLayerObj(videoLayer,resourceObj);
                    }
                }
            }
            for ( int i = 0;  i < resourceList.size();  i++ ) {
                JSONObject resourceObj = resourceList.getJSONObject(i);
                long paddingId = resourceObj.getLongValue(uniqueKey);
                for ( int i1 = 0;  i1 < pagImageList.size();  i1++ ) {
                    JSONObject imageLayer = pagImageList.getJSONObject(i1);
                    if(imageLayer.getLongValue(uniqueKey) == paddingId){
                        getLayerObj(imageLayer,resourceObj);
                    }
                }
            }
        }

        // Texts are matched by position, not by id: the i-th text layer gets the i-th title_texts
        // entry. With 3 text layers and 2 texts, the third layer keeps its template text; surplus
        // texts are ignored.
        if(paramsJSON.containsKey("title_texts")){
            JSONArray resourceTextList = paramsJSON.getJSONArray("title_texts");
            for ( int i = 0;  i < pagTextList.size();  i++ ) {
                if(i <= resourceTextList.size() - 1){
                    getLayerObj(pagTextList.getJSONObject(i),resourceTextList.getJSONObject(i));
                }
            }
        }

        // Without bgm_audios, the bgm track is still emitted but has no children key.
        if(paramsJSON.containsKey("bgm_audios")){
            JSONArray bgmChildrenList=new JSONArray();
            JSONArray bgmList = paramsJSON.getJSONArray("bgm_audios");
            for ( int i = 0;  i < bgmList.size();  i++ ) {
                JSONObject paramBgmObj = bgmList.getJSONObject(i);
                JSONObject bgmObj =new JSONObject();
                // Request fields are renamed: in_video_* become the placement in the video
                // (startTime/endTime), while start_time/end_time become the clip range
                // (fromTime/toTime).
                bgmObj.put("text",paramBgmObj.getString("text"));
                bgmObj.put("startTime",paramBgmObj.getIntValue("in_video_start_time"));
                bgmObj.put("endTime",paramBgmObj.getIntValue("in_video_end_time"));
                bgmObj.put("fromTime",paramBgmObj.getIntValue("start_time"));
                bgmObj.put("toTime",paramBgmObj.getIntValue("end_time"));
                bgmObj.put("url",paramBgmObj.getString("oss_path"));
                bgmObj.put("id",String.valueOf(getIncreaseIndex()));
                bgmChildrenList.add(bgmObj);
            }
            bgmTrackObject.put("children",bgmChildrenList);
        }

        // composeLayerList is the template's own layer array, already rescaled and now filled with
        // the request's resources.
        childrenObj.put("compose",composeLayerList);
        pagTrackObject.put("children",Lists.newArrayList(childrenObj));

        videoJSON.put("tracks",Lists.newArrayList(pagTrackObject,bgmTrackObject));
        return videoJSON.toString();

    }

    /**
     * Writes one resource into one layer according to the layer's garridorType. An EdVideo layer
     * whose resource has any mode other than image or video gets no URL. isOpenGauss and scaleMode
     * are set on every call, whatever the type.
     */
    private static void getLayerObj(JSONObject pagLayer,JSONObject resourceObj){
        // Already divided by 1000 in getPagLayerFromJSON, so the lengths below are in those units.
        int layerStart = pagLayer.getIntValue("gmtStuffStart");
        int layerEnd = pagLayer.getIntValue("gmtStuffEnd");
        String garridorType = pagLayer.getString("garridorType");

        int clipStart = resourceObj.getIntValue("clipStart");
        int clipEnd = resourceObj.getIntValue("clipEnd");
        String resTypeType = resourceObj.getString("resourceMode");
        String url = resourceObj.getString("oss_path");

        if(Objects.equals(garridorType,"EdVideo")){
            if(Objects.equals(resTypeType,RESOURCE_MODE_VIDEO)){
                pagLayer.put("resourceMode",RESOURCE_MODE_VIDEO);
                pagLayer.put("creativeMaterialProcessUrl",url);
                pagLayer.put("gmtInterceptStart",clipStart);
                pagLayer.put("gmtInterceptEnd",clipEnd);
            }else if(Objects.equals(resTypeType,RESOURCE_MODE_IMAGE)){
                pagLayer.put("resourceMode",RESOURCE_MODE_IMAGE);
                pagLayer.put("creativeMaterialProcessUrl",url);
                pagLayer.put("gmtInterceptStart",0);
                pagLayer.put("gmtInterceptEnd",layerEnd-layerStart);
            }
        }else if(Objects.equals(garridorType,"EdImage")){
            pagLayer.put("imageUrl",url);
        }else if(Objects.equals(garridorType,"EdText")){
            pagLayer.put("text",resourceObj.getString("text"));
        }
        pagLayer.put("isOpenGauss",0);
        pagLayer.put("scaleMode",3);
    }

    /**
     * Builds an object with composeLayer (the template's layer array) and basic. Each layer's
     * gmtStuffStart and gmtStuffEnd are divided by 1000 in place, so 2500 becomes 2. Because the
     * same array is stored under composeLayer, it sees the rescaled values.
     */
    private static JSONObject getPagLayerFromJSON(String pagLayerStr){
        JSONObject srcJSON = JSONObject.parseObject(pagLayerStr);
        JSONObject layerObj=new JSONObject();
        layerObj.put("composeLayer",srcJSON.getJSONArray("layer"));
        JSONArray layerList = srcJSON.getJSONArray("layer");
        for ( int i = 0;  i < layerList.size();  i++ ) {
            JSONObject pagLayerObj = layerList.getJSONObject(i);
            int layerStart = pagLayerObj.getIntValue("gmtStuffStart") / 1000;
            int layerEnd = pagLayerObj.getIntValue("gmtStuffEnd") / 1000;
            pagLayerObj.put("gmtStuffStart",layerStart);
            pagLayerObj.put("gmtStuffEnd",layerEnd);
        }

        layerObj.put("basic",srcJSON.getJSONObject("basic"));
        return layerObj;
    }
}
