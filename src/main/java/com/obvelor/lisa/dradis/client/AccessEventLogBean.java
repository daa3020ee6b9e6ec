/*
 * Holds one access event as plain string fields for serialization, all starting as null.
 * checkLength is the only method with logic. It compares userId and hostName against their limits
 * in ColumnLength, records each overflow in a BeanCheckLengthBean, and truncates that field in
 * place, so calling it changes the bean as a side effect.
 */
package com.obvelor.lisa.dradis.client;

import java.io.Serializable;
import java.util.ArrayList;

public class AccessEventLogBean
	implements Serializable {

	private static final long serialVersionUID = 1L;

	private String accessEventUuid = null;
	private String registryUuid = null;
	private String componentUuid = null;
	private String userId = null;
	private String hostName = null;
	private String startTime = null;
	private String endTime = null;

	public String getAccessEventUuid() {
		return accessEventUuid;
	}

	public void setAccessEventUuid(String accessEventUuid) {
		this.accessEventUuid = accessEventUuid;
	}

	public String getRegistryUuid() {
		return registryUuid;
	}

	public void setRegistryUuid(String registryUuid) {
		this.registryUuid = registryUuid;
	}

	public String getComponentUuid() {
		return componentUuid;
	}

	public void setComponentUuid(String componentUuid) {
		this.componentUuid = componentUuid;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	/**
	 * This method checks for length compliance of the bean fields with the schema
	 * String fields exceeding the DB schema length are truncated so that we do not error
	 */
	public ArrayList<BeanCheckLengthBean> checkLength() {
		// One result reference is reused, but each overflow assigns a new bean to it before
		// adding, so the list entries are distinct objects.
		BeanCheckLengthBean result = null;
		ArrayList<BeanCheckLengthBean> results = new ArrayList<BeanCheckLengthBean>();
		// Null fields are skipped, and a value exactly at the limit passes because the test is
		// strictly greater than; a 101-character userId against the limit of 100 yields a report
		// with data length 101 and schema length 100, and the field is cut to its first 100
		// characters.
		if (userId != null && userId.length() > ColumnLength.ACCESS_EVENT_LOG_USER_ID_LENGTH) {
			result = new BeanCheckLengthBean();
			result.setTableName("Access Event Log");
			result.setColumnName("User Id");
			// The data length is recorded before the substring below; doing it after truncation
			// would report the schema length instead.
			result.setDataLength(String.valueOf(userId.length()));
			result.setSchemaLength(String.valueOf(ColumnLength.ACCESS_EVENT_LOG_USER_ID_LENGTH));
			results.add(result);
			userId = userId.substring(0, ColumnLength.ACCESS_EVENT_LOG_USER_ID_LENGTH);
		}
		if (hostName != null && hostName.length() > ColumnLength.ACCESS_EVENT_LOG_HOST_NAME_LENGTH) {
			result = new BeanCheckLengthBean();
			result.setTableName("Access Event Log");
			result.setColumnName("Host Name");
			result.setDataLength(String.valueOf(hostName.length()));
			result.setSchemaLength(String.valueOf(ColumnLength.ACCESS_EVENT_LOG_HOST_NAME_LENGTH));
			results.add(result);
			hostName = hostName.substring(0, ColumnLength.ACCESS_EVENT_LOG_HOST_NAME_LENGTH);
		}
		// An empty list means nothing was cut, and a second call on the same bean returns an empty
		// list because the checked fields now fit.
		return results;
	}

}
