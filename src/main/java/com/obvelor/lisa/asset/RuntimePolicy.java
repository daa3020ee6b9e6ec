package com.obvelor.lisa.asset;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A RuntimePolicy determines under what conditions a runtime instance can be reused by different requestors.
 *
 * A requestor is either an operation (step within a test) or an asset. For example, in the following test,
 * TCP Connection simply is the parameter to the Server operation. In this case, the TCP Connection runs in
 * a canonical {@link RuntimeScope#STEP}.
 * <illustration in="/images/instanceReuseExamples1.png">
 * <br><br>
 * But if the runtime scope of TCP Connection is increased to be {@link RuntimeScope#GLOBAL}, the first Server
 * operation would result in a new runtime instance of the TCP Connection to be created.  The second Server
 * operation reuses the active runtime instance from the first Server operation.  Since TCP allows multiple
 * requestors to concurrently use a connection, the third Server operation also reuses the same instance.
 * <br><br>
 * Assuming we repurpose the HTTP Session from its normal webapp usage and use it as a TCP
 * connection pool or cache as follows (requestor on lower left): --
 * <illustration in="/images/instanceReuseExamples2.png">
 * <br><br>
 * <p>
 * When Server operation 1 executes, a new runtime instance 1 of HTTP Session is created and used. This same
 * instance is referenced in runtime instance 1 of TCP Connection.
 * </p>
 * <p>
 * When Server operation 2 executes, a new runtime instance 2 of HTTP Session must be created (even
 * though it is identical to runtime instance 1 from the view of connectivity with the server).
 * Why is that? From the view of an individual webapp, you have no way of seeing that you have pointless
 * duplication in the web session. However, if HTTP Session was repurposed as a shared connection pool,
 * then going back to the TCP Connection to find it <i>can</i> visibly expose it.
 * </p>
 * <p>
 * To make this implicit resource sharing work, the instance creation algorithm can have a policy where
 * it goes back to take a vertical slice through all the child/parent relationships and see if every slice
 * that is available as a reusable resource has the same TCP Connection instance (runtime instance 1). If it
 * does have the same TCP Connection, then it can share an existing instance. But if it does not, then it must
 * allocate a new instance for HTTP Session. The trace of instances is shown below.  This policy of "vertical
 * slice" trace assures that no faulty sharing occurrs.
 * </p>
 * <p>
 * In the diagram below, HTTP Session instance 2 can be reused by two requestors
 * while HTTP Session instance 1 can only be used by one, but you may opt to allow
 * them to share. In this case, HTTP Session only has a single instance. HTTP Session
 * instance 1 for requestors L and M can be shared between these two requestors, but if they
 * are connected to TCP Connection instance 1 and N and O are connected to TCP Connection
 * instance 2, then sharing will not be allowed by this type of policy.
 * <br><br>
 * <illustration in="/images/instanceReuseExamples3.png">
 * </p>
 * <p>
 * All the above points to the fact that even instances of many types of assets depend on the context
 * in which they are being used.
 * </p>
 *
 */
public interface RuntimePolicy {

    /**
     * Indicate how long an asset object can live without being used.
     *
     * @param context          the {@link AssetContext}
     * @param asset            the asset
     * @param runtimeScope     the "natural" runtime scope to use if asset is not already running
     * @param instance         runtime instance or null as appropriate
     * @param requestor        the current requestor of the asset, null if the asset instance has no parents requesting/depending on it.
     * @param availableCount   the number of instances available (ie inactive)
     * @param defaultIdleTime  the default idle time
     * @param <C>              the context class
     * @return Milliseconds that asset may remain idle
     */
    <C> long getMaxIdleTime(AssetContext context, Asset<? extends C> asset, RuntimeScope runtimeScope, C instance, @Nullable AssetNode requestor, int availableCount, long defaultIdleTime);

    /**
     * See if an asset is reusable by another asset. Requestor passed in.
     *
     * @param context        the {@link AssetContext}
     * @param asset          the asset
     * @param runtimeScope   the "natural" runtime scope to use if asset is not already running
     * @param instance       runtime instance or null as appropriate
     * @param activeCount    the number of instances currently in use
     * @param currentNode    the existing requestor that is currently assigned to the asset, or null if asset instance has no parents/is idle.
     * @param requestedNode  the current/new requestor to assign
     * @param <C>            the context class
     * @return true if can use, false if can not
     */
    <C> boolean canReuseInstance(AssetContext context, Asset<? extends C> asset, RuntimeScope runtimeScope, C instance, int activeCount, AssetNode currentNode, @Nullable AssetNode requestedNode);

    /**
     * @param context         the {@link AssetContext}
     * @param asset           the asset
     * @param runtimeScope    the "natural" runtime scope to use if asset is not already running
     * @return the maximum number of instances an asset can create, if zero the number is unlimited
     */
    int getMaximumInstances(AssetContext context, Asset<?> asset, RuntimeScope runtimeScope);

    /**
     * Returns the maximum depth to search for reuse opportunities. The return value of this function can be compared to the runtime scope as
     * a way of specifying this depth.
     *
     * @param context        the {@link AssetContext}
     * @param asset          the asset
     * @param runtimeScope   the "natural" runtime scope to use if asset is not already running
     * @return the max search depth for reuse opportunities
     */
    RuntimeScope getReuseSearchDepth(AssetContext context, Asset<?> asset, RuntimeScope runtimeScope);

    /**
     * Node in instance reuse tree
     */
    interface AssetNode {

        /**
         * @return a unique id (within the assets tree) for this node.
         */
        int getId();

        /**
         * Indicate the runtime scope specified for this node.
         *
         * @return the runtime scope specified at this node
         */
        RuntimeScope getRuntimeScope();

        /**
         * @return the asset.
         */
        Asset<?> getAsset();

        /**
         * @return The list of parent nodes of this node in the reuse tree.
         */
        List<? extends AssetNode> getParents();

    }

}
