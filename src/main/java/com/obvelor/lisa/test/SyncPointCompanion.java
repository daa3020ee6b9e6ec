/*
 * Links a named sync point to one step of a test, with a simulator on the other side.
 * getParameters makes sure three entries exist: the point name (default SYNC1), the step (a
 * TestNode) and a timeout in seconds (default "0"). testStarting resolves the name against test
 * state into actualName and registers it with the simulator. For each node, processSyncPoints
 * calls waitOnSync on every SyncPointCompanion in the test case. waitOnSync blocks only on the
 * configured step. It relies on actualName, so testStarting must run first.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.simulator.Simulator;
import com.obvelor.lisa.utils.Profiler;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.rmi.RemoteException;
import java.util.Iterator;

import org.apache.log4j.Logger;

@Companion(nameKey = "com.obvelor.lisa.test.SyncPointCompanion.name", descriptionKey = "com.obvelor.lisa.test.SyncPointCompanion.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "knowncomps", controller = "com.obvelor.lisa.editor.CompactCompanionController", editor = "com.obvelor.lisa.editor.SyncPointCompanionEditor")
public class SyncPointCompanion extends SimpleCompanion {

	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";
	
	
	/**
	 * <code>log</code> - log4j log
	 */
	private static final Logger log = Logger.getLogger("com.obvelor.lisa.test.SyncPointCompanion");
	/**
	 * Read once at class load, so a later change to the log level does not affect it.
	 */
	private static boolean DEBUG = log.isDebugEnabled();
	
	private static final String NAME_KEY = "name"; //$NON-NLS-1$
	private static final String NAME_DESC = ModuleCore.resources.get("autogen.test.SyncPointCompanion.str.0"); //$NON-NLS-1$
	public static final String STEP_KEY = "step"; //$NON-NLS-1$
	private static final String STEP_DESC = ModuleCore.resources.get("autogen.test.SyncPointCompanion.str.1"); //$NON-NLS-1$
	private static final String TO_KEY = "to"; //$NON-NLS-1$
	private static final String TO_DESC = ModuleCore.resources.get("autogen.test.SyncPointCompanion.str.2"); //$NON-NLS-1$
	@NonNls
	public static final String SYNC1 = "SYNC1";
	
	// actual name used by sync point
	private String actualName;
	
	public String getTypeName() {
		return ModuleCore.resources.get("autogen.test.SyncPointCompanion.str.3"); //$NON-NLS-1$
	}
	
	public ParameterList getParameters() {
		final ParameterList pl = super.getParameters(); 
		Parameter p = pl.getParameter(NAME_KEY);
		if (p == null) {
			pl.addParameter(new Parameter(NAME_DESC, NAME_KEY, SYNC1, String.class));
		} else {
			p.setName(NAME_DESC);
			p.setType(String.class);
		}
		p = pl.getParameter(STEP_KEY);
		if (p == null) {
			pl.addParameter(new Parameter(STEP_DESC, STEP_KEY, "", TestNode.class));
		} else {
			p.setName(STEP_DESC);
			p.setType(TestNode.class);
		}
		p = pl.getParameter(TO_KEY);
		if (p == null) {
			pl.addParameter(new Parameter(TO_DESC, TO_KEY, "0", Integer.class));
		} else {
			p.setName(TO_DESC);
			p.setType(Integer.class);
		}
		return pl;
	}

	protected void testStarting(final ParameterList params, final TestExec ts) throws TestRunException {
		// parseInState resolves state references, so the registered name can differ from the raw
		// parameter text.
		actualName = ts.parseInState(params.getParameterValue(NAME_KEY));
		final Simulator sim = ts.getSim();
		// Without a simulator nothing is registered and no message is set.
		if (sim==null) return;
		try {
			// peg name for sim side as well
			sim.registerSyncPoint(actualName);
			// The message is set only after registration returns. A RemoteException skips it and
			// is otherwise ignored.
			setLongMsg(true, ModuleCore.resources.get("autogen.test.SyncPointCompanion.str.6", actualName));
		}
		catch (RemoteException re) {
			// ignore if unable to contact sim
			return;
		}
	}

	public void testEnded(final ParameterList params, final TestExec ts) {
	}
	
	boolean waitOnSync(final TestExec ts, final TestNode n) {
		if (DEBUG) {
			log.debug("(waitOnSync) enter");
		}
		// The step is read from a fresh getParameters result on each call.
		String nodeName = getParameters().get(STEP_KEY);
		// Returns false at once for any node other than the configured step, so the wait happens
		// only there.
		if (!n.getName().equals(nodeName)) {
			// nope not this one
			return false;
		}
		final Simulator sim = ts.getSim();
		if (sim==null) return false;
		// The seconds value becomes milliseconds. For example, "30" gives 30000. A value of 0 is
		// turned into -1 before being passed to waitForSyncPoint.
		long to = StrUtil.safeIntValue(getParameters().get(TO_KEY), 0);
		if (to==0) {
			to = -1;
		} else {
			to *= 1000;
		}
		try {
			// wait for it
			long t = System.currentTimeMillis();
			sim.waitForSyncPoint(actualName, to);
			// Elapsed wall-clock time around the blocking call. It is reported through a
			// log-message event.
			t = System.currentTimeMillis() - t;
			// record time spent
			String msg = ModuleCore.resources.get("autogen.test.SyncPointCompanion.str.8", actualName, t);
			ts.raiseEvent(TestEvent.EVENT_LOGMSG, ModuleCore.resources.get("autogen.test.SyncPointCompanion.str.6", actualName), msg);
		}
		catch (RemoteException re) {
			// A remote failure becomes a warning and the method still returns true.
			ts.warn("Sync Point " + actualName, "Exception processing Sync Point: " + re.getMessage());
		}
		if (DEBUG) {
			log.debug("(waitOnSync) exit");
		}
		return true;
	}
	
	static boolean processSyncPoints(final TestExec ts, final TestNode n) {
		if (DEBUG) {
			log.debug("(processSyncPoints) enter");
		}
		// Set whenever a SyncPointCompanion is present. waitOnSync's result is not checked, so hit
		// does not show whether the step matched.
		boolean hit = false;
		for (Iterator<?> i = ts.getTestCase().getCompanions().iterator(); i.hasNext(); ) {
			CompanionInterface c = (CompanionInterface)i.next();
			if (c instanceof SyncPointCompanion) {
				// profile
				Profiler p = Profiler.start(c, ModuleCore.resources.get("autogen.test.SyncPointCompanion.str.7"));
				try {
					((SyncPointCompanion)c).waitOnSync(ts, n);
					hit = true;
				}
				finally {
					// Runs in finally so profiling ends even if waitOnSync throws; the profiler
					// may be null.
					if (p!=null) p.finish(ts);
				}
			}
		}
		if (DEBUG) {
			log.debug("(processSyncPoints) exit");
		}
		return hit;
	}
	
}
