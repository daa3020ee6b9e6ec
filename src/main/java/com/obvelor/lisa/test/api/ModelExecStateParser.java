package com.obvelor.lisa.test.api;

/**
 * Replaces the {{property}} references of a text with the values of the running test's state.
 */
public interface ModelExecStateParser {

    /**
     * @return the text with its property references replaced
     */
    String parseInState(CharSequence sequence);

    /**
     * @return whether the text holds a property reference
     */
    boolean hasState(CharSequence sequence);
}
