/*
 * Same shape as the first container, but it references TestObject2, whose instances come only from
 * its factories and constants.
 */
package com.obvelor.lisa.regressions.objecteditor.FB2782;

public class TestContainer2 {

    private int data;
    private TestObject2 testObject2;

    public int getData() {
        return data;
    }

    public void setData(int i) {
        data = i;
    }

    public TestObject2 getTestObject2() {
        return testObject2;
    }

    public void setTestObject2(TestObject2 testObject2) {
        this.testObject2 = testObject2;
    }
}
