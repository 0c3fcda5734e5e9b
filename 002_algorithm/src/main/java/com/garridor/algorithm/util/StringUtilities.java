package com.garridor.algorithm.util;

import java.util.Optional;

public final class StringUtilities {
    private StringUtilities() {
    }

    /** The number the trimmed text holds, or empty for null or text that is not a whole number. */
    public static Optional<Long> strToLong(String text) {
        if (text == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(Long.parseLong(text.trim()));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
