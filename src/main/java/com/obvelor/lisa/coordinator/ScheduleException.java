package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.test.LisaException;

/**
 * LISA exception - this exception is thrown when something is wrong executing the schedule file.
 */
public class ScheduleException extends LisaException {

    /**
     * serial
     */
    private static final long serialVersionUID = -4056968005121137256L;

    /**
     * construct a schedule exception out of a thrown issue
     *
     * @param detail the related error message
     * @param caught the underlying thrown object, may be null
     */
    public ScheduleException(String detail, Throwable caught) {
        // The cause may be null when there is no underlying throwable.
        super(detail, caught);
    }

}
