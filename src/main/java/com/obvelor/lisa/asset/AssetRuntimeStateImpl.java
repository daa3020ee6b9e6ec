/*
 * Holds one fixed status and id as an immutable asset state, for callers that need an AssetState
 * without extra data. Both fields are final and set only in the constructor, so a status change
 * needs a new instance. It reports no extra properties.
 */
package com.obvelor.lisa.asset;

import java.util.Collection;
import java.util.Collections;

/**
 * Simple <code>AssetState</code> implementation that takes in an initial {@link AssetRuntimeState.AssetStatus} and id.
 *
 */
public class AssetRuntimeStateImpl implements AssetRuntimeState.AssetState
{

    private final AssetRuntimeState.AssetStatus status;
    private final int id;

    public AssetRuntimeStateImpl( AssetRuntimeState.AssetStatus status, int id )
    {
        this.status = status;
        this.id = id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AssetRuntimeState.AssetStatus getStatus()
    {
        return this.status;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getId()
    {
        return this.id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<String> getExtraPropertyNames()
    {
        // The shared empty list is immutable, so callers must not add to it.
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtraPropertyValue( String name )
    {
        // Returns null for any name, since no extra property names are ever listed.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getExtraPropertyTooltip( String name )
    {
        return null;
    }
}
