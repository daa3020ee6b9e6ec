package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.asset.spec.SpecOperation;

/** (tag-) Interface indicating that the implementing component - basically a
 * {@link Step} has a corresponding {@link Operation}. */
public interface OperationStep<O extends RuntimeOperation<?>> {

    /**
     * The specification of the operation backing this step.
     */
    SpecOperation<?, O> getOperation();
}
