/*
 * Stands in locally for a coordinator whose state is pushed in from outside and whose requested
 * actions are queued as text commands. pushStatusInfo stores status and timing and drains the
 * queue in the same call, so each poll returns the commands queued since the previous one.
 * startTest, endTest, raiseException and a final decreaseInterest are not performed here. They
 * become "SOURCE/method/xml" strings for the polling side. Test events are dispatched to locally
 * registered listeners, and failure events are collected. Several getters return null, and many
 * management operations throw UnsupportedOperationException.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.net.CoordinatorClient;
import com.obvelor.lisa.net.CoordinatorServerClient;
import com.obvelor.lisa.stats.MetricController;
import com.obvelor.lisa.stats.StatKeeper;
import com.obvelor.lisa.stats.TestRunInfo;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.IDataSetManager;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestEventMgr;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLObjectSerialization;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EmptyStackException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public final class CoordinatorProxy implements Coordinator {
    /**
     * The receiver is told whenever the local listener set changes.
     */
    private CoordinatorDataReceiver receiver;
    private MCProxy mcProxy;
    private TestEventMgr eventManager;
    private String uniqueId;
    private String locator;
    private TestCase model;
    private RunInfo runInfo;
    private String runName;
    private ModelArchive archive;
    /**
     * This flag is passed into BaseCoordinator.handleFailureEvents and replaced by its return
     * value on each fired event.
     */
    private boolean doTruncationWarning = true;
    private int status;
    private long startTime;
    private long estimatedEndTime;
    private long actualTestTime;
    /**
     * Collects failure events via handleFailureEvents. The size and presence checks are
     * synchronized.
     */
    private List<TestEvent> errorEvents;
    /**
     * Pending command strings, written by queueCommand and emptied by pushStatusInfo.
     */
    private LinkedBlockingQueue<String> commands;
    /**
     * Counts interested users. Reaching zero or below queues a destroy command.
     */
    private AtomicInteger useCount;

    public CoordinatorProxy(CoordinatorDataReceiver receiver, String uniqueId) {
        this.receiver = receiver;
        this.uniqueId = uniqueId;
        mcProxy = new MCProxy(this);
        errorEvents = new LinkedList<TestEvent>();
        eventManager = new TestEventMgr("coordProxy");
        commands = new LinkedBlockingQueue<String>();
        useCount = new AtomicInteger();
    }

    /**
     * Until this is called, the locator, model, run info, run name and archive getters return
     * null.
     */
    public void setStaticInfo(String locator, TestCase model, RunInfo runInfo, String runName, ModelArchive archive) {
        this.locator = locator;
        this.model = model;
        this.runInfo = runInfo;
        this.runName = runName;
        this.archive = archive;
    }

    /**
     * Returns null, not an empty list, when nothing was queued. For example, after startTest and
     * endTest(false), the next call returns both strings in queue order, and the following call
     * returns null unless more were queued.
     */
    List<String> pushStatusInfo(int status, long startTime, long estimatedEndTime, long actualTestTime) {
        List<String> queued = new ArrayList<String>();
        this.status = status;
        this.startTime = startTime;
        this.estimatedEndTime = estimatedEndTime;
        this.actualTestTime = actualTestTime;
        commands.drainTo(queued);
        return queued.size() == 0 ? null : queued;
    }

    public void increaseInterest() {
        useCount.incrementAndGet();
    }

    public void decreaseInterest() {
        // One increase followed by one decrease drops the count to 0 and queues "destroy". Each
        // further decrease queues another destroy.
        if (useCount.decrementAndGet() < 1) {
            queueCommand(Source.COORDINATOR, "destroy");
        }
    }

    public String getName() {
        return "local";
    }

    public String getLocator() {
        return locator;
    }

    public ModelArchive getModelArchive() {
        return archive;
    }

    public synchronized void addTestEventListener(TestEventListener listener, int[] filter) {
        // A null or empty filter is replaced by TestEvent.defaultFilter.
        if (filter == null || filter.length == 0) {
            filter = TestEvent.defaultFilter;
        }
        eventManager.addListener(listener, filter);
        receiver.markEventListeningChanged();
    }

    public synchronized void removeTestEventListener(TestEventListener listener) {
        eventManager.removeListener(listener);
        receiver.markEventListeningChanged();
    }

    public String notifyOfRemoteEventListener(String listenerId, int[] filter) {
        throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.coordinator.CoordinatorProxy.str.1", new String[0]));
    }

    public void updateRemoteEventListener(String listenerId, int[] filter) {
        throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.coordinator.CoordinatorProxy.str.1", new String[0]));
    }

    public void removeRemoteEventListener(String listenerId) {
        throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.coordinator.CoordinatorProxy.str.1", new String[0]));
    }

    public CoordinatorClient getParent() {
        return null;
    }

    public void setParent(CoordinatorClient parent) {
        throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.coordinator.CoordinatorProxy.str.1", new String[0]));
    }

    public void stageModelArchive(ModelArchive mar) {
        throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.coordinator.CoordinatorProxy.str.1", new String[0]));
    }

    public String getRunName() {
        return runName;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public int getStatus() {
        return status;
    }

    public RunInfo getRunInfo() {
        return runInfo;
    }

    public CoordinatorServerClient getCoordinatorServer() {
        return null;
    }

    public ParameterList getDefaultReportHistoryParameters() {
        return null;
    }

    public MetricController getMetricController() {
        return mcProxy;
    }

    MCProxy getMCProxy() {
        return mcProxy;
    }

    public void startTest() {
        queueCommand(Source.COORDINATOR, "startTest");
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEstimatedEndTime() {
        return estimatedEndTime;
    }

    public long getActualTestTime() {
        return actualTestTime;
    }

    public TestRunInfo getTestStats() {
        return null;
    }

    public StatKeeper getStats() {
        return null;
    }

    public StatKeeper getFinalStats(String uniqueId) {
        return null;
    }

    /**
     * This is true once any failure event has been collected by fireTestEvent.
     */
    public synchronized boolean hasTestErrorFired() {
        return getErrorEventListSize() > 0;
    }

    public List<TestEvent> getErrorEvents() {
        return errorEvents;
    }

    public synchronized int getErrorEventListSize() {
        return errorEvents == null ? 0 : errorEvents.size();
    }

    public String makeMessageFromErrorEvents() {
        return "REVIEW: TBI";
    }

    public void endTest(boolean immediately) {
        // The flag is boxed so it becomes part of the serialized argument array.
        queueCommand(Source.COORDINATOR, "endTest", immediately ? Boolean.TRUE : Boolean.FALSE);
    }

    public void setRunName(String runName) {
        this.runName = runName;
    }

    public void fireTestEvent(TestEvent event) {
        eventManager.pushEvent(event);
        // Listeners are notified first, then the event is checked for failures and possibly added
        // to errorEvents.
        doTruncationWarning = BaseCoordinator.handleFailureEvents(event, errorEvents, doTruncationWarning);
    }

    public void fireTestEvents(TestEvent[] ev) {
        for (int i = 0; i < ev.length; i++) {
            fireTestEvent(ev[i]);
        }
    }

    public void raiseException(TestRunException ex) {
        queueCommand(Source.COORDINATOR, "raiseException", ex);
    }

    /**
     * Nothing happens here. Destruction is requested through the queued "destroy" command instead.
     */
    public void destroy() {
    }

    public List<TestCase> getCurrentTests() {
        // Returns a fixed-size list holding just the model, which is null before setStaticInfo.
        return Arrays.asList(model);
    }

    public List<TestCase> getAllTests() {
        return getCurrentTests();
    }

    public IDataSetManager getDataSetManager() {
        throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.coordinator.CoordinatorProxy.str.6", new String[0]));
    }

    public Map<String, DataSet> getDataSets() {
        throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.coordinator.CoordinatorProxy.str.6", new String[0]));
    }

    public void registerSyncPoint(String syncPointName) {
        throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.coordinator.CoordinatorProxy.str.6", new String[0]));
    }

    public void waitForSyncPoint(String syncPointName, long maximumWaitTime) {
        throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.coordinator.CoordinatorProxy.str.6", new String[0]));
    }

    public ServiceName getServiceName() {
        return null;
    }

    public CoordinatorClient getClient() {
        return null;
    }

    public boolean monitorAlert() {
        return true;
    }

    /**
     * For example, endTest(true) queues "COORDINATOR/endTest/" followed by the XML of a
     * one-element array holding TRUE. The queue is created without a bound, so offer succeeds on
     * the first try.
     */
    void queueCommand(Source source, String method, Object... arguments) {
        String text = source.name() + "/" + method + "/" + XMLObjectSerialization.safeObjectToXML(arguments);
        while (!commands.offer(text)) {
        }
    }

    /**
     * The source name becomes the first slash-separated segment of each command string.
     */
    public static enum Source {COORDINATOR, METRICS_CONTROLLER}

    public String gc() throws RemoteException {
        throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.coordinator.CoordinatorProxy.str.6", new String[0]));
    }

    public byte[] getDiagnosticZip() throws RemoteException {
        throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.coordinator.CoordinatorProxy.str.6", new String[0]));
    }

    public String dumpThreads(String dumpName) throws RemoteException {
        throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.coordinator.CoordinatorProxy.str.6", new String[0]));
    }

    public String dumpHeap(String dumpName) throws RemoteException {
        throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.coordinator.CoordinatorProxy.str.6", new String[0]));
    }

    public Map<String, Number> getMetrics() throws RemoteException {
        throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.coordinator.CoordinatorProxy.str.6", new String[0]));
    }

    public Map<String, Number> getMetrics(int oldDataMinutes) throws RemoteException {
        throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.coordinator.CoordinatorProxy.str.6", new String[0]));
    }

    public Map<String, Number> getMetrics(int oldDataMinutes, boolean clientsSeparate) throws RemoteException {
        throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.coordinator.CoordinatorProxy.str.6", new String[0]));
    }

    public void pushLogging(String newlog4jLogLevel) throws RemoteException {
        throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.coordinator.CoordinatorProxy.str.6", new String[0]));
    }

    public void popLogging() throws RemoteException, EmptyStackException {
        throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.coordinator.CoordinatorProxy.str.6", new String[0]));
    }

    public Map<String, MobileDeviceInfo> getAttachedMobileDevices() throws RemoteException {
        throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.coordinator.CoordinatorProxy.str.6", new String[0]));
    }

    public void configureForLoadTest() throws RemoteException {
        throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.coordinator.CoordinatorProxy.str.6", new String[0]));
    }

    public boolean isLoadTesting() throws RemoteException {
        throw new UnsupportedOperationException(ModuleCore.resources.get("autogen.coordinator.CoordinatorProxy.str.6", new String[0]));
    }

}
