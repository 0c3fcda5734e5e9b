/*
 * Single-call contract for text generation: one request carrying scene, prompt, engine and caller
 * goes in, and one Result-wrapped response comes out.
 */
package com.garridor.algorithm.facade;

import com.garridor.algorithm.facade.vo.AlgorithmTextGenRequest;
import com.garridor.algorithm.facade.vo.AlgorithmTextGenResponse;
import com.garridor.common.util.result.Result;

public interface AlgorithmTextGenFacade {

    /**
     * 调用文本生成接口
     */
    Result<AlgorithmTextGenResponse> executeTextGen(AlgorithmTextGenRequest textGenRequest);
}
