package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

import java.util.Collection;
import java.util.EventListener;

/**
 * State object that tracks activities of an AssetRuntime as well as a listener interface
 * that allows listening callers to be notified of state changes.
 *
 */
public interface AssetRuntimeState
{

    /** Types of states an Asset instance can be in. From definition to closed */
    public enum AssetStatus
    {
        /** Test Designer Call */
        OPENING ( ModuleAsset.resources.get( "autogen.asset.AssetRuntimeState.AssetStatus.str.0", new String[]{  } ) ),
        /** Runtime call */
        ACTIVE ( ModuleAsset.resources.get( "autogen.asset.AssetRuntimeState.AssetStatus.str.1", new String[]{  } ) ),
        /** Asset is transititioning from ACTIVE to OPEN (waiting for successful execution to complete) */
        INACTIVATING ( ModuleAsset.resources.get( "autogen.asset.AssetRuntimeState.AssetStatus.str.2", new String[]{  } ) ),
        /** Runtime call */
        OPEN ( ModuleAsset.resources.get( "autogen.asset.AssetRuntimeState.AssetStatus.str.3", new String[]{  } ) ),
        /** Test Designer call, entering CLOSED presents pooling implications */
        CLOSING ( ModuleAsset.resources.get( "autogen.asset.AssetRuntimeState.AssetStatus.str.4", new String[]{  } ) ),
        /** End of life of asset */
        CLOSED ( ModuleAsset.resources.get( "autogen.asset.LocalAssetRuntime.AssetStateImpl.str.5", new String[]{  } ) ),
        /**
         * Its display name comes from its own resource key; CLOSED above reads a key under a
         * different prefix, so the two keys can be changed independently.
         */
        ERROR ( ModuleAsset.resources.get( "autogen.asset.AssetRuntimeState.AssetStatus.str.5", new String[]{  } ) );

        /**
         * Holds the localized label resolved once, when the enum class is initialized, so a later
         * change of locale does not change it.
         */
        private final String displayName;

        AssetStatus(String displayName)
        {
            this.displayName = displayName;
        }

        /**
         * Returns the localized label rather than the constant name, so code that needs a stable
         * identifier must use name() and not toString().
         */
        @Override
        public String toString()
        {
            return this.displayName;
        }
    }

    /**
     * Read-only snapshot of one asset as passed to listeners; implementations may return no extra
     * properties, in which case the name lists are empty.
     */
    public interface AssetState
    {
        /** All assets have an id */
        int getId();

        /** All assets have a status */
        AssetStatus getStatus();

        /** Optional extra properties for asset */
        Collection<String> getExtraPropertyNames();

        /**
         * Get extra property value for the given name
         * @param name The name of the property
         * @return the value of this property
         */
        String getExtraPropertyValue( String name );

        /** Get a tooltip for the given property.  If return <code>null</code>, then no tooltip should be shown */
        String getExtraPropertyTooltip( String name );
    }

    /**
     * The name for this instance.
     * @return the name of the asset state
     */
    String getName();

    /**
     * Add listener to this AssetRT
     * @param context The context of execution
     * @param listener The listener to notify enclosing asset's events
     */
    void addListener(AssetContext context, Listener listener);

    /**
     * Add listener to this AssetRT
     * @param context The context of execution
     * @param listener The listener to notify enclosing asset's events
     * @param filter The asset that needs to match in order to be notified
     */
    void addListener(AssetContext context, Listener listener, Asset<?> filter);

    /**
     * remove listener from this AssetRT
     * @param context The context of execution
     * @param listener The listener to notify enclosing asset's events
     */
    void removeListener(AssetContext context, Listener listener);

    /**
     * remove listener from this AssetRT
     * @param context The context of execution
     * @param listener The listener to notify enclosing asset's events
     * @param filter The asset that needs to match in order to be notified
     */
    void removeListener(AssetContext context, Listener listener, Asset<?> filter);

    /**
     * List the top level assets kept in this RT container
     * @param context The context of execution
     * @param listener The listener to notify enclosing asset's events
     */
    void listAssets(AssetContext context, Listener listener);

    /**
     * A view call that lists the parent assets recursively as a tree
     * @param context The context of execution
     * @param filter Must match for asset for return
     * @param current next state in the recursive call
     * @param listener The listener to notify enclosing asset's events
     */
    void listParentAssets(AssetContext context, Asset<?> filter, int current, Listener listener);

    /**
     * A view call that lists the child assets recursively as a tree
     * @param context The context of execution
     * @param filter Must match for asset for return
     * @param current next state in the recursive call
     * @param listener The listener to notify enclosing asset's events
     */
    void listChildAssets(AssetContext context, Asset<?> filter, int current, Listener listener);

    /**
     * Get the asset state for the given asset.
     * @param context The context of execution
     * @param asset The asset prototype to check on state
     * @param id The asset id
     * @return The current asset state
     */
    AssetState getAssetState(AssetContext context, Asset<?> asset, int id);

    /**
     * Listener interface for asset events.  Note: Asset - AssetRuntime pairs do not issue
     * UNEXPECTED asset-related events.  This means ther EXPECTED event listener call order
     * is: assetStatusChanged(ACTIVE), assetStatusChanged(INACTIVATING), assetStatusChanged(OPEN).
     * multiple calls to any state is possible (and probable), so listeners should not rely on
     * count, only states changed
     */
    interface Listener extends EventListener
    {

        /**
         * Called when any asset state has changed.  For the common case
         * of a step wanting to listen to an entire RT for asset changes
         * @param context The current exec context
         * @param rt The RT where the state change occured
         * @param asset the asset that that has changed (From runtime)
         * @param state the new state
         */
        void assetStatusChanged(AssetContext context, AssetRuntime rt, Asset<?> asset, AssetState state);

        /**
         * see assetStatusChanged for notes on event order.  Note: this
         * is not a LisaException to be shown to user, but useful for debugging
         * in unit tests.
         * @param context The current exec context
         * @param rt The RT where the state change occured
         * @param asset the asset that that has changed (From runtime)
         * @param state the new state
         * @param e The error causing the failure
         */
        void assetError(AssetContext context, AssetRuntime rt, Asset<?> asset, AssetState state, LisaException e);

        /**
         * stopped or reset.
         * @param context The current exec context
         * @param rt The RT that stopped or was reset
         */
        void runtimeStopped(AssetContext context, AssetRuntime rt);
    }
}
