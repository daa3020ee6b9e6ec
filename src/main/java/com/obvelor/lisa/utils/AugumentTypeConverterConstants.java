/*
 * Holds string constants for option keys and the literal "true"; any class implementing this
 * interface can use them unqualified.
 */
package com.obvelor.lisa.utils;

public interface AugumentTypeConverterConstants {
    public static final String OP="op";
    public static final String NAME_IN_SESSION="nameInSession";
    public static final String MAGIC_STRING="magicString";
    public static final String DATE_PATTERN="datePattern";
    public static final String TRUE = "true";
}
