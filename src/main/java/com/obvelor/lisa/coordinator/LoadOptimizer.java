package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.simulator.Simulator;
import com.obvelor.lisa.stats.MetricStatusInfo;

import java.rmi.RemoteException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements the load optimizer. This is built to work for a certain type of
 * load test. In general, the metric is a measure of response time and we want
 * to keep the value of that metric within a certain range.
 * 
 * Use cases look like so: 1. Create a test with multiple LISATestNodes,
 * let's say they produce simple response time metrics. 2. Fill out the Load
 * Optimizer panel so that it knows what simulator to play with (downstream dep)
 * 3. Fill out the Load Optimizer panel so that it knows a metric to watch
 * (upstream dep) 4. Decide what the upper and lower bounds are for that metric
 * (e.g. 750 < metric < 1500) 5. Decide on an increment (e.g. 5) 6. Decide on a
 * time to look for the metric to fall within bounds 7. Start the optimizer.
 */
public final class LoadOptimizer implements Runnable {

	@SuppressWarnings("unused")
	private static final boolean STOP_IMMEDIATELY = false;

	public static class DefaultListener implements LoadOptimizerEventListener {
		@Override
		public void loadOptimizerStatusUpdate(String statusMessage) {
			System.out.println(statusMessage);
		}
	}

	private Coordinator c = null;

	private LoadOptimizerEventListener loel;

	private volatile Thread maintThread = null;

	private boolean optimizerOn; // we have to be running & optimizer turned
									// on...

	private int pulseTimeMillis = 10000; // how many milliseconds between samples

	private String metricName; // the metric to look at

	private Simulator loadSim = null; // the simulator to modify

	private int increment = 1;

	private double lower = 900;

	private double upper = 1100;

	private int delta = 0;

	private static AtomicInteger counter = new AtomicInteger(0);

	/**
	 * ctor
	 * 
	 * @param c
	 *            the coordinator
	 * @param loel
	 *            where to send status updates
	 */
	public LoadOptimizer(Coordinator c, LoadOptimizerEventListener loel) {
		this.c = c;
		this.loel = loel;
		this.optimizerOn = false;

		// The daemon thread starts at once but acts only after startOptimzer sets optimizerOn.
		maintThread = new Thread(this);
		maintThread.setName(ModuleCore.resources.get("autogen.coordinator.LoadOptimizer.str.0",
				counter.incrementAndGet()));
		maintThread.setDaemon(true);
		maintThread.start();
	}

	/**
	 * accessor
	 * 
	 * @return the name of the metric we're looking at
	 */
	public String getMetricName() {
		return metricName;
	}

	/**
	 * modifier, set to null to turn off
	 * 
	 * @param metricName
	 */
	public void setMetricName(String metricName) {
		this.metricName = metricName;
	}

	/**
	 * modifier, set to null to turn off
	 * 
	 * @param loadSim
	 */
	public synchronized void setLoadSimulator(Simulator loadSim) {
		this.loadSim = loadSim;
	}

	/**
	 * modifier
	 * 
	 * @param pulseTimeMillis
	 *            new value
	 */
	public synchronized void setPulseTimeMillis(int pulseTimeMillis) {
		this.pulseTimeMillis = pulseTimeMillis;
	}

	/**
	 * modifier
	 * 
	 * @param increment
	 *            new number to adjust simulator by
	 */
	public synchronized void setIncrement(int increment) {
		this.increment = increment;
	}

	/**
	 * allow user to move thresholds
	 * 
	 * @param lower
	 * @param upper
	 */
	public synchronized void setThreshold(double lower, double upper) {
		this.lower = lower;
		this.upper = upper;
	}

	/**
	 * start the optimzer, notify listener
	 */
	public synchronized void startOptimzer() {
		optimizerOn = true;
		loel.loadOptimizerStatusUpdate(ModuleLegacy.resources.get("lo.runningMsg"));
	}

	/**
	 * stop the optimizer, notify listener
	 */
	public synchronized void pauseOptimizer() {
		optimizerOn = false;
		loel.loadOptimizerStatusUpdate(ModuleLegacy.resources.get("lo.stopped"));
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		destroy();
	}

	/**
	 * we no longer need this, make it so we can be garbage collected.
	 */
	public synchronized void destroy() {
		c = null;
		loadSim = null;
		loel = null;
		maintThread = null;
	}

	/**
	 * runner implementation
	 */
	public void run() {
		while (true) {
			try {
				// destroy() nulls maintThread, and the loop ends at the next check, at most one
				// pulse later.
				if (maintThread == null) {
					return;
				}
				// Sleeps outside the lock so setters and start or pause are not blocked for a
				// whole pulse.
				Thread.sleep(getPulseTimeMillis());
				synchronized (this) {
					if (optimizerOn) {
						seeWhatWeCanDo();
					}
				}
			} catch (Exception ex) {
				synchronized (this) {
					loel.loadOptimizerStatusUpdate(ModuleLegacy.resources.get("lo.died"));
				}
			}
		}
	}

	private synchronized long getPulseTimeMillis() {
		return pulseTimeMillis;
	}

	/**
	 * Runs only from run() while optimizerOn is set, under the object lock, so settings cannot
	 * change mid-decision.
	 */
	private synchronized void seeWhatWeCanDo() throws Exception {
		// -- test has to be running! (status 2)
		if (c.getStatus() != Coordinator.STATUS_RUNNING) {
			loel.loadOptimizerStatusUpdate(ModuleLegacy.resources.get("lo.testnotrunning"));
			return;
		}

		// -- test is running, so let's check the metric
		// -- and make a decision
		double value = getMonitoredValue();
		// A missing or non-numeric metric has been reported already; the load is left as it is.
		if (Double.isNaN(value))
			return;
		// Anything above upper with delta still 0 stops here, so load is only ever reduced after
		// this optimizer has added some itself.
		if (value > upper) {
			if (delta == 0) { // nothing left to do
				loel.loadOptimizerStatusUpdate(ModuleLegacy.resources.get("lo.overload"));
				return;
			}

			// -- we want to decrease the load
			int whatsRunning = loadSim.getNumInstances();
			// A single running instance is never removed, so the simulator keeps at least one
			// instance under overload.
			if (whatsRunning == 1) { // don't kill last thread
				loel.loadOptimizerStatusUpdate(ModuleLegacy.resources.get("lo.noMoreReduce") + " " + loadSim
						.getNumInstances() + ".");
				return;
			}

			int change = 0;
			// The reduction is capped so that one instance keeps running, e.g. 3 running with
			// increment 5 gives a change of 2 rather than 5.
			if (whatsRunning <= increment) {
				change = whatsRunning - 1;
			} else
				change = increment;

			change *= -1;
			loadSim.modifyNumInstances(change, false);
			loel.loadOptimizerStatusUpdate(ModuleLegacy.resources.get("lo.reducedMsg") + " "
					+ loadSim.getNumInstances() + ".");
			// delta grows on reductions as well as increases, so once it is nonzero the overload
			// branch never hits the zero check again.
			delta += increment;
		} else if (value < lower) {
			// -- we want to increase the load
			loadSim.modifyNumInstances(increment, false);
			delta += increment;
			loel.loadOptimizerStatusUpdate(ModuleLegacy.resources.get("lo.increasedMsg") + " "
					+ loadSim.getNumInstances() + ".");
		} else {
			// -- we're fine
			loel.loadOptimizerStatusUpdate(ModuleLegacy.resources.get("lo.loadOpMsg"));
		}

	}

	private double getMonitoredValue() throws RemoteException {
		MetricStatusInfo msi = c.getMetricController().getMetric(metricName);
		if (msi == null) {
			loel.loadOptimizerStatusUpdate(ModuleLegacy.resources.get("lo.badMetric"));
			// A missing metric or a non-numeric last value reads as NaN, which changes no load.
			return Double.NaN;
		}

		Object o = msi.getLastValue();

		if (!(o instanceof Number)) {
			loel.loadOptimizerStatusUpdate(ModuleLegacy.resources.get("lo.badMetric"));
			return Double.NaN;
		}
		Number n = (Number) o;
		return n.doubleValue();
	}
}
