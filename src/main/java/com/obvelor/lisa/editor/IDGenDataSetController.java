package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;

/**
 * Controller for the ID generator data set.
 */
public final class IDGenDataSetController extends DataSetController {
  /**
   * The name of the class.
   * 
   */
  @NonNls
  public static final String CLASS = "com.obvelor.lisa.editor.IDGenDataSetController";

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEditorCompact() {
    // Always asks for the compact editor layout for this data set.
    return true;
  }
}
