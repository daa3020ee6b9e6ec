package com.obvelor.util.advice;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Times one pass through a section of code for a {@link TimeAdvice}. register starts the clock and
 * end stops it; the time is added to the advice's total for the current minute. Every minute the
 * totals are turned into a percentage of the minute and each advice at or above its threshold is
 * given the observation.
 */
public final class TimeAdvisor {

    private static final Log log = LogFactory.getLog(TimeAdvisor.class.getName());

    private static final long MINUTE_MS = 60000L;

    /** per advice, keyed by identity of the advice */
    private static final Map<TimeAdvice, Account> accounts = new ConcurrentHashMap<TimeAdvice, Account>();

    private static Timer timer = null;

    private final Account account;
    private final long startNanos;
    private boolean ended = false;

    private static final class Account {
        final TimeAdvice advice;
        final AtomicLong nanos = new AtomicLong(0L);
        volatile int thresholdPercent;

        Account(TimeAdvice advice, int thresholdPercent) {
            this.advice = advice;
            this.thresholdPercent = thresholdPercent;
        }
    }

    private TimeAdvisor(Account account) {
        this.account = account;
        this.startNanos = System.nanoTime();
    }

    /**
     * Starts timing a pass for the advice.
     *
     * @param advice the advice the time counts for
     * @param thresholdPercent the share of a minute at which the advice is given
     * @return the running timer, to be ended in a finally block; null when advice is off
     */
    public static TimeAdvisor register(TimeAdvice advice, int thresholdPercent) {
        if (!Advice.IS_ON || advice == null) {
            return null;
        }
        Account a = accounts.get(advice);
        if (a == null) {
            Account fresh = new Account(advice, thresholdPercent);
            a = ((ConcurrentHashMap<TimeAdvice, Account>) accounts).putIfAbsent(advice, fresh);
            if (a == null) {
                a = fresh;
            }
            ensureTimer();
        }
        a.thresholdPercent = thresholdPercent;
        return new TimeAdvisor(a);
    }

    /**
     * Stops watching the advice; passes still running are no longer counted.
     */
    public static void deregister(TimeAdvice advice) {
        if (advice != null) {
            accounts.remove(advice);
        }
    }

    /**
     * Stops the clock and adds the time to the advice's total. A second call does nothing.
     */
    public void end() {
        if (ended) {
            return;
        }
        ended = true;
        account.nanos.addAndGet(System.nanoTime() - startNanos);
    }

    private static synchronized void ensureTimer() {
        if (timer != null) {
            return;
        }
        timer = new Timer("TimeAdvisor", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                observe();
            }
        }, MINUTE_MS, MINUTE_MS);
    }

    private static void observe() {
        for (Account a : accounts.values()) {
            long spentMs = a.nanos.getAndSet(0L) / 1000000L;
            float percent = (spentMs * 100f) / MINUTE_MS;
            if (percent >= a.thresholdPercent) {
                try {
                    a.advice.oneMinuteObservation(percent);
                } catch (Throwable tw) {
                    log.warn("Time advice " + a.advice + " failed", tw);
                }
            }
        }
    }
}
