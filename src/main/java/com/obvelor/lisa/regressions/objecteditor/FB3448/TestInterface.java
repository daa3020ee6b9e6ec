/*
 * Interface declaring only a getter and setter pair for a String property.
 */
package com.obvelor.lisa.regressions.objecteditor.FB3448;

public interface TestInterface {
    public String getStringData();
    public void setStringData(String s);
}
