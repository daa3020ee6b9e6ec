/*
 * String constants for HTML form element tag names and, from text on, the values an input
 * element's type attribute can take; the private constructor keeps the class from being
 * instantiated.
 */
package com.obvelor.util.html;

/**
 * Names of HTML form elements and input types.
 */
public final class HTML_Constants {

    public static final String form = "form";
    public static final String input = "input";
    public static final String select = "select";
    public static final String textarea = "textarea";

    public static final String text = "text";
    public static final String radio = "radio";
    public static final String checkbox = "checkbox";
    public static final String hidden = "hidden";
    public static final String submit = "submit";
    public static final String image = "image";
    public static final String button = "button";

    private HTML_Constants() {
    }
}
