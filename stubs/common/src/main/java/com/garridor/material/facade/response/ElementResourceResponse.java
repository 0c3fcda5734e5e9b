package com.garridor.material.facade.response;

import java.io.Serializable;

import lombok.Data;

/**
 * Stand-in for the material service's API (not part of this product): one material-library element.
 */
@Data
public class ElementResourceResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long elementId;
    private String elementName;
    private String elementType;
    private String elementCode;
    private String originalUrl;
    private Long duration;
    private Long width;
    private Long height;
    private String fileSubType;
}
