/*
 * Checked exception for lab operations, built with no detail, with a message, or with a message
 * and its cause.
 */
package com.obvelor.lisa.coordinator;

/**
 * General LAB exceptions.
 */

public class LabException extends Exception {

  private static final long serialVersionUID = 1L;
  
  public LabException() {
    super();
  }
  
  public LabException(String exceptionMessage) {
    super(exceptionMessage);
  }
  
  public LabException(String exceptionMessage, Throwable cause) {
    super(exceptionMessage, cause);
  }

}
