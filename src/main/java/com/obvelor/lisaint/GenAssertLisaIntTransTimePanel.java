/*
 * Collects the settings for a transaction time assertion: a low and a high time threshold, a
 * read-only search string, an assert-true checkbox and a node chosen from the test case. doDialog
 * shows the panel in a modal dialog whose OK button closes it only after isEditorValid passes. It
 * returns null on cancel, or else the panel itself, whose getters then read the entered values.
 * The constructor must run setup before filling the node list, because setup creates nodeList.
 */
package com.obvelor.lisaint;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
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

public class GenAssertLisaIntTransTimePanel extends JPanel {

    /**
     * Title of the error box shown when OK is pressed with invalid input.
     */
    public final static String title = ModuleLegacy.resources.get("htmlr.title");

    /**
     * Static method to present a modal dialog that will allow a user
     * to enter the time thresholds and node for a transaction time assertion.
     *
     * @return null if canceled, else the panel with the entered values
     */
    public static GenAssertLisaIntTransTimePanel doDialog(final Component owner,
                                                     final TestCaseInfo tc, String timeVal, String searchString) {
        final JDialog dlg = ITKODialog.makeDialog(owner);
        dlg.setTitle(ModuleCore.resources.get("autogen.editor.GenAssertContainsStringPanel.str.0"));
        final GenAssertLisaIntTransTimePanel w = new GenAssertLisaIntTransTimePanel(tc, timeVal, searchString);
        final OkCancelPanel okc = new OkCancelPanel();

        final JPanel p = new JPanel(new BorderLayout());
        p.add(w, BorderLayout.CENTER);
        p.add(okc, BorderLayout.SOUTH);

        // Enter and Escape are bound to the OK and Cancel buttons, so pressing Enter goes through
        // the same validation.
        ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());

        dlg.setContentPane(p);

        // An invalid entry keeps the dialog open and shows the message; only a valid entry
        // disposes it.
        okc.getOk().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                String msg = w.isEditorValid();
                if (msg != null)
                    LisaGuiPanel.errorMsg(dlg, title, msg);
                else
                    dlg.dispose();
            }
        });
        okc.getCancel().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                dlg.dispose();
            }
        });
        SwingMisc.showDialogBox(dlg);
        // Runs after the modal dialog closes; a cancelled OkCancelPanel gives null.
        if (okc.isCanceled())
            return null;
        return w;
    }


    /**
     * The low threshold starts at "0"; the high threshold starts from the timeVal passed to the
     * constructor.
     */
    private String lowTimeVal = "0";
    private String highTimeVal;
    private String searchString;
    private JTextField lowThreshTime;
    private JTextField highThreshTime;
   	private JTextField searchStringTF;
    private JCheckBox  assertTrueCB;
    private NodeListDropdown nodeList;

    public GenAssertLisaIntTransTimePanel(TestCaseInfo tci, String timeVal, String searchString) {
        super();
        this.highTimeVal = timeVal;
        this.searchString = searchString;
        setup();
        nodeList.setList(tci.getNodes());
    }

    /**
     * The threshold getters read the live text fields, so they return what the user typed rather
     * than the constructor values.
     */
    public String getHighThresholdTime() {
        return highThreshTime.getText();
    }

    public String getLowThresholdTime() {
        return lowThreshTime.getText();
    }

    public boolean isAssertTrue() {
        return assertTrueCB.isSelected();
    }

    public String getAssertNode() {
        return nodeList.getCurrentNodeName();
    }

    /**
     * Returns the constructor value; its text field is not editable, so the two cannot differ.
     */
    public String getSearchString() {
        return this.searchString;
    }

    private void setup() {
        GridPanel gp = new GridPanel();

        this.highThreshTime = new JTextField(StrUtil.safeString(this.highTimeVal));
        this.highThreshTime.setToolTipText(ModuleCore.resources.get("autogen.lisaint.GenAssertLisaIntTransTimePanel.str.0"));
        this.lowThreshTime = new JTextField(StrUtil.safeString(this.lowTimeVal));
        this.lowThreshTime.setToolTipText(ModuleCore.resources.get("autogen.lisaint.GenAssertLisaIntTransTimePanel.str.1"));
    	this.searchStringTF = new JTextField(StrUtil.safeString(this.searchString));
        // The search string is shown for reference only and cannot be edited.
        this.searchStringTF.setEditable(false);
        this.searchStringTF.setColumns(60);
    	this.assertTrueCB = new JCheckBox(ModuleCore.resources.get("autogen.editor.GenAssertContainsStringPanel.str.2"));
    	// The box starts unchecked, so isAssertTrue is false unless the user ticks it.
    	this.assertTrueCB.setSelected(false);
    	this.assertTrueCB.setToolTipText(ModuleCore.resources.get("autogen.lisaint.GenAssertLisaIntTransTimePanel.str.2"));

    	gp.add(  ModuleCore.resources.get("autogen.lisaint.GenAssertLisaIntTransTimePanel.str.3"), this.lowThreshTime);
        gp.add( ModuleCore.resources.get("autogen.lisaint.GenAssertLisaIntTransTimePanel.str.4"), this.highThreshTime);
        gp.add(  ModuleCore.resources.get("autogen.lisaint.GenAssertLisaIntTransTimePanel.str.5"), this.searchStringTF);
        gp.add(assertTrueCB);
    	this.nodeList = new NodeListDropdown(false, true);
    	gp.add( ModuleCore.resources.get("autogen.lisaint.GenAssertLisaIntTransTimePanel.str.6"), nodeList);

        setLayout(new BorderLayout(0, 0));
        setBorder(Borders.createGroupBox(null));
        add(gp.getPanel(),BorderLayout.CENTER);
    }


    /**
     * Checks only that the low threshold, high threshold and node are non-empty, in that order,
     * and returns the first failure's message; text such as abc still passes, and null means
     * valid.
     */
    public String isEditorValid() {
        if (StrUtil.isEmpty(this.lowThreshTime.getText())) {
            return ModuleCore.resources.get("autogen.lisaint.GenAssertLisaIntTransTimePanel.str.7");
        }
        if (StrUtil.isEmpty(this.highThreshTime.getText())) {
            return  ModuleCore.resources.get("autogen.lisaint.GenAssertLisaIntTransTimePanel.str.8");
        }
        if (StrUtil.isEmpty(this.nodeList.getCurrentNodeName())) {
            return ModuleCore.resources.get("autogen.editor.GenAssertContainsStringPanel.str.7");
        }
        return null;
    }


}
