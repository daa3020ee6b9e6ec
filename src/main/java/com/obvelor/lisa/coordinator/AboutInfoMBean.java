package com.obvelor.lisa.coordinator;

/**
 * This gets exposed to the JMX interface
 * 
 */

public interface AboutInfoMBean {

	public String getProductName();
	
	public String getBanner();

	public long getUptimeSeconds();
	
}
