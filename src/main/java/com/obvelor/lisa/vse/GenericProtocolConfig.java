/*
 * Example transport protocol configuration with two strings and an integer, implementing the
 * TransportProtocolConfig hooks. getConfigProperties builds the JSON object that asJSONString
 * turns into text, and initConfig reads the same three keys back. isRecordable and getResource
 * report whether recording is possible and what resource it targets.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.annotations.NonNls;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericProtocolConfig extends TransportProtocolConfig {
	@NonNls
	public static final String PROTOCOL_NAME = "GENERIC_PROTO";
	public static final String PROTOCOL_VERSION = "1.1";
	
	private static final String PARAM_1 = "param1";
	private static final String PARAM_2 = "param2";
	private static final String PARAM_3 = "param3";
	
	private String param1;
	private String param2;
	private int param3;
	
	public String getParam1() {
		return param1;
	}
	
	public void setParam1(String param1) {
		this.param1 = param1;
	}
	
	public String getParam2() {
		return param2;
	}
	
	public void setParam2(String param2) {
		this.param2 = param2;
	}

	public int getParam3() {
		return param3;
	}

	public void setParam3(int param3) {
		this.param3 = param3;
	}

	////////////////////////////////////////////////////////////////////
	// Required implementation methods
	////////////////////////////////////////////////////////////////////

	@Override
	public String asJSONString(String version) throws JSONException {
		return getConfigProperties(version).toString();
	}
	
	/**
	 * Generate the protocol config JSON object to be serialized as a string
	 * by the asJSONString() method above.
	 */
	@Override
	protected JSONObject getConfigProperties(String version) throws JSONException {
		// Null strings are omitted by org.json's put; param3 is always written, as 0 if it was
		// never set.
		return new JSONObject().put(PARAM_1, param1).put(PARAM_2, param2).put(PARAM_3, param3);
	}

	/**
	 * Initialize this protocol config instance from the JSON object passed
	 */
	@Override
	public void initConfig(JSONObject json) throws JSONException {
		if (json == null) {
			return;
		}
		
		// Only keys that are present are applied; getInt throws JSONException if param3 is not a
		// number or numeric string.
		if (json.has(PARAM_1)) {
			setParam1(json.getString(PARAM_1));
		}
		if (json.has(PARAM_2)) {
			setParam2(json.getString(PARAM_2));
		}
		if (json.has(PARAM_3)) {
			setParam3(json.getInt(PARAM_3));
		}
	}
	
	@Override
	public boolean isRecordable() {
		// All three must be set, with param3 above zero; the default param3 of 0 is enough on its
		// own to make this false.
		return param1 != null && param2 != null && param3 > 0;
	}

	@Override
	public String getResource() {
		// For param1 "a", param2 "b" and param3 8 this gives "a : 8 -> b"; unset strings appear as
		// "null".
		return param1 + " : " + param3 + " -> " + param2;
	}
}
