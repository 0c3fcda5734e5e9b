/*
 * A serializable value with no data fields, only a serialization version.
 */
package com.garridor.algorithm.facade.vo;

import lombok.Data;

import java.io.Serializable;

/**
 * 文本生成结果
 */
@Data
public class AlgorithmTextGenResponse implements Serializable {

    private static final long serialVersionUID = 1L;
}
