/*
 * Single-call contract for text detection: one request object goes in and one response comes back
 * wrapped in the shared Result type, with no batching.
 */
package com.garridor.algorithm.facade;

import com.garridor.algorithm.facade.vo.AliyunTextDetectionRequest;
import com.garridor.algorithm.facade.vo.AliyunTextDetectionResponse;
import com.garridor.common.util.result.Result;

public interface AlgorithmTextDetectionFacade {

    /**
     * 文本检测
     */
    Result<AliyunTextDetectionResponse> detectionText(AliyunTextDetectionRequest aliyunTextDetectionRequest);
}
