/*
 * Unchecked exception whose four constructors (none, message, cause, message and cause) pass their
 * arguments straight to RuntimeException.
 */
package com.obvelor.lisa.test;

public class EventDeliveryException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public EventDeliveryException() {
    }

    public EventDeliveryException(String message) {
        super(message);
    }

    public EventDeliveryException(Throwable cause) {
        super(cause);
    }

    public EventDeliveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
