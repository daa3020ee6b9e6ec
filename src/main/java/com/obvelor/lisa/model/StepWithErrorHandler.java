package com.obvelor.lisa.model;

/**
 * Implemented by steps that have a target to go to on error.
 * 
 */
public interface StepWithErrorHandler {
  /** get what to do on error */
  String getOnError();

  /** set what to do on error */
  void setOnError(String s);
}
