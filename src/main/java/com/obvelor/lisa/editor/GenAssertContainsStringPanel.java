/*
 * Builds a dialog that asks for a string to assert on, whether the assertion must hold, and a node
 * from the given test case. doDialog places the panel above OK/Cancel buttons, which are mapped to
 * Enter and Escape. OK runs isEditorValid and keeps the dialog open with an error until the check
 * passes. After the dialog closes, the caller gets null on cancel, or otherwise the panel, whose
 * getters read the controls' final values.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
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

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class GenAssertContainsStringPanel extends JPanel
{
	public static final String title = ModuleLegacy.resources.get("htmlr.title");
	/**
	 * Used by the three-argument doDialog.
	 */
	private static boolean DEFAULT_ASSERT_VALUE=true;
	
	private String defString;
	
	public static GenAssertContainsStringPanel doDialog(Component parent, TestCaseInfo tc, String defString)
	{
		return doDialog(parent, tc, defString, DEFAULT_ASSERT_VALUE);
	}
	
	public static GenAssertContainsStringPanel doDialog(Component parent, TestCaseInfo tc, String defString, boolean assertTrue)
	{
		// dlg, w and okc are final so the anonymous listeners can use them.
		final JDialog dlg = ITKODialog.makeDialog(parent);
		dlg.setTitle(ModuleCore.resources.get("autogen.editor.GenAssertContainsStringPanel.str.0"));
		final GenAssertContainsStringPanel w = new GenAssertContainsStringPanel(tc, defString, assertTrue);
		final OkCancelPanel okc = new OkCancelPanel();
		JPanel p = new JPanel(new BorderLayout());
		p.add(w, BorderLayout.CENTER);
		p.add(okc, BorderLayout.SOUTH);
		ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());
		dlg.setContentPane(p);
		okc.getOk().addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// A non-null message means the input is invalid.
				String msg = w.isEditorValid();
				if(msg != null)
				{
					LisaGuiPanel.errorMsg(dlg, title, msg);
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
		// Checked after showDialogBox returns; a cancelled dialog yields null, so the caller never
		// reads its fields.
		if(okc.isCanceled())
			return null;
		return w;
	}
	
	/**
	 * The initial value is overwritten by the constructor argument; isAssertTrue reads the
	 * checkbox, not this field.
	 */
	private boolean assertTrue=DEFAULT_ASSERT_VALUE;
	private JTextField assertTF;
	private JCheckBox assertTrueCB;
	private NodeListDropdown nodeList;
	
	private GenAssertContainsStringPanel(TestCaseInfo tci, String defString, boolean assertTrue)
	{
		this.defString=defString;
		this.assertTrue=assertTrue;
		
		// setup creates nodeList, so it must run before setList; tci must be non-null.
		setup();
		nodeList.setList(tci.getNodes());
	}
	
	public String getAssert()
	{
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

		/* assert properties */
		assertTF = new JTextField(StrUtil.safeString(defString));
		assertTF.setToolTipText(ModuleCore.resources.get("autogen.editor.GenAssertContainsStringPanel.str.1"));
		assertTrueCB = new JCheckBox(ModuleCore.resources.get("autogen.editor.GenAssertContainsStringPanel.str.2"));
		assertTrueCB.setSelected(assertTrue);
		assertTrueCB.setToolTipText(ModuleCore.resources.get("autogen.editor.GenAssertContainsStringPanel.str.3"));
		// The text field and the checkbox share one labeled row.
		gp.add(ModuleCore.resources.get("autogen.editor.GenAssertContainsStringPanel.str.4"), assertTF, assertTrueCB);

		/* assert node */
		nodeList = new NodeListDropdown(false, true);
		gp.add(ModuleCore.resources.get("autogen.editor.GenAssertContainsStringPanel.str.5"), nodeList);
		
		setLayout(new BorderLayout(0,0));
		setBorder(Borders.createGroupBox(null));
		add(gp.getPanel(), BorderLayout.CENTER);
	}

	public String isEditorValid()
	{
		// Returns the first failing message, checking for empty assert text first and then for an
		// empty node choice; null when both are filled.
		if(StrUtil.isEmpty(assertTF.getText()))
			return ModuleCore.resources.get("autogen.editor.GenAssertContainsStringPanel.str.6");	
		if(StrUtil.isEmpty(nodeList.getCurrentNodeName()))
			return ModuleCore.resources.get("autogen.editor.GenAssertContainsStringPanel.str.7");
		return null;
	}
}
