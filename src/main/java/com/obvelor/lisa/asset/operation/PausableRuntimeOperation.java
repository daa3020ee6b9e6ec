package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;

import javax.annotation.Nullable;

/**
 * can be implemented by an operation or a SpecOperation that is pausable. The
 * {@link #isPaused(AssetContext, TestExec)} method should examine the context
 * and the test exec, and return a boolean. The
 * {@link #resume(AssetContext, TestExec, ProgressCallback)} method will resume
 * the test execution.
 * 
 * For a pausable operation, the
 * {@link RuntimeOperation#execute(AssetContext, TestExec, ProgressCallback)}
 * method may be called two ways: (a) The first method call is a fresh start.
 * (b) After the operation pauses the test execution, a second call to
 * {@link RuntimeOperation#execute(AssetContext, TestExec, ProgressCallback)}
 * will occur if the test execution is resumed.
 */
public interface PausableRuntimeOperation<M> extends RuntimeOperation<M> {

    /**
     * Examines the context and execution to decide whether the operation is currently paused.
     */
    boolean isPaused(AssetContext context, TestExec te);

    /**
     * Continues a paused operation and returns its result; the execution and callback may be null.
     */
    M resume(AssetContext context, @Nullable TestExec te,
            @Nullable ProgressCallback cb) throws LisaException;

}
