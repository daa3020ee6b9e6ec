package com.obvelor.lisa.asset;

/**
 * Default policy implementation that uses idle times and runtime scopes to close chunks of assets.
 *
 */
class DefaultRuntimePolicy extends RuntimePolicyAdapter
{

    /**
     * 5000 ms, the idle time used for assets whose runtime scope is larger than the maximum cache
     * scope.
     */
    private static final long default_maxScopeIdleTimeout = 5000L;
    /**
     * 1 * 30 * 60 * 1000 = 1,800,000 ms, that is 30 minutes, for assets inside the cached scope
     * range.
     */
    private static final long default_longLivedAssetIdleTimeout = 1L * 30L * 60L * 1000L;

    private static final RuntimeScope default_minimumCacheScope = RuntimeScope.STEP;
    private static final RuntimeScope default_maximumCacheScope = RuntimeScope.STAGED;

    private final long maxScopeIdleTimeout;
    private final long longLivedAssetIdleTimeout;
    private final RuntimeScope minimumCacheScope;
    private final RuntimeScope maximumCacheScope;

    /**
     * Default constructor.
     */
    DefaultRuntimePolicy()
    {
        // The defaults keep assets from STEP up to STAGED scope for the long timeout.
        this( default_maxScopeIdleTimeout, default_longLivedAssetIdleTimeout, default_minimumCacheScope, default_maximumCacheScope );
    }

    /**
     * Constructor taking the four configuration values.
     *
     * @param maxScopeIdleTimeout Maximum scope idle timeout
     * @param longLivedAssetIdleTimeout Maximum asset idle time
     * @param minimumCacheScope Smallest scope allowed for an idle cache
     * @param maximumCacheScope Largest scope allowed for an idle cache
     */
    DefaultRuntimePolicy(long maxScopeIdleTimeout, long longLivedAssetIdleTimeout, RuntimeScope minimumCacheScope, RuntimeScope maximumCacheScope)
    {
        this.maxScopeIdleTimeout = maxScopeIdleTimeout;
        this.longLivedAssetIdleTimeout = longLivedAssetIdleTimeout;
        this.minimumCacheScope = minimumCacheScope;
        this.maximumCacheScope = maximumCacheScope;
    }

    /**
     * Checks run in order: first the runtime's scope against the maximum, then the asset's own
     * scope against the minimum. A large runtime scope therefore wins even for a small-scoped
     * asset.
     */
    @Override
    public <C> long getMaxIdleTime(AssetContext context, Asset<? extends C> asset, RuntimeScope runtimeScope, C instance, RuntimePolicy.AssetNode currentNode, int maxActiveCount, long lastMaxIdleTime)
    {


        // This relies on RuntimeScope ordering, where a later constant is a larger scope. Here
        // runtimeScope must be non-null, because compareTo on an enum throws on null.
        if( this.maximumCacheScope.compareTo( runtimeScope ) < 0 )
        {
            // larger scope than allowed -- close quickly
            return this.maxScopeIdleTimeout;
        }
        else if( this.minimumCacheScope.compareTo( AssetUtils.getAssetInfo( asset ).getRuntimeScope() ) > 0 )
        {
            // smaller scope than allowed -- allow immediately close
            return 0;
        }
        else
        {
            // in the scopes we'd like to keep for a long lived time
            return this.longLivedAssetIdleTimeout;
        }
    }
}
