/*
 * Serializable record of a registry activation: machine, registry name and port, server URL and
 * expiry time as Strings, plus an attached RegistryBean. Plain get/set pairs, no validation.
 */
package com.obvelor.lisa.dradis.client;

import java.io.Serializable;

/**
 * Represents a Registry Activation
 * 
 */
public class RegistryActivationBean implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String machineName = null;
	private String registryName = null;
	/**
	 * Held as text; nothing here parses it as a number or checks its range.
	 */
	private String registryPort = null;
	private String dradisUrl = null;
	private String expireTime = null;

    /**
     * Stored by reference; the setter keeps the caller's RegistryBean object.
     */
    private RegistryBean rb = null;

	public String getMachineName() {
		return machineName;
	}
	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}
	public String getRegistryName() {
		return registryName;
	}
	public void setRegistryName(String registryName) {
		this.registryName = registryName;
	}
	public String getRegistryPort() {
		return registryPort;
	}
	public void setRegistryPort(String registryPort) {
		this.registryPort = registryPort;
	}
	public String getDradisUrl() {
		return dradisUrl;
	}
	public void setDradisUrl(String dradisUrl) {
		this.dradisUrl = dradisUrl;
	}
	public String getExpireTime() {
		return expireTime;
	}
	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}
	public void setRegistryBean(RegistryBean rb)
	{
	    this.rb = rb;
	}
	
    public RegistryBean getRegistryBean()
	{
	    return(rb);
	}
}
