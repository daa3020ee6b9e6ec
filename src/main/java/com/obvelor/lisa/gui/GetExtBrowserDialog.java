/*
 * Modal dialog that asks the user for a browser executable and prefills the field from the
 * persistent preference. OK saves a non-blank path to that preference and to system properties, or
 * clears them when the field is blank. Cancel resets the field and only closes the dialog. Callers
 * may seed the field with setExecutable before showing the dialog and read getExecutable after it
 * closes.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** 
 * this is a utility dialog that will ask for a browser
 */
public class GetExtBrowserDialog extends JDialog {
  private JTextField exe = null;
  /**
   * Stays true until setExecutable is called; while true, Cancel empties the field instead of
   * restoring curr.
   */
  private boolean blast = true;
  private String curr = ""; // restored on cancel unless blast is set

  public GetExtBrowserDialog(Window frame) {
    super(frame, ModuleLegacy.resources.get("cebd.title"), JDialog.DEFAULT_MODALITY_TYPE);
    try {
      init();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  private void init() {
    JPanel p = new JPanel(new BorderLayout());
    JPanel pTop = new JPanel(new FlowLayout());
    pTop.add(new JLabel(ModuleLegacy.resources.get("cebd.browser.l")));
    exe = new ITKOTextField(20);
    // A saved preference, if there is one, prefills the field.
    String sexy = (String)LisaPrefs.getPersistentPref("lisa.ext.browser.selected");
    if (sexy != null) {
    	curr = sexy;
      exe.setText(sexy);
    }
    pTop.add(exe);
    JButton b = new JButton(ModuleLegacy.resources.get("cebd.browse.b"));
    b.addActionListener(new java.awt.event.ActionListener(){public void actionPerformed(java.awt.event.ActionEvent e){
      doBrowseButton(exe);
    }});
    pTop.add(b);
    JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
    JButton loadButton = new JButton(ModuleLegacy.resources.get("common.ok.b"));
    ITKODialog.addEnterToButton(loadButton);
    loadButton.addActionListener(new java.awt.event.ActionListener(){public void actionPerformed(java.awt.event.ActionEvent e){
    	// Blank or whitespace-only text counts as no choice.
    	String sexy = getExecutable();
    	if (sexy != null) {
    	  LisaPrefs.setPersistentPref("lisa.ext.browser.selected", sexy);
    	  // On a choice, the path is also published as system properties for the browser launcher,
    	  // and a reset flag is set.
    	  System.setProperty("itko.browser.launcher.unix.exe", sexy);
    	  System.setProperty("itko.browser.launcher.exe.reset", "yes");
    	} else {
      	  // With no choice, both the preference and the launcher path property are removed.
      	  LisaPrefs.removePersistentPref("lisa.ext.browser.selected");
      	  System.getProperties().remove("itko.browser.launcher.unix.exe");
    	}
    	done();
    }});
    buttons.add(loadButton);
    JButton cancel = new JButton(ModuleLegacy.resources.get("common.cancel.b"));
    ITKODialog.addEscToButton(cancel);
    cancel.addActionListener(new java.awt.event.ActionListener(){public void actionPerformed(java.awt.event.ActionEvent e){
     	// After Cancel, getExecutable returns null unless setExecutable seeded a value, in which
     	// case that value is put back.
     	if (blast) {
     		exe.setText("");
     	} else {
     		exe.setText(curr);
     	}
        done();
    }});
    buttons.add(cancel);
    
    p.add(pTop, BorderLayout.NORTH);
    p.add(buttons, BorderLayout.SOUTH);
    
    setContentPane(p);
    ITKODialog.assignEnterEscButtons(p, loadButton, cancel);
  }

  void done() {
    dispose();
  }

  private void doBrowseButton(JTextField forHim) {
    try {
      // Choose the browser executable.
      File shownFile = null;
      // The chooser opens at the field's current text; if the user cancels it, the field keeps its
      // text.
      JFileChooser chooser = new JFileChooser(forHim.getText());
      int option = chooser.showOpenDialog(this);
      if (option == JFileChooser.APPROVE_OPTION) {
        shownFile = chooser.getSelectedFile();
        forHim.setText(shownFile.getAbsolutePath());
      }
    } catch (Exception ex) {
      LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("cebd.title"),
    	ModuleLegacy.resources.get("cebd.browsefailed.errorex") + " " + ex.getMessage(), ex);
    }
  }
  public void setExecutable(String current) {
	// If init failed before the field was created, this does nothing.
	if (exe != null) { // just in case
	  exe.setText(current);
	  curr = current;
	  blast = false;
	}
  }
  public String getExecutable() {
	String out = null;
    if (exe != null) { // just in case
      String e = exe.getText();
      // Returns the untrimmed text, or null when the field is missing or blank.
      if ((e != null) && !e.trim().equals("")) out = e;
    }
	return out;
  }
}
