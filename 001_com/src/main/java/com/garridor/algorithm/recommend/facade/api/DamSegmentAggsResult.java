/*
 * Holds the result of an aggregation call: a status code, a message, and counts keyed by string
 * with their metadata map. The single four-argument constructor sets all of these at once and
 * keeps both maps by reference.
 */
package com.garridor.algorithm.recommend.facade.api;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

@Data
public class DamSegmentAggsResult implements Serializable {

    private Integer resultCode;

    // code为0时，massage为success，code为500时，为算法返回的massage
    private String massage;

    // damv2 数据
    private Map<String, Long> md5AggsCount;

    // dam_v2 元数据
    private Map<String, Object> md5AggsMetaData;

    public DamSegmentAggsResult(Integer resultCode, String massage, Map<String, Long> md5AggsCount,
        Map<String, Object> md5AggsMetaData) {
        this.resultCode = resultCode;
        this.massage = massage;
        this.md5AggsCount = md5AggsCount;
        this.md5AggsMetaData = md5AggsMetaData;
    }

}
