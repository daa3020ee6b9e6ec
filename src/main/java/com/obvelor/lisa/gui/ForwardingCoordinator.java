package com.obvelor.lisa.gui;

import com.obvelor.lisa.coordinator.CoordinatorBridge;
import com.obvelor.lisa.coordinator.CoordinatorImpl;
import com.obvelor.lisa.coordinator.CoordinatorLocator;
import com.obvelor.lisa.coordinator.CoordinatorProxy;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.XMLObjectSerialization;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to forward coordinator information to the
 * proper GUI proxies.  It listens to its own events via the TEM, and
 * forwards them to the GUI through a CoordinatorBridge instance.  It also
 * pushes up dynamic data which the GUI wants to receive, and handles actions
 * which come down through the bridge as well.
 */
public final class ForwardingCoordinator extends CoordinatorImpl {
    /**
     * Passed to Pulse.addObject as the interval for pushDynamicData.
     */
    public static final int PUSH_INTERVAL = 1;
    /**
     * Metric data is pushed only on every third pulse.
     */
    public static final int BIG_PUSH_INTERVAL = 3;
    private TestRegistry registry;
    private CoordinatorBridge bridge;
    private PulseCallback callback;
    /**
     * Stays in the range 0 to 2. At 0 the full metric data is pushed.
     */
    private int pushCycle;

    public ForwardingCoordinator() throws RemoteException {
        super(null, "local");
        setLocator(CoordinatorLocator.createLocalLocator(getUniqueId()).toString());
        pushCycle = 0;
        // Kept in a field so destroy can remove the same instance from Pulse.
        callback = new PulseCallback() {
            public void pulse() {
                pushDynamicData();
            }
        };
    }

    public void register(TestRegistry registry) throws RemoteException {
        this.registry = registry;

        // First, register this ForwardingCoordinator with the local TestRegistry
        bridge = registry.registerLocalRun(getUniqueId());

        // Next, push the basic information to the GUI
        bridge.setStaticInfo(getLocator(), getTestCase(), getRunInfo(), getRunName(), getModelArchive());

        // Now, listen to TEM events from this point on
        tem.addListener(new TestEventListener() {
            public void testEvent(TestEvent evt) throws Exception {
                bridge.forwardEvent(evt.lite());
            }
        }, TestEvent.noFilter);

        // Finally, start the dynamic data pusher on a regular interval
        Pulse.addObject(callback, PUSH_INTERVAL);
    }

    /**
     * All failures are caught and printed, so nothing propagates to the pulse caller. A failure
     * skips the pushCycle advance and any remaining commands.
     */
    private void pushDynamicData() {
        try {
            // take these on the fast interval
            if (realMC != null) {
                bridge.pushBasicMCInfo(realMC.getIntervalSize(), realMC.getSampleRate(), realMC.isPaused());
                bridge.pushMetricStatuses((ArrayList) realMC.getMSIList());

                // take these on the slow interval
                if (pushCycle == 0) {
                    bridge.pushMetricData(realMC.getMetricData());
                }
            }

            // take these on the fast interval
            int status = getStatus();
            long startTime = getStartTime();
            long estimatedEndTime = getEstimatedEndTime();
            long actualTestTime = getActualTestTime();
            List<String> commands = bridge.pushStatusInfo(status, startTime, estimatedEndTime, actualTestTime);
            if (commands != null) {
                for (String cmd : commands) {
                    // Commands have the form "SOURCE/method/xml". The limit of 3 keeps slashes
                    // inside the XML in the third part. A command with fewer parts throws and is
                    // caught below.
                    String[] pieces = cmd.split("/", 3);
                    Object[] args = (Object[]) XMLObjectSerialization.xmlToObject(pieces[2]);
                    processAction(CoordinatorProxy.Source.valueOf(pieces[0]), pieces[1], args);
                }
            }
            pushCycle = (pushCycle + 1) % BIG_PUSH_INTERVAL;
        } catch (Throwable thr) {
            thr.printStackTrace();
        }
    }

    /**
     * Unknown method names are ignored. Arguments are cast by position with no checks.
     */
    private void processAction(CoordinatorProxy.Source src, String method, Object[] args) throws Exception {
        switch (src) {
            case COORDINATOR:
                if ("startTest".equals(method)) {
                    startTest();
                } else if ("endTest".equals(method)) {
                    endTest((Boolean) args[0]);
                } else if ("raiseException".equals(method)) {
                    raiseException((TestRunException) args[0]);
                } else if ("destroy".equals(method)) StageTestSupport.cleanup(this);
                break;
            case METRICS_CONTROLLER:
                if ("setIntervalSize".equals(method)) {
                    realMC.setIntervalSize((Integer) args[0]);
                } else if ("setSampleRate".equals(method)) {
                    realMC.setSampleRate((Integer) args[0]);
                } else if ("setCollectTimeout".equals(method)) {
                    realMC.setCollectTimeout((Integer) args[0]);
                } else if ("modifyScaleLive".equals(method)) {
                    realMC.modifyScaleLive((String) args[0], (Double) args[1]);
                } else if ("startCollecting".equals(method)) {
                    realMC.startCollecting();
                } else if ("pauseCollecting".equals(method)) {
                    realMC.pauseCollecting();
                } else if ("stopCollecting".equals(method)) realMC.stopCollecting();
                break;
        }
    }

    public void destroy() throws RemoteException {
        // Pushing stops before the run is unregistered and cleaned up.
        Pulse.removeObject(callback);
        registry.unregisterLocalRun(getUniqueId());
        StageTestSupport.cleanup(this);
        super.destroy();
    }
}
