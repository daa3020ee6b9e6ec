package com.obvelor.util.advice;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisaint.JvmInfo;
import com.obvelor.util.helpers.UtilsHelper;
import com.obvelor.util.test.Assertion;
import com.obvelor.util.test.TestNode;

import java.util.HashSet;
import java.util.Set;

/**
 * Watches the assertions of one step as they run and advises when one is slow or keeps a CPU
 * busy. Each assertion is advised on at most once per kind of finding. Script assertions that
 * sleep on purpose are left alone.
 */
public class AssertionRuntimeAdvice extends Advice {

    /** an assertion taking longer than this (ms) is slow */
    static final long SLOW_MS = 1000L;

    /** an assertion running at least this long (ms)... */
    static final long CPU_MIN_WALLCLOCK_MS = 500L;

    /** ...while using at least this much of a CPU (%) keeps the CPU busy */
    static final int CPU_BUSY_PERCENT = 90;

    private final TestNode node;
    private final Set<String> advised = new HashSet<String>();

    public AssertionRuntimeAdvice(TestNode node) {
        super("AssertionRuntime");
        this.node = node;
        setCanAutoFix(false);
    }

    public String getRecommendation() {
        return "Make the assertion cheaper (for example a simpler expression or a smaller document to search), "
                + "or move the work into a step of its own so its time is reported as step time.";
    }

    /**
     * @param assertion the assertion that ran
     * @param millis how long it ran
     */
    public void observe(Assertion assertion, long millis) {
        if (!IS_ON || assertion == null || millis <= SLOW_MS) {
            return;
        }
        UtilsHelper helper = ModuleUtils.getModuleHelper(UtilsHelper.class);
        if (helper != null && helper.ignoreSleepingAssertByScript(assertion)) {
            return;
        }
        if (firstTime("slow:" + assertion.getName())) {
            raise("The assertion '" + assertion.getName() + "' of step '" + nodeName() + "' took " + millis + " ms.");
        }
    }

    /**
     * @param assertion the assertion that ran
     * @param jvm the JVM statistics taken around the run; may be null
     */
    public void observe(Assertion assertion, JvmInfo jvm) {
        if (!IS_ON || assertion == null || jvm == null) {
            return;
        }
        if (jvm.getWallclockMillis() >= CPU_MIN_WALLCLOCK_MS && jvm.getThreadCpuUtilizationPercent() >= CPU_BUSY_PERCENT
                && firstTime("cpu:" + assertion.getName())) {
            raise("The assertion '" + assertion.getName() + "' of step '" + nodeName() + "' kept a CPU "
                    + jvm.getThreadCpuUtilizationPercent() + "% busy for " + jvm.getWallclockMillis() + " ms.");
        }
    }

    private String nodeName() {
        return node == null ? "" : node.getName();
    }

    private boolean firstTime(String key) {
        synchronized (advised) {
            return advised.add(key);
        }
    }
}
