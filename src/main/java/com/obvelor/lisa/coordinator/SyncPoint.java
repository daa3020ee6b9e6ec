package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleCore;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * This is a reusable barrier. Threads register, then wait until the number waiting reaches the
 * number registered. releaseAllWhoWait() wakes them and resets the counts for the next round.
 */
public class SyncPoint {
    private static Logger log = Logger.getLogger(SyncPoint.class.getName());
    private volatile AtomicInteger registered = new AtomicInteger(0);
    private volatile AtomicInteger waiting = new AtomicInteger(0);
    private Object blockingObject = new Object();
    private long releases = 0;

    private String name;
    private Set<Long>waiters = new TreeSet<Long>();


    public SyncPoint(String name) {
        this.name = name;
    }


    // each thread is registered at most once until the next release
    public synchronized void incrementRegistered() {
        // The set holds thread ids, so a second registration by the same thread before a release
        // does not raise the count.
        if (waiters.add(Long.valueOf(Thread.currentThread().getId()))) {
            if (log.isDebugEnabled()) log.debug(this + " registering ");
            registered.incrementAndGet();
        }
    }

    /**
     * Wait for all threads that registered for this sync point to arrive and wait.
     *
     * @param maxWaitFor Maximum amount of time in milliseconds to wait for all threads to arrive and wait.  < 1 means wait indefinitely
     * @return boolean If true then all syncpoint arrived, otherwise blocking timeout has been reached without all sync point threads arriving.
     */
    public boolean waitForAllToWait(long maxWaitFor)
    {
        // The last thread to arrive returns true at once without notifying. The others stay
        // blocked until releaseAllWhoWait() is called, so some caller must call it.
        long round;
        synchronized (this) {
            round = releases;
            waiting.incrementAndGet();
            if (log.isDebugEnabled()) log.debug(this + " waiting for everyone to arrive");
            // If nothing was registered, zero registered means even the first caller passes
            // straight through.
            if (waiting.get() >= registered.get()) {
                if (log.isInfoEnabled()) log.info(this + " everybody's here");
                return true;
            }
        }
        try {
            if (log.isInfoEnabled()) log.info(this + " About to block...");
            // A release that happens between leaving the synchronized(this) block and entering this
            // one is seen through the release count, so that thread does not block.
            synchronized(blockingObject) {
                if (releases == round) {
                    if (maxWaitFor > 0) {
                        blockingObject.wait(maxWaitFor);
                    } else {
                        blockingObject.wait();
                    }
                }
            }
            if (log.isInfoEnabled()) log.info(this + " woke up!!");
        } catch (InterruptedException ex) {
            if (log.isDebugEnabled()) log.debug("(waitForAllToWait) we were interrupted while waiting");
        }

        // Any thread that blocked returns false, including one woken by a release or an interrupt.
        return false; // timeout expired before all SYNCHPOINT threads arrived
    }


    public synchronized void releaseAllWhoWait() {
        if (log.isInfoEnabled()) log.info(this + " about to wake everyone up. WAKEY WAKEY");
        synchronized(blockingObject) {
            releases++;
            blockingObject.notifyAll();
        }
        if (log.isInfoEnabled()) log.info(this + " woke everyone up");
        waiters.clear();
        // The counts are reset only after the notify, so threads that register after this point
        // belong to the next round.
        registered.set(0);
        waiting.set(0);
    }


    @Override
    public String toString() {
        return ModuleCore.resources.get("autogen.coordinator.SyncPoint.str.0", registered, waiting, name);
    }

}
