package com.obvelor.lisa.workstation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestCaseTypeData;
import com.obvelor.lisa.editor.WalkThruPanel;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StreamHelp;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The interactive test run (ITR) executes each step with the RMI security manager of
 * WalkThruPanel installed, as WalkThruPanel.prepAndExecNode does, and puts the previous manager
 * back afterwards: the steps of a two-step test run under it, and the manager can be taken down
 * again.
 */
public class InteractiveRunSecurityTest {

    @Test
    public void theStepsOfATestRunUnderTheManagerTheInteractiveRunInstalls() throws Exception {
        String tst = new File(getClass().getResource("two-steps.tst").toURI()).getPath();
        TestCase test;
        try (InputStream in = StreamHelp.fileOpenerWithInfo(tst).getStream()) {
            test = TestCaseInfo.createTestCase(in, tst, TestCaseTypeData.getTestCaseTypeData(TestCaseTypeData.Type.TEST_CASE));
        }
        // as WalkThruPanel.makeTestCase and its test start do
        test.prepareToStage();
        test.prepare();
        test.setThinking(0);
        TestExec ts = new TestExec(test, "Ad-hoc", null, 0, 0);
        // This marks the run as an ITR, as WalkThruPanel does before a step.
        ts.setStateObject(WalkThruPanel.IS_RUNNING_IN_ITR, "true");
        ts.startupTest();

        // rmiSM is a private static field, read by reflection, so get takes null. Renaming the
        // field makes this test throw NoSuchFieldException.
        Field f = WalkThruPanel.class.getDeclaredField("rmiSM");
        f.setAccessible(true);
        SecurityManager rmiSM = (SecurityManager) f.get(null);

        // The old manager is put back in finally, so a failing assertion never leaves rmiSM
        // installed for later tests in this JVM.
        SecurityManager before = System.getSecurityManager();
        boolean more;
        System.setSecurityManager(rmiSM);
        try {
            assertTrue(test.executeNextNode(ts));
            assertTrue(String.valueOf(ts.getLastResponse()), String.valueOf(ts.getLastResponse()).endsWith("from step one"));
            // The second result is kept in more and checked after the finally, so the check runs
            // with the old manager back in place.
            more = test.executeNextNode(ts);
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(String.valueOf(ts.getLastResponse()), String.valueOf(ts.getLastResponse()).endsWith("from step two"));
        assertTrue(more);
        assertEquals("end", ts.getNextNode());
        // This shows the manager was taken down again.
        assertFalse(System.getSecurityManager() == rmiSM);
    }
}
