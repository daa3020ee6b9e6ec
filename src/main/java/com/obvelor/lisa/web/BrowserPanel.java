/*
 * Abstract Swing panel that embeds a browser view; subclasses release resources, reset the view,
 * extend the button bar and toggle the location bar.
 */
package com.obvelor.lisa.web;

import java.awt.Component;

import javax.swing.JPanel;

public abstract class BrowserPanel extends JPanel
{

  public abstract void releaseAll();

  public abstract void resetPanelView(boolean forITR);

  public abstract void ensureBrowserViewIsHere();

  public abstract void addToButtonbar(Component comp);

  public abstract String getCurrentLocation();

  public abstract void setLocationBarVisible(boolean vis);

}
