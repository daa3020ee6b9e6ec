package com.obvelor.lisa.asset.service;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetClassEntry;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.test.LisaException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities for working with JSON in assets.
 */
public class AssetJsonUtils {

    public static final String JSON_PROP_CATEGORY_TITLE = "categoryTitle";

    public static final String JSON_PROP_HINT = "$hint";
    public static final String JSON_HINT_TEXTAREA = "textarea";
    public static final String JSON_HINT_PASSWORD = "password";
    public static final String JSON_HINT_BITMASK = "bitmask";
    public static final String JSON_HINT_MAPKEY = "mapkey";
    public static final String JSON_HINT_HEX = "hex";
    public static final String JSON_HINT_BASE64 = "base64";
    /**
     * Property names are the hint names with a leading dollar sign, e.g. "$bitmask".
     */
    public static final String JSON_PROP_BITMASK = '$' + JSON_HINT_BITMASK;
    public static final String JSON_PROP_MAPKEY = '$' + JSON_HINT_MAPKEY;

    /**
     * @return descriptor of the minimal required JSON properties for an asset.
     * This returns the JSON dictated by the AssetSchema under "properties".
     * The AssetSchema under config://AssetSchema described the overall format of the asset.
     */
    public static JSONObject buildMinimalAssetJsonSchema(String className, String assetType) throws JSONException {
        JSONObject json = new JSONObject();
        // JSON schema draft identifier.
        json.put("$schema", "http://json-schema.org/draft-04/schema#");
        json.put("type", "object");
        JSONArray array = new JSONArray();
        array.put("info");
        json.put("required", array);

        JSONObject properties = new JSONObject();
        {
            JSONObject info = new JSONObject();

            // Restricts info.class.type and info.class.class to the given type and class name.
            JSONObject assetInfoProps = new JSONObject();
            {
                JSONObject assetInfoClass = new JSONObject();
                JSONObject assetInfoClassProperties = new JSONObject();
                {
                    JSONObject jsType = new JSONObject();
                    JSONArray jsTypeEnum = new JSONArray();
                    // A single-value enum pins info.class.type to exactly the asset's type.
                    jsTypeEnum.put(assetType);
                    jsType.put("enum", jsTypeEnum);
                    assetInfoClassProperties.put("type", jsType);

                    JSONObject jsClass = new JSONObject();
                    JSONArray jsClassEnum = new JSONArray();
                    // Likewise pins info.class.class to exactly the given class name.
                    jsClassEnum.put(className);
                    jsClass.put("enum", jsClassEnum);
                    assetInfoClassProperties.put("class", jsClass);
                }
                assetInfoClass.put("properties", assetInfoClassProperties);
                assetInfoProps.put("class", assetInfoClass);
            }
            info.put("properties", assetInfoProps);
            properties.put("info", info);
        }
        json.put("properties", properties);
        return json;
    }

    /**
     * Reads asset meta-data (the "info" property of its json).
     *
     * @param asset the asset to read values into. The meta-data will be set as the asset's info
     * @param json the JSON contents to extract the meta-data from.
     * @throws LisaException extracting anything from the json.
     * @throws JSONException extracting anything from the json.
     */
    public static void readMinimalAssetJson(Asset<?> asset, JSONObject json) throws JSONException, LisaException {
        // getJSONObject throws when "info" is absent or not an object, so no null check is needed.
        JSONObject infoJson = json.getJSONObject("info"); // Throws if doesn't exist
        AssetInfo info = new AssetInfo();
        info.readFromJson(infoJson);
        // The info must name the same type as the asset it is applied to; otherwise nothing is
        // set.
        if (!asset.getType().equals(info.getType())) {
            throw new LisaException("Asset info type mismatch, info was " + info.getType() + ", asset was " + asset.getType(), null);
        }
        asset.setInfo(info);
    }

    /**
     * @param asset asset to write the JSON for
     * @return the JSON to store just the minimal amount of data in the form of a schema descriptor thing.
     *      This is the data required to be part of an Asset.
     * @throws LisaException if the asset info can't be written.
     */
    public static JSONObject writeMinimalAssetJson(Asset<?> asset) throws LisaException, JSONException {
        JSONObject json = new JSONObject();
        // The schema URL is the asset schema base followed by the concrete class name.
        json.put("$schema", "config://AssetSchema/" + asset.getClass().getName());

        AssetInfo assetInfo = AssetUtils.getAssetInfo(asset);
        JSONObject infoJson = assetInfo.writeToJson();
        json.put("info", infoJson);
        return json;
    }

    public static Asset<?> readAssetFromJson(String assetJson) throws LisaException, JSONException {
        JSONObject json;
        try {
            // Malformed text is reported as a LisaException so callers see one error type for bad
            // input.
            json = new JSONObject(assetJson);
        } catch(JSONException e) {
            throw new LisaException("Failed to read JSON: " + e.getMessage(), e);
        }
        return readAssetFromJson(json);
    }

    /**
     * @param json JSON with data to write into the asset.
     * @return the asset that was read.
     * @throws LisaException if the info is missing or invalid, or the asset can't be created or read.
     * @throws JSONException if the JSON can't be read.
     */
    public static Asset<?> readAssetFromJson(JSONObject json) throws JSONException, LisaException {
        // The null and type checks below produce clearer messages for a missing or wrong-shaped
        // info property.
        Object infoObj = json.get("info");
        if (infoObj == null) {
            throw new LisaException("Missing \"info\" proprty", null);
        }
        if (!(infoObj instanceof JSONObject)) {
            throw new LisaException("Expected a JSON object under the info property, was: " + infoObj.getClass(), null);
        }

        // Create a new info from the JSON and use that to create the asset.

        JSONObject infoJson = (JSONObject)infoObj;

        AssetInfo info = new AssetInfo();
        try {
            info.readFromJson(infoJson);
        } catch(LisaException e) {
            throw new LisaException("Failed to read Asset Info from JSON: " + e.getMessage(), e);
        }
        // The class must support JSON before it is instantiated, so the cast to IReadFromJson
        // below holds.
        if (!info.getEntry().isJsonSupported()) {
            throw new LisaException("Asset class " + info.getEntry().getClassName() + " does not support JSON", null);
        }

        Asset<?> ret;
        try {
            // The asset class is taken from the info, so the JSON alone decides what kind of asset
            // is built.
            ret = (info.getEntry()).newInstance();
        } catch(LisaException e) {
            throw new LisaException("Failed to create asset class " + info.getEntry().getClassName() + ": " + e.getMessage(), e);
        }

        // read the asset specific properties of the asset.
        try {
            ((IReadFromJson) ret).readFromJson(json);
        } catch(LisaException e) {
            // The whole JSON, not just its info, is handed to the asset to read its class-specific
            // properties.
            throw new LisaException("Failed to read asset from JSON: " + e.getMessage(), e);
        }
        return ret;

    }
}
