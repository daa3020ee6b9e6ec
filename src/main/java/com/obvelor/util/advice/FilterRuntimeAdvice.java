package com.obvelor.util.advice;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisaint.JvmInfo;
import com.obvelor.util.helpers.UtilsHelper;
import com.obvelor.util.test.FilterInterface;
import com.obvelor.util.test.TestNode;

import java.util.HashSet;
import java.util.Set;

/**
 * Watches the filters of one step as they run and advises when one is slow or keeps a CPU busy,
 * noting when the filter is not thread safe. Each filter is advised on at most once per kind of
 * finding.
 */
public class FilterRuntimeAdvice extends Advice {

    /** a filter taking longer than this (ms) is slow */
    static final long SLOW_MS = 1000L;

    private final TestNode node;
    private final Set<String> advised = new HashSet<String>();

    public FilterRuntimeAdvice(TestNode node) {
        super("FilterRuntime");
        this.node = node;
        setCanAutoFix(false);
    }

    public String getRecommendation() {
        return "Make the filter cheaper (for example a simpler expression or less data to parse), "
                + "or move the work into a step of its own so its time is reported as step time.";
    }

    /**
     * @param filter the filter that ran
     * @param millis how long it ran
     */
    public void observe(FilterInterface filter, long millis) {
        if (!IS_ON || filter == null || millis <= SLOW_MS) {
            return;
        }
        if (firstTime("slow:" + filterName(filter))) {
            raise("The filter " + filterName(filter) + " of step '" + nodeName() + "' took " + millis + " ms." + threadSafety(filter));
        }
    }

    /**
     * @param filter the filter that ran
     * @param jvm the JVM statistics taken around the run; may be null
     */
    public void observe(FilterInterface filter, JvmInfo jvm) {
        if (!IS_ON || filter == null || jvm == null) {
            return;
        }
        if (jvm.getWallclockMillis() >= AssertionRuntimeAdvice.CPU_MIN_WALLCLOCK_MS
                && jvm.getThreadCpuUtilizationPercent() >= AssertionRuntimeAdvice.CPU_BUSY_PERCENT
                && firstTime("cpu:" + filterName(filter))) {
            raise("The filter " + filterName(filter) + " of step '" + nodeName() + "' kept a CPU "
                    + jvm.getThreadCpuUtilizationPercent() + "% busy for " + jvm.getWallclockMillis() + " ms." + threadSafety(filter));
        }
    }

    /** the module's note when the filter is not thread safe, else "" */
    private static String threadSafety(FilterInterface filter) {
        UtilsHelper helper = ModuleUtils.getModuleHelper(UtilsHelper.class);
        if (helper == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        helper.isFilterInterfaceThreadSafe(filter, sb);
        return sb.length() == 0 ? "" : " " + sb;
    }

    private static String filterName(FilterInterface filter) {
        return filter.getClass().getName();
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
