package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

/**
 * Special extension to a simple {@link RuntimeAsset} that can perform extra parameter, asset, and environment
 * discovery.
 *
 */
public interface DiscoveryAsset<C> extends RuntimeAsset<C>
{

    /**
     * Perform a discovery of parameter, asset, or environment information for the given <code>instance</code> and
     * <code>context</code>.  The job of the discovery method is to obtain information that is not available from direct
     * editing of the asset itself.  For example, finding a list of databases on a server, obtaining a managed entity
     * on an SNMP server, etc.  The job should be fast enough that the operation is not painful to the user.  If the user
     * wants to cancel the operation or does so by mistake, the <code>LisaTask</code> driving the operation can be
     * cancelled.
     *
     * @param context Current execution context
     * @param cb Optional progress callback for reporting progress back to the user
     * @param instance Required open instance handle for use in discovery operations
     * @throws LisaException If there is a problem contacting the server; however, if the server drops out, the runtime
     * will most likely take care of restarting it
     * @throws InterruptedException if the operation was cancelled
     */
    void runDiscovery( AssetContext context, ProgressCallback cb, C instance ) throws LisaException, InterruptedException;
}
