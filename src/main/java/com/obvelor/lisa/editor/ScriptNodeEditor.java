/*
 * Edits a single script step as a Swing panel: a dropdown at the top picks the step to go to on
 * error, the script text sits in the centre, and a button at the bottom runs the script. `setup`
 * builds the components lazily on the first `display`, and that run sets `nodeController`, which
 * every other method relies on. `display` loads the step's script and error target into the
 * widgets, and `save` writes them back. The test button validates, saves and then runs the step
 * against the test case's exec, showing the result or error in a dialog and keeping any non-null
 * return value on the controller.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.ScriptExecHandler;
import com.obvelor.lisa.test.ScriptNode;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Allows users to enter in script nodes.
 *
 * @see com.obvelor.lisa.editor.ScriptNodeController
 */
public class ScriptNodeEditor extends CustomEditor
{
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.ScriptNodeEditor";

    /**
     * Static, so one log is shared by every editor instance and named after `CLASS`.
     */
    protected static Log cat = LogFactory.getLog(CLASS);
    
    // Test node controller
    private ScriptNodeController nodeController;
    
    // Current script is edited in here
    private ScriptEditor scriptEditor;
    
    // Test button - execute current script to make sure it works
    private JButton test;
    
    // step to go to when the script fails
    protected NodeListDropdown onError = new NodeListDropdown(false, true);

    /**
     * Must run before `execute`, `save` or `isEditorValid`, since they all use `nodeController` or
     * `scriptEditor`; the cast fails with a `ClassCastException` if the controller's test node is
     * not a `ScriptNodeController`.
     */
    private void setup()
    {
        nodeController = (ScriptNodeController) super.getController().getTestNode();
        
		test = new JButton(ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.9"));
		test.setOpaque(false);
		
		// Swing runs this listener on the event dispatch thread, so `execute` runs the script
		// synchronously there and the UI waits until it returns.
		test.addActionListener(new ActionListener()
		    {
		        @Override
		        public void actionPerformed(ActionEvent e)
		        {
		            execute();
		        }
		    }
		);
		
		JPanel buttons = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));
		
		buttons.add(test);
        
        // The exec bound here is replaced on every `display` through `setTestExec`.
        scriptEditor = new ScriptEditor(nodeController.getTestCaseInfo().getTestExec());
        
        // top panel = onError label/combo box
        JPanel top = new JPanel(new BorderLayout());
        top.setBorder(BorderFactory.createEtchedBorder());
        
        top.add(new LisaLabel(ModuleCore.resources.get("autogen.editor.ScriptNodeEditor.str.0")), BorderLayout.WEST);
        top.add(onError, BorderLayout.CENTER);
        
        JPanel jp = new JPanel(new BorderLayout(0, 0));
        
        jp.add(ClientUtils.makeTitleLabel(ModuleCore.resources.get("autogen.dynexec.ScriptedInteraction.str.3")), BorderLayout.NORTH);
        jp.add(scriptEditor, BorderLayout.CENTER);
        
        setLayout(new BorderLayout());
        add(top, BorderLayout.NORTH);
        add(jp, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    /**
     * Runs in this order: validate, save, run the step, report the result, then keep the return
     * value. An invalid editor stops before anything is saved or run.
     */
    private void execute()
    {
        // make sure test is valid
        String msg = isEditorValid();
        
        if (msg != null) 
        {
            LisaGuiPanel.errorMsg(this, ScriptNodeController.NAME, msg);
            return;
        }
        
        // save
        save();
        
        // The step is read after `save` so it runs with the script and error target just taken
        // from the widgets.
        ScriptNode n = nodeController.getStep();
        Object r = null;
        
        try 
        {
            // Any `Throwable` from the run, including errors, falls through to the error dialog
            // below instead of escaping the button handler.
            r = n._execute(nodeController.getTestCaseInfo().getTestExec());
            
            if (r == null) 
            {
                LisaGuiPanel.infoMsg(this, ScriptNodeController.NAME, ModuleCore.resources.get("autogen.editor.ScriptNodeEditor.str.1"));
            }
            else 
            {
            	// This placeholder is shown if the return value's own `toString` throws, so a
            	// badly behaved result object still produces a dialog.
            	String s = "<exception>";
            	
            	try
            	{
            		s = r.toString();
            	}
            	catch (Throwable t)
            	{
            		// ignore
            	}
            	
                LisaGuiPanel.infoMsg(this,ScriptNodeController.NAME, ModuleCore.resources.get("autogen.editor.ScriptNodeEditor.str.2", s));
            }
        }
        catch (Throwable t)
        {
            LisaGuiPanel.errorMsg(this, ScriptNodeController.NAME, LisaException.exceptionToString(ModuleCore.resources.get("autogen.dynexec.ScriptedInteraction.str.2"), nodeController.getName(), t.getMessage(), t));
        }
        
        // store last return value
        if (r != null)
        {
            // A null return or a thrown exception leaves `r` null, so the controller keeps
            // whatever value it stored from an earlier run.
            nodeController.setRet(r);
        }
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.editor.CustomEditor#display()
     */
    @Override
    public void display()
    {
        if (nodeController == null)
        {
            setup();
        }
        
        ScriptNode n = nodeController.getStep();
        
        if (scriptEditor == null) 
        {
            setup();
        }
        
        scriptEditor.setTestExec(nodeController.getTestCaseInfo().getTestExec());
        scriptEditor.setScript(n.getScript());
        
        // The step list is reloaded on each display so steps added since the last display appear
        // in the error dropdown.
        onError.setList(nodeController.getTestCaseInfo().getNodes());
        
        if (n.getOnError() != null) 
        {
            onError.setCurrElement(n.getOnError());
        }
        else
        {
            // A step with no error target shows "fail" as its selection.
            onError.setCurrElement("fail");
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
        // Only an empty script is rejected; a script of one space has length 1 and passes.
        if (scriptEditor.getScript().length() < 1) 
        {
            return ModuleLegacy.resources.get("editor.script.needScriptMsg");
        }
        
        return null;
    }
    
    @Override
    public void save()
    {
        ScriptNode n = nodeController.getStep();
        
        // The flag reflects only the latest save: saving "a" over "b" sets it true, and saving the
        // same text again sets it back to false.
        if (!n.getScript().equals(scriptEditor.getScript()))
        {
            ScriptExecHandler.setHasChanged(true);
        }
        else
        {
            ScriptExecHandler.setHasChanged(false);
        }
        
        n.setScript(scriptEditor.getScript());
        // The error target is stored as the dropdown's current node name.
        n.setOnError(onError.getCurrentNodeName());
    }
    
    @Override
    public String toString()
    {
        return "ScriptNodeEditor: " + this.nodeController.getStep();
    }
}
