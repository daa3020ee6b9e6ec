package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

import java.util.Collection;
import java.util.Collections;

/**
 * Default implementation of an empty database, that supports no assets and
 * is used when no assets exist or when you would want to disable assets from being
 * used between components in a single LISA runtime JVM.
 *
 */
class NoopAssetDatabaseImpl implements AssetDatabase
{

    /** Returns {@code "None"}. */
    @Override
    public String getName()
    {
        // The database name is fixed; every other operation stores nothing.
        return "None";
    }

    /**
     * Returns the asset for convenience.
     */
    @Override
    public <C> Asset<C> saveAsset(AssetContext context, Asset<C> asset) throws LisaException
    {
        // The input is handed back unchanged, so callers always get their own instance and nothing
        // is kept. A later load of the same id returns null.
        return asset;
    }

    /** Just returns {@code null} */
    @Override
    public Asset<?> loadAsset(AssetContext context, String id) throws LisaException
    {
        return null;
    }

    /** Just returns {@code null} */
    @Override
    public String getAssetName(AssetContext context, String id) throws LisaException
    {
        return null;
    }

    /** Just returns {@code null} */
    @Override
    public Asset<?> removeAsset(AssetContext context, String id) throws LisaException
    {
        return null;
    }

    /** Find no assets. */
    @Override
    public Collection<AssetInfo> findMatchingAssets(AssetContext context, AssetInfo... assetType)
    {
        // Immutable empty results, so callers must not add to them.
        return Collections.emptySet();
    }

    /** Find no assets, no matter what. */
    @Override
    public Collection<AssetInfo> findEqualAssets(AssetContext context, Asset<?> asset)
    {
        return Collections.emptySet();
    }

    /** List no assets. */
    @Override
    public Collection<AssetInfo> listAssets(AssetContext context)
    {
        return Collections.emptySet();
    }

    /** List no assets by type. */
    @Override
    public Collection<AssetInfo> listAssetsByType(AssetContext context, String... assetType)
    {
        return Collections.emptySet();
    }

    /** Returns {@code null} no matter what */
    @Override
    public AssetInfo getAssetInfo(AssetContext context, String id)
    {
        return null;
    }

    /**
     * Ignored {@inheritDoc}
     */
    @Override
    public void addListener(AssetContext context, Listener l)
    {
        // ignored
    }

    /**
     * Ignored {@inheritDoc}
     */
    @Override
    public void removeListener(AssetContext context, Listener l)
    {
        // ignored
    }

    /**
     * Returns <code>0</code>.
     *
     * @return See above
     */
	@Override
	public int getRevision()
	{
		// The revision never changes, because the content never does.
		return 0;
	}
}
