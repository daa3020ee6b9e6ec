/*
 * A test metric collector whose initialization hook blocks the calling thread for two minutes and
 * then returns true, so it becomes ready only after a long delay. Once running, its samples come
 * from a counter shared by every instance of the class, so consecutive samples differ. It takes no
 * XML configuration, writes nothing, and reports through an empty MetricTest.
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

public class MetricCollectorTestInitTimeout extends MetricCollector implements Serializable {

    private static final Log log      = LogFactory.getLog("com.obvelor.lisa.stats.MetricCollectorTest");

    public MetricCollectorTestInitTimeout() {
        setValueType(MetricCollector.VALUE_GAUGE);
        setPreferredColor(new Color(200, 100, 100));
    }

    // sleeps two minutes before reporting success
    @Override
    protected boolean subInitializeCollector() {
        try {
            Thread.sleep(120000);
        } catch (InterruptedException e) {
        }
        return true;
    }

    public void initializeCollector(Element complex) throws TestDefException {
        // not configurable at this time
    }

    public String getShortName() {
        return ModuleLegacy.resources.get("autogen.stats.MetricCollectorTestInitTimeout.str.0");
    }

    public String getMetricHelpString() {
        return ModuleLegacy.resources.get("autogen.stats.MetricCollectorTestInitTimeout.str.1");
    }

    /**
     * Static, so all instances of this class draw from one counter.
     */
    static long      l        = 0;

    Object           lock     = new Object();

    protected Object fetchMetricValue() {
        // Post-increment returns the old value boxed as a Long: 0, then 1, then 2, across all
        // instances; being a Number, it reaches history as a double.
        return l++;
    }

    protected void stopCollecting() {
        setCoordinator(null);
    }

    public String toString() {
        // Must override here. getShortName uses a table lookup.
        return getMetricHelpString();
    }

    public Metric createReportMetric(int sampleRate, int intervalSize) {
        // The sample rate and interval size are ignored; a new, empty MetricTest is returned each
        // time.
        MetricTest mtmp = new MetricTest();

        return mtmp;
    }

    public void subWriteXML(PrintWriter out) {
        // Do nothing.
    }
}
