/*
 * Holds one object through setValue/getValue, and toString returns fixed text.
 */
package com.obvelor.lisa.regressions.dynexec.FB2250;

/**
 * Sample test object
 */
public class Test2250 {

  private Object object;

  public void setValue(Object object) {
    this.object = object;
  }

  public Object getValue() {
    return this.object;
  }

  @Override
  public String toString() {
    return "This is a a test.";
  }
}
