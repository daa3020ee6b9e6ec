package com.obvelor.util.test;

import java.io.Serializable;

/**
 * The product-neutral base of the checks made on data during a test run.
 */
public abstract class Assertion implements Serializable {

    /**
     * @return the name of this assertion
     */
    public abstract String getName();
}
