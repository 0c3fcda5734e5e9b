package com.garridor.trace;

import java.util.UUID;

/**
 * Stand-in for the maker's tracing library (not part of this product): the trace id of the current
 * thread's work.
 */
public final class TraceUtil {
    private static final ThreadLocal<String> TRACE_ID =
            ThreadLocal.withInitial(() -> UUID.randomUUID().toString().replace("-", ""));

    private TraceUtil() {
    }

    public static String getTraceId() {
        return TRACE_ID.get();
    }
}
