/*
 * Checks the SNMP metric collector as a run loads it from a staging document built in memory. Each
 * test loads one metric through load, pointed at a loopback UDP port. The first test binds a small
 * SNMP agent there that answers GETs with a fixed counter, the second leaves the port silent, and
 * the third writes the metric back to XML and reloads it. Every test closes the collectors it made
 * in a finally block, and the agent too when one is started.
 */
package com.obvelor.lisa.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.report.model.SNMPMetric;
import com.obvelor.lisa.stats.MetricCollector;
import com.obvelor.lisa.stats.MetricsEditorSupport;
import com.obvelor.lisa.stats.SNMPCollector;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.xml.sax.InputSource;

/**
 * The SNMP metric as a run loads it from the staging document, sampled from a small SNMP agent
 * this test answers GET requests with on a free local UDP port; and with no agent at all.
 */
public class SnmpMetricTest {

    private static final String OID = "1.3.6.1.2.1.2.2.1.10.1"; // ifInOctets.1

    /**
     * Wraps one SNMPCollector Metric element in the TestCase/Metrics shape that loadMetrics reads,
     * with sample rate 1 and interval rate 10. It returns the first metric added to a fresh
     * RunInfo, so the port given here is the one the collector queries.
     */
    private static MetricCollector load(int port) throws Exception {
        String xml = "<TestCase><Metrics><SampleRate>1</SampleRate><IntervalRate>10</IntervalRate>"
                + "<Metric type=\"" + SNMPCollector.class.getName() + "\"><scale>1.0</scale>"
                + "<host>localhost</host><port>" + port + "</port><oid>" + OID + "</oid><community>public</community>"
                + "</Metric></Metrics></TestCase>";
        RunInfo ri = new RunInfo();
        MetricsEditorSupport.loadMetrics(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement(), ri);
        return (MetricCollector) ri.getMetrics().get(0);
    }

    /**
     * Binding port 0 lets the system pick an unused loopback port. The socket closes on return, so
     * the agent can take that port next, or it can be left with no listener at all.
     */
    private static int freeUdpPort() throws Exception {
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    @Test
    public void counterIsSampledFromAnAgent() throws Exception {
        int port = freeUdpPort();
        // The agent listens on the same loopback address and port that the metric's XML points the
        // collector at.
        final Snmp agent = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getLoopbackAddress(), port)));
        agent.addCommandResponder(new CommandResponder() {
            public void processPdu(CommandResponderEvent ev) {
                PDU req = ev.getPDU();
                if (req == null || req.getType() != PDU.GET) return;
                // Cloning the request keeps its request id and variable bindings, so the response
                // answers the collector's pending GET; only the type, error status and values
                // change.
                PDU resp = (PDU) req.clone();
                resp.setType(PDU.RESPONSE);
                resp.setErrorStatus(0);
                for (VariableBinding vb : resp.getVariableBindings()) {
                    // The metric's OID reads as 4242, the value the test then expects from
                    // getCurrentValue; any other OID asked for reads as 0.
                    vb.setVariable(OID.equals(vb.getOid().toString()) ? new Counter32(4242) : new Counter32(0));
                }
                try {
                    ev.getMessageDispatcher().returnResponsePdu(ev.getMessageProcessingModel(), ev.getSecurityModel(),
                            ev.getSecurityName(), ev.getSecurityLevel(), resp, ev.getMaxSizeResponsePDU(),
                            ev.getStateReference(), new StatusInformation());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // Marking the event processed tells the dispatcher that this responder has handled
                // the request.
                ev.setProcessed(true);
            }
        });
        // The transport must be listening before the collector is initialized and sampled, or its
        // GET finds nothing on the port.
        agent.listen();
        MetricCollector mc = load(port);
        try {
            mc.initialize();
            assertTrue(mc.isInitialized());
            assertEquals(4242L, mc.getCurrentValue());
            assertTrue(mc.isValueNumber());
        } finally {
            // The collector is closed before the agent that serves it.
            mc.close();
            agent.close();
        }
    }

    @Test
    public void noAgentReadsAsZero() throws Exception {
        // Nothing listens on this port, so every GET goes unanswered.
        MetricCollector mc = load(freeUdpPort());
        try {
            mc.initialize();
            long t = System.currentTimeMillis();
            assertEquals(0L, mc.getCurrentValue());
            // The unanswered read must come back as 0 rather than throw, and within ten seconds,
            // so the wait for a reply is bounded.
            assertTrue(System.currentTimeMillis() - t < 10000);
        } finally {
            mc.close();
        }
    }

    @Test
    public void savedV1MetricLoadsAgainAsV1() throws Exception {
        MetricCollector mc = load(freeUdpPort());
        MetricCollector again = null;
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // Sample rate 1 and interval rate 10 match what load put in the document. The output
            // is wrapped in TestCase below so that loadMetrics sees the same outer shape.
            MetricsEditorSupport.writeXML(pw, Collections.singletonList(mc), 1, 10);
            pw.flush();
            RunInfo ri = new RunInfo();
            MetricsEditorSupport.loadMetrics(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader("<TestCase>" + sw + "</TestCase>"))).getDocumentElement(), ri);
            again = (MetricCollector) ri.getMetrics().get(0);
            // The metric was first loaded with no version element. After the write and reload, its
            // report metric must still mark it as v1.
            assertEquals(Boolean.TRUE, ((SNMPMetric) again.createReportMetric(1, 10)).getV1attr());
        } finally {
            mc.close();
            // again stays null if writing or reloading threw, so only a collector that was
            // actually created is closed.
            if (again != null) {
                again.close();
            }
        }
    }
}
