/*
 * Runs one simulated virtual user as a daemon thread that executes a test case repeatedly, for a
 * fixed number of cycles or until stopped. Once started, run() builds a fresh TestExec for each
 * cycle, registers the event listener with the current filter, and executes the test. It can then
 * sleep to hold the average cycle time at the pace, and at the end it reports back through
 * sim.instanceFinished. Other threads steer the loop through stopInstance, setCyclesLeft and
 * updateEventFilter, which act on endNow, cyclesLeft and currentTestExec. A static count of
 * threads inside run() is exposed by getRunningInstances and by a metrics gauge.
 */
package com.obvelor.lisa.coordinator;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.simulator.SimulatorImpl;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestEventMgr;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestExecHelper;
import com.obvelor.lisa.utils.Profiler;
import com.obvelor.util.GUID;
import com.obvelor.util.StrUtil;

import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Instance extends Thread {

	private static Log cat = LogFactory
			.getLog("com.obvelor.lisa.coordinator.Instance");

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Software Group.  All rights reserved";

	/**
	 * Installed on the running thread by run() before the first cycle, so each test execution runs
	 * under this token.
	 */
	private final String currentSecurityToken;

	TestCase test;

	String run;

	int instanceNumber;

	TestEventListener runListener;

	int[] filter;

	SimulatorImpl sim;

	/**
	 * Set by stopInstance from another thread; volatile so the loop in run() sees it before
	 * starting its next cycle.
	 */
	volatile boolean endNow = false;

	/**
	 * True only when the instance was built with zero cycles; the loop then ignores cyclesLeft.
	 */
	boolean runForever = false;

	/**
	 * Counted down at the start of each cycle unless runForever is set; for example, 3 gives
	 * exactly three cycles.
	 */
	int cyclesLeft;

	String uid = GUID.newGUID();

	String stagingId;

	String suiteRunId;

	String suiteDocId;

	/**
	 * Target milliseconds per cycle; 0 or less disables pacing.
	 */
	long pace = 0;

	/**
	 * TestExec of the cycle in progress, read by stopInstance and updateEventFilter from other
	 * threads; it still points at the last cycle's TestExec after the loop ends.
	 */
	TestExec currentTestExec = null;

	/**
	 * Lets code running on an instance thread find its TestExec through getThisThreadsTestExec;
	 * run() clears it when it ends.
	 */
	private static ThreadLocal<TestExec> threadLocalTestExec = new ThreadLocal<TestExec>();

	private static final int DEFAULT_INSTANCE_PRIORITY = 2;
	/**
	 * Taken from the lisa.sim.instance.priority system property. A value outside
	 * Thread.MIN_PRIORITY to MAX_PRIORITY is logged and reset to 2; a non-integer leaves 2 because
	 * the assignment never happens.
	 */
	private static int PRIORITY = DEFAULT_INSTANCE_PRIORITY;

	static {
		try {
			PRIORITY = Integer.valueOf(System.getProperty(
					"lisa.sim.instance.priority", String.valueOf(PRIORITY)));
			if (PRIORITY < Thread.MIN_PRIORITY
					|| PRIORITY > Thread.MAX_PRIORITY) {
				cat.error("lisa.sim.instance.priority "
						+ PRIORITY
						+ " is out of range; defaulting to "
						+ DEFAULT_INSTANCE_PRIORITY);
				PRIORITY = DEFAULT_INSTANCE_PRIORITY;
			}
		} catch (NumberFormatException nfe) {
			cat.error("lisa.sim.instance.priorty is not an integer!", nfe);
		}
		MetricRegistry mr = Environment.getMetricsRegistry();
		// The gauge reads the running counter each time metrics are polled, so it reports the
		// current number of threads inside run().
		mr.register(
				MetricRegistry.name(Instance.class, "vusers", "currentTotal"),
				new Gauge<Integer>() {

					@Override
					public Integer getValue() {
						return Instance.runningInstances.get();
					}
				});
	}

	public Instance(TestCase test, String run, SimulatorImpl sim,
			TestEventListener runListener, int[] evfilter, int instanceNumber,
			int cycles, long pace, String stagingId, String suiteRunId,
			String suiteDocId, String currentSecurityToken) {
		super();

		// Daemon, so running virtual users do not keep the JVM alive on their own; the priority is
		// applied only when the environment's app id is 0.
		this.setDaemon(true);
		if (Environment.getAppId() == 0) {
			this.setPriority(PRIORITY);
		}

		this.test = test;
		this.run = run;
		this.sim = sim;
		this.runListener = runListener;
		this.instanceNumber = instanceNumber;
		this.filter = evfilter;
		this.pace = pace;
		this.stagingId = stagingId;
		this.suiteRunId = suiteRunId;
		this.suiteDocId = suiteDocId;

		this.cyclesLeft = cycles;
		// A cycle count of 0 means run until stopped, not run zero times.
		if (cyclesLeft == 0) {
			runForever = true;
		}
		this.currentSecurityToken = currentSecurityToken;
		// For example, run "r1" with instance number 3 gives the thread name "r1/3".
		this.setName(getCanonicalName());

		if (cat.isTraceEnabled()) {
			cat.trace("Creating new instance with event filter listening for "
					+ TestEventMgr.filterToStringList(TestEvent
							.makeFilterGetOnly(filter)));
		}
	}

	/**
	 * Gets the canonical name for this instance, in the form: {@code
	 * <run>/<instance number>}
	 * 
	 * @return this instance's canonical name
	 */
	public String getCanonicalName() {
		return run + "/" + instanceNumber;
	}

	public void updateEventFilter(int[] filter) {
		this.filter = filter;
		// The new filter is kept for later cycles and is also applied to the listener already
		// registered on the cycle in progress, if there is one.
		if (currentTestExec != null && runListener != null) {
			currentTestExec.getTestEventMgr().updateListenerFilter(
					runListener, filter);
		}
	}

	@Override
	public void run() {
		if (cat.isTraceEnabled()) {
			cat.trace("(run) instanceNumber=" + this.instanceNumber
					+ " suiteDocId=" + StrUtil.safeString(this.suiteDocId)
					+ " stagingId=" + StrUtil.safeString(this.stagingId)
					+ " suiteRunId=" + StrUtil.safeString(this.suiteRunId));
		}

		// Set the security token for this thread of execution
		LisaSecurityManager.setCurrentSecurityToken(currentSecurityToken);

		// Incremented before the loop and decremented in the outer finally, so the count stays
		// balanced even when a cycle throws.
		runningInstances.incrementAndGet();
		int robot = 0;
		long totaltime = 0;
		int cyclesDone = 0;
		try {
			// Checked once per cycle, so a stop request or a spent cycle count ends the loop only
			// after the current cycle finishes.
			while (!endNow && (runForever || cyclesLeft > 0)) {
				if (!runForever) {
					cyclesLeft--;
				}
				// Each cycle gets a fresh TestExec numbered by robot 0, 1, 2 and so on; after the
				// increment, robot equals the number of cycles started.
				currentTestExec = new TestExec(test, run, sim, instanceNumber,
						robot++, stagingId, suiteRunId, suiteDocId);
				Instance.threadLocalTestExec.set(currentTestExec);

				Profiler p = Profiler
						.start(this,
								ModuleCore.resources.get(
										"autogen.coordinator.Instance.str.0",
										new String[0]), true);

				try {
					// Pushed here and popped in the matching finally, so the thread context does
					// not keep a finished TestExec.
					TestExecHelper.pushCurrentThreadContextTestExec(currentTestExec);
					if (runListener != null) {
						currentTestExec.getTestEventMgr().addListener(
								runListener, filter);
						if (cat.isTraceEnabled()) {
							cat.trace("Added filter to new testexec getting "
									+ TestEventMgr
											.filterToStringList(TestEvent
													.makeFilterGetOnly(filter)));
						}
					}

					long runtime = System.currentTimeMillis();
					test.executeTest(currentTestExec);
					runtime = System.currentTimeMillis() - runtime;
					totaltime += runtime;
					cyclesDone++;

					if (cat.isDebugEnabled()) {
						cat.debug("This run took " + runtime
								+ "ms. Total time so far is " + totaltime + "ms");
					}

					// if we're pacing the runs, then handle this here.
					if (pace > 0) {
						// robot is at least 1 here. With pace 1000 ms and cycles of 400 and 800
						// ms, totaltime is 1200 and robot is 2, so the average is 600 and it
						// sleeps 400 ms; an average at or above pace means no sleep.
						long avgruntime = (totaltime) / (robot);
						long sleepfor = pace - avgruntime;

						if (sleepfor > 0) {

							// We should sleep for the balance of the execution
							// time
							// now then.
							Thread currentThread = Thread.currentThread();
							String savedThreadName = currentThread.getName();
							try {
								if (cat.isDebugEnabled()) {
									cat.debug("We will pace this test by sleeping for "
											+ sleepfor + " millis");
								}
								// The thread is renamed from the sleep time and the saved name,
								// then restored in the finally; an interrupt only cuts the sleep
								// short and the loop goes on.
								currentThread
										.setName(ModuleCore.resources.get(
												"autogen.coordinator.Instance.str.1",
												new Object[] { sleepfor, savedThreadName }));
								Thread.sleep(sleepfor);
							} catch (InterruptedException ie) {
								cat.debug("Pace was interrupted");
							} finally {
								currentThread.setName(savedThreadName);
							}
						}
					}
				} finally {
					TestExecHelper.popCurrentThreadContextTestExec();
					if (p != null) {
						p.finish(this.currentTestExec);
					}
					if (cat.isDebugEnabled()) {
						cat.debug("endnow: " + endNow + " runForever: "
								+ runForever + " cyclesLeft: " + cyclesLeft
								+ " cyclesDone: " + cyclesDone);
					}
				}
			}
		} catch (Exception x) {
			// Any exception escaping a cycle ends the whole loop; the return still runs the
			// finally below.
			cat.debug("run() - caught exception thats not a RemoteException");
			cat.error(x.toString(), x);
			return;

		} catch (java.lang.Throwable th) {
			cat.error("Simulator vuser " + getName() + " failed with "
					+ th.getMessage(), th);
		} finally {
			try {
				// Runs on every exit path, so the simulator is told this instance finished whether
				// it completed, was stopped or failed.
				sim.instanceFinished(this);
			} catch (RemoteException e) {
				cat.error("Error cleaning up!", e);
			}
			Instance.threadLocalTestExec.set(null);
			runningInstances.decrementAndGet();
		}
	}

	private static AtomicInteger runningInstances = new AtomicInteger();

	public static int getRunningInstances() {
		return runningInstances.get();
	}

	public void stopInstance(boolean immediately) {
		// The flag alone only prevents further cycles; the TestExec call below acts on the cycle
		// in progress, using endTest when immediately is true and stopSoon otherwise.
		endNow = true;
		if (currentTestExec != null) {
			try {
				if (immediately) { // flagged to end. Try to force it
					cat.debug("Stopping instance immediately");
					currentTestExec.endTest();
				} else {
					cat.debug("Flagging vuser for normal end");
					currentTestExec.stopSoon();
				}
			} catch (Exception e) {
				// Failures are logged and swallowed; endNow is already set, so the loop still
				// stops.
				cat.info("Error signaling end of test.", e);
			}
		}
	}

	/**
	 * Set the number of cycles the instance left to execute
	 * 
	 * @param cyclesLeft
	 */
	public void setCyclesLeft(int cyclesLeft) {
		// Can shorten or extend a counted run while it loops; a non-zero value turns runForever
		// off, while 0 leaves runForever unchanged.
		this.cyclesLeft = cyclesLeft;
		if (cyclesLeft != 0) {
			runForever = false;
		}
	}

	/**
	 * Return the test execution of the virtual user running on the current thread.
	 * 
	 * @return the TestExec for this thread
	 */
	public static TestExec getThisThreadsTestExec() {
		return threadLocalTestExec.get();
	}

	/**
	 * Returns uid (Global Unique ID) of this instance
	 * 
	 * @return uid
	 */
	public String getUid() {
		return uid;
	}

	@Override
	public String toString() {
		// Returns the name of the calling thread, which is this instance's canonical name only
		// when called on its own thread outside a pacing sleep.
		return Thread.currentThread().getName();
	}

}
