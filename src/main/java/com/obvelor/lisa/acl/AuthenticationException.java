package com.obvelor.lisa.acl;

/**
 * Thrown when a user can't be authenticated, or the authentication machinery can't be set up.
 */
public class AuthenticationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so methods can declare it without forcing callers to catch it.
     */
    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }

    public AuthenticationException(String message, Throwable cause) {
        super(message, cause);
    }
}
