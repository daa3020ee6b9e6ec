/*
 * A registry viewed as a component, holding a list of per-component event groups; the getter
 * creates an empty list on first use and returns it live.
 */
package com.obvelor.lisa.dradis.client;

import java.util.ArrayList;
import java.util.List;

public class RegistryEventsBean extends ComponentBeanEx {

	private static final long serialVersionUID = 1L;
	
	private List<ComponentEventsBean> compEvents = null;
	
	public List<ComponentEventsBean> getComponentEvents() {
		if (compEvents == null) {
			compEvents = new ArrayList<ComponentEventsBean>();
		}

		return this.compEvents;
	}
	
	public void setComponentEvents(List<ComponentEventsBean> compEvents) {
		this.compEvents = compEvents;
	}

}
