/*
 * Maps protocol id strings to config classes and builds a fresh config for an id, e.g.
 * "GENERIC_PROTO" yields a new GenericProtocolConfig.
 */
package com.obvelor.lisa.vse;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TransportProtocolRegistry implements Serializable 
{

	public static final Map<String, Class> protoRegistry = new HashMap<String, Class>();
	
	static
	{
		protoRegistry.put("HTTP_GATEWAY", HttpGatewayProtocolConfig.class);
		protoRegistry.put("GENERIC_PROTO", GenericProtocolConfig.class);
	}
	
	/**
	 * Create a protocol
	 * @param recordingFormatVersion 
	 */
	public static TransportProtocolConfig CreateProtocol(String protocolId, String recordingFormatVersion)
	{
		// Unknown ids, a null id, and classes that cannot be built through their no-argument
		// constructor all end in a null return.
		Class clazz = protoRegistry.get(protocolId);
		if (clazz == null)
			return null;
		
		Object obj = null;
		try
		{
			obj = clazz.newInstance();
		}
		catch (IllegalAccessException iae)
		{
			obj = null;
		}
		catch (InstantiationException ie)
		{
			obj = null;
		}
		
		return (TransportProtocolConfig)obj;
	}

}
