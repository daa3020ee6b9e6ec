package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.NamedObject;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ParameterListComboBox;

import java.awt.Component;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JLabel;

/**
 * base class for the controllers holding the common, repetitive logic
 */
public abstract class ControllerBase implements Controller, NamedObject {

  // ------------------------------------------ static fields

  static List<FullTypeExplain> safe(final List<FullTypeExplain> l) {
    // Never returns null, so callers can iterate the result without a null check; an empty list
    // stands in for a missing one.
    return l != null ? l : new LinkedList<FullTypeExplain>();
  }


  /**
   * Each parent adds its own connections to the shared collection, so duplicates are filtered only
   * if the caller passes a set.
   */
  static final void gatherStepConnections(final List<? extends Controller> parents, final Collection<StepConnection> set) {
    for (Controller element : parents) {
      element.gatherStepConnections(set);
    }
  }

  
  /**
   * default way to find new controllers
   */
  public static Controller defaultMakeNewOne(
    final Intersections ints, final Component parWin, final String title, final TestCaseInfo tc, final TestNodeInfo parNode) {
    // The combo offers the step types from this map; the selected item is passed back to
    // makeControllerForTcClass as the chosen type.
    final ParameterList pl = ints.getTcTypeToTypeNameMap();
    final ParameterListComboBox combo = new ParameterListComboBox(pl);
    
    
    
    final boolean ok = LisaGuiPanel.makeSimpleDialog(parWin, title, new JLabel(ModuleCore.resources.get("autogen.editor.ControllerBase.str.0"/*[Select a Step Type]*/)),
        combo.getComponent(), null, true);
    // A cancelled dialog yields null, so callers must handle "no controller chosen".
    if(!ok){
      return null;
    }
    
    final Controller c = ints.makeControllerForTcClass(combo.getSelectedItem());
    
    // The new controller is bound to the test case and parent node before it is returned, so
    // callers get it ready to edit.
    c.setEditorTarget(tc, parNode);
    return c;
  }

  // ------------------------------------------ fields

  // this one is based on its target
  private CustomEditor editor;

  // these are based on feedback from the editor
  private boolean invalidState;
  private String lastErrorMessage;

  // ------------------------------------------ implementation

  /**
   * sets the test case and node this controller works on
   */
  @Override
  abstract public void setEditorTarget(TestCaseInfo tc, TestNodeInfo node);

  /**
   * what was my target
   */
  @Override
  abstract public TestNodeInfo getTestNode();

  /**
   * what was my tc
   */
  abstract public TestCaseInfo getTestCaseInfo();
  
  /**
   * same from earlier versions but we do not have a separate method to call to decide if it
   * must find the old stuff.  this does it for that.
   **/
  @Override
  abstract public void migrate(Object oldStuff);

  /**
   * this formats myself into a stream of xml tags
   */
  @Override
  abstract public void writeXML(PrintWriter ps);
  
  /**
   * renaming is not allowed by default
   **/
  @Override
  public boolean isRenamingAllowed() {
    return false;
  }
  /**
   * no element name by default
   **/
  @Override
  public String getElementName() {
    return "";
  }
  /**
   * renaming does nothing by default
   **/
  @Override
  public void renameElement(String newName) {
  }

  // gui related methods

  /**
   * this is the the string which represents me within a ui: should be unique within the tree
   */
  @Override
  public abstract String getEditorName();

  /*-----------------------------------------------*/
  /* common implementation for NamedController*/
  /*-----------------------------------------------*/
  /**
   * this is overriden for the controllers that use the Named Controller
   **/
  @Override
  public String getDisplayName() {
    return getEditorName();
  }
  /**
   * this is overriden for the controllers that use the Named Controller
   **/
  @Override
  public String getName() {
    return getElementName();
  }
  /**
   * this is overriden for the controllers that use the Named Controller
   **/
  @Override
  public void setName(String name) {
  }
  /**
   * this is overriden for the controllers that use the Named Controller
   **/
  @Override
  public String generateName() {
    // Asking for a generated name marks the object as calculated even though the default name
    // produced is empty.
    setNameType(NameType.CALCULATED_NAME);
    return "";
  }

  //used by the sub-class controllers to determine if this is a named object that allows auto
  //naming
  @Override
  public boolean isGeneratedName(String aName) {
    // By default only an empty name counts as generated, so any non-empty name is treated as
    // user-chosen.
    return StrUtil.isEmpty(aName);
  }

  /**
   * this is overriden for the controllers that use the Named Controller
   **/
  @Override
  public NameType getNameType() {
    return NameType.USER_DEFINED_NAME; //not resetting this
  }
  /**
   * this is overriden for the controllers that use the Named Controller
   **/
  @Override
  public void setNameType(NameType type) {
  }
  /**
   * this is overriden for the controllers that use the Named Controller
   **/
  @Override
  public String createUniqueName(String aName) {
    return aName;
  }
  /**
   * Helper method used by sub-classes when NameController is used by this class to ensure that the name of this object
   * is unique within the given list of 'peers'
   */
  public String createUniqueName(Collection<?> peers, String aName) {
    if (StrUtil.isEmpty(aName)) {
      return aName;
    }

    // Names are compared in lower case, so "Step" and "step" collide.
    final String work = aName.toLowerCase();
    boolean matchFound = false;
    int num = 0;
    NamedObject no;
    for (Iterator<?> i = peers.iterator(); i.hasNext();) {
      no = (NamedObject) i.next();
      // The object itself is skipped so that keeping its own name is not reported as a clash.
      if (no == this) {
        continue;
      }
      String name = StrUtil.safeString(no.getName()).toLowerCase();
      // Only an exact match of another peer forces a suffix; names that merely share the prefix
      // only raise the highest number seen.
      if (!matchFound && work.equalsIgnoreCase(name)) {
        matchFound = true;
      } else if (name.startsWith(work) && name.length() > work.length()) {
        // The text after the base, with an optional "~", is read as a counter; for "foo~3" and
        // base "foo" this gives 3.
        name = StrUtil.trimBoth(name.substring(work.length()));
        if (name.startsWith("~")) {
          name = name.substring(1);
        }
        // Text such as "2 copy" still yields its leading 2 through DIGITS; any other non-numeric
        // tail counts as 0.
        Matcher matcher = DIGITS.matcher(name);
        if (matcher.matches()) {
          num = Math.max(num, StrUtil.safeIntValue(matcher.group(1), 0));
        } else {
          num = Math.max(num, StrUtil.safeIntValue(name, 0));
        }
      }
    }
    if (matchFound) {
      // For base "foo" with peers "foo" and "foo~3" the result is "foo~4"; the original case of
      // aName is kept.
      return aName + "~" + (num + 1) + "";
    } else {
      return aName;
    }
  }

  @Override
  abstract public CustomEditor makeEditor();

  /**
   * this answers *anything* that has been created
   */
  final CustomEditor peekEditor() {
    return editor;
  }

  /**
   * this creates one if necessary and binds it to this controller
   */
  final public CustomEditor getEditor() {
    // The editor is made lazily once and reused until clearEditor drops it.
    if(editor == null){
      editor = makeEditor();
    }
    
    // The controller is set again on every call, not only when the editor is first made.
    editor.setController(this);
    
    return editor;
  }

  /**
   * this answers the builtup displayed editor
   */
  @Override
  final public CustomEditor showEditor() {
    // getEditor is called for its side effect of creating and binding the editor before display.
    getEditor();
    editor.display();
    return editor;
  }

  /**
   * this refreshes an existing editor
   */
  final public void refreshEditor() {
    if(null!=editor){
      editor.display();
    }
  }

  /** this destroys the editor and clears the reference */
  final protected void clearEditor(){
    if(null!=editor){
      editor.destroy();
    }
    // The reference is cleared even when there was no editor, so a later getEditor builds a new
    // one.
    editor = null;
  }


  /**
   * if this is the case then the containerdialog, if there is one, will not expand itself
   */
  @Override
  public boolean isEditorCompact() {
    return false;
  }
  
  
  /**
   * I am valid as long as nothing has set me bad
   */
  @Override
  public boolean isInInvalidState() {
    return invalidState;
  }

  /**
   * I say that I have changed whenever an editor has been created
   */
  @Override
  public boolean hasChanged() {
    // Any created editor counts as a change, even if the user edited nothing.
    return editor != null;
  }
  
  /**
   * asks the editor for its error message and remembers it; valid (null) when there is no editor
   */
  @Override
  public String isEditorValid() {
    if(null == editor){
      return null;
    }
    setLastErrorMessage(editor.isEditorValid());
    
    return lastErrorMessage;
  }
  
  /**
   * the message of the last validation
   */
  @Override
  public String getLastErrorMessage() {
    return lastErrorMessage;
  }
  
  /** sometimes the validation occurs from elsewhere */
  protected void setLastErrorMessage(String msg){
    lastErrorMessage = msg;
    // The invalid flag always follows the message: a null message means valid.
    invalidState = null != lastErrorMessage;
  }

  @Override
  public void save() {
    if (editor != null) {
      editor.save();
    }
  }
  
  /**
   * do I want to asked to delete?
   */
  @Override
  public boolean confirmDelete(){
    return true;
  }
  
  
  /**
   * this is triggered when I have been deleted; nothing to do by default
   **/
  @Override
  public void objectDeleted() {
  }
    
  // ------------------------------------------ clean-up

  /**
   * stop listening to configurators - for sub-classes: don't forget to call me
   */
  @Override
  public void destroy() {
    clearEditor();
  }

  /**
   * Every controller is destroyed before the list is emptied, so the list cannot be reused with
   * stale entries.
   */
  public static void destroy(final List<? extends Controller> list){
    for (final Controller element : list) {
      element.destroy();
    }
    
    list.clear();
  }
  
  // ======================================================================

  @Override
  public void gatherStepConnections(final Collection<StepConnection> set) {
  }

  /**
   * Matches a run of digits followed by at least one non-digit; group 1 is the leading number.
   */
  @NonNls
  static Pattern DIGITS = Pattern.compile("(\\d+)[^\\d].*");
  
  /**
   * pass in the list and what the step or count up etc is called.
   */
  public static String getNewName(final Collection<?> peers, final String baseName) {
    // Unlike createUniqueName this always appends a number and uses no "~": peers "cs2" and "cs10"
    // with base "cs" give "cs11".
    final String work = baseName.toLowerCase();
    int num = 0;
    NamedObject no;
    for (Iterator<?> i = peers.iterator(); i.hasNext();) {
      no = (NamedObject) i.next();
      String name = StrUtil.safeString(no.getName()).toLowerCase();
      // A name equal to the base contributes nothing, so the first new name is baseName + 1.
      if (name.startsWith(work) && name.length() > work.length()) {
        name = StrUtil.trimBoth(name.substring(work.length()));
        // Put in a safeguard for the special case where the user has created a controller named
       // for example "cs2" and "cs10"
       final Matcher matcher = DIGITS.matcher(name);
       if (matcher.matches()) {
          num = Math.max(num, StrUtil.safeIntValue(matcher.group(1), 0));
        } else {
          num = Math.max(num, StrUtil.safeIntValue(name, 0));
        }
      }
    }
    return baseName + (num + 1);
  }

  public static void setNameType(final Controller ctrl) {
    if (ctrl instanceof NamedObject) {
      NamedObject nObj = (NamedObject) ctrl;
      String currentName = nObj.getName();
      
      //If the currentName of is in the unique format, convert name to base format first
      if (!StrUtil.isEmpty(currentName)) {
        // A suffix like "~2" is stripped first, so "foo~2" is judged by "foo" when deciding
        // whether the name is generated.
        currentName = getBaseCalculatedNameFromUniqueName(currentName);
      }

      if (StrUtil.isEmpty(currentName) || nObj.isGeneratedName(currentName)) {
          nObj.setNameType(NamedObject.NameType.CALCULATED_NAME);
      } else { //non empty
        nObj.setNameType(NamedObject.NameType.USER_DEFINED_NAME);
      }
    }
  }
  
  
  public static String getBaseCalculatedNameFromUniqueName(final String aName) {
    if (StrUtil.isEmpty(aName)) {
      return aName;
    }

    String work = aName.toLowerCase();
    // Only a purely numeric text after the first "~" counts as a uniqueness suffix: "a~12" gives
    // "a", while "a~x" is returned unchanged.
    if (work.indexOf('~') != -1) {
      work = work.substring(work.indexOf('~'));
      work = StrUtil.trimBoth(work);
      if (work.startsWith("~")) {
        work = work.substring(1);
      }
      try {
        Integer.parseInt(work);
      } catch (NumberFormatException e) {
        return aName;
      }
      return aName.substring(0, aName.indexOf('~'));
    }
    return aName;
  }
  
  public static void adjustName(final Controller controller) {
    if (controller instanceof NamedObject) {
      NamedObject ctrl = (NamedObject) controller;      
      // generateName may also set the name type as a side effect, as the default implementation
      // does.
      String calculatedName = ctrl.generateName();      
      String nonUniqueBaseName = ctrl.getName();
      if (!StrUtil.isEmpty(ctrl.getName())) {
         //If the currentName of the controller (non editor) is in the unique format, convert name to base format first
        nonUniqueBaseName = getBaseCalculatedNameFromUniqueName(nonUniqueBaseName);
      }
      if (!StrUtil.isEmpty(calculatedName)) {
        // An empty current name always takes the calculated name, made unique.
        if (StrUtil.isEmpty(ctrl.getName())) { //blank (first time)
          ctrl.setName(ctrl.createUniqueName(calculatedName));
          ctrl.setNameType(NameType.CALCULATED_NAME);
        } else if (!nonUniqueBaseName.equals(calculatedName)) { //currentNameBase was calculated, and a calculation returns something different now
          // A changed calculation replaces the name only when it was calculated or looks
          // generated, so user-defined names are left as they are.
          if (ctrl.getNameType() == NameType.CALCULATED_NAME || ctrl.isGeneratedName(nonUniqueBaseName)) {
            ctrl.setName(ctrl.createUniqueName(calculatedName));
          }
        }
      }
    }
  }
  
    
  /** defaulted */
  @Override
  public void exportAssets(){
  }
  
}
