/*
 * A serializable value with no data fields, only a serialization version.
 */
package com.garridor.algorithm.facade.vo.task;

import lombok.Data;

import java.io.Serializable;

/**
 * 算法生成任务结果
 */
@Data
public class AlgorithmTaskResponse implements Serializable {

    private static final long serialVersionUID = 1L;
}
