/*
 * Final wizard step for a Call. It shows the call string that the method documentation builds from
 * the current parameter values. On save, it executes the call against the TestExec if the checkbox
 * is ticked. The constructor only lays out the widgets, and activate fills the text area, so the
 * string reflects whatever the earlier steps set. save treats an exception thrown by the target
 * method differently from a failure of execute itself: the first is reported as information and
 * the step is still accepted, while the second is reported as an error.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.WizardStep;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.javadoc.MethodDoc;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.TextMessage;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * This is the final step of editing a {@link Call}.
 * We build the projected call string from the method information and
 * the call parameters. We then execute the method at the user's discretion.
 * If the method throws an exception, we tell the user that.
 *
 * @see Call
 */
public class CallEditWizFinal extends WizardStep
{
  private static final String title = ModuleLegacy.resources.get("dynexec.calledwiz.title");
  private Call call = null;
  private TestExec ts = null;
  private MethodDoc mi;
  private JTextArea callString = new JTextArea("");
  /**
   * Ticked by default. When cleared, save returns true without executing the call.
   */
  private JCheckBox execCB;
  
  
  public CallEditWizFinal(TestExec ts, Call c, MethodDoc mi)
  {
    call = c;
    this.ts = ts;
    this.mi = mi;
    
    setLayout(new GridBagLayout());
    setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("dynexec.calledwiz.finishT")));
    
    GridBagHelper.addRow2GB
    (
      this, ModuleLegacy.resources.get("dynexec.calledwiz.callstring"), callString
    );
    
    execCB = new JCheckBox(ModuleLegacy.resources.get("dynexec.calledwiz.exec"));
    execCB.setSelected(true);
    GridBagHelper.addRow2GB
    (
      this, execCB
    );
  }
  

  /**
   * Build the call string from the current values of all parameters in the call.
   */
  private String buildCallString()
  {
    try
    {
      // Each slot holds the text passed to makeCallString. A missing parameter object and a
      // parameter whose value is null both show the localized null text, so parameters (null, 5)
      // give the null text and "5".
      String values[] = new String[call.getNumParameters()];
      for (int i=0; i<call.getNumParameters(); i++)
      {
        DynObject d = call.getParameter(i);
        if (d==null)
        {
          values[i] = ModuleLegacy.resources.get("dynexec.calledwiz.null");
        }
        else if (d.getValue()==null)
        {
          values[i] = ModuleLegacy.resources.get("dynexec.calledwiz.null");
        }
        else
        {
          values[i] = d.getValue().toString();
        }
      }
      return mi.makeCallString(values);
    }
    catch (Exception ex)
    {
      // Any failure, including one from getValue or makeCallString, becomes message text, so
      // activate always has a string to display.
      return ModuleLegacy.resources.get("dynexec.calledwiz.badbuildcallstrMsg")+" "+ex.getMessage();
    }
  }

  /**
   * Header help text.
   */
  private TextMessage hdr = new TextMessage("", -1, -1, true, false);
  /**
   * Panel holding the header.
   */
  private JPanel hdrP = new JPanel(new BorderLayout(10, 10));

  public Component getHeaderComponent()
  {
    StringBuffer sb = new StringBuffer(256);
    sb.append("" + ModuleLegacy.resources.get("dynexec.calledwiz.nomoreparams") + " ");
    sb.append("" + ModuleLegacy.resources.get("dynexec.calledwiz.confirmcall") + "");

    hdr.setText(sb.toString());
    hdr.setThickerBorder(20);
    hdrP.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("dynexec.calledwiz.helpT")));
    hdrP.add(hdr.getComponent());
    return hdrP;
  }
  

  public void activate()
  {
    // Rebuilt on every activation, so values edited in earlier steps appear in the string.
    callString.setText(buildCallString());
  }
  
  
  public boolean save()
  {
    try
    {
      if(!execCB.isSelected()) return true;
      
      call.execute(ts);
      
      // An exception raised by the invoked method is recorded on the call rather than thrown from
      // execute. It is shown as an information message and save still returns true.
      if (call.didCallThrowEx())
      {
        InvocationEx iex = call.getCallEx();
        String msg = ModuleLegacy.resources.get("dynexec.calledwiz.targetObjEx")+" "+iex.toString();
        LisaGuiPanel.infoMsg(this, title, msg);
      }
      return true;
    }
    catch (Exception ex)
    {
      LisaGuiPanel.
      errorMsg(this, title, ModuleLegacy.resources.get("dynexec.calledwiz.execErrorMsg")+" "+
      ex.getMessage(),ex);
    }
    // Reached only when execute or the message display threw. The user has already seen the error
    // dialog.
    return false;
  }

}
