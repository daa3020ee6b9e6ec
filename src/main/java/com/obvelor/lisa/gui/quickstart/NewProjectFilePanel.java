/*
 * Lays out a quick-start panel with a subclass-supplied content area, a file-name field, a go
 * button and an optional bottom-left component, and turns a go click or Enter in the name field
 * into creating a new project file. actionPerformed asks the subclass's isEditorValid for a
 * message, confirms overwriting an existing file, then calls createProjectFile, which by default
 * builds an XML object through createProjectDocument, writes it with writeFile and opens it in an
 * editor. On success reset clears the name, refreshes the project panel and reports a successful
 * launch. Subclasses must supply createContentPanel and isEditorValid, and override
 * createProjectDocument or createProjectFile, since the default document is null and nothing is
 * written.
 */
package com.obvelor.lisa.gui.quickstart;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.model.IWriteXML;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Super class for quickstart panels which require a filename for a new file
 */
public abstract class NewProjectFilePanel extends OptionsPanel implements ActionListener {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

    // ================================
    // instance members
    private static final Icon GO_ICON = ModuleLegacy.resources.getIcon("qsp.go.icon", new Object[0]);
    /**
     * Sentinel returned by isEditorValid when the validator has already dealt with the problem;
     * actionPerformed compares with equals and then stops without showing a dialog.
     */
    protected static final String NO_MESSAGE_HALT = new String(); // do not fill in with anything

    private JLabel nameLabel;
    private ProjectFileField projectFileName;
    private JButton go;

    /**
     * The directory and extension go to ProjectFileField, which resolves the typed name into the
     * file returned by getSpecifiedFile.
     */
    protected NewProjectFilePanel(final String directory, final String ext) {
        this.nameLabel = new JLabel(ModuleLegacy.resources.get("qsp.new.file", new String[0]), SwingConstants.RIGHT);
        this.projectFileName = new ProjectFileField(directory, ext, true);
        this.go = ButtonManager.makeIconButton(null, GO_ICON, this);

        setLayout(new ExpressionLayout("NewProjectFilePanel"));
        // createContentPanel runs during this superclass constructor, before subclass field
        // initializers, so fields a subclass assigns there must not have initializers or they
        // would be overwritten afterwards.
        add("center", createContentPanel());
        add("fnLabel", this.nameLabel);
        add("fileName", this.projectFileName);
        add("go", this.go);
        final JComponent bottomLeft = getBottomLeftComponent();
        // A blank label keeps the "bl" slot of the layout expression filled when a subclass
        // supplies no component.
        add("bl", bottomLeft == null ? new JLabel() : bottomLeft);
        // Pressing Enter in the name field takes the same path as the go button, which was created
        // with this panel as its listener.
        this.projectFileName.getNameField().addActionListener(this);
    }


    // ================================
    // abstract members

    /**
     * Create the content panel for this tab
     */
    protected abstract JPanel createContentPanel();

    /**
     * Optional bottom-left component
     */
    protected JComponent getBottomLeftComponent() {
        return null;
    }


    // ================================
    // API members

    @Override
    boolean shouldBeIncluded() {
        return true;
    }

    /**
     * Get the file by the specified name
     */
    protected final File getSpecifiedFile() {
        return this.projectFileName.getSpecifiedFile();
    }

    /**
     * Get the specified name for the file
     */
    protected final String getSpecifiedFileName() {
        return this.projectFileName.getSpecifiedName();
    }

    /**
     * Set the specified name for the file
     */
    protected final void setSpecifiedFileName(final String newName) {
        this.projectFileName.getNameField().setText(newName);
    }

    /**
     * Set the directory
     */
    protected final void setDirectory(final String directory) {
        this.projectFileName.setDirectory(directory);
    }


    // ================================
    // EventListener method

    @Override
    public void actionPerformed(final ActionEvent e) {
        final Object source = e.getSource();
        if (source == this.projectFileName.getNameField() || source == this.go) {
            final String message = isEditorValid();
            // A null message means validation passed.
            if (message == null) {
                final Project project = LisaFrame.getLisaMainPanel().getCurrentProject();
                final File file = getSpecifiedFile();
                final Object[] args = new Object[] { file.getName() };
                // Only an existing regular file prompts for overwrite; answering no returns before
                // anything is written.
                if (file.isFile() && !LisaGuiPanel.askYesNo(LisaFrame.getInstance(), ModuleLegacy.resources.get("qsp.tab.title", new String[0]), ModuleLegacy.resources.get("qsp.overwrite.ask", args))) {
                    return;
                }
                // Any Throwable from creation, including runtime exceptions thrown by subclasses,
                // is shown as an error and reset is skipped.
                try {
                    if (createProjectFile(project, this.projectFileName.getSpecifiedName(), file)) {
                        reset();
                    }
                } catch (final Throwable tw) {
                    LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleLegacy.resources.get("qsp.tab.title", new String[0]), ModuleLegacy.resources.get("sqp.create.error", args), tw);
                }
            } else if (!NO_MESSAGE_HALT.equals(message)) {
                LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleLegacy.resources.get("qsp.tab.title", new String[0]), message);
            }
        }
    }


    // ================================
    // extender methods

    /**
     * Checks the values, message to display is returned or null for no more issues
     */
    protected abstract String isEditorValid();

    /**
     * Create the project file, return true upon success, false else error occurred or operation cancelled
     */
    protected boolean createProjectFile(final Project project, final String name, final File file) {
        final IWriteXML xmlObj = createProjectDocument(project, name);
        // With the default null document this returns false, so nothing is written or opened.
        if (xmlObj != null && writeFile(xmlObj, file)) {
            GuiMenuBar.loadDocIntoEditorByType(file.getAbsolutePath(), project);
            return true;
        }
        return false;
    }

    /**
     * Create the IWriteXML object which corresponds to the project file
     */
    protected IWriteXML createProjectDocument(final Project project, final String name) {
        return null;
    }

    /**
     * Write the given xml to the file
     */
    protected boolean writeFile(final IWriteXML xmlObj, final File file) {
        PrintWriter pw = null;
        boolean wrote = false;
        try {
            pw = new PrintWriter(new FileWriter(file));
            xmlObj.writeXML(pw);
            pw.close();
            // wrote becomes true only after writeXML and close both finish; on failure the error
            // is shown here and false is returned, so callers need not report it again.
            wrote = true;
        } catch (final Throwable t) {
            final Object[] p = new Object[] { file.getName() };
            LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleLegacy.resources.get("qsp.tab.title", new String[0]), ModuleLegacy.resources.get("sqp.io.error", p), t);
        }
        return wrote;
    }

    /**
     * Clears the typed name, refreshes the project panel so the new file appears, then signals a
     * successful launch.
     */
    protected void reset() {
        this.projectFileName.clear();
        LisaFrame.getLisaMainPanel().refreshProjectPanel();
        successfulLaunch();
    }
}
