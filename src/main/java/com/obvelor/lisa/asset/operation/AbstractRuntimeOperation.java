package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.asset.spec.SpecOperation;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import javax.annotation.Nullable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AbstractRuntimeOperation. Noteworthy pieces of this abstract class are:
 * <ol>
 *     <li>setQuiet()</li>
 *     <li>copyTo()</li>
 *     <li>evaluate()</li>
 *     <li>doPreEvaluate(), doLinkEvaluate(), doPostEvaluate()</li>
 * </ol><p>
 * When an {@link OperationStep} is executed, the normal life cycle is as follows (see
 * {@link AbstractOperationStep#execute(com.obvelor.lisa.test.TestExec, com.obvelor.lisa.asset.ProgressCallback) }:
 * <ol>
 *     <li>The step's configured <code>Operation</code> object is cloned prior to execution. This should be a deep clone 
 *         of the original object in the test definition.</li>
 *     <li>The cloned <code>Operation</code> object is evaluated with the values specified
 *         in the test definition. This is typically done via a call to the operation's
 *         {@link #evaluate(com.obvelor.lisa.asset.AssetContext, com.obvelor.lisa.test.TestExec, com.obvelor.lisa.asset.ProgressCallback) }
 *         method.</li>
 *     <li>The evaluated <code>Operation</code> object is then executed via a call to its
 *         {@link #execute(com.obvelor.lisa.asset.AssetContext, com.obvelor.lisa.test.TestExec, com.obvelor.lisa.asset.ProgressCallback) }
 *         method.</li>
 * </ol>
 *
 * @param <M> operation method
 */
public abstract class AbstractRuntimeOperation<M> extends AbstractSpecOperation<M> implements RuntimeOperation<M> {

    /**
     * Logger shared by all runtime operations.
     */
    private static final Log logger = LogFactory.getLog(AbstractRuntimeOperation.class);

    /**
     * The shared template has its default field value set to NONE once; each instance clones its
     * metadata at line 321.
     */
    private static final SpecPayload<RuntimeScope> SPEC_RUNTIME_SCOPE = RuntimeScope.SPEC.cloneMetaData();
    static {
        SPEC_RUNTIME_SCOPE.setDefaultFieldValue(new FieldValueSpecImpl<RuntimeScope>(ModuleAsset.resources.get("asset.ui.AssetSelector.none", new String[0]),
                ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.10", new String[0]), RuntimeScope.NONE));
    }

    /**
     * Each operation gets its own metadata copy, so setRuntimeScope on one instance never affects
     * another.
     */
    protected final SpecPayload<RuntimeScope> runtimeScope = SPEC_RUNTIME_SCOPE.cloneMetaData();

    /**
     * Execute requires both flags to be true; copyTo sets the first and evaluate sets the second.
     */
    private boolean hasBeenCloned = false;
    private boolean hasBeenEvaluated = false;

    /**
     * Transient, so quiet mode is a per-run setting and is not kept with the operation's state.
     */
    private transient boolean quiet;

    /**
     * Nesting depth of evaluate calls on the current thread. Only the outermost
     * operation (depth 0) defaults a runtime scope of NONE to STEP.
     */
    private static final ThreadLocal<Integer> evaluationDepth = new ThreadLocal<Integer>() {
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };

    /**
     * Do execute.
     *
     * @param context
     *            asset context
     * @param testExec
     *            test exec
     * @param progress
     *            progress callback
     * @return return type
     * @throws LisaException
     *             on exception
     */
    protected abstract M doExecute(AssetContext context, @Nullable TestExec testExec, @Nullable ProgressCallback progress) throws LisaException;

    public boolean isQuiet() {
        return quiet;
    }

    /**
     * Set quiet mode.
     *
     * @param quiet
     *            quiet mode
     */
    @Override
    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
        // Quiet mode is passed down to nested operations held in SpecOperation parameters.
        for (SpecParameter<?, ?> specParameter : getSpecParameters()) {
            if (specParameter instanceof SpecOperation) {
                Operation<?> operation = ((SpecOperation) specParameter).getOperation();
                if (operation instanceof RuntimeOperation) {
                    ((RuntimeOperation) operation).setQuiet(quiet);
                }
            }
        }
    }

    /**
     * Copy parameters into TO.
     *
     * @param copy to
     * @return copy
     */
    protected final AbstractRuntimeOperation<M> copyTo(AbstractRuntimeOperation<M> copy) {
        super.copyTo(copy);
        // Only copies made through copyTo count as cloned; a definition instance that was not
        // cloned is rejected by execute.
        copy.hasBeenCloned = true;
        return copy;
    }
    
    @Override
    public final void evaluate(AssetContext context, TestExec testExec, @Nullable ProgressCallback progress) throws LisaException {
        // track nested evaluations on this thread
        int depth = evaluationDepth.get();
        // The depth is restored in the finally block, so an exception inside a nested evaluate
        // cannot leave the counter raised for later evaluations on this thread.
        evaluationDepth.set(depth+1);
        try {
            doPreEvaluate(context, testExec, ProgressUtils.wrap(progress, 0.0, 0.25));
            // The base pass evaluates every spec parameter, including nested operations, which run
            // at depth 1 or more.
            super.evaluate(context, testExec, ProgressUtils.wrap(progress, 0.25, 0.5));
            doLinkEvaluate(context, testExec, ProgressUtils.wrap(progress, 0.5, 0.75));
            if (progress != null) progress.setStatus("Adjusting Runtime Scopes");
            // Only the outermost operation turns a NONE scope into STEP; nested operations keep
            // NONE, and adjustRuntimeScopes then handles them.
            if (depth == 0 && getRuntimeScope() == RuntimeScope.NONE) {
                setRuntimeScope(RuntimeScope.STEP);
            }
            AssetUtils.adjustRuntimeScopes(context, this);
            doPostEvaluate(context, testExec, ProgressUtils.wrap(progress, 0.75, 1.0));
            // The flag is set only when every phase completes, so a failed evaluate leaves the
            // operation unexecutable.
            hasBeenEvaluated = true;
        } finally {
            evaluationDepth.set(depth);
        }
    }

    protected boolean hasBeenCloned() {
        return hasBeenCloned;
    }

    protected boolean hasBeenEvaluated() {
        return hasBeenEvaluated;
    }

    protected void doPreEvaluate(AssetContext context, TestExec testExec, @Nullable ProgressCallback progress) throws LisaException {
        // method for override
    }

    protected void doLinkEvaluate(AssetContext context, TestExec testExec, @Nullable ProgressCallback progress) throws LisaException {
        // method for override
    }

    protected void doPostEvaluate(AssetContext context, TestExec testExec, @Nullable ProgressCallback progress) throws LisaException {
        // method for override
    }

    @Override
    public RuntimeScope getRuntimeScope() {
        return runtimeScope.getValueInstance();
    }

    @Override
    public void setRuntimeScope(RuntimeScope scope) {
        runtimeScope.setValueInstance(scope);
    }

    @Override
    public final M execute(AssetContext context, @Nullable TestExec testExec, @Nullable ProgressCallback progress) throws LisaException {
        // This guard enforces the life cycle: the operation must be cloned with copyTo and then
        // evaluated before it can execute.
        if (!hasBeenCloned || !hasBeenEvaluated) {
            throw new IllegalStateException("This operation must be cloned and evaluated before it can be executed");
        }
        return doExecute(context, testExec, progress);
    }

}
