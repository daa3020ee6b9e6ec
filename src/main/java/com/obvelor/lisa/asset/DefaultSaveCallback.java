package com.obvelor.lisa.asset;

import java.util.Collection;

/**
 * Default callback implementation used when simply saving an asset to the default hierarchical database.  Existing
 * entries are always overridden, and overwritten only for leaves.
 *
 */
public class DefaultSaveCallback implements HierarchicalAssetDatabase.SaveCallback
{

    /**
     * The implementation of the default behavior is to always save the parameters separately.
     *
     * @param parentAsset The top-level asset being saved
     * @param parameter   One parameter of the top-level asset
     *
     * @return {@code true}
     */
    @Override
    public boolean shouldSaveParameterSeparately(Asset<?> parentAsset, Asset<?> parameter)
    {
        // Saving every parameter separately means a parent refers to its parameters only through
        // references.
        return true;
    }

    /**
     * Returning false for a top-level asset means the save cancels with an error instead of
     * replacing it.
     */
    @Override
    public boolean overwriteExisting(HierarchicalAssetDatabase db, Asset<?> newAsset, AssetInfo originalAssetInfo, boolean isLeaf)
    {
        // only overwrite leaf entries
        return isLeaf;
    }

    /**
     * Override is always allowed, regardless of isLeaf.
     */
    @Override
    public boolean overrideExisting(HierarchicalAssetDatabase db, Asset<?> newAsset, AssetInfo originalAssetInfo, boolean isLeaf)
    {
        // always override, we assume it is newer
        return true;
    }

    /**
     * Ignored.
     *
     * @return <code>true</code>
     */
    @Override
    public boolean saveAsNew(HierarchicalAssetDatabase db, Asset<?> newAsset)
    {
        // Always approves, so a save as new never fails because of this callback.
        return true;
    }

    /**
     * Simply selects the first one.
     * @param newAsset The asset to match
     * @param equivalentAssetInfos The possible assets that could be overwritten
     * @return The first one found
     */
    @Override
    public AssetInfo getEquivalent(Asset<?> newAsset, Collection<AssetInfo> equivalentAssetInfos)
    {
        // Assumes a non-empty collection: an empty one throws NoSuchElementException, and null
        // throws NullPointerException. Which entry is "first" follows the collection's own
        // iteration order.
        return equivalentAssetInfos.iterator().next();
    }

    /**
     * Simply selects the first one.
     * @param newParameterAsset The parameter to match
     * @param equivalentParameterAssetInfos The possible parameters that could be overwritten
     * @return The first one found
     */
    @Override
    public AssetInfo getEquivalentParameter(Asset<?> newParameterAsset, Collection<AssetInfo> equivalentParameterAssetInfos)
    {
        // Carries the same non-empty requirement as getEquivalent: an empty collection throws and
        // null throws NullPointerException.
        return equivalentParameterAssetInfos.iterator().next();
    }
}
