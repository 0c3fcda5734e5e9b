/*
 * Operator that ignores its config and the incoming context and fills the context with fixed
 * sample data. invoke parses two embedded JSON segment records with Gson and converts each to a
 * Map through JsonUtils.jsonToMap. It stores them as a two-element list under "segmentList", along
 * with constant "standardOrderId", "orderId" and "resultCnt" values. initialize only sets a flag
 * that isInitialized reports, and invoke does not check that flag, so it behaves the same either
 * way. main runs the same parse-and-convert step on one record and prints the resulting map.
 */
package com.garridor.algorithm.portal.operator.cmp2;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.garridor.algorithm.kernel.Context;
import com.garridor.algorithm.kernel.Operator;
import com.garridor.algorithm.util.ContextReader;
import com.garridor.algorithm.util.JsonUtils;
import com.garridor.algorithm.util.global_resource.GlobalResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DumbGenerator4PictureSegmentRecommend extends Operator {

    private final Random random = new Random();

    private String inputOrderMusicRequiredName = null;
    private String inputOralSubtitleListName = null;
    private String outputBgmObjName = null;
    /**
     * Set by initialize and never cleared, so every initialize call after the first returns true
     * without doing anything.
     */
    private boolean hasInitialized = false;

    public static void main(String[] args){
        // Same record text as the first segment built in invoke.
        String t = "{\"resourceMd5\":\"5c6a4b894e1a61f93ee2b54ddd9ddc30\",\"segmentId\":\"2108209165060396\",\"segmentType\":\"OralSegment\",\"processUrl\":\"https://media.example/process/20221007/_3039_1661159788721_sample.mp4\",\"originalUrl\":\"https://media.example/original%2F20220822%2F_3039_1661159788721_sample.mp4\",\"referId\":\"24012083154760\",\"gmtOralInterceptStart\":32560,\"gmtOralInterceptEnd\":32560,\"duration\":4840,\"bgmLevel\":1,\"segmentCoverImgPath\":\"https://media.example/saas/mixV3/217898122_32560.jpg\",\"asrContent\":\"肤感→效果很难想象竟然一套百*的水乳可以有这么高的性比。\",\"gmtPictureInterceptStart\":32560,\"gmtPictureInterceptEnd\":32560,\"needCut\":true,\"haveSubtitle\":true,\"segmentWidth\":1280,\"segmentHeight\":720,\"zoomWidth\":1280,\"zoomHeight\":720,\"leftCeilingX\":0,\"leftCeilingY\":0,\"rightFloorX\":1280,\"rightFloorY\":720,\"crop\":{\"y0\":0,\"x0\":0,\"y1\":1,\"x1\":1},\"cut_param\":\"608510926285,720,1215,0,397,719,1116,pit_wh_ratio = min_segment_wh_ratio,min_segment is best,have subtitle=false ; 608010926285,720,1280,0,0,720,1280,original segment result,have subtitle=false ;  ; similar score=50 ;strategy_setting_score=\"}";
        Gson g = new Gson();
        JsonObject obj = g.fromJson(t, JsonObject.class);
        // jsonToMap returns an Optional, and the get() below throws NoSuchElementException if the
        // conversion produced nothing.
        Optional<Map> b = JsonUtils.jsonToMap(obj, true);
        System.out.println(b.get().toString());

    }

    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
        // Repeat calls short-circuit here, so initialization has no effect past the first call.
        if (isInitialized()) {
            return true;
        }

        hasInitialized = true;

        return isInitialized();
    }

    @Override
    public boolean isInitialized() {
        return hasInitialized;
    }

    // Puts two fixed sample segments and order fields into the context.
    @Override
    public boolean invoke(Context context) {
        // A raw List holds the Maps exactly as jsonToMap returns them, and the order of the adds
        // below fixes the order of "segmentList".
        List segmentList = new ArrayList<>();
        String t = "{\"resourceMd5\":\"5c6a4b894e1a61f93ee2b54ddd9ddc30\",\"segmentId\":\"2108209165060396\",\"segmentType\":\"OralSegment\",\"processUrl\":\"https://media.example/process/20221007/_3039_1661159788721_sample.mp4\",\"originalUrl\":\"https://media.example/original%2F20220822%2F_3039_1661159788721_sample.mp4\",\"referId\":\"24012083154760\",\"gmtOralInterceptStart\":32560,\"gmtOralInterceptEnd\":32560,\"duration\":4840,\"bgmLevel\":1,\"segmentCoverImgPath\":\"https://media.example/saas/mixV3/217898122_32560.jpg\",\"asrContent\":\"肤感→效果很难想象竟然一套百*的水乳可以有这么高的性比。\",\"gmtPictureInterceptStart\":32560,\"gmtPictureInterceptEnd\":32560,\"needCut\":true,\"haveSubtitle\":true,\"segmentWidth\":1280,\"segmentHeight\":720,\"zoomWidth\":1280,\"zoomHeight\":720,\"leftCeilingX\":0,\"leftCeilingY\":0,\"rightFloorX\":1280,\"rightFloorY\":720,\"crop\":{\"y0\":0,\"x0\":0,\"y1\":1,\"x1\":1},\"cut_param\":\"608510926285,720,1215,0,397,719,1116,pit_wh_ratio = min_segment_wh_ratio,min_segment is best,have subtitle=false ; 608010926285,720,1280,0,0,720,1280,original segment result,have subtitle=false ;  ; similar score=50 ;strategy_setting_score=\"}";
        Gson g = new Gson();
        JsonObject obj = g.fromJson(t, JsonObject.class);
        Optional<Map> b = JsonUtils.jsonToMap(obj, true);
        // Differs from the first record only in segmentId, the oral and picture intercept start
        // and end values, and the cover image path; every other field is identical.
        String t1 = "{\"resourceMd5\":\"5c6a4b894e1a61f93ee2b54ddd9ddc30\",\"segmentId\":\"2108209165060195\",\"segmentType\":\"OralSegment\",\"processUrl\":\"https://media.example/process/20221007/_3039_1661159788721_sample.mp4\",\"originalUrl\":\"https://media.example/original%2F20220822%2F_3039_1661159788721_sample.mp4\",\"referId\":\"24012083154760\",\"gmtOralInterceptStart\":13680,\"gmtOralInterceptEnd\":18520,\"duration\":4840,\"bgmLevel\":1,\"segmentCoverImgPath\":\"https://media.example/saas/mixV3/217898122_13640.jpg\",\"asrContent\":\"肤感→效果很难想象竟然一套百*的水乳可以有这么高的性比。\",\"gmtPictureInterceptStart\":13680,\"gmtPictureInterceptEnd\":18520,\"needCut\":true,\"haveSubtitle\":true,\"segmentWidth\":1280,\"segmentHeight\":720,\"zoomWidth\":1280,\"zoomHeight\":720,\"leftCeilingX\":0,\"leftCeilingY\":0,\"rightFloorX\":1280,\"rightFloorY\":720,\"crop\":{\"y0\":0,\"x0\":0,\"y1\":1,\"x1\":1},\"cut_param\":\"608510926285,720,1215,0,397,719,1116,pit_wh_ratio = min_segment_wh_ratio,min_segment is best,have subtitle=false ; 608010926285,720,1280,0,0,720,1280,original segment result,have subtitle=false ;  ; similar score=50 ;strategy_setting_score=\"}";
        JsonObject obj1 = g.fromJson(t1, JsonObject.class);
        Optional<Map> b1 = JsonUtils.jsonToMap(obj1, true);
        // get() throws if either conversion came back empty, and then nothing is put into the
        // context.
        segmentList.add(b.get());
        segmentList.add(b1.get());
        // The values are constants and are written whatever the context already holds; resultCnt
        // is 2 to match the two segments added above.
        context.put("standardOrderId",1234567890);
        context.put("orderId",1234567890);
        context.put("resultCnt",2);
        context.put("segmentList",segmentList);
        // Always reports success, because nothing in this method can return false.
        return true;
    }
}
