package com.obvelor.util.advice;

/**
 * Advice about time spent in a section of code. Sections are timed with {@link TimeAdvisor};
 * once a minute the share of wall clock time spent in them is handed to oneMinuteObservation when
 * it reaches the threshold given at registration.
 */
public abstract class TimeAdvice extends Advice {

    protected TimeAdvice(String name) {
        super(name);
    }

    /**
     * @param percent the time spent in the timed sections during the last minute, as a percentage
     *                of that minute; sections timed on several threads at once can add up to more
     *                than 100
     */
    public abstract void oneMinuteObservation(float percent);
}
