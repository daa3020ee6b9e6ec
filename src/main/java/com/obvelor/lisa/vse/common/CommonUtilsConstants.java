package com.obvelor.lisa.vse.common;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.XMLUtils;

/**
 * Definition of common constants which used in various places of libraries
 */
 public interface CommonUtilsConstants {

    /*
     * ----Constant strings for individual elements----
     */
    @NonNls
    public static final String variableStrStart = "{{=";
    public static final String variableStrEnd = "}}";
    public static final String functionParamStart = "(";
    @NonNls
    public static final String functionParamStartStr = "(&quot;";
    @NonNls
    public static final String functionParamSeparator = "&quot;";
    @NonNls
    public static final String functionParamSeparatorStr = "&quot;,&quot;";
    /**
     * The decoded form turns each &quot; entity into a double quote, so this matches the separator
     * as it appears in plain text.
     */
    public static final String functionParamSeparatorStr_XMLDecoded = XMLUtils.decodeString(functionParamSeparatorStr);
    @NonNls
    public static final String functionEndStr = "&quot;);";
    /**
     * Same decoding as the separator, for matching the function end in plain text rather than in
     * XML-escaped text.
     */
    public static final String functionEndStr_XMLDecoded = XMLUtils.decodeString(functionEndStr);
    public static final String propertyEnd = ";";
    public static final String commentStartStr = "/*";
    public static final String commentEndStr = "*/";
    /**
     * The variable end is a single closing bracket, distinct from the two-brace end used by
     * variableStrEnd.
     */
    public static final String variableEnd = "]";
}
