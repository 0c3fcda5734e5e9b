/*
 * Declares one call that takes a JSON string and returns a wrapped preview result.
 */
package com.garridor.algorithm.recommend.facade.api;

import com.garridor.common.util.result.Result;

public interface PreviewPitCandidateSegment {
    /**
     * 入资池候选分群预览
     */
    Result<PreviewPitCandidateSegmentResult> previewPitCandidateSegment(String postJson);
}
