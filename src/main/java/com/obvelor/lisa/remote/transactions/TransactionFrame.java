package com.obvelor.lisa.remote.transactions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One recorded call of a transaction: the client call a test step made, or a call an agent saw
 * on the server side below it. Frames form a tree; a frame added under a parent is one of its
 * children.
 * <p>
 * A frame is complete once its call has returned. Frames made from a finished call (with a result
 * or a duration) are complete when made; others are completed with {@link #setComplete()}.
 */
public class TransactionFrame implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String testId;
    private final Map<String, String> runInfo;
    private final String name;
    private final Object[] arguments;
    private final Object result;
    private final long duration;
    private final long time;
    private String category = "client";
    private final List<TransactionFrame> children = new ArrayList<TransactionFrame>();
    private boolean complete;

    /**
     * @param testId unique id of the test execution
     * @param runInfo run, simulator, instance and test identification
     * @param parent the enclosing frame, or null
     * @param name the name of the call (the step name for a client frame)
     * @param args the arguments (request)
     * @param result the result (response)
     * @param durationNanos how long the call took, in nanoseconds
     */
    public TransactionFrame(String testId, Map<String, String> runInfo, TransactionFrame parent,
                            String name, Object[] args, Object result, long durationNanos) {
        this.testId = testId;
        this.runInfo = runInfo;
        this.name = name;
        this.arguments = args;
        this.result = result;
        this.duration = durationNanos;
        this.time = System.currentTimeMillis() - durationNanos / 1000000L;
        this.complete = result != null || durationNanos > 0;
        if (parent != null) {
            parent.addChild(this);
        }
    }

    private void addChild(TransactionFrame child) {
        synchronized (this) {
            children.add(child);
            notifyAll();
        }
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public Object getResult() {
        return result;
    }

    /**
     * @return the duration of the call in nanoseconds
     */
    public long getDuration() {
        return duration;
    }

    /**
     * @return the start time of the call, ms since the epoch
     */
    public long getTime() {
        return time;
    }

    public synchronized List<TransactionFrame> getChildren() {
        return Collections.unmodifiableList(new ArrayList<TransactionFrame>(children));
    }

    /**
     * Marks the call of this frame as returned.
     */
    public void setComplete() {
        synchronized (this) {
            complete = true;
            notifyAll();
        }
    }

    private synchronized boolean isTreeComplete() {
        if (!complete) {
            return false;
        }
        for (TransactionFrame child : children) {
            if (!child.isTreeComplete()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Waits until this frame and every frame below it are complete.
     *
     * @param timeoutMillis the longest time to wait
     * @return true if the tree is complete, false if the time ran out first
     */
    public boolean waitForComplete(int timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!isTreeComplete()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                synchronized (this) {
                    wait(Math.min(left, 100));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return isTreeComplete();
            }
        }
        return true;
    }
}
