package com.garridor.algorithm.recommend.facade.api;

import com.garridor.common.util.result.Result;

/**
 * The material list arrives as one string, so callers and implementations must agree on its
 * format.
 */
public interface RecommendSegmentList {

    /**
     * 输入视频素材列表，返回OSS http列表
     * @param materialList 视频素材列表
     * @return 执行结果
     */
    Result<RecommendSegmentListResult> recommendSegmentList(String materialList);
}
