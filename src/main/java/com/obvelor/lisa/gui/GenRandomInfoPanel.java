package com.obvelor.lisa.gui;

import com.obvelor.lisa.editor.FilterController;

import javax.swing.JPanel;

/**
 * Information and Callback Panel for random gen configuration
 */
public abstract class GenRandomInfoPanel extends JPanel {
  /**
   * Subclasses build the FilterController from this panel's settings.
   */
  public abstract FilterController makeFilterInfo();
}
