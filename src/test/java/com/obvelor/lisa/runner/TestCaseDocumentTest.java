/*
 * Drives a .tst document along the in-process path: openTestCaseDoc reads it, loadTestCase builds
 * a TestCase, prepare readies it, and executeTest runs it against a TestExec whose state is read
 * back afterwards. It also checks that loadTestCase refuses a staging document. It further checks
 * that RunInfo keeps a pathfinder expression across a write and reread, and that it builds a
 * design-time load pattern from inline staging XML.
 */
package com.obvelor.lisa.runner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loading a test case document (.tst) from its file and running it in-process, the way the
 * coordinator and simulators do: TestCase.openTestCaseDoc, loadTestCase, prepare, a TestExec and
 * executeTest.
 */
public class TestCaseDocumentTest {

    @BeforeClass
    public static void home() throws Exception {
        RunnerFixture.home();
    }

    /**
     * Resolves the name relative to this class's package on the classpath; a missing resource
     * makes getResource return null, and the call then fails.
     */
    static File resource(String name) throws Exception {
        return new File(TestCaseDocumentTest.class.getResource(name).toURI());
    }

    @Test
    public void loadsATestCaseFileAndRunsItsSteps() throws Exception {
        String path = resource("project/Tests/hello.tst").getPath();
        TestCase tc = TestCase.loadTestCase(TestCase.openTestCaseDoc(path), null);

        assertEquals("hello", tc.getName());
        // The expected list relies on getNodes iterating in a fixed order, with end, fail and
        // abort listed after the one working step.
        assertEquals(Arrays.asList("say hello", "end", "fail", "abort"), new ArrayList<String>(tc.getNodes().keySet()));
        assertEquals("default", tc.getRealTimeConfig().getName());

        tc.prepare();
        TestExec ts = new TestExec(tc, "RUN", null, 1, 0);
        tc.executeTest(ts);

        // the configuration of the document gave "who"; the assertion on the greeting did not fire
        assertEquals("Hello world", ts.getNodeResponse("say hello"));
        // LISA_LAST_STEP equal to end shows that the flow went from say hello to the end node
        // rather than to fail or abort.
        assertEquals("end", ts.getStateValue("LISA_LAST_STEP"));
        assertTrue(ts.getModelExecHistory().isSuccessful());
        assertFalse(ts.getModelExecHistory().isFailed());
    }

    @Test
    public void aStagingDocumentIsNotATestCase() throws Exception {
        try {
            TestCase.loadTestCase(TestCase.openTestCaseDoc("com.obvelor.lisa.files.1user1cycle.stg"), null);
            fail("a staging document was loaded as a test case");
        } catch (TestDefException expected) {
            // refused by its document type
        }
    }

    @Test
    public void aStagingDocumentKeepsItsPathfinderExpressionAndPlansStepsWithoutAStepCount() throws Exception {
        RunInfo ri = new RunInfo();
        ri.setPathfinderVersionExp("{{a}} && {{b}} < 2");
        // Round trip: the expression written by asRunDocument must come back unchanged through the
        // document constructor, including the && and < that XML has to escape.
        assertEquals("{{a}} && {{b}} < 2", new RunInfo(ri.asRunDocument().getDoc()).getPathfinderVersionExp());

        String stg = "<?xml version=\"1.0\" ?><Run name=\"steps\" think=\"100\" pathfinder=\"false\"><LoadPattern>"
                + "<type>com.obvelor.lisa.coordinator.runpatterns.StepsPattern</type><ssinstances>4</ssinstances>"
                + "<upSeconds>4</upSeconds><ssSeconds>10</ssSeconds><downSeconds>4</downSeconds></LoadPattern></Run>";
        // Four instances with ramp-up, steady and ramp-down seconds plan two design-time entries,
        // although the XML gives no step count.
        assertEquals(2, new RunInfo(XMLUtils.openXMLDocFromStrBuffer(stg)).getLoadPattern().makeDesignTimeLoadPattern().size());
    }
}
