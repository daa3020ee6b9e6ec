/*
 * Completes the inherited bean by keeping the String property in its own private field.
 */
package com.obvelor.lisa.regressions.objecteditor.FB3386;

public class ConcreteTest extends AbstractTest {
    private String stringData;

    public String getStringData() {
        return stringData;
    }

    public void setStringData(String s) {
        stringData = s;
    }

}
