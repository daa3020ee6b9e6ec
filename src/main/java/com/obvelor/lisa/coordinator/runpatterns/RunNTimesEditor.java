/*
 * Swing panel that edits the RunNTimesPattern held by a RunInfo. setRunInfo must run first: it
 * makes sure the run carries such a pattern. display then copies the pattern's instance count,
 * cycle count and maximum run time into three text fields and two radio-button pairs,
 * validateEditor checks the field text, and save writes the parsed values back. In both radio
 * pairs the first button stores 0 in its field and disables it, so 0 stands for "no count" and "no
 * maximum". A static template keeps the last saved pattern, so a run switched to this pattern type
 * starts from a clone of it.
 */
package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.RunDocEditorPanel;
import com.obvelor.util.swing.GridBagHelper;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Editor for the <code>RunNTimesPattern</code> load pattern
 */
public class RunNTimesEditor extends RunDocEditorPanel {
    /**
     * Shared by every editor instance. save sets it and setRunInfo clones it; while it is still
     * null, a new pattern is built instead.
     */
    private static RunNTimesPattern last; // our template for instantiating fresh
										// <code>RunNTimesPattern</code>
										// objects
    private RunInfo ri = null;

    /**
     * Field initializers run before this body, so the text fields and radio buttons already exist
     * when setup lays them out.
     */
    public RunNTimesEditor() {
	setup();
    }

    private JTextField instancesTF = new JTextField(10);
    private JTextField cyclesTF = new JTextField(10);
    private JTextField lengthTF = new JTextField(10);
    private JRadioButton contCB = new JRadioButton(ModuleLegacy.resources.get("editor.runeditor.restartRB"));
    private JRadioButton timesCB = new JRadioButton(ModuleLegacy.resources.get("editor.runeditor.ncyclesRB"));
    private JRadioButton noMaxCB = new JRadioButton(ModuleLegacy.resources.get("editor.runeditor.nomaxRB"));
    private JRadioButton maxSecsCB = new JRadioButton(ModuleLegacy.resources.get("editor.runeditor.maxruntimeRB"));

    /** set up the UI */
    private void setup() {
	setLayout(new GridBagLayout());

	GridBagHelper.addRow2GB(this,
		ModuleCore.resources.get("autogen.coordinator.runpatterns.ImmediateOnOffEditor.str.0"), instancesTF);

	GridBagHelper.addRow2GB(this, ModuleLegacy.resources.get("editor.runeditor.cyclesL"), contCB);
	GridBagHelper.addRow2GB(this, new JLabel("   "), timesCB);

	GridBagHelper.addRow2GB(this, new JLabel("   "), cyclesTF);

	// One listener serves both cycle buttons and reads the selection state after the click, so it
	// does not matter which button fired. Restart mode writes 0, the value display maps back to
	// contCB. Switching back to a fixed count resets the field to 1, dropping whatever count was
	// there before.
	ActionListener cyclesAl = new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		if (contCB.isSelected()) {
		    cyclesTF.setText("0");
		    cyclesTF.setEnabled(false);
		} else {
		    cyclesTF.setText("1");
		    cyclesTF.setEnabled(true);
		}
	    }
	};

	contCB.addActionListener(cyclesAl);
	timesCB.addActionListener(cyclesAl);

	// Grouping makes the two cycle buttons mutually exclusive; without it both could show as
	// selected.
	ButtonGroup bg1 = new ButtonGroup();
	bg1.add(contCB);
	bg1.add(timesCB);

	GridBagHelper.addRow2GB(this, ModuleLegacy.resources.get("editor.runeditor.maxruntimeL"), noMaxCB);
	GridBagHelper.addRow2GB(this, new JLabel("   "), maxSecsCB);
	GridBagHelper.addRow2GB(this, new JLabel("   "), lengthTF);

	// Choosing a maximum clears the field so the user enters a length; choosing no maximum stores
	// 0, which display maps back to noMaxCB.
	ActionListener timesAl = new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		if (noMaxCB.isSelected()) {
		    lengthTF.setText("0");
		    lengthTF.setEnabled(false);
		} else {
		    lengthTF.setText("");
		    lengthTF.setEnabled(true);
		}
	    }
	};

	noMaxCB.addActionListener(timesAl);
	maxSecsCB.addActionListener(timesAl);

	ButtonGroup bg = new ButtonGroup();
	bg.add(noMaxCB);
	bg.add(maxSecsCB);
    }

    @Override
    public void setRunInfo(RunInfo ri) {
	this.ri = ri;
	// An existing RunNTimesPattern is kept as it is; only a pattern of another type is replaced.
	if (!(ri.getLoadPattern() instanceof RunNTimesPattern)) {
	    try {
		ri.setLoadPattern(last == null ? new RunNTimesPattern() : last.clone());
	    } catch (CloneNotSupportedException e) {
		// If the template cannot be cloned, a default pattern is used instead.
		ri.setLoadPattern(new RunNTimesPattern()); // use safe
							// version
	    }
	}

	RunNTimesPattern lp = (RunNTimesPattern) ri.getLoadPattern();
	// A count of 0 is treated as unset and becomes 10, which also covers a pattern that was just
	// created.
	if (lp.getInstances() == 0) {
	    lp.setInstances(10);
	}
    }

    @Override
    public void display() {
	// Depends on setRunInfo having run, since ri starts out null.
	RunNTimesPattern lp = (RunNTimesPattern) ri.getLoadPattern();
	// Calling setSelected from code does not fire ActionEvents, so the listeners above do not run
	// here and the field's enabled state is set by hand below.
	contCB.setSelected(lp.getRunForCycles() == 0);
	timesCB.setSelected(lp.getRunForCycles() != 0);
	noMaxCB.setSelected(lp.getMaxRunTimeSecs() == 0);
	maxSecsCB.setSelected(lp.getMaxRunTimeSecs() != 0);
	instancesTF.setText(String.valueOf(lp.getInstances()));
	cyclesTF.setText(String.valueOf(lp.getRunForCycles()));
	lengthTF.setText(LoadPatternEditor.secondsToString(lp.getMaxRunTimeSecs()));
	if (noMaxCB.isSelected()) {
	    lengthTF.setEnabled(false);
	}
    }

    @Override
    public String validateEditor() {
	// Returns the message for the first field that fails, in the order instances, cycles, length,
	// and null when all three pass.
	if (!LoadPatternEditor.numValid(instancesTF.getText(), true, false))
	    return ModuleLegacy.resources.get("editor.runeditor.needinstances");
	if (!LoadPatternEditor.numValid(cyclesTF.getText(), false, false))
	    return ModuleLegacy.resources.get("editor.runeditor.needcyclesMsg");
	if (!LoadPatternEditor.numValid(lengthTF.getText(), false, false))
	    return ModuleLegacy.resources.get("editor.runeditor.needrunlengthMsg");
	return null;
    }

    @Override
    public void save() {
	RunNTimesPattern lp = (RunNTimesPattern) ri.getLoadPattern();
	// Each field is parsed with getNumSecs to a long and cast to int; save does not repeat the
	// checks that validateEditor makes.
	lp.setInstances((int) LoadPatternEditor.getNumSecs(instancesTF.getText()));
	lp.setRunForCycles((int) LoadPatternEditor.getNumSecs(cyclesTF.getText()));
	lp.setMaxRunTimeSecs((int) LoadPatternEditor.getNumSecs(lengthTF.getText()));

	// Keeps a reference to this run's own pattern, not a copy; setRunInfo clones it for the next
	// run that needs a new one.
	last = lp; // update our template object
    }

    public String getEditorName() {
	return ModuleCore.resources.get("autogen.coordinator.runpatterns.RunNTimesEditor.str.0");
    }
}
