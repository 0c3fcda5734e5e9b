/*
 * Serializable reply for material statistics, holding a result code, a message, a total count,
 * free-form search info and count maps keyed by tag, file subtype, creator, risk status, risk
 * label and approval status.
 */
package com.garridor.algorithm.recommend.facade.api;

import lombok.Data;

import java.io.Serializable;
import java.util.Map;

@Data
public class DAMMaterialStatisticResult implements Serializable {
    private Integer resultCode;
    private String massage;
    private Map<Long,Long> customTagsCount;
    private Map<Long,Long> customTagsCountAll;
    private Map<Long,Long> customTagsCountSelf;
    private Map<Long,Long> tagsCount;
    private Map<Long,Long> tagsKeyCount;
    private Map<String,Long> fileSubTypeCount;
    private Map<Long,Long> createIdCount;
    private Map<String,Long> riskStatusCount;
    private Map<String,Long> riskLabelCount;
    private Map<Object,Object> searchInfo;
    /**
     * This map is not a constructor parameter, so it stays null until its setter is called.
     */
    private Map<Long,Long> approvalStatusCount;
    private Long totalCount;



    /**
     * Each argument is stored by reference, with no copying or null checks, so later changes to a
     * passed map show through the getters.
     */
    public DAMMaterialStatisticResult(Integer resultCode,
    String massage,
    Map<Long,Long> customTagsCount,
    Map<Long,Long> customTagsCountAll,
    Map<Long,Long> customTagsCountSelf,
    Map<Long,Long> tagsCount,
    Map<Long,Long> tagsKeyCount,
    Map<String,Long> fileSubTypeCount,
    Map<Long,Long> createIdCount,
    Map<String,Long> riskStatusCount,
    Map<String,Long> riskLabelCount,
    Map<Object,Object> searchInfo,
    Long totalCount){
        this.resultCode=resultCode;
        this.massage=massage;
        this.customTagsCount=customTagsCount;
        this.customTagsCountAll=customTagsCountAll;
        this.customTagsCountSelf=customTagsCountSelf;
        this.tagsCount=tagsCount;
        this.tagsKeyCount=tagsKeyCount;
        this.fileSubTypeCount=fileSubTypeCount;
        this.createIdCount=createIdCount;
        this.riskStatusCount=riskStatusCount;
        this.riskLabelCount=riskLabelCount;
        this.searchInfo=searchInfo;
        this.totalCount = totalCount;
    }
}
