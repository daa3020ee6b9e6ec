/*
 * Extends the access event with registry, component and component host names plus a list of
 * license types. It adds no length checks, so the inherited checkLength still covers only userId
 * and hostName.
 */
package com.obvelor.lisa.dradis.client;

import java.util.ArrayList;
import java.util.List;

public class AccessEventLogBeanEx extends AccessEventLogBean {

	private static final long serialVersionUID = 1L;

	private String registryName;
	private String componentName;
	private String componentHostName;
	private List<String> licenseTypes = null;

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

	public String getComponentHostName() {
		return componentHostName;
	}

	public void setComponentHostName(String componentHostName) {
		this.componentHostName = componentHostName;
	}

	/**
	 * Lazily creates an empty list on first read, so this getter never returns null, even after
	 * setLicenseTypes(null); the stored list itself is returned, so additions to it change the
	 * bean.
	 */
	public List<String> getLicenseTypes() {
		if (licenseTypes == null) {
			licenseTypes = new ArrayList<String>();
		}
		return licenseTypes;
	}

	public void setLicenseTypes(List<String> licenseTypes) {
		this.licenseTypes = licenseTypes;
	}

}
