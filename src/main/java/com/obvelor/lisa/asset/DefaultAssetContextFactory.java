package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.operation.OperationClassRegistry;
import com.obvelor.lisa.asset.payload.PayloadClassRegistry;
import com.obvelor.lisa.asset.ui.EditorContext;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DefaultAssetContextFactory holds a cache of all of the asset databases keyed by their directory, and a cache of runtime contexts
 * keyed by a test exec for model & step scope, and by a unique identifier for staged scope.
 */
public class DefaultAssetContextFactory implements AssetContextFactory {
    /**
     * The logger is declared before the singleton instance, so it is initialized when the
     * constructor and field initializers run.
     */
    private static final Log logger = LogFactory.getLog(DefaultAssetContextFactory.class);

    /** hidden state variable used to store asset state */
    final static String ASSET_MANAGED_STATE_KEY = "lisa.hidden.assetstate";

    /** Directory --> Lads context map */
    private final Map<Path, AssetContextImpl> assetDirToContext = new HashMap<Path, AssetContextImpl>();

    /** staging unique id --> staged runtime context entry */
    private final Map<String, StagedAssetContextEntry> stagedUniqueIdToContextEntry = new HashMap<String, StagedAssetContextEntry>();

    /** root registries */
    private final AssetClassRegistryImpl rootAssetClassRegistry = createRootAssetClassRegistry();
    private final PayloadClassRegistryImpl rootPayloadClassRegistry = createRootPayloadClassRegistry();
    /**
     * Field order matters. The registries and runtimePolicy must be initialized before
     * rootAssetRuntime, and all of them before rootAssetContext, which reads them.
     */
    private final OperationClassRegistryImpl rootOperationClassRegistry = createRootOperationClassRegistry();

    /** policy flags for the assets' runtime */
    private RuntimePolicy runtimePolicy = new DefaultRuntimePolicy();

    /** the root (global) asset runtime */
    private final LocalAssetRuntime rootAssetRuntime = createRootAssetRuntime();

    /** The root LISA asset context ==> only contains root registries */
    private final AssetContextImpl rootAssetContext = createRootAssetContext();

    /** global asset listener */
    private AssetRuntimeState.Listener globalRuntimeListener;

    /** this asset context factory (singleton) */
    private static final AssetContextFactory instance = new DefaultAssetContextFactory();

    /** Return the single catalog of assets */
    public static AssetContextFactory getInstance() {
        return instance;
    }

    public static void setExperimentalEnabled(boolean enabled) {
        AbstractTypeModelClassRegistry.setExperimentalEnabled(enabled);
    }

    /** {@inheritDoc} **/
    @Override
    public AssetContext createIsolatedRuntimeAssetContext(AssetContext parent) {
        return createIsolatedRuntimeAssetContextImpl(parent);
    }

    /** {@inheritDoc} **/
    @Override
    public AssetContext getRuntimeStepScopeAssetContext(TestExec ts) {
        AssetManagedState state = getAssetManagedState(ts);
        return state.getStepContext(ts);
    }

    /** {@inheritDoc} **/
    @Override
    public AssetContext getRuntimeModelScopeAssetContext(TestExec ts) {
        AssetManagedState state = getAssetManagedState(ts);
        return state.getModelContext();
    }

    /** {@inheritDoc} **/
    @Override
    public void closeRuntimeStepScopeAssetContext(TestExec ts) {
        AssetManagedState state = getAssetManagedState(ts);
        state.closeStepContext(ts);
    }

    @Override
    public AssetRuntimeManager getAssetRuntimeManager(TestExec ts) {
        return getAssetManagedState(ts);
    }

    /** {@inheritDoc} **/
    @Override
    public AssetRuntimeState getAssetRuntimeState(TestExec ts) {
        return getAssetManagedState(ts);
    }

    /**
     * Return a base asset context for loading nodes without config support, version control support and assets, retaining the base
     * LISA registries that are bootstrapped into the application.
     **/
    @Override
    public AssetContext getRootAssetContext() {
        return rootAssetContext;
    }

    /** {@inheritDoc} **/
    @Override
    public AssetContext createDiscoveryAssetContext() {
        return createDiscoveryAssetContext(null);
    }

    /** {@inheritDoc} **/
    @Override
    public AssetContext createDiscoveryAssetContext(AssetContext parent) {
        // A null parent means the root context, so discovery uses only the root registries.
        if (parent == null) {
            parent = getRootAssetContext();
        }
        AssetClassRegistry assetClassRegistry = parent.getAssetClassRegistry();
        PayloadClassRegistry payloadClassRegistry = parent.getPayloadClassRegistry();
        OperationClassRegistry operationClassRegistry = parent.getOperationClassRegistry();

        return new AssetContextImpl(
            new DiscoveryAssetDatabaseImpl(), //
            assetClassRegistry, payloadClassRegistry, operationClassRegistry,//
            parent.getAssetRuntime(),//
            new PrefixRegistryImpl(PortableAsset.class, "asset", true),//
            new PrefixRegistryImpl(PortableOperation.class, "operation", false));
    }

    /** {@inheritDoc} **/
    @Override
    public AssetContext addEditorContext(AssetContext parent, EditorContext editorContext) {
        // Only the editor context is set. The null arguments are left for AssetContextImpl to
        // supply from the parent.
        return new AssetContextImpl(parent, null, null, null, null, null, null, null, editorContext);
    }

    /**
     * Create an asset context around a directory asset database, chained to the parent's directory database if it has one.
     * Non-staged directories are watched and synced.
     * 
     * @param dir
     *            directory to create asset database around
     */
    private AssetContextImpl createDirectoryAssetContext(Path dir, AssetContextImpl parent, boolean isStaged) {
        DirectoryAssetDatabaseImpl assetDatabase = new DirectoryAssetDatabaseImpl(dir,
            parent != null && parent.getAssetDatabase() instanceof DirectoryAssetDatabaseImpl
                ? (DirectoryAssetDatabaseImpl) parent.getAssetDatabase()
                : null);

        if (!isStaged) {
            // Watching starts before sync, so a file changed during sync still raises an event.
            startWatching(dir, assetDatabase);

            // startWatching before sync to avoid gap.
            assetDatabase.setAssetContextFactory(this);
            assetDatabase.sync(); // the db needs a handle on us so sync will hook us.
        }

        return new AssetContextImpl(assetDatabase, //
            rootAssetClassRegistry, rootPayloadClassRegistry, rootOperationClassRegistry, rootAssetRuntime);
    }

    // //////////////////////////////////////////////////////////////////////
    // Runtime management
    // //////////////////////////////////////////////////////////////////////
    /** Create a runtime context for a step under the model context */
    /** package */AssetContextImpl createRuntimeStepAssetContext(TestExec ts, AssetContext parent) {
        return createRuntimeStepAssetContext(ts, parent, getStepScopeName(ts));
    }

    /**
     * Create a runtime context for a step under the model context, with the given name
     */
    /** package */AssetContextImpl createRuntimeStepAssetContext(TestExec ts, AssetContext parent, String name) {
        AssetRuntime parentRuntime = parent.getAssetRuntime();
        // The parent runtime is chained only when it is a LocalAssetRuntime; otherwise the step
        // runtime has no parent.
        LocalAssetRuntime runtime = new LocalAssetRuntime(parentRuntime instanceof LocalAssetRuntime ? ((LocalAssetRuntime) parentRuntime) : null, RuntimeScope.STEP,
            runtimePolicy, name);
        addGlobalListener(runtime);
        return new AssetContextImpl(parent.getAssetDatabase(), parent.getAssetClassRegistry(), parent.getPayloadClassRegistry(), parent.getOperationClassRegistry(), runtime);
    }

    /** Add a global listener if there is one */
    private void addGlobalListener(LocalAssetRuntime runtime) {
        // The field is read once into a local, so the check and the add use the same value even if
        // the field changes concurrently.
        AssetRuntimeState.Listener localGlobalRuntimeListener = globalRuntimeListener;
        if (localGlobalRuntimeListener != null)
            runtime.addListener(null, localGlobalRuntimeListener);
    }

    /**
     * Create a runtime context for a model associated with a TestExec, under the staged context
     */
    private AssetContextImpl createRuntimeTestExecAssetContext(TestExec ts) {
        // The model runtime is a child of the staged runtime, and obtaining it adds a staged
        // reference.
        AssetContextImpl parent = openRuntimeStagedScopeAssetContext(ts, true);
        AssetRuntime parentRuntime = parent.getAssetRuntime();
        LocalAssetRuntime runtime = new LocalAssetRuntime(parentRuntime instanceof LocalAssetRuntime ? ((LocalAssetRuntime) parentRuntime) : null, RuntimeScope.MODEL,
            runtimePolicy, getTestExecScopeName(ts));
        addGlobalListener(runtime);
        return new AssetContextImpl(parent.getAssetDatabase(), parent.getAssetClassRegistry(), parent.getPayloadClassRegistry(), parent.getOperationClassRegistry(), runtime);
    }

    /** Create a runtime context for a thing associated with 'staged' configs */
    private AssetContextImpl createRuntimeStagedAssetContext(TestExec ts) {
        // The staged runtime is a child of the runtime of the active external config's directory
        // context, or of the root when there is none.
        AssetContextImpl parent = getActiveConfigAssetContext(ts);
        AssetRuntime parentRuntime = parent.getAssetRuntime();
        LocalAssetRuntime runtime = new LocalAssetRuntime(parentRuntime instanceof LocalAssetRuntime ? ((LocalAssetRuntime) parentRuntime) : null, RuntimeScope.STAGED,
            runtimePolicy, getStagedScopeName(ts));
        addGlobalListener(runtime);
        return new AssetContextImpl(parent.getAssetDatabase(), parent.getAssetClassRegistry(), parent.getPayloadClassRegistry(), parent.getOperationClassRegistry(), runtime);
    }

    /** Compute a staged name from the test exec */
    private static String getStagedScopeName(TestExec testExec) {
        TestCase tc = testExec.getTestCase();
        if (tc != null) {
            String name = tc.getName();
            if (name != null)
                return name;
        }
        // When there is no test case or name, the scope's own name is used instead.
        return RuntimeScope.STAGED.toString();
    }

    /** Compute a model scope name from the test exec */
    private static String getTestExecScopeName(TestExec testExec) {
        String name = getStagedScopeName(testExec);
        int instance = testExec.getInstance();
        // For example, test "T" with instance 2 gives "T#2".
        return name + "#" + instance;
    }

    /** Compute a step scope name from the test exec */
    private static String getStepScopeName(TestExec testExec) {
        String name = getTestExecScopeName(testExec);
        String currentNodeName = testExec.getCurrentNodeName();
        if (currentNodeName != null)
            return name + ": " + currentNodeName;
        return name;
    }

    /** Create an isolated runtime context with no parent runtime */
    private AssetContextImpl createIsolatedRuntimeAssetContextImpl(AssetContext parent) {
        // This runtime has no parent runtime, so it is not part of the staged, model or step
        // chain.
        LocalAssetRuntime runtime = new LocalAssetRuntime(null, RuntimeScope.STAGED, runtimePolicy, ModuleAsset.resources.get("autogen.asset.DefaultAssetContextFactory.str.0"));
        addGlobalListener(runtime);
        return new AssetContextImpl(parent.getAssetDatabase(), parent.getAssetClassRegistry(), parent.getPayloadClassRegistry(), parent.getOperationClassRegistry(), runtime);
    }

    /**
     * Compute a new root asset context shell.
     * */
    private AssetContextImpl createRootAssetContext() {
        return new AssetContextImpl(new NoopAssetDatabaseImpl(),//
            rootAssetClassRegistry, rootPayloadClassRegistry, rootOperationClassRegistry, rootAssetRuntime);
    }

    // //////////////////////////////////////////////////////////////////////
    // Model runtime management
    // //////////////////////////////////////////////////////////////////////
    /** Return the 'hidden' state associated with this TestExec. If not in state, create */
    private AssetManagedState getAssetManagedState(TestExec ts) {
        // Locking on the TestExec makes the check and the creation atomic, so concurrent callers
        // for the same exec get a single AssetManagedState.
        synchronized (ts) {
            AssetManagedState ret = (AssetManagedState) ts.getStateValue(ASSET_MANAGED_STATE_KEY);
            if (ret == null) {
                // make the staged runtime: (only exists for this testcase)
                AssetContextImpl staged = openRuntimeStagedScopeAssetContext(ts, false);

                // now make the model runtime: (only exists for this model)
                ret = new AssetManagedState(this, staged, null);
                // The state must be stored before the model context is built.
                // createRuntimeTestExecAssetContext calls openRuntimeStagedScopeAssetContext,
                // which, when there is no staging id, reads this key to reuse the staged context
                // made above. Without the state in place, a second, separate staged context would
                // be created.
                ts.setStateValue(ASSET_MANAGED_STATE_KEY, ret, false);
                // When there is a staging id, the first lookup above passes false and this one
                // passes true. Each model therefore adds exactly one reference to the shared
                // staged entry.
                AssetContextImpl testExec = createRuntimeTestExecAssetContext(ts);
                ret.setModelContext(testExec);
            }
            return ret;
        }
    }

    /**
     * Used by forks to create runtime state that is built on the original model runtime
     */
    @Override
    public AssetRuntimeManager forkChildRuntimeManager(TestExec baseTestExec, TestExec childTestExec) {
        AssetManagedState base = getAssetManagedState(baseTestExec);
        AssetManagedState child = new AssetManagedState(base.getAssetContextFactory(), base.getStagedContext(), null);
        AssetManagedState toClose = null;

        // get registered on child before release to avoid gap
        synchronized (childTestExec) {
            toClose = (AssetManagedState) childTestExec.getStateValue(ASSET_MANAGED_STATE_KEY);
            childTestExec.setStateValue(ASSET_MANAGED_STATE_KEY, child, false);
            AssetContextImpl modelContext = createRuntimeTestExecAssetContext(childTestExec);
            child.setModelContext(modelContext);
            // do this within sync for the child so no reader yet
            base.addChildModelRuntimeManager(child);
        }

        // remove old, after new in place
        if (toClose != null && toClose != base)
            toClose.destroy(childTestExec);
            
        return child;
    }

    /** Close the 'hidden' state associated with this TestExec */
    @Override
    public void destroyAssetContextState(TestExec ts) {
        AssetManagedState state;
        // The key is cleared under the lock, so a later getAssetManagedState builds fresh state.
        // The old state is destroyed outside the lock to avoid holding the exec lock while
        // closing.
        synchronized (ts) {
            state = (AssetManagedState) ts.getStateValue(ASSET_MANAGED_STATE_KEY);
            ts.setStateValue(ASSET_MANAGED_STATE_KEY, null, false);
        }

        if (state != null)
            state.destroy(ts);
    }

    /** Return the managed context for a staged model context */
    private AssetContextImpl openRuntimeStagedScopeAssetContext(TestExec ts, boolean incrementReferenceCount) {
        String id = ts.getStagingUniqueId();
        // Without a staging id, staged contexts are neither shared nor reference counted. The
        // context is reused from the exec's state if present, otherwise made new each call.
        if (id == null) {
            AssetManagedState state = (AssetManagedState) ts.getStateValue(ASSET_MANAGED_STATE_KEY);
            if (state != null)
                return (AssetContextImpl) state.getStagedContext();

            return createRuntimeStagedAssetContext(ts);
        }

        // Contexts sharing a staging id share one staged entry. It is created on first lookup with
        // a count of 0, and only model creation increments it.
        synchronized (stagedUniqueIdToContextEntry) {
            StagedAssetContextEntry entry = stagedUniqueIdToContextEntry.get(id);
            if (entry == null) {
                entry = new StagedAssetContextEntry(createRuntimeStagedAssetContext(ts));
                stagedUniqueIdToContextEntry.put(id, entry);
            }
            if (incrementReferenceCount)
                entry.incrementReferenceCount(); // for model
            return entry.getContext();
        }
    }

    /** Close a staged context */
    /* package */void closeRuntimeStagedAssetContext(TestExec ts, AssetContext context, ProgressCallback progressCallback) {
        String id = ts.getStagingUniqueId();
        AssetContext toClose = null;
        // Without a staging id, the given context is closed directly.
        if (id == null)
            toClose = context;
        else {
            synchronized (stagedUniqueIdToContextEntry) {
                StagedAssetContextEntry entry = stagedUniqueIdToContextEntry.get(id);
                if (entry == null)
                    return;
                // A context that is not the one registered under this id is ignored. The shared
                // context is closed only when its last reference is released, and the entry is
                // removed first so no new user can obtain it.
                if (entry.getContext() == context) {
                    if (entry.decrementReferenceCount()) {
                        stagedUniqueIdToContextEntry.remove(id);
                        toClose = context;
                    }
                }
            }
        }
        if (toClose != null)
            toClose.getAssetRuntime().closeAll(toClose, progressCallback);
    }

    /** Return the currently open staged contexts */
    /* package */Map<String, AssetContext> getOpenRuntimeStagedAssetContexts() {
        synchronized (stagedUniqueIdToContextEntry) {
            Map<String, AssetContext> ret = new HashMap<String, AssetContext>();
            for (Map.Entry<String, StagedAssetContextEntry> entry : stagedUniqueIdToContextEntry.entrySet())
                ret.put(entry.getKey(), entry.getValue().getContext());
            return ret;
        }
    }

    /** Close the global (top-most) runtime assets */
    @Override
    public void closeGlobalRuntimeAssetContexts(ProgressCallback progressCallback) {
        rootAssetContext.getAssetRuntime().closeAll(rootAssetContext, progressCallback);
    }

    /**
     * Close assets at LISA shutdown... Here we should:
     * <ol>
     * <li>close the global runtimes
     * <li>stop event watching (all directory assets).
     * </ol>
     */
    @Override
    public void closeAll(ProgressCallback progressCallback) {
        // Global runtimes are closed before watching stops.
        closeGlobalRuntimeAssetContexts(progressCallback);

        // req LISA shutdown, all listeners for assets can be removed
        Map<Path, AssetContextImpl> toClose;
        // The map is copied and cleared under the lock, and listeners are removed outside it. A
        // later directory lookup then creates a new context.
        synchronized (assetDirToContext) {
            toClose = new HashMap<Path, AssetContextImpl>(assetDirToContext);
            assetDirToContext.clear();
        }
        for (Map.Entry<Path, AssetContextImpl> e : toClose.entrySet())
            ((DirectoryAssetDatabaseImpl) e.getValue().getAssetDatabase()).removeAllListeners();

        closeWatchService();
    }

    /**
     * Set the RuntimePolicy for the asset runtimes
     */
    public void setRuntimePolicy(RuntimePolicy runtimePolicy) {
        // Only the root runtime is updated. Runtimes created earlier keep the policy they were
        // built with.
        this.runtimePolicy = runtimePolicy;
        rootAssetRuntime.setPolicy(runtimePolicy);
    }

    /**
     * Set the global runtime listener.
     */
    public void setGlobalRuntimeListener(AssetRuntimeState.Listener listener) {
        // The listener is swapped only on the root runtime. Runtimes created earlier keep the
        // listener they were given, and only runtimes created afterwards get the new one.
        AssetRuntimeState.Listener localGlobalRuntimeListener = globalRuntimeListener;
        if (localGlobalRuntimeListener != null)
            rootAssetRuntime.removeListener(null, localGlobalRuntimeListener);
        this.globalRuntimeListener = listener;
        if (listener != null)
            rootAssetRuntime.addListener(null, listener);
    }

    // //////////////////////////////////////////////////////////////////////
    // Directory Detection
    // //////////////////////////////////////////////////////////////////////
    /**
     * Set this to false to disable the watcher service.
     */
    void setWatcherServiceEnabled(boolean assetEventDetectorEnabled) {
        DefaultAssetContextFactory.this.watcherServiceEnabled = assetEventDetectorEnabled;
        logger.warn("Watcher service enabled set to: " + assetEventDetectorEnabled);
    }

    /**
     * Give an array of directories from parent to child, return the context composed from their asset databases
     */
    AssetContext getDirectoryAssetContext(String... directoryHeirarchyRootFirst) {
        /* start with global, make new for each project */
        AssetContextImpl context = rootAssetContext;
        // Each directory is chained under the previous context, starting from the root context.
        for (String dir : directoryHeirarchyRootFirst)
            context = getAssetContextForDirectory(context, FileSystems.getDefault().getPath(dir));
        return context;
    }

    /**
     * Given a list of configs in configListRootToLeaf, compose the asset context for external configs - those are configs that have
     * an asset directory
     */
    @Override
    public AssetContext getConfigAssetContext(Configuration... configListRootToLeaf) {
        AssetContextImpl context = rootAssetContext;
        for (Configuration c : configListRootToLeaf) {
            // Only external configs contribute a directory layer. Each one chains onto the context
            // built so far, root first.
            if (c.isExternal()) {
                String configLocation = c.getLocation();
                if (logger.isTraceEnabled())
                    logger.trace("Creating asset directory for config location: " + configLocation);
                context = getAssetContextForConfig(FileSystems.getDefault().getPath(configLocation), context);
            }
        }
        return context;
    }

    /**
     * Compose the asset context for the external configurations active in the TestExec, rooted to leaf. A config location outside
     * the current test's project path is assumed to be in the project's Configs directory.
     */
    private AssetContextImpl getActiveConfigAssetContext(TestExec ts) {
        List<Configuration> configListRootToLeaf = AssetUtils.getConfigListRootToLeaf(ts);
        AssetContextImpl context = rootAssetContext;
        for (Configuration c : configListRootToLeaf) {
            if (c.isExternal()) {
                String configLocation = c.getLocation();
                
                // With no current node or test, the location is used unchanged.
                if (ts.getCurrentNode() != null && ts.getCurrentNode().getTest() != null) {
                    String projectPath = ts.getCurrentNode().getTest().getProjectPath();
                
                    // A config outside the project path is relocated by file name into the
                    // project's Configs directory. For example, with project /p, a config at
                    // /old/dev.config becomes /p/Configs/dev.config when the separator is /.
                    if (projectPath != null && projectPath.length() > 0 && !configLocation.startsWith(projectPath)) {
                        int index;                        
                        // A location starting with / is split on /, anything else on a backslash.
                        // If no separator is found the index is -1, and the whole string is used
                        // as the name.
                        if (configLocation.startsWith("/")) {
                            index = configLocation.lastIndexOf("/");
                        } else {
                            index = configLocation.lastIndexOf("\\");                            
                        }
                        
                        String configName = configLocation.substring(index + 1);
                        
                        String calculatedLocation = projectPath + File.separator + "Configs" + File.separator + configName;
                        
                        if (logger.isTraceEnabled()) {
                            logger.trace("Project Path " + projectPath + " does not match stated config location " + configLocation + ", assuming this config location: " + calculatedLocation);
                        }
                        
                        configLocation = calculatedLocation;
                    }
                }
                
                context = getAssetContextForConfig(FileSystems.getDefault().getPath(configLocation), context);
            }
        }
        return context;
    }

    /** Return the context for an external config */
    private AssetContextImpl getAssetContextForConfig(Path configPath, AssetContextImpl parent) {
        // find asset dir for config and get context for that
        Path dir = AssetUtils.getAssetDirForConfig(configPath);
        return getAssetContextForDirectory(parent, dir);
    }

    /** Return the context for an external directory (config or service) */
    private AssetContextImpl getAssetContextForDirectory(AssetContextImpl parent, Path dir) {
        boolean isStaged = isStagedDirectory(dir);

        // staged directories are neither cached nor watched
        if (isStaged)
            return createDirectoryAssetContext(dir, parent, true);

        // The cache is keyed by directory only. The parent is used only when the context is first
        // created, and later callers with a different parent get the existing chain.
        synchronized (assetDirToContext) {
            AssetContextImpl context = assetDirToContext.get(dir);
            if (context == null) {
                context = createDirectoryAssetContext(dir, parent, false);
                assetDirToContext.put(dir, context);
            }
            return context;
        }
    }

    /** True if any directory below the root of the absolute path is named "lads" */
    private static boolean isStagedDirectory(Path dir) {
        // Index 0 is skipped, so only names below the first path element count. For example,
        // /a/lads/b has names a, lads, b and matches at index 1, while /lads/b does not match.
        dir = dir.toAbsolutePath();
        int len = dir.getNameCount();
        for (int i = len - 1; i > 0; i--)
            if ("lads".equals(dir.getName(i).toString()))
                return true;
        return false;
    }

    // //////////////////////////////////////////////////////////////////////
    // Directory Observation / Events
    // //////////////////////////////////////////////////////////////////////

    /** watch keys mapped to the databases they notify of file events */
    private final Map<WatchKey, DirectoryAssetDatabaseImpl> watchKeyToDb = new HashMap<WatchKey, DirectoryAssetDatabaseImpl>();
    private boolean watcherServiceEnabled = true;

    private WatchService watchService;
    private Thread fileWatcherThread;

    /**
     * If we need it, create it, or return null if WatchService is not supported or unavailable
     */
    private WatchService getWatchService() {
        synchronized (watchKeyToDb) {
            if (watchService == null) {
                try {
                    // On failure the field stays null and null is returned, so the next call tries
                    // again.
                    watchService = FileSystems.getDefault().newWatchService();
                } catch (IOException ex) {
                    logger.warn("File watcher service is not available: " + ex.getMessage(), ex);
                    watchService = null;
                    return null;
                }
                
                fileWatcherThread = new Thread(new Runnable() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void run() {
                        // wait for key to be signaled
                        WatchKey key;
                        while (true) {
                            try {
                                // take blocks until a key is signaled. Closing the service ends
                                // this loop through ClosedWatchServiceException, and interrupting
                                // it ends the loop through InterruptedException.
                                key = watchService.take();
                            } catch (ClosedWatchServiceException ex) {
                                logger.debug("File watcher service was closed.");
                                return;
                            } catch (InterruptedException x) {
                                logger.debug("File watcher service was interrupted.");
                                return;
                            }

                            DirectoryAssetDatabaseImpl db;
                            // The map is read under the shared lock, but the database is notified
                            // outside it, so slow handlers do not block registration.
                            synchronized (watchKeyToDb) {
                                db = watchKeyToDb.get(key);
                            }
                            // A key with no database is cancelled so it stops delivering events.
                            if (db == null) {
                                logger.warn("Received event for directory that's not being watched");
                                key.cancel();
                            } else {
                                for (WatchEvent<?> event: key.pollEvents()) {
                                    // The filename is the
                                    // context of the event.
                                    WatchEvent<Path> ev = (WatchEvent<Path>)event;
                                    Path filename = ev.context();
                                    WatchEvent.Kind<Path> kind = ev.kind();
                                    
                                    // Only create, modify and delete events reach the database.
                                    // Other kinds, such as overflow, are dropped.
                                    if(StandardWatchEventKinds.ENTRY_CREATE == kind ||
                                        StandardWatchEventKinds.ENTRY_MODIFY == kind ||
                                        StandardWatchEventKinds.ENTRY_DELETE == kind) {

                                        // A failure in one file's handler is logged and does not
                                        // stop the thread or later events.
                                        try {
                                            // The event context is relative, so it is resolved
                                            // against the watched directory.
                                            db.fileChanged(((Path)key.watchable() ).resolve(filename));
                                        } catch (Exception ex) {
                                            logger.error("Error in file watcher thread: " + ex.getMessage(), ex);
                                        }
                                    }
                                } 
                            }
                            
                            // IMPORTANT: The key must be reset after processed
                            boolean valid = key.reset();
                            // An invalid key means the directory can no longer be watched, so its
                            // database's listeners and mapping are dropped.
                            if (!valid) {
                                key.cancel();
                                if(db != null) {
                                    db.removeAllListeners();
                                    synchronized (watchKeyToDb) {
                                        watchKeyToDb.remove(key);
                                    }                                       
                                }                                    
                            }
                        }
                    }
                });
                
                fileWatcherThread.setName("file watcher thread");
                // As a daemon, the watcher thread does not keep the JVM alive.
                fileWatcherThread.setDaemon(true);
                fileWatcherThread.start();
            }
            
            return watchService;
        }
    }

    /**
     * If our client is closing then we should close
     */
    private void closeWatchService() {
        synchronized (watchKeyToDb) {
            
            if (watchService != null) {
                
                try {
                    // Closing the service wakes the watcher thread out of take.
                    watchService.close();
                    
                } catch (IOException e) {
                    logger.warn("Error closing file watcher service: " + e.getMessage(), e);
                }
                
                watchService = null;
                fileWatcherThread.interrupt();
                fileWatcherThread = null;
                
                // All keys belong to the closed service, so the mapping is cleared. A later
                // startWatching creates a new service and thread.
                watchKeyToDb.clear();
            } 
        }
    }

    /**
     * Start watching a directory - expects to be synchronized so safe to check for watch and update it
     */
    synchronized void startWatching(Path directory, DirectoryAssetDatabaseImpl db) {
        // When watching is disabled, directories are still synced; only change events are lost.
        if (!watcherServiceEnabled) {
            logger.warn("Watcher service is disabled, not watching " + directory);
            return;
        } else {
            logger.info("Watcher service is enabled, watching " + directory);
        }

        synchronized (watchKeyToDb) {
            WatchService watcherService = getWatchService();

            if (watcherService == null) {
                return;
            }

            try {
                // The directory is created if absent, because registering a missing directory
                // fails.
                Files.createDirectories(directory);
                // This registers with the field, which holds the same service returned above
                // because both are read under the watchKeyToDb lock.
                WatchKey watchKey = directory.register(watchService,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE,
                    StandardWatchEventKinds.ENTRY_MODIFY);
                watchKeyToDb.put(watchKey, db);

            } catch (Exception ex) {
                logger.warn("Unable to watch " + directory + ": " + ex.getMessage(), ex);
            }
        }
    }

    // //////////////////////////////////////////////////////////////////////
    // bootstrap
    // //////////////////////////////////////////////////////////////////////
    /**
     * Root registries and runtime that form the base context for everything, independent of nodes or services.
     */
    private PayloadClassRegistryImpl createRootPayloadClassRegistry() {
        return new PayloadClassRegistryImpl();
    }

    private OperationClassRegistryImpl createRootOperationClassRegistry() {
        return new OperationClassRegistryImpl();
    }

    private AssetClassRegistryImpl createRootAssetClassRegistry() {
        return new AssetClassRegistryImpl();
    }

    private LocalAssetRuntime createRootAssetRuntime() {
        return new LocalAssetRuntime(null, RuntimeScope.GLOBAL, runtimePolicy, ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.3")) {
            @Override
            public String getName() {
                try {
                    String id = getProcessID();
                    return ModuleAsset.resources.get("asset.runtime.global.name", Environment.getAppName(), id);
                } catch (Exception ex) {
                    return super.getName();
                }
            }

            private String getProcessID() {
                ServiceName ourPrimaryName = NetConstants.getOurPrimaryName();
                // The primary service name is preferred, then host:port when the port is positive,
                // then a fixed resource string.
                if (ourPrimaryName != null)
                    if (ourPrimaryName.getName() != null)
                        return ourPrimaryName.getName();
                String ourHostName = NetConstants.getOurHostName();
                int ourPort = NetConstants.getOurPort();
                if (ourHostName != null && ourPort > 0)
                    return ourHostName + ":" + ourPort;
                return ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.3");
            }
        };
    }

    DefaultAssetContextFactory() {
    }

    ///////////////////////////////////////////////////////////////////////////////
    //
    //
    // PRIVATE CLASSES
    //
    //
    ///////////////////////////////////////////////////////////////////////////////
    private class StagedAssetContextEntry {
        private final AssetContextImpl context;
        private int referenceCount;

        private StagedAssetContextEntry(AssetContextImpl context) {
            this.context = context;
            this.referenceCount = 0;
        }

        public AssetContextImpl getContext() {
            return context;
        }

        public void incrementReferenceCount() {
            referenceCount++;
        }

        public boolean decrementReferenceCount() {
            // The count is clamped at 0, so an extra decrement still reports release rather than
            // going negative.
            if (--referenceCount <= 0) {
                referenceCount = 0;
                return true;
            }
            return false;
        }
    }

    private static class ActiveConfigEntry {
        private final String name;
        private final List<Configuration> configsRootFirst;

        private ActiveConfigEntry(List<Configuration> configsRootFirst) {
            // The name is the location of the leaf, that is the last config, and is null for an
            // empty list.
            this.name = configsRootFirst.isEmpty() ? null : configsRootFirst.get(configsRootFirst.size() - 1).getLocation();
            this.configsRootFirst = configsRootFirst;
        }

        public String getName() {
            return name;
        }

        public List<Configuration> getConfigsRootFirst() {
            return configsRootFirst;
        }

        public TestExec createTestExec() {
            TestExec testExec = TestExec.makeSimpleTestExec();
            for (Configuration config : configsRootFirst) {
                try {
                    // Later configs are applied after earlier ones, so leaf values override root
                    // values. A config that fails to load is logged and skipped.
                    testExec.setStateValues(config.getProps(null), false);
                } catch (TestDefException ex) {
                    logger.warn("Unable to load launch state from config " + config.getName() + ": " + ex.getMessage(), ex);
                }
            }
            return testExec;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;

            ActiveConfigEntry that = (ActiveConfigEntry) o;

            // Equality and the hash use only the name, so two entries with the same leaf location
            // are equal even when their config lists differ.
            if (name != null ? !name.equals(that.name) : that.name != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            return name != null ? name.hashCode() : 0;
        }
    }

}
