/*
 * With a private constructor, the one instance is TEST_FIELD, which getInstance returns.
 */
package com.obvelor.lisa.regressions.objecteditor.FB2782;

public class TestObject {

    private TestObject() {

    }

    public static TestObject getInstance() {
        return TEST_FIELD;
    }

    public static final TestObject TEST_FIELD = new TestObject();

}
