/*
 * Builds a Swing panel that edits the basic settings of a RunInfo: name, think scale, a
 * PFEnableSelection combo, pacing transactions and pacing time, with a load pattern editor and a
 * distribution pattern editor side by side below. setRunInfo and setRunDocEditor pass the same
 * model and parent on to both pattern editors, so all three panels work on one RunInfo. display
 * copies the model into the controls and then has each child display. validateEditor checks this
 * panel's fields before delegating to the children. save writes this panel's fields through
 * updateModel and then saves each child.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.coordinator.runpatterns.DistPatternEditor;
import com.obvelor.lisa.coordinator.runpatterns.LoadPatternEditor;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.model.PFEnableSelection;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.OnceShowingCallback;
import com.obvelor.util.swing.controls.ITKOTextField;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * Code which represents the basic run information panel on run doc editors.
 */
public class RunDocBaseInfoEditor extends RunDocEditorPanel {
    /**
     * Stays null until setRunInfo is called; display and updateModel dereference it, so setRunInfo
     * must come first.
     */
    private RunInfo ri = null;
    private JTextField nameTF;
    private ThinkScaleEditor thinkScale;
    private JComboBox<PFEnableSelection> doLisaIntKit;
    private JTextField paceTransactionsTF;
    private JTextField paceTimeInSecsTF;
    private LoadPatternEditor lpe;
    private DistPatternEditor dis;

    public RunDocBaseInfoEditor() {
        setup();
    }

    private void setup() {
        nameTF = new ITKOTextField(40);
        thinkScale = new ThinkScaleEditor();
        // Editable combo, so getSelectedItem may not be one of the enum values; the cast in
        // updateModel assumes it is.
        doLisaIntKit = new JComboBox<PFEnableSelection>(PFEnableSelection.values());
        doLisaIntKit.setEditable(true);
        doLisaIntKit.setToolTipText(ModuleCore.resources.get("autogen.editor.RunDocBaseInfoEditor.str.0"));
        GridPanel tl = new GridPanel();
        tl.add(ModuleLegacy.resources.get("editor.runeditor.nameL"), nameTF);
        JPanel thinker = new JPanel(new BorderLayout());
        thinker.add(new LisaLabel(ModuleCore.resources.get("autogen.editor.RunDocBaseInfoEditor.str.1")), BorderLayout.WEST);
        thinker.add(thinkScale, BorderLayout.CENTER);
        JPanel lik = new JPanel(new BorderLayout());
        lik.add(new LisaLabel(ModuleCore.resources.get("autogen.editor.RunDocBaseInfoEditor.str.2")), BorderLayout.WEST);
        lik.add(doLisaIntKit, BorderLayout.CENTER);
        JPanel r2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
        r2.add(thinker, new JPanel());
        r2.add(lik);
        tl.add(r2);

        JPanel top = new JPanel(new BorderLayout());
        top.add(ClientUtils.makeTitleLabel(ModuleLegacy.resources.get("editor.runeditor.title")), BorderLayout.NORTH);
        top.add(tl.getPanel(), BorderLayout.CENTER);

        GridPanel pacegp = new GridPanel();
        pacegp.add(ModuleCore.resources.get("autogen.editor.RunDocBaseInfoEditor.str.3"), (paceTransactionsTF = new JTextField(ClientUtils.FW_SMALL)));
        pacegp.add(ModuleCore.resources.get("autogen.editor.RunDocBaseInfoEditor.str.4"), (paceTimeInSecsTF = new JTextField(ClientUtils.FW_SMALL)));
        JPanel pace = new JPanel(new BorderLayout());
        pace.add(ClientUtils.makeTitleLabel(ModuleCore.resources.get("autogen.editor.RunDocBaseInfoEditor.str.5")), BorderLayout.NORTH);
        pace.add(pacegp.getPanel(), BorderLayout.CENTER);

        lpe = new LoadPatternEditor();
        dis = new DistPatternEditor();

        final JSplitPane center = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, lpe, dis);
        // Sets the divider to half the width only once the panel is first showing, because a
        // proportional divider location has no effect before the split pane is on screen and
        // sized.
        OnceShowingCallback.addOnceShowingCallback(this, new GenericEventSink.Listener() {
            public void eventReceipt(Object event) {
                center.setDividerLocation(0.5);
            }
        });

        JPanel topHolder = new JPanel(new BorderLayout());
        topHolder.add(top, BorderLayout.CENTER);
        topHolder.add(pace, BorderLayout.EAST);

        setLayout(new BorderLayout());
        add(topHolder, BorderLayout.NORTH);
        add(center, BorderLayout.CENTER);
    }

    /**
     * Attach to the specified run info
     */
    public void setRunInfo(RunInfo ri) {
        // The same instance goes to both pattern editors, so their save calls write into the model
        // this panel edits.
        this.ri = ri;
        lpe.setRunInfo(ri);
        dis.setRunInfo(ri);
    }

    /**
     * Connect to the editor parent
     */
    public void setRunDocEditor(RunDocEditor rde) {
        super.setRunDocEditor(rde);
        lpe.setRunDocEditor(rde);
        dis.setRunDocEditor(rde);
    }

    /**
     * Display the model
     */
    public void display() {
        nameTF.setText(ri.getRunName());
        // The stored pace time is formatted with the pattern editor's seconds formatter;
        // validateEditor and updateModel parse it back with getNumSecs.
        paceTimeInSecsTF.setText(LoadPatternEditor.secondsToString(ri.getPaceTimeInSecs()));
        paceTransactionsTF.setText("" + ri.getPaceTransactions());
        thinkScale.setThinkScale(ri.getThinking());
        // The stored string is upper-cased and matched against the enum constant names;
        // Enum.valueOf throws IllegalArgumentException if nothing matches.
        doLisaIntKit.setSelectedItem(PFEnableSelection.valueOf(ri.getPathfinderVersionExp().toUpperCase())); 
        lpe.display();
        dis.display();
    }

    /** 
     * Make sure the editor is valid
     */
    public String validateEditor() {
        if (nameTF.getText().length() == 0) {
            return ModuleLegacy.resources.get("editor.runeditor.neednameMsg");
        }
        if (!LoadPatternEditor.numValid(paceTransactionsTF.getText(), false, false)) {
            return ModuleCore.resources.get("autogen.editor.RunDocBaseInfoEditor.str.6");
        }
        if (!LoadPatternEditor.numValid(paceTimeInSecsTF.getText(), false, false)) {
            return ModuleCore.resources.get("autogen.editor.RunDocBaseInfoEditor.str.7");
        }
        // Both fields are parsed only after numValid has accepted each of them.
        long txns = LoadPatternEditor.getNumSecs(paceTransactionsTF.getText());
        long time = LoadPatternEditor.getNumSecs(paceTimeInSecsTF.getText());
        // tansactions and time must be either zero or non zero, don't mix
        if ((txns != 0 && time == 0) || (txns == 0 && time != 0)) {
            return ModuleCore.resources.get("autogen.editor.RunDocBaseInfoEditor.str.8");
        }

        Object selectedItem = doLisaIntKit.getSelectedItem();
        // Rejects free text typed into the combo and any constant whose string form is empty; this
        // check is what keeps the cast in updateModel from failing.
        if (!(selectedItem instanceof PFEnableSelection) || StrUtil.isEmpty(StrUtil.safeString(selectedItem.toString()))) {
            return ModuleCore.resources.get("autogen.editor.RunDocBaseInfoEditor.str.9");
        }
        
        // The first failing check wins and its message is returned; null from every check means
        // the panel is valid.
        String msg = lpe.validateEditor();
        if (msg != null) {
            return msg;
        }
        msg = dis.validateEditor();
        if (msg != null) {
            return msg;
        }
        return null;
    }

    /**
     * Save the model
     */
    public void save() {
        // This panel's fields are written to the shared RunInfo before the children save their
        // parts of the same model.
        updateModel();
        lpe.save();
        dis.save();
    }

    /**
     * Save the ui into the model
     */
    public void updateModel() {
        ri.setRunName(nameTF.getText());
        ri.setThinking(thinkScale.getThinkScale());
        PFEnableSelection selectedItem = (PFEnableSelection) doLisaIntKit.getSelectedItem();
        // Stores the string form of getValue() rather than the constant name; display reads it
        // back with valueOf on the upper-cased string, so that form must upper-case to a constant
        // name.
        ri.setPathfinderVersionExp(StrUtil.safeString(selectedItem.getValue().toString()));
        // The parsed long is narrowed to int, so values outside int range do not survive the cast.
        ri.setPaceTimeInSecs((int) LoadPatternEditor.getNumSecs(paceTimeInSecsTF.getText()));
        ri.setPaceTransactions((int) LoadPatternEditor.getNumSecs(paceTransactionsTF.getText()));
    }

    /**
     * Name of the editor
     */
    public String getEditorName() {
        return nameTF.getText();
    }

}
