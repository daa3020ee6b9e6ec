/*
 * Swing panel that edits a WeightedAveragePattern on a RunInfo through four text fields:
 * steady-state instances, and the ramp-up, steady-state and ramp-down lengths. setRunInfo must run
 * first, because it installs a WeightedAveragePattern if the run lacks one and fills in defaults.
 * After that, display copies the pattern into the fields, validateEditor returns a localized
 * message or null, and save parses the fields back into the pattern. A static last pattern is
 * shared by all instances, so new runs start from a clone of the most recently saved settings.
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

/**
 * Editor for the WeightedAveragePattern; remembers the last saved pattern
 * as the default for new ones.
 *
 */
public class WeightedAveragePatternEditor extends RunDocEditorPanel {
    /**
     * Holds the pattern object that the most recent save edited, not a copy; setRunInfo clones it
     * before giving it to another RunInfo.
     */
    private static WeightedAveragePattern last = null;
    
    private RunInfo ri = null;
    
    private JTextField instancesTF = new JTextField(10);
    private JTextField upLengthTF = new JTextField(10);
    private JTextField ssLengthTF = new JTextField(10);
    private JTextField downLengthTF = new JTextField(10);

    public WeightedAveragePatternEditor() {
        setup();
    }

    private void setup() {
        JPanel p = new JPanel(new GridBagLayout());

        // The row labels reuse the StepsPatternEditor resource keys; only the title key belongs to
        // this editor.
        GridBagHelper.addRow2GB(p, ModuleCore.resources.get("autogen.coordinator.runpatterns.StepsPatternEditor.str.0", new String[0]), instancesTF);
        GridBagHelper.addRow2GB(p, ModuleCore.resources.get("autogen.coordinator.runpatterns.StepsPatternEditor.str.2", new String[0]), upLengthTF);
        GridBagHelper.addRow2GB(p, ModuleCore.resources.get("autogen.coordinator.runpatterns.StepsPatternEditor.str.3", new String[0]), ssLengthTF);
        GridBagHelper.addRow2GB(p, ModuleCore.resources.get("autogen.coordinator.runpatterns.StepsPatternEditor.str.4", new String[0]), downLengthTF);

        setLayout(new BorderLayout());
        add(ClientUtils.makeTitleLabel(ModuleCore.resources.get("autogen.coordinator.runpatterns.WeightedAveragePatternEditor.str.0", new String[0])), BorderLayout.NORTH);
        add(p, BorderLayout.CENTER);
    }

    /**
     * this gets called whenever a new RunInfo bean is created
     * 
     * @param ri
     */
    @Override
    public void setRunInfo(RunInfo ri) {
        this.ri = ri;
        // A WeightedAveragePattern already on the run is kept. Otherwise the run gets a clone of
        // the last saved pattern, or a fresh one if there is none or the clone fails.
        if (!(ri.getLoadPattern() instanceof WeightedAveragePattern)) {
            try {
                ri.setLoadPattern((last == null)? new WeightedAveragePattern():last.clone());
            } catch (CloneNotSupportedException e) {
                ri.setLoadPattern(new WeightedAveragePattern());
            }
        }
        
        WeightedAveragePattern lp = (WeightedAveragePattern) ri.getLoadPattern();
        // A pattern with zero instances, zero ramp-up and zero ramp-down gets 10 instances and 60
        // second ramps. Steady-state seconds are not part of this test and keep their value. If
        // any one of the three is nonzero, the pattern is left alone.
        if (lp.getSsInstances() == 0 && lp.getUpSeconds() == 0 && lp.getDownSeconds() == 0) {
            lp.setUpSeconds(60);
            lp.setSsInstances(10);
            lp.setDownSeconds(60);
        }
    }

    /**
     * this gets called when the test is shown on screen
     */
    @Override
    public void display() {
        WeightedAveragePattern lp = (WeightedAveragePattern) ri.getLoadPattern();
        instancesTF.setText(String.valueOf(lp.getSteadStateInstances()));
        upLengthTF.setText(LoadPatternEditor.secondsToString(lp.getUpSeconds()));
        ssLengthTF.setText(LoadPatternEditor.secondsToString(lp.getSsSeconds()));
        downLengthTF.setText(LoadPatternEditor.secondsToString(lp.getDownSeconds()));
    }

    /**
     * This gets called when someone wants to save the test. Return the reason
     * for failure (if any) or null if the input is acceptable
     * @return null or String reason for failure
     */
    @Override
    public String validateEditor() {
        // Instances use this class's stricter check: the text must parse as an int above zero. So
        // "0", "-3" and "12a" are all rejected, and so is an empty field, because required is
        // true.
        if (!numValid(instancesTF.getText(),true))
            return ModuleCore.resources.get("autogen.coordinator.runpatterns.WeightedAveragePatternEditor.str.1", new String[0]);
        
        if (!LoadPatternEditor.numValid(upLengthTF.getText(), true, false))
            return ModuleCore.resources.get("autogen.coordinator.runpatterns.StepsPatternEditor.str.8", new String[0]);
        if (!LoadPatternEditor.numValid(ssLengthTF.getText(), true, false))
            return ModuleCore.resources.get("autogen.coordinator.runpatterns.StepsPatternEditor.str.9", new String[0]);
        if (!LoadPatternEditor.numValid(downLengthTF.getText(), true, false))
            return ModuleCore.resources.get("autogen.coordinator.runpatterns.StepsPatternEditor.str.10", new String[0]);

        // Only the two ramps are capped at MAX_SECONDS_ALLOWED, which is 3 * 60 * 60 = 10800
        // seconds; the steady state may run longer. A 10801 second ramp-down fails, and the
        // message is given the limit formatted by secondsToString.
        int rampUpNum = (int) LoadPatternEditor.getNumSecs(upLengthTF.getText());
        int rampDownNum = (int) LoadPatternEditor.getNumSecs(downLengthTF.getText());
        
        if (rampUpNum > WeightedAveragePattern.MAX_SECONDS_ALLOWED 
                || rampDownNum > WeightedAveragePattern.MAX_SECONDS_ALLOWED)
            return ModuleCore.resources.get("autogen.coordinator.runpatterns.WeightedAveragePatternEditor.str.2", new String[]{ LoadPatternEditor.secondsToString(WeightedAveragePattern.MAX_SECONDS_ALLOWED)});

        return null;
    }

    /**
     * Empty text counts as valid only when the field is not required. No trimming is done, so
     * surrounding spaces make parseInt throw and the value is counted as invalid.
     */
    private boolean numValid(String v, boolean required) {
        try {
            if (v == null || v.length() == 0)
                return !required;
            int val =  Integer.parseInt(v);
            if (val <= 0)
                return false;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Parses the same way as numValid but without the sign check: null, empty or unparsable text
     * yields 0, while negative numbers pass through.
     */
    private int getNum(String v) {
        try {
            if (v == null || v.length() == 0)
                return 0;
            return Integer.parseInt(v);
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * This gets called when the user wants to save this panel's data
     */
    @Override
    public void save() {
        // Nothing is validated here; the parsed values overwrite the pattern in place, and the
        // pattern then becomes the shared last default.
        WeightedAveragePattern lp = (WeightedAveragePattern) ri.getLoadPattern();
        lp.setSsInstances(getNum(instancesTF.getText()));
        lp.setUpSeconds((int) LoadPatternEditor.getNumSecs(upLengthTF.getText()));
        lp.setSsSeconds((int) LoadPatternEditor.getNumSecs(ssLengthTF.getText()));
        lp.setDownSeconds((int) LoadPatternEditor.getNumSecs(downLengthTF.getText()));
        last = lp;
    }
}
