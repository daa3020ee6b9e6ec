/*
 * Adds display data to an event record: names for the registry, component and lab, and URLs for
 * the registry and component, kept beside the UUIDs inherited from EventLogBean. All start null;
 * nothing ties a name or URL to its matching UUID.
 */
package com.obvelor.lisa.dradis.client;

public class EventLogBeanEx extends EventLogBean {

	/**
	 * Declared separately because the serialized form now also carries this subclass's fields.
	 */
	private static final long serialVersionUID = 1L;
	
	private String registryName = null;
	private String componentName = null;
	private String labName = null;
	private String registryUrl = null;
	private String componentUrl = null;
	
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
