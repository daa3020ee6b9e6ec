/*
 * Adds a step's timeout target to the step graph as an extra alternate connection, next to the
 * connections the base controller gathers. When a connection is retargeted, it keeps the editor,
 * and for the timeout link also the step, in line with the new target.
 */
package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;

import java.util.Collection;

/**
 * Base class for Operation Step Controllers that support a timeout.
 *
 * @param <S> Concrete class extending AbstractTimeoutOperationStep
 *
 * @see AbstractTimeoutOperationStep
 * @see AbstractOperationStepEditor
 */
public abstract class AbstractTimeoutOperationStepController<S extends AbstractTimeoutOperationStep> extends StepDelegateController<S> {

    /**
     * The string for the onTimeout display name.
     */
    public static final String ONTIMEOUT_DISPLAY_NAME = ModuleAsset.resources.get("asset.ui.step.ontimeout.label", new String[0]);

    @Override
    public void gatherOtherConnections(Collection<StepConnection> stepConnections) {
        super.gatherOtherConnections(stepConnections);

        // The timeout link is told apart from other alternates only by the display label passed
        // here, which secondaryStepReferenceChanged matches again below.
        String onTimeout = getStep().getOnTimeout();
        StepConnection.alternate(getName(), onTimeout, ONTIMEOUT_DISPLAY_NAME, this, stepConnections);
    }

    @Override
    public void secondaryStepReferenceChanged(StepConnection connection, String newTargetStep) {
        super.secondaryStepReferenceChanged(connection, newTargetStep);
        // Error links update only the editor here. An alternate link counts as the timeout link
        // only if its label equals ONTIMEOUT_DISPLAY_NAME, so other alternate links leave
        // onTimeout unchanged.
        if (connection.getType() == StepConnectionType.ON_ERROR) {
            ((AbstractOperationStepEditor) getEditor()).setOnError(newTargetStep);
        } else if (connection.getType() == StepConnectionType.ALTERNATE && ONTIMEOUT_DISPLAY_NAME.equals(connection.toString())) {
            getStep().setOnTimeout(newTargetStep);
            ((AbstractOperationStepEditor) getEditor()).setOnTimeout(newTargetStep);
        }
    }
}
