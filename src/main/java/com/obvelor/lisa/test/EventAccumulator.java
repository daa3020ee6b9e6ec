package com.obvelor.lisa.test;

import com.codahale.metrics.Metric;
import com.obvelor.lisa.annotations.NonNls;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * an impl of metrics lib Metric that adds event methodology which will let you generate any fn
 * of observed values for last 60 minutes, or any top-level fn for less than 60 minutes.
 * or you may define any distribution, e.g. for quickly querying stats for last 5' or last 15'
 * 
 */

public class EventAccumulator implements Metric {

    private static final int ONE_MINUTE = 60 * 1000;
    /**
     * Per-minute counters, newest first: q[0] is the current minute, and up to 60 past minutes
     * follow, for 61 entries at most.
     */
    private final ArrayList<AtomicLong> q = new ArrayList<AtomicLong>(61);
    @NonNls
    private final static Timer timer = new Timer("EventAccumulator update thread", true);
    @NonNls
    public static final String copyrightNotice = "Copyright 2013 CA, Inc.  All rights reserved";

    private static final Log logger = LogFactory.getLog(EventAccumulator.class);

    private TimerTask timerTask = new TimerTask() {

        // Each minute the counters shift one place toward the end: a fresh counter goes in at
        // index 0 and anything beyond index 60 is dropped.
        public void run() {
            synchronized (q) {
                q.add(0, new AtomicLong());
                while (q.size() > 61) {
                    q.remove(61);
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("added new element to queue, size now " + q.size());
                }

            }
        }
    };

    public EventAccumulator() {
        q.add(new AtomicLong());

        int currentSecond = Calendar.getInstance().get(Calendar.SECOND);
        // Aligns rollovers to wall-clock minutes: created at second 45, the first one runs after
        // 15000 ms and then every 60000 ms.
        timer.scheduleAtFixedRate(timerTask, ONE_MINUTE - currentSecond * 1000, ONE_MINUTE);
    }

    /**
     * The head is fetched under the lock but incremented after it, so a rollover in between counts
     * the event in the minute just moved to index 1.
     */
    public void increment() {
        AtomicLong head;
        synchronized (q) {
            head = q.get(0);
        }
        long newValue = head.incrementAndGet();

        if (logger.isTraceEnabled()) {
            logger.trace("Incremented head to " + newValue);
        }
    }

    public void set(long n) {
        AtomicLong head;
        synchronized (q) {
            head = q.get(0);
        }
        head.set(n);

        if (logger.isTraceEnabled()) {
            logger.trace("set head to " + n);
        }
    }

    /**
     * get sum over the last 60 minutes, including the current one
     * 
     * @return sum of the last 60 minutes
     */
    public long sum() {
        return sum(-1, true);
    }

    /**
     * get sum over x minutes
     * 
     * @param lastx_minutes
     * @param includeCurrent
     * @return sum of the last x minutes
     */
    public long sum(int lastx_minutes, boolean includeCurrent) {
        logger.debug("sum(" + lastx_minutes + ")");

        long sum = 0;
        // lastx_minutes = 5 visits q[0]..q[5]; without the current minute that is the five
        // previous ones. A negative value visits up to q[59] and always includes q[0].
        int i = lastx_minutes + 1; // inc by 1, since the current minute is in the starting position, e.g. 1 minute is q[0] or current

        synchronized (q) {
            for (AtomicLong v : q) {
                if (includeCurrent || lastx_minutes < 0 || q.indexOf(v) > 0)
                    sum += v.get();

                if (--i == 0 || lastx_minutes < 0 && q.indexOf(v) == 59)
                    break;
            }

            for (AtomicLong v : q)
                logger.debug("q[" + q.indexOf(v) + "]=" + v.get());
        }

        logger.debug("sum for last " + lastx_minutes + " minutes: " + sum);

        return sum;
    }

    /**
     * get max over the last 60 minutes, including the current one
     * 
     * @return max
     */
    public long max() {
        return max(-1, true);
    }

    /**
     * get max over x minutes
     * 
     * @param lastx_minutes
     * @param includeCurrent
     * @return max of the last x minutes
     */
    public long max(int lastx_minutes, boolean includeCurrent) {
        // Returns Long.MIN_VALUE when no entry is counted, e.g. lastx_minutes 0 with
        // includeCurrent false.
        long max = Long.MIN_VALUE;
        int i = lastx_minutes + 1; // the current minute is in the starting position, as in sum

        synchronized (q) {
            for (AtomicLong v : q) {
                if (includeCurrent || lastx_minutes < 0 || q.indexOf(v) > 0) {
                    long l = v.get();
                    if (l > max)
                        max = l;
                }

                if (--i == 0 || lastx_minutes < 0 && q.indexOf(v) == 59)
                    break;
            }
        }

        return max;
    }

    /**
     * Stops only this instance's rollovers; the shared timer thread keeps running.
     */
    public void destroy() {
        timerTask.cancel();
    }

}
