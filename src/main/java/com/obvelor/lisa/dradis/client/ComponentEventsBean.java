package com.obvelor.lisa.dradis.client;

import java.util.ArrayList;
import java.util.List;

/**
 * A component with the events it sends to the Enterprise Dashboard.
 */
public class ComponentEventsBean extends ComponentBeanEx {

	private static final long serialVersionUID = 1L;

	private List<EventLogBeanEx> events = null;

	/**
	 * The list is created and stored on first use, so it is never null.
	 */
	public List<EventLogBeanEx> getEvents() {
		if (events == null) {
			events = new ArrayList<EventLogBeanEx>();
		}
		return events;
	}

	/**
	 * A null list given here is replaced by a new empty one on the next getEvents call.
	 */
	public void setEvents(List<EventLogBeanEx> events) {
		this.events = events;
	}
}
