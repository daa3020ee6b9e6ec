package com.obvelor.lisa.asset;

/**
 * Interface used to indicate that a asset has non-equals based attributes which
 * prevent two instances from being blended together in the AssetDatabase.
 */
public interface InstanceDifferentiatedAsset<C> extends Asset<C>
{

    /**
     * Return <code>true</code> if this asset instance is replaceable with the other for database
     * storage reasons.  Called in {@link DiscoveryAssetDatabaseImpl} for assets that implement
     * {@link InstanceDifferentiatedAsset}.
     */
    boolean equalsInstance(Asset<?> asset);
}
