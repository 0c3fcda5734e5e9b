package com.garridor.material.facade.request;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Stand-in for the material service's API (not part of this product): a query for material-library
 * elements of one type, with smart tags and (for music) a duration in milliseconds.
 */
@Data
public class ElementResourcePageRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private String elementType;
    private Long duration;
    private List<Long> smartTagIdList;
}
