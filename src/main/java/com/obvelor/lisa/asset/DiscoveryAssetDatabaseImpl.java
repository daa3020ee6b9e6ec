package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Simple, dedicated implementation of a core database that is used to keep track of assets in discovery mode,
 * especially useful in a workflow context.<p/>
 *
 * The assets are kept in memory, and their URLs are generated on-the-fly using the context's asset prefix
 * registry.<p/>
 *
 * A matching or equal asset is the same instance.
 *
 */
class DiscoveryAssetDatabaseImpl extends AbstractAssetDatabase
{

    /**
     * Maps an asset to its canonical instance, looked up through equals and hashCode. Insertion
     * order is kept, so the listings come out in the order assets were added.
     */
    private final Map<Asset<?>, Asset<?>> assetToAsset = new LinkedHashMap<>();
    /**
     * Index by URL. It is kept in step with assetToAsset on add and on removeAsset.
     */
    private final Map<String, Asset<?>> urlToAsset = new HashMap<>();
    /**
     * A single lock guards both maps so that the lookups and the insert in saveAsset happen as one
     * step.
     */
    private final Object lock = new Object();

    /**
     * Returns {@code "Discovery"}.
     *
     * @return See above
     */
    @Override
    public String getName()
    {
        return "Discovery";
    }

    /**
     * <p>{@inheritDoc}</p>
     */
    @Override
    public <C> Asset<C> saveAsset(AssetContext context, Asset<C> asset) throws LisaException
    {
        // Saving null is a no-op that returns null.
        if( asset == null )
        {
            return null;
        }

        // The URL is read before the lock is taken; an asset without info is looked up by equality
        // only.
        String url = asset.getInfo() == null ? null : asset.getInfo().getUrl();
        final Asset<?> returnAsset;
        boolean added = false;
        synchronized( this.lock )
        {
            final Asset<?> originalUrlAsset = url == null ? null : this.urlToAsset.get( url );
            final Asset<?> originalAsset = this.assetToAsset.get( asset );

            // This path covers the case where the URL is unknown or maps to a different instance
            // than the equality match. If both lookups give the same instance, that instance is
            // reused.
            if( originalUrlAsset == null || originalUrlAsset != originalAsset )
            {
                // The URL is already taken by another asset, so it is cleared on the incoming
                // asset. The later put then uses the generated prefix instead of claiming the
                // existing entry. This dereferences getInfo(), which is non-null here because a
                // URL was found.
                if( originalUrlAsset != null )
                {
                    // the asset info should die -- it's only there for the value info
                    asset.getInfo().setUrl( null );
                }

                if( originalAsset != null )
                {
                    // An equal asset is kept as a separate instance if either side reports,
                    // through equalsInstance, that the two cannot be swapped. Both directions are
                    // checked because only one of them may implement the interface.
                    final boolean keepInstance =
                        originalAsset instanceof InstanceDifferentiatedAsset<?> && !((InstanceDifferentiatedAsset)originalAsset).equalsInstance( asset ) ||
                        asset instanceof InstanceDifferentiatedAsset<?> && !((InstanceDifferentiatedAsset)asset).equalsInstance( originalAsset );
                    if( keepInstance )
                    {
                        // The kept instance takes the canonical asset's URL, but it is not stored
                        // in either map and no listener is told.
                        AssetUtils.getAssetInfo( asset ).setUrl( AssetUtils.getAssetInfo( originalAsset ).getUrl() );
                        returnAsset = asset;
                    }
                    else
                    {
                        // the new asset instance will die
                        final AssetInfo originalAssetInfo = AssetUtils.getAssetInfo( originalAsset );
                        // The incoming asset is dropped; its description is merged into the
                        // canonical asset so that nothing is lost.
                        originalAssetInfo.setDescription( AssetUtils.mergeDescriptions( originalAssetInfo.getDescription(), AssetUtils.getAssetDescription( asset ) ) );
                        returnAsset = originalAsset;
                    }

                }
                else
                {
                    // set the reference and such
                    AssetInfo assetInfo = AssetUtils.getAssetInfo( asset );
                    // The hash code is recorded at insert time. If the asset's equality-relevant
                    // state changes afterwards, assetToAsset can no longer find it.
                    assetInfo.setHashcode( asset.hashCode() );
                    // A URL supplied by the caller is kept; the prefix registry only fills in a
                    // missing one.
                    if( assetInfo.getUrl() == null )
                    {
                        assetInfo.setUrl( context.getAssetPrefixRegistry().getPrefix( context, asset ) );
                    }
                    // ignore name and version

                    this.assetToAsset.put( asset, asset );
                    // This uses the final URL, which may have just been generated or cleared and
                    // then regenerated above.
                    this.urlToAsset.put( asset.getInfo().getUrl(), asset );
                    returnAsset = asset;
                    added = true;
                }
            }
            else
            {
                returnAsset = originalAsset;
            }
        }

        // Listeners are only told about genuinely new assets, never about reuse or a merge.
        if( added )
        { // fire outside of the lock
            // The notification is fired outside the lock so that a listener calling back into this
            // database cannot deadlock.
            notifyAdded( context, returnAsset.getInfo() );
        }

        return (Asset<C>)returnAsset;
    }

    /**
     * Returns the asset stored under the given URL.
     *
     * @return the asset or null if not in db
     */
    @Override
    public Asset<?> loadAsset(AssetContext context, String urlId) throws LisaException
    {
        synchronized( this.lock )
        {
            return this.urlToAsset.get( urlId );
        }
    }

    /**
     * <p>{@inheritDoc}</p>
     */
    @Override
    public String getAssetName(AssetContext context, String urlId) throws LisaException
    {
        synchronized( this.lock )
        {
            Asset<?> asset = this.urlToAsset.get( urlId );
            if( asset != null )
            {
                // use the asset info name or the generated name -- don't bother with versions
                final String assetNameFromInfo = AssetUtils.getAssetInfo( asset ).getName();
                // The name comes from the info, falling back to a generated name when the info has
                // none; versions play no part.
                return assetNameFromInfo != null ? assetNameFromInfo : asset.generateName( context );
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Just as load, but also removes the asset.
     *
     * @return The removed asset
     */
    @Override
    public Asset<?> removeAsset(AssetContext context, String id) throws LisaException
    {
        synchronized( this.lock )
        {
            // Both the URL entry and the equality entry are removed.
            final Asset<?> removed = this.urlToAsset.remove( id );
            if( removed != null )
            {
                this.assetToAsset.remove( removed );
            }
            return removed;
        }
    }

    /**
     * Return the asset info for the given asset id.  If the asset does not exist, return {@code null}.
     */
    @Override
    public AssetInfo getAssetInfo(AssetContext context, String id)
    {
        final Asset<?> asset;
        synchronized( this.lock )
        {
            asset = this.urlToAsset.get( id );
        }
        // The info is read outside the lock; only the map access needs guarding.
        return asset == null ? null : AssetUtils.getAssetInfo( asset );
    }

    /**
     * If the asset is in this DB, return the original asset info for the asset.
     */
    @Override
    public Collection<AssetInfo> findEqualAssets(AssetContext context, Asset<?> asset)
    {
        final Asset<?> canonicalAsset;
        synchronized( this.lock )
        {
            canonicalAsset = this.assetToAsset.get( asset );
        }

        // The result has at most one element: the info of the canonical stored instance, not of
        // the argument.
        return canonicalAsset == null ? Collections.<AssetInfo>emptySet() : Collections.singletonList( canonicalAsset.getInfo() );
    }

    /**
     * <p>{@inheritDoc}</p>
     */
    @Override
    public Collection<AssetInfo> listAssetsByType(AssetContext context, String... types)
    {
        // Each type becomes a template info with only the type set, so it matches on type alone.
        // With no types the result is empty.
        final AssetInfo[] infos = new AssetInfo[types.length];
        for( int ii = 0; ii < types.length; ii++ )
        {
            infos[ii] = new AssetInfo();
            infos[ii].setType( types[ii] );
        }
        return findMatchingAssets( context, infos );
    }

    /**
     * Returns the infos of all assets matching any of the given infos; assets without an info are ignored.
     */
    @Override
    public Collection<AssetInfo> findMatchingAssets(AssetContext context, AssetInfo... typeInfos)
    {
        final List<AssetInfo> foundInfos = new LinkedList<>();
        synchronized( this.lock )
        {
            // The keys of assetToAsset are scanned. Each asset is added once, on its first matching
            // template.
            for( Asset<?> asset : this.assetToAsset.keySet() )
            {
                final AssetInfo info = asset.getInfo();
                if( info == null )
                {
                    continue;
                }
                for( AssetInfo typeInfo : typeInfos )
                {
                    if( info.matches( typeInfo ) )
                    {
                        foundInfos.add( info );
                        break;
                    }
                }
            }
        }
        // A fresh list is returned, so callers can iterate it after the lock is released.
        return foundInfos;
    }

    /**
     * Get all of the asset infos in the DB.
     */
    @Override
    public Collection<AssetInfo> listAssets(AssetContext context)
    {
        final List<AssetInfo> infos;
        synchronized( this.lock )
        {
            infos = new ArrayList<>( this.assetToAsset.size() );

            for( Asset<?> asset : this.assetToAsset.keySet() )
            {
                final AssetInfo info = asset.getInfo();
                if( info == null )
                {
                    continue;
                }
                infos.add( info );
            }
        }
        return infos;
    }
}
