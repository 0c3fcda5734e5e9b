/*
 * Result of the oral pit-tag recommendation: a code, a massage, a count, and a string-keyed map of
 * recommended tags with untyped values.
 */
package com.garridor.algorithm.recommend.facade.api.pitTags;

import lombok.Data;

import java.io.Serializable;
import java.util.Map;

@Data
public class RecommendOralPitTagsResult implements Serializable {

    /**
     * 返回结果标识码
     */
    private Integer resultCode;

    /**
     * 返回信息
     */
    private String massage;

    /**
     * 返回结果数量
     */
    private Integer resultCnt;

    /**
     * 推荐标签结果
     */
    private Map<String,Object> recommendTags;

    /**
     * This is the sole constructor; it keeps the map reference itself and sets the count
     * separately, never from the map size.
     */
    public RecommendOralPitTagsResult(Integer resultCode, String massage, Integer resultCnt, Map<String,Object> recommendTags){
        this.resultCode = resultCode;
        this.massage = massage;
        this.resultCnt = resultCnt;
        this.recommendTags = recommendTags;
    }

}
