package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.ProgressUtils;
import com.obvelor.lisa.asset.ui.AssetListPanel;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.InterruptedLisaException;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.List;

import javax.annotation.Nullable;

import org.w3c.dom.Element;

/**
 * Abstract operation step.
 *
 * @param <O> Operation
 */
public abstract class AbstractOperationStep<O extends RuntimeOperation<?>> extends TestNode implements StepWithErrorHandler, OperationStep<O> {

    /**
     * Constant for onExNode constant.
     */
    @NonNls
    private static final String ONEXCEPTION_NODE = "onExNode";

    /**
     * Constant for PROP_PAUSEDOPERATION_PREFIX constant.
     */
    @NonNls
    private static final String PROP_PAUSEDOPERATION_PREFIX = "lisa.hidden.";

    /**
     * Constant for PROP_PAUSEDOPERATION_SUFFIX constant.
     */
    @NonNls
    private static final String PROP_PAUSEDOPERATION_SUFFIX = ".pausedInfo";

    /**
     * Default error route when the definition has no onExNode element; raiseNodeFailedEvent
     * receives this value whenever execution throws.
     */
    private String onError = "abort";

    /**
     * Method for override.
     *
     * @param context
     *            asset context
     * @param testExec
     *            test exec
     * @param operation
     *            operation
     * @param progress
     *            progress callback
     * @throws LisaException
     *             on exception
     */
    protected void preEvaluateOperation(AssetContext context, TestExec testExec, O operation, @Nullable ProgressCallback progress) throws LisaException {
        // no-op
    }

    /**
     * Method for override.
     *
     * @param context
     *            asset context
     * @param stepExec
     *            step exec
     * @param operation
     *            operation
     * @param response
     *            response
     * @param progress
     *            progress callback
     * @throws LisaException
     *             on exception
     */
    protected void handleResponse(AssetContext context, TestExec stepExec, O operation, Object response, @Nullable ProgressCallback progress) throws LisaException {
        // no-op
    }

    /**
     * Return a list of resources for the asset.
     *
     * @return the resources
     */
    protected List<Asset<?>> getResourceAssets() {
        // Returning null means the step has no resources, and getVSResourceName then returns null
        // without building a test exec.
        return null;
    }

    @Override
    public String getOnError() {
        return onError;
    }

    @Override
    public void setOnError(String onError) {

        this.onError = onError;
    }

    @Override
    public void initialize(TestCase test, Element element) throws TestDefException {
        // A missing onExNode element keeps the current onError value, so an absent tag never
        // clears a route that was already set.
        String onErrorNode = XMLUtils.findChildGetItsText(element, ONEXCEPTION_NODE);
        if (onErrorNode != null) {
            setOnError(onErrorNode);
        }

        // XML is read against the root asset context, not a step context, because no test exec
        // exists at definition time.
        AssetContext context = DefaultAssetContextFactory.getInstance().getRootAssetContext();
        try {
            getOperation().readFromXml(context, element);
        } catch (LisaException e) {
            // LisaException is rewrapped so callers see a definition error, and the original stays
            // as the cause.
            throw new TestDefException(e.getMessage(), e);
        }
    }

    @Override
    public void writeSubXML(PrintWriter pw) {
        // The tag is skipped only when onError was set to null; the field's default "abort" is
        // always written.
        if (getOnError() != null) {
            XMLUtils.streamTagAndChild(pw, ONEXCEPTION_NODE, getOnError());
        }
        AssetContext context = DefaultAssetContextFactory.getInstance().getRootAssetContext();
        getOperation().writeToXml(context, pw);
    }

    @Override
    public void execute(TestExec testExec) throws TestRunException {
        execute(testExec, ProgressUtils.getProgressCallback(testExec));
    }

    /**
     * Gets paused operation property key.
     * This is stored as a variable in the test exec.
     * @param testExec Test execution information.
     * @return String for the variable name.
     */
    protected String getPausedOperationProp(TestExec testExec) {
        // The key is built from the current node name, so each node in one test exec has its own
        // paused-operation slot.
        return PROP_PAUSEDOPERATION_PREFIX + testExec.getCurrentNodeName() + PROP_PAUSEDOPERATION_SUFFIX;
    }

    /**
     * Execute step with exec.
     *
     * @param testExec
     *            test exec
     * @param progress
     *            progress callback
     * @throws TestRunException
     *             on errors
     */
    public void execute(TestExec testExec, ProgressCallback progress) throws TestRunException {
        boolean paused = false;
        // The key is computed once, before the try block, so the same key is used both to read the
        // paused operation and to store it again.
        String pausedOperationProp = getPausedOperationProp(testExec);
        try {
            // The thread is registered before any work so that a stop request can reach it; the
            // finally block always unregisters it, even on an early return.
            DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(testExec)
                    .addOperationThread(Thread.currentThread());
            AssetContext context = DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(testExec).getStepContext(testExec);

            Object response;
            // A stored operation means this node paused on an earlier pass; it is resumed instead
            // of being cloned and evaluated again.
            O operation = (O) testExec.getStateValue(pausedOperationProp);
            if (operation != null) {
                // The state is removed before resume, so the slot is cleared even if resume
                // throws; it is stored again only if the operation pauses once more.
                testExec.removeState(pausedOperationProp);
                response = ((PausableRuntimeOperation) operation).resume(context, testExec, progress);
            } else {
                operation = getOperation().getValue();
                // With no configured operation, the step ends quietly, but the finally block still
                // closes the step context.
                if (operation == null) {
                    return;
                }
                
                // The operation is deep-cloned so that evaluation and execution never change the
                // test definition's instance; execute also rejects an operation that was not
                // cloned.
                operation = (O) operation.deepClone();

                // Progress is split into bands: 0 to 0.1 for the pre-evaluate hook, 0.1 to 0.3 for
                // evaluate, and 0.3 to 1.0 for execute.
                preEvaluateOperation(context, testExec, operation, ProgressUtils.wrap(progress, 0.0, 0.1));

                // resolve field variables and dynamic field values in the spec operation parameters
                operation.evaluate(context, testExec, ProgressUtils.wrap(progress, 0.1, 0.3));
    
                // Quiet is set after evaluate and before execute, and setQuiet passes it down to
                // nested operations.
                operation.setQuiet(isQuiet());
                // execute the spec operation
                response = operation.execute(context, testExec, ProgressUtils.wrap(progress, 0.3, 1.0));
            }
 

            // The full, unwrapped progress callback is handed to handleResponse, which runs on
            // both the resumed path and the fresh path.
            handleResponse(context, testExec, operation, response, progress);
            // An operation that paused is kept in the test exec so the next visit to this node
            // resumes it, and its step context is paused rather than closed.
            if (operation instanceof PausableRuntimeOperation && ((PausableRuntimeOperation)operation).isPaused(context, testExec)) {
                paused = true;
                testExec.setStateValue(pausedOperationProp,operation,false);
            }

        } catch (InterruptedLisaException e) {
            // when the test is stopping or ending this is a normal situation,
            // so do nothing at all.
            if (!testExec.isStopSoon() && !testExec.isTestEnding()) {
                // An interruption counts as a failure only when the test is not stopping or
                // ending; otherwise the step falls through without raising an event.
                testExec.setLastResponse(e);
                raiseNodeFailedEvent(testExec, onError, name, e.getMessage(), e);
                return;
            }
        } catch (Exception e) {
            // Any other exception becomes the last response and routes the test to the onError
            // target.
            testExec.setLastResponse(e);
            raiseNodeFailedEvent(testExec, onError, name, e.getMessage(), e);
            return;
        } finally {
            try {
                // `paused` is set only after handleResponse succeeds, so any exception path closes
                // the step context instead of keeping it.
                if (paused) {
                    DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(testExec).pauseStepContext(testExec);
                } else {
                    // clean up any resources allocated
                    DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(testExec).closeStepContext(testExec);
                }
            } finally {
                // The nested finally ensures the thread is unregistered even if pausing or closing
                // the context throws.
                DefaultAssetContextFactory.getInstance().getAssetRuntimeManager(testExec)
                        .removeOperationThread(Thread.currentThread());
            }
        }
    }

    /**
     * Returns the evaluated names of the resource assets joined by ", ", or null when there are
     * none or when none resolve.
     */
    public String getVSResourceName(TestCase test) {
        List<Asset<?>> assets = getResourceAssets();
        if (assets == null || assets.isEmpty()) {
            return null;
        }

        AssetContext context = AssetListPanel.getConfigAssetContext(test);

        // create a test exec that holds all of the config props
        List<Configuration> configList = AssetUtils.getConfigListRootToLeaf(test);
        // A throwaway test exec is loaded with the config properties, root to leaf, so that leaf
        // values overwrite inherited ones.
        TestExec testExec = TestExec.makeSimpleTestExec();
        try {
            for (Configuration config : configList) {
                // A TestDefException stops loading of the remaining configs, and asset names are
                // then built from whatever properties were already loaded.
                testExec.setStateValues(config.getProps(test.getLaunchState()), false);
            }
        } catch (TestDefException e) {
            // don't need to worry about this
        }

        StringBuilder buffer = new StringBuilder();

        for (Asset asset : assets) {
            try {
                // Each asset is cloned before evaluate so the step's own asset instances are never
                // changed.
                asset = (Asset) asset.deepClone();
                asset.evaluate(context, testExec, null);
                // The separator depends on the buffer already holding text, so an asset that fails
                // to resolve adds no stray comma.
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }
                buffer.append(AssetUtils.getAssetName(context, asset));
            } catch (LisaException e) {
                // can't find resource - that's OK
            }
        }

        return buffer.length() == 0 ? null : buffer.toString();
    }
}
