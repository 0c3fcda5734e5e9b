/*
 * Serializable request bean for text generation holding scene, prompt, engine and caller; Lombok
 * @Data supplies its accessors, equals, hashCode and toString.
 */
package com.garridor.algorithm.facade.vo;

import lombok.Data;

import java.io.Serializable;

@Data
public class AlgorithmTextGenRequest implements Serializable {

    private static final long serialVersionUID = 575014170257590850L;

    /**
     * 生成场景
     */
    private String scene;

    /**
     * prompt
     */
    private String prompt;

    /**
     * 引擎
     */
    private String engine;

    /**
     * 业务方
     */
    private String bizApp;
}
