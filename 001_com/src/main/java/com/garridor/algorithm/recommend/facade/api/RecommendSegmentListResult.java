/*
 * Result of the segment list call: a code and a massage, the output location as endpoint, bucket
 * and OSS path, and a result count.
 */
package com.garridor.algorithm.recommend.facade.api;

import lombok.Data;

import java.io.Serializable;

@Data
public class RecommendSegmentListResult implements Serializable {

    private Integer resultCode;
    private String massage;
    private String endPoint;
    private String bucketName;
    private String ossPath;
    private Integer resultCnt;

    /**
     * This is the sole constructor, since Lombok adds accessors but no other constructor here.
     */
    public RecommendSegmentListResult(Integer resultCode, String massage,String endPoint,String bucketName,String ossPath,Integer resultCnt){
        this.resultCode = resultCode;
        this.massage = massage;
        this.endPoint = endPoint;
        this.bucketName = bucketName;
        this.ossPath = ossPath;
        this.resultCnt = resultCnt;
    }
}
