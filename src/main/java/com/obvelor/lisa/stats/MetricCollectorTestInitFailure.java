/*
 * A test metric collector whose initialization hook returns false, so it stays in the
 * failed-initialization state. MetricControllerImpl.eventReceipt stores a null value for a
 * collector that reports itself uninitialized, without asking it for a value. Its own value fetch
 * returns null as well. It takes no XML configuration, writes nothing in subWriteXML, and its
 * report metric is an empty MetricTest.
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

public class MetricCollectorTestInitFailure extends MetricCollector implements Serializable {

    private static final Log     log         = LogFactory.getLog("com.obvelor.lisa.stats.MetricCollectorTest");

    public MetricCollectorTestInitFailure() {
        // Declared as a gauge, with the colour this collector asks to be drawn in.
        setValueType(MetricCollector.VALUE_GAUGE);
        setPreferredColor(new Color(200, 150, 150));
    }

    //returning false makes initialize fail
    @Override
    protected boolean subInitializeCollector() {
        return false;
    }

    public void initializeCollector(Element complex) throws TestDefException {
        // not configurable at this time
    }

    public String getShortName() {
        return ModuleLegacy.resources.get("autogen.stats.MetricCollectorTestInitFailure.str.0");
    }

    public String getMetricHelpString() {
        return ModuleLegacy.resources.get("autogen.stats.MetricCollectorTestInitFailure.str.1");
    }

    static long      l           = 0;

    Object           lock        = new Object();

    protected Object fetchMetricValue() {
        // Gives no sample; fireTestEvent turns any value that is not a Number into a null Double.
        return null;
    }

    protected void stopCollecting() {
        // Dropping the coordinator is the only cleanup; MetricControllerImpl.addCollector sets it
        // again if the collector is added back.
        setCoordinator(null);
    }

    public String toString() {
        // Must override here. getShortName uses a table lookup.
        return getMetricHelpString();
    }

    public Metric createReportMetric(int sampleRate, int intervalSize) {
        // Both arguments are ignored; each call returns a new, empty MetricTest.
        MetricTest mtmp = new MetricTest();

        return mtmp;
    }

    public void subWriteXML(PrintWriter out) {
        // Do nothing.
    }
}
