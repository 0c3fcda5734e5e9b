/*
 * A serializable request holder with no data fields, only a serialization version.
 */
package com.garridor.algorithm.facade.vo;

import lombok.Data;

import java.io.Serializable;

/**
 * 文本检测请求
 */
@Data
public class AliyunTextDetectionRequest implements Serializable {

    private static final long serialVersionUID = 1L;
}
