package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

/**
 * Simple no-op implementation
 *
 */
public class AssetRuntimeStateListenerAdapter implements AssetRuntimeState.Listener
{


    /**
     * No-op implementation.
     */
    @Override
    public void assetStatusChanged(AssetContext context, AssetRuntime rt, Asset<?> asset, AssetRuntimeState.AssetState state)
    {
        // do nothing
    }

    /**
     * No-op implementation.
     */
    @Override
    public void assetError(AssetContext context, AssetRuntime rt, Asset<?> asset, AssetRuntimeState.AssetState state, LisaException e)
    {
        // do nothing
    }

    /**
     * No-op implementation.
     */
    @Override
    public void runtimeStopped(AssetContext context, AssetRuntime rt)
    {
        // do nothing
    }
}
