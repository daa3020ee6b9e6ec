package com.obvelor.lisa.test;

public class EventDeliveryException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public EventDeliveryException() {
    }

    public EventDeliveryException(String paramString) {
        super(paramString);
    }

    public EventDeliveryException(Throwable paramThrowable) {
        super(paramThrowable);
    }

    public EventDeliveryException(String paramString, Throwable paramThrowable) {
        super(paramString, paramThrowable);
    }
}
