/*
 * Single-call contract for speech synthesis: one request with text, speaker, rate and volume goes
 * in, and one Result-wrapped response comes back.
 */
package com.garridor.algorithm.facade;

import com.garridor.algorithm.facade.vo.AliyunSpeechSynthesizerRequest;
import com.garridor.algorithm.facade.vo.AliyunSpeechSynthesizerResponse;
import com.garridor.common.util.result.Result;

public interface AlgorithmTtsFacade {

    /**
     * 阿里云语音合成
     */
    Result<AliyunSpeechSynthesizerResponse> speechSynthesize(AliyunSpeechSynthesizerRequest speechSynthesizerRequest);
}
