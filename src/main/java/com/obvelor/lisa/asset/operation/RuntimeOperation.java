package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.RuntimeScope;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import javax.annotation.Nullable;

/**
 * Provides the special functions associated with running an operation. This,
 * then, frees the Operation to include general items (such as access to its own
 * class and its content) without first having to make assumptions about the
 * environment it is running in.
 * 
 * In addition, RuntimeOperation is unique in that the scopes it enters should be
 * considered part of a stack, so that if the operation invokes any child
 * operations, a new RuntimeScope can be entered as necessary.
 */
public interface RuntimeOperation<M> extends Operation<M> {

    /**
     * Switches quiet mode on or off for this operation.
     */
    void setQuiet(boolean b);

    /**
     * Runs the operation; the execution and progress callback may be null, so implementations must
     * handle running without them.
     */
    M execute(AssetContext context, @Nullable TestExec te,
            @Nullable ProgressCallback cb) throws LisaException;

    /**
     * The RuntimeScope is of local use to this operation. Part of contract with
     * container is that container will set this scope before execute is called
     */
    void setRuntimeScope(RuntimeScope scope);

    /**
     * The scope the container set before execution.
     */
    RuntimeScope getRuntimeScope();

}
