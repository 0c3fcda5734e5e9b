/*
 * Serializable outcome of a pit-tag preview: a result code, a message, tag-keyed segment count
 * maps and a metadata map.
 */
package com.garridor.algorithm.recommend.facade.api;

import lombok.Data;

import java.io.Serializable;
import java.util.Map;

/**
 * Lombok supplies the accessors, equals, hashCode and toString; the explicit constructors leave no
 * no-arg constructor.
 */
@Data
public class PreviewPitTagsResult implements Serializable {

    private Integer resultCode;

    private String massage;

    private Map<Long, Long> TagsSegmentCount;

    private Map<String, Object> TagsSegmentMetaData;

    private Map<Long, Long> goodsTagsSegmentCount;

    /**
     * Leaves goodsTagsSegmentCount null; use the five-argument form to set it.
     */
    public PreviewPitTagsResult(Integer resultCode, String massage, Map<Long, Long> TagsSegmentCount, Map<String, Object> TagsSegmentMetaData){
        this.resultCode = resultCode;
        this.massage = massage;
        this.TagsSegmentCount = TagsSegmentCount;
        this.TagsSegmentMetaData = TagsSegmentMetaData;
    }

    /**
     * Stores each map by reference, so later changes to a passed map show here.
     */
    public PreviewPitTagsResult(Integer resultCode, String massage, Map<Long, Long> TagsSegmentCount, Map<String, Object> TagsSegmentMetaData, Map<Long, Long> goodsTagsSegmentCount){
        this.resultCode = resultCode;
        this.massage = massage;
        this.TagsSegmentCount = TagsSegmentCount;
        this.TagsSegmentMetaData = TagsSegmentMetaData;
        this.goodsTagsSegmentCount = goodsTagsSegmentCount;
    }
}
