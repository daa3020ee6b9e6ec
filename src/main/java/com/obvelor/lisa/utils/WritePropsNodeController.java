/*
 * Supplies editor metadata for the write-properties step: a localized name and help text, small
 * and large icons from the legacy module, the shared list of favorite filters, and creation of new
 * WritePropsNode instances.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.FilterController;

import java.util.Collection;

import javax.swing.Icon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WritePropsNodeController extends StepDelegateController<WritePropsNode> {
  @NonNls
  public static final String CLASS = "com.obvelor.lisa.utils.WritePropsNodeController";
  protected static Log cat = LogFactory.getLog(CLASS);
  public static final String NAME = ModuleCore.resources.get("autogen.utils.WritePropsNodeController.str.0", new String[0]);

  @Override
public Icon getSmallIcon() {
    return ModuleLegacy.resources.getIcon("icon.tctree.prop2file", new Object[0]);
  }

  @Override
public Icon getLargeIcon() {
    return ModuleLegacy.resources.getIcon("icon.tctree.prop2file.lg", new Object[0]);
  }

  /**
   * Sets quiet on the node returned by getTestNode, not on the new instance n, then returns the
   * new instance.
   */
  @Override
protected WritePropsNode createImpl() {
    WritePropsNode n = new WritePropsNode();
    getTestNode().setQuiet(true);
    return n;
  }

  @Override
public String getHelpString()
  {
    return ModuleCore.resources.get("autogen.utils.WritePropsNodeController.str.1", new String[0]);
  }

  @Override
public Collection getFavoriteFilters() {
    // Returns the list shared with the other controllers that use it, not a copy.
    return FilterController.otherFavorites;
  }

  @Override
public String getEditorName() {
    return NAME;
  }
}
