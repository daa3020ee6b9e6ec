package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * this will edit the Convert Property to Last Response Node Editor.
 *
 * <p>Title: ConvertProp2LPNodeEditor </p>
 */

public class ConvertProp2LPNodeEditor extends CustomEditor {


  /////////////////////////////////////////////////////////////////////////
  //  C L A S S  S T U F F                                               //
  /////////////////////////////////////////////////////////////////////////
  @NonNls
  public static final String CLASS = "com.obvelor.lisa.editor.ConvertProp2LPNodeEditor";

  protected static Log cat = LogFactory.getLog(CLASS);

  /////////////////////////////////////////////////////////////////////////
  //  I N S T A N C E  S T U F F                                         //
  /////////////////////////////////////////////////////////////////////////

  /** the step being edited */
  private TestNodeInfo ni;

  /**
   * Stays null until the first display, which is how display knows setup has not run.
   */
  private PrefillCombo propKeyTF = null;
  private ViewResultMasterPanel   vrmp = null;
  /**
   * Set while the combo list is refreshed, so events fired by the refresh do not rewrite the step.
   */
  private boolean ignoreSelectionChanges = false;
  private String curDisplayResp = null;

  /**
   * setup stuff, only call once
   */
  private void setup(){
    ni = getController().getTestNode();

    // Field that asks for the key for the last response
    propKeyTF = CEProperty.makePropertyCombo(ni.getTestCaseInfo());
    propKeyTF.setWidth(20);
    // Both gaining and losing focus sync the typed key, so a typed key that was never selected is
    // still applied.
    propKeyTF.addFocusListener(new FocusListener(){
      @Override
      public void focusGained(FocusEvent e){
        handleSelectChange();
      }
      @Override
      public void focusLost(FocusEvent e){
        handleSelectChange();
      }});
    propKeyTF.addItemListener(new ItemListener(){
      @Override
      public void itemStateChanged(ItemEvent e){
        // Only selection events count; the matching deselection event is ignored to avoid a second
        // update.
        if(e.getStateChange() == ItemEvent.SELECTED){
          handleSelectChange();
        }
      }});

    // Display panels
    vrmp = new ViewResultMasterPanel(false, true);

    this.setLayout(new ExpressionLayout());

    this.setBorder(BorderFactory.createEmptyBorder(4,6,0,6));

    this.add(new JLabel(ModuleLegacy.resources.get("editor.cvtprop2node"/*Property Key:*/+".propkeyL"), SwingConstants.RIGHT), "name = 'label'; h = max(h, prop.h)");
    this.add(propKeyTF.getComponent(),"name = 'prop'; x = label.rx + 4; h = label.h; place: rx = parent.rx");
    this.add(vrmp, "name = 'vrmp'; y = label.by + 4; place: rx = parent.rx; by = parent.by");

    SwingMisc.repaintContainer(this);
  }


  /**
   * update the actual response components and apply to memory node.
   */
  private void handleSelectChange(){
    if(ignoreSelectionChanges){
      return;
    }
    // if we have a key and the key is different from newkey, update response.
    String newkey = propKeyTF.getText();
    String oldkey = (String) ni.getAttribute("Property");
    Object oldresp = ni.getRet();
    // The response is recomputed when none is stored, when the key resolves to a state object, or
    // when the key has changed.
    if(oldresp == null || ni.getTestCaseInfo().getTestExec().getStateObject(newkey) != null || !newkey.equals(oldkey)){
      Object newresp = ni.getTestCaseInfo().getTestExec().getStateObject(newkey);

      // The step is rewritten only when the shown text differs from the new response or either
      // side is null.
      if(getCurDisplayObject() == null || newresp == null || !getCurDisplayObject().equals(newresp.toString())){
        // by default, the editor doesn't cause updates.  in this case, we need to reach into the nodeinfo of this
        // test case and set variables.
        ni.setRet(ni.getTestCaseInfo().getTestExec().getStateObject(newkey));

        setCurDisplayResp(ni.getTestCaseInfo().getTestExec().getStateObject(newkey));
        vrmp.setNodeInfo(ni.getTestCaseInfo(), ni);

        ni.putAttribute("Property", newkey);
      }
    }
  }

  /**
   * display data
   */
  @Override
  public void display() {
    if(propKeyTF == null){
      // first time
      setup();
    }

    // otherwise, set the data, refresh.

    propKeyTF.setText((String) ni.getAttribute("Property"));
    ignoreSelectionChanges = true;// Don't process update events caused by #refreshList as they could cause recursion
    CEProperty.refreshList(propKeyTF, ni.getTestCaseInfo());
    ignoreSelectionChanges = false;
    handleSelectChange(); // update response.
  } // end display


  @Override
  public String isEditorValid() {
    // An empty key is invalid; the message is the step name followed by the resource text.
    return propKeyTF.getText().length() < 1?
      ConvertProp2LPNodeController.NAME +ModuleLegacy.resources.get("editor.cvtprop2node.needkeyMsg"):
      null;
  }

  @Override
  public void save() {
    ni.putAttribute("Property", propKeyTF.getText());
  }

  @Override
  public String toString() {
    return "StepConvertProp2LR: "+ni.getAttribute("Property")+"";
  }

  private void setCurDisplayResp(final Object obj){
    // A null response leaves the previous text in place, so the display check compares against the
    // last non-null response.
    if(obj != null){
      curDisplayResp = obj.toString();
    }
  }

  /** the text of the response currently displayed */
  private Object getCurDisplayObject(){
    return curDisplayResp;
  }

} // end ConvertProp2LPNodeEditor
