/*
 * Link of a converter chain that writes only null, as the text "null", and hands every other
 * object on to its successor.
 */
package com.obvelor.util.helpers;

/**
 * Writes null as "null".
 */
public class NullToStringConverter extends ToStringConverter {

    public NullToStringConverter(ToStringConverter successor) {
        super(successor);
    }

    @Override
    protected boolean isHandler(Object obj) {
        return obj == null;
    }

    @Override
    protected StringBuilder toStringBuilder(Object obj, StringBuilder sb) {
        return sb.append("null");
    }
}
