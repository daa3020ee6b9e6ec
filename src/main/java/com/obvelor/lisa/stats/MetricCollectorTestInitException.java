/*
 * Test gauge collector whose initialization always throws, so MetricCollector's init thread
 * catches the exception, records the failure and logs it, and isInitialized then gives false.
 * Fetching never gives a value, and stopping only clears the coordinator.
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

/**
 * a test metric
 */
public class MetricCollectorTestInitException extends MetricCollector implements Serializable {

    private static final Log log = LogFactory.getLog(MetricCollectorTest.class.getName());

    public MetricCollectorTestInitException() {
	// required
	setValueType(MetricCollector.VALUE_GAUGE);
	// Sets a gauge value type and a fixed red-toned preferred color.
	setPreferredColor(new Color(200, 50, 50));
    }



    @Override
	protected boolean subInitializeCollector() {
    	// Throwing instead of returning false exercises the init thread's exception path, which
    	// sets initialized to false itself.
    	throw new RuntimeException(ModuleLegacy.resources.get("autogen.stats.MetricCollectorTestInitException.str.0"));
	}



	/* (non-Javadoc)
     * @see com.obvelor.lisa.stats.MetricCollector#initializeCollector(org.w3c.dom.Element)
     */
    public void initializeCollector(Element e) throws TestDefException {
    }


    /* (non-Javadoc)
     * @see com.obvelor.lisa.stats.MetricCollector#getShortName()
     */
    public String getShortName() {
	return ModuleLegacy.resources.get("autogen.stats.MetricCollectorTestInitException.str.1");
    }


    /* (non-Javadoc)
     * @see com.obvelor.lisa.stats.MetricCollector#getMetricHelpString()
     */
    public String getMetricHelpString() {
	return ModuleLegacy.resources.get("autogen.stats.MetricCollectorTestInitException.str.2");
    }

    static long l = 0;

    Object lock = new Object();

    /* (non-Javadoc)
     * @see com.obvelor.lisa.stats.MetricCollector#fetchMetricValue()
     */
    protected Object fetchMetricValue() {
	// Gives no value at any time, so getCurrentValue returns null for this collector.
	return null;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.stats.MetricCollector#stopCollecting()
     */
    protected void stopCollecting() {
	// Stopping only drops the coordinator reference.
	setCoordinator(null);
    }

    public String toString() {
	return getMetricHelpString();
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.stats.MetricCollector#subWriteXML(java.io.PrintWriter)
     */
    public void subWriteXML(PrintWriter ps) {
    }

	public Metric createReportMetric(int sampleRate, int intervalSize) {
		// Reports use a plain MetricTest whatever the sample rate and interval size.
		return new MetricTest();
	}

}
