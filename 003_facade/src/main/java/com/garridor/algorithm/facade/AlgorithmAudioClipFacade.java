/*
 * Batch contract for audio clip tasks: create takes a list of requests, query takes one common
 * query request, and both return a Result holding a list of the same response type.
 */
package com.garridor.algorithm.facade;

import com.garridor.algorithm.facade.vo.task.AudioClipTaskCreateReq;
import com.garridor.algorithm.facade.vo.task.AudioClipTaskResponse;
import com.garridor.algorithm.facade.vo.task.CommonTaskQueryReq;
import com.garridor.common.util.result.Result;

import java.util.List;

public interface AlgorithmAudioClipFacade {

    /**
     * 批量创建音频裁剪任务
     */
    Result<List<AudioClipTaskResponse>> createAudioClipTask(List<AudioClipTaskCreateReq> req);

    /**
     * 批量查询音频裁剪任务结果
     */
    Result<List<AudioClipTaskResponse>> queryAudioClipTaskList(CommonTaskQueryReq request);
}
