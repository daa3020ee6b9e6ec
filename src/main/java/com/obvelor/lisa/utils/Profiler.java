/*
 * Measures wall-clock time, thread CPU time and heap change for nested sections of code, one stack
 * per thread. When profiling is on, start creates a profiler, links it under whichever profiler is
 * on top of the calling thread's stack and pushes it. finish pops that stack, works out the heap
 * change in MB, logs, and can raise a profile event on a TestExec carrying a one-line summary and
 * an XML tree of the profiler and its children. start and finish must be paired in
 * last-in-first-out order on the same thread, and when profiling is off start returns null.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisaint.JvmInfo;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.log4j.Logger;

/**
 * A wallclock and JVM profiler
 *
 */
public class Profiler {

    private static final Runtime RUNTIME = Runtime.getRuntime();
    /**
     * Used heap in bytes at construction; finish subtracts it from the used heap at the end.
     */
    private final long startHeap;
    private final String message;
    /**
     * Every whitespace character is replaced by an underscore so the message shows as one token in
     * log lines.
     */
    private final String messageNoWhitespace;	//only for logging
    private final Object owner;
    private final JvmInfo jvmInfo;
    /**
     * Profilers started while this one was on top of the thread's stack; writeSubXML walks them to
     * nest the XML.
     */
    private List<Profiler> children = new ArrayList<Profiler>();
    /**
     * Null when started on an empty stack, and then the XML also carries the thread name and start
     * time.
     */
    private Profiler parent;
    private long heapDelta;	//only populated in finish()
    private Date startDate = new Date();
    private boolean emitEventOnFinish = false;

    /**
     * Volatile so that setEnabled or disable on one thread is seen by all threads; read once at
     * class load with false as the default.
     */
    private volatile static boolean PROFILE = StrUtil.safeBooleanValue(Environment.getProperty("lisa.profile"), false);
    /**
     * Each thread gets its own stack, so nesting is tracked per thread and profilers on different
     * threads never link as parent and child.
     */
    private static ThreadLocal<Stack<Profiler>> stackRef = new ThreadLocal<Stack<Profiler>>() {
        @Override
        protected synchronized Stack<Profiler> initialValue() {
            return new Stack<Profiler>();
        }

    };
    private static Logger logger = Logger.getLogger("profiler");

    private Profiler(Object owner, String message) {
        this.owner = owner;
        this.message = message;
        this.messageNoWhitespace = message.replaceAll("\\s", "_");
        // The start heap is read before JvmInfo starts measuring.
        this.startHeap = heapSize();
        this.jvmInfo = new JvmInfo();
        jvmInfo.start();
    }

    /**
     * @return  true if we are actively logging things. Deeper reports are only logged if the logger has been configured to .. log at that level
     */
    public static boolean isLogging() {
        return logger.isInfoEnabled();
    }

    public static Profiler start(Object owner, String message, boolean emitEventOnFinish) {
        // Nothing is created or pushed when profiling is off.
        if (!PROFILE) {
            return null;
        }
        Profiler p = new Profiler(owner, message);

        // handle building link between parent and children
        if (!stackRef.get().isEmpty()) {
            // Whatever is on top becomes the parent: start A, then start B, gives B.parent = A and
            // A.children = [B].
            p.parent = stackRef.get().peek();
            if (p.parent != null) {
                p.parent.children.add(p);
            }
        }
        p.emitEventOnFinish = emitEventOnFinish;
        stackRef.get().push(p);

        if (isLogging()) {
            p.logStart();
        }

        return p;
    }

    public static Profiler start(Object owner, String message) {
        return start(owner, message, false);
    }

    private void logStart() {
        StringBuilder sb = new StringBuilder(512);
        // Read after the push, so a top-level profiler already gets one level of four spaces.
        int indent = stackRef.get().size();
        for (int i = 0; i < indent; i++) {
            sb.append("    ");
        }
        sb.append(ModuleCore.resources.get("autogen.utils.Profiler.start", new String[]{owner.getClass().getName(), messageNoWhitespace})).append(" {");
        logger.info(sb.toString());
    }

    public void finish() {
        finish(null);
    }

    public void finish(TestExec ts) {
        // Throws when the thread's stack is empty, for example when finish runs twice for a single
        // start.
        if (stackRef.get().size() == 0) {
            throw new IllegalStateException(ModuleCore.resources.get("autogen.utils.Profiler.stackUnderflow"));
        }
        Profiler p = stackRef.get().pop();
        jvmInfo.finished();
        long endHeap = heapSize();
        heapDelta = endHeap - startHeap;
        // Integer division truncates toward zero: 3,670,016 bytes of growth (3.5 MB) gives 3, and
        // a 1.5 MB shrink after garbage collection gives -1.
        heapDelta /= 1024 * 1024;	//MB

        if (isLogging()) {
            p.logFinish();
        }
        // An event is raised only when it was requested at start and a TestExec is passed;
        // finish() with no argument never raises one.
        if (p.emitEventOnFinish && ts != null) {
        	ts.raiseEvent(TestEvent.EVENT_PROFILE, getShortDesc(), getLongDesc());
        } 
    }

    /**
     * @return stats for the current thread that was profiled
     */
    public JvmInfo getJvmInfo() {
        return jvmInfo;
    }


    private long heapSize() {
        return RUNTIME.totalMemory() - RUNTIME.freeMemory();
    }

    /**
     * One line summary
     *
     * @return summary description of what was profiled
     */
    private String getShortDesc() {
        String klassName = null;
        // Classes in the com.obvelor packages are shown by simple name, all others by their fully
        // qualified name.
        if (owner.getClass().getName().startsWith("com.obvelor")) {
            klassName = owner.getClass().getSimpleName();
        } else {
            klassName = owner.getClass().getName();
        }
        return ModuleCore.resources.get("autogen.utils.Profiler.status", new Object[]{klassName,
                jvmInfo.getWallclockMillis(), jvmInfo.getThreadCpuTimeMillis(),
                jvmInfo.getThreadCpuUtilizationPercent(), heapDelta});
    }

    private void writeSubXML(PrintWriter pw, int indent) {
        // Taken while the XML is written, not at finish, so it can differ from the heap the delta
        // was based on.
        long heapSizeMb = heapSize() / (1024 * 1024);
        Map<String, String> attrs = new LinkedHashMap<String, String>();
        attrs.put("wallClockMs", String.valueOf(jvmInfo.getWallclockMillis()));
        attrs.put("message", this.message);
        if (owner.getClass().getName().startsWith("com.obvelor")) {
            attrs.put("class", owner.getClass().getSimpleName());
        } else {
            attrs.put("class", owner.getClass().getName());
        }
        attrs.put("threadTimeMs", String.valueOf(jvmInfo.getThreadCpuTimeMillis()));
        attrs.put("cpuUtilPercent", String.valueOf(jvmInfo.getThreadCpuUtilizationPercent()));
        attrs.put("heapMb", String.valueOf(heapSizeMb));
        attrs.put("deltaHeapMB", String.valueOf(heapDelta));
        // Only the root element carries the thread name and start date.
        if (this.parent == null) {
            attrs.put("threadName", Thread.currentThread().getName());
            attrs.put("started", startDate.toString());
        }

        XMLUtils.streamIndent(pw, indent);
        XMLUtils.streamOpenTag(pw, "profile", attrs, true);
        pw.append("\n");
        for (Profiler p : children) {
            // Children are written depth-first in the order they started, each level four more
            // spaces in.
            p.writeSubXML(pw, indent + 4);
        }
        XMLUtils.streamIndent(pw, indent);
        XMLUtils.streamCloseTag(pw, "profile");
        pw.append("\n");

    }

    /**
     * @return a XML report of the entire contents of this object and all sub-objects
     */
    private String getLongDesc() {
        StringWriter stringWriter = new StringWriter();
        PrintWriter pw = new PrintWriter(stringWriter);
        this.writeSubXML(pw, 0);
        pw.flush();
        return stringWriter.toString();

    }


    private void logFinish() {
        StringBuilder sb = new StringBuilder(512);
        // After the pop, the stack size is the number of enclosing profilers. For a top-level one,
        // indent is 1, so the summary gets 8 spaces and the closing brace 4, which matches the
        // 4-space opening line from logStart.
        int indent = stackRef.get().size() + 1;
        for (int i = 0; i < indent + 1; i++) {
            sb.append("    ");
        }
        String msg = ModuleCore.resources.get("autogen.utils.Profiler.finish",
                new Object[]{owner.getClass().getSimpleName(), messageNoWhitespace,
                        jvmInfo.getWallclockMillis(), jvmInfo.getThreadCpuTimeMillis(),
                        jvmInfo.getThreadCpuUtilizationPercent(),
                        heapDelta});

        sb.append(msg);

        logger.info(sb.toString());
        sb = new StringBuilder(64);
        for (int i = 0; i < indent; i++) {
            sb.append("    ");
        }
        sb.append("}");
        logger.info(sb.toString());


    }

    /**
     * Disable any further profiling
     */
    public static void disable() {
        logger.info("Disabling profiling");
        PROFILE = false;

    }

    /**
     * @return true if Profiling is enabled; false otherwise
     */
    public static boolean isEnabled() {
        return PROFILE;
    }

    /**
     * Turns on/off all profiling.
     *
     * @param enabled true to enable profiling, false to disable it
     */
    public static void setEnabled(boolean enabled) {
        // Unlike disable, this can also switch profiling back on, and it logs the new state.
        PROFILE = enabled;
        logger.info("Profiling: " + enabled);
    }
}
