/*
 * Test gauge collector whose values come from a counter shared by all instances, blocking on some
 * counts to exercise slow and empty fetches. subInitializeCollector always reports success, XML
 * output adds nothing, and stopping clears the coordinator.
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
public class MetricCollectorTest extends MetricCollector implements Serializable {

    private static final Log log = LogFactory.getLog(MetricCollectorTest.class.getName());

    public MetricCollectorTest() {
	// required
	setValueType(MetricCollector.VALUE_GAUGE);
	// With a gauge value type, defaultOnGraph and defaultOnSummary both give true.
	setPreferredColor(Color.red);
    }

    @Override
	protected boolean subInitializeCollector() {
		return true;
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
	return ModuleLegacy.resources.get("autogen.stats.MetricCollectorTest.str.0");
    }


    /* (non-Javadoc)
     * @see com.obvelor.lisa.stats.MetricCollector#getMetricHelpString()
     */
    public String getMetricHelpString() {
	return ModuleLegacy.resources.get("autogen.stats.MetricCollectorTest.str.1");
    }

    /**
     * Static, so every instance shares one sequence, and each fetch takes the next value from it.
     */
    static long l = 0;

    /**
     * Per-instance monitor that fetches wait on; a waiting fetch resumes only when notified on
     * this object or interrupted.
     */
    Object lock = new Object();

    /* (non-Javadoc)
     * @see com.obvelor.lisa.stats.MetricCollector#fetchMetricValue()
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "Wa", justification = "Used for testing")
    protected Object fetchMetricValue() {
	long v = l++;
	// demo of null
	if(v % 10 == 0){
	    synchronized(lock){
		try {
		    lock.wait();
		} catch (InterruptedException e) {
		    log.error("Waited because l = " + v, e);
		}
		log.error("returing null");
		return null;
	    }
	}
	if(v % 5 == 0){
	    synchronized(lock){
		try {
		    lock.wait();
		} catch (InterruptedException e) {
		    log.error("Waited because l = " + v, e);
		}
	    }

	}
	return new Long(v);
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.stats.MetricCollector#stopCollecting()
     */
    protected void stopCollecting() {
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

	/**
	 * Reports use a plain MetricTest whatever the sample rate and interval size.
	 */
	public Metric createReportMetric(int sampleRate, int intervalSize) {
		return new MetricTest();
	}

}
