package com.garridor.algorithm.recommend.facade.api.pitTags;

import com.garridor.common.util.result.Result;

/**
 * The task list arrives as one string, so callers and implementations must agree on its format.
 */
public interface RecommendPicturePitTags {

    /**
     * 根据任务列表，推荐图片痛点标签
     * @param taskList 任务列表
     * @return 执行结果
     */
    Result<RecommendPicturePitTagsResult> recommendPicturePitTags(String taskList);
}
