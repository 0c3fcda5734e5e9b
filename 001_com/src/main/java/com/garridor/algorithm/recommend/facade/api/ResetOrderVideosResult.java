/*
 * Result of the order video reset call: a code and a massage, the numbers of the deleted videos,
 * counts of the task codes that succeeded and failed, and a fastjson array detailing the failures.
 * Lombok @Data supplies accessors, equals, hashCode and toString.
 */
package com.garridor.algorithm.recommend.facade.api;

import com.alibaba.fastjson.JSONArray;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class ResetOrderVideosResult implements Serializable {

    /**
     * 处理结果返回码
     */
    private Integer resultCode;

    /**
     * 处理信息
     */
    private String massage;

    /**
     * 被删除的视频列表
     */
    private List<Integer> deleteVideoNumberList;

    /**
     * 成功处理的taskcode数量
     */
    private Integer successTaskNumber;

    /**
     * 失败的处理的taskcode数量
     */
    private Integer failedTaskNumber;

    /**
     * 失败的处理列表
     */
    private JSONArray failedTaskDetail;

    /**
     * This is the sole constructor, and it stores each argument as given, so the list and array
     * stay the caller's own objects.
     */
    public ResetOrderVideosResult(Integer resultCode, String massage, List<Integer> deleteVideoNumberList,Integer successTaskNumber,Integer failedTaskNumber,JSONArray failedTaskDetail){
        this.resultCode = resultCode;
        this.massage = massage;
        this.deleteVideoNumberList = deleteVideoNumberList;
        this.successTaskNumber = successTaskNumber;
        this.failedTaskNumber = failedTaskNumber;
        this.failedTaskDetail = failedTaskDetail;
    }
}
