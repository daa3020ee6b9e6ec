package com.obvelor.util.test;

import java.io.Serializable;

/**
 * The product-neutral base of the steps of a test case.
 */
public abstract class TestNode implements Serializable {

    /**
     * @return the name of this step
     */
    public abstract String getName();
}
