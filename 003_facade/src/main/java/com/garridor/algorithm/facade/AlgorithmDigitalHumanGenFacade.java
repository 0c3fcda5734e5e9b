/*
 * Batch contract for digital human generation tasks: create takes a list of requests, query takes
 * one common query request, and both answer with a Result holding a list of the same response
 * type.
 */
package com.garridor.algorithm.facade;

import com.garridor.algorithm.facade.vo.task.CommonTaskQueryReq;
import com.garridor.algorithm.facade.vo.task.DigitalHumanTaskCreateReq;
import com.garridor.algorithm.facade.vo.task.DigitalHumanTaskResponse;
import com.garridor.common.util.result.Result;

import java.util.List;

public interface AlgorithmDigitalHumanGenFacade {

    /**
     * 批量创建数字人生成任务
     */
    Result<List<DigitalHumanTaskResponse>> createDigitalHumanGenTask(List<DigitalHumanTaskCreateReq> req);

    /**
     * 批量查询数字人生成任务结果
     */
    Result<List<DigitalHumanTaskResponse>> queryDigitalHumanTaskList(CommonTaskQueryReq request);
}
