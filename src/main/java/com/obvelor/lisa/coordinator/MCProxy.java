package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.stats.MetricCollector;
import com.obvelor.lisa.stats.MetricController;
import com.obvelor.lisa.stats.MetricData;
import com.obvelor.lisa.stats.MetricStatusInfo;

import java.util.List;

/**
 * DESCRIPTION Trivial Proxy implementation of
 * MetricsController for use with GUIs connected to a remote coordinator
 * instance.
 * <p>
 * Proxy to ask about MCInfo, MC Status, setting info
 * because thats what talks to it. These implement the
 * MC interface for talking to the GUI. That's it.
 * @see MetricController
 * @see CoordinatorProxy
 * 
 */
public final class MCProxy implements MetricController {
	/**
	 * Getters answer from the last pushed values, and all changes go through the owner's command
	 * queue.
	 */
	private CoordinatorProxy owner;
	private int intervalSize;
	private int sampleRate;
	private boolean paused;
	private List<MetricStatusInfo> statuses;
	private MetricData metricData;

	/**
	 * @param owner
	 */
	MCProxy(CoordinatorProxy owner) {
		this.owner = owner;
	}

	/**
	 * Basic initializer
	 * @param intervalSize
	 * @param sampleRate
	 * @param paused
	 */
	void pushBasicMCInfo(int intervalSize, int sampleRate, boolean paused) {
		this.intervalSize = intervalSize;
		this.sampleRate = sampleRate;
		this.paused = paused;
	}

	/**
	 * @param statuses
	 */
	void pushMetricStatuses(List<MetricStatusInfo> statuses) {
		// The list is stored as given, so later changes by the caller show through getMSIList and
		// getMetric.
		this.statuses = statuses;
	}

	/**
	 * @param metricData
	 */
	void pushMetricData(MetricData metricData) {
		this.metricData = metricData;
	}

	// ---------------------------------------------

	/**
	 * @param intervalSize
	 * @see com.obvelor.lisa.stats.MetricController#setIntervalSize(int)
	 */
	@Override
	public void setIntervalSize(int intervalSize) {
		// Setters are only queued to the coordinator; the getter keeps the old value until
		// pushBasicMCInfo is called again.
		owner.queueCommand(CoordinatorProxy.Source.METRICS_CONTROLLER, "setIntervalSize", new Integer(intervalSize));
	}

	/**
	 * @return
	 * @see com.obvelor.lisa.stats.MetricController#getIntervalSize()
	 */
	@Override
	public int getIntervalSize() {
		return intervalSize;
	}

	/**
	 * @param newSamp
	 * @see com.obvelor.lisa.stats.MetricController#setSampleRate(int)
	 */
	@Override
	public void setSampleRate(int newSamp) {
		owner.queueCommand(CoordinatorProxy.Source.METRICS_CONTROLLER, "setSampleRate", new Integer(newSamp));
	}

	/**
	 * @return
	 * @see com.obvelor.lisa.stats.MetricController#getSampleRate()
	 */
	@Override
	public int getSampleRate() {
		return sampleRate;
	}

	/**
	 * @param timeoutSeconds
	 * @see com.obvelor.lisa.stats.MetricController#setCollectTimeout(int)
	 */
	@Override
	public void setCollectTimeout(int timeoutSeconds) {
		owner.queueCommand(CoordinatorProxy.Source.METRICS_CONTROLLER, "setCollectTimeout", new Integer(timeoutSeconds));
	}

	/**
	 * @return
	 * @see com.obvelor.lisa.stats.MetricController#getMetricData()
	 */
	@Override
	public MetricData getMetricData() {
		return metricData;
	}

	/**
	 * @return
	 * @see com.obvelor.lisa.stats.MetricController#getMSIList()
	 */
	@Override
	public List<MetricStatusInfo> getMSIList() {
		return statuses;
	}

	/**
	 * @param shortName
	 * @return
	 * @see com.obvelor.lisa.stats.MetricController#getMetric(java.lang.String)
	 */
	@Override
	public MetricStatusInfo getMetric(String shortName) {
		if (statuses != null) {
			for (MetricStatusInfo msi : statuses) {
				// shortName must not be null, or equals throws here once statuses is non-empty.
				if (shortName.equals(msi.getMetricCollector().getShortName())) {
					return msi;
				}
			}
		}

		return null;
	}

	/**
	 * @param mc 
	 * @return
	 * @see com.obvelor.lisa.stats.MetricController#addCollector(com.obvelor.lisa.stats.MetricCollector)
	 */
	@Override
	public MetricStatusInfo addCollector(MetricCollector mc) {
		// Collectors cannot be added or removed through the proxy; both methods always throw.
		throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.coordinator.CoordinatorProxy.str.6"));
	}

	/**
	 * @param shortName
	 * @see com.obvelor.lisa.stats.MetricController#removeCollector(java.lang.String)
	 */
	@Override
	public void removeCollector(String shortName) {
		throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.coordinator.CoordinatorProxy.str.6"));
	}

	/**
	 * @param shortName
	 * @param scale
	 * @see com.obvelor.lisa.stats.MetricController#modifyScaleLive(java.lang.String, double)
	 */
	@Override
	public void modifyScaleLive(String shortName, double scale) {
		owner.queueCommand(CoordinatorProxy.Source.METRICS_CONTROLLER, "modifyScaleLive", shortName, new Double(scale));
	}

	/**
	 * @see com.obvelor.lisa.stats.MetricController#startCollecting()
	 */
	@Override
	public void startCollecting() {
		owner.queueCommand(CoordinatorProxy.Source.METRICS_CONTROLLER, "startCollecting");
	}

	/**
	 * @see com.obvelor.lisa.stats.MetricController#pauseCollecting()
	 */
	@Override
	public void pauseCollecting() {
		owner.queueCommand(CoordinatorProxy.Source.METRICS_CONTROLLER, "pauseCollecting");
	}

	/**
	 * @return
	 * @see com.obvelor.lisa.stats.MetricController#isPaused()
	 */
	@Override
	public boolean isPaused() {
		return paused;
	}

	/**
	 * @see com.obvelor.lisa.stats.MetricController#stopCollecting()
	 */
	@Override
	public void stopCollecting() {
		owner.queueCommand(CoordinatorProxy.Source.METRICS_CONTROLLER, "stopCollecting");
	}
}
