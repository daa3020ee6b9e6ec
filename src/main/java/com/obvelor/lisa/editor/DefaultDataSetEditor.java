/*
 * Editor panel for a data set controller: the base info editor sits above a parameter panel that
 * shows the controller's parameters. Setup happens lazily on the first display call. isEditorValid
 * returns the first message from the base editor and then from the panel, and save writes both in
 * that order.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.ParameterList;

import java.awt.BorderLayout;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultDataSetEditor extends BaseDataSetEditor {
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.editor.DefaultDataSetEditor";
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.DataSheetEditor");
	private DataSetController ctr;
	private LisaParameterPanel customPanel = null;

	private void setup() {
		setLayout(new BorderLayout());
		// Any DataSetController is accepted, since the cast is to the base controller type.
		ctr = (DataSetController) getController();
		customPanel = new LisaParameterPanel(ctr);

		add(getBaseInfoEditor(ctr), BorderLayout.NORTH);
		add(customPanel, BorderLayout.CENTER);
	}

	public void display() {
		if (customPanel == null) {
			setup();
		}

		getBaseInfoEditor(ctr).display();

		// Uses getParameters and getTestCase here, where the assertion editor uses the custom
		// parameter list and the test case info.
		ParameterList pl = ctr.getParameters();

		CECallback ce = new CECallback(ctr.getEditorName(), this, ctr.getTestCase(), ctr.getTestNode(), pl);

		customPanel.setParameterPanelCallback(ce);
		customPanel.setParameterList(pl, false);
	}

	public String isEditorValid() {
		String msg = getBaseInfoEditor(ctr).isEditorValid();
		if (msg != null) {
			return msg;
		}

		// Before the first display the panel is null, so only the base editor's check applies.
		return customPanel != null ? customPanel.isEditorValid() : null;
	}

	public void save() {
		getBaseInfoEditor(ctr).save();

		if (customPanel != null) {
			customPanel.save();
		}
	}
}
