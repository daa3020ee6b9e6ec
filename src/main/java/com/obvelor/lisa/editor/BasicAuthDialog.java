/*
 * Modal dialog that collects a user ID and password for basic authentication and returns them
 * through getters once the caller's blocking show returns. The constructor points the shared
 * context help at a basic-auth topic. Both OK and Cancel go through done, which clears that help
 * text again, so it stays only while the dialog is up. Callers should check isOkToContinue before
 * reading getUID and getPWD, since the fields keep whatever was typed even after Cancel.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.ContextHelpMgr;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class BasicAuthDialog extends JDialog implements ActionListener {

    private static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.BasicAuthDialog");
    private boolean okToContinue = false;
    private ContextHelpMgr helper = null;
    private JTextField userTF, pwdTF;
  

    /**
    * Creates new active dialog box.
    */
    public BasicAuthDialog(Frame frame, String title) {
        // The third argument makes the dialog modal, so showing it blocks the caller until done
        // disposes it.
        super(frame, title, true);

        try {
            // env preparing
            //
            helper = LisaFrame.getLisaMainPanel().getContextHelpMgr();
            if (helper != null) {
                helper.setHelpTextIDUntilCleared("gui.help.editor.nodes.url.basicAuth");
            }

            // building dialog box
            //
            JPanel p = new JPanel(new GridBagLayout());
          
            userTF = new ITKOTextField(ClientUtils.FW_MEDIUM);
            GridBagHelper.addRow2GB(p, new JLabel(ModuleLegacy.resources.get("editor.httphdrp.useridL",new String[0])), userTF); //NOI18N
          
            pwdTF = new ITKOTextField(ClientUtils.FW_MEDIUM);
            GridBagHelper.addRow2GB(p, new JLabel(ModuleLegacy.resources.get("editor.httphdrp.pwdL",new String[0])), pwdTF); //NOI18N
          
            JPanel all = new JPanel(new BorderLayout());
            setContentPane(all);
            all.add(p, BorderLayout.CENTER);
  
            OkCancelPanel okc = new OkCancelPanel(this);
            all.add(okc, BorderLayout.SOUTH);
          
            ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());

          
        } catch (Exception ex) {
            // If building the panel throws, the help text set above is cleared so it does not
            // linger after construction.
            if (helper != null) {
                helper.clearSetHelpText();
            }
        }

    }


  /*
   * Utils ui-related methods
   * 
   * */
  void done() {
    if (helper != null) {
      helper.clearSetHelpText();
    }

      dispose();
  }

  public void actionPerformed(ActionEvent e) {
    // OK and Cancel are told apart by comparing the action command with the localized button
    // labels, so this works only while the buttons' commands equal those labels.
    if (e.getActionCommand().equals(ModuleLegacy.resources.get("common.ok.b",new String[0]))) { // NOI18N
      if (!check()) {
        return;
      }

      // Set only on a successful OK; Cancel leaves it false.
      okToContinue = true;
      done();
    } else if (e.getActionCommand().equals(ModuleLegacy.resources.get("common.cancel.b",new String[0]))) { // NOI18N
      done();
    }
  }

  /** Validates corectness of parameters. */
  private boolean check() {
        return true;
    }


  public boolean isOkToContinue() {
    return okToContinue;
  }

  /**
   * Returns the field text as typed, whether or not OK was pressed.
   */
  public String getUID() {
      return userTF.getText();
  }

  public String getPWD() {
      return pwdTF.getText();
  }
}
