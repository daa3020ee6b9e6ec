/*
 * Controller for a step that runs a custom Java class, keeping the class name under CLASS_KEY and
 * a ParameterList under PARAM_KEY as attributes of its test node. migrate copies both values from
 * a loaded CustJavaNode, and initNewOne fills in whichever of the two is missing. writeSubXML then
 * streams them as a class tag followed by a parameters block. It casts and uses both attributes
 * directly, so it expects them to have been set by one of the other two paths.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.CustJavaNode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Collection;

import javax.swing.Icon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title: CustJavaNodeController </p>
 * <p>Description: invoke a java node</p>
 */

public class CustJavaNodeController extends TestNodeInfo {

  //////////////////////////////////////////////////////////////////////////////
  //                              C L A S S  D A T A
  //////////////////////////////////////////////////////////////////////////////

  ///////////////////////////////////////  keys to get/put info in #getProperties

  public static final String CLASS_KEY     = "CustJavaNode.class";
  /**
   * The value under this key is a ParameterList, which writeSubXML casts back before writing.
   */
  public static final String PARAM_KEY     = "CustJavaNode.parameters";

  //////////////////////////////////////////////////////////////////////////////

  @NonNls
  public static final String CLASS = "com.obvelor.lisa.editor.CustJavaNodeController";

  protected static Log cat = LogFactory.getLog(CLASS);

  /** label in editor ui */
  public final static String NAME          = ModuleLegacy.resources.get("editor.custjavanoded.title");

  @Override
  public Icon getSmallIcon() {
    return ModuleLegacy.resources.getIcon("icon.tctree.custjavanode");
  }

  @Override
  public Icon getLargeIcon() {
    return ModuleLegacy.resources.getIcon("icon.tctree.custjavanode.lg");
  }

  /**
   * load the default data
   */
  @Override
  public void initNewOne() {
    // Each key is checked on its own, so existing values stay and only absent ones get defaults.
    // The empty ParameterList gives writeSubXML a list to cast and write.
    if(getTestNode().getAttribute(PARAM_KEY) == null){
      if(cat.isDebugEnabled()){
        cat.debug("This CustJavaNode step didn't have a Parameters key....");
      }

      getTestNode().putAttribute(PARAM_KEY, new ParameterList());
    }
    if(getTestNode().getAttribute(CLASS_KEY) == null){
      if(cat.isDebugEnabled()){
        cat.debug("This CustJavaNode step didn't have a Class Name key....");
      }

      // An empty string stands in for the class name until one is chosen, so the cast to String in
      // writeSubXML still succeeds.
      getTestNode().putAttribute(CLASS_KEY, "");
    }
  }

  /**
   * this is called when the test case is loaded the first time
   */
  @Override
  public void migrate(final Object tn) {
    // The argument is cast directly, so anything other than a CustJavaNode throws
    // ClassCastException.
    CustJavaNode fn = (CustJavaNode)tn;
    getTestNode().putAttribute(CLASS_KEY, fn.getClassName());
    getTestNode().putAttribute(PARAM_KEY, fn.getParameters());
  }

  /**
   * where the help lives
   */
  @Override
  public String getHelpString() {
    return ModuleLegacy.resources.get("gui.help.editor.nodes.custjavanode");
  }

  /**
   * in the tree
   */
  @Override
  public String getEditorName() {
    return NAME;
  }

  /**
   * these make sense with me
   */
  @Override
  public Collection getFavoriteFilters() {
    return FilterController.javaFavorites;
  }

  /**
   * these make sense with me
   */
  @Override
  public Collection getFavoriteCheckResults() {
    return AssertControllerBase.otherFavorites;
  }

  @Override
  public void writeSubXML(final PrintWriter ps){
    ps.print("      ");
    XMLUtils.streamTagAndChild(ps, "class", ((String)getTestNode().getAttribute(CLASS_KEY)));
    ps.print("      ");
    // The parameters tags are printed by hand, and the list writes its own entries between them.
    ps.print("<parameters>");

    ParameterList pl = (ParameterList)getTestNode().getAttribute(PARAM_KEY);
    pl.writeXML(ps, 2);

    ps.println("</parameters>");
    // Flushing pushes the buffered step XML out before the caller continues writing.
    ps.flush();
  }
}
