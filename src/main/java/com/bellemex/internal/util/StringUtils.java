package com.bellemex.internal.util;

/**
 * String checks used across the SDK.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    /**
     * True when the text is a whole number that fits an int, with an optional minus sign.
     */
    public static boolean isInteger(String value) {
        if (isBlank(value)) {
            return false;
        }
        try {
            Integer.parseInt(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
