/*
 * Wraps another AssetDatabase and forwards every call to it unchanged, including listener
 * registration and the revision count. Subclasses reach the wrapped database through getDelegate,
 * so they can override selected calls and still use the delegate for the real work.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

import java.util.Collection;

public class AbstractDelegatingAssetDatabase implements AssetDatabase {
    /**
     * Final and set once. There is no null check, so a null delegate fails on the first call.
     */
    private final AssetDatabase delegate;
    
    public AbstractDelegatingAssetDatabase(AssetDatabase delegate) {
        this.delegate = delegate;
    }

    protected AssetDatabase getDelegate() {
        return delegate;
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public <C> Asset<C> saveAsset(AssetContext context, Asset<C> asset) throws LisaException {
        return delegate.saveAsset(context, asset);
    }

    @Override
    public Asset<?> loadAsset(AssetContext context, String url) throws LisaException {
        return delegate.loadAsset(context, url);
    }

    @Override
    public String getAssetName(AssetContext context, String url) throws LisaException {
        return delegate.getAssetName(context, url);
    }

    @Override
    public Asset<?> removeAsset(AssetContext context, String url) throws LisaException {
        return delegate.removeAsset(context, url);
    }

    @Override
    public AssetInfo getAssetInfo(AssetContext context, String url) {
        return delegate.getAssetInfo(context, url);
    }

    @Override
    public Collection<AssetInfo> findMatchingAssets(AssetContext context, AssetInfo... infos) {
        // The varargs array is passed on to the delegate as the same array.
        return delegate.findMatchingAssets(context, infos);
    }

    @Override
    public Collection<AssetInfo> findEqualAssets(AssetContext context, Asset<?> asset) {
        return delegate.findEqualAssets(context, asset);
    }

    @Override
    public Collection<AssetInfo> listAssets(AssetContext context) {
        return delegate.listAssets(context);
    }

    @Override
    public Collection<AssetInfo> listAssetsByType(AssetContext context, String... types) {
        return delegate.listAssetsByType(context, types);
    }

    @Override
    public void addListener(AssetContext context, AssetDatabase.Listener listener) {
        // Listeners are registered on the delegate itself. Their events therefore come from the
        // delegate's changes, and they receive the context passed here.
        delegate.addListener(context, listener);
    }

    @Override
    public void removeListener(AssetContext context, AssetDatabase.Listener listener) {
        delegate.removeListener(context, listener);
    }

    @Override
    public int getRevision() {
        // Reports the delegate's revision, so a change made directly on the delegate raises it
        // too.
        return delegate.getRevision();
    }
}
