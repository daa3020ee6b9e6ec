/*
 * Companion editor whose display fills the panel with read-only HTML help text taken from a
 * resource and shown in a 280 by 150 scroll pane. toString returns a second resource string as the
 * editor's readable description. All other behaviour comes from FailTestCaseCompanionEditor.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.swing.controls.JEditorPaneUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * Companion in charge of fail test case nodes.
 * 
 */

public class NegativeTestingCompanionEditor extends FailTestCaseCompanionEditor
{
    /**
     * the class
     */
    @NonNls
	public static final String CLASS =
        "com.obvelor.lisa.editor.NegativeTestingCompanionEditor";

    /**
     * Build all needed displays
     *  
     */
    public void display()
    {
        JEditorPane helpText =
            new JEditorPane("text/html", ModuleCore.resources
                .get("autogen.editor.NegativeTestingCompanionEditor.str.0"));
        JEditorPaneUtils.setHtmlBodyFont(helpText);
        helpText.setEditable(false);

        JScrollPane scroll = new JScrollPane(helpText);
        scroll.setPreferredSize(new Dimension(280, 150));

        setLayout(new BorderLayout());
        add(scroll, BorderLayout.CENTER);
    }

    /**
     * Return human readable description of this editor and its associate.
     */
    public String toString()
    {
        return ModuleCore.resources
            .get("autogen.editor.NegativeTestingCompanionEditor.str.6");
    }

}
