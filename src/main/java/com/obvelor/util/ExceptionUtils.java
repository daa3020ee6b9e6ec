package com.obvelor.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for reporting exceptions.
 */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /**
     * @return the stack trace of the throwable, with its causes, as text
     */
    public static String exceptionToString(Throwable t) {
        // A null throwable gives an empty string rather than an exception.
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        // Flush so everything printed has reached the StringWriter before it is read.
        pw.flush();
        return sw.toString();
    }
}
