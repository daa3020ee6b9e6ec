/*
 * Raises a one-minute observation message carrying a percentage, and escalates remediation over
 * time when autoFix is called repeatedly. The first autoFix call records the time and warns. Later
 * calls within five minutes warn again. After that, each call asks the coordinator to end its test
 * immediately. The coordinator is held through a weak reference, so the advisor does not keep it
 * reachable, and shutdown is skipped once it has been collected.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.advice.TimeAdvice;

import java.lang.ref.WeakReference;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CoordinatorEventAdvisor extends TimeAdvice {

	private WeakReference<Coordinator> coordRef;

	private String runName = null;

	/**
	 * A value of -1 means autoFix has not run yet. It is set once and never reset, so every call
	 * after the five-minute mark tries to end the test again.
	 */
	long firstTimeRemediateCalled = -1L;

	protected static Log logger = LogFactory.getLog("com.obvelor.lisa.coordinator.CoordinatorEventAdvisor");

	protected CoordinatorEventAdvisor(Coordinator c) {
		super("CoordinatorEvent");
		coordRef = new WeakReference<Coordinator>(c);
		try {
			// The run name is read once, here. A remote failure falls back to "unknown", which
			// then appears in every message.
			runName = c.getRunName();
		} catch (RemoteException re) {
			runName = "unknown";
		}
	}

	public void oneMinuteObservation(float percent) {
		String msg = String.format(
				ModuleCore.resources.get("autogen.coordinator.CoordinatorEventAdvisor.str.1", new String[] { runName }),
				new Object[] { percent });

		raise(msg);
	}

	public String getRecommendation() {
		return ModuleCore.resources.get("autogen.coordinator.CoordinatorEventAdvisor.str.0", new String[0]);
	}

	public void autoFix() {
		// Check to see if this is the first time we've been called,
		// if so, skip it.
		long now = System.currentTimeMillis();
		// The later branch uses 300000 ms, which is five minutes. For example, with a first call
		// at t, a call at t+200000 only warns, while a call at t+300001 ends the test.
		if (firstTimeRemediateCalled < 0L) {
			firstTimeRemediateCalled = now;
			logger.warn(ModuleCore.resources.get("autogen.coordinator.CoordinatorEventAdvisor.str.2",
					new String[] { runName }));
		} else if (now - firstTimeRemediateCalled > 300000L) {
			// 5 minutes has passed since we were first called,
			// so shut the test down.
			logger.warn(ModuleCore.resources.get("autogen.coordinator.CoordinatorEventAdvisor.str.4",
					new String[] { runName }));

			try {
				Coordinator c = coordRef.get();
				if (c != null) {
					// Passing true requests an immediate end rather than a graceful one. A failure
					// is only logged.
					c.endTest(true);
				}
			} catch (RemoteException re) {
				// Keep going
				logger.warn("Error shutting down the test!");
			}
		} else {
			logger.warn(ModuleCore.resources.get("autogen.coordinator.CoordinatorEventAdvisor.str.3",
					new String[] { runName }));

		}
	}
}
