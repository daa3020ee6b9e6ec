package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for the property a generated filter stores its value in and, optionally, for an assertion
 * on that property: a regular expression, whether the assertion fires when the value matches it,
 * and the step to go to when it fires.
 */
public class DefaultGenFilterInfoPanel extends GenFilterInfoPanel
{
	private static final long serialVersionUID = 1L;

	/**
	 * Blocks until the dialog closes; returns null when cancelled, otherwise the panel so the
	 * caller can read the entered values.
	 */
	public static DefaultGenFilterInfoPanel doDialog(Component parent, TestCaseInfo tci)
	{
		DefaultGenFilterInfoPanel w = new DefaultGenFilterInfoPanel(tci);
		// The check runs on OK; the dialog stays open until the values pass it or the user
		// cancels.
		return showDialog(parent, w, w::isEditorValid) ? w : null;
	}

	/**
	 * Shows the panel with OK and Cancel; OK keeps the dialog open while check gives a message.
	 *
	 * @return false when cancelled
	 */
	static boolean showDialog(Component parent, JPanel w, final Supplier<String> check)
	{
		final JDialog dlg = ITKODialog.makeDialog(parent);
		dlg.setTitle(ModuleCore.resources.get("autogen.gui.DefaultGenFilterInfoPanel.str.0"));
		final OkCancelPanel okc = new OkCancelPanel();
		JPanel p = new JPanel(new BorderLayout());
		p.add(w, BorderLayout.CENTER);
		p.add(okc, BorderLayout.SOUTH);
		// Enter acts as OK, so it also goes through the check.
		ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());
		dlg.setContentPane(p);
		okc.getOk().addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String msg = check.get();
				// Null means valid; a message keeps the dialog open with the entered values
				// intact.
				if(msg != null)
				{
					LisaGuiPanel.errorMsg(dlg, ModuleLegacy.resources.get("htmlr.title"), msg);
					return;
				}
				dlg.dispose();
			}
		});
		okc.getCancel().addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dlg.dispose();
			}
		});
		SwingMisc.showDialogBox(dlg);
		return !okc.isCanceled();
	}

	private JTextField propKeyTF;
	private JCheckBox assertDefinedCB;
	private JTextField assertTF;
	private JCheckBox assertTrueCB;
	private NodeListDropdown nodeList;

	/**
	 * setup must run first, since it creates nodeList.
	 */
	DefaultGenFilterInfoPanel(TestCaseInfo tci)
	{
		setup();
		nodeList.setList(tci.getNodes());
	}

	public String getPropKey()
	{
		// Trimmed, so a blank key counts as empty in isEditorValid.
		return propKeyTF.getText().trim();
	}

	public boolean isAssertDefined()
	{
		return assertDefinedCB.isSelected();
	}

	/** @return the regular expression the property is checked against */
	public String getAssert()
	{
		// Not trimmed, so spaces are part of the expression.
		return assertTF.getText();
	}

	public boolean isAssertTrue()
	{
		return assertTrueCB.isSelected();
	}

	public String getAssertNode()
	{
		return nodeList.getCurrentNodeName();
	}

	private void setup()
	{
		GridPanel gp = new GridPanel();
		propKeyTF = new JTextField(20);
		gp.add(ModuleCore.resources.get("autogen.gui.DefaultGenFilterInfoPanel.str.1"), propKeyTF);
		gp.addSeparator();

		assertDefinedCB = new JCheckBox(ModuleCore.resources.get("autogen.gui.DefaultGenFilterInfoPanel.str.2"));
		gp.add(assertDefinedCB);
		assertTF = new JTextField(20);
		assertTrueCB = new JCheckBox(ModuleCore.resources.get("autogen.gui.DefaultGenFilterInfoPanel.str.3"));
		gp.add(ModuleCore.resources.get("autogen.gui.DefaultGenFilterInfoPanel.str.4"), assertTF, assertTrueCB);
		nodeList = new NodeListDropdown(false, true);
		gp.add(ModuleCore.resources.get("autogen.gui.DefaultGenFilterInfoPanel.str.5"), nodeList);
		// The assertion fields only count (and only edit) when an assertion is wanted.
		ActionListener enabler = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				assertTF.setEnabled(assertDefinedCB.isSelected());
				assertTrueCB.setEnabled(assertDefinedCB.isSelected());
				nodeList.getComboBox().setEnabled(assertDefinedCB.isSelected());
			}
		};
		assertDefinedCB.addActionListener(enabler);
		// Run once so the assertion fields start matching the unchecked box, which leaves them
		// disabled.
		enabler.actionPerformed(null);

		setLayout(new BorderLayout(0,0));
		setBorder(Borders.createGroupBox(null));
		add(gp.getPanel(), BorderLayout.CENTER);
	}

	/** @return null when valid, otherwise a message to show the user */
	public String isEditorValid()
	{
		// The property is checked first; the assertion fields are checked only when an assertion
		// is wanted.
		if(StrUtil.isEmpty(getPropKey()))
			return ModuleCore.resources.get("autogen.gui.DefaultGenFilterInfoPanel.str.6");
		if(isAssertDefined() && StrUtil.isEmpty(getAssert()))
			return ModuleCore.resources.get("autogen.gui.DefaultGenFilterInfoPanel.str.7");
		if(isAssertDefined() && StrUtil.isEmpty(getAssertNode()))
			return ModuleCore.resources.get("autogen.gui.DefaultGenFilterInfoPanel.str.8");
		return null;
	}
}
