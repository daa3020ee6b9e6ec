/*
 * Links one access event to one license role through three string fields, all null until set.
 * checkLength truncates licenseRoleId when it is longer than
 * ColumnLength.ACCESS_EVENT_ROLE_LICENSE_ROLE_ID_LENGTH. It returns a list with one
 * BeanCheckLengthBean describing the overflow, or an empty list when the value is null or fits.
 */
package com.obvelor.lisa.dradis.client;

import java.io.Serializable;
import java.util.ArrayList;

public class AccessEventRoleBean
	implements Serializable {

	private static final long serialVersionUID = 1L;

	private String accessEventRoleUuid = null;
	private String accessEventUuid = null;
	private String licenseRoleId = null;

	public String getAccessEventRoleUuid() {
		return accessEventRoleUuid;
	}

	public void setAccessEventRoleUuid(String accessEventRoleUuid) {
		this.accessEventRoleUuid = accessEventRoleUuid;
	}

	public String getAccessEventUuid() {
		return accessEventUuid;
	}

	public void setAccessEventUuid(String accessEventUuid) {
		this.accessEventUuid = accessEventUuid;
	}

	public String getLicenseRoleId() {
		return licenseRoleId;
	}

	public void setLicenseRoleId(String licenseRoleId) {
		this.licenseRoleId = licenseRoleId;
	}

	/**
	 * This method checks for length compliance of the bean fields with the schema
	 * String fields exceeding the DB schema length are truncated so that we do not error
	 */
	public ArrayList<BeanCheckLengthBean> checkLength() {
		BeanCheckLengthBean result = null;
		ArrayList<BeanCheckLengthBean> results = new ArrayList<BeanCheckLengthBean>();
		// With the limit of 100, a 120-character id yields a report with data length 120 and
		// schema length 100, and the field keeps its first 100 characters; the two UUID fields are
		// never checked.
		if (licenseRoleId != null && licenseRoleId.length() > ColumnLength.ACCESS_EVENT_ROLE_LICENSE_ROLE_ID_LENGTH) {
			result = new BeanCheckLengthBean();
			result.setTableName("Access Event Role");
			result.setColumnName("License Role Id");
			result.setDataLength(String.valueOf(licenseRoleId.length()));
			result.setSchemaLength(String.valueOf(ColumnLength.ACCESS_EVENT_ROLE_LICENSE_ROLE_ID_LENGTH));
			results.add(result);
			licenseRoleId = licenseRoleId.substring(0, ColumnLength.ACCESS_EVENT_ROLE_LICENSE_ROLE_ID_LENGTH);
		}
		return results;
	}

}
