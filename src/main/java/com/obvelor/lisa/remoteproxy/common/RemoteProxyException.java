package com.obvelor.lisa.remoteproxy.common;

/**
 * Unchecked failure of the remote proxy machinery (generating, loading or invoking a remote
 * proxy).
 */
public class RemoteProxyException extends RuntimeException {

    /**
     * Unchecked, so it can leave proxy methods that declare no checked exceptions.
     */
    private static final long serialVersionUID = 1L;

    public RemoteProxyException(String message) {
        super(message);
    }

    public RemoteProxyException(Throwable cause) {
        super(cause);
    }

    public RemoteProxyException(String message, Throwable cause) {
        super(message, cause);
    }
}
