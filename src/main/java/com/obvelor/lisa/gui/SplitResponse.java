package com.obvelor.lisa.gui;

/**
 * Holds the headers and the body of a response separately.
 */
public class SplitResponse {
    /**
     * Both fields are public and unset by default, so either may be null.
     */
    public String headers, response;
}
