/*
 * Shows a test case's state variables in a read-only sortable table and offers to rewrite entries
 * of a separate parameters table as references to those variables. modifyUrlTermByPatterns does
 * the matching and turns a matched key or value into "{{name}}". apply handles one selected pair
 * of rows, while applyAll tries every parameter against every state variable. Each change is
 * confirmed by a yes/no prompt before the parameter is changed in place. The state list is shared
 * by the table model pm and applyAll and stays empty until setNodeInfo loads the test case's
 * variables; buttons are built in setup only when a parameters panel is passed in, otherwise the
 * caller builds them with the public make methods.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.ParametersJTablePanel;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.ParametersTableModel;
import com.obvelor.util.swing.NonHTMLTableCellRenderer;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.smardec.asc.table.SortedTableModel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.TableCellEditor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ApplyStatePanel extends JPanel {
protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.ApplyStatePanel");  

	ParametersJTablePanel params;
	ITKOJTable stateTable;
	JPanel buttonsPanel;
	TestCaseInfo tc = null;
	TestNodeInfo node = null;
	/**
	 * state and pm must refer to the same list: apply reads terms through pm while applyAll walks
	 * state directly.
	 */
	ParameterList state = new ParameterList();
	ParametersTableModel pm = new ParametersTableModel(state);
	
	/** 
	 * A special one so the editor can create one of these
	 * and use setNodeInfo and call the button panel later
	 */
	public ApplyStatePanel() {
		// With no parameters panel no button panel is built, so getButtonsPanel returns null for
		// this form.
		params = null;
		setup();
	}
	
	public ApplyStatePanel(ParametersJTablePanel params) {
		this.params = params;
		setup();
	}
	
	/** this is just one extra step to set it up */
	public void setNodeInfo(TestCaseInfo tc, TestNodeInfo node) {
		if(cat.isDebugEnabled()) cat.debug("setNodeInfo() called, step = " + node.name);
		this.tc = tc;
		this.node = node;
		// Replaces the shared list and points the model at the new one, keeping both views of
		// state in step.
		state = tc.getAllStateVariables();
		pm.setParameters(state);
	}
	
	private void setup() {
		JPanel tp = ClientUtils.getTitlePanel(ModuleLegacy.resources.get("editor.apstate.allstateL") );
		setLayout(new BorderLayout());
		add(tp, BorderLayout.NORTH);
		// The state table is only for picking a row; the sorted wrapper means view rows can differ
		// from model rows.
		pm.setEditable(false);
		stateTable = new ITKOJTable(new SortedTableModel(pm));
		NonHTMLTableCellRenderer.installInTable(stateTable);
		StripedTableCellRenderer.installInTable(stateTable);
		JScrollPane jsp = new JScrollPane(stateTable);
		add(jsp, BorderLayout.CENTER);
		if (params != null) {
			buttonsPanel = makeApplyButtonPanel(params);
			add(buttonsPanel, BorderLayout.SOUTH);
		}		
	}
	
	public JPanel getButtonsPanel(){
		return buttonsPanel;
	}
	
	private JPanel makeApplyButtonPanel(final ParametersJTablePanel params) {
		JPanel buttons = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));
		JButton apply = makeApplyButton(params);
		JButton all   = makeAutoApplyButton(params);
		buttons.add(apply);
		buttons.add(all);
		return buttons;
	}

	public JButton makeApplyButton(final ParametersJTablePanel params) {
		return ButtonManager.makeIconButton( 
				ModuleLegacy.resources.get("editor.apstate.applyhelp"), 
				ModuleLegacy.resources.getIcon("icon.merge-right"), 
				null, new ActionListener() {
				public void actionPerformed(ActionEvent e) {	apply(params); }
			} 
		);		
	}

	public JButton makeAutoApplyButton(final ParametersJTablePanel params) {
		return ButtonManager.makeIconButton( 
				ModuleLegacy.resources.get("editor.apstate.autoapply"), 
				ModuleLegacy.resources.getIcon("icon.multi-merge-left"), 
				null, new ActionListener() {
				public void actionPerformed(ActionEvent e) {	applyAll(params); }
			}
		);		
	}

	
	/** 
	 * apply the particular properties that are currently selected to the url path selected... 
	 */
	private void apply(ParametersJTablePanel params) {
		int paramsRow = params.getTable().getSelectedRow();
		int stateRow  = stateTable.getSelectedRow();
		// Both a parameter row and a state row must be selected. The selected state row is mapped
		// from the sorted view back to the model.
		if (paramsRow == -1 || stateRow == -1) {
			LisaGuiPanel.errorMsg(this, ModuleLegacy.resources.get("editor.apstate.titleMsg"), 
					ModuleLegacy.resources.get("editor.apstate.mustselect"));
			return;
		}

		// commit any pending edit before changing the selected term
		TableCellEditor tce = params.getTable().getCellEditor();
		if (tce != null) tce.stopCellEditing();
		
		Parameter urlTerm = params.getTableModel().getCurrentTerm(paramsRow);
		Parameter stateTerm = pm.getCurrentTerm(((SortedTableModel) stateTable.getModel()).getRealRowIndex(stateRow));
		Parameter newTerm = modifyUrlTermByPatterns(urlTerm, stateTerm);
		if (newTerm != null) {
			// Only a yes changes the term; a no leaves it as it was, though the table is refreshed
			// either way.
			if (askThis(urlTerm.getKey(), urlTerm.getValue(), newTerm.getKey(), newTerm.getValue())) {
				urlTerm.setKey(newTerm.getKey());
				urlTerm.setValue(newTerm.getValue());
			}
		} else { // couldn't modify, force a choice
			// When no key or value matches, the user is still offered a value that references the
			// chosen variable, with the parameter's key kept.
			String newValue = "{{" + stateTerm.getKey() + "}}";
			if (askThis(urlTerm.getKey(), urlTerm.getValue(), urlTerm.getKey(), newValue)) {
				urlTerm.setValue(newValue);
			}
		}
		params.getTableModel().fireTableDataChanged();
	}
	
	/**
	 * Just apply them all if the user clicks yes.
	 */
	private void applyAll(ParametersJTablePanel params) {
		ParameterList urls = params.getTableModel().getParameters();
		
		// Each confirmed change is applied at once, so later state variables are matched against
		// the already rewritten key and value, and every match asks its own question.
		Enumeration urlE = urls.terms();
		while (urlE.hasMoreElements()) {
			Parameter urlTerm = (Parameter) urlE.nextElement();
			Enumeration sE = state.terms();
			while (sE.hasMoreElements()) {
				Parameter stateTerm = (Parameter) sE.nextElement();
				Parameter newTerm = modifyUrlTermByPatterns(urlTerm, stateTerm);
				if (newTerm != null) {
					if (askThis(urlTerm.getKey(), urlTerm.getValue(), newTerm.getKey(), newTerm.getValue())) {
						urlTerm.setKey(newTerm.getKey());
						urlTerm.setValue(newTerm.getValue());
					}
				} 
			}
		}
		params.getTableModel().refresh();
	}
	

	/**
	 * Checks three patterns in order and returns the rewritten pair, or null if nothing changed.
	 * Example: parameter ("user", "bob") with variable ("USERNAME", "bob") has different keys and
	 * "user" is not "bob", but the values match, giving ("user", "{{USERNAME}}"). Parameter
	 * ("host", "a") with variable ("host", "b") gives ("host", "{{host}}") from the equal keys
	 * alone.
	 */
	public static Parameter modifyUrlTermByPatterns(Parameter urlTerm, Parameter stateTerm) {
		String urlKey = urlTerm.getKey();
		String urlValue = urlTerm.getValue();
		String stateKey = stateTerm.getKey();
		String stateValue = stateTerm.getValue();
		String origKey = urlKey;
		String origValue = urlValue;
		// see if any match the state key or value
		if (stateKey.equals(urlKey)) {
			urlValue = "{{" + stateKey + "}}";
		}
		// A parameter whose key equals the variable's value has its key, not its value, replaced.
		if (urlKey.equals(stateValue)) {
			urlKey = "{{" + stateKey + "}}";
		}
		// This compares against the value possibly already rewritten by the first check, not the
		// original one.
		if (stateValue.equals(urlValue)) {
			urlValue = "{{" + stateKey + "}}";
		}
		if (urlKey.equals(origKey) && urlValue.equals(origValue)) {
			return null;
		}
		// The result is a new Parameter; callers copy it onto the original only after
		// confirmation.
		return new Parameter(urlKey, urlValue);
	}

	/**
	 * Ask if it can modify this particular key. 
	 */
	private boolean askThis(String origKey, String origValue, String urlKey, String urlValue) {
		// Shows the original and proposed key and value in one message and returns true only for
		// yes.
		String prop = ModuleCore.resources.get("autogen.editor.ApplyStatePanel.str.0", origKey, origValue, urlKey, urlValue);
		return LisaGuiPanel.askYesNo(this, ModuleLegacy.resources.get("editor.apstate.titleMsg"), 
				prop);
	}
		
	
}
