/*
 * Carries one component's identity, location, platform details and lifecycle times as string
 * fields for serialization. The three flag fields default to "0" and all other fields to null.
 * checkLength checks eight string fields in a fixed order, comparing each with its limit in
 * ColumnLength. For each field that is too long, it appends a BeanCheckLengthBean naming the
 * Component table and the column, with the original and schema lengths, and then truncates the
 * field in place. The UUIDs, type, flags and time fields are never checked.
 */
package com.obvelor.lisa.dradis.client;

import java.io.Serializable;
import java.util.ArrayList;

public class ComponentBean 
	implements Serializable {

	private static final long serialVersionUID = 1L;

	private String componentUuid = null;
	private String registryUuid = null;
	private String labUuid = null;
	/**
	 * The component type is kept as free text, and nothing in this bean converts or validates it.
	 */
	private String componentType = null;
	private String componentUrl = null;
	private String componentName = null;
	private String displayName = null;
	/**
	 * This flag is kept as a string and starts as "0" rather than null, so a bean that never sets
	 * it still carries a value.
	 */
	private String isHidden = "0";
	private String lisaVersion = null;
	private String hostName = null;
	private String osName = null;
	private String javaVersion = null;
	/**
	 * Follows the same string-flag convention as isHidden, starting as "0".
	 */
	private String isSecurityEnabled = "0";
	private String consoleUrl = null;
	private String lastStartTime = null;
	private String lastEndTime = null;
	private String lastUpdateTime = null;
	private String isDeleted = "0";

	public String getComponentUuid() {
		return componentUuid;
	}

	public void setComponentUuid(String componentUuid) {
		this.componentUuid = componentUuid;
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

	public String getComponentType() {
		return componentType;
	}

	public void setComponentType(String componentType) {
		this.componentType = componentType;
	}

	public String getComponentUrl() {
		return componentUrl;
	}

	public void setComponentUrl(String componentUrl) {
		this.componentUrl = componentUrl;
	}

	public String getComponentName() {
		return componentName;
	}

	public void setComponentName(String componentName) {
		this.componentName = componentName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getIsHidden() {
		return isHidden;
	}

	/**
	 * Accepts any string, since nothing here limits it to "0" or another fixed set; passing null
	 * replaces the "0" default.
	 */
	public void setIsHidden(String isHidden) {
		this.isHidden = isHidden;
	}

	public String getLisaVersion() {
		return lisaVersion;
	}

	public void setLisaVersion(String lisaVersion) {
		this.lisaVersion = lisaVersion;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}

	public String getIsSecurityEnabled() {
		return isSecurityEnabled;
	}

	public void setIsSecurityEnabled(String isSecurityEnabled) {
		this.isSecurityEnabled = isSecurityEnabled;
	}

	public String getConsoleUrl() {
		return consoleUrl;
	}

	public void setConsoleUrl(String consoleUrl) {
		this.consoleUrl = consoleUrl;
	}

	public String getLastStartTime() {
		return lastStartTime;
	}

	public void setLastStartTime(String lastStartTime) {
		this.lastStartTime = lastStartTime;
	}

	public String getLastEndTime() {
		return lastEndTime;
	}

	public void setLastEndTime(String lastEndTime) {
		this.lastEndTime = lastEndTime;
	}

	public String getLastUpdateTime() {
		return lastUpdateTime;
	}

	public void setLastUpdateTime(String lastUpdateTime) {
		this.lastUpdateTime = lastUpdateTime;
	}

	public String getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(String isDeleted) {
		this.isDeleted = isDeleted;
	}

	/**
	 * This method checks for length compliance of the bean fields with the schema
	 * String fields exceeding the DB schema length are truncated so that we do not error
	 */	
	public ArrayList<BeanCheckLengthBean> checkLength() {
		// The result variable is reassigned for each overflow, so every list entry is its own
		// bean.
		BeanCheckLengthBean result = null;
		ArrayList<BeanCheckLengthBean> results = new ArrayList<BeanCheckLengthBean>();
		// URL, component name, display name and console URL share the limit of 1024; a
		// 1500-character componentUrl is reported with data length 1500 and schema length 1024,
		// and keeps its first 1024 characters.
		if (componentUrl != null && componentUrl.length() > ColumnLength.COMPONENT_COMPONENT_URL_LENGTH) {
			result = new BeanCheckLengthBean();
			result.setTableName("Component");
			result.setColumnName("Component Url");
			// The length is captured before the substring below; moving it after truncation would
			// record 1024, the schema length, instead of the real length.
			result.setDataLength(String.valueOf(componentUrl.length()));
			result.setSchemaLength(String.valueOf(ColumnLength.COMPONENT_COMPONENT_URL_LENGTH));
			results.add(result);
			componentUrl = componentUrl.substring(0, ColumnLength.COMPONENT_COMPONENT_URL_LENGTH);
		}
		if (componentName != null && componentName.length() > ColumnLength.COMPONENT_COMPONENT_NAME_LENGTH) {
			result = new BeanCheckLengthBean();
			result.setTableName("Component");
			result.setColumnName("Component Name");
			result.setDataLength(String.valueOf(componentName.length()));
			result.setSchemaLength(String.valueOf(ColumnLength.COMPONENT_COMPONENT_NAME_LENGTH));
			results.add(result);
			componentName = componentName.substring(0, ColumnLength.COMPONENT_COMPONENT_NAME_LENGTH);
		}
		if (displayName != null && displayName.length() > ColumnLength.COMPONENT_DISPLAY_NAME_LENGTH) {
			result = new BeanCheckLengthBean();
			result.setTableName("Component");
			result.setColumnName("Display Name");
			result.setDataLength(String.valueOf(displayName.length()));
			result.setSchemaLength(String.valueOf(ColumnLength.COMPONENT_DISPLAY_NAME_LENGTH));
			results.add(result);
			displayName = displayName.substring(0, ColumnLength.COMPONENT_DISPLAY_NAME_LENGTH);
		}
		// Version, host, OS and Java fields use the smaller limit of 100, so a 100-character host
		// name passes unchanged, while one of 101 characters is cut to 100.
		if (lisaVersion != null && lisaVersion.length() > ColumnLength.COMPONENT_LISA_VERSION_LENGTH) {
			result = new BeanCheckLengthBean();
			result.setTableName("Component");
			result.setColumnName("Lisa Version");
			result.setDataLength(String.valueOf(lisaVersion.length()));
			result.setSchemaLength(String.valueOf(ColumnLength.COMPONENT_LISA_VERSION_LENGTH));
			results.add(result);
			lisaVersion = lisaVersion.substring(0, ColumnLength.COMPONENT_LISA_VERSION_LENGTH);
		}
		if (hostName != null && hostName.length() > ColumnLength.COMPONENT_HOST_NAME_LENGTH) {
			result = new BeanCheckLengthBean();
			result.setTableName("Component");
			result.setColumnName("Host Name");
			result.setDataLength(String.valueOf(hostName.length()));
			result.setSchemaLength(String.valueOf(ColumnLength.COMPONENT_HOST_NAME_LENGTH));
			results.add(result);
			hostName = hostName.substring(0, ColumnLength.COMPONENT_HOST_NAME_LENGTH);
		}
		// Reports use readable column labels rather than field names, for example "OS Name" for
		// osName.
		if (osName != null && osName.length() > ColumnLength.COMPONENT_OS_NAME_LENGTH) {
			result = new BeanCheckLengthBean();
			result.setTableName("Component");
			result.setColumnName("OS Name");
			result.setDataLength(String.valueOf(osName.length()));
			result.setSchemaLength(String.valueOf(ColumnLength.COMPONENT_OS_NAME_LENGTH));
			results.add(result);
			osName = osName.substring(0, ColumnLength.COMPONENT_OS_NAME_LENGTH);
		}
		if (javaVersion != null && javaVersion.length() > ColumnLength.COMPONENT_JAVA_VERSION_LENGTH) {
			result = new BeanCheckLengthBean();
			result.setTableName("Component");
			result.setColumnName("Java Version");
			result.setDataLength(String.valueOf(javaVersion.length()));
			result.setSchemaLength(String.valueOf(ColumnLength.COMPONENT_JAVA_VERSION_LENGTH));
			results.add(result);
			javaVersion = javaVersion.substring(0, ColumnLength.COMPONENT_JAVA_VERSION_LENGTH);
		}
		if (consoleUrl != null && consoleUrl.length() > ColumnLength.COMPONENT_CONSOLE_URL_LENGTH) {
			result = new BeanCheckLengthBean();
			result.setTableName("Component");
			result.setColumnName("Console Url");
			result.setDataLength(String.valueOf(consoleUrl.length()));
			result.setSchemaLength(String.valueOf(ColumnLength.COMPONENT_CONSOLE_URL_LENGTH));
			results.add(result);
			consoleUrl = consoleUrl.substring(0, ColumnLength.COMPONENT_CONSOLE_URL_LENGTH);
		}
		// Entries follow the check order from componentUrl to consoleUrl, and a second call on the
		// same bean returns an empty list because every checked field now fits.
		return results;
	}

}
