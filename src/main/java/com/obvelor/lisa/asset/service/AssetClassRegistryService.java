package com.obvelor.lisa.asset.service;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetClassEntry;
import com.obvelor.lisa.asset.AssetClassRegistry;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.test.LisaException;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for retrieving Asset Class Registry information.
 */
public class AssetClassRegistryService {
    /**
     * Created eagerly at class load; the class holds no mutable state, so one shared instance
     * serves every caller.
     */
    private static final AssetClassRegistryService instance = new AssetClassRegistryService();
    
    /**
     * @return a singleton instance of the AssetClassRegistryService
     */
    public static AssetClassRegistryService getInstance() {
        return instance;
    }

    public static final String URL_JSONSCHEMA = "http://json-schema.org/draft-04/schema";
    public static final String URL_ASSETCLASSINFOSCHEMA = "config://AssetClassInfoSchema";
    public static final String URL_ASSETINFOSCHEMA = "config://AssetInfoSchema";
    public static final String URL_ASSETSCHEMA = "config://AssetSchema";
    public static final String URL_ASSETCLASSSCHEMA = "config://AssetClassSchema";
    public static final String URL_ASSETCLASSINFO = "config://AssetClassInfo";

    public static final String JSON_PROP_INFO = "info";

    /**
     * Used to populate JSON schema $schema for data grids where only the entry data is requested.
     * @return url JSON schema for the asset class info
     */
    public String getUrlBaseForAssetClassInfoSchema() {
        return URL_ASSETCLASSINFOSCHEMA;
    }

    /**
     * Used to populate JSON schema $schema for data grids where only the entry data is requested.
     * The idea is that we don't need any other tags in the schema, just the metadata.
     * @return url JSON schema for the AssetInfo
     */
    public String getUrlBaseForAssetInfoSchema() {
        return URL_ASSETINFOSCHEMA;
    }

    /**
     * Used to populate JSON schema $schema for data grids where only the base asset data is requested.
     * The idea is that we don't need any other tags in the schema, just the minimum tags of an Asset.
     * @return url JSON schema for the descriptor of the most basic Asset representation.
     */
    public String getUrlBaseForAssetSchema() {
        return URL_ASSETSCHEMA;
    }

    /**
     * Used to populate JSON schema $schema for data grids where only the class-specific data is requested. The idea is
     * that if we already have the base asset tags we don't need them again in this schema.
     *
     * @return url JSON schema for the descriptor of the Asset class schema.
     */
    public String getUrlBaseForAssetClassSchema() {
        return URL_ASSETCLASSSCHEMA;
    }
    
    public String getUrlBaseForAssetClassInfo() {
        return URL_ASSETCLASSINFO;
    }
    
    /**
     * @return the JSON schema for the AssetClassInfo (the meta-data extracted from the asset class).
     */
    public String getAssetClassInfoSchema() {
        try {
            JSONObject json = new AssetClassEntry().getJsonSchema();
            return json.toString();
        } catch(JSONException e) {
            // JSON failures are rethrown unchecked so callers need not declare JSONException; the
            // message is preserved.
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    /**
     * @return the JSON schema for the AssetInfo (meta-data stored in the Asset).
     */
    public String getAssetInfoSchema() {
        try {
            JSONObject json = new AssetInfo().getJsonSchema();
            return json.toString();
        } catch(JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    /**
     * @return the minimal asset schema (e.g. just the "info", but not the class-specific information).
     */
    public String getAssetBaseSchema() {
        try {
            // Built by hand here rather than from an asset, because it describes only what every
            // asset shares.
            JSONObject json = getBaseAssetJsonSchema();
            return json.toString();
        } catch(Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    /**
     * @return a json schema of the data every Asset must have.
     */
    private JSONObject getBaseAssetJsonSchema() throws JSONException {
        JSONObject json = new JSONObject();
        // JSON schema draft identifier.
        json.put("$schema", "http://json-schema.org/draft-04/schema#");
        json.put("title", "Asset");
        json.put("description", "Defines the minimum data that must be present in an Asset schema");
        json.put("type", "object");
        JSONArray array = new JSONArray();
        array.put(JSON_PROP_INFO);
        // Only "info" is required; any class-specific properties are left to the per-class schema.
        json.put("required", array);
        
        JSONObject properties = new JSONObject();
        {
            JSONObject info = new JSONObject();
            info.put("description", "Specifies the meta-data for the Asset.");
            // Points at the AssetInfo schema URL so the info contents are validated by that
            // schema, not repeated here.
            info.put("$ref", "config://AssetInfoSchema#");
            properties.put(JSON_PROP_INFO, info);
        }
        json.put("properties", properties);
        return json;
    }
    
    /**
     * @param assetClass full class of the Asset we want the schema for.
     * @return a JSON schema string for the requested asset, or null if the class isn't registered or doesn't
     *      support JSON.
     */
    public String getAssetClassSchema(String assetClass) {
        AssetClassRegistry reg = getAssetClassRegistry();
        AssetClassEntry assetClassEntry = reg.getRegisteredEntryForAssetClass(assetClass);
        // Unknown classes and classes without JSON support both yield null rather than an error.
        if (assetClassEntry==null) {
            return null;
        }
        if (!assetClassEntry.isJsonSupported()) {
            return null;
        }
        try {
            // A fresh instance is created only to ask it for its schema; the cast holds because
            // isJsonSupported was checked above.
            Asset<?> asset = assetClassEntry.newInstance();
            JSONObject json = ((IWriteToJson)asset).getJsonSchema();
            return json.toString();
        } catch(LisaException | JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
    /**
     * @param assetClass full class of the Asset we want the meta-data for.
     * @return a JSON AssetClassInfo string for the requested data.
     */
    public String getAssetClassInfo(String assetClass) {
        AssetClassRegistry user = getAssetClassRegistry();
        AssetClassEntry assetClassEntry = user.getRegisteredEntryForAssetClass(assetClass);
        if (assetClassEntry==null) {
            return null;
        }
        if (!assetClassEntry.isJsonSupported()) {
            return null;
        }
        try {
            JSONObject json = assetClassEntry.writeToJson();
            return json.toString();
        } catch(JSONException | LisaException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }
    
     /**
     * @param category can be null
     * @param type can be null
     * @return a JSON array of AssetEntries for the supplied category and type (or either/both empty fields)
     */
    public String getAssetClassInfoList(String category, String type) {
        Collection<AssetClassEntry> entries;
        // Picks the narrowest registry lookup for the filters given; both null lists every
        // registered entry.
        if (category!=null && type!=null) {
            entries = getAssetClassRegistry().getRegisteredEntriesForCategoryAndType(category, type);
        } else if (type!=null) {
            entries = getAssetClassRegistry().getRegisteredEntriesForType(type);
        } else if (category!=null) {
            entries = new LinkedList<>();
            // The registered tree is keyed by category, then by type; a category with no entries
            // gives an empty list.
            Map<String, Set<AssetClassEntry>> asType = getAssetClassRegistry().getRegisteredTree().get(category);
            if (asType != null) {
                for(Set<AssetClassEntry> se: asType.values()) {  // asType.values() includes abstracts (e.g. base payload classes, not just ones usable to create a payload).
                    entries.addAll(se);
                }
            }
        } else {
            // Entries from all categories and types are collected, so an entry registered under
            // several types may appear more than once.
            entries = new LinkedList<>();
            Map<String, Map<String, Set<AssetClassEntry>>> tree = getAssetClassRegistry().getRegisteredTree();
            for(Map<String, Set<AssetClassEntry>> asCategory: tree.values()) {
                for(Set<AssetClassEntry> se: asCategory.values()) {
                    entries.addAll(se);
                }
            }
        }

        JSONArray json = new JSONArray();
        try {
            for(AssetClassEntry entry: entries) {
                json.put(entry.writeToJson());
            }
        } catch(JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (LisaException e) {
            // Stops at the first failing entry; the entries written so far are returned.
        }
        return json.toString();
    }
    
    private static AssetClassRegistry getAssetClassRegistry() {
        // Always reads from the root asset context, so entries registered only in a project
        // context are not seen.
        return DefaultAssetContextFactory.getInstance().getRootAssetContext().getAssetClassRegistry();
    }
}
