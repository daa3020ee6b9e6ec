package com.obvelor.lisa.test;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The tasks to run when the program ends. They run once, in the order added, whichever JVM
 * shutdown hook comes first (the environment's own or the message broker's, which runs them
 * before closing its connections).
 */
public class LisaShutdownHooks {
    private static final Log cat = LogFactory.getLog(LisaShutdownHooks.class);

    /**
     * Guarded by the class lock; every access is in a synchronized method.
     */
    private static final List<Runnable> hooks = new ArrayList<Runnable>();
    private static boolean ran;

    private LisaShutdownHooks() {
    }

    public static synchronized void addHook(Runnable hook) {
        hooks.add(hook);
    }

    /**
     * Runs every hook added so far, once; a failing hook is logged and the others still run. A
     * caller from another thread waits until the hooks have run.
     */
    public static synchronized void runHooks() {
        if (ran) {
            return;
        }
        // Set before any hook runs, so a hook that calls runHooks again on the same thread gets
        // back at once instead of starting a second round.
        ran = true;
        // Runs over a copy, so a hook that adds a hook does not break the loop. The added hook
        // does not run.
        for (Runnable r : new ArrayList<Runnable>(hooks)) {
            try {
                r.run();
            } catch (Throwable t) {
                cat.warn("Shutdown hook failed: " + t, t);
            }
        }
    }
}
