/*
 * A test metric collector whose initialization hook sleeps before returning true, so it reaches a
 * ready state only after a delay shorter than the two-minute variant. Its samples come from a
 * static counter that all instances of the class share. It takes no XML configuration and writes
 * none, and its report metric is an empty MetricTest.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.report.model.Metric;
import com.obvelor.lisa.report.model.MetricTest;
import com.obvelor.lisa.test.TestDefException;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

// waits 30 seconds, then passes
public class MetricCollectorTestLongInit extends MetricCollector implements Serializable {

    private static final Log log      = LogFactory.getLog("com.obvelor.lisa.stats.MetricCollectorTest");

    public MetricCollectorTestLongInit() {
        setValueType(MetricCollector.VALUE_GAUGE);
        setPreferredColor(new Color(200, 0, 0));
    }

    // sleeps 30 seconds before reporting success
    @Override
    protected boolean subInitializeCollector() {
        try {
            Thread.sleep(30000);
        } catch (InterruptedException e) {
        }
        return true;
    }

    public void initializeCollector(Element complex) throws TestDefException {
        // not configurable at this time
    }

    public String getShortName() {
        return ModuleLegacy.resources.get("autogen.stats.MetricCollectorTestLongInit.str.0");
    }

    public String getMetricHelpString() {
        return ModuleLegacy.resources.get("autogen.stats.MetricCollectorTestLongInit.str.1");
    }

    /**
     * One counter per class, shared by all instances.
     */
    static long      l        = 0;

    Object           lock     = new Object();

    protected Object fetchMetricValue() {
        // Returns the value before incrementing, as a Long, so the first sample is 0 and each
        // later one is one higher, whichever instance asks.
        return l++;
    }

    protected void stopCollecting() {
        // Only detaches the coordinator; addCollector in the controller assigns it again.
        setCoordinator(null);
    }

    public String toString() {
        // Must override here. getShortName uses a table lookup.
        return getMetricHelpString();
    }

    public Metric createReportMetric(int sampleRate, int intervalSize) {
        // Arguments are unused; every call builds a fresh, empty MetricTest.
        MetricTest mtmp = new MetricTest();

        return mtmp;
    }

    public void subWriteXML(PrintWriter out) {
        // Do nothing.
    }
}
