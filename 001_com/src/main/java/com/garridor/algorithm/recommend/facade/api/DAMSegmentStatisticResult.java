/*
 * Carries the outcome of a segment statistics call: a result code and message, an optional total
 * count, and several pairs of maps, each pairing per-key hit counts with the metadata for those
 * keys. The three constructors are the only way to build an instance, and they differ in how many
 * of these pairs they fill. Any pair or count that a constructor does not take stays null. Lombok
 * supplies the accessors, equals, hashCode and toString.
 */
package com.garridor.algorithm.recommend.facade.api;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

@Data
public class DAMSegmentStatisticResult implements Serializable {
    private Integer resultCode;

    // code为0时，massage为success，code为500时，为算法返回的massage
    private String massage;

    // 匹配的商品数量，标签版本获取不到该数量
    private Long totalCount;

    // tags 数据 统计数据 标签名：命中数量
    private Map<Long, Long> TagsSegmentCount;
    // tags 元数据
    private Map<String, Object> TagsSegmentMetaData;

    // 高频预估标签的数据
    private Map<Long, Long> CMPTagsSegmentCount;
    /**
     * Metadata paired with CMPTagsSegmentCount. Only the two longer constructors fill it, so it is
     * null after the six-argument one.
     */
    private Map<String, Object> CMPTagsSegmentMetaData;

    // goodsTag 数据
    private Map<Long, Long> GoodsTagsSegmentCount;

    // goodsTag 元数据id转name
    private Map<String, Object> GoodsTagsSegmentMetaData;

    // attrsPathStr 数据
    private Map<String, Long> GoodsAttrsPathStrSegmentCount;

    // attrsPathStr 元数据
    private Map<String, Object> GoodsAttrsPathStrSegmentMetaData;

    // 初版本回溯结果，只带tags和goodsTag数据
    public DAMSegmentStatisticResult(Integer resultCode, String massage, Map<Long, Long> tagsSegmentCount,
        Map<String, Object> tagsSegmentMetaData, Map<Long, Long> goodsTagsSegmentCount,
        Map<String, Object> goodsTagsSegmentMetaData) {
        // Fills only the tags and goodsTag pairs. totalCount and the CMP and attrsPathStr maps
        // stay null, so readers must check them before use.
        this.resultCode = resultCode;
        this.massage = massage;
        TagsSegmentCount = tagsSegmentCount;
        TagsSegmentMetaData = tagsSegmentMetaData;
        GoodsTagsSegmentCount = goodsTagsSegmentCount;
        GoodsTagsSegmentMetaData = goodsTagsSegmentMetaData;
    }

    // 标签版本回溯结果 只传出tag的，不传出total数量
    public DAMSegmentStatisticResult(Integer resultCode, String massage, Map<Long, Long> tagsSegmentCount,
        Map<String, Object> tagsSegmentMetaData, Map<Long, Long> cmpTagsSegmentCount,
        Map<String, Object> cmpTagsSegmentMetaData, Map<Long, Long> goodsTagsSegmentCount,
        Map<String, Object> goodsTagsSegmentMetaData, Map<String, Long> goodsAttrsPathStrSegmentCount,
        Map<String, Object> goodsAttrsPathStrSegmentMetaData) {
        // Fills every map pair but not totalCount, which stays null. It differs from the
        // eleven-argument constructor only by that last argument.
        this.resultCode = resultCode;
        this.massage = massage;
        TagsSegmentCount = tagsSegmentCount;
        TagsSegmentMetaData = tagsSegmentMetaData;
        CMPTagsSegmentCount = cmpTagsSegmentCount;
        CMPTagsSegmentMetaData = cmpTagsSegmentMetaData;
        GoodsTagsSegmentCount = goodsTagsSegmentCount;
        GoodsTagsSegmentMetaData = goodsTagsSegmentMetaData;
        GoodsAttrsPathStrSegmentCount = goodsAttrsPathStrSegmentCount;
        GoodsAttrsPathStrSegmentMetaData = goodsAttrsPathStrSegmentMetaData;
    }

    // 标签版本回溯结果
    public DAMSegmentStatisticResult(Integer resultCode, String massage, Map<Long, Long> tagsSegmentCount,
        Map<String, Object> tagsSegmentMetaData, Map<Long, Long> cmpTagsSegmentCount,
        Map<String, Object> cmpTagsSegmentMetaData, Map<Long, Long> goodsTagsSegmentCount,
        Map<String, Object> goodsTagsSegmentMetaData, Map<String, Long> goodsAttrsPathStrSegmentCount,
        Map<String, Object> goodsAttrsPathStrSegmentMetaData, Long totalCount) {
        // The maps are stored by reference, so later changes the caller makes to them show through
        // this object.
        this.resultCode = resultCode;
        this.massage = massage;
        // Only this constructor sets totalCount, so a non-null count marks a result built through
        // it.
        this.totalCount = totalCount;
        TagsSegmentCount = tagsSegmentCount;
        TagsSegmentMetaData = tagsSegmentMetaData;
        CMPTagsSegmentCount = cmpTagsSegmentCount;
        CMPTagsSegmentMetaData = cmpTagsSegmentMetaData;
        GoodsTagsSegmentCount = goodsTagsSegmentCount;
        GoodsTagsSegmentMetaData = goodsTagsSegmentMetaData;
        GoodsAttrsPathStrSegmentCount = goodsAttrsPathStrSegmentCount;
        GoodsAttrsPathStrSegmentMetaData = goodsAttrsPathStrSegmentMetaData;
    }

}
