package com.obvelor.lisa.mar;

import static org.junit.Assert.assertEquals;

import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveInfoType;
import com.obvelor.lisa.model.mar.ui.MonitorMARInfoPanel;
import com.obvelor.lisa.test.Project;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JComboBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The MAR info editor's monitor panel on a test monitor .mari: it opens on the stored priority,
 * and another priority picked in its combo is what it saves back (stored one based).
 */
public class MonitorMarInfoPanelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void opensOnTheStoredPriorityAndSavesTheOnePicked() throws Exception {
        Project project = Project.createNewProject(tmp.newFolder("Demo"));
        File mari = tmp.newFile("watch.mari");
        Files.write(mari.toPath(), ("<MarInfo><name>watch</name><type>TEST_MONITOR</type><deployInfo>"
                + "<PrimaryAsset>Tests/hello.tst</PrimaryAsset><ServiceName>nightly</ServiceName>"
                + "<Priority>2</Priority></deployInfo></MarInfo>").getBytes(StandardCharsets.UTF_8));
        ModelArchiveInfo info = ModelArchiveInfo.load(mari);

        MonitorMARInfoPanel panel = new MonitorMARInfoPanel(project, ModelArchiveInfoType.TEST_MONITOR, null);
        panel.display(info);
        JComboBox<?> priority = priorityCombo(panel);
        assertEquals(1, priority.getSelectedIndex());

        priority.setSelectedIndex(priority.getItemCount() - 1);
        panel.save(info);
        assertEquals(String.valueOf(priority.getItemCount()), info.getDeploymentParameter("Priority"));
    }

    private static JComboBox<?> priorityCombo(MonitorMARInfoPanel panel) throws Exception {
        Field f = MonitorMARInfoPanel.class.getDeclaredField("priority");
        f.setAccessible(true);
        return (JComboBox<?>) f.get(panel);
    }
}
