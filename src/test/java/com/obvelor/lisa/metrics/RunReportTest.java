package com.obvelor.lisa.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisa.coordinator.ReportGenerator;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.history.CycleExecHistory;
import com.obvelor.lisa.history.HistoryEvent;
import com.obvelor.lisa.history.MetricHistoryStart;
import com.obvelor.lisa.history.MetricHistoryValue;
import com.obvelor.lisa.history.NodeExecHistory;
import com.obvelor.lisa.history.TestRunHistory;
import com.obvelor.lisa.report.DefaultReportToDataModel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.utils.ErrorReportGenerator;
import com.obvelor.lisa.utils.JpaUtil;
import com.obvelor.lisa.utils.PersistentMapImpl;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The report of a run: the staging document names the DefaultReportToDataModel reporter, the
 * coordinator attaches it to the run's events (ReportGenerator.attachEventConsumers), and the
 * test start, the metric start and samples the metric controller raises, and the test end are
 * written through the history writer into the embedded Derby reporting database.
 */
public class RunReportTest {

    private static final String STAGING = "<Run name=\"report\" pathfinder=\"false\">"
            + "<EventConsumer type=\"com.obvelor.lisa.report.DefaultReportToDataModel\">"
            + "<params><watchMetrics>true</watchMetrics><maxErrors>100</maxErrors></params></EventConsumer>"
            + "<Metrics><SampleRate>1</SampleRate><IntervalRate>10</IntervalRate></Metrics></Run>";

    /** The coordinator side of one staged test, as much of it as the reporter asks for. */
    private static final class Coordinator implements InvocationHandler {
        final String id = "RPT" + System.nanoTime();
        final RunInfo ri;
        final long start = System.currentTimeMillis();
        final List<Object[]> listeners = new ArrayList<Object[]>();
        TestRunHistory history;
        TestCoordinator proxy;

        Coordinator(RunInfo ri) {
            this.ri = ri;
            proxy = (TestCoordinator) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] { TestCoordinator.class }, this);
        }

        public Object invoke(Object p, Method m, Object[] args) throws Throwable {
            switch (m.getName()) {
                case "getName": case "getRunName": return "report-run";
                case "getUniqueId": return id;
                case "getRunInfo": return ri;
                case "getStartTime": return start;
                case "getDefaultReportHistoryParameters": return DefaultReportToDataModel.findDefaultReportToDataModel(ri);
                case "getTestRunHistory":
                    if (history == null) history = new TestRunHistory(proxy);
                    return history;
                case "addTestEventListener": listeners.add(args); return null;
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == args[0];
                case "toString": return "coordinator " + id;
                default:
                    Class<?> r = m.getReturnType();
                    if (r == boolean.class) return false;
                    if (r == int.class) return 0;
                    if (r == long.class) return 0L;
                    return null;
            }
        }

        /** Raise an event to the listeners whose filter does not hold it back. */
        void raise(TestEvent ev) throws Exception {
            for (Object[] l : listeners) {
                boolean held = false;
                for (int id : (int[]) l[1]) held |= id == ev.getEventId();
                if (!held) ((TestEventListener) l[0]).testEvent(ev);
            }
        }
    }

    private static TestEvent event(int id) {
        return new TestEvent("report", "report-run", "", 0, 0, id, "report", "", "", "");
    }

    private static void reportingDatabase() throws Exception {
        // no registry here, so the reporting pool is an embedded database instead of the registry's
        System.setProperty("lisadb.pool.reporting.driverClass", "org.apache.derby.jdbc.EmbeddedDriver");
        System.setProperty("lisadb.pool.reporting.url", "jdbc:derby:reporting;create=true");
        // as every program starts: the settings (the reporting pool) come from the Environment
        new Environment("metrics report test");
        if (System.getProperty("derby.system.home") == null) {
            System.setProperty("derby.system.home", Files.createTempDirectory("rpt-derby").toString());
        }
    }

    @Test
    public void runEventsAreWrittenToTheReportingDatabase() throws Exception {
        reportingDatabase();
        RunInfo ri = new RunInfo(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(STAGING))));
        assertEquals(1, ri.getReportGenerators().size());
        Coordinator c = new Coordinator(ri);
        ReportGenerator.attachEventConsumers(c.proxy, ri.getReportGenerators());

        c.raise(event(TestEvent.EVENT_TESTSTARTED));
        // as MetricControllerImpl fires them for one collector
        c.raise(new HistoryEvent("metrics", null, 56, c.id, new MetricHistoryStart(c.id, "threads", "JVM threads", "<Metrics/>")));
        for (int i = 0; i < 3; i++) {
            c.raise(new HistoryEvent("metrics", null, 57, c.id, new MetricHistoryValue(c.id, "JVM threads", c.start + i * 1000L, 10.0 + i)));
        }
        c.raise(event(TestEvent.EVENT_TESTENDED));

        // the history writer commits on its own thread; the first commit creates the tables
        TestRunHistory trh = null;
        long values = 0;
        for (int i = 0; i < 60 && (trh == null || values < 3); i++) {
            Thread.sleep(500);
            EntityManager em = JpaUtil.getReportUtil().getIsolatedEm();
            try {
                trh = em.find(TestRunHistory.class, c.id);
                values = (Long) em.createQuery("select count(v) from MetricHistoryValue v where v.stagingId = :id")
                        .setParameter("id", c.id).getSingleResult();
            } finally {
                em.close();
            }
        }
        assertNotNull("the run's history", trh);
        assertEquals(3, values);
    }

    /** Taking the read-only entity manager leaves the other entity managers writing. */
    @Test
    public void aValueIsStoredAfterTheReadOnlyEntityManagerIsTaken() throws Exception {
        reportingDatabase();
        JpaUtil.getReportUtil().getReadOnlyEm();
        String namespace = "rpt" + System.nanoTime();
        PersistentMapImpl.put(namespace, "key", "stored");
        JpaUtil.getReportUtil().flushAllCaches();
        assertEquals("stored", PersistentMapImpl.get(namespace, "key"));
    }

    @Test
    public void htmlReportOfARunsCycles() throws Exception {
        // the events a run raises, collected as TestRunner collects them for -html
        IntegratorTest.Run r = new IntegratorTest.Run(IntegratorTest.order("S", ""));
        List<HistoryEvent> cycles = new ArrayList<HistoryEvent>();
        for (TestEvent e : r.events) {
            if (e.getEventId() == TestEvent.EVENT_CYCLE_HISTORY && e instanceof HistoryEvent) {
                cycles.add((HistoryEvent) e);
            }
        }
        assertEquals(1, cycles.size());
        File out = File.createTempFile("run-report", ".html");
        try {
            new ErrorReportGenerator("com/obvelor/lisa/gui/xsl/history-report.xsl").writeReport(null, null, cycles, out.getPath());
            String html = new String(Files.readAllBytes(out.toPath()), "UTF-8");
            assertTrue(html, html.contains("<td>RUN</td>"));
            assertTrue(html, html.contains("<h1>Test run report</h1>"));
        } finally {
            out.delete();
        }
    }

    @Test
    public void reporterSettingsAndDefaults() throws Exception {
        DefaultReportToDataModel rg = new DefaultReportToDataModel();
        ParameterList pl = new ParameterList();
        rg.initialize(pl);
        // metrics and request/response are on unless the staging document says otherwise
        assertTrue(DefaultReportToDataModel.isWatchMetrics(pl));
        assertTrue(DefaultReportToDataModel.isWatchReqResp(pl));
        assertFalse(DefaultReportToDataModel.isWatchAllEvents(pl));
        assertFalse(DefaultReportToDataModel.isWatchProps(pl));
        // a reporter that is not in the run does not report
        assertEquals(null, DefaultReportToDataModel.findDefaultReportToDataModel(new RunInfo()));
        // its filter lets the history events through and holds back the step-level ones
        List<Integer> held = new ArrayList<Integer>();
        for (int id : rg.getFilter()) held.add(id);
        for (int id : new int[] { TestEvent.EVENT_TESTSTARTED, TestEvent.EVENT_TESTENDED, 56, 57 }) {
            assertFalse(String.valueOf(id), held.contains(id));
        }
        assertTrue(held.contains(15));
    }

    private static Element parseXml(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /** A cycle written to its history XML and read back keeps its steps oldest first. */
    @Test
    public void aCycleReadBackKeepsItsStepsOldestFirst() throws Exception {
        CycleExecHistory cycle = new CycleExecHistory(parseXml("<CycleHistory/>"), false);
        for (String name : new String[] { "first", "second", "third" }) {
            NodeExecHistory step = new NodeExecHistory(parseXml("<StepExecHistory><Time>1</Time></StepExecHistory>"));
            step.setStepName(name);
            cycle.getStepHistories().add(step);
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        cycle.writeXML(pw, true);
        pw.flush();

        CycleExecHistory again = new CycleExecHistory(parseXml(sw.toString()), false);
        List<String> names = new ArrayList<String>();
        for (Object o : again.getStepHistories()) {
            names.add(((NodeExecHistory) o).getStepName());
        }
        assertEquals("[first, second, third]", names.toString());
    }

    /** A random CLOB string is made without running out of memory. */
    @Test
    public void aClobStringIsLongerThanAnyStringColumn() throws Exception {
        assertTrue(JpaUtil.MakeClobString().length() > JpaUtil.MAX_STR_LEN);
    }

    /** A parameter list that allows no duplicates keeps that after a trip through the database format. */
    @Test
    public void aParameterListWithoutDuplicatesReadsBackWithoutDuplicates() throws Exception {
        reportingDatabase();
        ParameterList pl = new ParameterList(false);
        pl.addParameter(new Parameter("k", "v"));
        ParameterList back = JpaUtil.getReportUtil().paramListFromDB(JpaUtil.getReportUtil().paramListToDB(pl));
        assertFalse(back.isDupesAllowed());
    }
}
