/*
 * Companion editor with no settings: it shows a fixed read-only HTML help text and stores an empty
 * parameter list for the companion.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.ParameterList;
import com.obvelor.util.swing.controls.JEditorPaneUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

public class FailTestCaseCompanionEditor extends SimpleCompanionEditor {
    
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.FailTestCaseCompanionEditor";

    public FailTestCaseCompanionEditor() {
    }

    /**
     * The help pane sits in a scroll pane with a preferred size of 280 by 120 pixels, and its HTML
     * body font is applied through JEditorPaneUtils.
     */
    public void display() {
        JEditorPane helpText = new JEditorPane("text/html", ModuleCore.resources.get("autogen.editor.FailTestCaseCompanionEditor.str.2"));
        JEditorPaneUtils.setHtmlBodyFont(helpText);
        helpText.setEditable(false);
        JScrollPane scroll = new JScrollPane(helpText);
        scroll.setPreferredSize(new java.awt.Dimension(280, 120));
        setLayout(new BorderLayout());
        add(scroll, BorderLayout.CENTER);
    }

    public void setCompanionInfo(TestCaseInfo testCaseInfo, CompanionController companionController) {
        // An empty ParameterList replaces any custom parameters on the controller, since this
        // companion takes none.
        companionController.setCustomParams(new ParameterList());
    }

    public void save() {
        // NOP
    }

    /**
     * Returns null, which these editors use to mean there is no validation error.
     */
    public String isEditorValid() {
        return null;
    }

    public String toString() {
        return "FailTestCompanionEditor";
    }
}
