/*
 * Lets the user pick a distribution pattern type for a run and shows the editor panel for that
 * type below the picker. A combo box lists the known pattern classes. When its selection changes,
 * doTypeChange looks up the paired editor class, creates it through the environment class loader
 * and swaps it into the center of the panel. setRunInfo must come before display, and display must
 * have installed an editor before validateEditor or save, since both just hand off to that editor.
 */
package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.DiscoverCustomClasses;
import com.obvelor.lisa.editor.RunDocEditorPanel;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.ParameterList;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.ParameterListComboBox;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import org.apache.commons.logging.Log;

public class DistPatternEditor extends RunDocEditorPanel {
    /**
     * Uses the same logger as DistributionPattern, so editor load failures are logged under that
     * category.
     */
    static Log cat = DistributionPattern.cat;

    // XXX - kill this hard coding
    private static final ParameterList DIST_PATTERNS = new ParameterList(
            RoundRobinDistribution.class.getName() + "="
                    + RoundRobinDistributionEditor.class.getName() + "&"
                    + PercentDistribution.class.getName() + "="
                    + PercentDistributionEditor.class.getName() + "&"
                    + DCMDistributionPattern.class.getName() + "="
                    + DCMDistributionPatternEditor.class.getName() + "&"
                    + BalanceInstancesDistribution.class.getName() + "="
                    + BalanceInstancesDistributionEditor.class.getName());
    private static ParameterList nameToTypePL = DiscoverCustomClasses
            .classNameTypeName(DIST_PATTERNS.getKeyArray());
    private RunInfo ri;
    private RunDocEditorPanel currentEditor;
    private ParameterListComboBox typeCB;

    public DistPatternEditor() {
        setup();
    }

    private void setup() {
        typeCB = new ParameterListComboBox(nameToTypePL);
        // Every selection change in the combo box swaps in the editor for the newly chosen pattern
        // type.
        typeCB.getComponent().addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                doTypeChange();
            }
        });

        JPanel top = new JPanel(new BorderLayout());
        top.add(ClientUtils.makeTitleLabel(ModuleCore.resources.get("autogen.coordinator.runpatterns.DistPatternEditor.str.0")), BorderLayout.NORTH);
        top.add(new LisaLabel(ModuleCore.resources.get("autogen.coordinator.runpatterns.DistPatternEditor.str.1")), BorderLayout.WEST);
        top.add(typeCB.getComponent(), BorderLayout.CENTER);

        setBorder(Borders.createOuterBox());

        setLayout(new BorderLayout());
        add(top, BorderLayout.NORTH);
    }

    @Override
	public void setRunInfo(RunInfo ri) {
        this.ri = ri;
    }

    @Override
	public void display() {
        // Selects the run's current pattern type first so doTypeChange picks its editor. If that
        // editor is already installed, doTypeChange returns early, so the run info is passed on
        // and the editor redisplayed here afterwards.
        typeCB.setSelectedItem(ri.getDistributionPattern().getClass().getName());
        doTypeChange();
        currentEditor.setRunInfo(ri);
        currentEditor.display();
    }

    private void doTypeChange() {
        String distType = typeCB.getSelectedItem();
        String edTypeClsName = DIST_PATTERNS.getParameterValue(distType);
        // Choosing the same type again keeps the existing editor and any unsaved values in its
        // fields.
        if (currentEditor != null && edTypeClsName.equals(currentEditor.getClass().getName())) {
            return;
        }

        if (currentEditor != null) {
            remove(currentEditor);
        }

        try {
            Class editorCls = Class.forName(edTypeClsName, true,
                    Environment.getClassLoader());
            // Editor classes are created by reflection, so each editor named in DIST_PATTERNS
            // needs an accessible no-argument constructor.
            currentEditor = (RunDocEditorPanel) editorCls.newInstance();
            currentEditor.setRunInfo(ri);
            currentEditor.display();
            add(currentEditor, BorderLayout.CENTER);
              
            //The rde should never be null really but just in case
            if(rde!=null){
            	rde.addComponentsMouseListener(currentEditor);
            }
            SwingMisc.repaintContainer(this);
        } catch (Exception e) {
            // Any failure while loading, creating or showing the editor is logged here and not
            // passed on to the caller.
            cat.error("Problem laoding type editor: " + e.getMessage(), e);
        }
    }

    @Override
	public String validateEditor() {
        return currentEditor.validateEditor();
    }

    @Override
	public void save() {
        currentEditor.save();
    }
}
