/*
 * Serializable reply for a segment search, holding a result code, a message, a total count and the
 * hits as a list of raw maps.
 */
package com.garridor.algorithm.recommend.facade.api;

import lombok.Data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@Data
public class DAMSegmentSearchResult implements Serializable {
    private Integer resultCode;
    private String massage;
    private Long totalCount;
    /**
     * Raw Map elements carry no key or value types, so callers must cast entries.
     */
    private List<Map> searchResult;

    public DAMSegmentSearchResult(Integer resultCode,String massage,Long totalCount,List<Map> searchResult){
        this.resultCode = resultCode;
        this.massage = massage;
        this.totalCount = totalCount;
        this.searchResult = searchResult;
    }
}
