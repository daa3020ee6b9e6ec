package com.obvelor.lisaint.agent;

import com.obvelor.lisa.remote.transactions.TransactionFrame;
import com.obvelor.lisaint.CompInfo;
import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.JvmInfo;
import com.obvelor.lisaint.TransInfo;
import com.obvelor.util.StrUtil;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The test side of agent-based Pathfinder: it marks the client transaction of each step as a
 * TransactionFrame, tracks the threads whose calls belong to that transaction, and turns the
 * completed frame tree (the client frame with the frames the agents recorded below it) into the
 * Integrator the LISA integration filters and assertions read.
 */
public class AgentIntegrator {

    /**
     * The logger name is written out and matches this class's full name.
     */
    private static Log log = LogFactory.getLog("com.obvelor.lisaint.agent.AgentIntegrator");

    /**
     * Agent-based Pathfinder is off when lisa.pathfinder.agent is set to false.
     */
    private static final boolean AVAILABLE = StrUtil.safeBooleanValue(System.getProperty("lisa.pathfinder.agent"), true);

    /** Nesting count of installTrackingSocket calls on the current thread. */
    private static final ThreadLocal<int[]> TRACKING = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            // An int[1] lets the count change in place, so no set() call is needed after each
            // change.
            return new int[1];
        }
    };

    /** Nesting count of installTrackingSocket calls for all threads. */
    private static int globalTracking = 0;

    private AgentIntegrator() {
    }

    /**
     * @return true when agent-based transactions can be marked in this process
     */
    public static boolean isAvailable() {
        return AVAILABLE;
    }

    /**
     * Begin tracking the calls made for the current transaction.
     *
     * @param allThreads true to track calls from every thread, false for the current thread only
     */
    public static void installTrackingSocket(boolean allThreads) {
        // An allThreads install must be ended by an allThreads uninstall, because the shared count
        // and the per-thread count are kept apart.
        if (allThreads) {
            synchronized (AgentIntegrator.class) {
                globalTracking++;
            }
        } else {
            TRACKING.get()[0]++;
        }
    }

    /**
     * End the tracking begun by the matching installTrackingSocket call.
     */
    public static void uninstallTrackingSocket(boolean allThreads) {
        if (allThreads) {
            synchronized (AgentIntegrator.class) {
                // An uninstall with no matching install leaves the count at zero, so a later
                // install still turns tracking on.
                if (globalTracking > 0) {
                    globalTracking--;
                }
            }
        } else {
            int[] depth = TRACKING.get();
            if (depth[0] > 0) {
                depth[0]--;
            }
        }
    }

    /**
     * @return true when calls made on the current thread are tracked
     */
    public static boolean isTracking() {
        // The shared count is read under the same class lock that installs and uninstalls take.
        synchronized (AgentIntegrator.class) {
            if (globalTracking > 0) {
                return true;
            }
        }
        // Only the owning thread ever touches its own count, so this read needs no lock.
        return TRACKING.get()[0] > 0;
    }

    /**
     * Mark a client transaction: the call a test step made, with its arguments, result and
     * duration. The agents add the frames of the server side below it.
     *
     * @param testId the unique id of the test execution
     * @param runInfo run, simulator, instance and test identification
     * @param parent the enclosing frame, or null for a top-level transaction
     * @param name the step name
     * @param args the request
     * @param result the response
     * @param durationNanos the time the call took, in nanoseconds
     * @return the new frame
     */
    public static TransactionFrame addClientTransaction(String testId, Map<String, String> runInfo, TransactionFrame parent,
                                                        String name, Object[] args, Object result, long durationNanos) {
        TransactionFrame frame = new TransactionFrame(testId, runInfo, parent, name, args, result, durationNanos);
        if (log.isDebugEnabled()) {
            log.debug("Marked client transaction " + name + " of test " + testId + (isTracking() ? " (tracked)" : ""));
        }
        return frame;
    }

    /**
     * Convert a frame tree into an Integrator with one transaction: the client frame becomes the
     * TransInfo and every frame below it a component.
     *
     * @param frame the client frame; null gives null
     * @return the integrator
     */
    public static Integrator makeIntegrator(TransactionFrame frame) {
        if (frame == null) {
            return null;
        }
        TransInfo trans = new TransInfo();
        fill(trans, frame);
        Integrator ig = new Integrator();
        ig.addTransaction(trans);
        return ig;
    }

    private static void fill(CompInfo comp, TransactionFrame frame) {
        comp.setName(frame.getName());
        comp.setType(frame.getCategory());
        Object[] args = frame.getArguments();
        // A null array and an empty one both leave the request null.
        comp.setRequest((args == null || args.length == 0) ? null : argsToString(args));
        comp.setResponse((frame.getResult() == null) ? null : String.valueOf(frame.getResult()));
        // Frame times are in nanoseconds.
        long millis = frame.getDuration() / 1000000L;
        comp.setStartTime(frame.getTime());
        // Build time and wall clock get whole milliseconds, because the division truncates:
        // 2,750,000 ns gives 2, and anything under 1,000,000 ns gives 0.
        comp.setBuildTime(millis);
        JvmInfo jvm = new JvmInfo();
        jvm.setWallclockMillis(millis);
        comp.setJvmInfo(jvm);
        // The recursion follows the frame tree, so every frame below the client frame becomes one
        // component, at the same depth.
        for (TransactionFrame child : frame.getChildren()) {
            CompInfo childComp = new CompInfo();
            fill(childComp, child);
            // Each child links back to its parent, so the component tree can be walked upward as
            // well as downward.
            childComp.setParent(comp);
            comp.getChildren().add(childComp);
        }
    }

    private static String argsToString(Object[] args) {
        // One argument is shown as it is. Several are joined one per line, so {"a", 3} gives
        // "a\n3". A null argument shows as "null".
        if (args.length == 1) {
            return String.valueOf(args[0]);
        }
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(arg);
        }
        return sb.toString();
    }
}
