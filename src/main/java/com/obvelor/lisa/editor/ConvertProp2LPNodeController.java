package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.NodeConvertPropToLastResponse;
import com.obvelor.lisa.test.PropertyUser;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Collection;

import javax.swing.Icon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConvertProp2LPNodeController extends TestNodeInfo implements PropertyUser {

  //////////////////////////////////////////////////////////////////////////////
  //                              C L A S S  D A T A
  //////////////////////////////////////////////////////////////////////////////

  @NonNls
  public static final String CLASS = "com.obvelor.lisa.editor.ConvertProp2LPNodeController";

  protected static Log cat = LogFactory.getLog(CLASS);

  public final static String NAME          = ModuleLegacy.resources.get("editor.cvtprop2node"/*Convert Property to Last Response*/+".title");

  //////////////////////////////////////////////////////////////////////////////
  //                            C L A S S  I N T E R F A C E
  //////////////////////////////////////////////////////////////////////////////

  /**
   * this is called when the test case is loaded the first time
   */
  @Override
  public void migrate(final Object tcO) {
    // The legacy object must be a NodeConvertPropToLastResponse; any other type fails with
    // ClassCastException.
    NodeConvertPropToLastResponse n = (NodeConvertPropToLastResponse)tcO;
    final TestNodeInfo ni = getTestNode();
    ni.putAttribute("Property", n.getPropKey());
  }

  /**
   * load the default data
   */
  @Override
  public void initNewOne() {
    // New steps get an empty property key so that writeSubXML, which calls toString on it, does
    // not meet null.
    if(getTestNode().getAttribute("Property") == null){
      if(cat.isDebugEnabled()){
        cat.debug("This FileNode step didn't have a Location key....");
      }

      getTestNode().putAttribute("Property", "");
      // Newly defaulted steps are marked quiet.
      getTestNode().setQuiet(true);
    }
  }

  /**
   * this loads up the help
   */
  @Override
  public String getHelpString() {
    return ModuleLegacy.resources.get("gui.help.editor.nodes.convertprop2lr");
  }

  /**
   * these filters were marked to be used with this sort of data
   */
  @Override
  public Collection getFavoriteFilters() {
    return FilterController.otherFavorites;
  }

  /**
   * these checks were marked to be used with this sort of data
   */
  @Override
  public Collection getFavoriteCheckResults() {
    return AssertControllerBase.otherFavorites;
  }

  /**
   * used in the tree
   */
  @Override
  public String getEditorName() {
    return NAME;
  }

  /**
   * icon in the tree
   */
  @Override
  public Icon getSmallIcon() {
    return ModuleLegacy.resources.getIcon("icon.tctree.savepropasrsp");
  }

  /**
   * icon fullsize
   */
  @Override
  public Icon getLargeIcon() {
    return ModuleLegacy.resources.getIcon("icon.tctree.savepropasrsp.lg");
  }

  /**
   * write some xml
   */
  @Override
  public void writeSubXML(final PrintWriter ps) {
    // Assumes the Property attribute is set, as initNewOne or migrate ensure.
    XMLUtils.streamTagAndChild(ps, "Property", getTestNode().getAttribute("Property").toString());
    ps.flush();
  }

  /**
   * Fill the passed collection with all properties referenced by this controller
   */
  @Override
  public void fillAllPropertiesReferenced(final Collection l) {
    // Only a non-empty key is reported as referenced.
    String key = (String) getTestNode().getAttribute("Property");
    if(!StrUtil.isEmpty(key)){
      l.add(key);
    }
  }

  /**
   * Fill the passed collection with all properties set by this controller {@link
   * com.obvelor.lisa.dynexec.NodeConvertPropToLastResponse}
   */
  @Override
  public void fillAllPropertiesSet(final Collection l) {
  }
}
