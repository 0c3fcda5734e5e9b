/*
 * Paged request that asks a list of named engines to generate from one prompt; callSuper makes
 * equals and hashCode include the PageQuery fields as well.
 */
package com.garridor.algorithm.facade.vo;

import com.garridor.common.model.PageQuery;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
public class OpenEngineGenerateRequest extends PageQuery {

    private static final long serialVersionUID = -6466103201251516111L;
    /**
     * prompt
     */
    private String prompt;

    /**
     * 指定使用的引擎
     */
    private List<String> engineList;
}
