package com.obvelor.lisa.stats;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.report.model.Metric;
import com.obvelor.lisa.report.model.TestEventMetric;
import com.obvelor.lisa.test.CheckResultRegEx;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.Serializable;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.ChartColor;
import org.w3c.dom.Element;

/**
 * A collector that listens to test events on the coordinator and reports them
 * either as a count or as the average of the numeric values carried by the events.
 * It also writes and reads its configuration as XML.
 */

public class TestEventCollector extends MetricCollector implements Serializable, TestEventListener {

    private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.TestEventCollector");

    private static final int SCALE_DIGITS = 3;
    
    private static final String EVENT_TAG = "eventid";
    private static final String KEYEXPRESSION_TAG = "keyexpr";
    private static final String COUNTER_TAG = "counter";
    
    
    /**
     * Set once the collector is attached as a listener; setCoordinator then returns early, so
     * attaching again does not register it twice. It is transient, so a deserialized collector
     * attaches to its new coordinator.
     */
    private transient boolean init = false;
    
    private int eventID;
    private String expression;
    private boolean allin;
    private boolean counter;
    
    AtomicInteger count = new AtomicInteger();
    /**
     * Running sum of parsed event values for gauges. It is transient, so a deserialized collector
     * starts again from zero.
     */
    private transient volatile double sofar = 0;

    private static final long serialVersionUID = 4566455829745218069L;

    @NonNls 
    public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";
    
    public TestEventCollector() {
    	// needed for serialization
    }
    
    
    /**
     * A null, empty or "*" expression means every event with this id is counted.
     */
    public TestEventCollector(int eventID, String expression, boolean counter) {
        init(eventID, expression, counter);
    }
    
    public void initializeCollector(Element e) throws TestDefException {
        // A missing or unparseable event id falls back to 0, and a missing counter flag falls back
        // to true (counter mode).
        int evid = TestExec.convertStateInt(XMLUtils.findChildGetItsText(e, EVENT_TAG), 0);
        String expression = XMLUtils.findChildGetItsText(e, KEYEXPRESSION_TAG);
        boolean counter = TestExec.convertStateBoolean(XMLUtils.findChildGetItsText(e, COUNTER_TAG), true); 
        
        init(evid, expression, counter);
    }

    
    
    
    /* set the coordinator for the collector, attach to it
     * and actually start collecting.
     */
    public void setCoordinator(Coordinator c) {
        // The superclass is given the coordinator before the early returns, so fetchMetricValue
        // can read the TRI even when no listener gets registered.
        super.setCoordinator(c);
        if (init) {
            return;
        }

        // really--this is expensive--we should have the TRI just hook and grab the value from there
        if (isGenericStepStartedMetric()) {
        	if (cat.isDebugEnabled()) {
                cat.debug("collector is for generic StepStarted ("+this+") which is expensive, we will get it from the TRI instead");
            }
        	return;
        }
        
        try {
            int[] f = TestEvent.makeFilterGetOnly(new int[]{eventID});
            c.addTestEventListener(this, f);
            // Set only after registration succeeds, so a failed attach is tried again on the next
            // setCoordinator call.
            init = true;
        } catch(Throwable tw) {
            cat.error("Could not attach to the test to collect events.  They will not be collected: " + tw.getMessage(), tw);
        }
    }

    // event 15 is step started; with no filter expression its count comes from the TRI
    private boolean isGenericStepStartedMetric() {
        // The test for the step-started case must match the "*" normalization done in init, or the
        // TRI shortcut would be skipped after init.
        return eventID == TestEvent.EVENT_NODEEXEC && (StrUtil.isEmpty(expression) || "*".equals(expression));        
    }

    
    private void init(int eventID, String expression, boolean counter) {
        this.eventID = eventID;
        this.expression = expression;
        // Any expression other than empty or "*" turns on regex filtering. Otherwise it is stored
        // as "*", so getShortName and the XML always show a value.
        if (!StrUtil.isEmpty(expression) && !expression.equals("*")) {
            allin = false;
        } else {
            this.expression = "*";
            allin = true;
        }
        
        this.counter = counter;
        // Value type 1 is for counters and 2 for gauges, chosen from the counter flag.
        setValueType(counter ? MetricCollector.VALUE_COUNTER : MetricCollector.VALUE_GAUGE);
    }

    
    /* no extra init needed for this collector
     */
    protected boolean subInitializeCollector() { 
        return true; 
    }

    
    /**
     * This is the test event we subscribed for, simply increment the value
     * if we have a counter, otherwise collect and average. This is a very
     * cheap operation because all the action is in fetchMetricValue() which
     * is called less frequently.
     */
    public synchronized void testEvent(TestEvent e) {
        // The listener is registered with a filter on eventID, but the id is checked again here
        // anyway.
        if (e.getEventId() != eventID) {
            return;
        }
        
        if (!allin) {
            // The regex is matched against the short description, while gauge values are parsed
            // from the long description.
            if (!doKeysHit(e)) {
                return;
            }
        }
        
        count.incrementAndGet();
        if (!counter) {
            // A null or non-numeric value adds 0 but still raises the count, which pulls the
            // average down.
            double d = parseForNumber(e.getLongDesc());
            sofar += d;
        }
    }

    /* compute the keyexpr, see if the shortdesc matches the users 
     * regexp
     */
    private boolean doKeysHit(TestEvent e) {
        return CheckResultRegEx.regEx(null, expression, e.getShortDesc());
    }
    
    /* given a value for a Serializable, try to get it out as a
     * double, works for Number and strings.  Otherwise, 0 is good
     */
    private double parseForNumber(Serializable obj) {
        // Number values are used as they are; anything else is parsed from its toString, and a
        // failed parse gives 0 instead of an exception.
        if (obj == null) return 0;
        if (obj instanceof Number) {
            return ((Number)obj).doubleValue();
        }
        try {
            return Double.parseDouble(obj.toString());
        } catch(Exception ex) {
        	cat.debug("Got non-number for gauge-type metric collector: " + eventID + " expression " + expression);
            return 0;
        }
    }

    public void afterDeserialization(Coordinator c) {
        setCoordinator(c);
    }

    /* name of the collector to present to the stats engine/user
     */
    public String getShortName() {
        return ModuleLegacy.resources.get("stats.tec.shortname") + " " + TestEvent.getNameFromID(eventID) + '/' + expression;
    }

    
    
    /**
     * Color by event type, unless a preferred color is already set
     */
    public Color getPreferredColor() {
    	Color pref = super.getPreferredColor();
    	if (pref != null) return pref;
    	
        switch(eventID) {
            case TestEvent.EVENT_NORMALEND:
                return Color.black;
            case TestEvent.EVENT_ABEND:
            case TestEvent.EVENT_ABORT:
                return ChartColor.DARK_RED;
            case TestEvent.EVENT_NODEEXEC:
                return Color.blue;
            case TestEvent.EVENT_ERROR:
                return Color.red;
            case TestEvent.EVENT_WARNING:
                return Color.yellow;
        }
        return null;
    }

    
    
    /* short help phrase suitible for the TIP on the title of the graph.
     * Note:  needs to begin with a verb
     */
    public String getMetricHelpString() {
        return ModuleLegacy.resources.get("stats.tec.help") + ' ' + getShortName();
    }

    /* default collectors are on the graph
     */
    public boolean defaultOnGraph() { return true; }
    
    /* default collectors are on the summary
     */
    public boolean defaultOnSummary() { return true; }


    
    /* current value: the count, or for gauges the average since the last
     * fetch, after which the gauge values are reset
     */
    protected synchronized Object fetchMetricValue() {
        
    	if (isGenericStepStartedMetric()) {
        	if (cat.isDebugEnabled()) {
                cat.debug("TE Collector is for generic StepStarted ("+this+") so we will get it from the TRI");
            }
        	Coordinator c = getCoordinator();
        	if (c == null) return new Long(0);
        	try {
    			StatKeeper sk = c.getStats();
    			if (sk == null) return new Long(0);
    			TestRunInfo testRunInfo = sk.getTestRunInfo();
    			// This path returns Integer(0), while every other path returns Long, so callers
    			// must accept any Number.
    			if (testRunInfo == null) return new Integer(0);
    			return new Long(testRunInfo.getNodeExecs());
    		} catch (RemoteException e) {
    			return new Long(0);
    		}
        	
        }
        
        // Counters are cumulative and never reset. Only the gauge state below is cleared on fetch.
        if (counter) {
            return new Long(count.get());
        }
    	// No samples since the last fetch gives 0, which also avoids dividing by zero.
    	if (count.get() == 0) {
            return new Long(0);
        }
    	
    	BigDecimal sofard = new BigDecimal(sofar);
    	BigDecimal countd = new BigDecimal((double)count.get());
    	
        // Average rounded half-up to three decimals, for example a sum of 10 over 3 events gives
        // 3.333.
        BigDecimal d = sofard.divide(countd, SCALE_DIGITS, BigDecimal.ROUND_HALF_UP);
        // Resetting here makes each gauge value an average over one fetch interval only.
        sofar = 0;
        count.set(0);
        return d;
    }
    
    
    
    /* stop collecting
     */
    protected void stopCollecting() {
        try {
            // Failures are ignored, including a null coordinator when the collector was never
            // attached.
            getCoordinator().removeTestEventListener(this);
        } catch(Exception ex) {
        }
    }

    public String toString() {
        return getMetricHelpString();
    }

    
    /**
     * Spit the unique part of my configuration to a stream.
     */
    public void subWriteXML(PrintWriter ps) {
    	// These tag names must match the ones read in initializeCollector so the config
    	// round-trips.
    	XMLUtils.streamTagAndChild(ps, EVENT_TAG, String.valueOf(eventID));
    	XMLUtils.streamTagAndChild(ps, KEYEXPRESSION_TAG, expression);
    	XMLUtils.streamTagAndChild(ps, COUNTER_TAG, String.valueOf(counter));
    }


	@Override
	public Metric createReportMetric(int sampleRate, int intervalSize) {
		return new TestEventMetric(this, sampleRate, intervalSize, eventID, expression, counter);
	}

}
