package com.garridor.algorithm.facade.vo.enums;

/**
 * AlgorithmTaskStatusEnum 算法任务状态
 * INIT 任务初始化 PROGRESS任务进行中 FINISHED任务完成 FAILURE任务失败
 */
public enum AlgorithmTaskStatusEnum {
    INIT,
    PROGRESS,
    FINISHED,
    FAILURE;

    /**
     * The constant of that name, or null for null or an unknown status.
     */
    public static AlgorithmTaskStatusEnum of(String status) {
        for (AlgorithmTaskStatusEnum value : values()) {
            if (value.name().equals(status)) {
                return value;
            }
        }
        return null;
    }
}
