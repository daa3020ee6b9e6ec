/*
 * Supplies a test integration that builds five new test metric collectors on each request, offers
 * no default metrics, and reads its type name from the resource bundle.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

public class MetricIntegrationTest
	implements MetricIntegration
{
	/* (non-Javadoc)
	 * @see com.obvelor.lisa.stats.MetricIntegration#addNewCollectors(java.awt.Component)
	 */
	public MetricCollector[] addNewCollectors(Component parent)
	{
		// Each call creates new collector instances, so separate calls never share a collector.
		List<MetricCollector> collectors = new ArrayList<MetricCollector>();
		collectors.add(new MetricCollectorTest());
		collectors.add(new MetricCollectorTestLongInit());
		collectors.add(new MetricCollectorTestInitFailure());
		collectors.add(new MetricCollectorTestInitTimeout());
		collectors.add(new MetricCollectorTestInitException());
		// The array passed in is sized exactly, so toArray fills and returns that same array.
		return collectors.toArray(new MetricCollector[collectors.size()]);
	}
	
	public List getDefaultMetrics()
	{
		return new ArrayList();
	}
	
	public String getTypeName() throws Exception
	{
		return ModuleLegacy.resources.get("autogen.stats.MetricIntegrationTest.str.0", new String[0]);
	}
}

// end MetricIntegrationTest
