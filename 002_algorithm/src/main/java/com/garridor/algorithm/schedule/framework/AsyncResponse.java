/*
 * Carries an algorithm step's result code, message and JSON payload back to ContextListener. The
 * listener merges the payload into the outgoing context and forwards the code and message.
 * Instances come from ok, which fixes the code at 200 and the message at SUCCESS, or from of with
 * any code.
 */
package com.garridor.algorithm.schedule.framework;

import com.google.gson.JsonObject;

import lombok.NonNull;

/**
 * 算法调用返回
 *
 */
public class AsyncResponse {
    public static final int okCode = 200;
    public static final String okMsg = "SUCCESS";

    private final int resultCode;
    private final String message;
    private final JsonObject result;

    /**
     * The constructor is package-private, so callers elsewhere go through the factories. Lombok's
     * NonNull makes a null message or result throw NullPointerException, so ok(null) fails here.
     */
    AsyncResponse(int resultCode, @NonNull String message, @NonNull JsonObject result) {
        this.resultCode = resultCode;
        this.message = message;
        this.result = result;
    }

    /**
     * 构造成功返回
     *
     * @param result
     * @return
     */
    public static AsyncResponse ok(JsonObject result) {
        return of(okCode, okMsg, result);
    }

    /**
     * 构造返回
     *
     * @param resultCode
     * @param message
     * @param result
     * @return
     */
    public static AsyncResponse of(int resultCode, String message, JsonObject result) {
        return new AsyncResponse(resultCode, message, result);
    }

    /**
     * 查询返回码
     *
     * @return
     */
    public int getResultCode() {
        return resultCode;
    }

    /**
     * 查询返回消息
     *
     * @return
     */
    public String getMessage() {
        return message;
    }

    /**
     * 查询返回内容
     *
     * @return
     */
    public JsonObject getResult() {
        return result;
    }
}
