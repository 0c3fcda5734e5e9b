/*
 * Batch sell point extraction request: an app id and the OCR and text generation engine names,
 * held once beside a list of per-item requests.
 */
package com.garridor.algorithm.facade.vo;

import lombok.Data;

import java.io.Serializable;
import java.util.List;

@Data
public class BatchSellPointExtractionGenerateRequest implements Serializable {

    /**
     * appId
     */
    private String appId;

    /**
     * ocrEngine
     */
    private String ocrEngine;

    /**
     * textGenEngine
     */
    private String textGenEngine;

    /**
     * 请求列表
     */
    private List<SellPointExtractionGenerateRequest> generateRequests;
}
