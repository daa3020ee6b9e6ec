/*
 * Edits a companion whose only setting is the "final" parameter, which names one of the test
 * case's steps and is chosen through a `NodeListDropdown`. `setCompanionInfo` loads the
 * companion's parameter list, or creates one from a new companion instance, and preselects the
 * stored step when that step exists. `display` refreshes the step list and selection. Every
 * dropdown action calls `save`, which writes "final", sets the test case's final node and queues a
 * rebuild of the model graph on the event thread. `stepNameChanged` keeps both the stored name and
 * the dropdown in line when a step is renamed.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.model.ModelEditor;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.StartStopNodeCompanion;
import com.obvelor.lisa.test.StepNameChangeListener;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Reuses the `companionController`, `testCaseInfo` and `NAME` fields from `SimpleCompanionEditor`,
 * but uses a single dropdown in place of its parameter panel.
 */
public class StartStopNodeCompanionEditor extends SimpleCompanionEditor implements StepNameChangeListener
{
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.StartStopNodeCompanionEditor";
    private static final Logger log = Logger.getLogger(StartStopNodeCompanionEditor.class);
    private NodeListDropdown finalStep;

    /**
     * Guarded by `finalStep`, so calls from `display`, `setCompanionInfo` or both build the
     * components only once.
     */
    protected void setup()
    {
        if (finalStep == null)
        {
            setLayout(new BorderLayout());
            finalStep = new NodeListDropdown(false, false, false);
            finalStep.setAllowEmpty(false);
            finalStep.setAllowProperty(false);
            finalStep.getComboBox().addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent event)
                {
                    // Every selection change is saved at once, so the chosen step persists without
                    // a separate save.
                    save();
                }
            }
                                                     );
            add(new LisaLabel(ModuleCore.resources.get("autogen.editor.StartStopNodeCompanionEditor.str.0")),
                BorderLayout.WEST);
            add(finalStep, BorderLayout.CENTER);
        }
    }

    /**
     * Called every time the editor is to be displayed.
     */
    @Override
    public void display()
    {
        setup();
        // The step list is reloaded on each display so steps added since the last display are
        // offered.
        finalStep.setList(testCaseInfo.getNodes());
        ParameterList plist = (ParameterList) companionController.getCustomParameters();
        String lastStep = plist.getParameterValue("final");

        // An empty or missing "final" leaves the dropdown's current selection as it is. Otherwise
        // both the combo element and the tracked node name are set to the stored step.
        if (!StrUtil.isEmpty(lastStep))
        {
            finalStep.setCurrElement(lastStep);
            finalStep.setCurrentNodeName(lastStep);
        }
    }

    /**
     * Tests if the editor was filled in correctly.
     *
     * @return error message if there is a problem, null if not
     */
    @Override
    public String isEditorValid()
    {
        if (finalStep != null)
        {
            // Before the dropdown exists, the editor always counts as valid.
            if (!finalStep.isNodeValid()) return ModuleLegacy.resources.get("editor.comp.finalstep.badStep");
        }

        return null;
    }

    @Override
    public void setCompanionInfo(TestCaseInfo tci, CompanionController cc)
    {
        // Sets the same fields as the parent without calling it, because the defaults here come
        // from a `StartStopNodeCompanion` instance.
        companionController = cc;
        testCaseInfo = tci;
        NAME = cc.getTypeName();
        ParameterList pl = (ParameterList) cc.getCustomParameters();

        // With no parameters yet, the companion class is loaded by name and its defaults are
        // taken. On any failure the error is logged and an empty list is used. The list is stored
        // on the controller, so later calls take the other branch.
        if (pl == null)
        {
            try
            {
                Class<?> cls = Environment.getClassLoader().loadClass(cc.getType());
                StartStopNodeCompanion comp = (StartStopNodeCompanion) cls.newInstance();
                pl = comp.getParameters();
            }
            catch (Throwable ex)
            {
                cat.error("Unable to fetch parameters for Companion of type " + cc.getTypeName(), ex);
                pl = new ParameterList();
            }

            cc.setCustomParams(pl);
        }
        else
        {
            Parameter endstep = pl.getParameter("final");
            // A missing "final" leaves `eValue` null, which matches no step name, so `found` stays
            // false.
            String eValue = endstep == null ? null : endstep.getValue();
            boolean found = false;

            for (TestNodeInfo t : tci.getNodes())
            {
                if (t.getName().equals(eValue))
                {
                    found = true;
                    break;
                }
            }

            // A stored step that is not among the test case's nodes leaves the dropdown untouched.
            // For example, "final"="end" with no step named "end" preselects nothing.
            if (!found)
            {
                return;
            }

            // Builds the dropdown here so the stored step can be selected before the first
            // `display`.
            if (finalStep == null)
            {
                setup();
                finalStep.setList(tci.getNodes());
            }

            if (eValue != null)
            {
                finalStep.setCurrElement(eValue);
                finalStep.setCurrentNodeName(eValue);
            }
        }
    }

    /**
     * Save all changes in this editor. Call down to underlying editor but
     * guard against a dropdown that was never set up.
     */
    @Override
    public void save()
    {
        // Nothing is written until the dropdown has been built.
        if (finalStep != null)
        {
            ParameterList plist = (ParameterList) companionController.getCustomParameters();
            Parameter p = plist.getParameter("final");

            if (p == null)
            {
                plist.addParameter(new Parameter("final", finalStep.getCurrElement()));
            }
            else
            {
                p.setValue(finalStep.getCurrentNodeName());
            }

            // The test case's final node is updated along with the companion parameter.
            testCaseInfo.setFinalNode(finalStep.getCurrentNodeName());

            if (LisaFrame.getLisaMainPanel().getCurrentActiveAppPanel() instanceof TestCaseEditor)
            {
                final TestCaseEditor tce = (TestCaseEditor) LisaFrame.getLisaMainPanel().getCurrentActiveAppPanel();
                if (tce != null)
                {
                    // The graph rebuild is queued with `invokeLater` so it runs after the current
                    // event finishes, using the final node just set.
                    SwingUtilities.invokeLater(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ModelEditor me = tce.getModelEditor();
                                if (me != null)
                                {
                                    me.getGraph().rebuild();
                                    me.revalidate();
                                    me.repaint();
                                }
                            }});
                }
            }
        }
    }

    @Override
    public void stepNameChanged(String oldName, String newName)
    {
        if (log.isDebugEnabled()) log.debug("(stepNameChanged) - oldName:" + oldName + " newName:" + newName);

        ParameterList pl = (ParameterList) companionController.getCustomParameters();

        if (pl != null)
        {
            Parameter p = pl.getParameter("final");

            // Only a stored value equal to the old name is rewritten.
            if ((p != null) && p.getValue().equals(oldName))
            {
                p.setValue(newName);
            }
        }

        // Without a dropdown, only the stored parameter needs renaming.
        if (finalStep == null)
        {
            return;
        }

        // The selection is captured before `setList` so it can be restored under its new name
        // after the list is replaced.
        String current = finalStep.getCurrElement();
        finalStep.setList(testCaseInfo.getNodes());

        // For example, if "Step1" was selected and is renamed "Init", "Init" becomes the
        // selection.
        if (!StrUtil.isEmpty(oldName) && oldName.equals(current))
        {
            finalStep.setCurrElement(newName);
        }

        finalStep.refresh();
    }
}
