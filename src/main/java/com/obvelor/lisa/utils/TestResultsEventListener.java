/*
 * Collects history events from a test run for later reading. A test-ended event and a node-history
 * event each keep only the latest one received. Every cycle-history event is added to a list in
 * arrival order. Events that are not history events, and history events with other IDs, are only
 * logged.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.history.HistoryEvent;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestResultsEventListener implements TestEventListener {

	/**
	 * Null until the matching event arrives.
	 */
	private HistoryEvent testEndedEvent;
	private HistoryEvent nodeHistoryEvent;
	/**
	 * Grows without bound and is returned live by getCycleHistoryEvents.
	 */
	private List<HistoryEvent> cycleHistoryEvents = new ArrayList<HistoryEvent>();

	private static Log logger = LogFactory.getLog("com.obvelor.lisa.utils.TestResultsEventListener");

	public void testEvent(TestEvent testEvent) throws Exception {

		if (logger.isDebugEnabled()) {
			logger.debug("Got event: " + testEvent);
		}

		if (testEvent instanceof HistoryEvent) {
			int eventId = testEvent.getEventId();
			
			if (eventId == TestEvent.EVENT_TESTENDED) {
				logger.debug("test ended");
				testEndedEvent = (HistoryEvent) testEvent;
			} else if (eventId == TestEvent.EVENT_NODE_HISTORY) {
				logger.debug("node history");
				nodeHistoryEvent = (HistoryEvent) testEvent;
			} else if (eventId == TestEvent.EVENT_CYCLE_HISTORY) {
				logger.debug("cycle history");
				cycleHistoryEvents.add((HistoryEvent) testEvent);
			} else
				logger.debug("Doing nothing with this event!" + eventId);
		} else {
			logger.debug("We aren't interested in things that aren't HistoryEvents");
		}
	}

	public HistoryEvent getTestEndedEvent() {
		return testEndedEvent;
	}

	public HistoryEvent getNodeHistoryEvent() {
		return nodeHistoryEvent;
	}

	public List<HistoryEvent> getCycleHistoryEvents() {
		return cycleHistoryEvents;
	}

}
