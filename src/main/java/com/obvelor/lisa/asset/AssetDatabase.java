package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

import java.util.Collection;
import java.util.EventListener;

/**
 * Storage for assets, described by <code>AssetInfo</code> metadata objects, with listeners that are notified of
 * changes to the database.
 */
public interface AssetDatabase {
	/**
	 * Listeners are registered per asset context through addListener and removeListener.
	 */
	public interface Listener extends EventListener {
        /**
         * Fired when an asset is added to the database
         *
         * @param assetContext
         * @param info
         */
        void assetAdded(AssetContext assetContext, AssetInfo info);

        /**
         * Fired when an asset is modified
         *
         * @param assetContext
         * @param info
         */
        void assetModified(AssetContext assetContext, AssetInfo info);

        /**
         * Fired when an asset's parameters change, carrying both the info before and the info
         * after the change.
         */
        void assetParameterModified(AssetContext assetContext, AssetInfo oldInfo, AssetInfo updatedInfo);

        /**
         * Fired when an asset is deleted from the database
         *
         * @param assetContext
         * @param assetInfo
         */
        void assetDeleted(AssetContext assetContext, AssetInfo assetInfo);
	}

	String getName();

	/**
	 * Saves an asset to the database.
	 *
	 * @param assetContext
	 * @param asset
	 * @throws LisaException when the asset cannot be saved
	 */
	<C> Asset<C> saveAsset(AssetContext assetContext, Asset<C> asset) throws LisaException;

    /**
     * @param assetContext
     * @param id
     * @throws LisaException when the asset cannot be loaded
     */
    Asset<?> loadAsset(AssetContext assetContext, String id) throws LisaException;

	/**
	 * Returns the name of the asset
     *
     * @param assetContext
     * @param name
     * @throws LisaException
     * @see Asset#getName()
	 */
	String getAssetName(AssetContext assetContext, String name) throws LisaException;

	/**
	 * Removes asset identified by name
     *
     * @param assetContext
     * @param name
	 * @throws LisaException when the asset cannot be removed
	 */
	Asset<?> removeAsset(AssetContext assetContext, String name) throws LisaException;

	/**
	 * Looks up the stored info for the named asset.
	 */
	AssetInfo getAssetInfo(AssetContext assetContext, String assetName);

	/**
	 * Returns the stored infos that match any of the given templates.
	 */
	Collection<AssetInfo> findMatchingAssets(AssetContext assetContext, AssetInfo... matchingInfos);

    Collection<AssetInfo> findEqualAssets(AssetContext assetContext, Asset<?> asset);

	Collection<AssetInfo> listAssets(AssetContext assetContext);

	Collection<AssetInfo> listAssetsByType(AssetContext assetContext, String... types);

    /**
     * @param assetContext
     * @param listener
     * @see #removeListener(AssetContext, Listener)
     */
    void addListener(AssetContext assetContext, Listener listener);

    void removeListener(AssetContext assetContext, Listener listener);

	/**
	 * Revision number of the database contents.
	 */
	int getRevision();
}
