package com.obvelor.lisa.coordinator;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * Scheduled tasks combine Runnable with scheduling data.
 */
public interface IScheduleTask extends Runnable, Serializable {

    /**
     * Getter.
     * @return scheduling initial delay
     */
    long getInitialDelay();

    /**
     * Getter.
     * @return scheduling frequency
     */
    long getFrequency();

    /**
     * Getter.
     * @return frequency unit of time
     */
    TimeUnit getTimeUnit();
}
