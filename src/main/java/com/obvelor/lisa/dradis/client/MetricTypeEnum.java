/*
 * Maps each metric type to a fixed integer for database storage and a text label. Lookups scan
 * values() in order and throw InvalidValueException on no match, never returning null.
 */
package com.obvelor.lisa.dradis.client;

public enum MetricTypeEnum {
	MIN(0, "Min"),
	MAX(1, "Max"),
	COUNT(2, "Count");

	private int databaseValue;
	private String resourceid;
	
	private MetricTypeEnum(int dbValue, String resourceid) {
		this.databaseValue = dbValue;
		this.resourceid = resourceid;
	}
	
	@Override
	public String toString() {
		return (resourceid);
	}

	/**
	 * The flag is ignored; both overloads return the same label.
	 */
	public String toString(boolean displayDefaultLocale) {
		return (resourceid);
	}
    
    public int getDatabaseValue() {
    	return databaseValue;
    }
    
    public static MetricTypeEnum fromDisplayValue(String value) throws InvalidValueException {
    	for(MetricTypeEnum enumValue : MetricTypeEnum.values()) {
    		if(enumValue.toString().equals(value)) {
    			return enumValue;
    		}
    	}
    	
    	throw new InvalidValueException(value, MetricTypeEnum.class);
    }

    /**
     * For example, 2 returns COUNT while 3 matches nothing and throws.
     */
    public static MetricTypeEnum fromDatabaseValue(int value) throws InvalidValueException {
    	for(MetricTypeEnum enumValue : MetricTypeEnum.values()) {
    		if(enumValue.getDatabaseValue() == value) {
    			return enumValue;
    		}
    	}
    	
    	throw new InvalidValueException(value, MetricTypeEnum.class);
    }
}
