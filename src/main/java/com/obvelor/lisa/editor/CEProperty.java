/*
 * Provides combo-box editors for choosing a property name from a test case's state variables,
 * sorted by key. As a parameter editor, setParameter builds the combo from the case's keys and
 * display selects the stored value. validate rejects an empty choice when the editor is required,
 * and save writes the choice back and records it in the combo's remembered entries. Static helpers
 * build the same kind of combo for a prompt dialog or a table column, optionally wrapping each key
 * as {{key}}. Other static helpers rebuild an existing combo's list after the variables change.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.swing.AbstractParameterCustomEditor;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.Style;
import com.obvelor.util.swing.controls.ComboUtils;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.Component;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/******************************************************************************
 * Custom parameter editor for a property box
 *****************************************************************************/

public class CEProperty extends AbstractParameterCustomEditor {

	/**
	 * May be null. In that case the instance combo starts with an empty key list, and
	 * refreshList() cannot be used.
	 */
	private TestCaseInfo tci;
	private PrefillCombo cb;
	private Parameter p;
	/**
	 * When true, validate rejects a null or empty selection.
	 */
	private boolean required;

	/*****************************************************************************
	 * Constructor
	 ****************************************************************************/
	public CEProperty(TestCaseInfo tci) {
		// Defaults to a required editor.
		this(tci, true);
	}

	public CEProperty(TestCaseInfo tci, boolean required) {
		this.required = required;
		this.tci = tci;
	}

	public void setParameter(Parameter parameter) {
		String[] keys;
		p = parameter;
		keys = new String[0];
		// Without test case info the combo is built from an empty array rather than left null, so
		// the component getters still work.
		if (tci != null) {
			ParameterList pl = tci.getAllStateVariables();
			keys = pl.getKeyArray();
			Arrays.sort(keys);
		}
		cb = makePropertyCombo(keys);
	}

	//
	// API
	//

	public static PrefillCombo makePropertyCombo(TestCaseInfo tci) {
		// Needs a non-null tci, because it reads the state variables directly.
		ParameterList pl = tci.getAllStateVariables();
		String[] keys = pl.getKeyArray();
		Arrays.sort(keys);
		return makePropertyCombo(keys);
	}

	/**
	 * Shows a modal prompt holding a property combo. It returns the entered text only when the
	 * user confirms and the text is non-empty; otherwise it returns null. For example, text typed
	 * followed by Cancel still gives null.
	 */
	public static String getPropertyFromUser(Component owner, TestCaseInfo tci, String prefill) {
		PrefillCombo cb = makePropertyCombo(tci);
		// A prefill is applied only when it has content, so an empty prefill leaves the combo
		// blank.
		if (!StrUtil.isEmpty(prefill))
			cb.setText(prefill);

		boolean ok = LisaGuiPanel.makeSimpleDialog(owner,
				ModuleCore.resources.get("autogen.editor.CEProperty.str.0"), new JLabel(ModuleCore.resources.get("autogen.editor.CEProperty.str.1")), cb
						.getComponent(), null, true);
		// Read after the dialog closes, so it holds whatever the user left in the field.
		String s = cb.getText();
		if (ok && !StrUtil.isEmpty(s))
			return s;
		return null;
	}

	/***************************************************************************
	 * Sets up a string cell editor to present a property combo box
	 * 
	 * @param jt
	 *            JTable
	 * @param col
	 *            column index to set
	 * @param tci
	 *            test case info
	 * @param showBraces
	 *            true for {{X}} versus X
	 * @param allowEdits
	 *            editable?
	 **************************************************************************/
	public static PrefillCombo setTableColumnAsPropCombo(JTable jt, int col, TestCaseInfo tci, boolean showBraces,
			boolean allowEdits) {
		return setTableColumnAsPropCombo(jt, col, tci, showBraces, allowEdits, false);
	}

	public static PrefillCombo setTableColumnAsPropCombo(JTable jt, int col, TestCaseInfo tci, boolean showBraces,
			boolean allowEdits, boolean includeNull) {
		// The combo's own table cell editor is installed on the chosen column. The returned
		// PrefillCombo lets the caller refresh the list later.
		PrefillCombo cb = createTableCellEditorCB(tci, showBraces, allowEdits, includeNull);
		TableColumn c = jt.getColumnModel().getColumn(col);
		c.setCellEditor(cb.getCombo().getTableCellEditor());
		// Row height becomes the row margin plus the combo's preferred height, but rows are never
		// made shorter. For example, a margin of 1 plus a 24-pixel combo gives 25, which replaces
		// a current height of 16.
		int rh = jt.getRowMargin();
		rh += (int) cb.getCombo().getPreferredSize().getHeight();
		jt.setRowHeight(Math.max(rh, jt.getRowHeight()));
		return cb;
	}

	public static PrefillCombo createTableCellEditorCB(TestCaseInfo tci, boolean showBraces, boolean allowEdits,
			boolean includeNull) {
		String[] keys = tci.getAllStateVariables().getKeyArray();
		Arrays.sort(keys);
		// Braces are added after the first sort, but makePropertyCombo sorts again on the wrapped
		// text. That can reorder names: "{{ab}}" sorts before "{{a}}" because '}' follows the
		// letters.
		if (showBraces) {
			for (int i = 0; i < keys.length; i++) {
				keys[i] = "{{" + keys[i] + "}}";
			}
		}
		PrefillCombo cb = makePropertyCombo(keys);
		// The "<<null>>" entry is added after the sorted keys, so it is the last item.
		if (includeNull)
			cb.addItem("<<null>>");
		// Applied after creation, so it overrides the editable default set by makePropertyCombo.
		cb.setEditable(allowEdits);
		return cb;
	}

	public static TableCellEditor createTableCellEditor(TestCaseInfo tci, boolean showBraces, boolean allowEdits,
			boolean includeNull) {
		// Only the cell editor is returned. The combo behind it is not handed back, so this form
		// cannot be refreshed later through refreshList.
		return createTableCellEditorCB(tci, showBraces, allowEdits, includeNull).getCombo().getTableCellEditor();
	}

	public static PrefillCombo makePropertyCombo(String[] knownPropKeys) {
		// By default, user entries are remembered and the combo is editable.
		return makePropertyCombo(knownPropKeys, true, true);
	}

	public static PrefillCombo makePropertyCombo(String[] knownPropKeys, boolean rememberUserEntries,
			boolean allowEdits) {
		// Sorts the caller's array in place.
		Arrays.sort(knownPropKeys);
		// When entries are remembered, the shared preferences object is passed so that typed
		// values persist under the "CEProperty" key. Otherwise no preferences are used.
		PrefillCombo cb = new PrefillCombo("CEProperty", null, knownPropKeys,
				rememberUserEntries ? LisaPrefs.getLisaPrefsObj() : null, rememberUserEntries, null, true);
		cb.setEditable(allowEdits);
		cb.setShowPropertyIndicators(true);
		ComboUtils.setupPrefillCombo(cb, 150);
		return cb;
	}

	/** Refresh the list of properties */
	public void refreshList() {
		// Uses the instance's test case, so tci must not be null.
		refreshList(cb, tci);
	}

	/** Static version that can be called from other places */
	public static void refreshList(PrefillCombo cb, TestCaseInfo tci) {
		ParameterList pl = tci.getAllStateVariables();
		String[] keys = pl.getKeyArray();
		Arrays.sort(keys);
		cb.setStaticList(keys);
		// Without this refresh, the displayed list would keep the old items.
		cb.refresh(true); /* make sure gui updates */
	}

	/**
	 * Static version that can be called from other places this version has a
	 * flag to indicate that {{}} should be around the variable name
	 */
	public static void refreshList(PrefillCombo cb, TestCaseInfo tci, boolean showBraces) {
		// The current selection is captured before the list is replaced and restored by its text
		// afterwards, so the user's choice survives the rebuild.
		Object v = cb.getSelectedItem();
		ParameterList pl = tci.getAllStateVariables();
		String[] keys = pl.getKeyArray();
		Arrays.sort(keys);
		if (showBraces) {
			for (int i = 0; i < keys.length; i++) {
				keys[i] = "{{" + keys[i] + "}}";
			}
		}
		cb.setStaticList(keys);
		cb.refresh(true); /* make sure gui updates */
		// A null selection is not restored, so the combo is left as refresh set it.
		if (v != null)
			cb.setSelectedItem(v.toString());
	}

	/**
	 * Static version that can be called from other places this version has a
	 * flag to indicate that {{}} should be around the variable name
	 */
	public static void refreshList(JComboBox cb, TestCaseInfo tci, boolean showBraces) {
		Object v = cb.getSelectedItem();
		String[] keys = tci.getAllStateVariables().getKeyArray();
		Arrays.sort(keys);
		if (showBraces) {
			for (int i = 0; i < keys.length; i++) {
				keys[i] = "{{" + keys[i] + "}}";
			}
		}
		// A plain JComboBox has no static list, so its items are cleared and re-added one by one
		// before the old selection is put back.
		cb.removeAllItems();
		for (int i = 0; i < keys.length; i++) {
			cb.addItem(keys[i]);
		}
		cb.setSelectedItem(v);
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
		return cb.getComponent();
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
		// Selects the stored value. A value that is not in the list still appears, because the
		// combo is editable by default.
		cb.setSelectedItem(p.getValue());
	}

	public String validate() {
		if (required) {
			// The cast requires the selected item to be a String.
			String s = (String) cb.getSelectedItem();
			if (s == null || s.length() == 0) {
				return ModuleLegacy.resources.get("editor.ceprop.needkeyMsg");
			}
		}
		return null;
	}

	/*****************************************************************************
	 * Set the parameter with its new contents
	 ****************************************************************************/
	public void save() {
		// The selection is written to the parameter first, then recorded as a remembered entry for
		// later sessions.
		p.setValue((String) cb.getSelectedItem());
		cb.saveCurrentEntry();
	}

}
