/*
 * A registry viewed as a component, holding a list of per-component metric groups; the getter
 * creates an empty list on first use and returns it live.
 */
package com.obvelor.lisa.dradis.client;

import java.util.ArrayList;
import java.util.List;

public class RegistryMetricsBean extends ComponentBeanEx {

	private static final long serialVersionUID = 1L;
	
	private List<ComponentMetricsBean> compMetrics = null;
	
	public List<ComponentMetricsBean> getComponentMetrics() {
		if (compMetrics == null) {
			compMetrics = new ArrayList<ComponentMetricsBean>();
		}

		return this.compMetrics;
	}
	
	public void setComponentMetrics(List<ComponentMetricsBean> compMetrics) {
		this.compMetrics = compMetrics;
	}

}
