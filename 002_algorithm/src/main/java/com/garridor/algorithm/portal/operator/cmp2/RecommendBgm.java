/*
 * Picks one background-music element from the remote material service and writes it to the
 * context. invoke reads tag ids and the oral subtitle list from the context, then takes the last
 * subtitle's rawAudioEnd as the total duration. It queries "bgmAudio" elements with those tags and
 * 1.2 times that duration, picks one result at random, and outputs a six-field map. Missing inputs
 * make invoke return false, while a failed call or an unsuccessful or empty result throws
 * BizException. initialize must succeed first to supply all three context names.
 */
package com.garridor.algorithm.portal.operator.cmp2;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * desc: 基于传入标签，查询相应背景音乐
 * 传入：
 * bgm标签  orderMusicRequired
 * 口播字幕列表 oralSubtitleList
 * 输出：
 * bgmObj：{"elementId", "elementType", "elementCode", "originalUrl", "duration", "name"}
 */
public class RecommendBgm extends Operator {

    private static final Logger log = LoggerFactory.getLogger(RecommendBgm.class);

    @NonNull
    private static final ContextPath cp4InputOrderMusicRequired = ContextPath.compile("$['input']['orderMusicRequired']").get();
    @NonNull
    private static final ContextPath cp4InputOralSubtitleList = ContextPath.compile("$['input']['oralSubtitleList']").get();
    @NonNull
    private static final ContextPath cp4OutputBgmObj = ContextPath.compile("$['output']['bgmObj']").get();

    /**
     * One Random per operator instance is shared by all invoke calls.
     */
    private final Random random = new Random();

    private String inputOrderMusicRequiredName = null;
    private String inputOralSubtitleListName = null;
    private String outputBgmObjName = null;

    private boolean hasInitialized = false;

    @Override
    public boolean initialize(JsonObject config, ContextReader globalVar, Map<String, GlobalResource.Resource> globalResources) {
        if (isInitialized()) {
            return true;
        }
        ContextReader contextReader = new ContextReader(config, true);
        contextReader.readAsString(cp4InputOrderMusicRequired).ifPresent(x -> inputOrderMusicRequiredName = x);
        contextReader.readAsString(cp4InputOralSubtitleList).ifPresent(x -> inputOralSubtitleListName = x);
        contextReader.readAsString(cp4OutputBgmObj).ifPresent(x -> outputBgmObjName = x);
        // All three names are required; isAnyEmpty also treats a missing (null) name as empty.
        if (StringUtils.isAnyEmpty(inputOrderMusicRequiredName, outputBgmObjName, inputOralSubtitleListName)) {
            log.error("RecommendBgm.initialize: None of (inputESHitsSegmentListList, outputVideoPitCandidates, inputOralSubtitleListName");
            return false;
        }
        hasInitialized = true;
        return isInitialized();
    }

    @Override
    public boolean isInitialized() {
        return hasInitialized;
    }

    @Override
    public boolean invoke(Context context) {
        if (!isInitialized()) {
            log.error("RecommendBgm has not been initialized");
            return false;
        }
        Optional<JsonArray> orderMusicRequired = context.read(inputOrderMusicRequiredName, JsonArray.class);
        if (!orderMusicRequired.isPresent()) {
            log.error("RecommendBgm: videoPitCandidates not found");
            return false;
        }
        List<Long> bgmTagId = new ArrayList<>();
        // Each tag element must be numeric; getAsLong throws otherwise.
        orderMusicRequired.get().forEach(t -> bgmTagId.add(t.getAsLong()));
        Optional<JsonArray> oralSubtitleList = context.read(inputOralSubtitleListName, JsonArray.class);
        if (!oralSubtitleList.isPresent()) {
            log.error("RecommendBgm: oralSubtitleList not found");
            return false;
        }

        // The last entry's rawAudioEnd is taken as the total duration; an empty array makes
        // get(-1) throw.
        JsonObject lastSentence = oralSubtitleList.get().get(oralSubtitleList.get().size() - 1).getAsJsonObject();
        Long totalDuration = lastSentence.getAsJsonPrimitive("rawAudioEnd").getAsLong();

        ElementResourcePageRequest elementResourcePageRequest = new ElementResourcePageRequest();
        elementResourcePageRequest.setElementType("bgmAudio");
        // The duration is scaled by 1.2 and truncated by longValue; for example, 30001 becomes
        // 36001.2 and then 36001.
        elementResourcePageRequest.setDuration(Double.valueOf(totalDuration * 1.2).longValue());
        elementResourcePageRequest.setSmartTagIdList(bgmTagId);
        log.info("RecommendBgm elementResourcePageRequest: " + elementResourcePageRequest.toString());
        // The facade is looked up from the Spring context on every invoke.
        DubboConsumerConfig dubboConsumerConfig = (DubboConsumerConfig) SpringContextUtil.getBean("dubboConsumerConfig");
        ElementResourceFacade elementResourceFacade = dubboConsumerConfig.getElementResourceFacade();
        Result<PageBean<ElementResourceResponse>> bgmCandidate = null;
        try {
            bgmCandidate = elementResourceFacade.queryPageElementResource(elementResourcePageRequest);
        } catch (Exception e) {
            log.error("RecommendBgm failed :{}", e.getMessage());
            // Any remote exception is rethrown as BizException with the cause message appended.
            throw new BizException(ResultStatusEnum.GET_BGM_ERROR.getCode(),  ResultStatusEnum.GET_BGM_ERROR.getMsg() + ":" + e.getMessage());
        }
        // A null result and an unsuccessful result are both turned into a BizException.
        if(null == bgmCandidate || !bgmCandidate.isSuccess()){
            log.error("RecommendBgm failed :{}", null == bgmCandidate ? null : bgmCandidate.getMessage());
            throw new BizException(ResultStatusEnum.GET_BGM_ERROR);
        }
        // Only the results in the returned page are candidates; a null data field would throw
        // here.
        int candidateSize = bgmCandidate.getData().getResultObj().size();
        if (candidateSize <= 0 ){
            log.error("RecommendBgm: no bgm found!");
            throw new BizException(ResultStatusEnum.GET_BGM_ERROR.getCode(),  ResultStatusEnum.GET_BGM_ERROR.getMsg() + "enpty list");
        }
        // nextInt gives a uniform index from 0 to candidateSize-1; for example, 5 candidates give
        // an index from 0 to 4.
        int chosenIndex = random.nextInt(candidateSize);
        ElementResourceResponse chosenBgm = bgmCandidate.getData().getResultObj().get(chosenIndex);
        // The map's keys match the output fields listed in the class comment; "name" comes from
        // getElementName.
        Map<String, Object> bgmObj = new HashMap<String, Object> () {
            {
                put("elementId", chosenBgm.getElementId());
                put("elementType", chosenBgm.getElementType());
                put("elementCode", chosenBgm.getElementCode());
                put("originalUrl", chosenBgm.getOriginalUrl());
                put("duration", chosenBgm.getDuration());
                put("name", chosenBgm.getElementName());
            }
        };
        context.put(outputBgmObjName, bgmObj);
        return true;
    }
}
