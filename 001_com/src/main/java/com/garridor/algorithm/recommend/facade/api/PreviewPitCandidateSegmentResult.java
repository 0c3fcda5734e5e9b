/*
 * Carries a candidate segment preview: a status code, a message, the matched segments as a list of
 * raw maps, and two counts. The one constructor sets all of these.
 */
package com.garridor.algorithm.recommend.facade.api;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class PreviewPitCandidateSegmentResult implements Serializable {

    // 状态码
    private Integer resultCode;

    // code为0时，massage为success，code为500时，为算法返回的massage
    private String massage;

    /**
     * The raw Map elements carry no key or value types, so callers must cast the entries
     * themselves.
     */
    private List<Map> matchedSegmentList;

    private Long matchedSegmentCount;

    private Long matchedBannedSegmentCount;

    public PreviewPitCandidateSegmentResult(Integer resultCode, String massage,
        List<Map> matchedSegmentList, Long matchedSegmentCount,
        Long matchedBannedSegmentCount) {
        this.resultCode = resultCode;
        this.massage = massage;
        this.matchedSegmentList = matchedSegmentList;
        this.matchedSegmentCount = matchedSegmentCount;
        this.matchedBannedSegmentCount = matchedBannedSegmentCount;
    }
}
