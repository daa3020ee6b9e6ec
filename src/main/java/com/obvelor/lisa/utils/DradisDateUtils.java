/*
 * Parses and formats dates in three fixed patterns, one with milliseconds, one without and one
 * with only month name, day and year. Each pattern's SimpleDateFormat is held in a ThreadLocal, so
 * every thread gets its own instance and threads never share one.
 */
package com.obvelor.lisa.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DradisDateUtils {

    /**
     * These pattern fields are mutable, and initialValue reads them only when a thread first calls
     * get. A change therefore reaches only threads that have not yet built that formatter.
     */
    public static String DRADIS_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss,SSS z";
    public static String DRADIS_DATE_FORMAT_NOMSEC = "yyyy-MM-dd HH:mm:ss z";
    public static String DRADIS_DATE_ONLY_FORMAT = "MMMM dd, yyyy";
    // protect from date format unsafety
    private static ThreadLocal<SimpleDateFormat> df = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected synchronized SimpleDateFormat initialValue() {
            return new SimpleDateFormat(DRADIS_DATE_FORMAT);
        }
    };
    // protect from date format unsafety
    private static ThreadLocal<SimpleDateFormat> df_nomsec = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected synchronized SimpleDateFormat initialValue() {
            return new SimpleDateFormat(DRADIS_DATE_FORMAT_NOMSEC);
        }
    };
    // protect from date format unsafety
    private static ThreadLocal<SimpleDateFormat> df_dateonly = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected synchronized SimpleDateFormat initialValue() {
            return new SimpleDateFormat(DRADIS_DATE_ONLY_FORMAT);
        }
    };
    
    public static Date parse(String date) throws ParseException {
        // Uses the millisecond pattern. It throws ParseException when the start of the text does
        // not fit that pattern.
        return df.get().parse(date);
    }

    public static Date parseNoMsec(String date) throws ParseException {
        return df_nomsec.get().parse(date);
    }
      
    public static String format(Date date) {
        return df.get().format(date);
    }
    
    public static String formatNoMsec(Date date) {
        return df_nomsec.get().format(date);
    }

    public static String formatDate(Date date) {
        return df_dateonly.get().format(date);
    }
}
