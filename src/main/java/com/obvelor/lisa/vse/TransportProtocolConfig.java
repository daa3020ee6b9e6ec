/*
 * Defines the common shape of a transport protocol configuration and its round trip to JSON.
 * Subclasses supply the protocol-specific part through getConfigProperties and initConfig, while
 * this class handles the id and version around it. asJSONObject wraps the subclass config under
 * protocolConfig next to protocolId and protocolVersion, and initialize reads those two keys back
 * before passing the protocolConfig object to initConfig. The id and version fields are state that
 * both directions read and write, and the version stays at the unknown value "0.0" until something
 * sets it.
 */
package com.obvelor.lisa.vse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base Transport Protocol class
 */
public abstract class TransportProtocolConfig implements Serializable 
{
	/** Transport protocol details */
	public static final String PROTOCOL_ID = "protocolId";
	public static final String PROTOCOL_VERSION = "protocolVersion";
	public static final String PROTOCOL_CONFIG = "protocolConfig";
	public static final String UNKNOWN_PROTOCOL_VERSION = "0.0";
	
	protected String protocolId;
	/**
	 * Starts at UNKNOWN_PROTOCOL_VERSION so a config that was never initialized from JSON still
	 * serializes a version string.
	 */
	protected String protocolVersion = UNKNOWN_PROTOCOL_VERSION;
			
    /** Is a protocol recordable */
    public abstract boolean isRecordable();

    public abstract String getResource();

    /** return protocol config json object */
    protected abstract JSONObject getConfigProperties(String recordingFormatVersion) throws JSONException;

    /** initialize the protocol config json object */
    protected abstract void initConfig(JSONObject jsonObject) throws JSONException;

    /** Protocol ID */
    public String getProtocolId()
    {
        return this.protocolId;
    }
    
    /** Set protocol Id */
    public void setProtocolId(String protocolId)
    {
    	this.protocolId = protocolId;
    }
    
    /** Protocol Version */
    public String getProtocolVersion()
    {
        return this.protocolVersion;
    }
    
    /** Set protocol version */
    public void setProtocolVersion(String protocolVersion)
    {
    	this.protocolVersion = protocolVersion;
    }
    
    /**
     * Returns the json object as a string
     *
     * @return String
     * @throws JSONException
     */
    public String asJSONString(String recordingFormatVersion) throws JSONException
    {
        return asJSONObject(recordingFormatVersion).toString();
    }

    /**
     * Returns the json object
     *
     * @return JSONObject
     * @throws JSONException
     */
    public JSONObject asJSONObject(String recordingFormatVersion) throws JSONException
    {
        // The keys are the same constants initialize reads, so this object can be fed back into
        // initialize; recordingFormatVersion is passed through unchanged to the subclass.
        return new JSONObject().put(PROTOCOL_ID, this.getProtocolId())
                               .put(PROTOCOL_VERSION, this.getProtocolVersion())
                               .put(PROTOCOL_CONFIG, this.getConfigProperties(recordingFormatVersion));
    }
    
    protected void initTypeAndVersion(JSONObject jsonObj) throws JSONException {
    	
    	if (jsonObj == null)
    		return;
    	
    	if (jsonObj.has(PROTOCOL_ID))
    	{
    		this.setProtocolId(jsonObj.optString(PROTOCOL_ID));
    	}
    	if (jsonObj.has(PROTOCOL_VERSION))
    	{
    		this.setProtocolVersion(jsonObj.optString(PROTOCOL_VERSION));
    	}
    }

    public void initialize(JSONObject jsonObject) throws JSONException
    {
    	if (jsonObject == null)
    		return;
    	
    	initTypeAndVersion(jsonObject);
    	
    	if (jsonObject.has(PROTOCOL_CONFIG)) 
    	{
    		// optJSONObject yields null when protocolConfig holds something other than an object,
    		// so initConfig implementations may receive null.
    		JSONObject jsonConfig = jsonObject.optJSONObject(PROTOCOL_CONFIG);
    		initConfig(jsonConfig);
    	}
    }
}
