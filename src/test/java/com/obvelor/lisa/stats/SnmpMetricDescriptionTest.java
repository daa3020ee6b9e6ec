/*
 * Checks that two SNMP metrics loaded from one staging document stay distinct. It builds the
 * document, loads it into a RunInfo through MetricsEditorSupport, and compares the two collectors'
 * help string and status records.
 */
package com.obvelor.lisa.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.obvelor.lisa.coordinator.RunInfo;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * Two SNMP metrics of one staging document keep apart: the report and the metric table tell
 * metrics apart by their description (MetricStatusInfo.equals, MetricHistoryValue).
 */
public class SnmpMetricDescriptionTest {

    /**
     * Template for one SNMP metric element; the %s takes the OID, so every other field is
     * identical between the two metrics.
     */
    private static final String METRIC = "<Metric type=\"" + SNMPCollector.class.getName() + "\"><scale>1.0</scale>"
            + "<host>localhost</host><port>1</port><oid>%s</oid><community>public</community></Metric>";

    @Test
    public void twoSnmpMetricsOfOneRunHaveTwoDescriptions() throws Exception {
        // The two metrics differ only in their OID, so any difference in description must come
        // from the OID.
        String xml = "<TestCase><Metrics><SampleRate>1</SampleRate><IntervalRate>10</IntervalRate>"
                + String.format(METRIC, "1.3.6.1.2.1.2.2.1.10.1") + String.format(METRIC, "1.3.6.1.2.1.2.2.1.16.1")
                + "</Metrics></TestCase>";
        RunInfo ri = new RunInfo();
        MetricsEditorSupport.loadMetrics(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getDocumentElement(), ri);
        // The collectors come back in document order, so index 0 is the first OID.
        MetricCollector in = (MetricCollector) ri.getMetrics().get(0);
        MetricCollector out = (MetricCollector) ri.getMetrics().get(1);
        // Closing in finally releases both collectors even when an assertion fails.
        try {
            assertEquals("SNMP 1.3.6.1.2.1.2.2.1.10.1 on localhost", in.getMetricHelpString());
            assertFalse(new MetricStatusInfo(in, "in", null).equals(new MetricStatusInfo(out, "out", null)));
        } finally {
            in.close();
            out.close();
        }
    }
}
