/*
 * Abstract bean that stores its int property itself, while subclasses must supply storage for the
 * String property.
 */
package com.obvelor.lisa.regressions.objecteditor.FB3386;

abstract class AbstractTest {
    private int intData;

    public abstract String getStringData();

    public abstract void setStringData(String s);

    public int getIntData() {
        return intData;
    }

    public void setIntData(int i) {
        intData = i;
    }

}
