/*
 * Editor controller for the command-line execution step. Beyond icons, help text, title and
 * favourite filters, it keeps the step graph in sync with the step's own routing fields.
 * gatherOtherConnections publishes the timeout target as an on-error link labelled TIMEOUT_NAME,
 * and each exit code as an alternate link labelled RC_NAME_PREFIX followed by the code.
 * secondaryStepReferenceChanged reads those labels back to find which field to update, so both
 * methods must build labels the same way. stepNameChanged repoints any of these fields that name a
 * renamed step.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.FullTypeExplain;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.util.Parameter;
import com.obvelor.util.StrUtil;

import java.util.Collection;

import javax.swing.Icon;

/** An editor controller for the commandline exe node. */

public class CommandLineExecController extends StepDelegateController<CommandLineExecNode>
{
        @NonNls
	public static final String CLASS = "com.obvelor.lisa.utils.CommandLineExecController";
	
	public static final String NAME = ModuleLegacy.resources.get("editor.cmde.title");

	/**
	 * Exact label of the timeout link; a retargeted on-error link is matched against it by
	 * equality.
	 */
	private static final String TIMEOUT_NAME = ModuleCore.resources.get("autogen.utils.CommandLineExecController.str.0");
	/**
	 * Prefix of each exit-code link label; stripping it recovers the exit code key.
	 */
	private static final String RC_NAME_PREFIX = ModuleCore.resources.get("autogen.utils.CommandLineExecController.str.1");

	public Icon getSmallIcon() { return ModuleLegacy.resources.getIcon("icon.tctree.commandexenode"); }

        public Icon getLargeIcon()
        {
                return ModuleLegacy.resources.getIcon("icon.tctree.commandexenode.lg");
        }

        protected CommandLineExecNode createImpl()
        {
                return new CommandLineExecNode();
        }

	public String getHelpString()
	{
		return ModuleLegacy.resources.get("gui.help.editor.nodes.cmde");
	}

	@Override
	public Collection<FullTypeExplain> getFavoriteFilters() {
		return FilterController.otherFavorites;
	}

	public String getEditorName()
	{
		return NAME;
	}
	
	                        public void gatherOtherConnections(Collection<StepConnection> stepConnections)
        {
        	super.gatherOtherConnections(stepConnections);
                // Without a test node, only the links added by the superclass are kept.
                if (getTestNode() == null) return;
                 
                CommandLineExecNode exec = getStep();
                // When there is no step, a null timeout target is still handed to onError.
                String onTimeout = exec == null ? null : exec.getTimeoutNode();
                StepConnection.onError(getName(), onTimeout, TIMEOUT_NAME, this, stepConnections);
                
                if (exec != null) {
                	// Each exit code adds one link; for example, key "2" with value "Cleanup"
                	// gives a link to Cleanup labelled with the prefix plus "2".
                	for (Parameter parameter : exec.getExitCodes()) {
                		String rcs = parameter.getKey();
            			// Exit code values hold step names, so they are linked directly.
            			String targetNode = parameter.getValue();
                		StepConnection.alternate(getName(), targetNode, RC_NAME_PREFIX + rcs, this, stepConnections);
                	}
                }
        }
        
                                        public void secondaryStepReferenceChanged(StepConnection connection, String newTargetStep) {
                super.secondaryStepReferenceChanged(connection, newTargetStep);
                CommandLineExecNode step = getStep();
                if (step == null) return;
                // Only links that start at this step are mapped back onto its fields.
                if (connection.getSourceStep().equals(getName())) {
                	String text = connection.toString();
	                switch (connection.getType()) {
	                
		                case ON_ERROR:
	                		// Other on-error links whose label is not the timeout label are left
	                		// alone.
	                		if (TIMEOUT_NAME.equals(text)) {
			                	step.setTimeoutNode(newTargetStep);
	                		}
	                		break;
                	
		                case ALTERNATE:
		                	if (text.startsWith(RC_NAME_PREFIX)) {
		                		// For example, a label of the prefix plus "2" yields key "2",
		                		// whose exit code entry gets the new target.
		                		String key = text.substring(RC_NAME_PREFIX.length());
		                		step.getExitCodes().getParameter(key).setValue(newTargetStep);
		                	}
		                	break;
	                
		                default:
	                }
				}
        }
        
        @Override
	public void stepNameChanged(String oldName, String newName) {
		super.stepNameChanged(oldName, newName);
		CommandLineExecNode exec = getStep();
		if (exec == null) return;
		// The timeout target passes through safeString before equals is called on it.
		String n = StrUtil.safeString(exec.getTimeoutNode());
		if (n.equals(oldName)) {
			exec.setTimeoutNode(newName);
		}
		for (Parameter exitCode : exec.getExitCodes()) {
        		// Calling equals on oldName lets exit codes with no target be compared as well.
        		if (oldName.equals(exitCode.getValue())) {
        			exitCode.setValue(newName);
        		}
		}
	}
}
