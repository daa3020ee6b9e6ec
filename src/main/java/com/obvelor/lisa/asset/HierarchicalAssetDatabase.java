package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

import java.util.Collection;

/**
 * Specialization of an {@link AssetDatabase} that models how assets are saved logically.  Assets can be saved with part
 * or all of their parameter structure retained, instead of being replaced by an asset reference.<p/>
 *
 * In the case where the asset is fully separated from its parameters, the asset must refer to its own immediate
 * parameters by means of {@link AssetRef}s.  In this case, the asset reference will contain a reference to an asset
 * in the same database as recorded in the {@link Prefixable} portion of the URL.  A search must be made for the parent
 * asset when the parameter is being loaded.  Failing to load the parent assets awas {@code null} means the asset tree
 * cannot be loaded from the database.  In the case where some or all assets in an entire hierarchy must be loaded at
 * once, this could be much slower than expected.
 *
 */
public interface HierarchicalAssetDatabase extends AssetDatabase
{


    /**
     * Used to customize the behavior of a write operation for saving asset.
     */
    interface SaveCallback
    {

        /**
         * Return {@code true} if no matter what the asset should always be saved separately -- this parameter should
         * always be separate from other parents.
         */
        boolean shouldSaveParameterSeparately(Asset<?> parentAsset, Asset<?> parameterAsset);

        /**
         * Return {@code true} if the database should overwrite the existing asset with {@code newAsset}.
         * The boolean {@code isLeaf} allows the system to decide whether the asset is has not yet been saved or not.
         *
         * @param db                   The database being written to
         * @param newAsset             Asset that is going to be saved
         * @param originalAssetInfo    Asset info this asset absolutely matches, either synonymous {@link
         *                             Asset#equals(Object) equals()} or {@link AssetUtils#isEquivalent(Asset, Asset)
         *                             equivalence} is true
         * @param isLeaf               Whether save is for parameter (<tt>true</tt>) or for top-level asset
         * @return the decision of the impl, if <tt>false</tt>, then error given and operation cancels
         */
        boolean overwriteExisting(HierarchicalAssetDatabase db, Asset<?> newAsset, AssetInfo originalAssetInfo, boolean isLeaf);

        /**
         * Return {@code true} if the database should override the existing asset with {@code newAsset}.
         *
         * @param db                   The database being written to
         * @param newAsset             Asset that is going to be saved
         * @param originalAssetInfo    Asset info this asset absolutely matches, either synonymous {@link
         *                             Asset#equals(Object) equals()} or {@link AssetUtils#isEquivalent(Asset, Asset)
         *                             equivalence} is true
         * @return the decision of the impl, if <tt>false</tt>, then error given and operation cancels
         */
        boolean overrideExisting(HierarchicalAssetDatabase db, Asset<?> newAsset, AssetInfo originalAssetInfo, boolean isLeaf);

        /**
         * Should the asset be saved as new
         * @param db The database being written to
         * @param newAsset The Asset to be saved
         * @return true if the operation succeeded
         */
        boolean saveAsNew(HierarchicalAssetDatabase db, Asset<?> newAsset);

        /**
         * Return the asset info that corresponds most closely with the given parameter and asset.  The order in which
         * the AssetInfo has retrieved from the collection is different than the order in which they appear in the
         * {@link HierarchicalAssetDatabase#findMatchingAssets(AssetContext, AssetInfo...)} method, so in order to give
         * the client the same results as in the {@code findMatchingAssets()} method, the Collection of AssetInfo should
         * be traversed in reverse order.
         *
         * @param newAsset                  The new asset (not its parameters) being searched against
         * @param equivalentAssetInfos      Collection of AssetInfos matching the parameters of {@code newAsset}, or {@code
         *                                  null} if there are no matches for this asset's parameters at all
         *
         * @return the non-null, matching {@link AssetInfo} to use as a basis for the save, or the empty neutral value
         */
        AssetInfo getEquivalent(Asset<?> newAsset, Collection<AssetInfo> equivalentAssetInfos);

        /**
         * Return the asset info that corresponds most closely with the given parameter and asset.  The order in which
         * the AssetInfo has retrieved from the collection is different than the order in which they appear in the
         * {@link HierarchicalAssetDatabase#findMatchingAssets(AssetContext, AssetInfo...)} method, so in order to give
         * the client the same results as in the {@code findMatchingAssets()} method, the Collection of AssetInfo should
         * be traversed in reverse order.
         *
         * @param newParameterAsset         The new asset being searched against
         * @param equivalentParameterAssetInfos      Collection of AssetInfos matching the parameters of {@code newAsset}, or {@code
         *                                  null} if there are no matches for this asset's parameters at all
         *
         * @return the non-null, matching {@link AssetInfo} to use as a basis for the save, or the empty neutral value
         */
        AssetInfo getEquivalentParameter(Asset<?> newParameterAsset, Collection<AssetInfo> equivalentParameterAssetInfos);
    }

    /**
     * <p>{@inheritDoc}</p>
     */
    public <C> Asset<C> saveAsset(AssetContext context, Asset<C> asset, SaveCallback saveCallback) throws LisaException;

    /**
     * Unlike loadAsset, this loads the asset together with its parameter tree, resolving the
     * parent assets that were saved separately.
     */
    public Asset<?> loadFullAsset(AssetContext context, String urlId) throws LisaException;

    /**
     * List all assets that have defined assets where {@link AssetInfo#isDefinition()} is set, and
     * there is a corresponding non-definition entry in the database.  This is most
     * useful for finding the disparate parameters for an asset that was only saved separately.
     * This call's primary use is to place all defined assets into a set of defined and undefined
     * assets.
     */
    public Collection<AssetInfo> listDefinedAssets(AssetContext context);

    /**
     * Return the set of {@link AssetInfo} that represent asset for which the given {@code assetInfo}
     * is a parameter.  For example, assume a database contained a C,D,X,Y, and Z assets.  X has
     * C,D, and Y as a parameters.  Y has D as a parameter.  The following call in this example
     * <code><pre>
     *    db.listParentAssetsForParameter( context, infoC ) = [ infoX ];
     *    db.listParentAssetsForParameter( context, infoD ) = [ infoX, infoY ];
     *    db.listParentAssetsForParameter( context, infoX ) = [];
     *    db.listParentAssetsForParameter( context, infoZ ) = [];
     * </pre></code>
     * The returned set of AssetInfo might contain a subset of the database assets since the
     * implemented database hierarchy may not have cached the asset with the given structure for
     * optimization reasons.
     *
     * @param context The context of execution
     * @param asset The asset to find parent assets for
     * @return Set of non-null {@link AssetInfo}, possibly empty
     */
    public Collection<AssetInfo> listParentAssetsForParameter(AssetContext context, AssetInfo asset);

    /**
     * Return the set of {@link AssetInfo} that represent parameters of the the given {@code assetInfo}.
     * For example, assume a database contained a C,D,X,Y, and Z assets.  X has C,D, and Y as a
     * parameters.  Y has D as a parameter.  The following call in this example
     * <code><pre>
     *    db.listParametersForParentAsset( context, infoX ) = [ infoC, infoD, infoY ];
     *    db.listParametersForParentAsset( context, infoY ) = [ infoD ];
     *    db.listParametersForParentAsset( context, infoZ ) = [];
     * </pre></code>
     * The returned set of AssetInfo might contain a subset of the database assets since the
     * implemented database hierarchy may not have cached the asset with the given structure for
     * optimization reasons.
     *
     * @param context The context of execution
     * @param asset The asset to find referenced child assets for
     * @return Set of non-null {@link AssetInfo}, possibly empty
     */
    public Collection<AssetInfo> listParametersForParentAsset(AssetContext context, AssetInfo asset);

    /**
     * Return the parent database in the given hierarchy if one exists.  A parent database is the asset hierarchy of the
     * parent execution.  In general, the parent database is used for building up and closing executions of resource
     * steps.
     *
     * @return parent DB, or {@code null} if one does not exist
     */
    public HierarchicalAssetDatabase getParent();

}
