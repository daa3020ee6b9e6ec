package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

import javax.annotation.Nullable;

/**
 * A container that opens asset instances, hands them out and closes them again.  Runtimes are
 * chained by {@link RuntimeScope}: a runtime hands assets of a wider scope to its parent.
 * Listeners registered through {@link AssetRuntimeState} are told of every status change.
 */
public interface AssetRuntime extends AssetRuntimeState
{

    /**
     * The parent runtime, or <code>null</code> for the root of the chain.
     * @return the parent runtime
     */
    AssetRuntime getParent();

    /**
     * The scope this runtime keeps instances for.
     * @return the scope of this runtime
     */
    RuntimeScope getRuntimeScope();

    /**
     * Open (or reuse, as the runtime policy allows) an instance of the given asset.
     * @param context The context of execution
     * @param asset The asset to open
     * @param progress The progress callback, may be <code>null</code>
     * @return the opened instance
     * @throws LisaException when the instance cannot be opened
     */
    <C> C openAsset(AssetContext context, Asset<C> asset, @Nullable ProgressCallback progress) throws LisaException;

    /**
     * Give back an instance obtained from {@link #openAsset}; the runtime closes it or keeps it for reuse.
     * @param context The context of execution
     * @param asset The asset the instance was opened for
     * @param instance The instance to give back
     * @param progress The progress callback, may be <code>null</code>
     */
    <C> void closeAsset(AssetContext context, Asset<? extends C> asset, C instance, @Nullable ProgressCallback progress);

    /**
     * Close the instance with the given id at once, whoever holds it.
     * @param context The context of execution
     * @param asset The asset the instance was opened for
     * @param id The id of the instance
     * @param progress The progress callback, may be <code>null</code>
     */
    <C> void forceCloseAsset(AssetContext context, Asset<? extends C> asset, int id, @Nullable ProgressCallback progress);

    /**
     * Give back an instance that failed while in use; it is not reused.
     * @param context The context of execution
     * @param asset The asset the instance was opened for
     * @param instance The failed instance
     * @param caught The error that was raised
     * @param progress The progress callback, may be <code>null</code>
     */
    <C> void onError(AssetContext context, Asset<C> asset, C instance, LisaException caught, @Nullable ProgressCallback progress);

    /**
     * Close every instance kept by this runtime.
     * @param context The context of execution
     * @param progress The progress callback, may be <code>null</code>
     */
    void closeAll(AssetContext context, @Nullable ProgressCallback progress);
}
