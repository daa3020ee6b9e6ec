/*
 * Supplies a product name, a rendered banner text and the whole seconds elapsed since this class
 * was initialized.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StreamHelp;

/**
 * This gets exposed to the JMX interface
 * 
 */

public class AboutInfo implements AboutInfoMBean {

	/**
	 * Set once when the class is initialized, so every instance reports uptime from that moment.
	 */
	private static long startup = System.currentTimeMillis();
	
	@Override
	public String getProductName() {
		return Environment.getAppName();
	}
	
	@Override
	public String getBanner() {
		StreamHelp.BufferWriter bw = new StreamHelp.BufferWriter(256);
		Environment.banner(bw.getPW(), ModuleLegacy.resources.get("snmp.sysdesc.banner", new String[0]));
		return bw.close();
	}
	
	@Override
	public long getUptimeSeconds() {
		long now = System.currentTimeMillis() - startup;
		// Integer division truncates, so 2999 ms elapsed reports 2 seconds.
		now /= 1000;
		return now;
	}

}
