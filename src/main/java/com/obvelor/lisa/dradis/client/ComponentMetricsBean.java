package com.obvelor.lisa.dradis.client;

import java.util.ArrayList;
import java.util.List;

/**
 * A component with the metrics it sends to the Enterprise Dashboard.
 */
public class ComponentMetricsBean extends ComponentBeanEx {

	private static final long serialVersionUID = 1L;

	private List<MetricBeanEx> metrics = null;

	/**
	 * The list is created and stored on first use, so it is never null.
	 */
	public List<MetricBeanEx> getMetrics() {
		if (metrics == null) {
			metrics = new ArrayList<MetricBeanEx>();
		}
		return metrics;
	}

	/**
	 * A null list given here is replaced by a new empty one on the next getMetrics call.
	 */
	public void setMetrics(List<MetricBeanEx> metrics) {
		this.metrics = metrics;
	}
}
