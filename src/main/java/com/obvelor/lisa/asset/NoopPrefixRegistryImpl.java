package com.obvelor.lisa.asset;

/**
 * A prefix registry that had nothing to do.
 *
 */
class NoopPrefixRegistryImpl<P extends Prefixable> implements PrefixRegistry<P>
{

    /**
     * Returned for any object that does not implement Prefixable.
     */
    private final String defaultPrefix;

    NoopPrefixRegistryImpl(String defaultPrefix)
    {
        this.defaultPrefix = defaultPrefix;
    }

    /**
     * If the object is an instance of {@link Prefixable}, uses the
     * {@link Prefixable#getPrefix(com.obvelor.lisa.asset.AssetContext)} method to determine what the prefix is.  Otherwise
     * returns the default prefix.
     *
     * @return See above
     */
    @Override
    public String getPrefix(AssetContext ac, Object obj)
    {
        // A Prefixable object supplies its own prefix; everything else gets the same default, so
        // distinct non-Prefixable objects share one prefix.
        return obj instanceof Prefixable ? ((Prefixable)obj).getPrefix( ac ) : this.defaultPrefix;
    }

    /**
     * Returns <code>null</code>.
     */
    @Override
    public P getByPrefix(String prefix)
    {
        // Nothing is registered, so a lookup by prefix always fails.
        return null;
    }
}
