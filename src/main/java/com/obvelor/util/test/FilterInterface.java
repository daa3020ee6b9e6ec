package com.obvelor.util.test;

/**
 * The product-neutral base of the filters run before and after a test step.
 */
public interface FilterInterface {
}
