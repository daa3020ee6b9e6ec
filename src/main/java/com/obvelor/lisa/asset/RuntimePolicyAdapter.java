/*
 * A permissive default RuntimePolicy. It allows any reuse, puts no cap on instances (0 means
 * unlimited), and gives no reuse search depth (null). An instance that no requestor holds gets the
 * caller's default idle time, which subclasses change by overriding getMaxIdleTimeWhenIdle.
 */
package com.obvelor.lisa.asset;

/**
 * Empty implementation of RuntimePolicy.
 *
 */
public class RuntimePolicyAdapter implements RuntimePolicy {

    @Override
    public <C> long getMaxIdleTime(AssetContext context, Asset<? extends C> asset, RuntimeScope runtimeScope, C instance, AssetNode currentNode, int availableCount, long defaultIdleTime) {
        // An instance with a requestor gets -1. An unassigned one goes to the hook: for example, a
        // null currentNode with a default of 30000 returns 30000.
        return currentNode == null ? getMaxIdleTimeWhenIdle(context, asset, runtimeScope, instance, availableCount, defaultIdleTime) : -1;
    }

    protected <C> long getMaxIdleTimeWhenIdle(AssetContext context, Asset<? extends C> asset, RuntimeScope runtimeScope, C instance, int availableCount, long defaultIdleTime) {
        return defaultIdleTime;
    }

    @Override
    public <C> boolean canReuseInstance(AssetContext context, Asset<? extends C> asset, RuntimeScope runtimeScope, C instance, int activeCount, AssetNode currentNode, AssetNode requestedNode) {
        return true;
    }

    @Override
    public int getMaximumInstances(AssetContext context, Asset<?> asset, RuntimeScope runtimeScope) {
        return 0;
    }

    @Override
    public RuntimeScope getReuseSearchDepth(AssetContext context, Asset<?> asset, RuntimeScope runtimeScope) {
        return null;
    }

}
