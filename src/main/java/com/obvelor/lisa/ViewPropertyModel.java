/*
 * Supplies the property lists for a property viewer, choosing the source from the given editor.
 * With no editor it returns system properties, for a service image editor all state variables, and
 * for a test case editor one of seven lists picked by the category index. The labels in
 * propertyCategories match the switch cases in getProperties(Component) by position, so the two
 * must be reordered together.
 */
package com.obvelor.lisa;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.editor.TestCaseEditor;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.awt.Component;
import java.util.Enumeration;
import java.util.Properties;

public class ViewPropertyModel {
  @NonNls
  public static final String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";
  private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);
  /**
   * Labels in display order: index 0 is the all-state-variables list, and indexes 1 to 6 follow
   * the switch order in getProperties(Component).
   */
  private String[] propertyCategories = new String[]{ ModuleCore.resources.get("autogen.ViewPropertyModel.category.str.0", new String[0]), ModuleCore.resources.get("autogen.ViewPropertyModel.category.str.4", new String[0]), ModuleCore.resources.get("autogen.ViewPropertyModel.category.str.3", new String[0]), ModuleCore.resources.get("autogen.ViewPropertyModel.category.str.2", new String[0]), ModuleCore.resources.get("autogen.ViewPropertyModel.category.str.8", new String[0]), ModuleCore.resources.get("autogen.ViewPropertyModel.category.str.7", new String[0]), ModuleCore.resources.get("autogen.ViewPropertyModel.category.str.5", new String[0]) };
  private int currentPropCategoryIdx = 0;

  public String[] getPropertyCategories() {
    return propertyCategories;
  }

  public void setPropertyCategoryIdx(int index) {
    // Only the upper bound is checked. An index at or beyond the array length is ignored and the
    // previous one is kept. A negative index is stored and later falls to the default case, which
    // yields null.
    if (index < propertyCategories.length) {
      currentPropCategoryIdx = index;
    }
  }

  /**
   * Ignores the selected category. A test case editor always yields all its state variables, and
   * any other component, including null, goes to the VSE helper.
   */
  public ParameterList getProperties() {
    Component currentEditor = LisaFrame.getLisaMainPanel().getCurrentActiveAppPanel();
    ParameterList parameterList = null;
    if (currentEditor instanceof TestCaseEditor) {
      parameterList = ((TestCaseEditor)currentEditor).getTestCaseInfo().getAllStateVariables();
    } else { // leave this in for any non case items
      parameterList = VSE_HELPER.getAllStateVariables(currentEditor);
    }

    return parameterList;
  }

  /**
   * Snapshot of every JVM system property as a ParameterList sorted by key.
   */
  private ParameterList getSystemProperties() {
    Properties props = System.getProperties();
    ParameterList pl = new ParameterList();
    Enumeration e = props.keys();
    Parameter pm = null;
    String k = null;
    String v = null;
    while (e.hasMoreElements()) {
      k = (String)e.nextElement();
      v = props.getProperty(k);
      pm = new Parameter(k, v);
      pl.addParameter(pm);
    }
    pl.sortOnKeys();
    return pl;
  }

  public ParameterList getProperties(Component currEditor) {
    ParameterList parameterList = null;

    // Null means no editor is open. The service image check runs before the test case check, and
    // any other editor type leaves the result null.
    if (currEditor == null) {
      parameterList = getSystemProperties();
    } else if (VSE_HELPER.isServiceImageEditor(currEditor)) {
      parameterList = VSE_HELPER.getAllStateVariables(currEditor);
    } else if (currEditor instanceof TestCaseEditor) {
      switch (currentPropCategoryIdx) {
      case 0:
        parameterList = ((TestCaseEditor)currEditor).getTestCaseInfo().getAllStateVariables();
        break;
      case 1:
        parameterList = ((TestCaseEditor)currEditor).getTestCaseInfo().getConfigurationProperties();
        break;
      case 2:
        parameterList = ((TestCaseEditor)currEditor).getTestCaseInfo().getTestStepProperties();
        break;
      case 3:
        parameterList = ((TestCaseEditor)currEditor).getTestCaseInfo().getDataSetProperties();
        break;
      case 4:
        parameterList = ((TestCaseEditor)currEditor).getTestCaseInfo().getSeleniumProperties();
        break;
      case 5:
        parameterList = ((TestCaseEditor)currEditor).getTestCaseInfo().getTestRunProperties();
        break;
      case 6:
        parameterList = ((TestCaseEditor)currEditor).getTestCaseInfo().getHiddenProperties();
        break;
      default:
      }
    }

    return parameterList;
  }

  /**
   * The argument must be a TestCaseEditor, since it is cast without a check. Its properties are
   * refreshed before the current category is read again.
   */
  public ParameterList refreshProperties(Component currEditor) {
    ((TestCaseEditor)currEditor).getTestCaseInfo().refreshProperties();
    return getProperties(currEditor);
  }

}
