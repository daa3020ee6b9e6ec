/*
 * A registry viewed as a component, holding lists of labs, coordinators, simulators, virtual
 * services, workstations and agents plus a running flag. Each list getter creates an empty list on
 * first use, so callers can add to it without a null check.
 */
package com.obvelor.lisa.dradis.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a Registry
 * 
 */

public class RegistryBean extends ComponentBeanEx {

	private static final long serialVersionUID = 1L;
	
	/**
	 * A Boolean object rather than a primitive, so the setter can still store null even though it
	 * starts false.
	 */
	private Boolean isRunning = false;
	private List<ComponentBeanEx> labs = null;
	private List<ComponentBeanEx> coordinators = null;
	private List<ComponentBeanEx> simulators = null;
	private List<ComponentBeanEx> vses = null;
	private List<ComponentBeanEx> workstations = null;
	private List<ComponentBeanEx> agents = null;

	public RegistryBean() {
		super();
	}

	/**
	 * The registry name fills both the component name and the display name.
	 */
	public RegistryBean(String registryUuid, String registryUrl, String registryName) {
		this.setComponentUuid(registryUuid);
		this.setComponentUrl(registryUrl);
		this.setComponentName(registryName);
		this.setDisplayName(registryName);
	}

	public Boolean getIsRunning() {
		return isRunning;
	}
	
	public void setIsRunning(Boolean isRunning) {
		this.isRunning = isRunning;
	}
	
	/**
	 * Returns the live list, so adding to it changes this bean. After setLabs(null) the next call
	 * replaces null with a new empty list.
	 */
	public List<ComponentBeanEx> getLabs() {
		if (labs == null) {
			labs = new ArrayList<ComponentBeanEx>();
		}

		return this.labs;
	}

	/**
	 * Keeps the given list itself, not a copy; later changes by the caller show up here.
	 */
	public void setLabs(List<ComponentBeanEx> labs) {
		this.labs = labs;
	}
	
	public List<ComponentBeanEx> getCoordinators() {
		if (coordinators == null) {
			coordinators = new ArrayList<ComponentBeanEx>();
		}

		return this.coordinators;
	}

	public void setCoordinators(List<ComponentBeanEx> coordinators) {
		this.coordinators = coordinators;
	}

	public List<ComponentBeanEx> getSimulators() {
		if (simulators == null) {
			simulators = new ArrayList<ComponentBeanEx>();
		}

		return this.simulators;
	}

	public void setSimulators(List<ComponentBeanEx> simulators) {
		this.simulators = simulators;
	}

	public List<ComponentBeanEx> getVses() {
		if (vses == null) {
			vses = new ArrayList<ComponentBeanEx>();
		}

		return this.vses;
	}

	public void setVses(List<ComponentBeanEx> vses) {
		this.vses = vses;
	}

	public List<ComponentBeanEx> getWorkstations() {
		if (workstations == null) {
			workstations = new ArrayList<ComponentBeanEx>();
		}

		return this.workstations;
	}

	public void setWorkstations(List<ComponentBeanEx> workstations) {
		this.workstations = workstations;
	}

	public List<ComponentBeanEx> getAgents() {
		if (agents == null) {
			agents = new ArrayList<ComponentBeanEx>();
		}

		return this.agents;
	}

	public void setAgents(List<ComponentBeanEx> agents) {
		this.agents = agents;
	}
}
