package com.obvelor.util.helpers;

/**
 * Writes any object with its toString(); put it last in a chain.
 */
public class ObjectToStringConverter extends ToStringConverter {

    public ObjectToStringConverter(ToStringConverter successor) {
        super(successor);
    }

    @Override
    protected boolean isHandler(Object obj) {
        // It takes every non-null object, so converters after it are asked only for null.
        return obj != null;
    }

    @Override
    protected StringBuilder toStringBuilder(Object obj, StringBuilder sb) {
        return sb.append(obj.toString());
    }
}
