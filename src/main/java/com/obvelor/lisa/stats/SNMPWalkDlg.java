/*
 * Modal dialog that lists SNMP walk results as OID and value rows in a table. Select stores the
 * OID of the chosen row in savedOID and sets saved; Cancel only closes the dialog. After the
 * dialog is closed, callers read saved and savedOID.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ContextHelpMgr;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.stats.snmp.SNMP4JWalker;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/** 
 * SNMPWalkDlg
 * Present of table of SNMP entries found on a walk
 */

class SNMPWalkDlg extends JDialog {
	private static final String tit = ModuleLegacy.resources.get("stats.snmpi.title");
	ContextHelpMgr helper = null;
	private List<String[]> results;
	private JTable jt = null;
	boolean saved = false;
	String savedOID;

	public SNMPWalkDlg(Window f, List<String[]> results) {
		super(f, tit, DEFAULT_MODALITY_TYPE);
		this.results = results;

		// Context help is set only when a main LISA panel exists, and done clears it again.
		helper = (LisaFrame.getLisaMainPanel() == null) ? null : LisaFrame.getLisaMainPanel().getContextHelpMgr();
		if (helper != null)
			helper.setHelpTextIDUntilCleared(ModuleLegacy.resources.get("autogen.stats.SNMPWalkDlg.str.0"));

		setup();
	}

	private void setup() {
		// create table                                             
		String[][] allData = SNMP4JWalker.convertResultsToStringArray(results);
		jt = new ITKOJTable(allData, new String[] { ModuleLegacy.resources.get("stats.snmpi.oidcol"), ModuleLegacy.resources.get("stats.snmpi.valuecol") } // names of the columns
		);

		// A cell edit still in progress is committed when the table loses focus.
		jt.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		JScrollPane js = new JScrollPane(jt, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		// setup buttons                                             
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));

		// save button                                             
		JButton ok = new JButton(ModuleLegacy.resources.get("stats.snmpi.selectB"));
		buttons.add(ok);
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// saved is set only when save succeeds, so a Select click with no row selected
				// leaves the dialog open.
				if (save()) {
					saved = true;
					done();
				}
			}
		});

		// Cancel                                             
		JButton cancel = new JButton(ModuleLegacy.resources.get("common.cancel.b"));
		buttons.add(cancel);
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				done();
			}
		});

		// frame layout                                             
		JPanel whole = new JPanel(new BorderLayout());
		whole.add(js, BorderLayout.CENTER);
		whole.add(buttons, BorderLayout.SOUTH);

		// ok/cancel on right places                                             
		ITKODialog.assignEnterEscButtons(whole, ok, cancel);

		setContentPane(whole);
	}

	/**
	 * Both buttons close the dialog through this method, so the help text is cleared on every
	 * exit.
	 */
	void done() {
		if (helper != null)
			helper.clearSetHelpText();
		dispose();
	}

	private boolean isEditorValid() {
		int row = jt.getSelectedRow();
		// getSelectedRow returns -1 when no row is selected, which shows an error message instead
		// of saving.
		if (row < 0) {
			LisaGuiPanel.errorMsg(this, tit, ModuleLegacy.resources.get("stats.snmpi.norowMsg"));
			return false;
		}
		return true;
	}

	public boolean save() {
		if (!isEditorValid())
			return false;
		String[] row = results.get(jt.getSelectedRow());
		// The first column of a walk result row holds the OID.
		savedOID = row[0];
		return true;
	}
}
