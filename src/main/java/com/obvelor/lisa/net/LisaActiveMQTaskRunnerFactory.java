/*
 * ActiveMQ task runner factory whose default executor is a single static thread pool shared by
 * every instance. The pool has no core threads and no upper bound. Its SynchronousQueue hands each
 * task straight to an idle thread or starts a new one, and idle threads end after 60 seconds.
 */
package com.obvelor.lisa.net;

import org.apache.activemq.thread.TaskRunnerFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LisaActiveMQTaskRunnerFactory extends TaskRunnerFactory {

    private static final Log       logger            = LogFactory.getLog("com.obvelor.lisa.net.LisaActiveMQTaskRunnerFactory");

    private int                    maxIterationsPerRun;

    private String                 name;

    private int                    priority;

    private boolean                daemon;

    private static int             threadCount       = 0;

    static ThreadPoolExecutor      threadPool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue(), new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            // The static counter numbers threads across all factories, so the first thread created
            // is "iTKO AMQ TaskRunner 1".
            Thread thread = new Thread(runnable, "iTKO AMQ TaskRunner " + ++threadCount);
            // Task runner threads are created as non-daemon threads.
            thread.setDaemon(false);
            logger.info("Created a new TaskRunner thread " + thread);
            return thread;
        }
    });


    public LisaActiveMQTaskRunnerFactory() {
        // The defaults are a normal-priority daemon runner named "iTKO AMQ Task" with 1000
        // iterations per run.
        this("iTKO AMQ Task", Thread.NORM_PRIORITY, true, 1000);
    }

    /**
     * Delegates to the public constructor with dedicatedTaskRunner false, then also keeps the same
     * values in this class's own fields.
     */
    private LisaActiveMQTaskRunnerFactory(String name, int priority, boolean daemon, int maxIterationsPerRun) {
        this(name, priority, daemon, maxIterationsPerRun, false);
        this.name = name;
        this.priority = priority;
        this.daemon = daemon;
        this.maxIterationsPerRun = maxIterationsPerRun;
    }

    public LisaActiveMQTaskRunnerFactory(String name, int priority, boolean daemon, int maxIterationsPerRun, boolean dedicatedTaskRunner) {
        super(name, priority, daemon, maxIterationsPerRun, dedicatedTaskRunner);
    }

    /**
     * Returning the shared static pool makes every factory reuse the same threads instead of
     * building an executor of its own.
     */
    @Override
    protected ExecutorService createDefaultExecutor() {
        logger.debug("Returning our static thread pool");
        return threadPool;
    }


}
