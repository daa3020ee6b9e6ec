/*
 * Swing panel that edits a StepsPattern on a RunInfo through five text fields: steady-state
 * instances, number of steps, and the ramp-up, steady-state and ramp-down lengths. setRunInfo must
 * be called first, because it makes sure the RunInfo holds a StepsPattern that display,
 * validateEditor and save then cast and use. display copies the pattern into the fields.
 * validateEditor checks the field text and returns a localized message, or null when the input is
 * accepted. save parses the fields back into the pattern and remembers it in a static field, so
 * later runs start from a copy of those values.
 */
package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.RunDocEditorPanel;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.util.swing.GridBagHelper;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTextField;

public class StepsPatternEditor extends RunDocEditorPanel {

    /**
     * Shared by every instance of this editor. save sets it to the very pattern it edited, not a
     * copy, and setRunInfo hands out clones of it so that a new run does not share that object.
     */
    private static StepsPattern last = null;
    
    /**
     * Set by setRunInfo; display and save dereference it, so calling either of them first throws a
     * NullPointerException.
     */
    private RunInfo ri = null;
    
    private JTextField instancesTF = new JTextField(10);
    private JTextField numStepsTF = new JTextField(10);
    private JTextField upLengthTF = new JTextField(10);
    private JTextField ssLengthTF = new JTextField(10);
    private JTextField downLengthTF = new JTextField(10);

    public StepsPatternEditor() {
        setup();
    }

    private void setup() {
        JPanel p = new JPanel(new GridBagLayout());

        GridBagHelper.addRow2GB(p, ModuleCore.resources.get("autogen.coordinator.runpatterns.StepsPatternEditor.str.0", new String[0]), instancesTF);
        GridBagHelper.addRow2GB(p, ModuleCore.resources.get("autogen.coordinator.runpatterns.StepsPatternEditor.str.1", new String[0]), numStepsTF);
        GridBagHelper.addRow2GB(p, ModuleCore.resources.get("autogen.coordinator.runpatterns.StepsPatternEditor.str.2", new String[0]), upLengthTF);
        GridBagHelper.addRow2GB(p, ModuleCore.resources.get("autogen.coordinator.runpatterns.StepsPatternEditor.str.3", new String[0]), ssLengthTF);
        GridBagHelper.addRow2GB(p, ModuleCore.resources.get("autogen.coordinator.runpatterns.StepsPatternEditor.str.4", new String[0]), downLengthTF);

        setLayout(new BorderLayout());
        add(ClientUtils.makeTitleLabel(ModuleCore.resources.get("autogen.coordinator.runpatterns.StepsPatternEditor.str.5", new String[0])), BorderLayout.NORTH);
        add(p, BorderLayout.CENTER);
    }

    /**
     * this gets called whenever a new RunInfo bean is created
     * 
     * @param ri
     */
    public void setRunInfo(RunInfo ri) {
        this.ri = ri;
        // A StepsPattern already on the run is kept as it is. Any other pattern, or none, is
        // replaced by a clone of the last saved pattern, or by a fresh StepsPattern if nothing has
        // been saved yet or the clone fails.
        if (!(ri.getLoadPattern() instanceof StepsPattern)) {
            try {
                ri.setLoadPattern((last == null)? new StepsPattern():last.clone());
            } catch (CloneNotSupportedException e) {
                ri.setLoadPattern(new StepsPattern());
            }
        }
    }

    /**
     * this gets called when the test is shown on screen
     */
    public void display() {
        // This cast holds once setRunInfo has run; the durations are shown through
        // LoadPatternEditor.secondsToString.
        StepsPattern lp = (StepsPattern) ri.getLoadPattern();
        instancesTF.setText(String.valueOf(lp.getSteadStateInstances()));
        numStepsTF.setText(String.valueOf(lp.getNumSteps()));
        upLengthTF.setText(LoadPatternEditor.secondsToString(lp.getUpSeconds()));
        ssLengthTF.setText(LoadPatternEditor.secondsToString(lp.getSsSeconds()));
        downLengthTF.setText(LoadPatternEditor.secondsToString(lp.getDownSeconds()));
    }

    /**
     * This gets called when someone wants to save the test. Return the reason
     * for failure (if any) or null if the input is acceptable
     * @return null or String reason for failure
     */
    public String validateEditor() {
        // Fields are checked in order, and the first failure returns its own message, so only one
        // problem is reported per call.
        if (!LoadPatternEditor.numValid(instancesTF.getText(), true, false))
            return ModuleCore.resources.get("autogen.coordinator.runpatterns.StepsPatternEditor.str.6", new String[0]);
        if (!LoadPatternEditor.numValid(numStepsTF.getText(), true, false))
            return ModuleCore.resources.get("autogen.coordinator.runpatterns.StepsPatternEditor.str.7", new String[0]);
        if (!LoadPatternEditor.numValid(upLengthTF.getText(), true, false))
            return ModuleCore.resources.get("autogen.coordinator.runpatterns.StepsPatternEditor.str.8", new String[0]);
        if (!LoadPatternEditor.numValid(ssLengthTF.getText(), true, false))
            return ModuleCore.resources.get("autogen.coordinator.runpatterns.StepsPatternEditor.str.9", new String[0]);
        if (!LoadPatternEditor.numValid(downLengthTF.getText(), true, false))
            return ModuleCore.resources.get("autogen.coordinator.runpatterns.StepsPatternEditor.str.10", new String[0]);

        // The cross-field rules require that the number of steps exceeds neither the vusers nor
        // the ramp-up seconds. For example, 10 vusers, 5 steps and a 3 second ramp-up pass the
        // first check but fail the second, while the same counts over 60 seconds pass.
        int vusers = getNum(instancesTF.getText());
        int numSteps = getNum(numStepsTF.getText());
        int rampUpTime = (int) LoadPatternEditor.getNumSecs(upLengthTF.getText());
        
        if (numSteps > vusers)
            return ModuleCore.resources.get("autogen.coordinator.runpatterns.StepsPatternEditor.str.11", new String[0]);

        if (numSteps > rampUpTime)
            return ModuleCore.resources.get("autogen.coordinator.runpatterns.StepsPatternEditor.str.12", new String[0]);

        return null;
    }

    /**
     * Lenient parse: null, empty or blank text gives 0. Any text that Integer.parseInt rejects,
     * including digits with surrounding spaces or a value outside int range, also gives 0 instead
     * of an exception.
     */
    private int getNum(String v) {
        try {
            if (v == null || v.trim().length() == 0)
                return 0;
            return Integer.parseInt(v);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * This gets called when the user wants to save this panel's data
     */
    public void save() {
        // This method does no checks of its own, so text that does not parse is stored as 0. The
        // pattern is changed in place and then becomes the shared default.
        StepsPattern lp = (StepsPattern) ri.getLoadPattern();
        lp.setSsInstances(getNum(instancesTF.getText()));
        lp.setNumSteps(getNum(numStepsTF.getText()));
        lp.setUpSeconds((int) LoadPatternEditor.getNumSecs(upLengthTF.getText()));
        lp.setSsSeconds((int) LoadPatternEditor.getNumSecs(ssLengthTF.getText()));
        lp.setDownSeconds((int) LoadPatternEditor.getNumSecs(downLengthTF.getText()));
        last = lp;
    }

    /**
     * the name of this editor, taken from the i18n resources
     * 
     * @return the localized editor name
     */
    public String getEditorName() {
        return ModuleCore.resources.get("autogen.coordinator.runpatterns.ImmediateOnOffEditor.str.1", new String[0]);
    }

}
