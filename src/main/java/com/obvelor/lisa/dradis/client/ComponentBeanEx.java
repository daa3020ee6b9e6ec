/*
 * Adds registry name, lab name, registry URL and a list of component attributes to the component
 * record, and the inherited checkLength inspects none of them. The attribute list is stored and
 * returned exactly as given, so it may be null, and the caller and the bean hold the same list
 * instance.
 */
package com.obvelor.lisa.dradis.client;

import java.util.List;

public class ComponentBeanEx extends ComponentBean {

	private static final long serialVersionUID = 1L;

	private String registryName;
	private String labName;
	private String registryUrl;
	private List<ComponentAttributeBean> componentAttributes;

	public String getRegistryName() {
		return registryName;
	}

	public void setRegistryName(String registryName) {
		this.registryName = registryName;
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

	public List<ComponentAttributeBean> getComponentAttributes() {
		return componentAttributes;
	}

	public void setComponentAttributes(List<ComponentAttributeBean> componentAttributes) {
		this.componentAttributes = componentAttributes;
	}

}
