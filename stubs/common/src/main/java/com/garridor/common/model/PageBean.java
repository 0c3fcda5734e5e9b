package com.garridor.common.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * Stand-in for the maker's shared library (not part of this product): one page of a paged query.
 */
@Data
public class PageBean<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<T> resultObj;
}
