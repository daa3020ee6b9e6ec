package com.obvelor.lisa.vse;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message produced while validating a recording's settings: its level (INFO, WARNING, ERROR),
 * the check that produced it and the text.
 */
public class VSRecordingValidationMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The same names are used for reading and writing, so asJSONObject output feeds initialize.
	 */
	private static final String LEVEL = "level";
	private static final String KEY = "key";
	private static final String MESSAGE = "message";

	private String level;
	private String key;
	private String message;

	/**
	 * All fields stay null until they are set or initialize fills them.
	 */
	public VSRecordingValidationMessage() {
	}

	public VSRecordingValidationMessage(String level, String key, String message) {
		this.level = level;
		this.key = key;
		this.message = message;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Reads the fields present in the JSON object; absent fields keep their values.
	 */
	public void initialize(JSONObject json) throws JSONException {
		if (json == null) {
			return;
		}
		// has() tests for presence, so a key that is absent never overwrites the current value.
		if (json.has(LEVEL)) {
			setLevel(json.optString(LEVEL));
		}
		if (json.has(KEY)) {
			setKey(json.optString(KEY));
		}
		if (json.has(MESSAGE)) {
			setMessage(json.optString(MESSAGE));
		}
	}

	public JSONObject asJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();
		// putOpt leaves out null values, so unset fields are absent from the JSON. Reading it back
		// with initialize leaves them untouched.
		obj.putOpt(LEVEL, getLevel());
		obj.putOpt(KEY, getKey());
		obj.putOpt(MESSAGE, getMessage());
		return obj;
	}

	@Override
	public String toString() {
		// Fields that are null print as "null".
		return level + " " + key + ": " + message;
	}
}
