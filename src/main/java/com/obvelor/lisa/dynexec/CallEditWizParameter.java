/*
 * Wizard step that edits one parameter of a Call through a FullDynExecEditor bound to the
 * parameter object at paramIndex. Its header names the parameter's position, type and name, taken
 * from the method documentation. save writes the edit back only when the editor reports it valid.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.util.javadoc.MethodDoc;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.TextMessage;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * Wizard step that edits the value of one parameter of a {@link Call}.
 *
 * @see Call
 */
public class CallEditWizParameter extends WizardStep
{
  private static final String title = ModuleLegacy.resources.get("dynexec.calledwiz.title");
  private MethodDoc mi = null;
  private int paramIndex = -1;
  private FullDynExecEditor fdee = null;

  /**
   * Set up an editor for the parameter at paramIndex of the call.
   */
  public CallEditWizParameter(TestNodeInfo tni, Call c, MethodDoc mi, int paramIndex)
  {
    this.mi = mi;
    this.paramIndex = paramIndex;
    
    setLayout(new BorderLayout());
    // The editor works on the call's own parameter object, so saving the editor changes the Call
    // directly.
    fdee = new FullDynExecEditor(tni, c.getParameter(paramIndex));
    add(fdee, BorderLayout.CENTER);

  }
  

  /**
   * Header help text.
   */
  private static TextMessage hdr = new TextMessage("", -1, -1, true, false);
  /**
   * Panel holding the header.
   */
  private JPanel hdrP = new JPanel(new BorderLayout(10, 10));

  public Component getHeaderComponent()
  {
    StringBuffer sb = new StringBuffer();
    // Position is shown 1-based, so paramIndex 0 reads as 1.
    sb.append("" + ModuleLegacy.resources.get("dynexec.calledwiz.setVal") + " ").append(paramIndex+1);
    sb.append(" "+ModuleLegacy.resources.get("dynexec.calledwiz.oftype")+" ").append(mi.getParamType(paramIndex));
    sb.append(" "+ModuleLegacy.resources.get("dynexec.calledwiz.andName")+" ").append(mi.getParamName(paramIndex));
    sb.append(".");

    // hdr is static, so every instance of this step shares it. Each getHeaderComponent call
    // overwrites its text with the current parameter's details.
    hdr.setText(sb.toString());
    hdr.setThickerBorder(20);
    hdrP.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("dynexec.calledwiz.helpT")));
    hdrP.add(hdr.getComponent());
    return hdrP;
  }
  

  /**
   * Nothing to refresh, since the editor was bound to the parameter in the constructor.
   */
  public void activate() {  }
  
  
  public boolean save()
  {
    // isEditorValid returns null when the edit is acceptable and otherwise returns the message to
    // show. With a message, nothing is saved and false is returned.
    String msg = fdee.isEditorValid();
    if(msg != null)
    {
      LisaGuiPanel.errorMsg(this, title, msg);
      return false;
    }
    fdee.save();
    return true;
  }




}
