/*
 * Supplies executor threads made by the JDK default factory, then marked daemon so pending tasks
 * never block JVM exit.
 */
package com.obvelor.lisa.test;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Creates a daemon thread when requested.
 */
public class URLTransThreadPoolFactory implements ThreadFactory {
    public Thread newThread(Runnable task) {
        final Thread t = Executors.defaultThreadFactory().newThread(task);
        // Daemon status can only be set before start, which the caller does after this returns.
        t.setDaemon(true);
        return t;
    }
}
