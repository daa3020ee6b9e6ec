package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

import javax.annotation.Nullable;

/**
 * A runtime asset that knows how to handle errors of operations.  If an asset
 * does not implement this interface, then error handling by default will
 * just attempt to restart the instance.  This callback might get called
 * when an asset is performing an intermediate operation (such as a resource
 * step) as opposed to when the instance is active.
 *
 */
public interface ErrorHandlingRuntimeAsset<C> extends RuntimeAsset<C>
{

    /**
     * Handle the error that is passed in.<p/>
     *
     * If this method throws an exception (or results in an error), no matter what the return value, auto-restart of
     * the asset will not occur and calls to {@link AssetContext#useAsset(Asset)} or related methods for the asset
     * will fail.  If the error should be retried, implementations <i>need</i> to attempt to repair the instance <i>or
     * lack there-of</i>, and return the correct boolean.<p/>
     *
     * The retry flag is possible warning to the implementation that the prior invocation <i>failed</i> at some level,
     * but the limit of retries was not yet reached.  If false, then this is the first invocation.  The error may or may
     * not have anything to do with the implementation error handling, so the callback should acknowledge the fact that
     * it was already called.
     *
     * @param ac Current context
     * @param instance The object potentially connected to the resource
     * @param asset The asset prototype
     * @param ars The asset runtime interface
     * @param retry Whether this is a retry, true if failure has occurred
     * @param caught error that has been thrown that may need handling
     * @param pcb callback
     * @return true if reset worked and retry should happen (if allowed)
     */
     boolean handleError(AssetContext ac, C instance, Asset<?> asset, Asset<?> ars, boolean retry, LisaException caught, @Nullable ProgressCallback pcb);

}
