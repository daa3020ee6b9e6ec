package com.obvelor.lisa.editor;

import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.swing.ParameterFileStream;
import com.obvelor.util.swing.Style;

import java.awt.Component;

import javax.swing.JTextField;

/**
 * Overloaded <code>ParameterFileStream</code> that converts shown paths
 * to property strings relative to the project root, and back again
 * when the file chooser is opened.
 */
class LisaParameterFileStream extends ParameterFileStream {
    private String projectRoot;

    /**
     * Constructor takes the project root used to convert paths.
     *
     * @param projectRoot the project root directory
     */
    public LisaParameterFileStream(String projectRoot) {
        this.projectRoot = projectRoot;
    }

    @Override
    public Component getCenterComponent(Style s) {
        Component comp = super.getCenterComponent(s);
        if (!(comp instanceof JTextField)) return comp;
        JTextField tf = (JTextField) comp;
        // Non-empty text is shown relative to the project root; empty text is left as it is.
        if (tf.getText() != null && tf.getText().length() > 0) tf.setText(ProjectManager.convertPathToPropertyString(tf.getText(), projectRoot));
        return tf;
    }

    @Override
    protected void setTextOfCenterComp(String s) {
        // Paths chosen by the user are stored as project-relative property strings.
        super.setTextOfCenterComp(ProjectManager.convertPathToPropertyString(s, projectRoot));
    }

    void setProject(String projectRoot) {
        this.projectRoot = projectRoot;
    }

    @Override
    protected void doFileChooser(String s) {
        // A stored property string is expanded back to a real path before browsing; with no text,
        // browsing starts at the project root.
        if (s != null && s.length() > 0) {
            super.doFileChooser(ProjectManager.convertPropertyStringToPath(s, projectRoot));
        } else {
            super.doFileChooser(projectRoot);
        }
    }
}
