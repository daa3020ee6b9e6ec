/*
 * Edits a file name inside a fixed project subdirectory, with a path label, a name field and an
 * extension label in one row placed by ExpressionLayout constraint strings. Each edit re-resolves
 * the file against the current project and shows a warning icon and tooltip if it already exists.
 * For a required field, the path and extension turn red while the name is empty.
 */
package com.obvelor.lisa.gui.quickstart;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.Color;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class ProjectFileField extends JPanel implements DocumentListener {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Software Ltd.  All rights reserved";
    private static final Icon WARNING_ICON = ModuleLegacy.resources.getIcon("qsp.warning.icon");

    private JLabel path;
    private JTextField name;
    private JLabel extension;
    private boolean required;

    /**
     * setDirectory has to run before the add calls because it creates the path label the first
     * time it is called.
     */
    public ProjectFileField(String path, String extension, boolean required) {
        super(new ExpressionLayout());
        this.required = required;
        setDirectory(path);
        this.name = new JTextField(8);
        this.extension = new JLabel(extension);
        this.extension.setHorizontalTextPosition(SwingConstants.LEADING);
        // The name starts one pixel right of the path and the extension one pixel right of the
        // name; all three share the path's height, which is the tallest of them.
        add(this.path, "name = 'path'; h = max(h, name.h, ext.h)");
        add(this.name, "name = 'name'; x = path.rx + 1; h = path.h");
        add(this.extension, "name = 'ext'; x = name.rx + 1; h = path.h");
        this.name.getDocument().addDocumentListener(this);
        // Runs once so the initial colours and icon match the empty field.
        updateExistsWarning();
        setOpaque(false);
    }

    public final JTextField getNameField() {
        return name;
    }

    public final String getSpecifiedName() {
        // Whitespace-only input counts as no name.
        String name = this.name.getText().trim();
        return StrUtil.isEmpty(name) ? null : name;
    }

    public final File getSpecifiedFile() {
        String name = getSpecifiedName();
        if (name == null) return null;
        Project current = LisaFrame.getLisaMainPanel().getCurrentProject();
        String cwd = (current == null ? null : current.getAbsoluteProjectPath());
        // Null when no name is given or no project is open; otherwise project path P, directory
        // label "tests/" and name "foo" with extension ".tst" give P/tests/foo.tst.
        return (cwd == null) ? null : new File(cwd + File.separator + path.getText() + name + extension.getText());
    }

    public void setDirectory(String value) {
        // Slashes become the platform separator where it differs, and a trailing separator is
        // always appended.
        if (value.indexOf('/') >= 0 && !"/".equals(File.separator)) {
            value = value.replace("/", File.separator);
        }
        if (path == null) {
            path = new JLabel(value + File.separator);
        }
        else {
            path.setText(value + File.separator);
        }
    }

    //==================================================================================
    //
    //          DocumentListener interface
    //
    //==================================================================================

    public void changedUpdate(DocumentEvent e) {
        updateExistsWarning();
    }

    public void insertUpdate(DocumentEvent e) {
        updateExistsWarning();
    }

    public void removeUpdate(DocumentEvent e) {
        updateExistsWarning();
    }

    //==================================================================================
    //
    //                  implementation
    //
    //==================================================================================

    private void updateExistsWarning() {
        File file = getSpecifiedFile();
        String tip = (file == null || !file.exists() ? null : ModuleLegacy.resources.get("qsp.warning.text"));
        if (required) {
            // Tests the untrimmed text, so spaces alone clear the red colour even though
            // getSpecifiedName treats them as empty.
            Color color = (StrUtil.isEmpty(name.getText()) ? Color.red : UIManager.getColor("Label.foreground"));
            path.setForeground(color);
            extension.setForeground(color);
        }
        name.setToolTipText(tip);
        extension.setIcon(file == null || !file.exists() ? null : WARNING_ICON);
        extension.setToolTipText(tip);
    }

    public final void clear() {
        this.name.setText("");
    }
}
