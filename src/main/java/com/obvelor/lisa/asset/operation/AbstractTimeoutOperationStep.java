package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * An operation step has an operation that may return <code>null</code>, for
 * example upon a timeout. This abstract step handles the case where
 * <code>null</code> occurs as the result of the operation.
 *
 * @param <O> Operation
 */
public abstract class AbstractTimeoutOperationStep<O extends RuntimeOperation<?>> extends AbstractOperationStep<O> {
    /**
     * Constant defining string value for the name of the node handling timeout.
     */
    private static final String ONTIMEOUT_NODE = "onTimeoutNode";

    /**
     * Default timeout route, used when the definition has no onTimeoutNode element.
     */
    private String onTimeout = "abort";

    /**
     * Gets where to go on timeout.
     *
     * @return node
     */
    public String getOnTimeout() {
        return onTimeout;
    }

    /**
     * Sets where to go on timeout.
     *
     * @param onTimeout
     *            node
     */
    public void setOnTimeout(String onTimeout) {
        this.onTimeout = onTimeout;
    }

    @Override
    public void initialize(TestCase test, Element element) throws TestDefException {
        // The base class reads onExNode and the operation first; onTimeoutNode is read afterward
        // from the same element.
        super.initialize(test, element);
        String timeoutNode = XMLUtils.findChildGetItsText(element, ONTIMEOUT_NODE);
        if (timeoutNode != null) {
            setOnTimeout(timeoutNode);
        }
    }

    @Override
    public void writeSubXML(PrintWriter pw) {
        // The timeout tag is written after the base content, mirroring the order used when
        // reading.
        super.writeSubXML(pw);
        if (getOnTimeout() != null) {
            XMLUtils.streamTagAndChild(pw, ONTIMEOUT_NODE, getOnTimeout());
        }
    }

    /**
     * Handles a <code>null</code> response by navigating to the onTimeout node. This
     * method will not handle any additional return values from the operation if the
     * response is not <code>null</code>.
     *
     * @param response
     *            response
     * @throws LisaException
     *             on exception
     */
    @Override
    protected void handleResponse(AssetContext context, TestExec testExec, O operation, Object response, ProgressCallback progress) throws LisaException {
        // A null response is treated as a timeout, and a non-null response is left untouched here.
        if (response == null && getOnTimeout() != null) {
            // Both "continue" variants raise an event before routing, with EVENT_ERROR and EVENT_WARNING
            // respectively; any other value, such as "abort", routes with no event.
            if (getOnTimeout().equals("continue")) { //$NON-NLS-1$
                String msg = ModuleAsset.resources.get("autogen.asset.operation.AbstractTimeoutOperationStep.str.0", new String[] {testExec.getCurrentNodeName()});
                testExec.raiseEvent(TestEvent.EVENT_ERROR, msg, msg);
            } else if (getOnTimeout().equals("continue (quiet)")) { //$NON-NLS-1$
                String msg = ModuleAsset.resources.get("autogen.asset.operation.AbstractTimeoutOperationStep.str.0", new String[] {testExec.getCurrentNodeName()});
                testExec.raiseEvent(TestEvent.EVENT_WARNING, msg, msg);
            }
            // The next node is resolved from the stored label, which can be a display label rather
            // than a step name.
            testExec.setNextNode(TestNodeInfo.getStepNameForDisplayLabel(getOnTimeout()));
        }
    }
}
