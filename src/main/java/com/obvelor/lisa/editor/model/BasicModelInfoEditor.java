/*
 * Edits a test case's name and, for a plain test case whose subprocess node the feature matrix
 * allows, a subprocess flag. display() copies both values from the TestCaseInfo into the widgets,
 * and save() writes them back; save also runs whenever the name field loses focus. The checkbox
 * shows or hides the input and output twisty editors, so setSubprocessTwisties must be called
 * before display() or any toggle whenever the checkbox exists.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.utils.ExecSubProcessNode;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Editor for the basic information of the model: its name and whether it is a subprocess
 * 
 */
final class BasicModelInfoEditor extends JPanel implements Editor {
   private TestCaseInfo testCaseInfo;
   private JTextField name;
   /**
    * Stays null unless the test case type is TEST_CASE and ExecSubProcessNode can be seen, so code
    * outside its own listener checks it for null.
    */
   private JCheckBox subprocess;
   private TwistyEditor inputTwisty;
   private TwistyEditor outputTwisty;

   /**
    * c'tor
    * @param testCaseInfo the test case
    */
   BasicModelInfoEditor(TestCaseInfo testCaseInfo) {
      super(new ExpressionLayout());
      this.testCaseInfo = testCaseInfo;
      
      name = new JTextField(16);
      add(new JLabel(ModuleLegacy.resources.get("model.editor.model.name"), SwingConstants.RIGHT), "name = 'nameLabel'; h = max(h, name.h)");
      add(name, "name = 'name'; x = nameLabel.rx + 4; h = nameLabel.h; place: rx = parent.rx");
      
      // Other test case types get no checkbox, so save() always stores them as non-subprocesses.
      if (testCaseInfo.getTestCaseTypeData().getTestCaseType() == TestCaseTypeData.Type.TEST_CASE) {
         if (FeatureMatrix.canSeeNode(ExecSubProcessNode.class.getName())) {
            subprocess = new JCheckBox(ModuleLegacy.resources.get("model.editor.model.is.subprocess"));
            subprocess.setMargin(new Insets(0, 0, 0, 0));
            add(subprocess, "name = 'subproc'; x = name.x; y = name.by + 2");
            
            subprocess.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                  subprocessFlagToggled();
               }
            });
         }
      }
      
      setBorder(Inspector.getDefaultSpacingBorder());

      // Saving on focus loss skips getErrorMessage, so an invalid file name is still stored; only
      // an empty name is replaced.
      name.addFocusListener(
         new FocusAdapter() {
            public void focusLost(FocusEvent e) {
               save();
            }
         });
   }

   /**
    * Sets the subprocess input and output twisties and hides them
    * @param input the input twisty
    * @param output the output twisty
    */
   void setSubprocessTwisties(TwistyEditor input, TwistyEditor output) {
      inputTwisty = input;
      outputTwisty = output;
      inputTwisty.setVisible(false);
      outputTwisty.setVisible(false);
   }
   
   /**
    * Do a visibility toggle and adjust the windows
    */
   void subprocessFlagToggled() {
      boolean visible = subprocess.isSelected();
      inputTwisty.setVisible(visible);
      outputTwisty.setVisible(visible);
      // initAsSubprocess runs only when the twisties become visible; unchecking just hides them
      // and leaves their content as it is.
      if (visible) {
         ((SubprocessInputEditor)inputTwisty.getCenterComponent()).initAsSubprocess();
         ((SubprocessOutputEditor)outputTwisty.getCenterComponent()).initAsSubprocess();
      }
   }
   
   /* (non-Javadoc)
    * @see com.obvelor.lisa.editor.model.Editor#display()
    */
   public void display() {
      resetModelName();
      // Only refreshes the flag and twisty visibility when the checkbox exists; without it the
      // twisties are never touched here.
      if (subprocess != null) {
         subprocess.setSelected(testCaseInfo.isSubProcess());
         inputTwisty.setVisible(subprocess.isSelected());
         outputTwisty.setVisible(subprocess.isSelected());
      }
   }
   
   /**
    * reset the name field to the name in the test case
    */
   void resetModelName() {
      name.setText(testCaseInfo.name);
   }
   
   /* (non-Javadoc)
    * @see com.obvelor.lisa.editor.model.Editor#getErrorMessage()
    */
   public String getErrorMessage() {
      testCaseInfo.getTestCaseTypeData().getDisplayName();
      String value = name.getText().trim();
      
      // The name is trimmed first, so "   " counts as empty and gets the need-name message rather
      // than the bad-name one.
      if (value.length() == 0) return ModuleLegacy.resources.get("model.editor.model.need.name");
      if (!StreamHelp.isValidFileName(value)) return ModuleLegacy.resources.get("model.editor.model.bad.name");
      return null;
   }
   
   /* (non-Javadoc)
    * @see com.obvelor.lisa.editor.model.Editor#save()
    */
   public void save() {
      String val = name.getText().trim();
      if (val.length() == 0) {
         // A blank name falls back to "model" and is pushed back into the field so the display
         // matches what was stored.
         val = "model";
         name.setText(val);
      }
      testCaseInfo.name = val;
      // With no checkbox the flag is forced to false, which then triggers the clearing below.
      testCaseInfo.setSubProcess(subprocess == null ? false : subprocess.isSelected());
      
      // if it's not a subprocess... clear out the input and output
      if (!testCaseInfo.isSubProcess()) {
         // Unchecking the subprocess box and saving discards the subprocess initial and result
         // state.
         testCaseInfo.getInitialState().clear();
         testCaseInfo.getResultState().clear();
      }
   }
   
   /* (non-Javadoc)
    * @see com.obvelor.lisa.editor.model.Editor#destroy()
    */
   public void destroy() {
   }
}
