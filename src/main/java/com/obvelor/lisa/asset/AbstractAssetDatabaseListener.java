package com.obvelor.lisa.asset;

/**
 * Simple implementation of {@link AssetDatabase.Listener} with empty methods.
 * Should be a good base class for asset changed listeners.
 */
public abstract class AbstractAssetDatabaseListener implements AssetDatabase.Listener {

    public void assetAdded(AssetContext context, AssetInfo assetInfo) {
    }

    public void assetModified(AssetContext context, AssetInfo assetInfo) {
    }
    
    /**
     * Unless a subclass overrides it, a parameter change is reported as a modification of the
     * owning asset.
     */
    public void assetParameterModified(AssetContext context, AssetInfo assetInfo, AssetInfo parameterAssetInfo) {
        assetModified(context, assetInfo);
    }

    public void assetDeleted(AssetContext context, AssetInfo assetInfo) {
    }
}
