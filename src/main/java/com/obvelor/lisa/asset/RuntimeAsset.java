package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

import javax.annotation.Nullable;

/**
 * A definition of an asset that requires a runtime instance in order to perform an operation.
 *
 * @param <C> the context class
 */
public interface RuntimeAsset<C> extends Asset<C> {

    /**
     * The default {@link RuntimeScope} to use if none is specified.
     */
    RuntimeScope DEFAULT_RUNTIME_SCOPE = RuntimeScope.STEP;

    /**
     * Check the runtime environment is good to create/use this runtime asset
     *
     * @param context          the {@link AssetContext}
     * @param progressCallback the {@link ProgressCallback} to use, can be null
     * @throws LisaException
     */
    void verifyEnvironment(AssetContext context, @Nullable ProgressCallback progressCallback) throws LisaException;

    /**
     * Create a runtime instance needed for evaluation
     *
     * @param context          the {@link AssetContext}
     * @param progressCallback the {@link ProgressCallback} to use, can be null
     * @return instance of assets runtime to be used
     * @throws LisaException
     */
    C createInstance(AssetContext context, @Nullable ProgressCallback progressCallback) throws LisaException;

    /**
     * Check the validity of a runtime instance of this asset.
     *
     * @param context          the {@link AssetContext}
     * @param instance         the instance to check
     * @param progressCallback the {@link ProgressCallback} to use, can be null
     * @return true if instance is still valid
     * @throws LisaException
     */
    boolean isInstanceOpen(AssetContext context, C instance, @Nullable ProgressCallback progressCallback) throws LisaException;

    /**
     * Close this instance, free up resources.
     *
     * @param context          the {@link AssetContext}
     * @param instance         the instance of asset runtime to close
     * @param progressCallback the {@link ProgressCallback} to use, can be null
     * @throws LisaException
     */
    void closeInstance(AssetContext context, C instance, @Nullable ProgressCallback progressCallback) throws LisaException;

    /**
     * @return the default {@link RuntimeScope} RuntimeScope to use in this asset.
     */
    RuntimeScope getDefaultRuntimeScope();

    /**
     * Runtime Policies dictate how runtime instances are shared between requestors.
     * See {@link RuntimePolicy} for details
     *
     * @return the {@link RuntimePolicy}
     */
    RuntimePolicy getRuntimePolicy();

}
