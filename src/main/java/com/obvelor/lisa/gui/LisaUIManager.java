/*
 * Supplies the main window's size and location, its initial size, and a throwable's stack trace as
 * text.
 */
package com.obvelor.lisa.gui;

import java.awt.Dimension;
import java.awt.Point;

public interface LisaUIManager
{
  public abstract Dimension getMainWindowSize();
  
  public abstract Dimension getInitWindowSize();
  
  public abstract Point getMainWindowLocation();
  
  public abstract String getStackTraceAsString(Throwable throwable);
}
