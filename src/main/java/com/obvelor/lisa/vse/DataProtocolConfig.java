/*
 * Holds the identity and direction flags of one data protocol and maps them to and from a JSON
 * object using the public key constants. An instance can be built empty, from field values, or
 * from JSON. The JSON path goes through initialize, which only touches keys that are present and
 * non-null, and asJSONObject writes the same keys back.
 */
package com.obvelor.lisa.vse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DataProtocolConfig implements Serializable {

	public static final String		ID					= "id";
	public static final String		NAME				= "name";
	public static final String		CLASSNAME			= "className";
	public static final String		IS_RESPONSE			= "isResponse";
	public static final String		IS_REQUEST			= "isRequest";

	protected String		id;
	protected String		name;
	protected String		className;

	public DataProtocolConfig() {
	}

	public DataProtocolConfig(JSONObject json) throws JSONException {
		initialize(json);
	}

	/**
	 * Field initializers for isRequest and isResponse run before this body even though they are
	 * declared below it, so the passed values win, including a null Boolean.
	 */
	public DataProtocolConfig(String id, String name, String className, Boolean isReq, Boolean isResp) {
		this.id = id;
		this.name = name;
		this.className = className;
		this.isRequest = isReq;
		this.isResponse = isResp;
	}

	/**
	 * Boxed Booleans, so the setters or constructor can leave them null; false is only the
	 * starting value.
	 */
	protected Boolean	isRequest		= false;
	protected Boolean	isResponse		= false;

	public Boolean getIsRequest() {
		return isRequest;
	}

	public void setIsRequest(Boolean isRequest) {
		this.isRequest = isRequest;
	}

	public Boolean getIsResponse() {
		return isResponse;
	}

	public void setIsResponse(Boolean isResponse) {
		this.isResponse = isResponse;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
    // -- serialization methods

    /**
     * Render this DataProtocol as a JSON string
     * 
     * @return
     * @throws JSONException
     */
    public String asJSONString() throws JSONException {
        return asJSONObject().toString();
    }

    /**
     * Render this DataProtocol as a JSON object
     * 
     * @return
     * @throws JSONException
     */
    public JSONObject asJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        // org.json's put drops keys whose value is null, so an unset id, name or class name, or a
        // null flag, does not appear in the result.
        obj.put(ID, getId());
        obj.put(NAME, getName());
        obj.put(CLASSNAME, getClassName());
        obj.put(IS_REQUEST, getIsRequest());
        obj.put(IS_RESPONSE, getIsResponse());
        return obj;
    }

    /**
     * Initialize the state of this DataProtocol from a JSON object
     * 
     * @param json
     *            JSON object holding the protocol settings
     * @throws JSONException
     */
    public void initialize(JSONObject json) throws JSONException {
        if (json == null) {
            return;
        }
        // Keys that are missing or hold JSON null leave the field as it was. getBoolean throws
        // JSONException for a value that is neither a boolean nor the text true/false, and fields
        // already set by earlier checks stay changed.
        if (json.has(ID) && !json.isNull(ID)) {
            this.setId(json.getString(ID));
        }
        if (json.has(NAME) && !json.isNull(NAME)) {
            this.setName(json.getString(NAME));
        }
        if (json.has(CLASSNAME) && !json.isNull(CLASSNAME)) {
            this.setClassName(json.getString(CLASSNAME));
        }
        if (json.has(IS_RESPONSE) && !json.isNull(IS_RESPONSE)) {
        	this.setIsResponse(json.getBoolean(IS_RESPONSE));
        }
        if (json.has(IS_REQUEST) && !json.isNull(IS_REQUEST)) {
        	this.setIsRequest(json.getBoolean(IS_REQUEST));
        }
    }
}
