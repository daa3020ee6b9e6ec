/*
 * Plain bean with a String property and a property typed by TestInterface; both fields stay null
 * until their setters are called.
 */
package com.obvelor.lisa.regressions.objecteditor.FB3448;

public class TestObject {
    private String stringData;
    private TestInterface testInterface;

    public String getStringData() {
        return stringData;
    }

    public void setStringData(String s) {
        stringData = s;
    }

    public TestInterface getTestInterface() {
        return testInterface;
    }

    public void setTestInterface(TestInterface ti) {
        testInterface = ti;
    }
}
