/*
 * Tallies warning and error events coming from the coordinator and can ask that coordinator, at
 * most once successfully, to end the running test. Subclasses supply pushEventFromCoordinator; the
 * class itself uses maxErrors only in its warning message.
 */
package com.obvelor.lisa.history;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.test.TestEvent;

import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractHistoryWriteSupport {

	protected final int maxErrors;
	protected volatile AtomicInteger warningCount = new AtomicInteger(0);
	protected volatile AtomicInteger errorCount = new AtomicInteger(0);

	private transient boolean calledOverloaded = false;

	protected final Coordinator coord;
	
	private static Log logger = LogFactory.getLog("com.obvelor.lisa.history.AbstractWriteSupport");

	public AbstractHistoryWriteSupport(Coordinator coord, int maxErrors)
	{
		this.maxErrors = maxErrors;
		this.coord = coord;
	}
	
	/**
	 * Processes the events coming from the coordinator.
	 */
	public abstract void pushEventFromCoordinator(TestEvent ev);

	protected int processErrorsAndWarnings(TestEvent ev)
	{
		// event id 41 is counted as a warning, everything else as an error
		if (ev.getEventId() == TestEvent.EVENT_WARNING) {
			warningCount.incrementAndGet();
		} else {
			errorCount.incrementAndGet();
		}
		
		// The result is one more than all warnings and errors recorded so far; for example, after
		// two warnings and one error it returns 4.
		return warningCount.get() + errorCount.get() + 1;
	}
	
	/**
	 * Synchronized so concurrent callers test and set the flag one at a time; the flag is set only
	 * after endTest returns, so a RemoteException leaves it false and a later call tries again.
	 */
	protected synchronized void errorOverloadStopTest() {
		if (!calledOverloaded) {
			logger.warn("Maximum error count (" + maxErrors +
					") exceeded.  Stopping test!!!");
			try {
				coord.endTest(true);
				calledOverloaded = true;
			} catch (RemoteException e) {
				logger.error("Could not ask coordinator to end the test?", e);
			}
		}
	}	
}
