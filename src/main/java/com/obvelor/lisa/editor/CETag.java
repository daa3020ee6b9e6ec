/*
 * Edits a tag parameter through an editable combo whose typed entries are remembered in
 * preferences under the "CETag" key. setParameter builds the combo, and display selects the stored
 * value. validate rejects an empty value when the editor is required, and save writes the value
 * back and records it as a remembered entry. genTagList returns null in every case, so the combo
 * is built with no static list of tags.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.swing.AbstractParameterCustomEditor;
import com.obvelor.util.Parameter;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.Style;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.Component;

import javax.swing.JLabel;

/*****************************************************************************
 * Custom parameter editor for a tag box
 ****************************************************************************/

public class CETag extends AbstractParameterCustomEditor {

	//
	// Instance vars
	//

	private TestNodeInfo n;
	private PrefillCombo cb;
	private Parameter p;
	/**
	 * When true, validate rejects a null or empty tag.
	 */
	private boolean required;

	//
	// Constructor
	//

	/*****************************************************************************
	 * Constructor
	 ****************************************************************************/
	public CETag(TestNodeInfo n) {
		// Defaults to a required editor.
		this(n, true);
	}

	public CETag(TestNodeInfo n, boolean required) {
		this.required = required;
		this.n = n;
	}

	public void setParameter(Parameter parameter) {
		p = parameter;
		String[] actuals = genTagList();

		// Passing the preferences object with the remember flag set to true lets values typed here
		// be offered again later.
		cb = new PrefillCombo("CETag", null, actuals, LisaPrefs.getLisaPrefsObj(), true, null);
		cb.setEditable(true);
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
		// Because the combo is editable, a stored tag appears even when it is not one of the
		// remembered entries.
		cb.setSelectedItem(p.getValue());
	}

	public String validate() {
		if (required) {
			// The cast requires the selected item to be a String.
			String s = (String) cb.getSelectedItem();
			if (s == null || s.length() == 0) {
				return ModuleLegacy.resources.get("editor.cetag.needtagMsg");
			}
		}
		return null;
	}

	/*****************************************************************************
	 * Set the parameter with its new contents
	 ****************************************************************************/
	public void save() {
		// The value is written to the parameter first, then saved as a remembered entry.
		p.setValue((String) cb.getSelectedItem());
		cb.saveCurrentEntry();
	}

	private String[] genTagList() {
		// A null node and a non-null node both end in a null result.
		if (n == null)
			return null;

		return null;
	}

}
