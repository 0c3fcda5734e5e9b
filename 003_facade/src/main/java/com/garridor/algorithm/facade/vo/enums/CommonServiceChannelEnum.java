package com.garridor.algorithm.facade.vo.enums;

/**
 * CommonServiceChannelEnum 创投渠道
 */
public enum CommonServiceChannelEnum {
    /**
     * 中央内容智能化
     */
    KC,
    /**
     * 内容创投
     */
    AD
}
