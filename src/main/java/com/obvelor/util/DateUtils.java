package com.obvelor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats used in documents and protocols (RFC 3339, ISO 8601, RFC 1123) and small date
 * calculations.
 */
public final class DateUtils {

    private static final String RFC3339_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    private static final String RFC1123_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";
    private static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private DateUtils() {
    }

    /**
     * @return a new format for the pattern (formats are not thread safe, so none is shared)
     */
    public static SimpleDateFormat getSimpleDateFormat(String pattern) {
        // SimpleDateFormat is not thread safe, so every caller gets its own instance.
        return new SimpleDateFormat(pattern);
    }

    /**
     * Moves the calendar by a number of days (negative goes back).
     *
     * @return the same calendar
     */
    public static <T extends Calendar> T dateAddDays(T cal, int days) {
        // The add rolls over into the month and year: January 30 plus 3 days is February 2. The
        // calendar passed in is changed.
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal;
    }

    /**
     * @return the date as RFC 3339 text, e.g. 2009-03-01T10:15:30.000-06:00
     */
    public static String rfc3339(Date d) {
        // Written in the JVM's default time zone. With XXX, a zero offset is written as Z.
        return new SimpleDateFormat(RFC3339_FORMAT).format(d);
    }

    /**
     * Reads RFC 3339 text, with or without fractional seconds, with 'Z' or an offset.
     *
     * @throws NumberFormatException if the text is not an RFC 3339 date
     */
    public static Date parseRFC3339DateString(String s) {
        if (s == null) {
            throw new NumberFormatException("No date");
        }
        String t = s.trim();
        // Each pattern must consume the whole text (see below), so a shorter pattern cannot accept
        // a longer text. For example, "2009-03-01T10:15:30Z" fails the first pattern and matches
        // the second. Patterns without a zone read the time in the default zone, and a bare date
        // is read as midnight.
        String[] patterns = { RFC3339_FORMAT, "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" };
        for (String p : patterns) {
            SimpleDateFormat f = new SimpleDateFormat(p);
            // Non-lenient, so out-of-range fields such as month 13 are rejected rather than rolled
            // over.
            f.setLenient(false);
            try {
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                Date d = f.parse(t, pos);
                // parse(String, ParsePosition) stops without an error before trailing text.
                // Requiring the index to reach the end rejects partial matches.
                if (d != null && pos.getIndex() == t.length()) {
                    return d;
                }
            } catch (IllegalArgumentException e) {
                // try the next pattern
            }
        }
        throw new NumberFormatException("Not an RFC 3339 date: " + s);
    }

    /**
     * @return the current time in RFC 1123 form (GMT), as used in HTTP headers
     */
    public static String rfc1123() {
        // Locale.US keeps day and month names in English whatever the default locale.
        SimpleDateFormat f = new SimpleDateFormat(RFC1123_FORMAT, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    public static String ISO8601FromCalendar(Calendar cal) {
        SimpleDateFormat f = new SimpleDateFormat(ISO8601_FORMAT);
        // Uses the calendar's own zone, so the written offset is the calendar's.
        f.setTimeZone(cal.getTimeZone());
        return f.format(cal.getTime());
    }

    /**
     * Reads text written by ISO8601FromCalendar; a 'Z' or an offset with a colon is read as well.
     */
    public static Calendar ISO8601toCalendar(String s) throws ParseException {
        if (s == null) {
            throw new ParseException("No date", 0);
        }
        String t = s.trim();
        Date d;
        try {
            d = new SimpleDateFormat(ISO8601_FORMAT).parse(t);
        } catch (ParseException e) {
            // Reads forms such as "-06:00" and "Z". A ParseException from this second attempt
            // reaches the caller.
            d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").parse(t);
        }
        // The instant is kept, but the calendar is in the default zone, not the zone written in
        // the text.
        Calendar cal = new GregorianCalendar();
        cal.setTime(d);
        return cal;
    }

    /**
     * @return the elapsed time as "[n days ]hh:mm:ss"
     */
    public static String upTimeString(long millis) {
        // Milliseconds below a second are dropped. For example, 90061000 ms is 90061 s, which is 1
        // day and 3661 s: "1 day 01:01:01".
        long secs = millis / 1000;
        long days = secs / 86400;
        secs %= 86400;
        String hms = String.format("%02d:%02d:%02d", secs / 3600, (secs % 3600) / 60, secs % 60);
        if (days > 0) {
            return days + (days == 1 ? " day " : " days ") + hms;
        }
        return hms;
    }
}
