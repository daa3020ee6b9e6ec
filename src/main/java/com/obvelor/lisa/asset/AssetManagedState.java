package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The 'hidden' asset state kept in a TestExec: the staged and model runtime contexts of the
 * execution, the step contexts opened under the model context, and the threads running operations
 * against them.  The {@link AssetRuntimeState} listeners are registered with every runtime of the
 * execution (staged, model and steps), since runtimes don't pass their events on to their parents.
 */
class AssetManagedState implements AssetRuntimeManager, AssetRuntimeState {

    private static final Log logger = LogFactory.getLog(AssetManagedState.class);

    private final DefaultAssetContextFactory factory;
    private final AssetContext stagedContext;
    private AssetContext modelContext;

    /** step contexts by execution; an execution has at most one open step context */
    private final Map<TestExec, StepEntry> stepContexts = new IdentityHashMap<TestExec, StepEntry>();

    /** the managers of forked executions built on our model runtime */
    private final List<AssetManagedState> childManagers = new ArrayList<AssetManagedState>();

    /** threads running operations in this scope */
    private final Set<Thread> operationThreads = new LinkedHashSet<Thread>();

    /** the state listeners, registered with every runtime of this execution */
    private final List<ListenerEntry> listeners = new ArrayList<ListenerEntry>();

    /**
     * Guarded by the operationThreads monitor, not by this. addOperationThread and destroy agree
     * through it: a thread is either refused, or registered early enough to be interrupted.
     */
    private boolean destroyed;

    /**
     * Either context may be null; every use below checks for it.
     */
    AssetManagedState(DefaultAssetContextFactory factory, AssetContext stagedContext, AssetContext modelContext) {
        this.factory = factory;
        this.stagedContext = stagedContext;
        this.modelContext = modelContext;
    }

    DefaultAssetContextFactory getAssetContextFactory() {
        return factory;
    }

    /**
     * Step contexts already open stay under the model context they were created with; only step
     * contexts opened later use this one.
     */
    synchronized void setModelContext(AssetContext modelContext) {
        this.modelContext = modelContext;
    }

    public synchronized AssetContext getModelContext() {
        return modelContext;
    }

    public AssetContext getStagedContext() {
        return stagedContext;
    }

    /**
     * Children are searched by listAssets and getAssetState; destroy forgets them without
     * destroying them.
     */
    synchronized void addChildModelRuntimeManager(AssetManagedState child) {
        childManagers.add(child);
    }

    // //////////////////////////////////////////////////////////////////////
    // AssetRuntimeManager
    // //////////////////////////////////////////////////////////////////////

    /**
     * Returns the open step context of the execution, or opens one under the model context.  A
     * paused step context is resumed.
     */
    public AssetContext getStepContext(TestExec exec) {
        // Lookup, creation and listener registration share one lock, so two calls for the same
        // execution never open two step contexts.
        synchronized (this) {
            StepEntry entry = stepContexts.get(exec);
            if (entry == null) {
                entry = new StepEntry(factory.createRuntimeStepAssetContext(exec, getModelContext()));
                stepContexts.put(exec, entry);
                // A new step runtime needs every stored listener, since its events don't reach the
                // model runtime.
                for (ListenerEntry listener : listeners) {
                    listener.addTo(entry.context.getAssetRuntime());
                }
            }
            // Asking for the step context resumes it, even when it was paused.
            entry.paused = false;
            return entry.context;
        }
    }

    /**
     * Does nothing without an open step context; the next getStepContext opens a fresh one.
     */
    public void closeStepContext(TestExec exec) {
        StepEntry entry;
        synchronized (this) {
            entry = stepContexts.remove(exec);
        }
        // closed outside the lock, closing may wait on the instances
        if (entry != null) {
            entry.context.getAssetRuntime().closeAll(entry.context, null);
        }
    }

    /**
     * Only marks the entry; the context stays open and keeps its listeners.
     */
    public void pauseStepContext(TestExec exec) {
        synchronized (this) {
            StepEntry entry = stepContexts.get(exec);
            if (entry == null) {
                logger.warn("No step context to pause for " + exec);
                return;
            }
            entry.paused = true;
        }
    }

    /**
     * When prop is given, the context counts as paused only while the execution still holds a
     * value under that state key (the paused work).
     */
    public boolean isStepContextPaused(TestExec exec, String prop) {
        synchronized (this) {
            StepEntry entry = stepContexts.get(exec);
            if (entry == null) {
                logger.warn("No step context for " + exec);
                return false;
            }
            if (!entry.paused) {
                return false;
            }
        }
        // The state value is read outside the lock, so the context may have been closed or resumed
        // meanwhile.
        return prop == null || exec.getStateValue(prop) != null;
    }

    /**
     * A standalone context has a runtime of its own, not chained to the step or model runtimes.
     */
    public AssetContext getStandaloneContext(TestExec original) {
        // Not kept in stepContexts, given no listeners and not closed by destroy; the caller
        // closes it through closeStandaloneContext.
        return factory.createIsolatedRuntimeAssetContext(getModelContext());
    }

    public void closeStandaloneContext(TestExec original, AssetContext context) {
        if (context != null) {
            context.getAssetRuntime().closeAll(context, null);
        }
    }

    public void addOperationThread(Thread thread) throws LisaException {
        synchronized (operationThreads) {
            if (destroyed) {
                throw new LisaException("The asset runtime of this execution has been closed", null);
            }
            operationThreads.add(thread);
        }
    }

    /**
     * Wakes threads waiting on the set for a thread to leave it.
     */
    public void removeOperationThread(Thread thread) {
        synchronized (operationThreads) {
            operationThreads.remove(thread);
            operationThreads.notifyAll();
        }
    }

    /**
     * Close everything of this execution: threads still running operations are interrupted, then
     * the step contexts, the model runtime and (its reference to) the staged runtime are closed.
     */
    void destroy(TestExec ts) {
        List<Thread> running;
        synchronized (operationThreads) {
            destroyed = true;
            running = new ArrayList<Thread>(operationThreads);
        }
        for (Thread thread : running) {
            // A destroy run from an operation thread must not interrupt itself. Threads are
            // interrupted but not waited for.
            if (thread != Thread.currentThread()) {
                thread.interrupt();
            }
        }

        List<StepEntry> steps;
        AssetContext model;
        // Snapshot and clear under the lock; the closing below runs outside it, since closing may
        // wait on the instances.
        synchronized (this) {
            steps = new ArrayList<StepEntry>(stepContexts.values());
            stepContexts.clear();
            childManagers.clear();
            model = modelContext;
        }
        List<ListenerEntry> registered;
        synchronized (this) {
            registered = new ArrayList<ListenerEntry>(listeners);
            listeners.clear();
        }
        // The step and model runtimes keep their listeners, so these still hear the closing below;
        // only the staged runtime has them removed first.
        if (stagedContext != null) {
            // the staged runtime may be shared with other executions and outlive this one
            for (ListenerEntry listener : registered) {
                listener.removeFrom(stagedContext.getAssetRuntime());
            }
        }
        // Closed in order: steps, then the model, then the staged reference, since the steps were
        // opened under the model context.
        for (StepEntry entry : steps) {
            entry.context.getAssetRuntime().closeAll(entry.context, null);
        }
        if (model != null) {
            model.getAssetRuntime().closeAll(model, null);
        }
        if (stagedContext != null) {
            // The staged runtime is handed back to the factory rather than closed with closeAll.
            factory.closeRuntimeStagedAssetContext(ts, stagedContext, null);
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // AssetRuntimeState
    // //////////////////////////////////////////////////////////////////////

    private AssetRuntime getModelRuntime() {
        AssetContext context = getModelContext();
        return context == null ? null : context.getAssetRuntime();
    }

    /**
     * @return the staged runtime, the model runtime and the runtimes of the open step contexts
     */
    private synchronized List<AssetRuntime> getRuntimes() {
        // Returns a copy, so callers can call into the runtimes without holding this lock. The
        // order staged, model, steps decides which runtime answers first in getAssetState.
        List<AssetRuntime> runtimes = new ArrayList<AssetRuntime>();
        if (stagedContext != null) {
            runtimes.add(stagedContext.getAssetRuntime());
        }
        if (modelContext != null) {
            runtimes.add(modelContext.getAssetRuntime());
        }
        for (StepEntry entry : stepContexts.values()) {
            runtimes.add(entry.context.getAssetRuntime());
        }
        return runtimes;
    }

    private synchronized List<AssetManagedState> getChildManagers() {
        return new ArrayList<AssetManagedState>(childManagers);
    }

    public String getName() {
        AssetRuntime runtime = getModelRuntime();
        return runtime == null ? null : runtime.getName();
    }

    public void addListener(AssetContext context, Listener listener) {
        addListener(context, listener, null);
    }

    /**
     * The listener is registered with every runtime of this execution, including the step
     * runtimes opened later.
     */
    public void addListener(AssetContext context, Listener listener, Asset<?> filter) {
        // Stored first so a step runtime opened during the loop below also gets it; registration
        // with the runtimes runs outside the lock.
        ListenerEntry entry = new ListenerEntry(context, listener, filter);
        synchronized (this) {
            listeners.add(entry);
        }
        for (AssetRuntime runtime : getRuntimes()) {
            entry.addTo(runtime);
        }
    }

    public void removeListener(AssetContext context, Listener listener) {
        removeListener(context, listener, null);
    }

    public void removeListener(AssetContext context, Listener listener, Asset<?> filter) {
        // Matches a stored entry with the same context and listener instances and an equal filter.
        // Only one stored copy is removed, and removal from the runtimes is tried even if none was
        // stored.
        ListenerEntry entry = new ListenerEntry(context, listener, filter);
        synchronized (this) {
            listeners.remove(entry);
        }
        for (AssetRuntime runtime : getRuntimes()) {
            entry.removeFrom(runtime);
        }
    }

    /** Lists the assets of every runtime of this execution, then those of the forked executions. */
    public void listAssets(AssetContext context, Listener listener) {
        // Children recurse, so forks of forks are listed too.
        for (AssetRuntime runtime : getRuntimes()) {
            runtime.listAssets(context, listener);
        }
        for (AssetManagedState child : getChildManagers()) {
            child.listAssets(context, listener);
        }
    }

    /** The step runtimes hand the question to their parents. */
    public void listParentAssets(AssetContext context, Asset<?> filter, int current, Listener listener) {
        // Without a model context the listener hears nothing.
        AssetRuntime runtime = getModelRuntime();
        if (runtime != null) {
            runtime.listParentAssets(context, filter, current, listener);
        }
    }

    public void listChildAssets(AssetContext context, Asset<?> filter, int current, Listener listener) {
        AssetRuntime runtime = getModelRuntime();
        if (runtime != null) {
            runtime.listChildAssets(context, filter, current, listener);
        }
    }

    /**
     * The first non-null state wins: staged, model, then step runtimes, then the forked executions
     * depth first. Null when none knows the id.
     */
    public AssetState getAssetState(AssetContext context, Asset<?> asset, int id) {
        for (AssetRuntime runtime : getRuntimes()) {
            AssetState state = runtime.getAssetState(context, asset, id);
            if (state != null) {
                return state;
            }
        }
        for (AssetManagedState child : getChildManagers()) {
            AssetState state = child.getAssetState(context, asset, id);
            if (state != null) {
                return state;
            }
        }
        return null;
    }

    /**
     * A listener registration, kept to register it with runtimes opened later.
     */
    private static final class ListenerEntry {
        private final AssetContext context;
        private final Listener listener;
        private final Asset<?> filter;

        private ListenerEntry(AssetContext context, Listener listener, Asset<?> filter) {
            this.context = context;
            this.listener = listener;
            this.filter = filter;
        }

        /**
         * A null filter picks the two-argument overload; removeFrom makes the same choice so
         * removal matches registration.
         */
        private void addTo(AssetRuntime runtime) {
            if (filter == null) {
                runtime.addListener(context, listener);
            } else {
                runtime.addListener(context, listener, filter);
            }
        }

        private void removeFrom(AssetRuntime runtime) {
            if (filter == null) {
                runtime.removeListener(context, listener);
            } else {
                runtime.removeListener(context, listener, filter);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ListenerEntry)) {
                return false;
            }
            ListenerEntry that = (ListenerEntry) o;
            return context == that.context && listener == that.listener
                    && (filter == null ? that.filter == null : filter.equals(that.filter));
        }

        @Override
        public int hashCode() {
            // Uses only the listener's identity, which equal entries always share, so this agrees
            // with equals.
            return System.identityHashCode(listener);
        }
    }

    private static class StepEntry {
        private final AssetContext context;
        /**
         * Read and written only under the lock of the enclosing state.
         */
        private boolean paused;

        private StepEntry(AssetContext context) {
            this.context = context;
        }
    }
}
