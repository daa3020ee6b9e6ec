/*
 * Extends a metric record with display data: registry, component and lab names, a separate display
 * name, and registry and component URLs. All are plain get/set pairs starting null. checkLength is
 * inherited unchanged, so none of these added fields are length-checked.
 */
package com.obvelor.lisa.dradis.client;

import java.io.Serializable;

/**
 * Repeating Serializable changes nothing, since MetricBean already implements it.
 */
public class MetricBeanEx extends MetricBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String registryName;
	private String componentName;
	private String displayName;
	private String labName;
	private String registryUrl;
	private String componentUrl;
	
	public String getRegistryName() {
		return registryName;
	}
	public void setRegistryName(String registryName) {
		this.registryName = registryName;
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
	public String getLabName() {
		return labName;
	}
	public void setLabName(String labName) {
		this.labName = labName;
	}
	public String getRegistryUrl() {
		return registryUrl;
	}
	public void setRegistryUrl(String registryUrl) {
		this.registryUrl = registryUrl;
	}
	public String getComponentUrl() {
		return componentUrl;
	}
	public void setComponentUrl(String componentUrl) {
		this.componentUrl = componentUrl;
	}
}
