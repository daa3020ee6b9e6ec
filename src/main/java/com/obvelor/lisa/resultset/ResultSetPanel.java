/*
 * Shows a result set in a dialog. doDialog wraps the cache in a fresh table model and panel, puts
 * a right-aligned close button under it, and shows the dialog modally or not, as asked.
 */
package com.obvelor.lisa.resultset;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Panel that shows a ResultSetTablePanel and offers a "Close" button
 *
 * 
 */
public class ResultSetPanel extends ResultSetTablePanel {

	/**
	 * Puts up a dialog showing the rsc result set, with a button that closes
	 * the dialog
	 */
	public static void doDialog(final Component owner,
			final ResultSetCache rsc, boolean modal) {
		 // The anonymous listener captures dlg, so the variable must stay effectively final.
		 JDialog dlg = ITKODialog.makeDialog(owner);
		JPanel p = new JPanel(new BorderLayout());
		ResultSetPanel rs = new ResultSetPanel(rsc);
		p.add(rs, "Center");
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		
		JButton ok = new JButton(ModuleLegacy.resources.get("rset.ressetpanel.closeB", new String[0]));
		buttons.add(ok);
		ok.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dlg.dispose();
			}
		});

		p.add(buttons, "South");
		dlg.setContentPane(p);
		// The same button is registered for both Enter and Escape, so either key closes the
		// dialog.
		ITKODialog.assignEnterEscButtons(p, ok, ok);
		SwingMisc.showDialogBox(dlg, modal);
	}

	/**
	 * ctor
	 */
	public ResultSetPanel(ResultSetCache rsc) {
		// Renders at once with the built-in actions and a title, and shows no button bar.
		super(new ResultSetTableModel(rsc), true, ModuleLegacy.resources.get("rset.ressetpanel.title", new String[0]), false);
	}
}
