/*
 * Runtime asset base with permissive defaults: the shared default runtime scope, no runtime
 * policy, every instance treated as open, and closing that does nothing. Subclasses override these
 * when instances need a real lifecycle.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

import javax.annotation.Nullable;

/**
 * An abstract base class for the common implementation of a Runtime Asset.
 */
public abstract class AbstractRuntimeAsset<C> extends AbstractAsset<C> implements RuntimeAsset<C> {

    public RuntimeScope getDefaultRuntimeScope() {
        return RuntimeAsset.DEFAULT_RUNTIME_SCOPE;
    }

    public RuntimePolicy getRuntimePolicy() {
        return null;
    }

    public boolean isInstanceOpen(AssetContext context, C instance, @Nullable ProgressCallback progress) throws LisaException {
        // Always returns true, without looking at the instance or the progress callback.
        return true;
    }

    public void closeInstance(AssetContext context, C instance, @Nullable ProgressCallback progress) throws LisaException {
    }
}
