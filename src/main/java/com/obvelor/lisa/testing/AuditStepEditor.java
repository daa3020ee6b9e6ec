/*
 * Edits one audit step in a Swing form: display() copies the step into the controls,
 * isEditorValid() reports the first missing required field, and save() writes the controls back
 * into the step. The form is built lazily by setup() on the first display. Every control is added
 * under a short layout name, and that name is also set as the component's name. When the mode or
 * target type combo changes, actionPerformed calls updateVisibility, which looks up the names to
 * show in VISIBLE_CONTROL and hides every other child.
 */
package com.obvelor.lisa.testing;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.repo.ProjectAssetComboBox;
import com.obvelor.lisa.testing.AuditStep.Mode;
import com.obvelor.lisa.testing.AuditStep.TargetType;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class AuditStepEditor extends CustomEditor implements ActionListener {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.testing.AuditStepEditor";

    private static final Log log = LogFactory.getLog(AuditStepEditor.class.getName());
    
    /**
     * Maps an enum constant's name to the layout names of the controls to show for it; each list
     * holds label/control pairs such as "mL" and "m".
     */
    private static final Map<String, List<String>> VISIBLE_CONTROL = new HashMap<String, List<String>>();

    @NonNls
    private static final List<String> CURRENT_LIST = Arrays.asList(new String[] {"mL", "m", "adL", "ad", "ttL", "tt", "onExL", "onEx"});
    @NonNls
    private static final List<String> TEST_RUN_LIST = Arrays.asList(new String[] {"mL", "m", "adL", "ad", "ttL", "tt", "sL", "s", "tcL", "tc", "sdL", "sd", "toL", "to", "onExL", "onEx"});
    @NonNls
    private static final List<String> VIRTUAL_SERVICE_LIST = Arrays.asList(new String[] {"mL", "m", "adL", "ad", "ttL", "tt", "sL", "s", "vsL", "vs", "toL", "to", "onExL", "onEx"});
    /**
     * Used for every target type when the mode is APPLY_AUDIT, so no target fields appear, only
     * the on-audit-error and on-exception pickers.
     */
    @NonNls
    private static final List<String> APPLY_AUDIT_LIST = Arrays.asList(new String[] {"mL", "m", "onAEL", "onAE", "onExL", "onEx"});
    
    static {
        VISIBLE_CONTROL.put(TargetType.CURRENT.name(), CURRENT_LIST);
        VISIBLE_CONTROL.put(TargetType.TEST_RUN.name(), TEST_RUN_LIST);
        VISIBLE_CONTROL.put(TargetType.VIRTUAL_SERVICE.name(), VIRTUAL_SERVICE_LIST);
        // Mode and TargetType names share one map because updateVisibility keys by the mode name
        // in APPLY_AUDIT and by the target type name in every other mode.
        VISIBLE_CONTROL.put(Mode.APPLY_AUDIT.name(), APPLY_AUDIT_LIST);
    }

    private JComboBox mode;
    private ProjectAssetComboBox auditDocument;
    private JComboBox targetType;
    private JLabel serverNameLabel;
    private JTextField serverName;
    private JTextField testCaseName;
    private JTextField stagingDocName;
    private JTextField vsName;
    private JTextField timeout;
    private NodeListDropdown onAuditErrorStep;
    private NodeListDropdown onExceptionStep;

    public void display() {
        // A null mode combo means the form has not been built yet, so the first display builds it
        // before filling it.
        if(this.mode == null) {
            setup();
        }

        AuditStepController controller = (AuditStepController) getController();
        AuditStep step = controller.getStep();

        this.mode.setSelectedItem(step.getMode());
        this.auditDocument.setSelectedItem(step.getAuditDocumentName());
        // A null target type shows as CURRENT in the combo, and the switch below reads it the
        // same way.
        this.targetType.setSelectedItem(step.getTargetType() == null ? TargetType.CURRENT : step.getTargetType());
        this.serverName.setText(step.getServerName());
        // These three fields are cleared first so values from a previous display do not linger
        // when the switch below fills only some of them.
        this.testCaseName.setText(null);
        this.stagingDocName.setText(null);
        this.vsName.setText(null);

        // Switching on the step's own target type, treating a null target type as CURRENT.
        switch(step.getTargetType() == null ? TargetType.CURRENT : step.getTargetType()) {
            case TEST_RUN:
                String runName = step.getRunName();

                // A run name like "Login [staging]" gives p = 6, so the test case name becomes
                // "Login" and the staging document name becomes "staging"; with no bracket the
                // whole name is the test case name.
                int p = runName.indexOf('[');

                this.testCaseName.setText(p < 0 ? runName : runName.substring(0, p).trim());
                // The end index length() - 1 drops the closing bracket that save() appends.
                this.stagingDocName.setText(p < 0 ? null : runName.substring((p + 1), runName.length() - 1).trim());
                break;
            case VIRTUAL_SERVICE:
                this.vsName.setText(step.getRunName());
                break;
            default:
                break;
        }

        this.timeout.setText(step.getTimeout());
        // Both step pickers offer the nodes of the test case the controller holds.
        this.onAuditErrorStep.setList(controller.getTestCaseInfo().getNodes());
        this.onAuditErrorStep.setCurrElement(StrUtil.safeString(step.getOnAuditErrorStep()));
        this.onExceptionStep.setList(controller.getTestCaseInfo().getNodes());
        this.onExceptionStep.setCurrElement(StrUtil.safeString(step.getOnError()));

        // Called last so the shown controls match the selections just made, even if no combo fired
        // an event.
        updateVisibility();
    }

    private void setup() {
        // The layout places each child by the name string passed to add(), such as "mL" or "onEx".
        setLayout(new ExpressionLayout("AuditStepEditor"));
        setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4));
        this.mode = new JComboBox(Mode.values());
        this.auditDocument = ProjectAssetComboBox.createAuditDocsCB();
        this.targetType = new JComboBox(TargetType.values());
        this.serverNameLabel = new JLabel(ModuleLegacy.resources.get("audit.doc.step.editor.cs.name"), SwingConstants.RIGHT);
        this.serverName = new JTextField(16);
        this.testCaseName = new JTextField(16);
        this.stagingDocName = new JTextField(16);
        this.vsName = new JTextField(16);
        this.timeout = new JTextField(8);
        this.onAuditErrorStep = new NodeListDropdown(false, true, false);
        this.onExceptionStep = new NodeListDropdown(false, true, true);

        Dimension size = this.auditDocument.getPreferredSize();

        // Width is raised to at least 250 pixels and height kept, so a preferred size of 180 x 22
        // becomes 250 x 22.
        this.auditDocument.setPreferredSize(new Dimension(Math.max(size.width, 250), size.height));

        size = this.onExceptionStep.getPreferredSize();

        this.onExceptionStep.setPreferredSize(new Dimension(Math.max(size.width, 250), size.height));

        // Selections are set before the listeners are attached below, so these calls do not
        // trigger updateVisibility on a half-built form.
        this.mode.setSelectedIndex(0);
        this.targetType.setSelectedIndex(0);

        add("mL", new JLabel(ModuleLegacy.resources.get("audit.doc.step.editor.mode"), SwingConstants.RIGHT));
        add("m", this.mode);
        add("adL", new JLabel(ModuleLegacy.resources.get("audit.doc.step.editor.audit.doc"), SwingConstants.RIGHT));
        add("ad", this.auditDocument);
        add("ttL", new JLabel(ModuleLegacy.resources.get("audit.doc.step.editor.target.type"), SwingConstants.RIGHT));
        add("tt", this.targetType);
        // This label is kept in a field because updateVisibility changes its text between the
        // coordinator-server and VSE-server wording.
        add("sL", this.serverNameLabel);
        add("s", this.serverName);
        add("tcL", new JLabel(ModuleLegacy.resources.get("audit.doc.step.editor.tc.name"), SwingConstants.RIGHT));
        add("tc", this.testCaseName);
        add("sdL", new JLabel(ModuleLegacy.resources.get("audit.doc.step.editor.sd.name"), SwingConstants.RIGHT));
        add("sd", this.stagingDocName);
        add("vsL", new JLabel(ModuleLegacy.resources.get("audit.doc.step.editor.vs.name"), SwingConstants.RIGHT));
        add("vs", this.vsName);
        add("toL", new JLabel(ModuleLegacy.resources.get("audit.doc.step.editor.timeout"), SwingConstants.RIGHT));
        add("to", this.timeout);
        add("onAEL", new JLabel(ModuleLegacy.resources.get("audit.doc.step.editor.on.ae"), SwingConstants.RIGHT));
        add("onAE", this.onAuditErrorStep);
        add("onExL", new JLabel(ModuleLegacy.resources.get("audit.doc.step.editor.on.ex"), SwingConstants.RIGHT));
        add("onEx", this.onExceptionStep);

        // Listeners are attached only after every control is added, so updateVisibility always
        // finds the full set of children.
        this.mode.addActionListener(this);
        this.targetType.addActionListener(this);
    }

    /**
     * Names each control by its layout name, which updateVisibility matches.
     */
    public Component add(String name, Component comp) {
        // The name must equal the layout name, since updateVisibility decides visibility by
        // matching getName() against the lists.
        comp.setName(name);
        return super.add(name, comp);
    }

    private void updateVisibility() {
        Mode mode = (Mode) this.mode.getSelectedItem();
        TargetType targetType = (TargetType) this.targetType.getSelectedItem();
        // For example, START_MONITORING with VIRTUAL_SERVICE uses the key "VIRTUAL_SERVICE", while
        // APPLY_AUDIT uses "APPLY_AUDIT" whatever target type is selected.
        String key = mode == Mode.APPLY_AUDIT ? mode.name() : targetType.name();
        List<String> showThese = VISIBLE_CONTROL.get(key);

        // The label is relabelled only when monitoring a test run or virtual service; for CURRENT
        // it keeps its text and is hidden anyway.
        if(mode == Mode.START_MONITORING) {
            switch(targetType) {
                case TEST_RUN:
                    this.serverNameLabel.setText(ModuleLegacy.resources.get("audit.doc.step.editor.cs.name"));
                    break;
                case VIRTUAL_SERVICE:
                    this.serverNameLabel.setText(ModuleLegacy.resources.get("audit.doc.step.editor.vse.name"));
                    break;
                default:
                    break;
            }
        }

        // Every child is checked, labels included, and a child whose name is not in the chosen
        // list is hidden.
        for(int loop=0; loop < getComponentCount(); loop++) {
            Component child = getComponent(loop);

            child.setVisible(showThese.contains(child.getName()));
        }

        // Revalidation makes the layout recompute positions after the visibility changes, and the
        // repaint redraws the result.
        revalidate();
        repaint();
    }
    
    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        
        if((source == this.mode) || (source == this.targetType)) {
            updateVisibility();
        }
    }
    
    /**
     * Returns the message for the first missing field, checked in order: audit document, then the
     * target's server and name fields, or the on-audit-error step in APPLY_AUDIT; it returns null
     * when nothing is missing.
     */
    public String isEditorValid() {
        Mode mode = (Mode) this.mode.getSelectedItem();
        TargetType targetType = (TargetType) this.targetType.getSelectedItem();

        switch(mode) {
            case START_MONITORING:
                if(StrUtil.isEmpty(this.auditDocument.getSelectedAsset())) {
                    return ModuleLegacy.resources.get("audit.doc.step.editor.missing.audit.doc");
                }

                switch(targetType) {
                    case TEST_RUN:
                        if(StrUtil.isEmpty(this.serverName.getText())) {
                            return ModuleLegacy.resources.get("audit.doc.step.editor.missing.coord.server");
                        }

                        if(StrUtil.isEmpty(this.testCaseName.getText())) {
                            return ModuleLegacy.resources.get("audit.doc.step.editor.missing.tc.name");
                        }

                        if(StrUtil.isEmpty(this.stagingDocName.getText())) {
                            return ModuleLegacy.resources.get("audit.doc.step.editor.missing.sd.name");
                        }

                        break;
                    case VIRTUAL_SERVICE:
                        if(StrUtil.isEmpty(this.serverName.getText())) {
                            return ModuleLegacy.resources.get("audit.doc.step.editor.missing.vse.server");
                        }

                        if(StrUtil.isEmpty(this.vsName.getText())) {
                            return ModuleLegacy.resources.get("audit.doc.step.editor.missing.vs.name");
                        }

                        break;
                    default:
                        // DO NOTHING
                        break;
                }

                break;
            case APPLY_AUDIT:
                if(StrUtil.isEmpty(this.onAuditErrorStep.getCurrentNodeName())) {
                    return ModuleLegacy.resources.get("audit.doc.step.editor.missing.on.ae");
                }

                break;
            default:
                // DO NOTHING
                break;
        }
        
        // The on-exception step is required in every mode, so this check runs after the
        // mode-specific ones.
        if(StrUtil.isEmpty(this.onExceptionStep.getCurrentNodeName())) {
            return ModuleLegacy.resources.get("audit.doc.step.editor.missing.on.ex");
        }
        
        return null;
    }

    /**
     * Each mode writes its own fields and resets fields that do not apply to null; the
     * on-exception step is stored on every path.
     */
    public void save() {
        AuditStepController controller = (AuditStepController) getController();
        AuditStep step = controller.getStep();
        Mode mode = (Mode) this.mode.getSelectedItem();
        final TargetType targetType = (TargetType) this.targetType.getSelectedItem();

        step.setMode(mode);

        switch(mode) {
            case START_MONITORING:
                step.setAuditDocumentName(this.auditDocument.getSelectedAsset());
                step.setTargetType(targetType);

                switch(targetType) {
                    case TEST_RUN:
                        step.setServerName(this.serverName.getText().trim());
                        // Stores the run name as "testCase [stagingDoc]", for example "Login
                        // [staging]", the form display() splits back into two fields.
                        step.setRunName(this.testCaseName.getText().trim() + " [" + this.stagingDocName.getText().trim() + "]");
                        step.setTimeout(this.timeout.getText().trim());
                        step.setOnError(this.onExceptionStep.getCurrentNodeName());
                        // Returns early because the on-exception step was already stored for this
                        // target type.
                        return;
                    case VIRTUAL_SERVICE:
                        step.setServerName(this.serverName.getText().trim());
                        step.setRunName(this.vsName.getText().trim());
                        step.setTimeout(this.timeout.getText().trim());
                        step.setOnError(this.onExceptionStep.getCurrentNodeName());
                        return;
                    case CURRENT:
                        // A CURRENT target needs no server, run name or timeout, so any earlier
                        // values are cleared.
                        step.setServerName(null);
                        step.setRunName(null);
                        step.setTimeout(null);
                        step.setOnError(this.onExceptionStep.getCurrentNodeName());
                        return;
                    default:
                        // DO NOTHING
                        break;
                }

                break;
            case APPLY_AUDIT:
                // APPLY_AUDIT clears the monitoring fields but leaves the stored target type as it
                // was.
                step.setAuditDocumentName(null);
                step.setServerName(null);
                step.setRunName(null);
                step.setTimeout(null);
                step.setOnAuditErrorStep(this.onAuditErrorStep.getCurrentNodeName());
                break;
            default:
                // DO NOTHING
                break;
        }

        // Reached by APPLY_AUDIT, by modes without a branch, and by a target type with no case
        // above.
        step.setOnError(this.onExceptionStep.getCurrentNodeName());
    }
}
