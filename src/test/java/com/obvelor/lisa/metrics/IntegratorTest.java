package com.obvelor.lisa.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisa.FeatureMatrix;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisaint.CompInfo;
import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.LisaIntFilterBase;
import com.obvelor.lisaint.PathfinderOneSupport;
import com.obvelor.lisaint.PathfinderSupport;
import com.obvelor.lisaint.TransInfo;
import com.obvelor.lisaint.java.HasLisaIntegrator;
import com.obvelor.lisaint.java.JavaFilter;
import com.obvelor.lisaint.java.JavaIntegrator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.junit.Test;

/**
 * The integrator as a run takes it: a step's response carries the Integrator XML the system
 * under test built (JavaIntegrator, Base64 in a LISAINT tag); with Pathfinder on for the test
 * case, the step's tracking reads it back, stores it and its properties in the test state, and
 * the LisaInt assertion of the step reads it from there.
 */
public class IntegratorTest {

    static final class Run {
        final TestCase tc;
        final TestExec ts;
        final List<String> steps = new ArrayList<String>();
        final List<TestEvent> events = new ArrayList<TestEvent>();

        /** Runs the test case with the system under test's Integrator in the first step's response. */
        Run(Integrator fromSut) throws Exception {
            String xml;
            try (InputStream in = IntegratorTest.class.getResourceAsStream("integrator.tst")) {
                xml = new String(in.readAllBytes(), "UTF-8");
            }
            xml = xml.replace("${lisaint}", Base64.getEncoder().encodeToString(fromSut.toXML().getBytes("UTF-8")));
            tc = TestCase.loadTestCase(TestCase.openTestCaseDocFromStringBuffer(xml, "integrator.tst"), null);
            // as CoordinatorImpl.setupRunDoc does for a staging document with pathfinder="1"
            tc.setPathfinderVersion(1);
            tc.prepare();
            ts = new TestExec(tc, "RUN", null, 1, 0);
            ts.getTestEventMgr().addListener(new TestEventListener() {
                public void testEvent(TestEvent event) {
                    synchronized (events) {
                        events.add(event);
                        if (event.getEventId() == 15) {
                            steps.add(event.getShortDesc());
                        }
                    }
                }
            }, new int[0], true);
            tc.executeTest(ts);
        }
    }

    /** What the system under test builds for one request: a transaction with a DAO below it. */
    static Integrator order(String status, String statusMsg) {
        JavaIntegrator ji = new JavaIntegrator();
        TransInfo t = ji.getCurTrans();
        t.setName("OrderService");
        t.setLISAProp("orderId", "42");
        CompInfo dao = new CompInfo();
        dao.setName("InventoryDAO");
        dao.setLISAProp("stock", "7");
        dao.setBuildStatus(status, statusMsg);
        t.getChildren().add(dao);
        return Integrator.fromXML(ji.toXML());
    }

    @Test
    public void integratorInTheResponseReachesStateAndAssertion() throws Exception {
        Run r = new Run(order("S", ""));
        assertEquals(java.util.Arrays.asList("order", "check", "end"), r.steps);
        assertEquals("42", r.ts.getStateValue("orderId"));
        assertEquals("7", r.ts.getStateValue("stock"));

        Integrator ig = LisaIntFilterBase.getIntegratorForStep(r.ts, "order");
        TransInfo trans = ig.getCurTrans();
        assertEquals("OrderService", trans.getName());
        CompInfo dao = trans.getChildren().get(0);
        assertEquals("InventoryDAO", dao.getName());
        assertSame(trans, dao.getParent());
        // the times are those the system under test measured, not remeasured on reading
        long wall = trans.getJvmInfo().getWallclockMillis();
        assertTrue(String.valueOf(wall), wall >= 0 && wall < 60000);
        String xml = (String) r.ts.getStateObject(LisaIntFilterBase.propNameForIntegrationXML("order"));
        assertTrue(xml, xml.contains("InventoryDAO"));
        assertEquals(ig.toXML(), Integrator.fromXML(xml).toXML());
    }

    @Test
    public void failedOrMissingComponentFailsTheTest() throws Exception {
        // the component's build status F sends the test to fail
        Run r = new Run(order("F", "out of stock"));
        assertEquals(java.util.Arrays.asList("order", "fail"), r.steps);
        boolean said = false;
        for (TestEvent e : r.events) {
            said |= "out of stock".equals(e.getLongDesc());
        }
        assertTrue(said);

        // no InventoryDAO in the integrator: the step's LisaInt assertion sends it to fail
        JavaIntegrator noDao = new JavaIntegrator();
        noDao.getCurTrans().setName("OrderService");
        r = new Run(Integrator.fromXML(noDao.toXML()));
        assertEquals(java.util.Arrays.asList("order", "fail"), r.steps);
    }

    @Test
    public void responseFormsAndTheLicenceGate() throws Exception {
        JavaIntegrator ji = new JavaIntegrator();
        ji.getCurTrans().setName("Billing");
        String xml = ji.toXML();

        // LISAINT2: Base64 of zlib-compressed XML
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(bos)) {
            z.write(xml.getBytes("UTF-8"));
        }
        String v2 = "<r><LISAINT2>" + Base64.getEncoder().encodeToString(bos.toByteArray()) + "</LISAINT2></r>";
        assertEquals("Billing", PathfinderOneSupport.getPF1IntegratorFromResponse(v2).getCurTrans().getName());

        assertNull(PathfinderOneSupport.getPF1IntegratorFromResponse("<r>plain</r>"));
        assertNull(PathfinderOneSupport.getPF1IntegratorFromResponse("<LISAINT>not base64 xml</LISAINT>"));
        assertFalse(PathfinderOneSupport.doesRespHaveLisaIntegrator("</LISAINT><LISAINT>"));

        // the Java filter reads HasLisaIntegrator objects only with the LisaInt licence feature
        HasLisaIntegrator sut = () -> xml;
        assertFalse(FeatureMatrix.canLisaInt());
        Run r = new Run(order("S", ""));
        assertFalse(new JavaFilter().executeFilterLogic(r.ts, sut));
    }

    @Test
    public void aChildIntegratorKeepsTheStepsOwnIntegrator() throws Exception {
        // the order service called a stock service, whose integrator came back inside its transaction
        Integrator top = order("S", "");
        JavaIntegrator stock = new JavaIntegrator();
        stock.getCurTrans().setName("StockService");
        top.getCurTrans().getChildIntegrators().add(Integrator.fromXML(stock.toXML()));
        Run r = new Run(top);
        // the step's LisaInt assertion still finds InventoryDAO, so the test does not go to fail
        assertEquals(java.util.Arrays.asList("order", "check", "end"), r.steps);
        assertEquals("OrderService", LisaIntFilterBase.getIntegratorForStep(r.ts, "order").getCurTrans().getName());
    }

    /** With agent-based Pathfinder, the frame of a step that returned no response at once is kept. */
    @Test
    public void theAgentFrameOfAStepWithNoResponseIsKept() throws Exception {
        String xml = "<TestCase name=\"pf\" version=\"5\"><Node name=\"call\" type=\"com.obvelor.lisa.test.TestNodeLogger\" next=\"end\">"
                + "<log>x</log></Node><Node name=\"end\" type=\"com.obvelor.lisa.test.NormalEnd\"/></TestCase>";
        TestCase tc = TestCase.loadTestCase(TestCase.openTestCaseDocFromStringBuffer(xml, "pf.tst"), null);
        tc.setPathfinderVersion(2);
        tc.prepare();
        TestExec ts = new TestExec(tc, "RUN", null, 1, 0);
        tc.getNode("call").setQuiet(false);
        PathfinderSupport.PathHolder ph = PathfinderSupport.getLastPathHolder(ts, tc.getNode("call"));
        assertEquals("call", ph.i.getCurTrans().getName());
    }
}
