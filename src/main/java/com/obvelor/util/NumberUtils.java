package com.obvelor.util;

/**
 * Lenient number parsing for values typed by users.
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * @return true when s is one or more digits and nothing else
     */
    public static boolean isDigits(String s) {
        if (StrUtil.isEmpty(s)) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true when s (trimmed) is a decimal number, with an optional sign, fraction and
     * exponent
     */
    public static boolean isNumber(String s) {
        if (StrUtil.isEmpty(s)) {
            return false;
        }
        return s.trim().matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
    }

    /**
     * @return the trimmed string as an int, 0 when it is not one
     */
    public static int toInteger(String s) {
        return StrUtil.safeIntValue(s, 0);
    }

    /**
     * @return the number, or the trimmed text as a double; 0 when it is not one
     */
    public static double toDouble(Object o) {
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        return StrUtil.safeDoubleValue(o == null ? null : o.toString(), 0);
    }
}
