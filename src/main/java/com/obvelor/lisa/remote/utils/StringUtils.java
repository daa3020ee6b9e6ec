package com.obvelor.lisa.remote.utils;

/**
 * String helpers of the agent layer.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @return true if the string is null or has no characters
     */
    public static boolean isEmpty(String s) {
        // Whitespace counts as content, so " " is not empty.
        return s == null || s.length() == 0;
    }
}
