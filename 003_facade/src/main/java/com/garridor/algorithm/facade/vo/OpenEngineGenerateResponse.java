/*
 * Result of one prompt run through several engines: an offer id, the prompt, a creation time, and
 * one AIRecord per engine with its name, description and output text.
 */
package com.garridor.algorithm.facade.vo;

import com.alibaba.fastjson.annotation.JSONField;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@Data
public class OpenEngineGenerateResponse implements Serializable {

    private static final long serialVersionUID = 8362239678320776156L;

    /**
     * offerId
     */
    private String offerId;

    /**
     * 各引擎生成结果
     */
    private List<AIRecord> aiResultList;

    /**
     * prompt
     */
    private String prompt;

    /**
     * When fastjson writes this date as JSON, it uses this pattern, which has second precision.
     */
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date gmtCreate;

    @Data
    public static class AIRecord implements Serializable {

        private static final long serialVersionUID = 6975870973688182823L;

        /**
         * 模型名称
         */
        private String engine;

        /**
         * 模型名称描述
         */
        private String engineDesc;

        /**
         * ai结果
         */
        private String aiResult;
    }
}
