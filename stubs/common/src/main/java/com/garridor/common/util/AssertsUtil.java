package com.garridor.common.util;

import java.util.Collection;

import com.garridor.common.util.exception.BizException;
import com.garridor.common.util.result.IResultCode;

/**
 * Stand-in for the maker's shared library (not part of this product): each assertion throws a
 * BizException when the condition it names holds.
 */
public final class AssertsUtil {
    private AssertsUtil() {
    }

    public static void isTrue(boolean condition, int code, String message) {
        if (condition) {
            throw new BizException(code, message);
        }
    }

    public static void isTrue(boolean condition, IResultCode status) {
        if (condition) {
            throw new BizException(status);
        }
    }

    public static void isFalse(boolean condition, IResultCode status) {
        isTrue(!condition, status);
    }

    public static void isBlank(String value, int code, String message) {
        isTrue(value == null || value.trim().isEmpty(), code, message);
    }

    public static void isEmpty(Collection<?> collection, IResultCode status) {
        isTrue(collection == null || collection.isEmpty(), status);
    }
}
