/*
 * Edits a parameter's value as a script in a ScriptEditor tied to the test exec of the node's test
 * case. setParameter creates a new ScriptEditor each time, so it must run before display or the
 * component getters. display binds the current exec and loads the value, and save copies the
 * script text back into the parameter.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.swing.AbstractParameterCustomEditor;
import com.obvelor.util.Parameter;
import com.obvelor.util.swing.Style;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.Component;

import javax.swing.JLabel;

public class CEScriptEditor extends AbstractParameterCustomEditor {
	//
	// Instance vars
	//

	private TestNodeInfo n;
	/**
	 * A new ScriptEditor is made on every setParameter call. The center component therefore
	 * changes with each new parameter.
	 */
	private ScriptEditor se;
	private Parameter p;

	//
	// Constructor
	//

	public CEScriptEditor(TestNodeInfo n) {
		this.n = n;
	}

	public void setParameter(Parameter parameter) {
		p = parameter;
		se = new ScriptEditor(n.getTestCaseInfo().getTestExec());
	}

	//
	// API
	//

	public Component getLeftComponent(Style s) {
		return new LisaLabel(p.getName());
	}

	/*****************************************************************************
	 * Return the field to edit
	 ****************************************************************************/
	public Component getCenterComponent(Style s) {
		return se;
	}

	/*****************************************************************************
	 * Nothing to the right.
	 ****************************************************************************/
	public Component getRightComponent(Style s) {
		return null;
	}

	/*****************************************************************************
	 * Set the comp to display the current value
	 ****************************************************************************/
	public void display() {
		// The exec is fetched again at display time, so the editor uses whatever exec the test
		// case holds when it is shown rather than the one it was built with.
		se.setTestExec(n.getTestCaseInfo().getTestExec());
		se.setScript(p.getValue());
	}

	/**
	 * Performs no validation, so any script text is accepted.
	 */
	public String validate() {
		return null;
	}

	/*****************************************************************************
	 * Set the parameter with its new contents
	 ****************************************************************************/
	public void save() {
		p.setValue(se.getScript());
	}
	
}
