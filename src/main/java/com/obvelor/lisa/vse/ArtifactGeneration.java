/*
 * Holds the settings that drive generation of one artifact and converts them to and from JSON.
 * Defaults sit on the fields. initialize, and mergeFromJSONString which parses text first,
 * overwrite only the keys present in the JSON, so repeated merges layer onto earlier values
 * instead of resetting them. The three string-choice setters ignore null and store upper case.
 * asJSONObject writes every field under the same keys initialize reads, so its output can be fed
 * back in.
 */
package com.obvelor.lisa.vse;

import com.obvelor.lisa.annotations.NonNls;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class captures a set of configuration attributes that drive the creation of an individual VS Artifact.
 */
public class ArtifactGeneration implements Serializable {

	@NonNls
	private static final String	BASE_PATH					= "basePath";
	@NonNls
	private static final String	ALL_STATELESS_TXNS			= "statelessTxns";
	@NonNls
	private static final String	ALLOW_DUP_SPECIFIC_TXNS		= "allowDupSpecificTxns";
	@NonNls
	private static final String	DEFAULT_NON_LEAF_NAVIGATION	= "defaultNavigation";
	@NonNls
	private static final String	DEFAULT_LEAF_NAVICATION		= "leafNavigation";
	@NonNls
	private static final String	VSM_STYLE					= "vsmStyle";
	@NonNls
	public static final String	WIDE						= "WIDE";
	@NonNls
	public static final String	LOOSE						= "LOOSE";
	@NonNls
	public static final String	CLOSE						= "CLOSE";
	@NonNls
	public static final String	EFFICIENT					= "efficient";
	@NonNls
	public static final String	FLEXIBLE					= "flexible";
	@NonNls
	private static final String	EXPORT_FILE					= "exportFile";

	private static final Log	log							= LogFactory.getLog(ArtifactGeneration.class.getName());

	/**
	 * Starts as the root path "/". setBasePath does no checking, so any value, including null,
	 * replaces it as given.
	 */
	private String				basePath					= "/";
	private boolean				allStatelessTransactions	= true;
	private boolean				allowDupSpecificTransactions= false;
	private String				defaultNonLeafNavigation	= WIDE;
	private String				defaultLeafNavigation		= LOOSE;
	/**
	 * The default is the lowercase constant while setVsmStyle stores upper case, so comparisons
	 * must ignore case, as isEfficientStyle does.
	 */
	private String				vsmStyle					= EFFICIENT;
	protected String			exportFile					= null;

	public String getBasePath() {
		return basePath;
	}

	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public boolean isAllStatelessTransactions() {
		return allStatelessTransactions;
	}

	public void setAllStatelessTransactions(boolean statelessTransactions) {
		allStatelessTransactions = statelessTransactions;
	}
	
	public boolean isAllowDuplicateSpecificTransactions() {
		return allowDupSpecificTransactions;
	}
	
	public void setAllowDuplicateSpecificTransactions(boolean newVal) {
		allowDupSpecificTransactions = newVal;
	}

	public String getDefaultNonLeafNavigation() {
		return defaultNonLeafNavigation;
	}

	/**
	 * Null leaves the current value in place; other text is upper-cased, so "wide" becomes "WIDE"
	 * and matches the WIDE constant.
	 */
	public void setDefaultNonLeafNavigation(String defaultNavigation) {
		if (defaultNavigation != null) {
			this.defaultNonLeafNavigation = defaultNavigation.toUpperCase();
		}
	}

	public String getDefaultLeafNavigation() {
		return defaultLeafNavigation;
	}

	public void setDefaultLeafNavigation(String defaultLeafNavigation) {
		if (defaultLeafNavigation != null) {
			this.defaultLeafNavigation = defaultLeafNavigation.toUpperCase();
		}
	}

	public String getVsmStyle() {
		return this.vsmStyle;
	}

	/**
	 * Ignores case, so both the lowercase default "efficient" and the "EFFICIENT" stored by
	 * setVsmStyle count; after setVsmStyle("flexible") the stored value is "FLEXIBLE" and this
	 * returns false.
	 */
	public boolean isEfficientStyle() {
		return vsmStyle.equalsIgnoreCase(EFFICIENT);
	}

	public void setVsmStyle(String vsmStyle) {
		if (vsmStyle != null) {
			this.vsmStyle = vsmStyle.toUpperCase();
		}
	}

	public String getExportFile() {
		return exportFile;
	}

	public void setExportFile(String exportFile) {
		this.exportFile = exportFile;
	}

	/**
	 * Throws JSONException before any field changes when the text is not a JSON object; otherwise
	 * it merges exactly as initialize does.
	 */
	public void mergeFromJSONString(String jsonString) throws JSONException {
		initialize(new JSONObject(jsonString));
	}

	public void initialize(JSONObject json) throws JSONException {
		if (json == null) {
			return;
		}

		// Each key is tested with has(), so absent keys keep their current values; present keys go
		// through the setters, which apply the null and upper-case rules.
		try {
			if (json.has(BASE_PATH)) {
				setBasePath(json.optString(BASE_PATH));
			}
			if (json.has(ALL_STATELESS_TXNS)) {
				setAllStatelessTransactions(json.optBoolean(ALL_STATELESS_TXNS));
			}
			if (json.has(ALLOW_DUP_SPECIFIC_TXNS)) {
				setAllowDuplicateSpecificTransactions(json.optBoolean(ALLOW_DUP_SPECIFIC_TXNS));
			}
			if (json.has(DEFAULT_NON_LEAF_NAVIGATION)) {
				setDefaultNonLeafNavigation(json.optString(DEFAULT_NON_LEAF_NAVIGATION));
			}
			if (json.has(DEFAULT_LEAF_NAVICATION)) {
				setDefaultLeafNavigation(json.optString(DEFAULT_LEAF_NAVICATION));
			}
			if (json.has(VSM_STYLE)) {
				setVsmStyle(json.optString(VSM_STYLE));
			}
			if (json.has(EXPORT_FILE)) {
				setExportFile(json.optString(EXPORT_FILE));
			}
		} catch (Throwable t) {
			// The error is logged and then rethrown unchanged, so callers still see the original
			// exception; fields set before the failure keep their new values.
			log.error(t);
			throw t;
		}
	}

	public JSONObject asJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();

		obj.put(BASE_PATH, getBasePath());
		obj.put(ALL_STATELESS_TXNS, isAllStatelessTransactions());
		obj.put(ALLOW_DUP_SPECIFIC_TXNS, isAllowDuplicateSpecificTransactions());
		obj.put(DEFAULT_NON_LEAF_NAVIGATION, getDefaultNonLeafNavigation());
		obj.put(DEFAULT_LEAF_NAVICATION, getDefaultLeafNavigation());
		obj.put(VSM_STYLE, getVsmStyle());
		// org.json's put removes a key whose value is null, so a null export file is left out of
		// the output, and initialize then leaves that field alone on read-back.
		obj.put(EXPORT_FILE, getExportFile());

		return obj;
	}
}
