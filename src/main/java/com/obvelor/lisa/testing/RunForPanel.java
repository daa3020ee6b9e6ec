/*
 * Swing panel that edits one RunForTerm, with a checkbox that turns the term on or off.
 * setRunForTerm loads a term and display copies its values into the fields. isEditorValid checks
 * the text, and saveRunForTerm writes the fields back into the same term object and returns it, or
 * returns null when the box is unchecked.
 */
package com.obvelor.lisa.testing;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.NumberUtils;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This is a control so the admin can edit a RunForTerm
 */
public class RunForPanel extends JPanel {
    // title for panel
    private static final String title = ModuleLegacy.resources.get("testing.runforp.title");

    // vars for data
    RunForTerm runFor;

    public RunForPanel() {
        setup();

        runFor = new RunForTerm(0, 0, "");

        display();

        onCB.setSelected(false);
    }

    /** this method sets the values */
    public void setRunForTerm(RunForTerm rf) {
        boolean on = true;
        // Null means no term: a zeroed placeholder is shown and the box is left unchecked, so
        // saveRunForTerm returns null until the user checks it.
        if (rf == null) {
            rf = new RunForTerm(0, 0, "");
            on = false;
        }

        // The panel keeps the caller's object, and saveRunForTerm later changes that same instance
        // in place.
        runFor = rf;
        display();

        onCB.setSelected(on);
    }

    // vars for display/etc.
    private JCheckBox onCB = new JCheckBox(ModuleLegacy.resources.get("testing.runforp.auditrun"));
    /**
     * Field initializers run before the constructor body, so these controls exist by the time
     * setup adds them.
     */
    private JTextField minTF = new JTextField(10);
    private JTextField maxTF = new JTextField(10);
    private JTextField failMsgTF = new ITKOTextField(20);

    private void setup() {
        setLayout(new GridBagLayout());
        setBorder(Borders.createGroupBox(title));

        GridBagHelper.addRow2GB(this, onCB);
        // Enables or disables the three fields only in response to the user clicking the box.
        onCB.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                boolean on = onCB.isSelected();
                minTF.setEnabled(on);
                maxTF.setEnabled(on);
                failMsgTF.setEnabled(on);
            }
        });

        GridBagHelper.addRow2GB(this, ModuleLegacy.resources.get("testing.runforp.min"), minTF);
        GridBagHelper.addRow2GB(this, ModuleLegacy.resources.get("testing.runforp.max"), maxTF);
        GridBagHelper.addRow2GB(this, ModuleLegacy.resources.get("testing.runforp.failmsg"), failMsgTF);
    }

    public void display() {
        minTF.setText(String.valueOf(runFor.min));
        maxTF.setText(String.valueOf(runFor.max));
        failMsgTF.setText(runFor.getFailMessage());
    }

    /**
     * returns null if OK, otherwise the error message to display
     */
    public String isEditorValid() {
        if (!onCB.isSelected()) {
            return null;
        }
        try {
            // Min is parsed only to prove it is an integer; no range is checked, so "-5" passes.
            Integer.parseInt(minTF.getText());
            int max = Integer.parseInt(maxTF.getText());
            // For an int this rejects only 1; for example 0 or -3 pass, and 2 passes.
            if (max > 0 && max < 2) {
                return ModuleLegacy.resources.get("testing.runforp.maxtoolowMsg");
            }
        } catch (Exception ex) {
            // Empty or non-numeric text in either field lands here.
            return ModuleLegacy.resources.get("testing.runforp.badnumberMsg");
        }
        return null;
    }

    public boolean isDefined() {
        return onCB.isSelected();
    }

    // returns null if not on
    public RunForTerm saveRunForTerm() {
        if (!isDefined()) {
            return null;
        }
        // Meant to run after isEditorValid has accepted the text, since both fields are converted
        // without further checks.
        runFor.min = NumberUtils.toInteger(minTF.getText());
        runFor.max = NumberUtils.toInteger(maxTF.getText());
        runFor.setFailMessage(failMsgTF.getText());
        return runFor;
    }
}
