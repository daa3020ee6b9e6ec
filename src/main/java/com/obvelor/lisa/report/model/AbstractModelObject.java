package com.obvelor.lisa.report.model;

import org.apache.log4j.Logger;

/**
 * Base of the report domain objects.
 */
public abstract class AbstractModelObject {

    /**
     * Fit a string to its VARCHAR column. A longer value is cut to the column length and the cut
     * is logged against the owning class and column.
     *
     * @param log the logger of the owning class
     * @param clazz the owning class
     * @param columnName the display name of the column
     * @param value the value to store
     * @return the value, cut to the column length when needed
     */
    protected String enforceColumnLength(Logger log, Class clazz, String columnName, String value) {
        // A value of exactly 255 characters is kept whole; null passes through.
        if ((value == null) || (value.length() <= DBUtil.MAX_COLUMN_LENGTH)) {
            return value;
        }
        log.warn(clazz.getName() + "." + columnName + " is longer than " + DBUtil.MAX_COLUMN_LENGTH
                 + " characters (" + value.length() + "), it is truncated");
        // Keeps the first 255 characters, e.g. 300 in, 255 out; the rest is lost and only the
        // warning records it.
        return value.substring(0, DBUtil.MAX_COLUMN_LENGTH);
    }
}
