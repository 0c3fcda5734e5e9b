/*
 * Maps each product failure to a numeric code and a Chinese message, read through IResultCode's
 * getCode and getMsg. Codes 400, 404 and 500 follow HTTP meanings, and 5001 to 5004 cover start-up
 * and storage or search access. 5101 to 5106 cover material and template choice, and 5201 to 5203
 * cover fetching media.
 */
package com.garridor.algorithm.recommend.common.base.enums;

import com.garridor.common.util.result.IResultCode;

/**
 * Status codes of this product's failures. None equals the success code 200.
 */
public enum ResultStatusEnum implements IResultCode {
    BAD_REQUEST(400, "请求参数错误"),
    NOT_FOUND(404, "结果不存在"),
    FAIL(500, "处理失败"),
    SERVICE_INIT_ERROR(5001, "服务初始化失败"),
    OSS_GET_ERROR(5002, "oss读取失败"),
    OSS_PUSH_ERROR(5003, "oss上传失败"),
    ELASTIC_SEARCH_ACCESS_ERROR(5004, "es访问失败"),
    PIT_RECALL_IS_EMPTY(5101, "坑位召回为空"),
    PIT_SEGMENT_CONFLICT(5102, "坑位片段冲突"),
    ORAL_PIT_TIME_TOO_LONG(5103, "口播坑位时长过长"),
    NOT_ENOUGH_MATERIAL_ERROR(5104, "可用素材不足"),
    TOO_MUCH_SELLING_POINT(5105, "卖点过多"),
    NO_SUITABLE_TEMPLATE(5106, "没有合适的模板"),
    GET_BGM_ERROR(5201, "获取背景音乐失败"),
    GET_PICTURE_ERROR(5202, "获取图片失败"),
    GET_EFFECT_AUDIO_ERROR(5203, "获取音效失败");

    private final int code;
    private final String msg;

    ResultStatusEnum(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    @Override
    public int getCode() {
        return code;
    }

    @Override
    public String getMsg() {
        return msg;
    }
}
