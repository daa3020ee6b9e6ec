package com.obvelor.lisaint;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;

/**
 * JVM-side measurements of a unit of work: the host, process and thread it ran on, and the wall
 * clock and thread CPU time taken between start() and finished().
 */
public class JvmInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String hostname;
    private String processId;
    private String threadName;

    /** Wall clock and thread CPU time (nanoseconds) at start(); not part of the XML. */
    private transient long startMillis;
    /**
     * -1 means CPU time was not read at start(), and finished() then leaves threadCpuTimeMillis at
     * 0.
     */
    private transient long startCpuNanos = -1;

    /**
     * Host and process do not change; they are looked up once, since start() runs around every
     * assertion and filter of a test.
     */
    private static final String PROCESS_ID;
    private static final String HOSTNAME;
    static {
        // The runtime name is "pid@host" on the usual JVMs.
        String rtName = ManagementFactory.getRuntimeMXBean().getName();
        int at = rtName.indexOf('@');
        // Without '@' after the first character, the whole runtime name is used as the process id.
        PROCESS_ID = (at > 0) ? rtName.substring(0, at) : rtName;
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // If the host lookup fails, the host part of the runtime name is used, or "localhost".
            host = (at > 0) ? rtName.substring(at + 1) : "localhost";
        }
        HOSTNAME = host;
    }

    private long wallclockMillis;
    private long threadCpuTimeMillis;
    private int threadCpuUtilizationPercent;

    public JvmInfo() {
    }

    /**
     * Record where and when the work begins. Thread CPU time is read only when the JVM supports
     * and enables it; otherwise it stays 0.
     */
    public void start() {
        startMillis = System.currentTimeMillis();
        threadName = Thread.currentThread().getName();
        // The statics are copied into instance fields because static fields are not written to the
        // XML.
        hostname = HOSTNAME;
        processId = PROCESS_ID;
        ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
        if (tmx.isCurrentThreadCpuTimeSupported() && tmx.isThreadCpuTimeEnabled()) {
            startCpuNanos = tmx.getCurrentThreadCpuTime();
        }
    }

    /**
     * Close the measurement started by start(), on the same thread.
     */
    public void finished() {
        // start() must run first; otherwise startMillis is 0 and this gives the whole epoch time.
        wallclockMillis = System.currentTimeMillis() - startMillis;
        if (startCpuNanos >= 0) {
            ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
            // Nanoseconds to milliseconds, truncated: 2,500,000 ns gives 2 ms.
            threadCpuTimeMillis = (tmx.getCurrentThreadCpuTime() - startCpuNanos) / 1000000L;
        }
        // Integer percent: 30 ms of CPU over 120 ms of wall clock gives 25. A zero wall clock
        // gives 0, which avoids dividing by zero.
        threadCpuUtilizationPercent = (wallclockMillis > 0) ? (int) (threadCpuTimeMillis * 100L / wallclockMillis) : 0;
    }

    public String getHostname() {
        return hostname;
    }

    public String getProcessId() {
        return processId;
    }

    public String getThreadName() {
        return threadName;
    }

    public long getWallclockMillis() {
        return wallclockMillis;
    }

    public void setWallclockMillis(long wallclockMillis) {
        this.wallclockMillis = wallclockMillis;
    }

    public long getThreadCpuTimeMillis() {
        return threadCpuTimeMillis;
    }

    public int getThreadCpuUtilizationPercent() {
        return threadCpuUtilizationPercent;
    }
}
