package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.ui.EditorContext;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.TestExec;

import javax.annotation.Nullable;

/**
 * Provides access to asset contexts and asset runtime managers.
 */
public interface AssetContextFactory {
    /**
     * @return the root <code>AssetContext</code>.
     */
    AssetContext getRootAssetContext();

    /**
     * Creates a new isolated runtime AssetContext based on the given context.
     *
     * @param base the context to base the new one on
     */
    AssetContext createIsolatedRuntimeAssetContext(AssetContext base);

    /**
     * Gets the AssetRuntimeManager for the given TestExec.
     *
     * @param exec the TestExec
     */
    AssetRuntimeManager getAssetRuntimeManager(TestExec exec);

    /**
     * Builds the runtime manager for a child exec based on its parent exec.
     */
    AssetRuntimeManager forkChildRuntimeManager(TestExec parentExec, TestExec childExec);

    /**
     * Retrieve an AssetContext usable in runtime mode for a given TestExec.
     *
     * @param exec
     */
    @Deprecated
    AssetContext getRuntimeStepScopeAssetContext(TestExec exec);

    /**
     * Closes the runtime step scope asset context of the given TestExec.
     *
     * @param exec
     */
    @Deprecated
    void closeRuntimeStepScopeAssetContext(TestExec exec);

    /**
     * Returns the asset runtime state held for the given exec.
     */
    AssetRuntimeState getAssetRuntimeState(TestExec exec);

    /**
     * Retrieve an AssetContext usable in model mode.
     *
     * @param exec
     * @see AssetContextFactory#closeGlobalRuntimeAssetContexts(ProgressCallback)
     */
    @Deprecated
    AssetContext getRuntimeModelScopeAssetContext(TestExec exec);

    /**
     * Get an AssetContext for accessing configuration assets.
     *
     * @param configs
     */
    AssetContext getConfigAssetContext(Configuration... configs);

    /**
     * Closes the global runtime asset contexts; the progress callback may be null.
     */
    void closeGlobalRuntimeAssetContexts(@Nullable ProgressCallback pc);

    /**
     * Destroys the asset context state held for the given TestExec.
     *
     * @param exec
     */
    void destroyAssetContextState(TestExec exec);

    /**
     * Closes every context this factory holds; the progress callback may be null.
     */
    void closeAll(@Nullable ProgressCallback pc);

    AssetContext createDiscoveryAssetContext();

    /**
     * Builds a discovery context based on the given one rather than on the root.
     */
    AssetContext createDiscoveryAssetContext(AssetContext base);

    /**
     * Returns an asset context that has the given editor context set.
     *
     * @param base          the asset context to base it on
     * @param editorContext the editor context
     */
    AssetContext addEditorContext(AssetContext base, EditorContext editorContext);
}
