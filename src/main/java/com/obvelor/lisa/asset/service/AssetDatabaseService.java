package com.obvelor.lisa.asset.service;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetContextFactory;
import com.obvelor.lisa.asset.AssetInfo;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.env.EnvProperties;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists, reads, creates, updates and deletes assets in the asset database as JSON.
 */
public class AssetDatabaseService {
    /**
     * Supplies asset contexts for configurations; fixed at construction.
     */
    private final AssetContextFactory assetContextFactory;

    public AssetDatabaseService() {
        this(DefaultAssetContextFactory.getInstance());
    }

    /**
     * Constructor with explicit AssetContextFactory.
     *
     * @param assetContextFactory non-null AssetContextFactory
     */
    AssetDatabaseService(AssetContextFactory assetContextFactory) {
        this.assetContextFactory = assetContextFactory;
    }

    /**
     * @return configuration with assets to work with by default.
     */
    public String getDefaultConfig(String projectPath) {
        // Ignores the project path; the same configuration name is returned for every project.
        return "project";
    }

    public String getUrlBaseForAsset() {
        return "config://";
    }

    /**
     * List assets in the asset database. Returns JSON describing each asset in the database
     * matching supplied arguments.
     *
     * @param projectPath absolute path to project
     * @param config configuration within project
     * @param category asset category to keep, or null for all
     * @param type asset type to list, or null for all
     * @return a JSON array of asset info representations
     */
    public String list(String projectPath, String config, String category, String type) {
        // Results are scoped to this project and configuration's asset context.
        AssetContext assetContext = getAssetContext(projectPath, config);
        Collection<AssetInfo> infos;
        if (type != null) {
            infos = assetContext.getAssetDatabase().listAssetsByType(assetContext, type);
        } else {
            infos = assetContext.getAssetDatabase().listAssets(assetContext);
        }
        // If category is non-null, remove all assets of other categories.
        if (category != null) {
            // Category filtering happens after the database lookup, so the returned collection
            // itself is modified in place.
            for (Iterator<AssetInfo> iter = infos.iterator(); iter.hasNext(); ) {
                AssetInfo info = iter.next();
                if (!category.equals(info.getEntry().getCategory())) {
                    iter.remove();
                }
            }
        }

        JSONArray json = new JSONArray();
        try {
            for(AssetInfo info: infos) {
                json.put(info.writeToJson());
            }
        } catch(JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (LisaException e) {
            // Stops at the first failing entry; the entries written so far are returned.
        }
        return json.toString();
    }

    /**
     * Adds a new asset to the asset database.
     *
     * @param projectPath absolute path to project
     * @param config configuration within project
     * @param assetJson JSON specifying the new asset
     * @return JSON describing the newly added asset in the asset database
     */
    public String createAsset(String projectPath, String config, String assetJson) {
        try {
            // Parse the asset and remove the "url" field to make sure we aren't in "update" mode.
            Asset<?> newAsset = AssetJsonUtils.readAssetFromJson(assetJson);
            // Clearing the URL forces the save to create a new asset instead of overwriting one.
            AssetUtils.getAssetInfo(newAsset).setUrl(null);

            AssetContext assetContext = getAssetContext(projectPath, config);
            Asset<?> savedAsset = assetContext.getAssetDatabase().saveAsset(assetContext, newAsset);
            JSONObject json = AssetUtils.getAssetInfo(savedAsset).writeToJson();
            return json.toString();
        } catch(LisaException | JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Reads an asset from the asset database with the given URL.
     *
     * @param projectPath absolute path to project
     * @param config configuration within project
     * @param url URL specifying the asset within the asset database
     * @return the JSON-specified representation of the asset URL specified in the asset database,
     * or null if none was found or its class doesn't support JSON.
     */
    public String readAsset(String projectPath, String config, String url) {
        try {
            AssetContext assetContext = getAssetContext(projectPath, config);
            Asset<?> asset = assetContext.getAssetDatabase().loadAsset(assetContext, url);
            // A missing asset and a class without JSON support both give null, so callers cannot
            // tell them apart.
            if (asset == null || !asset.getInfo().getEntry().isJsonSupported()) {
                return null;
            }

            JSONObject json = ((IWriteToJson)asset).writeToJson();
            return json.toString();
        } catch(LisaException | JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Reads an asset info from the asset database with the given URL but not the data.
     *
     * @param projectPath absolute path to project
     * @param config configuration within project
     * @param url URL specifying the asset within the asset database
     * @return the JSON-specified representation of the asset info, or null if its class doesn't support JSON.
     */
    public String readAssetInfo(String projectPath, String config, String url) {
        try {
            AssetContext assetContext = getAssetContext(projectPath, config);
            AssetInfo assetInfo = assetContext.getAssetDatabase().getAssetInfo(assetContext, url);
            // Unlike readAsset, there is no null check on the info returned for the URL.
            if (!assetInfo.getEntry().isJsonSupported()) {
                return null;
            }

            JSONObject json = assetInfo.writeToJson();
            return json.toString();
        } catch(LisaException | JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Updates an existing asset in the asset database with the given URL and JSON.
     *
     * @param projectPath absolute path to project
     * @param config configuration within project
     * @param url URL specifying the asset within the asset database
     * @param assetJson JSON to update the asset with.
     * @return JSON-specified representation of the updated asset, or null if none was found at the URL.
     */
    public String updateAsset(String projectPath, String config, String url, String assetJson) {
        try {
            AssetContext assetContext = getAssetContext(projectPath, config);
            // Verify the asset exists

            // Verify the type to update is the same type.
            Asset<?> originalAsset = assetContext.getAssetDatabase().loadAsset(assetContext, url);
            if (originalAsset == null) {
                // Null signals that nothing exists at the URL; no asset is created in that case.
                return null;
            }
            Asset<?> updatedAsset = AssetJsonUtils.readAssetFromJson(assetJson);
            // Rejects replacing an asset with one of a different type; the check needs the stored
            // asset, which is why it is loaded first.
            if (!updatedAsset.getType().equals(originalAsset.getType())) {
                throw new LisaException("Cannot overwrite asset with different type of asset.", null);
            }

            // Make sure url in the json is the same as url passed in
            updatedAsset.getInfo().setUrl(url);

            // Save it.
            Asset<?> savedAsset = assetContext.getAssetDatabase().saveAsset(assetContext, updatedAsset);
            // Returns only the info of the saved asset, not its full JSON.
            JSONObject json = savedAsset.getInfo().writeToJson();
            return json.toString();
        } catch(LisaException | JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Deletes assets from the asset database with the given URL.
     *
     * @param projectPath absolute path to project
     * @param config configuration within project
     * @param url URL specifying the asset within the asset database
     * @return JSON-specified representation of the removed asset, or null if none was found at the URL.
     */
    public String deleteAsset(String projectPath, String config, String url) {
        try {
            AssetContext assetContext = getAssetContext(projectPath, config);
            // The removal itself reports whether anything was there; null means nothing was
            // deleted.
            Asset<?> asset = assetContext.getAssetDatabase().removeAsset(assetContext, url);
            if (asset == null) {
                return null;
            }
            
            JSONObject json = asset.getInfo().writeToJson();
            return json.toString();
        } catch(LisaException | JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Cache of asset contexts keyed by the resolved configuration path; entries are never evicted.
     */
    private final Map<String, AssetContext> projectConfigToContext = new HashMap<>();

    /**
     * Gets the AssetContext for the given config. The AssetContext is cached for future invocations.
     *
     * @param config the config to get the AssetContext for
     * @return an AssetContext for the given config
     */
    public AssetContext getAssetContext(String projectPath, String config) {
        // Normalize config name to be sure to make the most of the cache.
        String configName = config + ".config";
        // Properties in the path are expanded so that different spellings of the same file share
        // one cache entry.
        String key = TestExec.parseInState(projectPath + "/Configs/" + configName, EnvProperties.lisaProps);

        AssetContext assetContext;
        // Check if we already mapped the config to an asset context
        synchronized (projectConfigToContext) {
            // Lookup and insert are locked separately, so two threads missing at once may each
            // build a context; the later put wins.
            assetContext = projectConfigToContext.get(key);
        }

        if (assetContext == null) {
            Project project = Project.loadProject(new File(projectPath));
            Configuration defaultConfig = project.getDefaultConfig();

            // The project's default configuration gets a context of its own; any other is layered
            // over the default.
            if (configName.equals(defaultConfig.getName())) {
                assetContext = assetContextFactory.getConfigAssetContext(defaultConfig);
            } else {
                Configuration configuration = Configuration.loadConfig(project.getAbsoluteProjectPath(), configName, null, true);
                assetContext = assetContextFactory.getConfigAssetContext(defaultConfig, configuration);
            }
            synchronized (projectConfigToContext) {
                projectConfigToContext.put(key, assetContext);
            }
        }
        return assetContext;
    }
}
