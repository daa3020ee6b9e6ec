package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

import javax.annotation.Nullable;

/**
 * Blank implementation for runtimes that do nothing.
 *
 */
class NoopAssetRuntime implements AssetRuntime
{

    /** Returns {@code null}. */
    @Override
    public String getName()
    {
        // Callers that print or key on the runtime name must allow for null here.
        return null;
    }

    /**
     * Opens nothing and returns {@code null}.
     */
    @Override
    public <C> C openAsset(AssetContext context, Asset<C> asset, ProgressCallback cb) throws LisaException
    {
        // Callers get a null instance for every asset and must cope with that.
        return null;
    }

	/**
	 * Ignores all input
	 */
	@Override
	public <C> void closeAsset(AssetContext context, Asset<? extends C> asset, C instance, ProgressCallback cb) {

	}

	/**
	 * Ignores all input
	 */
	@Override
	public <C> void forceCloseAsset(AssetContext context, Asset<? extends C> modelAsset, int id, @Nullable ProgressCallback cb) {

	}

	/**
	 * Ignores all input
	 */
	@Override
	public <C> void onError(AssetContext context, Asset<C> asset, C instance, LisaException caught, @Nullable ProgressCallback cb) {

	}

	/**
	 * Just ignores all of the inputs.
	 */
    @Override
    public void closeAll(AssetContext context, ProgressCallback cb)
    {
        // Closes nothing and fires no runtimeStopped event.
        return;
    }

    /**
     * Return {@code null}.
     */
    @Override
    public AssetRuntime getParent()
    {
        // A null parent ends any walk up the runtime chain.
        return null;
    }

    /**
     * Return {@code null}.
     */
    @Override
    public RuntimeScope getRuntimeScope()
    {
        // A null scope breaks code that compares scopes, such as
        // DefaultRuntimePolicy.getMaxIdleTime, which calls compareTo on this value.
        return null;
    }

    /**
     * Ignored {@link AssetRuntimeState}
     */
    @Override
    public void addListener(AssetContext context, AssetRuntimeState.Listener listener)
    {
        // ignore
    }

    /**
     * Ignored {@link AssetRuntimeState}
     */
    @Override
    public void addListener(AssetContext context, AssetRuntimeState.Listener listener, Asset<?> filter)
    {
        // ignore
    }

    /**
     * Ignored {@link AssetRuntimeState}
     */
    @Override
    public void removeListener(AssetContext context, AssetRuntimeState.Listener listener)
    {
        // ignore
    }

    /**
     * Ignored {@link AssetRuntimeState}
     */
    @Override
    public void removeListener(AssetContext context, AssetRuntimeState.Listener listener, Asset<?> filter)
    {
        // ignore
    }

    /**
     * Ignored {@link AssetRuntimeState}
     */
    @Override
    public void listAssets(AssetContext context, AssetRuntimeState.Listener listener)
    {
        // ignore
    }

    /**
     * Ignored {@link AssetRuntimeState}
     */
    @Override
    public void listParentAssets(AssetContext context, Asset<?> filter, int current, AssetRuntimeState.Listener listener)
    {
        // ignore
    }

    /**
     * Ignored {@link AssetRuntimeState}
     */
    @Override
    public void listChildAssets(AssetContext context, Asset<?> filter, int current, AssetRuntimeState.Listener listener)
    {
        // ignore
    }

    /**
     * Returns <code>null</code>.
     */
    @Override
    public AssetRuntimeState.AssetState getAssetState(AssetContext context, Asset<?> asset, int id)
    {
        // There is never a state to report, even for assets this runtime was asked to open.
        return null;
    }
}
