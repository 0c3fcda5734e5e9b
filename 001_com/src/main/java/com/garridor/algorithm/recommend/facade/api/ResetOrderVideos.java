package com.garridor.algorithm.recommend.facade.api;

import com.garridor.common.util.result.Result;

/**
 * The new video list arrives as one string, so callers and implementations must agree on its
 * format.
 */
public interface ResetOrderVideos {

    /**
     * 重新刷新素材列表
     * @param newOrderVideoList 新素材视频列表
     * @return 执行结果
     */
    Result<ResetOrderVideosResult> resetOrderVideos(String newOrderVideoList);
}
