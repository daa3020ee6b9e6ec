/*
 * Maps each component type to a numeric database code and a display string, with lookups in both
 * directions. Both lookups scan values() in declaration order and throw InvalidValueException when
 * nothing matches.
 */
package com.obvelor.lisa.dradis.client;

public enum ComponentTypeEnum {

	WORKSTATION(0, "Workstation"),
	SIMULATOR(1, "Simulator"),
	COORDINATOR(2, "Coordinator"),
	REGISTRY(3, "Registry"),
	/**
	 * The codes are not contiguous, since 8, 16, 17 and 32 follow 0 to 3, so a stored value such
	 * as 4 has no constant and fromDatabaseValue(4) throws.
	 */
	VSE(8, "Vse"),
	LAB(16, "Lab"),
	AGENT(17, "Agent"),
	UNKNOWN(32, "Unknown");

	private String resourceid;
	private int databaseValue;

	ComponentTypeEnum(int databaseValue, String resourceid) {
		this.databaseValue = databaseValue;
		this.resourceid = resourceid;
	}
	
	@Override
	public String toString() {
		return resourceid;
	}
	
	/**
	 * Ignores its flag and returns the same string as toString().
	 */
	public String toString(boolean forceDefaultLocale) {
		
		return resourceid;
	}
	
	public int getDatabaseValue() {
		return databaseValue;
	}
	
	public static ComponentTypeEnum fromDisplayValue(String displayValue) throws InvalidValueException {
		for (ComponentTypeEnum componentTypeEnum : ComponentTypeEnum.values()) {
			// Matching is exact and case-sensitive against the toString() text, so "VSE" does not
			// match "Vse"; a null argument matches nothing and ends in the exception.
			if (componentTypeEnum.toString().equals(displayValue)) {
				return componentTypeEnum;
			}
		}
		throw new InvalidValueException(displayValue, ComponentTypeEnum.class);
	}
	
	public static ComponentTypeEnum fromDatabaseValue(int value) throws InvalidValueException {
		for (ComponentTypeEnum componentTypeEnum : ComponentTypeEnum.values()) {
			if (componentTypeEnum.getDatabaseValue() == value) {
				return componentTypeEnum;
			}
		}
		throw new InvalidValueException(value, ComponentTypeEnum.class);
	}

}
