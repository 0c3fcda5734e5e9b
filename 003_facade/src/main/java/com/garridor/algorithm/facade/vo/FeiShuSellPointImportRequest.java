/*
 * Target of a spreadsheet import: the table token, the sheet id, and the top-left and bottom-right
 * cells that bound the area to write.
 */
package com.garridor.algorithm.facade.vo;

import lombok.Data;

import java.io.Serializable;

@Data
public class FeiShuSellPointImportRequest implements Serializable {
    /**
     * 飞书 token
     */
    private String tableToken;

    /**
     * sheetId
     */
    private String sheetId;

    /**
     * 写入区域左上角单元格
     */
    private String writeLeftUpCell;

    /**
     * 写入区域右下角单元格
     */
    private String writeRightBottomCell;
}
