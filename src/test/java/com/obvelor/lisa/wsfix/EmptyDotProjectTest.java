package com.obvelor.lisa.wsfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.repo.ProjectVersion;
import com.obvelor.lisa.test.Project;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An empty lisa.project marks a project (ProjectManager.createDotProjectFile): the workstation opens
 * it through ProjectManager.loadProject and builds its tree through ProjectManager.getInstance().
 */
public class EmptyDotProjectTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void emptyDotProjectLoadsWithTheLatestProjectManager() throws Exception {
        File dir = tmp.newFolder("proj");
        // createNewFile is false if the file already exists, so this asserts a fresh empty
        // lisa.project.
        assertTrue(new File(dir, ProjectManager.DOT_PROJECT_FILE).createNewFile());
        // isAProject gives back the project folder itself.
        assertEquals(dir, ProjectManager.isAProject(dir));

        // A manager left from an earlier project must give way to the one of the project opened.
        ProjectManager.setCurrentProjectVersion(ProjectVersion.V1);
        Project project = ProjectManager.loadProject(dir);

        assertEquals(ProjectVersion.getLatest(), project.getVersion());
        assertSame(ProjectVersion.getLatest().getProjectManager(), ProjectManager.getInstance());
    }
}
