/*
 * Forwards each VirtualServiceEnvironment call to a remote environment through the inherited
 * invokeMethod and invokeMethodAsync, sending the remote method name, an array of parameter type
 * names and a matching array of Serializable argument values. Replies come back as plain objects
 * and are cast to the declared return type; where a call can fail, the reply is first passed
 * through one or more throw helpers and only then cast or dropped. addService and updateService
 * swap in a longer timeout for the duration of the call and put the saved one back in a finally
 * block, so the shared timeout is restored even when the call throws. stopEnvironment and
 * configureDeleteSweepThread are sent asynchronously and read no reply.
 */
package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.VirtualService;
import com.obvelor.lisa.coordinator.VirtualServiceEnvironment;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.vse.DataProtocolConfig;
import com.obvelor.lisa.vse.ExecutionMode;
import com.obvelor.lisa.vse.PeriodicMetricDTO;
import com.obvelor.lisa.vse.TransactionCountsDTO;
import com.obvelor.lisa.vse.VSRecordedTransaction;
import com.obvelor.lisa.vse.VSRecordingDetails;
import com.obvelor.lisa.vse.VSRecordingStatus;
import com.obvelor.lisa.vse.VSRecordingTransportProtocol;
import com.obvelor.lisa.vse.VirtualServiceStatus;
import com.obvelor.util.StrUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * client-side stub Client-Proxy for a remote VSE (VirtualServiceEnvironment)
 * object. A VSEClient implements the VirtualServiceEnvironment interface.
 */
public class VSEClient extends ServiceManagerSupportClient implements VirtualServiceEnvironment {
    private static final long serialVersionUID = 1L;
    /**
     * Read once when the class loads, from the system property lisa.net.vse.longer.timeout.ms,
     * with 45000 ms given to StrUtil.safeIntValue as the fallback value; only the two
     * archive-deploying calls use it.
     */
    private static final long LONGER_TIMEOUT = StrUtil.safeIntValue(System
            .getProperty("lisa.net.vse.longer.timeout.ms"), 45000);

    /**
     * @param sn
     *            the ServiceName of our server
     */
    public VSEClient(ServiceName sn) {
        super(sn);
    }

    // ==============
    // ServiceManager
    // ==============

    public String getName() throws RemoteException {
        return (String) invokeMethod("getName");
    }

    /**
     * return the start time (ms)
     * 
     * @return the time (ms) the service started at
     */
    public long getStartTime() throws RemoteException {
        // The reply is unboxed from Long, so a null reply would end in a NullPointerException here
        // rather than a zero start time.
        return ((Long) invokeMethod("getStartTime")).longValue();
    }

    public String getLisaVersion() throws RemoteException {
        return (String) invokeMethod("getLisaVersion");
    }

    public String getOsName() throws RemoteException {
        return (String) invokeMethod("getOsName");
    }

    public String getJavaVersion() throws RemoteException {
        return (String) invokeMethod("getJavaVersion");
    }

    // ==============
    // VSEInfo
    // ==============

    public Set<String> getServiceNames() throws RemoteException {
        // Raw casts: the element types of the returned collections are not checked here, only when
        // callers read the elements.
        return (Set) invokeMethod("getServiceNames");
    }

    public Map<String, VirtualServiceCoordClient> getServices() throws RemoteException {
        return (Map) invokeMethod("getServices");
    }

    public Map<String, VirtualServiceStatus> getServiceInfo() throws RemoteException {
        return (Map) invokeMethod("getServiceInfo");
    }

    public Map<String, VSRecordingStatus> getRecordingInfo() throws RemoteException {
        return (Map) invokeMethod("getRecordingInfo");
    }

    public VirtualService getService(String name) throws IllegalArgumentException, RemoteException {
        // The type-name array and the value array must stay the same length and in the same order,
        // since together they describe the remote method's signature and its arguments.
        Object o = invokeMethod("getService", new String[] { String.class.getName() },
                new Serializable[] { name });
        // The error check runs on the reply before the cast, so the cast only happens after
        // throwIllegalArgumentException has seen the reply.
        throwIllegalArgumentException(o);
        return (VirtualService) o;
    }

    public ModelArchive getModelArchive(String name) throws RemoteException, IllegalArgumentException {
        Object o = invokeMethod("getModelArchive", new String[] { String.class.getName() },
                new Serializable[] { name });
        throwIllegalArgumentException(o);
        return (ModelArchive) o;
    }

    // ==============
    // toplevel VSE methods
    // ==============

    public void addService(ModelArchive archive) throws Exception {
        // The current timeout is saved so the finally block can put it back; without that, every
        // later call on this client would keep the longer limit.
        long save = getTimeout();
        try {
            // Deploying an archive gets LONGER_TIMEOUT, 45000 ms unless the system property
            // overrides it, instead of the client's normal timeout.
            setTimeout(LONGER_TIMEOUT);
            Object o = invokeMethod("addService", new String[] { ModelArchive.class.getName() },
                    new Serializable[] { archive });
            throwIllegalArgumentException(o);
            // Two checks in order: throwIllegalArgumentException first, then throwLisaException;
            // the reply carries no result, so it is dropped after the checks.
            throwLisaException(o);
        } finally {
            setTimeout(save);
        }
    }

    public void updateService(ModelArchive archive) throws IllegalArgumentException, RemoteException, Exception {
        long save = getTimeout();
        try {
            setTimeout(LONGER_TIMEOUT);
            // Same save, raise, restore timeout pattern as addService, since an update also ships
            // a whole ModelArchive.
            Object o = invokeMethod("updateService", new String[] { ModelArchive.class.getName() },
                    new Serializable[] { archive });
            throwIllegalArgumentException(o);
            throwException(o); // can be lots of exceptions
        } finally {
            setTimeout(save);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void removeService(String name) throws IllegalArgumentException, RemoteException {
        Object o = invokeMethod("removeService", new String[] { String.class.getName() },
                new Serializable[] { name });
        // removeService returns nothing, so the reply matters only for the argument check.
        throwIllegalArgumentException(o);
    }

    public void removeRecording(String name) throws IllegalArgumentException, IllegalStateException, RemoteException {
        Object o = invokeMethod("removeRecording", new String[] { String.class.getName() },
                new Serializable[] { name });
        throwIllegalArgumentException(o);
        // The argument check runs before the state check, so a reply that
        // throwIllegalArgumentException reacts to stops here before throwIllegalStateException is
        // reached.
        throwIllegalStateException(o);
    }

    /**
     * {@inheritDoc}
     */
    public void startService(String name) throws IllegalArgumentException, IllegalStateException, RemoteException,
            Exception {
        Object o = invokeMethod("startService", new String[] { String.class.getName() },
                new Serializable[] { name });
        throwIllegalArgumentException(o);
        throwIllegalStateException(o);
        // Three checks in a fixed order, argument, then state, then the general throwException
        // helper, each run on the same reply.
        throwException(o);
    }

    public void stopService(String name) throws IllegalArgumentException, IllegalStateException, RemoteException,
            Exception {
        Object o = invokeMethod("stopService", new String[] { String.class.getName() },
                new Serializable[] { name });
        throwIllegalArgumentException(o);
        throwException(o);
    }

    public void stopEnvironment() throws RemoteException {
    	// Sent with invokeMethodAsync, so this returns without waiting for the environment to stop
    	// and without reading any reply.
    	invokeMethodAsync("stopEnvironment");
    }

    public long getRollingTransactionCount() throws RemoteException {
        return ((Long) invokeMethod("getRollingTransactionCount")).longValue();
    }

    public long getLifetimeTransactionCount() throws RemoteException {
        return ((Long) invokeMethod("getLifetimeTransactionCount")).longValue();
    }

    public void setExecutionMode(String name, ExecutionMode mode) throws IllegalArgumentException,
            IllegalStateException, TestDefException, RemoteException {
        // Two parameters, the service name and the ExecutionMode, named in the type array in the
        // same order as the values.
        Object o = invokeMethod("setExecutionMode", new String[] { String.class.getName(),
                ExecutionMode.class.getName() }, new Serializable[] { name, mode });
        throwIllegalArgumentException(o);
        throwIllegalStateException(o);
        // Checks run argument, then state, then throwTestDefException, matching the order of the
        // declared exceptions.
        throwTestDefException(o);
    }

    public long getDeleteCyclePeriod() throws RemoteException {
        return ((Long) invokeMethod("getDeleteCyclePeriod")).longValue();
    }

    public long getDeleteDataAge() throws RemoteException {
        return ((Long) invokeMethod("getDeleteDataAge")).longValue();
    }

    public int getStatus() throws RemoteException {
        // Unlike the other primitive getters, the reply is read into an Integer first, so a null
        // reply maps to -2 instead of failing on unboxing.
        Integer status = (Integer) invokeMethod("getStatus");
        // -2 is reported when the remote side returns no status
        return status == null ? -2 : status.intValue();
    }

    public String getStatusDescription() throws RemoteException {
        return (String) invokeMethod("getStatusDescription");
    }

    /**
     * @see com.obvelor.lisa.coordinator.VirtualServiceEnvironment#canDeployResource(java.net.URI)
     */
    public boolean canDeployResource(URI resourceUri) throws RemoteException {
        // The URI is sent as the argument; the Boolean reply is unboxed, so a null reply would
        // throw a NullPointerException.
        return ((Boolean) invokeMethod("canDeployResource", new String[] { URI.class.getName() },
                new Serializable[] { resourceUri })).booleanValue();
    }

    public Set<String> getGroupTags() throws RemoteException {
        return (Set) invokeMethod("getGroupTags");
    }

    public Collection<VSRecordingTransportProtocol> getRecordingTransportProtocols() throws RemoteException {
        return (Collection) invokeMethod("getRecordingTransportProtocols");
    }

    public VSRecordingDetails getRecordingDetails(String recordingName) throws IOException, RemoteException {
        // The one-argument overload asks for the details of a single recording by name and checks
        // the reply before casting.
        Object o = invokeMethod("getRecordingDetails", new String[] { String.class.getName() },
                new Serializable[] { recordingName });
        throwIllegalArgumentException(o);
        return (VSRecordingDetails) o;
    }

    public Collection<VSRecordingDetails> getRecordingDetails() throws IOException, RemoteException {
        // Same remote method name as the one-argument overload, but sent with no type names, which
        // selects the no-argument form that returns every recording's details.
        return (Collection) invokeMethod("getRecordingDetails");
    }

    public void setRecordingDetails(String recordingName, VSRecordingDetails details) throws IOException,
            RemoteException {
        // Argument order is recording name then details, matching the type-name array.
        Object o = invokeMethod("setRecordingDetails", new String[] { String.class.getName(),
                VSRecordingDetails.class.getName() }, new Serializable[] { recordingName, details });
        throwIllegalArgumentException(o);
    }

    public void startRecordingSession(String vrsName) throws RemoteException, FileNotFoundException {
        Object o = invokeMethod("startRecordingSession", new String[] { String.class.getName() },
                new Serializable[] { vrsName });
        // Only throwIllegalStateException is run on the reply, and nothing is returned.
        throwIllegalStateException(o);
    }

    public List<DataProtocolConfig> getRecordingRequestDataProtocols() throws RemoteException {
        return (List) invokeMethod("getRecordingRequestDataProtocols");
    }

    public List<DataProtocolConfig> getRecordingResponseDataProtocols() throws RemoteException {
        return (List) invokeMethod("getRecordingResponseDataProtocols");
    }

    public void stopRecordingSession(String vrsName) throws RemoteException, FileNotFoundException, Exception {
        Object o = invokeMethod("stopRecordingSession", new String[] { String.class.getName() },
                new Serializable[] { vrsName });
        // As in startRecordingSession, only throwIllegalStateException is run on the reply.
        throwIllegalStateException(o);
    }

    public String addRecording(VSRecordingDetails details) throws IllegalArgumentException, RemoteException, Exception {
        return (String) invokeMethod("addRecording", new String[] { VSRecordingDetails.class.getName() },
                new Serializable[] { details });
    }

    public Collection<PeriodicMetricDTO> getPeriodicMetric(String vseName, String serviceName, String metricName,
            Date startDate, Date endDate) throws RemoteException {
        // Five parameters in the order String, String, String, Date, Date; the two Date bounds are
        // sent as given, with no ordering or null check here.
        return (Collection) invokeMethod("getPeriodicMetric", new String[] { String.class.getName(),
                String.class.getName(), String.class.getName(), Date.class.getName(), Date.class.getName() },
                new Serializable[] { vseName, serviceName, metricName, startDate, endDate });
    }

    public Collection<TransactionCountsDTO> getTransactionCounts(String vseName, String serviceName, String metricName,
            Date startDate, Date endDate) throws RemoteException {
        return (Collection) invokeMethod("getTransactionCounts", new String[] { String.class.getName(),
                String.class.getName(), String.class.getName(), Date.class.getName(), Date.class.getName() },
                new Serializable[] { vseName, serviceName, metricName, startDate, endDate });
    }

    public void configureDeleteSweepThread(long deleteCyclePeriod, long deleteDataAge) throws RemoteException {
    	// The type names are the primitive long, while the values are boxed with Long.valueOf
    	// because the argument array holds Serializable objects; being asynchronous, no error
    	// reply is read.
    	invokeMethodAsync("configureDeleteSweepThread", new String[] { long.class.getName(), long.class.getName() },
                new Serializable[] { Long.valueOf(deleteCyclePeriod), Long.valueOf(deleteDataAge) });
    }

    /**
     * @return this client object
     * @throws RemoteException
     *             if the client objects throws it
     */
    public VSEClient getClient() throws RemoteException {
        return this;
    }

    /**
     * adaptTo declares no checked exception, so a RemoteException from the remote call is wrapped
     * in an unchecked RuntimeException below.
     */
    public <T> T adaptTo(Class<T> adapterType) {
        T result = null;

        if (adapterType == null) {
            // a null adapterType returns null
        } else {
            try {
                // The Class object itself is the argument, and the reply is cast to T unchecked,
                // so a wrong type only surfaces where the caller uses the result.
                result = (T) invokeMethod("adaptTo", new String[] { Class.class.getName() },
                        new Serializable[] { adapterType });
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            }
        }

        return result;
    }

    /** @return the port number the service is on */
    public int getPort() throws RemoteException {
        // The reply is unboxed from Integer, so a null reply would throw a NullPointerException.
        return ((Integer) invokeMethod("getPort")).intValue();
    }

    public String getLabName() throws RemoteException {
        return (String) invokeMethod("getLabName");
    }

    /** @return the list of IP addresses reported by the VSE */
    public List<InetAddress> getInetAddresses() throws RemoteException {
        return (List) invokeMethod("getInetAddresses");
    }

    public List<VSRecordedTransaction> getTransactionList(String recordingId, Integer startTxn, Integer txnCount,
            boolean applyDPH) throws IOException {
        // startTxn and txnCount are boxed Integers and are passed through unchecked, so they may
        // be null as far as this method goes; applyDPH is boxed with Boolean.valueOf while its
        // type is named boolean.
        Object o = invokeMethod("getTransactionList", new String[] { String.class.getName(), Integer.class.getName(),
                Integer.class.getName(), boolean.class.getName() }, new Serializable[] { recordingId, startTxn,
                txnCount, Boolean.valueOf(applyDPH) });
        // The IOException check runs before the reply is cast to a List.
        throwIOException(o);
        return (List) o;
    }

    public VSRecordedTransaction getTransaction(String recordingId, Integer transactionId, boolean applyDPH)
            throws IOException {
        // Same pattern as getTransactionList: recording id, boxed transaction id and the boolean
        // flag, then an IOException check before the cast.
        Object o = invokeMethod("getTransaction", new String[] { String.class.getName(), Integer.class.getName(),
                boolean.class.getName() }, new Serializable[] { recordingId, transactionId, Boolean.valueOf(applyDPH) });
        throwIOException(o);
        return (VSRecordedTransaction) o;
    }

    public List<VSRecordedTransaction> clearTransactionList(String recordingId) throws IOException {
        Object o = invokeMethod("clearTransactionList", new String[] { String.class.getName() },
                new Serializable[] { recordingId });
        // The reply is checked for an IOException and then returned as a raw List cast.
        throwIOException(o);
        return (List) o;
    }

    public ModelArchive finishRecordingSession(String recordingId) throws RemoteException {
        Object o = invokeMethod("finishRecordingSession", new String[] { String.class.getName() },
                new Serializable[] { recordingId });
        // No error check is run here; the reply is cast as is, so a null reply comes back as null.
        return (ModelArchive) o;
    }

    public boolean isPerformanceVSE() throws RemoteException {
        return ((Boolean) invokeMethod("isPerformanceVSE")).booleanValue();
    }

    public void setPerformanceVSE(boolean performance) throws RemoteException {
        // The boolean is boxed with Boolean.valueOf and named as the primitive type; the reply is
        // ignored.
        invokeMethod("setPerformanceVSE", new String[] { boolean.class.getName() },
                new Serializable[] { Boolean.valueOf(performance) });
    }
}
