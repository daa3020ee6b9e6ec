/*
 * Serializable record for one logged event: its id, time, type and the user, registry, lab and
 * component it refers to. Every field is a String that starts null and is set and read through
 * plain get/set pairs, with no parsing or checking.
 */
package com.obvelor.lisa.dradis.client;

import java.io.Serializable;

/**
 * Represents an Event Log
 * 
 */
public class EventLogBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String eventUuid = null;
	/**
	 * Kept as text exactly as supplied; nothing here parses or orders it as a time.
	 */
	private String eventTime = null;
	/**
	 * Stored as given; no check against EventTypeEnum is made by this bean.
	 */
	private String eventType = null;
	private String userUuid = null;
	private String registryUuid = null;
	private String labUuid = null;
	private String componentUuid = null;

	public String getEventUuid() {
		return eventUuid;
	}

	public void setEventUuid(String eventUuid) {
		this.eventUuid = eventUuid;
	}

	public String getEventTime() {
		return eventTime;
	}

	public void setEventTime(String eventTime) {
		this.eventTime = eventTime;
	}

	public String getEventType() {
		return eventType;
	}

	public void setEventType(String eventType) {
		this.eventType = eventType;
	}

	public String getUserUuid() {
		return userUuid;
	}

	public void setUserUuid(String userUuid) {
		this.userUuid = userUuid;
	}

	public String getRegistryUuid() {
		return registryUuid;
	}

	public void setRegistryUuid(String registryUuid) {
		this.registryUuid = registryUuid;
	}

	public String getLabUuid() {
		return labUuid;
	}

	public void setLabUuid(String labUuid) {
		this.labUuid = labUuid;
	}

	public String getComponentUuid() {
		return componentUuid;
	}

	public void setComponentUuid(String componentUuid) {
		this.componentUuid = componentUuid;
	}

}
