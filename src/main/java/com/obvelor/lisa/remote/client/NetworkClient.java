package com.obvelor.lisa.remote.client;

import com.obvelor.lisaint.agent.AgentIntegrator;

import java.util.Date;

/**
 * Network statistics of the current transaction of one thread: bytes sent and received and the
 * times of the first and last send and receive. A bandwidth limit can be set to simulate a slow
 * network.
 */
public class NetworkClient {

    private long bytesSent;
    private long bytesReceived;
    private Date firstSendTime;
    private Date lastSendTime;
    private Date firstReceiveTime;
    private Date lastReceiveTime;
    private Date resetTime = new Date();
    /**
     * -1 means no limit. reset also returns to -1, so a limit never carries over into the next
     * transaction.
     */
    private int bytesPerSecond = -1;

    /**
     * Begins tracking the sockets used for the transaction.
     *
     * @param allThreads true to track the sockets of every thread
     */
    public void installSocketTracker(boolean allThreads) {
        AgentIntegrator.installTrackingSocket(allThreads);
    }

    public void uninstallSocketTracker(boolean allThreads) {
        AgentIntegrator.uninstallTrackingSocket(allThreads);
    }

    /**
     * Clears the statistics and the bandwidth limit for a new transaction.
     */
    public synchronized void reset() {
        bytesSent = 0;
        bytesReceived = 0;
        firstSendTime = null;
        lastSendTime = null;
        firstReceiveTime = null;
        lastReceiveTime = null;
        // A new reset time, so a transaction without traffic falls back to this moment rather than
        // to the previous transaction's times.
        resetTime = new Date();
        bytesPerSecond = -1;
    }

    /**
     * Limits the bandwidth of the transaction.
     *
     * @param bytesPerSec bytes per second, -1 for no limit
     */
    public synchronized void throttle(int bytesPerSec) {
        this.bytesPerSecond = bytesPerSec;
    }

    public synchronized long getBytesSent() {
        return bytesSent;
    }

    public synchronized long getBytesReceived() {
        return bytesReceived;
    }

    /** @return the time of the first send, or the reset time if nothing was sent */
    public synchronized Date getFirstSendTime() {
        return firstSendTime != null ? firstSendTime : resetTime;
    }

    public synchronized Date getLastSendTime() {
        // Missing times fall back along the chain first send, last send, first receive, last
        // receive, ending at the reset time, so these getters never return null.
        return lastSendTime != null ? lastSendTime : getFirstSendTime();
    }

    /** @return the time of the first receive, or the last send time if nothing was received */
    public synchronized Date getFirstReceiveTime() {
        return firstReceiveTime != null ? firstReceiveTime : getLastSendTime();
    }

    public synchronized Date getLastReceiveTime() {
        return lastReceiveTime != null ? lastReceiveTime : getFirstReceiveTime();
    }

    /**
     * @return ms from the first send to the last receive: network plus server time
     */
    public synchronized long getNetworkPlusServerTime() {
        // With no traffic both ends fall back to the reset time, giving 0. A first send at 1000 ms
        // and a last receive at 1250 ms give 250.
        return getLastReceiveTime().getTime() - getFirstSendTime().getTime();
    }
}
