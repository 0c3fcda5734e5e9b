/*
 * Serializable reply for a material search, holding a result code, a message, a total count and
 * the hits as a JSON array, all set through one constructor.
 */
package com.garridor.algorithm.recommend.facade.api;

import com.alibaba.fastjson.JSONArray;
import lombok.Data;

import java.io.Serializable;

@Data
public class DAMMaterialSearchResult implements Serializable {
    JSONArray searchResult;
    private Integer resultCode;
    private String massage;
    private Long totalCount;
    /**
     * The argument order is code, message, count, hits, which differs from the field order.
     */
    public DAMMaterialSearchResult(Integer resultCode,String massage,Long totalCount,JSONArray searchResult){
        this.resultCode = resultCode;
        this.massage = massage;
        this.totalCount = totalCount;
        this.searchResult = searchResult;
    }
}
