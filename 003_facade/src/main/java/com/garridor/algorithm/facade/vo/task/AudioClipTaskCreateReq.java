/*
 * A serializable request holder with no data fields, only a serialization version.
 */
package com.garridor.algorithm.facade.vo.task;

import lombok.Data;

import java.io.Serializable;

/**
 * 音频提取任务创建请求
 */
@Data
public class AudioClipTaskCreateReq implements Serializable {

    private static final long serialVersionUID = 1L;
}
