package com.obvelor.lisa.gui;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.test.Project;

import java.io.File;

/**
 * Base of the editors of files that belong to a project (test cases, staging documents, suites,
 * audit documents, model archive infos).  Such an editor is closed with its project, and opens
 * a file only while the file's project is the current one.
 */
public abstract class ProjectAssetPanel extends LisaGuiPanel {

    public ProjectAssetPanel() {
        super();
    }

    public ProjectAssetPanel(LisaUIManager mgr, LisaMainPanel m) {
        super(mgr, m);
    }

    /**
     * Project files close with their project.
     */
    @Override
    public boolean isProjectDependent() {
        return true;
    }

    /**
     * Makes sure the file's project is the current project.  A file outside any project, or in
     * the current project, is fine; for a file of another project the user is asked whether to
     * open that project instead.
     *
     * @param fileName the file to be edited
     * @return true when the file may be opened, false when the user declined
     */
    protected boolean ensureProperProject(String fileName) {
        // With no file name there is no project to check.
        if (fileName == null) {
            return true;
        }
        // Absolute, so walking up the parents reaches the file system root even for a relative
        // name.
        File projectRoot = findProjectRoot(new File(fileName).getAbsoluteFile());
        if (projectRoot == null) {
            return true;
        }
        // The panel's own main panel comes first, then the frame's. With neither, the check is
        // skipped and the file is allowed.
        LisaMainPanel mainPanel = master != null ? master : LisaFrame.getLisaMainPanel();
        if (mainPanel == null) {
            return true;
        }
        Project current = mainPanel.getCurrentProject();
        // Directories are compared as absolute paths, not canonical ones.
        if (current != null && current.getProjectDir() != null
                && current.getProjectDir().getAbsoluteFile().equals(projectRoot)) {
            return true;
        }
        String question = ModuleLegacy.resources.get("gui.projassetpanel.open.project", new String[] { fileName, projectRoot.getPath() });
        if (!askYesNo(this, getAppName(), question)) {
            return false;
        }
        Project project = ProjectManager.loadProject(projectRoot);
        // False as well when the project can't be loaded or the main panel does not open it.
        return project != null && mainPanel.openProject(project);
    }

    /**
     * @return the nearest directory at or above the file holding a project, or <code>null</code>
     */
    private static File findProjectRoot(File file) {
        // Starts at the file itself and stops at the first hit, so a nested project wins over an
        // enclosing one.
        for (File dir = file; dir != null; dir = dir.getParentFile()) {
            File root = ProjectManager.isAProject(dir);
            if (root != null) {
                return root.getAbsoluteFile();
            }
        }
        return null;
    }
}
