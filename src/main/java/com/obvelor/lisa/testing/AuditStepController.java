package com.obvelor.lisa.testing;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.util.StrUtil;

import java.util.Collection;

import javax.swing.Icon;

/**
 * The controller for an audit step
 */
public final class AuditStepController extends StepDelegateController<AuditStep> {
    
    @NonNls
    public final static String CLASS = "com.obvelor.lisa.testing.AuditStepController";
    
    @NonNls
    private static final String EDITOR_NAME = "AuditStepEditor";

    /** title of the connection followed when the audit fails */
    private static final String AUDIT_ERROR_TITLE = ModuleCore.resources.get("autogen.testing.AuditStepController.str.1");

    /**
     * Gets the icon to use for this controller
     * 
     * @return the icon to use for this controller
     */
    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.audit-editor");
    }

    /**
     * Gets the icon to use for this controller
     * 
     * @return the icon to use for this controller
     */
    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.audit-editor.lg");
    }

    /**
     * Gets the editor's name
     * 
     * @return the editor's name
     */
    public String getEditorName() {
        return EDITOR_NAME;
    }

    /**
     * Gets the help text for this step
     */
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.nodes.auditstep");
    }

    /**
     * Creates the implementation step
     * 
     * @return the AuditStep
     */
    protected AuditStep createImpl() {
        // Think time is zeroed so the audit step adds no delay between monitoring and applying.
        setThinkTime(0, 0);
        return new AuditStep();
    }

    /**
     * Gathers the alternate connections
     * 
     * @param conns
     *        where to put them
     */
    public void gatherOtherConnections(Collection<StepConnection> conns) {
        super.gatherOtherConnections(conns);

        AuditStep step = getStep();
        // A step that is not yet created still produces the alternate connection, but with a null
        // target.
        String target = step == null ? null : step.getOnAuditErrorStep();

        StepConnection.alternate(getName(), target, AUDIT_ERROR_TITLE, this, conns);
    }

    /**
     * A secondary reference changed
     * 
     * @param conn
     *        the connection that changed
     * @param newTargetStep
     *        the new name of the target step
     */
    public void secondaryStepReferenceChanged(StepConnection conn, String newTargetStep) {
        super.secondaryStepReferenceChanged(conn, newTargetStep);

        AuditStep step = getStep();
        // Only the alternate connection whose title matches the audit-error title, and which
        // leaves this step, updates onAuditErrorStep; other connections are left to the
        // superclass.
        if (step != null && conn.getSourceStep().equals(getName()) &&
            conn.getType() == StepConnectionType.ALTERNATE && AUDIT_ERROR_TITLE.equals(conn.toString())) {
            step.setOnAuditErrorStep(newTargetStep);
        }
    }

    /**
     * A rename of a step
     * 
     * @param oldName
     *        the step's old name
     * @param newName
     *        the step's new name
     */
    public void stepNameChanged(String oldName, String newName) {
        super.stepNameChanged(oldName, newName);

        AuditStep step = getStep();
        // safeString makes a null target compare as a string instead of throwing when a step is
        // renamed.
        if (step != null && StrUtil.safeString(step.getOnAuditErrorStep()).equals(oldName)) {
            step.setOnAuditErrorStep(newName);
        }
    }

    /**
     * Adds the properties this step references: {@link AuditStep#AUDITOR_PROPERTY}.
     * 
     * @param propsSet
     *        The Collection to add to
     */
    public void subFillPropsReferenced(Collection<String> propsSet) {
        super.subFillPropsReferenced(propsSet);
        // The auditor property is listed as both read and set, because the same step type both
        // creates it in one mode and consumes it in the other.
        propsSet.add(AuditStep.AUDITOR_PROPERTY);
    }

    /**
     * Adds the properties this step sets: {@link AuditStep#AUDITOR_PROPERTY}.
     * 
     * @param propsSet
     *        The Collection to add to
     */
    public void subFillPropsSet(Collection<String> propsSet) {
        super.subFillPropsSet(propsSet);
        propsSet.add(AuditStep.AUDITOR_PROPERTY);
    }
}
