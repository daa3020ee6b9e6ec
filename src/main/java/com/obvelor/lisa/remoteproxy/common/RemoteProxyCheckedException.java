package com.obvelor.lisa.remoteproxy.common;

/**
 * Checked failure reported by a remote object manager (the object could not be created, or a
 * call could not be made on it).
 */
public class RemoteProxyCheckedException extends Exception {

    /**
     * Fixed so the serialized form stays the same on the manager's side and the client's.
     */
    private static final long serialVersionUID = 1L;

    public RemoteProxyCheckedException(String message) {
        super(message);
    }

    public RemoteProxyCheckedException(Throwable cause) {
        super(cause);
    }

    public RemoteProxyCheckedException(String message, Throwable cause) {
        super(message, cause);
    }
}
