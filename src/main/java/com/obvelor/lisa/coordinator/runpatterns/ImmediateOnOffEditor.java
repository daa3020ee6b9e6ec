/*
 * Swing form for editing an ImmediateOnOff load pattern: an instance count, plus a choice between
 * no run limit and a set run length. setRunInfo makes sure the run holds an ImmediateOnOff
 * pattern, display copies its values into the fields, validateEditor checks the text, and save
 * writes the values back. The last saved pattern is kept in a static field shared by all editors.
 * It becomes the template when a run with another pattern type is switched to this one.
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

public class ImmediateOnOffEditor extends RunDocEditorPanel {
    /**
     * Shared by every editor instance. save sets it, and setRunInfo clones it so the run gets its
     * own copy instead of the saved object.
     */
    private static ImmediateOnOff last;
    private RunInfo ri=null;

    public ImmediateOnOffEditor() {
        setup();
    }

    /**
     * Field initializers run before the constructor body, so these controls already exist when
     * setup uses them.
     */
    private JTextField instancesTF = new JTextField(10);
    private JTextField lengthTF = new JTextField(10);
    private JRadioButton noMaxCB = new JRadioButton(ModuleLegacy.resources
            .get("editor.runeditor.nomaxRB"));
    private JRadioButton maxSecsCB = new JRadioButton(ModuleLegacy.resources
            .get("editor.runeditor.maxruntimeRB"));

    private void setup() {
    	
        // Choosing no maximum sets the length to 0 and disables the field. Choosing a maximum
        // clears the field and enables it for input.
        ActionListener timesAl = new java.awt.event.ActionListener() {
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

        setLayout(new GridBagLayout());
        GridBagHelper.addRow2GB(this, ModuleCore.resources.get("autogen.coordinator.runpatterns.ImmediateOnOffEditor.str.0"), instancesTF);
        GridBagHelper.addRow2GB(this, new JLabel("    "));
        GridBagHelper.addRow2GB(this, ModuleLegacy.resources.get("editor.runeditor.maxruntimeL"), noMaxCB);
        GridBagHelper.addRow2GB(this, new JLabel("   "), maxSecsCB);
        GridBagHelper.addRow2GB(this, new JLabel("   "), lengthTF);
        noMaxCB.addActionListener(timesAl);
        maxSecsCB.addActionListener(timesAl);
        // The group lets only one of the two run-length choices be selected at a time.
        ButtonGroup bg = new ButtonGroup();
        bg.add(noMaxCB);
        bg.add(maxSecsCB);

    }

    public void setRunInfo(RunInfo ri) {
        this.ri = ri;
        // Only a run whose pattern is of another type gets a replacement; an existing
        // ImmediateOnOff keeps its values.
        if (! (ri.getLoadPattern() instanceof ImmediateOnOff)){
            try{
                ri.setLoadPattern(last==null? new ImmediateOnOff() : last.clone());
            }catch (CloneNotSupportedException e){
                ri.setLoadPattern(new ImmediateOnOff());
            }
        }
        ImmediateOnOff lp=(ImmediateOnOff)ri.getLoadPattern();
        // A zero instance count, as on a fresh pattern, is replaced with 10 as a starting value.
        if (lp.getInstances()==0)
            lp.setInstances(10);
    }

    public void display() {
        ImmediateOnOff lp = (ImmediateOnOff)ri.getLoadPattern();
        instancesTF.setText(String.valueOf ( lp.getInstances() ));
        // A run time of 0 selects the no-maximum choice; any other value selects the maximum
        // choice.
        noMaxCB.setSelected(lp.getRunTimeSecs() == 0);
        maxSecsCB.setSelected(lp.getRunTimeSecs() != 0);
        lengthTF.setText(LoadPatternEditor.secondsToString(lp.getRunTimeSecs()));
        if (noMaxCB.isSelected())
            lengthTF.setEnabled(false);
    }

    /**
     * Returns null when both fields pass. Otherwise it returns the message for the first field
     * that fails, checking instances before length.
     */
    public String validateEditor() {
        if (!LoadPatternEditor.numValid(instancesTF.getText(), true, false)) {
            return ModuleLegacy.resources.get("editor.runeditor.needinstances");
        }

        if (!LoadPatternEditor.numValid(lengthTF.getText(), false, false)) {
            return ModuleLegacy.resources.get("editor.runeditor.needrunlengthMsg");
        }

        return null;
    }

    public void save() {
        ImmediateOnOff lp = (ImmediateOnOff)ri.getLoadPattern();
        // Both fields are parsed through getNumSecs and narrowed to int. The saved pattern then
        // becomes the template for later type switches.
        lp.setInstances((int)LoadPatternEditor.getNumSecs(instancesTF.getText()));
        lp.setRunTimeSecs((int)LoadPatternEditor.getNumSecs(lengthTF.getText()));
        last=lp;
    }

    public String getEditorName() {
        return ModuleCore.resources.get("autogen.coordinator.runpatterns.ImmediateOnOffEditor.str.1");
    }
}
