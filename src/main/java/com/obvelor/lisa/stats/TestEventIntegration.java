/*
 * Sorts test event IDs into counters and gauges, and hands test-event collectors to the metrics
 * framework: four default counters, or one collector built from the choices made in an
 * event-picking dialog. Collectors built here get their counter flag from the default list or from
 * the dialog.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestEvent;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public class TestEventIntegration implements MetricIntegration {
	/**
	 * Returns false only for the listed event IDs, whose events carry a value to be averaged as a
	 * gauge; every other ID, including one not named here, is treated as a counter.
	 */
	public static boolean eventIsCounter(int eventId) {
		boolean isCounter = true;
		switch(eventId) {
		//gauge type events
		case TestEvent.EVENT_SETPROP:
		case TestEvent.EVENT_NODERESPONSE:
		case TestEvent.EVENT_EXECTIME:
		case TestEvent.EVENT_BANDWIDTH:
		case TestEvent.EVENT_LOGMSG:
		case TestEvent.EVENT_NODEMSG:
		case TestEvent.EVENT_REQUEST:
		case TestEvent.EVENT_CALL:
		case TestEvent.EVENT_CALLRESULT:
		case TestEvent.EVENT_REQUEST_BANDWIDTH:
		case TestEvent.EVENT_RESPONSE_BANDWIDTH:
		case TestEvent.EVENT_NODE_TARGET:
		case TestEvent.EVENT_NODE_HISTORY:
		case TestEvent.EVENT_CYCLE_HISTORY:
		case TestEvent.EVENT_SUITE_HISTORY:
		case TestEvent.EVENT_METRIC_VALUE:
		case TestEvent.EVENT_HTTP_PERFSTATS:
			isCounter = false;
			break;
		default:
			isCounter = true;
		}
		return isCounter;
	}
	public String getTypeName() throws Exception {
		return ModuleLegacy.resources.get("stats.tec.title");
	}

	/**
	 * Each default is built as a counter with a null key expression, so none filters on the
	 * event's short description by a user pattern.
	 */
	public List getDefaultMetrics() {
		// default counters for events 13, 20, 15 and 50
		ArrayList l = new ArrayList();
		TestEventCollector tec = new TestEventCollector(TestEvent.EVENT_ABEND, null, true);
		l.add(tec);
		tec = new TestEventCollector(TestEvent.EVENT_ERROR, null, true);
		l.add(tec);
		tec = new TestEventCollector(TestEvent.EVENT_NODEEXEC, null, true);
		l.add(tec);
		tec = new TestEventCollector(TestEvent.EVENT_ABORT, null, true);
		l.add(tec);
		return l;
	}

	public MetricCollector[] addNewCollectors(Component parent) {
		PickEventPanel pe = PickEventPanel.doDialog(parent);
		// A null from the dialog makes this return null, while UnixIntegration returns an empty
		// array in the same situation.
		if (pe == null) return null;
		TestEventCollector tec = new TestEventCollector(pe.getEventID(), pe.getMatchExpression(), pe.getIsCounter());
		return new MetricCollector[]{tec};
	}
}
