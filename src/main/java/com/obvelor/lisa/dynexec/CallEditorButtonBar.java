/*
 * Builds the right-aligned strip holding the execute and delete buttons of the dynamic execution
 * call editor. It only creates and exposes the buttons; the caller attaches listeners through the
 * two getters.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleLegacy;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Button bar from dynamic execution call editor
 */
public class CallEditorButtonBar extends JPanel {

  private JButton del;
  private JButton exec;

  public CallEditorButtonBar() {
    setup();
  }

  public JButton getDelButton() {
    return del;
  }

  public JButton getExecButton() {
    return exec;
  }

  private void setup() {
    setLayout(new FlowLayout(FlowLayout.RIGHT, 2, 2));
    setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

    // Execute is added before delete, so with right alignment execute sits to the left of delete.
    exec = new JButton(ModuleLegacy.resources.get("dynexec.calledbb.execB"));
    add(exec);

    del = new JButton(ModuleLegacy.resources.get("dynexec.calledbb.deleteB"));
    add(del);

  }
}
