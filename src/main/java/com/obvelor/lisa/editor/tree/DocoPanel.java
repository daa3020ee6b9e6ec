/*
 * Builds a Swing panel that shows an optional title above a scrollable HTML message, with an extra
 * panel on the west side when used in a wizard; each constructor stores its fields and then calls
 * setup, after which setMessage swaps the message text.
 */
package com.obvelor.lisa.editor.tree;

import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.WizardPanel;
import com.obvelor.lisa.gui.whatnext.WhatNextWizard;
import com.obvelor.util.swing.controls.JEditorPaneUtils;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/***
 * Our usual documentation window
 */
public class DocoPanel extends JPanel {

	private String title;
	private String message;
	private JEditorPane ed;
	/**
	 * Stays false under the two-argument constructor, so no west panel is added.
	 */
	private boolean inWizard;

	public DocoPanel(String title, String message) {
		this.title = title;
		this.message = message;
		setup();
	}

	public DocoPanel(String title, String message, boolean inWizard) {
		this.title = title;
		this.message = message;
		this.inWizard = inWizard;
		setup();
	}

	/**
	 * Relies on setup having assigned ed, which each constructor does.
	 */
	public void setMessage(String s) {
		message = s;
		ed.setText(message);
	}

	private void setup() {
		setLayout(new BorderLayout());
		if (title != null) {
			add(ClientUtils.makeTitleLabel(title), BorderLayout.NORTH);
		}
		ed = WhatNextWizard.makeMessagePanel(this);
		JEditorPaneUtils.setHtmlBodyFont(ed);
		ed.setText(message);
		JScrollPane jp = new JScrollPane(ed);
		jp.setBorder(BorderFactory.createEmptyBorder());
		JPanel holder = new JPanel(new BorderLayout(0, 0));
		// Gives 10 pixels of padding on every side, while the scroll pane's own border is emptied
		// so only this padding shows.
		holder.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		holder.add(jp, BorderLayout.CENTER);
		add(holder, BorderLayout.CENTER);

		if (inWizard) {
			add(WizardPanel.createVisualAppealPanel(), BorderLayout.WEST);
		}
	}

}
