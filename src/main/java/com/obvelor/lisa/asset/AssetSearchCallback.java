package com.obvelor.lisa.asset;

/**
 * Interface that is called back by the {@link AssetDatabase} during a complex operation.
 *
 */
public interface AssetSearchCallback
{


    /**
     * Called when the database has found a possible existing asset that might be reused.
     *
     * @param context     The current {@link AssetContext}
     * @param newInfo     New asset info being queried for in the database
     * @param currentInfo Current asset info that is being returned as a possible match
     *
     * @return <code>true</code> if there are more assets and the call should be called again; <code>false</code> if no
     * futher callbacks are needed
     */
    boolean foundExistingAsset(AssetContext context, AssetInfo newInfo, AssetInfo currentInfo);

    /**
     * Called when the database has reached the end of possible matching existing assets.
     *
     * @param context The current {@link AssetContext}
     * @param newInfo A copy of the original {@code newInfo} parameter
     *
     * @return <code>true</code> if the call should be called again; <code>false</code> if no further callbacks are
     * needed
     */
    boolean noMoreExistingAssets(AssetContext context, AssetInfo newInfo);

    /**
     * Called when the asset database finds a new asset
     *
     * @param context        The current {@link AssetContext}
     * @param assetInfo      The new info of the new asset
     * @param asset          The new asset
     * @param wasUpdated     A hint that the new instance replaced an existing instance
     * @param wasNotModified <code>true</code> if the asset exactly matched an existing asset; <code>false</code> if the
     *                       asset was different
     *
     * @return <code>true</code> if the call should be called again; <code>false</code> if no further callbacks are
     * needed
     */
    boolean foundNewAsset(AssetContext context, AssetInfo assetInfo, Asset<?> asset, boolean wasUpdated, boolean wasNotModified);

    /**
     * Called when the database reached the end of new assets.  That is no more calls to {@code foundNewAsset()} will be
     * made.
     *
     * @param context   The current {@link AssetContext}
     * @param assetInfo The AssetInfo of the original
     *
     * @return <code>true</code> if asset creation was save; <code>false</code> if it should be rolled back; unchecked
     * exceptions are translated to {@code false}
     */
    boolean noMoreNewAssets(AssetContext context, AssetInfo assetInfo);


}
