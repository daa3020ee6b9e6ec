package com.obvelor.lisa.workstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisa.editor.CompanionController;
import com.obvelor.lisa.editor.Controller;
import com.obvelor.lisa.editor.EndNodeController;
import com.obvelor.lisa.editor.Intersection;
import com.obvelor.lisa.editor.Intersections;
import com.obvelor.lisa.editor.LoggerNodeController;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.OpenDocumentDialog;
import com.obvelor.lisa.resourcemanager.ResourceManagerCompanion;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.utils.ExecSubProcessNode;
import com.obvelor.util.StreamHelp;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The Workstation's test case editor, without a window: a .tst file is opened the way
 * TestCaseEditor.openTC does (StreamHelp, TestCaseInfo.createTestCase, createTestCaseInfo), which
 * finds each step's controller through the editors' type map.
 */
public class TestCaseEditorModelTest {

    @Test
    public void opensATestCaseIntoTheEditorModel() throws Exception {
        String tst = new File(getClass().getResource("hello.tst").toURI()).getPath();
        TestCaseTypeData tctData = TestCaseTypeData.getTestCaseTypeData(TestCaseTypeData.Type.TEST_CASE);

        TestCase tc;
        try (InputStream in = StreamHelp.fileOpenerWithInfo(tst).getStream()) {
            tc = TestCaseInfo.createTestCase(in, tst, tctData);
        }
        TestCaseInfo info = TestCaseInfo.createTestCaseInfo(tc);

        List<String> names = new ArrayList<String>();
        for (TestNodeInfo ni : info.getNodes()) {
            names.add(ni.getName());
        }
        assertTrue(names.toString(), names.contains("say hello") && names.contains("end") && names.contains("fail"));
        // each step got the controller its type names
        assertTrue(info.getNodes().get(names.indexOf("say hello")) instanceof LoggerNodeController);
        assertTrue(info.getNodes().get(names.indexOf("end")) instanceof EndNodeController);
        assertEquals("com.obvelor.lisa.test.Abend", info.getNodes().get(names.indexOf("fail")).getType());
    }

    /** Every type the editors offer names a controller and an editor that exist. */
    @Test
    public void everyTypeInTheTypeMapHasItsControllerAndEditor() throws Exception {
        for (String category : new String[] { "nodes", "asserts", "filters", "companions", "datasets" }) {
            List<Intersection> list = new Intersections(category).getList();
            assertFalse(category, list.isEmpty());
            for (Intersection i : list) {
                Class<?> ctl = Class.forName(i.getEditorControllerClass(), false, getClass().getClassLoader());
                assertTrue(i.getTcClassName(), Controller.class.isAssignableFrom(ctl));
                Class.forName(i.getEditorViewClass(), false, getClass().getClassLoader());
            }
        }
    }

    /** A relative name that is not in the working folder is looked up in the last folder. */
    @Test
    public void relativeFileNameIsFoundInTheLastFolder() throws Exception {
        File tst = new File(getClass().getResource("hello.tst").toURI());
        OpenDocumentDialog.setLastPath(tst);
        assertEquals(tst.getParent() + "/hello.tst", OpenDocumentDialog.checkEnteredFileName("hello.tst", true));
    }

    /** A resource companion without a manager is given the one its editor's table edits. */
    @Test
    public void resourceEditorGivesTheCompanionItsManager() {
        ResourceManagerCompanion rmc = new ResourceManagerCompanion();
        rmc.setResourceManager(null);
        new CompanionController(null, rmc).makeEditor().display();
        assertNotNull(rmc.getResourceManager());
    }

    /** A new subprocess step is named after its file, whether or not the file has a folder. */
    @Test
    public void subprocessStepIsNamedAfterItsFile() {
        ExecSubProcessNode node = new ExecSubProcessNode();
        node.setTcFile("Login");
        assertEquals("Subprocess Login", node.generateName());
        node.setTcFile("Subprocesses/Login");
        assertEquals("Subprocess Login", node.generateName());
    }
}
