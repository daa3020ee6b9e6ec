/*
 * Keeps the registered database listeners, each with its context, and a revision counter.
 * Subclasses call a notify method after each change; that bumps the revision and then delivers the
 * event. All access to the listener list synchronizes on the list itself. Delivery runs over a
 * copy taken under that lock, so a listener may add or remove listeners during a callback. Every
 * entry receives every event, each with the context it registered under.
 */
package com.obvelor.lisa.asset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Abstract implementation for an asset database.
 * Manages listener collection and notification.
 */
abstract class AbstractAssetDatabase implements AssetDatabase {

    private final List<ListenerEntry> listenerList = new LinkedList<ListenerEntry>();
    /**
     * Starts at zero and rises by one on every notify call, even when no listener is registered.
     * Readers can compare two getRevision values to detect changes.
     */
    private final AtomicInteger revision = new AtomicInteger();
    
    private void incrementRevision() {
        revision.incrementAndGet();
    }

    public int getRevision() {
        return revision.get();
    }

    public void addListener(AssetContext context, AssetDatabase.Listener listener) {
        synchronized (listenerList) {
            listenerList.add(new ListenerEntry(context, listener));
        }
    }

    public void removeListener(AssetContext context, AssetDatabase.Listener listener) {
        synchronized (listenerList) {
            Iterator<ListenerEntry> iter = listenerList.iterator();
            while (iter.hasNext()) {
                ListenerEntry entry = iter.next();
                // Listener and context are compared by identity, not equals. Every matching entry
                // is removed, so a pair registered twice goes away in one call.
                if (entry.getListener() == listener && entry.getContext() == context) {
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

    private List<ListenerEntry> getListerList() {
        synchronized (listenerList) {
            // When the list is empty, the shared immutable empty list is returned to avoid an
            // allocation. Otherwise the result is a copy that stays fixed while listeners change
            // the real list.
            return listenerList.isEmpty() ? Collections.<ListenerEntry>emptyList() : new ArrayList<ListenerEntry>(listenerList);
        }
    }

    protected void notifyAdded(AssetContext context, AssetInfo info) {
        // The revision is raised before any listener runs, so a listener calling getRevision
        // already sees the new value.
        incrementRevision();
        List<ListenerEntry> listerList = getListerList();
        if (!listenerList.isEmpty()) {
            for (ListenerEntry entry : listerList) {
                // Listener exceptions are not caught here. A throwing listener stops delivery to
                // the entries after it, and the exception reaches the caller of notifyAdded.
                entry.getListener().assetAdded(entry.getContext(), info);
            }
        }
    }

    protected void notifyModified(AssetContext context, AssetInfo info) {
        incrementRevision();
        List<ListenerEntry> listerList = getListerList();
        if (!listenerList.isEmpty()) {
            for (ListenerEntry entry : listerList) {
                entry.getListener().assetModified(entry.getContext(), info);
            }
        }
    }

    protected void notifyParameterModified(AssetContext context, AssetInfo info, AssetInfo parameterInfo) {
        incrementRevision();
        List<ListenerEntry> listerList = getListerList();
        if (!listenerList.isEmpty()) {
            for (ListenerEntry entry : listerList) {
                entry.getListener().assetParameterModified(entry.getContext(), info, parameterInfo);
            }
        }
    }

    protected void notifyDeleted(AssetContext context, AssetInfo info) {
        incrementRevision();
        List<ListenerEntry> listerList = getListerList();
        if (!listenerList.isEmpty()) {
            for (ListenerEntry entry : listerList) {
                entry.getListener().assetDeleted(entry.getContext(), info);
            }
        }
    }

    /**
     * Pairs one listener with the context it registered under. Both are final, so an entry never
     * changes after registration.
     */
    protected static class ListenerEntry {

        private final AssetContext context;
        private final AssetDatabase.Listener listener;

        protected ListenerEntry(AssetContext context, AssetDatabase.Listener listener) {
            this.context = context;
            this.listener = listener;
        }

        public AssetContext getContext() {
            return context;
        }

        public AssetDatabase.Listener getListener() {
            return listener;
        }
    }
}
