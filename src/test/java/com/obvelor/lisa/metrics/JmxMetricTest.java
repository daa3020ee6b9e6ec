/*
 * Samples JMX metric collectors against this JVM's own platform MBean server, which is published
 * through an RMI connector on a loopback-only port. startConnector opens that connector once for
 * the class and stopConnector closes it. Each collector that is sampled is built with connection()
 * and then round-tripped through saveAndLoad, which writes it with MetricsEditorSupport.writeXML
 * and reads it back into a RunInfo, so the tests use the loaded copy rather than the one they
 * constructed. The controller test drives MetricControllerImpl with a proxy TestCoordinator that
 * records every event sent to it. The process monitor, scale and numeric-string tests do not use
 * the connector.
 */
package com.obvelor.lisa.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.history.HistoryEvent;
import com.obvelor.lisa.history.MetricHistoryValue;
import com.obvelor.lisa.stats.MetricControllerImpl;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.stats.MetricCollector;
import com.obvelor.lisa.stats.MetricsEditorSupport;
import com.obvelor.lisa.stats.jmx.JMXConnection;
import com.obvelor.lisa.stats.jmx.JMXFactory;
import com.obvelor.lisa.stats.jmx.JSR160JMXConnection;
import com.obvelor.lisa.stats.jmx.JavaProcessMonitor;
import com.obvelor.lisa.stats.jmx.StatisticsData;
import com.obvelor.lisa.stats.jmx.StatsJMXCollector;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * A JMX metric as a run takes it: saved in the staging document's Metrics, loaded into the
 * RunInfo, initialized (connecting through JMXFactory) and sampled, against this JVM's platform
 * MBean server published on a local JMX connector on a free port.
 */
public class JmxMetricTest {

    /**
     * These are set once in startConnector and shared by every test; url is the address all
     * reachable collectors connect to.
     */
    private static Registry registry;
    private static JMXConnectorServer server;
    private static String url;

    @BeforeClass
    public static void startConnector() throws Exception {
        // Binding port 0 asks the OS for a free loopback port; the socket is closed before the
        // registry binds that port.
        int port;
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        // Every RMI server socket made through this factory listens only on the loopback address,
        // both for the registry and, through env, for the connector's own exported object.
        RMIServerSocketFactory local = p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
        registry = LocateRegistry.createRegistry(port, null, local);
        // This is the JNDI form of the URL: clients look the connector up in the RMI registry at
        // that port under the name jmxrmi.
        url = "service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi";
        Map<String, Object> env = new HashMap<String, Object>();
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, local);
        // Publishing the platform MBean server means the collectors read this JVM's own Threading
        // and Runtime MBeans.
        server = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(url), env,
                ManagementFactory.getPlatformMBeanServer());
        server.start();
    }

    @AfterClass
    public static void stopConnector() throws Exception {
        // The null checks let cleanup run even if startConnector failed before creating them;
        // unexporting with force true releases the registry even with calls in progress.
        if (server != null) server.stop();
        if (registry != null) UnicastRemoteObject.unexportObject(registry, true);
    }

    /**
     * It starts from a JSR160JMXConnection's own parameter list so every other setting keeps its
     * default, sets only the service URL, and lets JMXFactory build the connection by class name.
     */
    private static JMXConnection connection(String serviceUrl) throws Exception {
        ParameterList props = new JSR160JMXConnection().getProps();
        props.setParameterValue(JSR160JMXConnection.URL_KEY, serviceUrl);
        return JMXFactory.factory(JSR160JMXConnection.class.getName(), props);
    }

    /** Writes the collector as the staging document does and loads it back as a run does. */
    private static MetricCollector saveAndLoad(MetricCollector mc) throws Exception {
        return saveAndLoad(mc, null);
    }

    /**
     * The written metrics are wrapped in a TestCase element because loadMetrics reads from a
     * document element; the optional one-element savedXml array receives the text as written.
     */
    private static MetricCollector saveAndLoad(MetricCollector mc, String[] savedXml) throws Exception {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.print("<TestCase>");
        MetricsEditorSupport.writeXML(pw, Collections.singletonList(mc), 1, 10);
        pw.print("</TestCase>");
        pw.flush();
        if (savedXml != null) savedXml[0] = sw.toString();
        Element doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(sw.toString()))).getDocumentElement();
        RunInfo ri = new RunInfo();
        MetricsEditorSupport.loadMetrics(doc, ri);
        // Exactly one metric must come back, so a collector that fails to save or load stops the
        // test here.
        assertEquals(1, ri.getMetrics().size());
        return (MetricCollector) ri.getMetrics().get(0);
    }

    @Test
    public void platformMBeanAttributeIsSampledThroughTheCollector() throws Exception {
        JMXConnection jmx = connection(url);
        // The credentials are set before saving so the saved XML can be checked for how the
        // password is stored.
        jmx.getProps().setParameterValue(JSR160JMXConnection.USER_KEY, "monitor");
        jmx.getProps().setParameterValue(JSR160JMXConnection.PASSWORD_KEY, "s3cret-pw");
        String[] xml = new String[1];
        MetricCollector mc = saveAndLoad(new StatsJMXCollector(jmx, "java.lang:type=Threading", "ThreadCount"), xml);
        // the password is kept encrypted in the staging document
        assertFalse(xml[0], xml[0].contains("s3cret-pw"));
        assertTrue(xml[0], xml[0].contains("password_enc"));
        mc.initialize();
        assertTrue(mc.isInitialized());
        Object v = mc.getCurrentValue();
        assertTrue("a number: " + v, v instanceof Number);
        // The live count is read separately, and threads come and go between the two reads, so the
        // test allows a difference under 50 instead of equality.
        int live = ManagementFactory.getThreadMXBean().getThreadCount();
        assertTrue(v + " vs " + live, Math.abs(((Number) v).intValue() - live) < 50);
        assertTrue(mc.isValueNumber());

        // a String attribute turns the metric into a string metric
        MetricCollector name = saveAndLoad(new StatsJMXCollector(connection(url), "java.lang:type=Runtime", "VmName"));
        name.initialize();
        assertEquals(System.getProperty("java.vm.name"), name.getCurrentValue());
        assertTrue(name.isValueString());
    }

    /**
     * The metric controller of a staged test, as BaseCoordinator creates it: the run's JMX metric
     * is sampled every second once collecting starts, and the metric start and the samples go to
     * the coordinator as history events.
     */
    @Test
    public void metricControllerSamplesTheRunsMetric() throws Exception {
        System.setProperty("lisa.net.bindToAddress", "127.0.0.1");
        // An Environment is constructed before the controller; its arguments are passed as they
        // stand.
        new Environment("Coordinator Server", 2);
        final RunInfo ri = new RunInfo();
        // one metric that reads, and one whose object is not there (its samples are null)
        MetricCollector threads = saveAndLoad(new StatsJMXCollector(connection(url), "java.lang:type=Threading", "ThreadCount"));
        // The controller test needs one collector that reads and one whose object name does not
        // exist.
        MetricCollector missing = saveAndLoad(new StatsJMXCollector(connection(url), "java.lang:type=NoSuchThing", "Count"));
        ri.setMetrics(Arrays.asList(threads, missing));
        int port;
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        // Nothing listens at this service name; the proxy only returns it from getServiceName.
        final ServiceName sn = new ServiceName("tcp://localhost:" + port + "/MetricsTestCoordinator");
        final List<TestEvent> events = Collections.synchronizedList(new ArrayList<TestEvent>());
        // The proxy stands in for the coordinator. It answers the identity and run queries the
        // controller makes and collects every event passed to fireTestEvents or testEvent. For any
        // other method it returns false, 0 or 0L for boolean, int and long results and null
        // otherwise, so unboxing those primitive results does not throw.
        InvocationHandler h = (p, m, args) -> {
            switch (m.getName()) {
                case "getName": case "getRunName": return "metrics-run";
                case "getUniqueId": return "MTRUN1";
                case "getRunInfo": return ri;
                case "getServiceName": return sn;
                case "getStatus": return 1; // running
                case "fireTestEvents": events.addAll(Arrays.asList((TestEvent[]) args[0])); return null;
                case "testEvent": events.add((TestEvent) args[0]); return null;
                // Identity-based hashCode and equals let the proxy act as one distinct object in
                // sets and maps.
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == args[0];
                case "toString": return "metrics test coordinator";
                default:
                    Class<?> r = m.getReturnType();
                    return r == boolean.class ? (Object) false : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
            }
        };
        TestCoordinator c = (TestCoordinator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { TestCoordinator.class }, h);

        // Two metrics give two entries in getMSIList, and the controller starts paused until
        // startCollecting.
        MetricControllerImpl mci = new MetricControllerImpl(c, 1, 10);
        try {
            assertEquals(2, mci.getMSIList().size());
            assertTrue(mci.isPaused());
            mci.startCollecting();
            List<Double> read = new ArrayList<Double>();
            List<Double> unread = new ArrayList<Double>();
            // The loop polls up to 60 times at 100 ms, about 6 seconds, until each metric has two
            // samples; the lists are rebuilt on every pass because events only grows.
            for (int i = 0; i < 60 && (read.size() < 2 || unread.size() < 2); i++) {
                Thread.sleep(100);
                read.clear();
                unread.clear();
                // Iterating a synchronizedList needs the list's own lock, as the Collections API
                // requires, because the handler keeps adding events from other threads.
                synchronized (events) {
                    for (TestEvent e : events) {
                        Object o = e instanceof HistoryEvent ? ((HistoryEvent) e).getHistoryObject() : null;
                        // Only events with id 57 carrying a MetricHistoryValue count as samples;
                        // the value's long description, matched against each metric's help string,
                        // tells which metric a sample belongs to.
                        if (e.getEventId() == 57 && o instanceof MetricHistoryValue) {
                            MetricHistoryValue v = (MetricHistoryValue) o;
                            if (threads.getMetricHelpString().equals(v.getLongDesc())) read.add(v.getValue());
                            if (missing.getMetricHelpString().equals(v.getLongDesc())) unread.add(v.getValue());
                        }
                    }
                }
            }
            // each metric is known by its own name
            assertFalse(threads.getShortName().equals(missing.getShortName()));
            assertTrue("samples sent: " + read, read.size() >= 2);
            assertFalse("samples sent: " + read, read.contains(null));
            assertTrue(read.get(0) > 0);
            assertTrue(mci.getMetric(threads.getShortName()).getLastValue() instanceof Number);
            // a metric without a value goes on being sampled, as nulls
            assertTrue("null samples sent: " + unread, unread.size() >= 2);
            // The second null sample shows that sampling went on after the first read gave
            // nothing.
            assertNull(unread.get(1));
            boolean started = false;
            synchronized (events) {
                // Any event with id 56 in the log satisfies this check.
                for (TestEvent e : events) started |= e.getEventId() == 56;
            }
            assertTrue("metric start sent", started);
        } finally {
            // Stopping in finally ends sampling even when an assertion fails, so the controller
            // does not keep sending events after the test.
            mci.stopCollecting();
        }
    }

    @Test
    public void unreachableAgentOrUnknownObjectGivesNoValue() throws Exception {
        // no agent behind the URL: a sample is null, not an exception
        int free;
        // The socket is closed again, so nothing listens on this port and no connector can be
        // reached at the URL built from it.
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            free = s.getLocalPort();
        }
        MetricCollector gone = saveAndLoad(new StatsJMXCollector(connection(
                "service:jmx:rmi:///jndi/rmi://localhost:" + free + "/jmxrmi"), "java.lang:type=Threading", "ThreadCount"));
        gone.initialize();
        // initialize returns without throwing, and the sample is null.
        assertNull(gone.getCurrentValue());

        MetricCollector unknown = saveAndLoad(new StatsJMXCollector(connection(url), "java.lang:type=NoSuchThing", "Count"));
        unknown.initialize();
        assertNull(unknown.getCurrentValue());
    }

    @Test
    public void processMonitorReadsThisJvmFromThePlatformMBeanServer() {
        // the coordinator's capacity check; no Sigar native library here
        System.setProperty("lisa.jpm.useSigar", "false");
        JavaProcessMonitor jpm = new JavaProcessMonitor();
        assertTrue(jpm.refresh());
        StatisticsData sd = jpm.getStatisticsData();
        assertTrue(sd.getHeapMb() > 0);
        assertTrue(sd.getNumThreads() > 0);
        assertTrue(sd.getThisJvmsCpuLoadPercent() >= 0);
        assertTrue(jpm.toXML(), jpm.toXML().contains("<heapMb>" + sd.getHeapMb() + "</heapMb>"));
    }

    @Test
    public void aNewProcessMonitorCollectsRightAfterAnotherOneDid() {
        System.setProperty("lisa.jpm.useSigar", "false");
        // The first monitor refreshes and is dropped; the second must still refresh successfully
        // straight after it.
        assertTrue(new JavaProcessMonitor().refresh());
        JavaProcessMonitor second = new JavaProcessMonitor();
        assertTrue(second.refresh());
        assertTrue(second.getStatisticsData().getNumThreads() > 0);
    }

    @Test
    public void everyOfferedScaleIsAcceptedAndShownAsPicked() {
        // Scale handling needs no connection, so the no-argument constructor is enough.
        MetricCollector mc = new StatsJMXCollector();
        // Every offered scale string must come back unchanged from getTableVisibleScale.
        for (String s : MetricCollector.SCALES_STRINGS) {
            mc.setScale(s);
            assertEquals(s, mc.getTableVisibleScale());
        }
        mc.setScale(MetricCollector.AUTO_SCALE_STRING);
        // The auto-scale string maps to the AUTO_SCALE constant; a delta of 0 requires an exact
        // match.
        assertEquals(MetricCollector.AUTO_SCALE, mc.getScale(), 0);
    }

    @Test
    public void numericStringsBecomeNumbers() {
        // A whole number comes back as a Long and a decimal with an exponent as a Double: 1.5E-3
        // gives 0.0015.
        assertEquals(-12L, StatsJMXCollector.detectNumericString("-12"));
        assertEquals(0.0015d, StatsJMXCollector.detectNumericString("1.5E-3"));
        // Each of these comes back as the same String rather than a Number: an exponent without a
        // decimal point, a leading plus, a trailing or leading bare point, the empty string, two
        // points and letters.
        for (String s : new String[] { "1E5", "+3", "1.", ".5", "", "1.2.3", "abc" }) {
            assertEquals(s, StatsJMXCollector.detectNumericString(s));
        }
        // Twenty nines exceed the long range, and the result must not be any kind of Number.
        assertFalse(StatsJMXCollector.detectNumericString("99999999999999999999") instanceof Number);
    }
}
