/*
 * Contract for previewing pit tags of a job id, in Result.
 */
package com.garridor.algorithm.recommend.facade.api;

import com.garridor.common.util.result.Result;

public interface PreviewPitTags {

    Result<PreviewPitTagsResult> previewPitTags(String jobId);
}
