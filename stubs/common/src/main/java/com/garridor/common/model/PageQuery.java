package com.garridor.common.model;

import java.io.Serializable;

/**
 * Stand-in for the maker's shared library (not part of this product): the base of paged query
 * requests.
 */
public class PageQuery implements Serializable {
    private static final long serialVersionUID = 1L;
}
