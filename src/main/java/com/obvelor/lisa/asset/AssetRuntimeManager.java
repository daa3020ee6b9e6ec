package com.obvelor.lisa.asset;

import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

/**
 * Interface that states what operations can be expected from an asset manager.
 */
public interface AssetRuntimeManager
{

    /**
     * Get the step-level <code>AssetContext</code> for the given execution.
     *
     * @param exec <code>TestExec</code> representing the current step execution
     *
     * @return A <code>AssetContext</code> instance scoped to the current step
     */
    AssetContext getStepContext(TestExec exec);

    /**
     * Close the current step-level <code>AssetContext</code>.
     *
     * @param exec <code>TestExec</code> representing the current step execution
     */
    void closeStepContext(TestExec exec);

    /**
     * Temporarily pause the current step-level <code>AssetContext</code>.  A paused step context is used when a
     * potentially long-running operation is expected but the {@link AssetContext} need not be kept around.  The
     * important substantiated behavior is that the idle timeout of all assets is effectively frozen, but the assets
     * are otherwise left open and running for use between steps.<p/>
     *
     * To resume a paused step context, call {@link #getStepContext(com.obvelor.lisa.test.TestExec)}.
     *
     * @param exec <code>TestExec</code> representing the current step execution
     */
    void pauseStepContext(TestExec exec);

    /**
     * Check to see if the given <code>TestExec</code> has a step-level <code>AssetContext</code> and if
     * it is paused.  If a context exists and is not paused, <code>false</code> is returned (the context is active); if
     * a context exists and is paused, <code>true</code> is returned; if no context exists, <code>false</code> is
     * returned and this is considered an error.
     *
     * @param exec The {@link TestExec} to check
     * @param prop Selects which information to collect, or <code>null</code>
     *
     * @return See description above
     */
    boolean isStepContextPaused(TestExec exec, String prop);

    /**
     * Get or create a <code>AssetContext</code> to be used to execute an <i>independent</i> or <i>standalone</i>
     * operation, standalone in the sense that the work itself should not be part of a transaction.  The
     * returned context should be closed using {@link #closeStandaloneContext(com.obvelor.lisa.test.TestExec,
     * com.obvelor.lisa.asset.AssetContext)} when the work is finished.
     *
     * @param original The original <code>TestExec</code> this work is spawning from, or <code>null</code>; may be used
     *                 to obtain additional properties such as the execution's user and character encoding
     *
     * @return A new <code>AssetContext</code> or existing full-life-cycle recording context
     *
     * @see #closeStandaloneContext(com.obvelor.lisa.test.TestExec, AssetContext)
     */
    AssetContext getStandaloneContext(TestExec original);

    /**
     * <p>
     * Close a standalone context.
     * </p>
     *
     * @param original The original <code>TestExec</code> this work spawned from
     * @param context The <code>AssetContext</code> created via getStandaloneContext()
     *
     * @see #getStandaloneContext(com.obvelor.lisa.test.TestExec)
     */
    void closeStandaloneContext(TestExec original, AssetContext context);

    /**
     * <p>
     * Get the <code>AssetContext</code> that is to be used for <i>executing</i> model, staged model, or other
     * operations which should generally be isolated from actual <i>executed</i> steps.
     * <p/>
     * Generally, this context should be used to obtain resources which will actually run against the model or staged
     * modeling environment, or for which inheriting resources from running steps is inappropriate.  Such context
     * <i>can</i> interfere with one another, and all resources for the context need to be closed when the asset is
     * closed, for this reason the context should never be cached.
     * </p>
     *
     * @return An <code>AssetContext</code> to use for spawning operations against the model
     */
    AssetContext getModelContext();

    /**
     * <p>
     * Get the <code>AssetContext</code> that is to be used for <i>executing</i> model, staged model, or other
     * TMS operations which should generally be isolated from actual <i>executed</i> steps.  Differs from
     * {@link #getModelContext()} in that assets from this context may be re-used if there is a match.<p/>
     *
     * Generally, this context should be used to obtain resources which will actually run against the model or staged
     * modeling environment, or for which inheriting resources from running steps is inappropriate.  Such context
     * <i>can</i> interfere with one another, and all resources for the context need to be closed when the asset is
     * closed, for this reason the context should never be cached.
     * </p>
     *
     * @return An <code>AssetContext</code> to use for spawning operations against the staged model data
     */
    AssetContext getStagedContext();

    /**
     * Add a thread to notify when the entire runtime set is done with work.<p/> A thread should be added before each
     * unit of work so when the idle count goes to 0, each thread can be notified that the ops in that scope have
     * finished.<p/> Since threads can opt out of assets when creating the fresh <code>AssetContext</code>, the
     * per-thread idle ops can be tracked that way.
     *
     * @param thread A thread that should be blocked on (and not participating in the waiting set)
     *
     * @throws LisaException if the manager has been closed
     * @see #removeOperationThread(Thread)
     */
    void addOperationThread(Thread thread) throws LisaException;

    /**
     * Remove the given thread from sync stopping
     *
     * @param thread A thread that should no longer wait for
     */
    void removeOperationThread(Thread thread);


}
