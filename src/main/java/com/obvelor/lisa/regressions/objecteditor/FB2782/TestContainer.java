/*
 * Holds an int and a reference to the single-instance TestObject type, exposed through plain
 * getters and setters.
 */
package com.obvelor.lisa.regressions.objecteditor.FB2782;

public class TestContainer {

    private int data;
    private TestObject testObject;

    public int getData() {
        return data;
    }

    public void setData(int i) {
        data = i;
    }

    public TestObject getTestObject() {
        return testObject;
    }

    public void setTestObject(TestObject testObject) {
        this.testObject = testObject;
    }
}
