package com.obvelor.lisa.model;

import java.io.PrintWriter;

/**
 * The implementing class has the ability to write its XML representation to a PrintWriter.
 *
 */
public interface IWriteXML {
  /**
   * Gives the target a PrintWriter to write its XML details.
   *
   * @param pw
   *          the PrintWriter used as a target
   */
  void writeXML(PrintWriter pw);
}
