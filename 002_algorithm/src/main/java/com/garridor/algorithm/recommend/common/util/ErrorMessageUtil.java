package com.garridor.algorithm.recommend.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Text of an exception for the log: its message and stack trace.
 */
public final class ErrorMessageUtil {
    private ErrorMessageUtil() {
    }

    public static String buildErrorMessage(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return e.getMessage() + "\n" + writer;
    }
}
