/*
 * Registers runtime-state listeners and also acts as a listener itself. Events it receives through
 * the Listener methods are fanned out to the registered entries. An entry with a null asset
 * receives every event. An entry bound to an asset receives status and error events only for an
 * equal asset, and never receives runtimeStopped. Delivery runs over a copy of the list taken
 * under its lock. An exception from one listener is logged and the loop continues, so the other
 * listeners still get the event.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default implementation of the AssetRuntimeState interface.
 * Un/registers listeners and forwards events to them.
 */
public abstract class AbstractAssetRuntimeState implements AssetRuntimeState, AssetRuntimeState.Listener {

    private static final Log logger = LogFactory.getLog(AbstractAssetRuntimeState.class);

    private final List<ListenerEntry> listenerList = new LinkedList<ListenerEntry>();

    public void addListener(AssetContext context, AssetRuntimeState.Listener listener) {
        // Registers with a null asset, so this listener receives every event.
        addListener(context, listener, null);
    }

    public void addListener(AssetContext context, AssetRuntimeState.Listener listener, Asset<?> asset) {
        synchronized (listenerList) {
            listenerList.add(new ListenerEntry(context, asset, listener));
        }
    }

    public void removeListener(AssetContext context, AssetRuntimeState.Listener listener) {
        // Removes only registrations made with a null asset. A registration bound to an asset is
        // left in place.
        removeListener(context, listener, null);
    }

    public void removeListener(AssetContext context, AssetRuntimeState.Listener listener, Asset<?> asset) {
        synchronized (listenerList) {
            Iterator<ListenerEntry> iter = listenerList.iterator();
            while (iter.hasNext()) {
                ListenerEntry entry = iter.next();
                // Listener and context are compared by identity, and the asset by equals. Every
                // matching entry is removed.
                if (entry.getListener() == listener && entry.getContext() == context &&
                        (asset == null ? entry.getAsset() == null : asset.equals(entry.getAsset()))) {
                    iter.remove();
                }
            }
        }
    }

    public void removeAllListeners() {
        synchronized (listenerList) {
            listenerList.clear();
        }
    }

    private List<ListenerEntry> getListenerList() {
        synchronized (listenerList) {
            // The copy lets callbacks register or remove listeners while delivery is in progress.
            return listenerList.isEmpty() ? Collections.<ListenerEntry>emptyList() : new ArrayList<ListenerEntry>(listenerList);
        }
    }

    public void runtimeStopped(AssetContext context, AssetRuntime source) {
        List<ListenerEntry> listenerList = getListenerList();
        if (!listenerList.isEmpty()) {
            for (ListenerEntry entry : listenerList) {
                // runtimeStopped concerns the whole runtime, so only entries not bound to an asset
                // receive it.
                if (entry.getAsset() == null) {
                    try {
                        // Each listener receives the context it registered under, not the context
                        // passed into this event.
                        entry.getListener().runtimeStopped(entry.getContext(), source);
                    } catch (Exception e) {
                        // Only Exception is caught, so an Error thrown by a listener still ends
                        // delivery and propagates.
                        logger.error("Error calling event handler: " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    public void assetStatusChanged(AssetContext context, AssetRuntime source, Asset<?> asset, AssetState state) {
        List<ListenerEntry> listenerList = getListenerList();
        if (!listenerList.isEmpty()) {
            for (ListenerEntry entry : listenerList) {
                // An entry bound to asset X fires only when X.equals(asset) holds. If the event's
                // asset is null, only unbound entries fire, because equals returns false for null.
                if (entry.getAsset() == null || entry.getAsset().equals(asset)) {
                    try {
                        entry.getListener().assetStatusChanged(entry.getContext(), source, asset, state);
                    } catch (Exception e) {
                        logger.error("Error calling event handler: " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    public void assetError(AssetContext context, AssetRuntime source, Asset<?> asset, AssetState state, LisaException error) {
        List<ListenerEntry> listenerList = getListenerList();
        if (!listenerList.isEmpty()) {
            for (ListenerEntry entry : listenerList) {
                if (entry.getAsset() == null || entry.getAsset().equals(asset)) {
                    try {
                        entry.getListener().assetError(entry.getContext(), source, asset, state, error);
                    } catch (Exception e) {
                        logger.error("Error calling event handler: " + e.getMessage(), e);
                    }
                }
            }
        }
    }

    protected static class ListenerEntry {

        private final AssetContext context;
        private final Asset<?> asset;
        private final AssetRuntimeState.Listener listener;

        public ListenerEntry(AssetContext context, Asset<?> asset, AssetRuntimeState.Listener listener) {
            // A null listener is rejected at registration, so the delivery loops never call
            // through a null reference.
            if (listener == null) {
                throw new NullPointerException("Listener cannot be null");
            }
            this.context = context;
            this.asset = asset;
            this.listener = listener;
        }

        public AssetContext getContext() {
            return context;
        }

        public Asset<?> getAsset() {
            return asset;
        }

        public AssetRuntimeState.Listener getListener() {
            return listener;
        }
        
        @Override
        public String toString() {
            // Logs and debuggers show the wrapped listener's own text for an entry.
            return listener.toString();
        }
    }
}
