package com.garridor.algorithm.facade.vo.enums;

/**
 * CommonTaskTypeEnum 任务类型
 */
public enum CommonTaskTypeEnum {
    /**
     * 音频提取
     */
    AUDIO_CLIP,
    /**
     * 数字人生成
     */
    DIGITAL_HUMAN
}
