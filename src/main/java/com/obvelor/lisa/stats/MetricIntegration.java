package com.obvelor.lisa.stats;

import com.obvelor.lisa.test.NamedType;

import java.awt.Component;
import java.util.List;

/**
 * Add new MetricCollection methods. It will be included in the addition monitor's list.
 * 
 * @see {@link com.obvelor.lisa.stats.MetricCollector MetricCollector}
 */
public interface MetricIntegration
	extends NamedType
{
	/**
	 * Get the default metrics this integration provides.
	 * 
	 * @return a list of default metrics
	 */
	public List getDefaultMetrics();

	/**
	 * Return a bunch of newly instantiated MetricCollectors.
	 * 
	 * @param parent window parent
	 * @return metric collectors
	 */
	public MetricCollector[] addNewCollectors(Component parent);
}
