/*
 * Wraps a StartTestPanel in a dialog with OK and Cancel buttons and handles both buttons itself by
 * matching action commands against localized labels. OK closes the dialog only after the panel's
 * validateSave succeeds, and sets okToContinue for callers to read later through isOkToContinue
 * and getStartTestPanel. Context help is set at construction and cleared in done, or in the catch
 * block if setup fails.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JPanel;

public class StartTestDialog extends JDialog implements ActionListener
{
	StartTestPanel stp = new StartTestPanel();
	boolean okToContinue = false;
	// ----------------------------------------------------------------------
	ContextHelpMgr helper = null;
	// ----------------------------------------------------------------------
	public StartTestDialog(Frame p, String t, boolean m)
	{
		super(p,t,m);
		try
		{
			helper = LisaFrame.getLisaMainPanel().getContextHelpMgr();
			if(helper != null)
				helper.setHelpTextIDUntilCleared("gui.help.startTestDialog");
			
			JPanel pnl = new JPanel(new BorderLayout(10,10));
			this.setContentPane(pnl);
			pnl.add(stp, BorderLayout.CENTER);
			// The OK/Cancel panel is given this dialog, and this dialog's actionPerformed handles
			// both button commands.
			OkCancelPanel okc = new OkCancelPanel(this);
			pnl.add(okc, BorderLayout.SOUTH);
			ITKODialog.assignEnterEscButtons(pnl, okc.getOk(), okc.getCancel());
		}
		catch(Exception ex)
		{
			// If setup fails, the help text is cleared here; the exception is printed and the
			// dialog is left partly built.
			if(helper != null)
				helper.clearSetHelpText();
			ex.printStackTrace();
		}
	}
	// ----------------------------------------------------------------------
	void done() 
	{
		if(helper != null)
			helper.clearSetHelpText();
		this.dispose();
	}
	// ----------------------------------------------------------------------
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Buttons are recognised by comparing the command with the localized OK and Cancel labels,
		// so a command that matches neither does nothing.
		if(e.getActionCommand().equals(ModuleLegacy.resources.get("common.ok.b")))
		{
			// A failed validation returns without disposing, so the dialog stays open and
			// okToContinue stays false.
			if(!stp.validateSave()) return;
			okToContinue = true;
			done();
		}
		else if(e.getActionCommand().equals(ModuleLegacy.resources.get("common.cancel.b")))
		{
			done();
		}
	}
	// ----------------------------------------------------------------------
	public boolean isOkToContinue()
	{
		return okToContinue;
	}
	// ----------------------------------------------------------------------
	public StartTestPanel getStartTestPanel()
	{
		return stp;
	}
}
