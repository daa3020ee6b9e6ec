/*
 * Editor panel for a DefaultAssertController that places the base info editor above a parameter
 * panel holding the controller's custom parameters. The layout is built lazily on the first
 * display call. Validation returns the base editor's message first and then the panel's, and save
 * writes both in the same order.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.ParameterList;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;

public class DefaultAssertEditor extends BaseAssertionEditor {
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.editor.DefaultAssertEditor";
	private DefaultAssertController ctr;
	private LisaParameterPanel customPanel = null;

	private void setup() {
		setLayout(new BorderLayout());
		// Casts the controller, so this editor works only with DefaultAssertController instances.
		ctr = (DefaultAssertController) getController();
		customPanel = new LisaParameterPanel(ctr);

		add(getBaseInfoEditor(ctr), BorderLayout.NORTH);
		add(customPanel, BorderLayout.CENTER);

		// A compact editor skips the outer padding.
		if (!ctr.isEditorCompact()) {
			setBorder(BorderFactory.createEmptyBorder(4, 6, 0, 6));
		}
	}

	public void display() {
		if (customPanel == null) {
			setup();
		}

		getBaseInfoEditor(ctr).display();

		ParameterList pl = ctr.getCustomParameters();

		// The callback gets the same parameter list that is loaded into the panel on the next
		// line.
		CECallback ce = new CECallback(ctr.getEditorName(), this, ctr.getTestCaseInfo(), ctr.getTestNode(), pl);

		customPanel.setParameterPanelCallback(ce);
		customPanel.setParameterList(pl, false);
	}

	public String isEditorValid() {
		String msg = getBaseInfoEditor(ctr).isEditorValid();
		if (msg != null) {
			return msg;
		}

		// customPanel stays null until display has run setup, and then only the base editor's
		// result counts.
		return customPanel != null ? customPanel.isEditorValid() : null;
	}

	public void save() {
		getBaseInfoEditor(ctr).save();

		if (customPanel != null) {
			customPanel.save();
		}
	}
}
