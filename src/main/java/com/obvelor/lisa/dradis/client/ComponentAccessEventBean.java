/*
 * Combines a full component record, inherited from ComponentBeanEx, with one access event log
 * entry that stays null until set.
 */
package com.obvelor.lisa.dradis.client;

public class ComponentAccessEventBean extends ComponentBeanEx {

	private static final long serialVersionUID = 1L;
	
	private AccessEventLogBeanEx aelbex = null;

	public AccessEventLogBeanEx getAccessEventLogBeanEx() {
		return aelbex;
	}

	public void setAccessEventLogBeanEx(AccessEventLogBeanEx aelbex) {
		this.aelbex = aelbex;
	}
	
	
}
