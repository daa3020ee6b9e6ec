package com.obvelor.util;

/**
 * Durations typed by users: a number followed by a unit, "500ms", "30s", "10m", "2h", "30d",
 * "1w", or several of them in a row ("1h30m"). A bare number is taken in the unit of the method
 * (milliseconds for stringToMillis, seconds for stringToSeconds). A leading '-' makes the duration
 * negative.
 */
public final class StrDateUtils {

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;

    private StrDateUtils() {
    }

    /**
     * @return the duration in milliseconds, or null when the text is not a duration
     */
    public static Long stringToMillis(String s) {
        return parse(s, 1L);
    }

    /**
     * @return the duration in whole seconds, or null when the text is not a duration
     */
    public static Long stringToSeconds(String s) {
        Long millis = parse(s, SECOND);
        return millis == null ? null : Long.valueOf(millis.longValue() / SECOND);
    }

    /**
     * @return the seconds as a duration string that stringToSeconds reads back, e.g. "1h30m"
     */
    public static String secondsToString(int secs) {
        if (secs == 0) {
            return "0s";
        }
        StringBuilder sb = new StringBuilder();
        long rest = secs;
        if (rest < 0) {
            sb.append('-');
            rest = -rest;
        }
        long[] sizes = { WEEK / SECOND, DAY / SECOND, HOUR / SECOND, MINUTE / SECOND, 1 };
        String[] units = { "w", "d", "h", "m", "s" };
        for (int i = 0; i < sizes.length; i++) {
            if (rest >= sizes[i]) {
                sb.append(rest / sizes[i]).append(units[i]);
                rest %= sizes[i];
            }
        }
        return sb.toString();
    }

    /**
     * @return the number of seconds the text stands for, 0 when it is not a duration
     */
    public static long getNumSecs(String v) {
        Long secs = stringToSeconds(v);
        return secs == null ? 0 : secs.longValue();
    }

    /**
     * @param required      whether an empty value is refused
     * @param allowNegative whether a negative duration is accepted
     * @param allowZero     whether a zero duration is accepted
     * @return whether the text is an acceptable duration in seconds
     */
    public static boolean numValid(String v, boolean required, boolean allowNegative, boolean allowZero) {
        if (StrUtil.isEmpty(v) || v.trim().length() == 0) {
            return !required;
        }
        Long secs = stringToSeconds(v);
        if (secs == null) {
            return false;
        }
        if (secs.longValue() < 0) {
            return allowNegative;
        }
        if (secs.longValue() == 0) {
            return allowZero || !required;
        }
        return true;
    }

    private static Long parse(String s, long bareUnit) {
        if (s == null) {
            return null;
        }
        String t = s.trim().toLowerCase();
        if (t.length() == 0) {
            return null;
        }
        boolean negative = false;
        if (t.charAt(0) == '-' || t.charAt(0) == '+') {
            negative = t.charAt(0) == '-';
            t = t.substring(1).trim();
        }
        long total = 0;
        int i = 0;
        boolean any = false;
        while (i < t.length()) {
            int start = i;
            while (i < t.length() && (Character.isDigit(t.charAt(i)) || t.charAt(i) == '.')) {
                i++;
            }
            if (start == i) {
                return null;
            }
            double n;
            try {
                n = Double.parseDouble(t.substring(start, i));
            } catch (NumberFormatException e) {
                return null;
            }
            while (i < t.length() && t.charAt(i) == ' ') {
                i++;
            }
            int ustart = i;
            while (i < t.length() && Character.isLetter(t.charAt(i))) {
                i++;
            }
            String unit = t.substring(ustart, i);
            long size;
            if (unit.length() == 0) {
                size = bareUnit;
            } else if (unit.equals("ms")) {
                size = 1;
            } else if (unit.equals("s") || unit.startsWith("sec")) {
                size = SECOND;
            } else if (unit.equals("m") || unit.startsWith("min")) {
                size = MINUTE;
            } else if (unit.equals("h") || unit.startsWith("hour") || unit.equals("hr") || unit.equals("hrs")) {
                size = HOUR;
            } else if (unit.equals("d") || unit.startsWith("day")) {
                size = DAY;
            } else if (unit.equals("w") || unit.startsWith("week")) {
                size = WEEK;
            } else {
                return null;
            }
            total += (long) (n * size);
            any = true;
            while (i < t.length() && t.charAt(i) == ' ') {
                i++;
            }
        }
        if (!any) {
            return null;
        }
        return Long.valueOf(negative ? -total : total);
    }
}
