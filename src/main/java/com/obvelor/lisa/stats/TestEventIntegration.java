package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public class TestEventIntegration implements MetricIntegration {
	/**
	 * Marks which event ids report a numeric value to average; every other id is counted.
	 */
	public static boolean eventIsCounter(int eventId) {
		boolean isCounter = true;
		switch(eventId) {
		//gauge type events
		case 14:
		case 17:
		case 18:
		case 19:
		case 21:
		case 22:
		case 26:
		case 27:
		case 28:
		case 38:
		case 39:
		case 51:
		case 52:
		case 53:
		case 54:
		case 57:
		case 60:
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

	public List getDefaultMetrics() {
		// default counters for events 13, 20, 15 and 50
		ArrayList l = new ArrayList();
		// A null expression becomes "*", so the event-15 default takes its count from the
		// TestRunInfo node execs.
		TestEventCollector tec = new TestEventCollector(13, null, true);
		l.add(tec);
		tec = new TestEventCollector(20, null, true);
		l.add(tec);
		tec = new TestEventCollector(15, null, true);
		l.add(tec);
		tec = new TestEventCollector(50, null, true);
		l.add(tec);
		return l;
	}

	public MetricCollector[] addNewCollectors(Component parent) {
		PickEventPanel pe = PickEventPanel.doDialog(parent);
		// A null return means the dialog was cancelled and no collectors are added.
		if (pe == null) return null;
		TestEventCollector tec = new TestEventCollector(pe.getEventID(), pe.getMatchExpression(), pe.getIsCounter());
		return new MetricCollector[]{tec};
	}
}
