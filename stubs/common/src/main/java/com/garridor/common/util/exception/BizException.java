package com.garridor.common.util.exception;

import com.garridor.common.util.result.IResultCode;

/**
 * Stand-in for the maker's shared library (not part of this product): an unchecked business error
 * carrying a code and a message.
 */
public class BizException extends RuntimeException {
    private final int code;

    public BizException(int code, String message) {
        super(message);
        this.code = code;
    }

    public BizException(IResultCode status) {
        this(status.getCode(), status.getMsg());
    }

    public int getCode() {
        return code;
    }
}
