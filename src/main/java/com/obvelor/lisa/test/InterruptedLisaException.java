/*
 * LisaException subtype for interruption; both constructors pass straight to the parent, with or
 * without a node name.
 */
package com.obvelor.lisa.test;

public class InterruptedLisaException extends LisaException {

  public InterruptedLisaException(String nodeName, String msg, Exception e)
  {
    super(nodeName, msg, e);
  }

  public InterruptedLisaException(String msg, Exception e)
  {
    super(msg, e);
  }
}
