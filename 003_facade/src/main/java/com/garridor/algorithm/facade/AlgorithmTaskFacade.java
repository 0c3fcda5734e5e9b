package com.garridor.algorithm.facade;

import com.garridor.algorithm.facade.vo.task.AlgorithmTaskReq;
import com.garridor.algorithm.facade.vo.task.AlgorithmTaskResponse;
import com.garridor.common.util.result.Result;

import java.util.List;

/**
 * 算法任务服务接口
 */
public interface AlgorithmTaskFacade {

    /**
     * 创建生成任务
     */
    Result<List<AlgorithmTaskResponse>> createGenTask(List<AlgorithmTaskReq> reqList);
}
