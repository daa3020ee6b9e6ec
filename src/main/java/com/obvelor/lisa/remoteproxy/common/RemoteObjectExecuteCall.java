package com.obvelor.lisa.remoteproxy.common;

import java.io.Serializable;

/**
 * One call to make on a remote object: the method (or constructor) to call and its arguments,
 * and after the call its return value or the throwable it threw.
 */
public class RemoteObjectExecuteCall implements Serializable {

    private static final long serialVersionUID = 1L;

    private final RemoteObjectAvailableCall availableCall;

    /**
     * May hold RemoteObjectInvocationHandler instances, which RemoteObjectManager replaces by the
     * objects they stand for before the call.
     */
    private Object[] args;

    /**
     * A complex return value arrives as a handler, not as the object itself.
     */
    private Object returnValue;

    /**
     * Set instead of a return value when the remote call threw.
     */
    private Throwable throwable;

    public RemoteObjectExecuteCall(RemoteObjectAvailableCall availableCall) {
        this.availableCall = availableCall;
    }

    /**
     * @return the method or constructor to call
     */
    public RemoteObjectAvailableCall getAvailableCall() {
        return availableCall;
    }

    public Object[] getArgs() {
        return args;
    }

    public void setArgs(Object[] args) {
        this.args = args;
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(Object returnValue) {
        this.returnValue = returnValue;
    }

    /**
     * @return what the call threw on the remote side, or null if it returned normally
     */
    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
