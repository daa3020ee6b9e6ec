/*
 * Forwards each VirtualService call for one virtual service deployed in an environment through the
 * inherited invokeMethod, casting each reply to the declared return type. The constructor derives
 * this client's ServiceName from the environment's ServiceName and the service's deploy name, so
 * later calls are addressed to that service and not to the environment itself. Calls that can fail
 * pass the reply through throw helpers before casting, setters send their value boxed while naming
 * the primitive type, and getters for primitives unbox the reply. Related objects such as the
 * owning VSEClient, the CoordinatorClient and the MetricControllerClient come back as replies from
 * the remote side.
 */
package com.obvelor.lisa.net;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.VirtualService;
import com.obvelor.lisa.model.mar.ModelArchiveAuditInfo;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.VirtualServiceStatus;
import com.obvelor.util.ParameterList;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;

/**
 * client side stub object to call across Client-Server to the VirtualService
 * object.
 */
public class VirtualServiceCoordClient extends ClientBase implements VirtualService {
    @NonNls
    public static final String copyrightNotice = "Copyright 2014 Example Corp.  All rights reserved";
    private static final long serialVersionUID = 1L;

    /**
     * constructor creates the ServiceName of this client from the one passed
     * in and the deploy name of the virtual service
     * 
     * @param vse
     *            the incoming service name (for the VSE parent object)
     * @param vsDeployName
     *            the deploy name of the VS service powered by the VSE
     */
    public VirtualServiceCoordClient(ServiceName vse, String vsDeployName) {
        super();
        // The child name is built from the parent environment name with makeServiceNameFromParent;
        // a null vse makes this line throw a NullPointerException.
        ServiceName ours = vse.makeServiceNameFromParent(vsDeployName);
        setServiceName(ours);
    }

    public VirtualServiceCoordClient getClient() throws RemoteException {
        return this;
    }

    // ============
    // ServiceName
    // ============

    public VSEClient getVirtualEnvironment() throws RemoteException {
        // The owning environment comes back in the reply and is cast straight to VSEClient.
        return (VSEClient) invokeMethod("getVirtualEnvironment");
    }

    public String getName() throws RemoteException {
        return (String) invokeMethod("getName");
    }

    public String getModelName() throws RemoteException {
        return (String) invokeMethod("getModelName");
    }

    public String getConfigurationName() throws RemoteException {
        return (String) invokeMethod("getConfigurationName");
    }

    public RunInfo getRunInfo() throws RemoteException {
        return (RunInfo) invokeMethod("getRunInfo");
    }

    public VirtualServiceStatus getServiceInfo() throws RemoteException {
        return (VirtualServiceStatus) invokeMethod("getServiceInfo");
    }

    // ============
    // Admin
    // ============

    public int getConcurrentCapacity() throws RemoteException {
        // Primitive getters unbox the reply, so a null reply throws a NullPointerException rather
        // than returning zero.
        return ((Integer) invokeMethod("getConcurrentCapacity")).intValue();
    }

    public int setConcurrentCapacity(int concurrentCapacity) throws RemoteException, TestDefException,
            IllegalArgumentException {
        // The int is boxed with Integer.valueOf while its type is named as int.
        Object o = invokeMethod("setConcurrentCapacity", new String[] { int.class.getName() },
                new Serializable[] { Integer.valueOf(concurrentCapacity) });
        // throwTestDefException runs first, then throwIllegalArgumentException, and only after
        // both is the reply unboxed as the capacity returned by the remote side.
        throwTestDefException(o);
        throwIllegalArgumentException(o);
        return ((Integer) o).intValue();
    }

    public int getThinkTimeScaleFactor() throws RemoteException {
        return ((Integer) invokeMethod("getThinkTimeScaleFactor")).intValue();
    }

    public void setThinkTimeScaleFactor(int percent) throws RemoteException {
        // percent is sent as is; this method does no range check on it.
        invokeMethod("setThinkTimeScaleFactor", new String[] { int.class.getName() },
                new Serializable[] { Integer.valueOf(percent) });
    }

    public boolean isAutoRestartEnabled() throws RemoteException {
        return ((Boolean) invokeMethod("isAutoRestartEnabled")).booleanValue();
    }

    public boolean isLearnedSomething() throws RemoteException {
        return ((Boolean) invokeMethod("isLearnedSomething")).booleanValue();
    }

    public void setAutoRestartEnabled(boolean autoRestart) throws RemoteException {
        // Boxed with Boolean.valueOf, named as the primitive boolean; the reply is ignored.
        invokeMethod("setAutoRestartEnabled", new String[] { boolean.class.getName() },
                new Serializable[] { Boolean.valueOf(autoRestart) });
    }

    public String getGroupTag() throws RemoteException {
        return (String) invokeMethod("getGroupTag");
    }

    public void setGroupTag(String tagName) throws RemoteException {
        // The tag name is sent as given, including null, and the reply is ignored.
        invokeMethod("setGroupTag", new String[] { String.class.getName() }, new Serializable[] { tagName });
    }

    public CoordinatorClient getCoordinator() throws RemoteException {
        return (CoordinatorClient) invokeMethod("getCoordinator");
    }

    public MetricControllerClient getMetricController() throws RemoteException {
        return (MetricControllerClient) invokeMethod("getMetricController");
    }

    public int getStatus() throws RemoteException {
        return ((Integer) invokeMethod("getStatus")).intValue();
    }

    public String getStatusDescription() throws RemoteException {
        return (String) invokeMethod("getStatusDescription");
    }

    public String getNotRunnableReason() throws RemoteException {
        return (String) invokeMethod("getNotRunnableReason");
    }

    public long getStartTime() throws RemoteException {
        return ((Long) invokeMethod("getStartTime")).longValue();
    }

    public long getStopTime() throws RemoteException {
        return ((Long) invokeMethod("getStopTime")).longValue();
    }

    public long getUpTime() throws RemoteException {
        return ((Long) invokeMethod("getUpTime")).longValue();
    }

    public String getUpTimeAsString() throws RemoteException {
        return (String) invokeMethod("getUpTimeAsString");
    }

    public long getTransactionCount() throws RemoteException {
        return ((Long) invokeMethod("getTransactionCount")).longValue();
    }

    public void resetTransactionCounts() throws RemoteException {
        // Fire-and-read call: the reply is ignored, but unlike invokeMethodAsync this still goes
        // through invokeMethod.
        invokeMethod("resetTransactionCounts");
    }

    public String getResourceName() throws RemoteException {
        return (String) invokeMethod("getResourceName");
    }

    public String getDriverClassName() throws RemoteException {
        return (String) invokeMethod("getDriverClassName");
    }

    public ExecutionMode getExecutionMode() throws IllegalArgumentException, TestDefException, RemoteException {
        // Even with no arguments the reply is checked, TestDefException first and then
        // IllegalArgumentException, before it is cast to ExecutionMode.
        Object o = invokeMethod("getExecutionMode");
        throwTestDefException(o);
        throwIllegalArgumentException(o);
        return (ExecutionMode) o;
    }

    public void setExecutionMode(ExecutionMode executionMode) throws TestDefException, RemoteException {
        // The mode is sent as the single argument; only throwTestDefException is run on the reply,
        // which is then dropped.
        Object o = invokeMethod("setExecutionMode", new String[] { ExecutionMode.class.getName() },
                new Serializable[] { executionMode });
        throwTestDefException(o);
    }

    public ExecutionMode[] getSupportedExecutionModes() throws RemoteException {
        // The reply is cast straight to an ExecutionMode array with no error check.
        return (ExecutionMode[]) invokeMethod("getSupportedExecutionModes");
    }

    public ModelArchiveAuditInfo getAuditInfo() throws RemoteException {
        return (ModelArchiveAuditInfo) invokeMethod("getAuditInfo");
    }

    public ParameterList getExtraInfo() throws RemoteException {
        return (ParameterList) invokeMethod("getExtraInfo");
    }

    public List<TestEvent> getMatchingEvents() throws RemoteException {
        // Raw casts: the TestEvent element types, and for the nested lists the inner list types,
        // are not checked here.
        return (List) invokeMethod("getMatchingEvents");
    }

    public LinkedList<LinkedList<TestEvent>> getRequestEventSets() throws RemoteException {
        return (LinkedList) invokeMethod("getRequestEventSets");
    }

    public int getErrorCount() throws RemoteException {
        return ((Integer) invokeMethod("getErrorCount")).intValue();
    }

    public LinkedList<LinkedList<TestEvent>> getErrorEventSets() throws RemoteException {
        return (LinkedList) invokeMethod("getErrorEventSets");
    }

    public long getPeakTransactionsPerSecond() throws RemoteException {
        // Both rate getters unbox a Long reply, so a null reply throws a NullPointerException.
        return ((Long) invokeMethod("getPeakTransactionsPerSecond")).longValue();
    }

    public long getCurrentTransactionsPerSecond() throws RemoteException {
        return ((Long) invokeMethod("getCurrentTransactionsPerSecond")).longValue();
    }
}
