package com.obvelor.lisa.test.api;

/**
 * Replaces the {{property}} references of a text with the values of the running test's state.
 */
public interface ModelExecStateParser {
}
