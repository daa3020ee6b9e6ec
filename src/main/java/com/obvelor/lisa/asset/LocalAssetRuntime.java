package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.InterruptedLisaException;
import com.obvelor.lisa.test.LisaException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The runtime monitor guards assetToEntry and the choice of which RuntimeEntry is current for an
 * asset; each RuntimeEntry and InstanceEntry has its own monitor for its state.
 */
class LocalAssetRuntime extends AbstractAssetRuntimeState implements AssetRuntime {
    private static final Log logger = LogFactory.getLog(LocalAssetRuntime.class);
    
    /**
     * Insertion order is kept, so getInstanceEntries lists instances grouped by the order their
     * assets were first opened here; a mapping is dropped only when its RuntimeEntry reports
     * itself dead.
     */
    private final Map<Asset<?>, RuntimeEntry<?>> assetToEntry = new LinkedHashMap<Asset<?>, RuntimeEntry<?>>(); 
    /**
     * Null at the root of the chain; every lookup that misses at this level falls through to it.
     */
    private final LocalAssetRuntime parent;
    private final RuntimeScope scope;
    private final String name;
    /**
     * Used when an asset supplies no policy of its own; InstanceEntry also reads it live as a
     * fallback for idle time, so setPolicy changes that fallback even for existing entries.
     */
    private RuntimePolicy policy;

    public LocalAssetRuntime(LocalAssetRuntime parent, RuntimeScope scope, RuntimePolicy policy, String name) {
        this.name = name;
        this.parent = parent;
        this.scope = scope;
        this.policy = policy;
    }
    
    public String getName() {
        return name;
    }
    
    public AssetRuntime getParent() {
        return this.parent;
    }

    public RuntimeScope getRuntimeScope() {
        return this.scope;
    }
    
    /**
     * Every timestamp, idle deadline and status-wait deadline in this class comes from here, so a
     * subclass can supply its own clock.
     */
    protected long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * RuntimeEntry and InstanceEntry capture the effective policy when they are created, so only
     * entries built afterwards use a replacement for limits and reuse decisions.
     */
    public void setPolicy(RuntimePolicy policy) {
        this.policy = policy;
    }

    /**
     * A null asset and a non-RuntimeAsset are rejected with a LisaException before any policy is
     * read, since every later step needs a RuntimeAsset.
     */
    public <C> C openAsset(AssetContext context, Asset<C> asset, ProgressCallback progress) throws LisaException {
        if(asset == null) {
            throw new LisaException(ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.1"), null);
        }
        if (!(asset instanceof RuntimeAsset)) {
            throw new LisaException(ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.0", AssetUtils.getAssetName(context, asset)), null); //$NON-NLS-1$
        }
        RuntimeAsset<C> runtimeAsset = (RuntimeAsset<C>)asset;

        // check for an existing instance, if the reuse policy is enabled for
        // this asset.  Otherwise, just refer us to our parent and open
        // one at our level.
        RuntimePolicy runtimePolicy = getRuntimePolicy(runtimeAsset);
        // A null depth turns reuse off for this asset, so no search is made and a check-out
        // happens straight at the asset's own scope.
        RuntimeScope reuseSearchDepth = runtimePolicy.getReuseSearchDepth(context, asset, this.scope);
        if (reuseSearchDepth != null) {
            // The search runs with search=true, so it only checks out from existing pools and
            // never creates a RuntimeEntry; null means no level up to the depth had a usable one.
            C instance = searchAsset(context, runtimeAsset, progress, reuseSearchDepth);
            if (instance != null) {
                return instance;
            }
        }
        // The scope used here comes from the asset's info, not from this runtime, so a request
        // made at a narrow level can be served by an ancestor.
        return openAssetInScope(context, runtimeAsset, progress, AssetUtils.getAssetInfo(runtimeAsset).getRuntimeScope());
    }

    /**
     * Climbs while this runtime's scope sorts before the asset's scope; at the root the open
     * happens here even if the scope still sorts lower, because there is nowhere further to go.
     */
    protected <C> C openAssetInScope(AssetContext context, RuntimeAsset<C> asset, ProgressCallback progress, RuntimeScope assetScope) throws LisaException {
        if (this.parent != null && this.scope.compareTo(assetScope) < 0) {
            return this.parent.openAssetInScope(context, asset, progress, assetScope);
        }
        return doOpenAsset(context, asset, progress, false);
    }

    /**
     * Walks from this level upwards and stops once searchDepth sorts before the current scope, so
     * a narrow depth limits the search to the nearer levels.
     */
    protected <C> C searchAsset(AssetContext context, RuntimeAsset<C> asset, ProgressCallback progress, RuntimeScope searchDepth) throws LisaException {
        if (searchDepth.compareTo(this.scope) < 0) {
            return null;
        }
        
        C instance = doOpenAsset(context, asset, progress, true);
        if (instance != null) {
            return instance;
        }
        if (this.parent != null) {
            return this.parent.searchAsset(context, asset, progress, searchDepth);
        }
        return null;
    }

    /**
     * With search=true this returns null instead of creating a pool; otherwise it loops until some
     * RuntimeEntry yields an instance, replacing entries that die in between.
     */
    protected <C> C doOpenAsset(AssetContext context, RuntimeAsset<C> asset, ProgressCallback progress, boolean search) throws LisaException {
        // substitute an AssetContext with us in it
        AssetContext newContext = makeAssetContext(context);

        // keep trying until we successfully check out an instance
        while (true) {
            // Checked on every retry so a thread caught in a cycle of dying entries can still be
            // stopped.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedLisaException(ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.10", AssetUtils.getAssetName(context, asset)), null); //$NON-NLS-1$
            }
            
            // get the entry and use that to open the asset.
            RuntimeEntry<C> runtimeEntry;
            // Lookup and insertion share the runtime monitor so two threads opening the same asset
            // end up on the same RuntimeEntry.
            synchronized(this) {
                runtimeEntry = (RuntimeEntry<C>)this.assetToEntry.get(asset);
                // A dead entry is never reused, because its checkOut returns null; a replacement
                // takes its place in the map.
                if (runtimeEntry == null || runtimeEntry.isDead()) {
                    if (search) {
                        return null;
                    }
                    // The caller's original context is handed to the entry for the policy's
                    // maximum-instances query, not the substituted one.
                    runtimeEntry = new RuntimeEntry<C>(context, asset);
                    this.assetToEntry.put(asset, runtimeEntry);
                }
            }

            boolean success = false;
            try {
                // Null here means the entry went dead before this thread registered as a waiter;
                // the loop then builds a fresh entry.
                C instance = runtimeEntry.checkOut(newContext, progress);
                if (instance != null) {
                    success = true;
                    return instance;
                }
            } finally {
                // remove dead entries
                if (!success) {
                    // On a null result or an exception the entry is unmapped if dead, so the next
                    // pass or the next caller starts from a new one.
                    if (runtimeEntry.isDead()) {
                        removeEntry(runtimeEntry);
                    }
                }
            }
        }
    }
    
    /**
     * The id is the InstanceEntry's getId value, an identity hash code, and the search for it goes
     * no further than the first level that holds a RuntimeEntry for the asset.
     */
    public <C> void forceCloseAsset(AssetContext context, Asset<? extends C> asset, final int id, @Nullable ProgressCallback progress) {
        // look up the RuntimeEntry for the asset, and once we have that
        // rip through and close any active instances.  At the end, clean up the entry.
        RuntimeEntry<C> entry;
        // The entry stays in the map while its instance is closed; a parent runtime is
        // asked only when this level has no entry for the asset.
        synchronized(this) {
            entry = (RuntimeEntry<C>) this.assetToEntry.get(asset);
        }
        if (entry != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Force closing: " + AssetUtils.getAssetName(context, entry.asset));
            }
            // If no instance at this level has the id, the entry returns quietly and the parent is
            // not asked.
            entry.forceCloseAsset(context, asset, id, progress);
        } else if (this.parent != null) {
            this.parent.forceCloseAsset(context, asset, id, progress);
        }
        else {
            // huh?  we don't even have a parent and we're not in our list.  light a big warning fire
            logger.warn("Asset " + asset + " was not part of any known runtime.");
        }
    }

    /**
     * A null error marks a normal check-in; onError below shares the same path with a non-null
     * error.
     */
    public <C> void closeAsset(AssetContext context, Asset<? extends C> asset, C instance, @Nullable ProgressCallback progress) {
        handleCloseOrError(context, asset, instance, null, progress);
    }

    public <C> void onError(AssetContext context, Asset<C> asset, C instance, LisaException error, @Nullable ProgressCallback progress) {
        handleCloseOrError(context, asset, instance, error, progress);
    }

    /**
     * The instance is matched by identity; a null status from the entry means it is not held here,
     * so the search moves to the parent, and a CLOSED or ERROR result may unmap a now-dead entry.
     */
    private <C> void handleCloseOrError(AssetContext context, Asset<? extends C> asset, C instance, LisaException error, @Nullable ProgressCallback progress) {
        // Closed entries have their instance reset to null, so without this check a null argument
        // would match such an entry.
        if (instance == null) {
            throw new NullPointerException("instance cannot be null"); //$NON-NLS-1$
        }
        // look up the RuntimeEntry for the asset, and once we have that
        // rip through and find the instance and close it.
        RuntimeEntry<C> entry;
        synchronized(this.assetToEntry) {
            entry = (RuntimeEntry<C>) this.assetToEntry.get(asset);
        }
        if (entry != null) {
            AssetStatus status = entry.checkInOrOnError(instance, error, progress);
            // Only an entry that actually held the instance returns here; otherwise control falls
            // through to the parent below.
            if (status != null) {
                // removeEntry(RuntimeEntry) unmaps the entry only if it is still the current one
                // and has gone dead.
                if (status == AssetStatus.CLOSED || status == AssetStatus.ERROR) {
                    removeEntry(entry);
                }
                return;
            }
        }

        if (this.parent != null) {
            this.parent.handleCloseOrError(context, asset, instance, error, progress);
        }
        else {
            // huh?  we don't even have a parent and we're not in our list.  light a big warning fire
            if (error == null) {
                logger.warn("Asset instance " + instance + " for asset " + asset + " was not part of any known runtime.  Closing."); //$NON-NLS-1$ //$NON-NLS-2$
            }
            else {
                logger.warn("Asset instance " + instance + " for asset " + asset + " with error: \"" + error.getMessage() + "\", was not part of any known runtime.  Closing."); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // With no runtime owning the instance, the asset closes it directly; a failure is
            // logged at error level only when there is no original error, otherwise at debug so
            // the first error stays the visible one.
            if (asset instanceof RuntimeAsset) {
                try {
                    ((RuntimeAsset<C>)asset).closeInstance(context, instance, ProgressUtils.wrapIndeterminate(progress));
                }
                catch(Exception inner) {
                    if (error == null) {
                        logger.error("Error while closing asset " + asset + ": " + inner.getMessage(), inner); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    else {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Error while closing asset " + asset + ": " + inner.getMessage(), inner); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Idle instances are closed first, then everything left is force-closed; the stopped event is
     * queued behind the status events those closes have already posted.
     */
    public void closeAll(AssetContext context, ProgressCallback progress) {
        // Wrapped once here so both close passes share the same indeterminate progress.
        progress = ProgressUtils.wrapIndeterminate(progress);
        closeAllIdle(progress);
        closeAll(Long.MAX_VALUE, true /* force */, progress);
        runOnEventThread(new Runnable() {
            public void run() {
                try {
                    runtimeStopped(null /* context */, LocalAssetRuntime.this);
                }
                catch(Exception e) {
                    logger.error("Error processing runtime stopped event: " + e.getMessage(), e); //$NON-NLS-1$
                }
            }
        });
    }
    
    /**
     * Repeats until a pass closes nothing, because closing one instance checks in its parameters,
     * which then have idle deadlines that the next pass at Long.MAX_VALUE finds due.
     */
    void closeAllIdle(ProgressCallback progress) {
        while (closeAll(Long.MAX_VALUE, false, progress) != 0) {
        }
    }

    /**
     * Works on a snapshot, newest entries first; with force every instance is closed and counted,
     * otherwise only those closeIfIdle reports closed, which includes ones already CLOSED or
     * ERROR.
     */
    private int closeAll(long currentTime, boolean force, ProgressCallback progress) {
        List<InstanceEntry<?>> entries = getInstanceEntries();
        int total = 0;
        // Iterating backwards closes later-created instances before earlier ones, and later assets
        // in map order before earlier ones.
        ListIterator<InstanceEntry<?>> iter = entries.listIterator(entries.size());
        while(iter.hasPrevious()) {
            InstanceEntry<?> entry = iter.previous();
            if (force) {
                entry.forceClose(progress);
            }
            // A forced entry is counted and removed even if its close failed, so the pass never
            // leaves it in the pool.
            if (force || entry.closeIfIdle(currentTime, progress)) {
                ++total;
                removeEntry(entry);
            }
        }
        return total;
    }
    
    /**
     * The snapshot is taken under the runtime monitor, and callers then close instances without
     * holding it.
     */
    private synchronized List<InstanceEntry<?>> getInstanceEntries() {
        LinkedList<InstanceEntry<?>> list = new LinkedList<InstanceEntry<?>>();
        for (RuntimeEntry<?> runtimeEntry : this.assetToEntry.values()) {
            runtimeEntry.addInstancesTo(list);
        }
        return list;
    }

    /**
     * The instance is removed from whichever RuntimeEntry is currently mapped for its asset, and
     * that entry is unmapped too when the removal leaves it dead.
     */
    private void removeEntry(InstanceEntry<?> entry) {
        RuntimeEntry<?> runtimeEntry;
        synchronized(this) {
            runtimeEntry = this.assetToEntry.get(entry.asset);
            // No mapping means the pool is already gone, so there is nothing to update.
            if (runtimeEntry == null) {
                return;
            }
        }
        if (runtimeEntry.removeEntry(entry)) {
            removeEntry(runtimeEntry);
        }
    }

    /**
     * The identity check keeps a dying entry from unmapping a replacement created for the same
     * asset after it.
     */
    private void removeEntry(RuntimeEntry<?> entry) {
        synchronized(this) {
            RuntimeEntry<?> current = this.assetToEntry.get(entry.asset);
            if (current != entry) {
                return;
            }
            if (entry.isDead()) {
                this.assetToEntry.remove(entry.asset);
            }
        }
    }

    /**
     * One pass with the caller's clock: an instance closes here only if it is idle past its
     * deadline, fails its open check, or is already closed or errored.
     */
    void closeInactiveAssets(long currentTime, ProgressCallback progress) {
        closeAll(currentTime, false /* force */, progress);
    }

    /**
     * Every registry is copied from the base context and only the runtime is replaced with this
     * one.
     */
    private AssetContext makeAssetContext(AssetContext base) {
        return new AssetContextImpl(
                base.getAssetDatabase(),
                base.getAssetClassRegistry(),
                base.getPayloadClassRegistry(),
                base.getOperationClassRegistry(),
                this,
                base.getAssetPrefixRegistry(),
                base.getOperationPrefixRegistry());
    }

    /**
     * Reports only this level's instances, not those held by ancestors.
     */
    public void listAssets(AssetContext context, Listener listener) {
        List<InstanceEntry<?>> entryList = getInstanceEntries();
        for (InstanceEntry<?> entry : entryList) {
            listener.assetStatusChanged(context, this, entry.asset, entry.buildState());
        }
    }
    
    /**
     * The child instance is found by asset and id here or in the nearest ancestor that holds it;
     * if no level holds it, the listener hears nothing.
     */
    public void listParentAssets(AssetContext context, Asset<?> child, int id, Listener listener) {
        InstanceEntry<?> instanceEntry = getInstanceEntry(child, id);
        if (instanceEntry == null) {
            if (this.parent != null) {
                this.parent.listParentAssets(context, child, id, listener);
            }
            return;
        }
        instanceEntry.listParents(context, listener);
    }

    public void listChildAssets(AssetContext context, Asset<?> child, int id, Listener listener) {
        InstanceEntry<?> instanceEntry = getInstanceEntry(child, id);
        if (instanceEntry == null) {
            if (this.parent != null) {
                this.parent.listChildAssets(context, child, id, listener);
            }
            return;
        }
        instanceEntry.listChildren(context, listener);
    }

    /**
     * The map lookup yields this level's pool for the asset, and the id is then matched against
     * each instance's getId in creation order.
     */
    private InstanceEntry<?> getInstanceEntry(Asset<?> asset, int id) {
        RuntimeEntry<?> entry;
        synchronized(this.assetToEntry) {
            entry = this.assetToEntry.get(asset);
        }
        return entry != null ? entry.getInstanceEntry(id) : null;
    }

    /**
     * Null when no runtime in the chain holds an instance of the asset with that id.
     */
    public AssetState getAssetState(AssetContext context, Asset<?> asset, int id) {
        InstanceEntry<?> instanceEntry = getInstanceEntry(asset, id);
        if (instanceEntry != null) {
            return instanceEntry.buildState();
        }
        if (this.parent != null) {
            return this.parent.getAssetState(context, asset, id);
        }
        return null;
    }
    
    /* package */ static boolean idleTimeoutEnabled = true;

    /**
     * One minute in milliseconds; it bounds both the wait for a status to stop changing and each
     * executor wait in flushEvents.
     */
    private static final int STABLE_TIMEOUT = 60 * 1000;
    /**
     * Shared by every runtime in the process, created lazily by getEventThread and swapped out by
     * flushEvents under the class monitor.
     */
    private static ScheduledExecutorService eventThread;

    /* package */ static void flushEvents() throws InterruptedException {
        // Each round takes the current executor, shuts it down and waits up to a minute; it
        // repeats because tasks still running can call runOnEventThread and create a new executor,
        // and stops once none is left.
        while(true) {
            ScheduledExecutorService flushEventThread;
            synchronized(LocalAssetRuntime.class) {
                flushEventThread = eventThread;
                eventThread = null;
            }
            if(flushEventThread == null) {
                break;
            }
            flushEventThread.shutdown();
            flushEventThread.awaitTermination(STABLE_TIMEOUT, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Static synchronized, so creating the executor and submitting to it cannot interleave with
     * flushEvents taking it away.
     */
    private static synchronized void runOnEventThread(Runnable runnable) {
        getEventThread().execute(runnable);
    }

    /**
     * The delay is in milliseconds; the returned future is what idle timeouts use to cancel or
     * recognise their task.
     */
    private static synchronized ScheduledFuture<?> runOnTimeoutThread(Runnable runnable, long delay) {
        return getEventThread().schedule(runnable, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * One core thread, so status events, error events and timeout tasks run one at a time; the
     * thread is a daemon and does not keep the process alive.
     */
    private static synchronized ScheduledExecutorService getEventThread() {
        if (eventThread == null) {
            eventThread = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "LocalAssetRuntime event thread"); //$NON-NLS-1$
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return eventThread;
    }
    
    /**
     * Per-thread stack whose element 0 is the innermost InstanceEntry currently opening, closing
     * or handling an error; checkOut reads it to find the parent of a nested open.
     */
    private static final ThreadLocal<List<InstanceEntry<?>>> openCloseStackTl = new ThreadLocal<List<InstanceEntry<?>>>() {
        @Override
        protected List<InstanceEntry<?>> initialValue() {
            return new LinkedList<InstanceEntry<?>>();
        }
    };
    
    /**
     * These statuses are transitional: waitForStableStatus blocks while one is set, and setStatus
     * wakes waiters only on leaving them.
     */
    private static boolean isUnstable(AssetStatus status) {
        return status == AssetStatus.OPENING || status == AssetStatus.INACTIVATING || status == AssetStatus.CLOSING;
    }

    /**
     * A policy on the asset wins; the runtime's policy is the fallback when the asset returns
     * null.
     */
    private RuntimePolicy getRuntimePolicy(RuntimeAsset<?> asset) {
        RuntimePolicy runtimePolicy = asset.getRuntimePolicy();
        return runtimePolicy != null ? runtimePolicy : this.policy;
    }

    /**
     * Pool of instances of one asset at this runtime; it is marked used on its first checkOut and
     * becomes dead, for good, once it is used and holds neither instances nor waiting threads.
     */
    private class RuntimeEntry<C> {
        /**
         * Kept in creation order and guarded by this entry's monitor.
         */
        private List<InstanceEntry<C>> instances = new LinkedList<InstanceEntry<C>>();
        private final RuntimeAsset<C> asset;
        /**
         * Captured once from the policy; a returned 0 is stored as Integer.MAX_VALUE, meaning no
         * limit.
         */
        private final int maxInstances;
        /**
         * One queue per thread inside checkOut, in arrival order; new and released instances are
         * offered to the first queue, and an instance one waiter has finished with is passed to
         * the queue after it.
         */
        private final List<BlockingQueue<InstanceEntry<C>>> waitingThreads = new LinkedList<BlockingQueue<InstanceEntry<C>>>();
        private boolean used;
        private boolean dead;

        private RuntimeEntry(AssetContext context, RuntimeAsset<C> asset) {
            this.asset = asset;
            // The policy is asked with this runtime's scope, not the asset's, since the cap
            // applies to this pool.
            int mi = getRuntimePolicy(asset).getMaximumInstances(context, asset, LocalAssetRuntime.this.scope);
            this.maxInstances = mi == 0 ? Integer.MAX_VALUE : mi;
        }

        /**
         * A never-used empty entry is not dead, so an entry just put in the map survives until its
         * first checkOut; once set, the flag never clears.
         */
        public synchronized boolean isDead() {
            if (this.used && !this.dead && isEmpty()) {
                this.dead = true;
            }
            return this.dead;
        }

        /**
         * Takes a snapshot of existing instances into a private queue, tries each without
         * blocking, creates new instances while under the cap, and blocks for hand-offs once at
         * the cap. A null return means the entry was already dead.
         */
        public C checkOut(AssetContext context, ProgressCallback progress) throws LisaException {
            BlockingQueue<InstanceEntry<C>> queue = new LinkedBlockingQueue<InstanceEntry<C>>();
            int initialEntries;
            boolean wait;
            synchronized(this) {
                if (this.dead) {
                    return null;
                }
                // Setting used before registering means this entry can go dead later, once this
                // thread leaves and nothing else remains.
                this.used = true;
                queue.addAll(this.instances);
                // Counts snapshot items not yet taken; the cleanup discards that many from the
                // front so that only instances handed to this thread are passed on.
                initialEntries = queue.size();
                this.waitingThreads.add(queue);
                wait = false;
            }
            try {
                while(true) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    // The first tries poll without blocking; after the cap is hit, take waits for
                    // a check-in, a NULL_INSTANCE from a removal, or a hand-off from the waiter
                    // ahead.
                    InstanceEntry<C> instance = wait ? queue.take() : queue.poll();
                    synchronized(this) {
                        // NULL_INSTANCE marks a freed slot and is treated like an empty queue, so
                        // a new instance may be created in its place.
                        if (instance == null || instance == NULL_INSTANCE) {
                            if (this.instances.size() < this.maxInstances) {
                                instance = new InstanceEntry<C>(LocalAssetRuntime.this, this.asset);
                                this.instances.add(instance);
                                // The new instance is queued for the first waiter, which is this
                                // thread's own queue when it is first in line, and the loop picks
                                // it up on the next pass.
                                this.waitingThreads.get(0).add(instance);
                                continue;
                            }
                            else {
                                // The waiting status is reported once, when the thread first
                                // switches to blocking.
                                if (!wait) {
                                    if (progress != null) {
                                        progress.setIndeterminate();
                                        progress.setStatus("Waiting for a free instance of " + AssetUtils.getAssetName(context, this.asset)); //$NON-NLS-1$
                                    }
                                    wait = true;
                                }
                                continue;
                            }
                        }
                        if (initialEntries > 0) {
                            --initialEntries;
                        }
                    }
                    // Starts as CLOSED so that if the instance's checkOut throws, the finally
                    // removes that instance from the pool.
                    CheckOutResult result = CheckOutResult.CLOSED;
                    try {
                        result = instance.checkOut(context, progress);
                        if (result == CheckOutResult.SUCCESS) {
                            return instance.getInstance();
                        }
                        // REJECTED or CLOSED: try the next available instance
                    }
                    finally {
                        // A CLOSED instance leaves the pool; after SUCCESS or REJECTED it is
                        // passed to the next waiter, which may share it if the policy's
                        // canReuseInstance allows.
                        if (result == CheckOutResult.CLOSED) {
                            removeEntry(instance);
                        }
                        else {
                            synchronized(this) {
                                Iterator<BlockingQueue<InstanceEntry<C>>> iter = this.waitingThreads.iterator();
                                while(iter.hasNext()) {
                                    BlockingQueue<InstanceEntry<C>> next = iter.next();
                                    if (next == queue) {
                                        if (iter.hasNext()) {
                                            next = iter.next();
                                            next.add(instance);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Later attempts report indeterminate progress, since the first attempt
                    // already used the caller's range.
                    progress = ProgressUtils.wrapIndeterminate(progress);
                }
            }
            catch(InterruptedException e) {
                // Both the explicit interrupt check and an interrupted take end here as an
                // InterruptedLisaException.
                throw new InterruptedLisaException(ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.10", AssetUtils.getAssetName(context, this.asset)), null); //$NON-NLS-1$
            }
            finally {
                boolean dead;
                synchronized(this) {
                    // Discards the untaken snapshot items, which sit at the front of the queue, so
                    // they are not handed on a second time.
                    while(initialEntries > 0) {
                        --initialEntries;
                        queue.poll();
                    }
                    boolean foundNext = false;
                    Iterator<BlockingQueue<InstanceEntry<C>>> iter = this.waitingThreads.iterator();
                    while(iter.hasNext()) {
                        BlockingQueue<InstanceEntry<C>> next = iter.next();
                        // This thread's queue is unlinked, and whatever was handed to it moves to
                        // the next waiter in line.
                        if (next == queue) {
                            iter.remove();
                            if (iter.hasNext()) {
                                foundNext = true;
                                next = iter.next();
                                queue.drainTo(next);
                            }
                            break;
                        }
                    }
                    // With nobody next, leftovers are run through closeIfIdle at time 0; that
                    // closes only invalid ones, plus never-opened ones whose null status is turned
                    // into CLOSED.
                    if (!foundNext && !queue.isEmpty()) {
                        InstanceEntry<C> instance;
                        while((instance = queue.poll()) != null) {
                            if (instance.closeIfIdle(0, null)) {
                                removeEntry(instance);
                            }
                        }
                    }
                    // The dead check is made under the entry monitor, but unmapping waits until it
                    // is released, because removeEntry takes the runtime monitor.
                    dead = isDead();
                }

                if (dead) {
                    LocalAssetRuntime.this.removeEntry(this);
                }
            }
        }
        
        /**
         * Returns null when no slot holds this exact instance, so the caller tries the parent;
         * otherwise it returns the status after check-in or error handling.
         */
        public AssetStatus checkInOrOnError(C instance, LisaException error, ProgressCallback progress) {
            InstanceEntry<C> instanceEntry = getInstanceEntry(instance);
            if (instanceEntry == null) {
                return null;
            }
            // A null error means a normal check-in; anything else goes through the instance's
            // error handling.
            AssetStatus status = error == null ? instanceEntry.checkIn(instance, progress) : instanceEntry.onError(error, progress); 
            boolean dead = false;
            synchronized(this) {
                // A CLOSED or ERROR slot leaves the pool, and the removal result says whether the
                // whole entry is now dead.
                if (status == AssetStatus.CLOSED || status == AssetStatus.ERROR) {
                    dead = removeEntry(instanceEntry);
                }
                else if (!this.waitingThreads.isEmpty()) {
                    // A still-open instance is offered to the first waiting thread, which may take
                    // it over or share it.
                    this.waitingThreads.get(0).add(instanceEntry);
                }
            }
            if (dead) {
                LocalAssetRuntime.this.removeEntry(this);
            }
            return status;
        }
        
        @Nullable
        private synchronized InstanceEntry<C> getInstanceEntry(C instance) {
            // Matching is by identity, not equals, so equal but distinct instances are told apart.
            for (InstanceEntry<C> entry : this.instances) {
                if (entry.getInstance() == instance) {
                    return entry;
                }
            }
            return null;
        }

        /**
         * Returns the first slot in creation order whose getId matches.
         */
        private synchronized InstanceEntry<C> getInstanceEntry(int id) {
            for (InstanceEntry<C> entry : this.instances) {
                if (entry.getId() == id) {
                    return entry;
                }
            }
            return null;
        }

        /**
         * A thread still waiting counts as use, so an entry with waiters is never dead.
         */
        public synchronized boolean isEmpty() {
            return this.instances.isEmpty() && this.waitingThreads.isEmpty();
        }

        /**
         * Copies under this entry's monitor and returns the same list so callers can build and use
         * it in one expression.
         */
        public synchronized List<InstanceEntry<?>> addInstancesTo(List<InstanceEntry<?>> list) {
            list.addAll(this.instances);
            return list;
        }

        public synchronized boolean removeEntry(InstanceEntry<?> entry) {
            // NULL_INSTANCE goes out only if the slot was really in the list, so a first waiter
            // blocked at the cap learns a slot has opened.
            if (this.instances.remove(entry) && !this.waitingThreads.isEmpty()) {
                this.waitingThreads.get(0).add(NULL_INSTANCE);
            }
            return isDead();
        }

        /**
         * The map update happens after this entry's monitor is released, because removeEntry on
         * the runtime takes the runtime monitor.
         */
        private void removeEntryAndCheckDead(InstanceEntry<?> entry) {
            if (removeEntry(entry)) {
                LocalAssetRuntime.this.removeEntry(this);
            }
        }

        /**
         * Same close rules as the runtime-wide pass, limited to this asset's instances, with each
         * removal also checking whether the entry has died.
         */
        public int closeAll(long currentTime, boolean force, ProgressCallback progress) {
            List<InstanceEntry<?>> entries = addInstancesTo(new LinkedList<InstanceEntry<?>>());
            int total = 0;
            ListIterator<InstanceEntry<?>> iter = entries.listIterator(entries.size());
            while(iter.hasPrevious()) {
                InstanceEntry<?> entry = iter.previous();
                if (force) {
                    entry.forceClose(progress);
                }
                if (force || entry.closeIfIdle(currentTime, progress)) {
                    ++total;
                    removeEntryAndCheckDead(entry);
                }
            }
            return total;
        }
        
        /**
         * Each slot is run through closeIfInvalid first, so closed, errored or failing instances
         * are removed instead of being reported.
         */
        public List<AssetState> getAssetState() {
            List<InstanceEntry<?>> entries = addInstancesTo(new LinkedList<InstanceEntry<?>>());
            if (entries.isEmpty()) {
                return Collections.<AssetState>emptyList();
            }
            
            ArrayList<AssetState> list = new ArrayList<AssetState>(entries.size());
            for (InstanceEntry<?> entry : entries) {
                if (entry.closeIfInvalid(null)) {
                    removeEntryAndCheckDead(entry);
                }
                else {
                    list.add(entry.buildState());
                }
            }
            return list;
        }

        /**
         * A missing id means the slot is gone already; removal runs in the finally so the slot
         * leaves the pool even if forceClose throws.
         */
        public void forceCloseAsset(AssetContext context, Asset<? extends C> asset, final int id, ProgressCallback progress) {
            InstanceEntry<C> instanceEntry = getInstanceEntry(id);
            if (instanceEntry == null) {
                // already gone
                return;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Force closing: " + AssetUtils.getAssetName(context, asset)); //$NON-NLS-1$
            }
            try {
                instanceEntry.forceClose(progress);
            }
            finally {
                removeEntryAndCheckDead(instanceEntry);
            }
        }
    }
    
    /**
     * One slot holding at most one live instance, possibly shared by several check-outs; once it
     * reaches CLOSED or ERROR its checkOut refuses, so a closed slot is not reopened.
     */
    private static class InstanceEntry<C> implements RuntimePolicy.AssetNode {
        private final LocalAssetRuntime runtime;
        private final RuntimeAsset<C> asset;
        /**
         * Compared with the asset's hashCode after each call into asset code; it is updated on a
         * mismatch, so each change is reported once.
         */
        int originalHashCode;
        private final RuntimePolicy policy;
        private C instance;
        private AssetContext context;
        /**
         * Number of check-outs currently holding the instance; maxActiveCount is the peak since
         * the last open and is passed to the idle-time policy.
         */
        private int activeCount;
        private int maxActiveCount;
        private long firstAccessed;
        private long lastAccessed;
        private long closed;
        /**
         * -1 means no value yet; each new policy query gets the previous value.
         */
        private long maxIdleTime = -1;
        /**
         * Absolute time at which an idle instance is due to close; 0 while active or when no
         * deadline is set.
         */
        private long idleTimeoutTime;
        private ScheduledFuture<?> timeoutFuture;
        /**
         * Keyed by asset, so a second instance of the same asset opened inside this one replaces
         * the first in the map.
         */
        private Map<Asset<?>, ParameterEntry> parameters = new LinkedHashMap<Asset<?>, ParameterEntry>();
        /**
         * Parents held by identity with a count of how many of their check-outs this slot serves.
         */
        private IdentityHashMap<InstanceEntry<?>, Integer> parents = new IdentityHashMap<InstanceEntry<?>, Integer>(1); 
        /**
         * Null until the first checkOut; closeIfIdle treats null as already closed.
         */
        private AssetStatus status;

        private InstanceEntry(LocalAssetRuntime runtime, RuntimeAsset<C> asset) {
            this.runtime = runtime;
            this.asset = asset;
            this.originalHashCode = asset.hashCode();
            this.policy = runtime.getRuntimePolicy(asset);
        }

        /**
         * Only ever compared by identity, so a null asset and policy are never read.
         */
        private InstanceEntry(LocalAssetRuntime runtime) {
            // constructor for NULL_INSTANCE
            this.runtime = runtime;
            this.asset = null;
            this.originalHashCode = 0;
            this.policy = null;
        }

        /**
         * Waits on this monitor, and thus releases it, until the status is stable or a minute
         * passes; a timeout or an interrupt forces ERROR, and the interrupt flag is restored.
         */
        private synchronized AssetStatus waitForStableStatus() {
            try {
                // The deadline is fixed once, so each wake-up waits only for the rest: waking 20 s
                // in leaves 40 s.
                long end = runtime.getCurrentTime() + STABLE_TIMEOUT;
                while(isUnstable(this.status)) {
                    long now = runtime.getCurrentTime();
                    if (now >= end) {
                        break;
                    }
                    wait(end - now);
                }
                if (isUnstable(this.status)) {
                    logger.error("Waited longer than " + STABLE_TIMEOUT + "ms for asset status to stabilize: " + toString()); //$NON-NLS-1$ //$NON-NLS-2$
                    setStatus(AssetStatus.ERROR);
                }
            }
            catch(InterruptedException e) {
                logger.error("Interrupted while waiting for asset status to stabilize: " + toString()); //$NON-NLS-1$
                setStatus(AssetStatus.ERROR);
                Thread.currentThread().interrupt();
            }
            return this.status;
        }
        
        /**
         * Setting the same status again does nothing, so repeated calls send no duplicate events.
         */
        private synchronized void setStatus(AssetStatus status) {
            if (status != this.status) {
                this.status = status;
                if (status == AssetStatus.CLOSED) {
                    this.closed = runtime.getCurrentTime();
                }
                // The state is captured under the monitor before the event is queued, so listeners
                // see the values at the time of the change rather than when the event runs.
                final AssetStateImpl state = buildState();
                runOnEventThread(new Runnable() {
                    public void run() {
                        try {
                            runtime.assetStatusChanged(null, runtime, asset, state);
                        }
                        catch(Exception e) {
                            logger.error("Error processing status event: " + e.getMessage(), e); //$NON-NLS-1$
                        }
                    }
                });
                // Waiters keep sleeping through OPENING, INACTIVATING and CLOSING and wake when a
                // stable status arrives.
                if (!isUnstable(status)) {
                    notifyAll();
                }
            }
        }
        
        /**
         * Parents and parameters are captured now; on the event thread the error is reported, then
         * each parent (sourceIsParent false) and each parameter (true) handles it, and any that
         * end in ERROR are removed.
         */
        private synchronized void sendError(final Asset<?> originalSource, final LisaException e, boolean propagateErrorToParents, boolean propagateErrorToParameters) {
            final List<InstanceEntry<?>> parents = propagateErrorToParents ? getParents() : null;
            final List<InstanceEntry<?>> parameters = propagateErrorToParameters ? getParameters() : null;
            runOnEventThread(new Runnable() {
                public void run() {
                    try {
                        runtime.assetError(null, runtime, asset, buildState(), e);
                        if (parents != null) {
                            for (InstanceEntry<?> parent : parents) {
                                parent.onErrorAndRemove(asset, originalSource, false, e, null);
                            }
                        }
                        if (parameters != null) {
                            for (InstanceEntry<?> parameter : parameters) {
                                parameter.onErrorAndRemove(asset, originalSource, true, e, null);
                            }
                        }
                    }
                    catch(Exception inner) {
                        logger.error("Error processing error event: " + inner.getMessage(), inner); //$NON-NLS-1$
                    }
                }
            });
        }

        /**
         * Id and timestamps are copied under this monitor into a fresh snapshot object.
         */
        private synchronized AssetStateImpl buildState() {
            AssetStateImpl state = new AssetStateImpl(getId(), runtime, asset);
            state.status = this.status;
            state.referenceCount = this.activeCount;
            state.firstAccessed = this.firstAccessed;
            state.lastAccessed = this.lastAccessed;
            state.idleTimeout = this.idleTimeoutTime;
            state.closedTime = this.closed;
            return state;
        }

        /**
         * Identity hash codes are not guaranteed distinct, so lookups by id return the first
         * matching slot they find.
         */
        public int getId() {
            return System.identityHashCode(this);
        }
        
        public RuntimeScope getRuntimeScope() {
            return runtime.getRuntimeScope();
        }
        
        /**
         * The hash check runs even when isInstanceOpen throws; the first error found is the one
         * thrown.
         */
        private synchronized void checkOpen(ProgressCallback progress) throws LisaException {
            LisaException error = null;
            try {
                if (!this.asset.isInstanceOpen(this.context, this.instance, progress)) {
                    error = new LisaException(ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.InstanceEntry.str.0", AssetUtils.getAssetName(this.context, this.asset)), null); //$NON-NLS-1$
                }
            }
            catch(LisaException e) {
                error = e;
            }
            finally {
                try {
                    checkAssetHashCode();
                }
                catch(LisaException e) {
                    if (error == null) {
                        error = e;
                    }
                }
                
            }
            if (error != null) {
                throw error;
            }
        }

        /**
         * A changed hash code is treated as the asset having been changed while its code ran.
         */
        private synchronized void checkAssetHashCode() throws LisaException {
            int hashCode = this.asset.hashCode();
            if (this.originalHashCode != hashCode) {
                this.originalHashCode = hashCode;
                throw new LisaException("Asset was changed during an operation: " + AssetUtils.getAssetName(this.asset), null); //$NON-NLS-1$
            }
        }

        /**
         * Phase one, under the monitor, waits for a stable status, refuses closed slots, finds the
         * enclosing parent and asks the policy before sharing. Phase two verifies an idle instance
         * or opens a new one outside the monitor. Phase three records the use, cancels the idle
         * timer and links the parent.
         */
        public CheckOutResult checkOut(AssetContext context, ProgressCallback progress) throws LisaException {
            InstanceEntry<?> parent;
            synchronized(this) {
                waitForStableStatus();
                if (this.status == AssetStatus.CLOSED || this.status == AssetStatus.ERROR) {
                    return CheckOutResult.CLOSED;
                }
                List<InstanceEntry<?>> openCloseStack = openCloseStackTl.get();
                // The parent is the instance being opened, closed or error-handled on this thread,
                // or null for a top-level request.
                parent = openCloseStack.isEmpty() ? null : openCloseStack.get(0);

                // An instance with no current users is always taken without asking the policy.
                if (this.activeCount > 0) {
                    boolean repeat = false;
                    for (InstanceEntry<?> entry : getParents()) {
                        // A parent that already holds this instance may check it out again without
                        // the policy's approval.
                        if (entry == parent) {
                            repeat = true;
                            break;
                        }
                    }
                    if (!repeat && !this.policy.canReuseInstance(context, this.asset, runtime.getRuntimeScope(), this.instance, this.activeCount, this, parent)) {
                        // REJECTED returns before OPENING is set, so the status and parent links
                        // are left as they were.
                        return CheckOutResult.REJECTED;
                    }
                }
                
                if (parent != null) {
                    addParent(parent);
                }

                setStatus(AssetStatus.OPENING);
            }

            // Starts as ERROR so any exception or early return leaves the slot in ERROR, and later
            // check-outs then return CLOSED.
            AssetStatus newStatus = AssetStatus.ERROR;
            try {
                C instance;
                boolean close = false;
                boolean open = false;
                
                synchronized(this) {
                    instance = this.instance;
                    // An idle instance is checked before reuse; one that has active users is not
                    // checked again.
                    if (instance != null && this.activeCount == 0) {
                        try {
                            checkOpen(ProgressUtils.wrap(progress, 0.0, 0.1));
                        }
                        catch(LisaException e) {
                            sendError(asset, e, false, true);
                            close = true;
                        }
                    }
                    else if (instance == null) {
                        // No instance yet: counters are reset and a fresh one is created below.
                        resetInstanceState();
                        open = true;
                    }
                }

                if (close) {
                    // An instance that fails its check is closed, and CLOSED tells the pool to
                    // drop this slot and try another.
                    close(false /* propagateErrorToParents */, true /* propagateErrorToParameters */, ProgressUtils.wrap(progress, 0.1, 0.2));
                    return CheckOutResult.CLOSED;
                }
                if (open) {
                    // Runs outside the monitor, so buildState, toString and event handling for
                    // this slot are not blocked while createInstance runs.
                    instance = open(context, progress);
                }

                synchronized(this) {
                    if (open) {
                        this.instance = instance;
                        this.context = context;
                    }                
                    if (++this.activeCount > this.maxActiveCount) {
                        this.maxActiveCount = this.activeCount;
                    }
                    this.lastAccessed = runtime.getCurrentTime();
                    // resetInstanceState leaves firstAccessed alone, so it keeps the first access
                    // over the slot's whole life.
                    if (this.firstAccessed == 0L) {
                        this.firstAccessed = this.lastAccessed;
                    }
    
                    // Becoming active clears the idle deadline and any pending timeout task.
                    idleTimeoutTime = 0L;
                    cancelTimeout();
                }
                if (parent != null) {
                    // Linking this slot to its parent lets the parent's close check this instance
                    // back in.
                    parent.addParameter(this, instance);
                }
    
                synchronized(this) {
                    // The asset policy's answer is used unless it is negative, in which case the
                    // runtime policy is asked.
                    this.maxIdleTime = this.policy.getMaxIdleTime(context, this.asset, runtime.scope, instance, this, this.maxActiveCount, this.maxIdleTime);
                    if (this.maxIdleTime < 0L) {
                        this.maxIdleTime = runtime.policy.getMaxIdleTime(context, this.asset, runtime.scope, instance, this, this.maxActiveCount, this.maxIdleTime);
                    }
                    newStatus = AssetStatus.ACTIVE;
                    return CheckOutResult.SUCCESS;
                }
            }
            finally {
                try {
                    if (newStatus != AssetStatus.ACTIVE) {
                        // Undoes the addParent made in phase one when the check-out does not end
                        // ACTIVE; a null parent finds no count and changes nothing.
                        removeParent(parent);
                    }
                }
                finally {
                    setStatus(newStatus);
                }
            }
        }
        
        @Nullable
        protected synchronized C getInstance() {
            return this.instance;
        }

        /**
         * Returns null if the instance is not this slot's; otherwise one use is released, and the
         * last release either closes at once or schedules an idle close. Example: a 30000 ms idle
         * time at time 1000 sets the deadline to 31000.
         */
        public AssetStatus checkIn(C instance, ProgressCallback progress) {
            synchronized(this) {
                if (instance != this.instance) {
                    return null;
                }
                waitForStableStatus();
                if (this.status == AssetStatus.CLOSED || this.status == AssetStatus.ERROR) {
                    return this.status;
                }
                setStatus(AssetStatus.INACTIVATING);
            }
            AssetStatus newStatus = AssetStatus.ERROR;
            try {
                boolean close;
                synchronized(this) {
                    // Other holders remain, so the instance stays ACTIVE and is only checked for
                    // validity.
                    if (--this.activeCount > 0) {
                        newStatus = AssetStatus.ACTIVE;
                        close = false;
                    }
                    else {
                        // Clamped in case the count had already gone below zero.
                        this.activeCount = 0;
                        long currentTime = runtime.getCurrentTime();
                        this.maxIdleTime = this.policy.getMaxIdleTime(this.context, this.asset, runtime.scope, instance, null, this.maxActiveCount, this.maxIdleTime);
                        // Here only -1 means the asset policy gave no value; any other
                        // non-positive value closes at once.
                        if (this.maxIdleTime == -1L) {
                            this.maxIdleTime = runtime.policy.getMaxIdleTime(this.context, this.asset, runtime.scope, instance, null, this.maxActiveCount, this.maxIdleTime);
                        }
                        if (this.maxIdleTime <= 0L) {
                            close = true;
                            newStatus = AssetStatus.CLOSED;
                        }
                        else {
                            close = false;
                            scheduleForTimeout(currentTime, this.maxIdleTime);
                        }
                    }
                    // An instance that stays open is checked here, and a failure turns this
                    // release into an error close.
                    if (!close) {
                        try {
                            checkOpen(ProgressUtils.wrap(progress, 0.0, 0.5));
                        }
                        catch(LisaException e) {
                            // On receipt of an exception while checking for openness,
                            // the instance is closed, instead of being returned to the pool.
                            // It is preferrable to record the original exception, as opposed
                            // to any subsequent exception thrown during close
                            close = true;
                            newStatus = AssetStatus.ERROR;
                            sendError(asset, e, true, true);
                        }
                    }
                }

                if (close) {
                    synchronized(this) {
                        // Passing through OPEN before CLOSING sends listeners a deactivation event
                        // ahead of the close.
                        setStatus(AssetStatus.OPEN);
                        setStatus(AssetStatus.CLOSING);
                    }
                    // Propagation is on only for a normal close, since the error path has already
                    // sent the error on to parents and parameters.
                    newStatus = close(newStatus != AssetStatus.ERROR, newStatus != AssetStatus.ERROR, ProgressUtils.wrap(progress, 0.5, 1.0));
                }
                else if (newStatus != AssetStatus.ACTIVE) {
                    // Last user gone but not closing: the instance waits in OPEN for its timer.
                    newStatus = AssetStatus.OPEN;
                }
                
                return newStatus;
            }
            finally {
                try {
                    // If this check-in runs inside another slot's open or close on this thread,
                    // that slot is unlinked as both parameter holder and parent.
                    List<InstanceEntry<?>> openCloseStack = openCloseStackTl.get();
                    if (!openCloseStack.isEmpty()) {
                        InstanceEntry<?> parent = openCloseStack.get(0);
                        parent.removeParameter(this);
                        removeParent(parent);
                    }
                }
                finally {
                    setStatus(newStatus);
                }
            }
        }

        public AssetStatus onError(LisaException error, ProgressCallback progress) {
            // A caller's error names this slot's asset as both the immediate and the original
            // source.
            return onError(this.asset, this.asset, false, error, progress);
        }
        
        private void onErrorAndRemove(Asset<?> immediateSource, Asset<?> originalSource, boolean sourceIsParent, LisaException error, ProgressCallback progress) {
            // Only a slot that ends in ERROR is removed; one whose handler kept it stays in the
            // pool.
            if (onError(immediateSource, originalSource, sourceIsParent, error, progress) == AssetStatus.ERROR) {
                this.runtime.removeEntry(this);
            }
        }
        
        /**
         * A closed or errored slot returns at once; otherwise the handler either keeps the
         * instance, restoring its earlier status, or the error is passed on and the instance
         * closed.
         */
        private AssetStatus onError(Asset<?> immediateSource, Asset<?> originalSource, boolean sourceIsParent, LisaException error, ProgressCallback progress) {
            AssetStatus originalStatus;
            synchronized(this) {
                originalStatus = waitForStableStatus();
                if (originalStatus == AssetStatus.CLOSED || originalStatus == AssetStatus.ERROR) {
                    return this.status;
                }
                // walk through our lifecycle, to leave a reasonable audit trail
                setStatus(AssetStatus.OPENING);
                setStatus(AssetStatus.ACTIVE);
                setStatus(AssetStatus.INACTIVATING);
            }
            AssetStatus newStatus = AssetStatus.ERROR;

            try {
                if (handleError(this.context, immediateSource, originalSource, sourceIsParent, error, progress)) {
                    newStatus = originalStatus;
                }
                else {
                    // Propagation is done by this event alone, so the close below is told not to
                    // propagate again.
                    sendError(originalSource, error, true, true);
                    close(false /* propagateErrorToParents */, false /* propagateErrorToParameters */, progress);
                }
                return newStatus;
            }
            finally {
                setStatus(newStatus);
            }
        }

        /**
         * The deadline is always recorded; the timer task is scheduled only when
         * idleTimeoutEnabled is set, and it learns its own future after scheduling, since it may
         * start before that.
         */
        private synchronized void scheduleForTimeout(long currentTime, long maxIdleTime) {
            idleTimeoutTime = currentTime + maxIdleTime;
            // With timers off, the recorded deadline still lets closeAll and closeInactiveAssets
            // close the instance once their time passes it.
            if (idleTimeoutEnabled) {
                TimeoutTask timeoutTask = new TimeoutTask();
                timeoutFuture = runOnTimeoutThread(timeoutTask, maxIdleTime);
                synchronized(timeoutTask) {
                    timeoutTask.myFuture = timeoutFuture;
                    timeoutTask.notify();
                }
            }
        }
        
        private synchronized void cancelTimeout() {
            if (timeoutFuture != null) {
                // cancel(false) does not interrupt a task already running; such a task sees
                // timeoutFuture changed and returns.
                if (!timeoutFuture.cancel(false) && logger.isDebugEnabled()) {
                    logger.debug("Timeout task could not be cancelled"); // this would be awkward.
                }
                timeoutFuture = null;
            }
        }

        private class TimeoutTask implements Runnable {
            private ScheduledFuture<?> myFuture;
                
            public void run() {
                try {
                    // in case we got scheduled before timeoutFuture was set
                    synchronized(TimeoutTask.this) {
                        // Blocks until scheduleForTimeout has supplied this task's future; an
                        // interrupt ends the task without closing anything.
                        while(this.myFuture == null) {
                            try {
                                TimeoutTask.this.wait();
                            }
                            catch(InterruptedException e) {
                                return;
                            }
                        }
                    }
                 
                    synchronized(InstanceEntry.this) {
                        // A check-out cancels and clears the future, and a newer schedule replaces
                        // it, so a mismatch means this task is stale.
                        if (InstanceEntry.this.timeoutFuture != this.myFuture) {
                            return; // superseded by a newer timeout
                        }
                        InstanceEntry.this.timeoutFuture = null;
                    }
                    
                    // Long.MAX_VALUE passes any deadline; closeIfIdle still refuses while the
                    // instance is in use.
                    if (closeIfIdle(Long.MAX_VALUE, null)) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Timing out idle asset: " + AssetUtils.getAssetName(InstanceEntry.this.asset)); //$NON-NLS-1$
                        }
                        InstanceEntry.this.runtime.removeEntry(InstanceEntry.this);
                    }
                    else {
                        synchronized(InstanceEntry.this) {
                            logger.info("Asset was not idle when scheduled to be removed, open for " + (System.currentTimeMillis() - InstanceEntry.this.lastAccessed) + " ms, " + InstanceEntry.this.activeCount + " usages: " + AssetUtils.getAssetName(InstanceEntry.this.asset)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
                        }
                    }
                }
                catch(Exception e) {
                    logger.error("Error processing timeout: " + e.getMessage(), e); //$NON-NLS-1$
                }
            }                
        }
        
        /**
         * Returns true when the slot ends closed: already CLOSED or ERROR, never opened, idle past
         * its deadline, or failing its open check. With a deadline of 31000, time 30000 keeps it
         * and 31000 closes it; time 0 closes only invalid slots.
         */
        public boolean closeIfIdle(long currentTime, ProgressCallback progress) {
            boolean close = false;
            AssetStatus newStatus;
            synchronized(this) {
                newStatus = waitForStableStatus();
                if (this.status == null || this.status == AssetStatus.CLOSED || this.status == AssetStatus.ERROR) {
                    if (this.status == null) {
                        // Set directly, so this never-opened slot sends no status event.
                        this.status = AssetStatus.CLOSED;
                    }
                    return true;
                }
                if (this.activeCount == 0) {
                    try {
                        checkOpen(ProgressUtils.wrap(progress, 0.0, 0.5));
                        // A deadline of 0 means none is set, so the instance is never closed for
                        // idleness by this test.
                        if (this.idleTimeoutTime > 0 && currentTime >= this.idleTimeoutTime) {
                            newStatus = AssetStatus.CLOSING;
                            close = true;
                        }
                    }
                    catch(LisaException e) {
                        sendError(this.asset, e, true, true);
                        newStatus = AssetStatus.ERROR;
                        close = true;
                    }
                }
                if (close) {
                    setStatus(AssetStatus.CLOSING);
                }
            }
            if (close) {
                try {
                    // Parameters are told of errors only on the idle path, since the error path
                    // has already sent them the error.
                    newStatus = close(false /* propagateErrorToParents */, newStatus != AssetStatus.ERROR, ProgressUtils.wrap(progress, 0.5, 1.0));
                }
                finally {
                    setStatus(newStatus);
                }
            }
            return close;
        }
        
        public boolean closeIfInvalid(@Nullable ProgressCallback progress) {
            // Time 0 never reaches a deadline, so only instances that are invalid or already
            // closed are closed.
            return closeIfIdle(0, progress);
        }

        /**
         * Closes even an instance in use; close then raises a still-active error after releasing
         * it, which is reported to parents and leaves the slot in ERROR.
         */
        public void forceClose(ProgressCallback progress) {
            synchronized(this) {
                waitForStableStatus();
                if (this.status == AssetStatus.CLOSED || this.status == AssetStatus.ERROR) {
                    return;
                }
                setStatus(AssetStatus.CLOSING);
            }
            AssetStatus newStatus = AssetStatus.ERROR;
            try {
                newStatus = close(true /* propagateErrorToParents */, false /* propagateErrorToParameters */, progress);
            }
            finally {
                setStatus(newStatus);
            }
        }

        /**
         * Pushes this slot on the thread-local stack while createInstance runs, so nested
         * check-outs register it as their parent; a null instance, a changed hash or any other
         * failure closes it again to release parameters already gathered.
         */
        private C open(AssetContext context, ProgressCallback progress) throws LisaException {
            boolean success = false;
            C instance = null;
            List<InstanceEntry<?>> openCloseStack = openCloseStackTl.get();
            openCloseStack.add(0, this);
            try {
                instance = this.asset.createInstance(context, ProgressUtils.wrap(progress, 0.2, 1.0));
                if (instance == null) {
                    throw new LisaException("Asset " + AssetUtils.getAssetName(this.asset) + " returned a null instance", null); //$NON-NLS-1$ //$NON-NLS-2$
                }

                checkAssetHashCode();

                success = true;
                return instance;
            }
            catch(LisaException e) {
                // Parameters hear of the failure before it is rethrown to the caller.
                sendError(this.asset, e, false, true);
                throw e;
            }
            finally {
                openCloseStack.remove(0);
                if (!success) {
                    // The instance field is still null here, so this close only cancels timers and
                    // checks in parameters opened during the failed create.
                    close(false /* propagateErrorToParents */, false /* propagateErrorToParameters */, ProgressUtils.wrapIndeterminate(progress));
                }
            }
        }

        private boolean handleError(AssetContext context, Asset<?> immediateSource, Asset<?> originalSource, boolean sourceIsParent, LisaException error, ProgressCallback progress) {
            // Without its own handler a slot keeps itself only when the error came from its
            // parent, and drops itself when the error came from one of its parameters.
            if (!(this.asset instanceof ErrorHandlingRuntimeAsset)) {
                return sourceIsParent;
            }
            C instance;
            synchronized(this) {
                instance = this.instance;
                // No live instance means nothing to keep.
                if (instance == null) {
                    return false;
                }
            }
            List<InstanceEntry<?>> openCloseStack = openCloseStackTl.get();
            // The slot is on the thread-local stack while its handler runs, so assets the handler
            // opens are linked to it.
            openCloseStack.add(0, this);
            try {
                boolean keepAsset = ((ErrorHandlingRuntimeAsset)this.asset).handleError(context, instance, immediateSource, originalSource, sourceIsParent, error, progress);
                try {
                    checkAssetHashCode();
                }
                catch(LisaException e) {
                    logger.warn(e.getMessage(), e);
                    // An asset changed by its handler is not kept, whatever the handler answered.
                    keepAsset = false;
                }
                return keepAsset;
            }
            finally {
                openCloseStack.remove(0);
            }
        }

        /**
         * Takes the instance and resets state under the monitor, closes the instance outside it,
         * and always checks in the parameters afterwards; returns CLOSED on success and ERROR
         * after any failure.
         */
        private AssetStatus close(boolean propagateErrorToParents, boolean propagateErrorToParameters, ProgressCallback progress) {
            AssetStatus newStatus = AssetStatus.ERROR;
            AssetContext context = null;
            
            LisaException stillActiveError = null;
            List<InstanceEntry<?>> openCloseStack = openCloseStackTl.get();
            openCloseStack.add(0, this);
            try {
                C i = null;
                synchronized(this) {
                    // Cancelling first keeps a pending timeout task from acting on a slot being
                    // closed.
                    cancelTimeout();
                    context = this.context;
                    if (this.instance == null) {
                        resetInstanceState();
                    }
                    else {
                        // The instance is still closed while in use, but the warning becomes an
                        // error thrown once the close is done.
                        if (this.activeCount > 0) {
                            stillActiveError = new LisaException(ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.InstanceEntry.str.1", AssetUtils.getAssetName(context, this.asset)), null); //$NON-NLS-1$
                            logger.warn(stillActiveError.getMessage(), stillActiveError);
                        }
                        i = this.instance;
                        resetInstanceState();
                    }
                }
                if (i != null) {
                    // The asset's close runs outside the monitor, with half of the progress range.
                    this.asset.closeInstance(context, i, ProgressUtils.wrap(progress, 0.0, 0.5));
                    checkAssetHashCode();
                }
                if (stillActiveError != null) {
                    throw stillActiveError;
                }
                newStatus = AssetStatus.CLOSED;
            }
            catch (Exception e) {
                // Non-LisaException failures are wrapped so listeners always get a LisaException.
                LisaException error = e instanceof LisaException ? (LisaException)e : new LisaException(e.getMessage(), e);
                sendError(this.asset, error, propagateErrorToParents, propagateErrorToParameters);
            }
            finally {
                try {
                    // Each parameter goes back through runtime.closeAsset, which finds its owning
                    // level; this slot is on top of the stack, so each check-in unlinks the
                    // parameter from it.
                    Map<Asset<?>, Object> parameters = getAndClearParameters();
                    if (!parameters.isEmpty()) {
                        // The second half of progress is split evenly, one counter step per
                        // parameter.
                        progress = ProgressUtils.wrapCounter(ProgressUtils.wrap(progress, 0.5, 1.0), parameters.size());
                        for (Map.Entry<Asset<?>, Object> parameterEntry : parameters.entrySet()) {
                            this.runtime.closeAsset(context, parameterEntry.getKey(), parameterEntry.getValue(), ProgressUtils.nextCounter(progress));
                        }
                    }
                }
                finally {
                    openCloseStack.remove(0);
                }
            }
            return newStatus;
        }

        /**
         * Times, parents and parameters are kept; only the live instance and its use counts are
         * cleared.
         */
        private synchronized void resetInstanceState() {
            this.instance = null;
            this.activeCount = 0;
            this.maxActiveCount = 0;
            this.idleTimeoutTime = 0L;
        }
        
        public synchronized void addParameter(InstanceEntry<?> instanceEntry, Object instance) {
            ParameterEntry entry = new ParameterEntry(instanceEntry, instance);
            // A second parameter of the same asset replaces the earlier map entry.
            this.parameters.put(entry.parameter.asset, entry);
        }
        
        @SuppressWarnings("unchecked")
        private synchronized boolean removeParameter(InstanceEntry<?> instanceEntry) {
            ParameterEntry parameterEntry = this.parameters.get(instanceEntry.asset);
            if (parameterEntry == null) {
                logger.warn("Tried to remove nonexistent parameter " + AssetUtils.getAssetName(instanceEntry.asset) + " from asset " + AssetUtils.getAssetName(this.asset)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                return false;
            }
            if (parameterEntry.parameter != instanceEntry) {
                return false;
            }
            this.parameters.remove(instanceEntry.asset);
            return true;
        }
        
        /**
         * Builds an asset-to-instance copy in parameter order; entries leave the stored map
         * through removeParameter as each parameter is checked in.
         */
        private synchronized Map<Asset<?>, Object> getAndClearParameters() {
            if (this.parameters.isEmpty()) {
                return Collections.<Asset<?>, Object>emptyMap();
            }
            Map<Asset<?>, Object> map = new LinkedHashMap<Asset<?>, Object>();
            for (ParameterEntry entry : this.parameters.values()) {
                map.put(entry.parameter.asset, entry.parameterInstance);
            }
            return map;
        }

        private synchronized List<InstanceEntry<?>> getParameters() {
            if (this.parameters.isEmpty()) {
                return Collections.<InstanceEntry<?>>emptyList();
            }
            ArrayList<InstanceEntry<?>> list = new ArrayList<InstanceEntry<?>>(this.parameters.size());
            for (ParameterEntry entry : this.parameters.values()) {
                list.add(entry.parameter);
            }
            return list;
        }
        
        /**
         * States are looked up through each parameter's own runtime, and parameters whose state
         * can no longer be found are skipped.
         */
        public void listChildren(AssetContext context, Listener listener) {
            List<ParameterEntry> parameterCopy;
            synchronized(this) {
                if (this.parameters.isEmpty()) {
                    return;
                }
                // Copied under the monitor so listeners run without holding it.
                parameterCopy = new ArrayList<ParameterEntry>(this.parameters.values());
            }
            for (ParameterEntry parameterEntry : parameterCopy) {
                AssetState state = parameterEntry.parameter.runtime.getAssetState(context, parameterEntry.parameter.asset, parameterEntry.parameter.getId());
                if (state != null) {
                    listener.assetStatusChanged(context, parameterEntry.parameter.runtime, parameterEntry.parameter.asset, state);
                }
            }
        }
        
        private synchronized void addParent(InstanceEntry<?> parent) {
            Integer count = this.parents.get(parent);
            // Counts how many check-outs this parent holds, so each removeParent undoes one of
            // them.
            count = (count == null ? 1 : (count + 1));
            this.parents.put(parent, count);
        }

        /**
         * The parent link disappears when its count falls from 1, and a parent never added finds
         * no count and changes nothing.
         */
        private synchronized void removeParent(InstanceEntry<?> parent) {
            Integer count = this.parents.get(parent);
            if (count != null && count > 1) {
                this.parents.put(parent, count - 1);
            }
            else {
                this.parents.remove(parent);
            }
        }

        public synchronized String toString() {
            AssetInfo info = this.asset.getInfo();
            if (info == null) {
                return this.status + ": " + this.asset.getType(); //$NON-NLS-1$
            }
            return this.status + ": " + info.getName() + " (" + info.getType() + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }

        public Asset<?> getAsset() {
            return this.asset;
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        public synchronized List<InstanceEntry<?>> getParents() {
            // Returns a copy so callers iterate without holding this monitor.
            return this.parents.isEmpty() ? Collections.<InstanceEntry<?>>emptyList() : new ArrayList(this.parents.keySet()); 
        }
        
        public void listParents(AssetContext context, Listener listener) {
            for (InstanceEntry parent : getParents()) {
                listener.assetStatusChanged(context, parent.runtime, parent.asset, parent.buildState());
            }
        }

        /**
         * Subtracts each parent's count from the active count; what remains is uses with no
         * recorded parent, such as top-level check-outs. Active 3 with one parent holding 2 prints
         * 1 unknown parent.
         */
        void toDebugString(StringBuilder buffer) {
            int activeCount;
            LinkedHashMap<InstanceEntry<?>, Integer> parents;
            List<ParameterEntry> parameterEntries;
            synchronized(this) {
                buffer.append("\t"); //$NON-NLS-1$
                appendDebugIdentityString(buffer);
                activeCount = this.activeCount;
                parents = new LinkedHashMap<InstanceEntry<?>, Integer>(this.parents);
                parameterEntries = new ArrayList<ParameterEntry>(this.parameters.values());
            }
            
            if (activeCount > 0) {
                buffer.append(", active count: ").append(activeCount); //$NON-NLS-1$
            }
            if (!parents.isEmpty()) {
                buffer.append("\n\t\tParents:"); //$NON-NLS-1$
                for (Map.Entry<InstanceEntry<?>, Integer> entry : parents.entrySet()) {
                    buffer.append("\n\t\t\t"); //$NON-NLS-1$
                    InstanceEntry<?> parent = entry.getKey();
                    parent.appendDebugIdentityString(buffer);
                    buffer.append(" (").append(entry.getValue()).append(")"); //$NON-NLS-1$ //$NON-NLS-2$
                    // The scope is shown only when it differs, compared by reference.
                    if (parent.getRuntimeScope() != getRuntimeScope()) {
                        buffer.append(" (").append(parent.getRuntimeScope()).append(")"); // show this if it has an interesting scope //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    activeCount -= entry.getValue();
                }
            }
            if (activeCount != 0) {
                buffer.append("\n\t\t").append(activeCount).append(" unknown parents"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (!parameterEntries.isEmpty()) {
                buffer.append("\n\t\tParameters:"); //$NON-NLS-1$
                for (ParameterEntry parameterEntry : parameterEntries) {
                    buffer.append("\n\t\t\t"); //$NON-NLS-1$
                    parameterEntry.appendDebugIdentityString(buffer);
                    if (parameterEntry.parameter.runtime != runtime) {
                        buffer.append(" (").append(parameterEntry.parameter.runtime.getRuntimeScope()).append(")"); // show this if it has an interesting scope //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            }
        }

        private synchronized void appendDebugIdentityString(StringBuilder buffer) {
            buffer.append(this.asset).append(" (").append(this.asset.getType()).append(") (").append(getId()).append(") (").append(status).append(")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
        }
    }

    /**
     * Keeps the instance object handed to the parent beside its slot, so the parent's close can
     * check it in after the slot has reset.
     */
    private static class ParameterEntry {
        private final InstanceEntry<?> parameter;
        private final Object parameterInstance;
        
        private ParameterEntry(InstanceEntry<?> parameter, Object parameterInstance) {
            this.parameter = parameter;
            this.parameterInstance = parameterInstance;
        }

        private void appendDebugIdentityString(StringBuilder buffer) {
            buffer.append(this.parameter.asset).append(" (").append(this.parameter.asset.getType()).append(") (").append(this.parameter.getId()).append(")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            // The status is looked up live through the runtime chain rather than read from the
            // slot.
            AssetState assetState = this.parameter.runtime.getAssetState(this.parameter.context, this.parameter.asset, this.parameter.getId());
            if (assetState != null) {
                buffer.append(" (").append(assetState.getStatus()).append(")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        }
    }
    
    /* --- Debug Support --- */
    
    public String toDebugString() {
        StringBuilder buffer = new StringBuilder();
        // Lists this runtime's scope, then each instance; parent runtimes are not included.
        buffer.append(this.scope);
        List<InstanceEntry<?>> entryList = getInstanceEntries();
        if (entryList.isEmpty()) {
            buffer.append("\n\tempty"); //$NON-NLS-1$
        }
        else {
            for (InstanceEntry<?> instanceEntry : entryList) {
                buffer.append("\n"); //$NON-NLS-1$
                instanceEntry.toDebugString(buffer);
            }
        }
        return buffer.toString();
    }
    
    // placeholder queued to waiting threads when an instance slot frees up
    private final InstanceEntry NULL_INSTANCE = new InstanceEntry(this);
    
    /**
     * SUCCESS returns the instance, CLOSED drops the slot from the pool, and REJECTED passes the
     * slot to the next waiter.
     */
    enum CheckOutResult { SUCCESS, CLOSED, REJECTED }
    
    /**
     * Snapshot built by InstanceEntry.buildState, which fills the fields right after construction.
     */
    private static class AssetStateImpl implements AssetState {
        private static final String EXTRA_PROP_FIRST_ACCESSED = ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.1"); //$NON-NLS-1$
        private static final String EXTRA_PROP_LAST_ACCESSED = ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.2"); //$NON-NLS-1$
        private static final String EXTRA_PROP_REFERENCE_COUNT = ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.3"); //$NON-NLS-1$
        private static final String EXTRA_PROP_IDLE_TIMEOUT = ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.4"); //$NON-NLS-1$
        private static final String EXTRA_PROP_CLOSED = ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.5"); //$NON-NLS-1$
        
        private final int id;
        private final AssetRuntime source;
        private final Asset<?> asset;
        private AssetStatus status;
        private int referenceCount;
        private long firstAccessed;
        private long lastAccessed;
        private long idleTimeout;
        private long closedTime;

        private AssetStateImpl(int id, AssetRuntime source, Asset<?> asset) {
            this.id = id;
            this.source = source;
            this.asset = asset;
        }

        public int getId() {
            return this.id;
        }

        public String toString() {
            return this.status.toString() + ": " + this.asset.getInfo().getName() + "(" + this.asset.getType() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
        }

        public Asset<?> getAsset() {
            return this.asset;
        }

        public AssetStatus getStatus() {
            return this.status;
        }

        public int getReferenceCount() {
            return this.referenceCount;
        }

        public long getFirstAccessed() {
            return this.firstAccessed;
        }

        public long getLastAccessed() {
            return this.lastAccessed;
        }

        public long getIdleTimeout() {
            return this.idleTimeout;
        }

        public AssetRuntime getSource() {
            return this.source;
        }

        /**
         * A value of 0 means unset, so only fields with a positive value are offered as extra
         * properties.
         */
        public Collection<String> getExtraPropertyNames() {
            List<String> list = new LinkedList<String>();
            if (this.firstAccessed > 0L) {
                list.add(EXTRA_PROP_FIRST_ACCESSED);
            }
            if (this.lastAccessed > 0L) {
                list.add(EXTRA_PROP_LAST_ACCESSED);
            }
            if (this.referenceCount > 0) {
                list.add(EXTRA_PROP_REFERENCE_COUNT);
            }
            if (this.idleTimeout > 0L) {
                list.add(EXTRA_PROP_IDLE_TIMEOUT);
            }
            if (this.closedTime > 0L) {
                list.add(EXTRA_PROP_CLOSED);
            }
            return list;
        }

        /**
         * Time values are shown relative to now; a name not listed here yields null.
         */
        public String getExtraPropertyValue(String name) {
            if (EXTRA_PROP_FIRST_ACCESSED.equals(name)) {
                return describeTime(this.firstAccessed);
            }
            if (EXTRA_PROP_LAST_ACCESSED.equals(name)) {
                return describeTime(this.lastAccessed);
            }
            if (EXTRA_PROP_REFERENCE_COUNT.equals(name)) {
                return Integer.toString(this.referenceCount);
            }
            if (EXTRA_PROP_IDLE_TIMEOUT.equals(name)) {
                return describeTime(this.idleTimeout);
            }
            if (EXTRA_PROP_CLOSED.equals(name)) {
                return describeTime(this.closedTime);
            }
            return null;
        }

        /**
         * Tooltips give the absolute Date rather than a relative description.
         */
        public String getExtraPropertyTooltip(String name) {
            if (EXTRA_PROP_FIRST_ACCESSED.equals(name)) {
                return ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.0", new Date(this.firstAccessed)); //$NON-NLS-1$
            }
            if (EXTRA_PROP_LAST_ACCESSED.equals(name)) {
                return ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.0", new Date(this.lastAccessed)); //$NON-NLS-1$
            }
            if (EXTRA_PROP_REFERENCE_COUNT.equals(name)) {
                return ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.6", this.referenceCount); //$NON-NLS-1$
            }
            if (EXTRA_PROP_IDLE_TIMEOUT.equals(name)) {
                return ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.0", new Date(this.idleTimeout)); //$NON-NLS-1$
            }
            if (EXTRA_PROP_CLOSED.equals(name)) {
                return ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.AssetStateImpl.str.0", new Date(this.closedTime)); //$NON-NLS-1$
            }
            return null;
        }
    }

    /**
     * A time in the past gives a negative interval and so uses the ago wording.
     */
    private static String describeTime(long time) {
        return describeInterval(time - System.currentTimeMillis());
    }
    
    /**
     * Largest unit first, so the first unit with a non-zero count is chosen.
     */
    private static final TimeUnit[] timeUnitOrder = {TimeUnit.DAYS, TimeUnit.HOURS, TimeUnit.MINUTES, TimeUnit.SECONDS };
    
    /**
     * Picks the largest unit with a non-zero count; days are used even above 100. Example: -90000
     * ms gives 1 minute, singular, ago; 150000 ms gives 2 minutes ahead; 500 ms leaves every unit
     * at 0 and ends on seconds with 0.
     */
    private static String describeInterval(long interval) {
        // An interval of exactly 0 counts as in the past.
        boolean ago = (interval <= 0L);
        long absInterval = Math.abs(interval);
        long describeAbsInterval;
        TimeUnit describeTimeUnit = TimeUnit.SECONDS;
        // Pick a time unit that is long enough to be interesting, and such that the description
        // is less than 100 units.
        describeAbsInterval = 0;
        int count = timeUnitOrder.length;
        for (int i = 0; i < count; ++i) {
            describeTimeUnit = timeUnitOrder[i];
            describeAbsInterval = describeTimeUnit.convert(absInterval, TimeUnit.MILLISECONDS);
            // i == 0 lets days be chosen at any size, since there is no larger unit to fall back
            // to.
            if (describeAbsInterval > 0 && (describeAbsInterval < 100 || i == 0)) {
                break;
            }
        }
        switch(describeTimeUnit) {
        case SECONDS:
            return ago
                ? (describeAbsInterval == 1 ? ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.s.2") : ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.2", describeAbsInterval)) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                : (describeAbsInterval == 1 ? ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.s.6") : ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.6", describeAbsInterval)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        case MINUTES:
            return ago
                ? (describeAbsInterval == 1 ? ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.s.3") : ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.3", describeAbsInterval)) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                : (describeAbsInterval == 1 ? ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.s.7") : ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.7", describeAbsInterval)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        case HOURS:
            return ago
                ? (describeAbsInterval == 1 ? ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.s.4") : ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.4", describeAbsInterval)) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                : (describeAbsInterval == 1 ? ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.s.8") : ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.8", describeAbsInterval)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        case DAYS:
            return ago
                ? (describeAbsInterval == 1 ? ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.s.5") : ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.5", describeAbsInterval)) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                : (describeAbsInterval == 1 ? ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.s.9") : ModuleAsset.resources.get("autogen.asset.LocalAssetRuntime.str.9", describeAbsInterval)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        }
        return null; // shouldn't happen
    }
}
