package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.BaseCoordinator;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.stats.StatKeeper;
import com.obvelor.lisa.stats.TestRunInfo;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.IDataSetManager;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.AutoRefreshObject;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client-side proxy for a coordinator: nearly every call is forwarded by method name to the server
 * object registered under this client's service name, and the returned value is cast to the
 * interface's return type.
 */
public abstract class CoordinatorClient extends ClientBase implements Coordinator {


    private static final long serialVersionUID = 1L;
    /**
     * Default interval in milliseconds after which cached status values are fetched again from the server.
     */
    public static final int STATUS_VALUE_REFRESH = StrUtil.safeIntValue(System.getProperty("lisa.net.coordstatrefresh"), 1000);

    private int                              refreshStatusInterval   = STATUS_VALUE_REFRESH;
    private boolean                          cacheStatus;
    private String                           locator;

    private String                           stgUnique               = null;
  
    
    /**
     * The caches are transient, so a deserialized copy starts with none and builds them lazily on
     * first use.
     */
    private transient AutoRefreshObject      statusCache;
    private transient AutoRefreshObject      hasErrorFiredCache;
    private transient AutoRefreshObject      errorListSizeCache;

    private transient HashMap<TestEventListener, RemoteEventConsumerSupport> listeners;

    public CoordinatorClient(BaseCoordinator forMe) throws RemoteException {
        setServiceName(forMe.getServiceName());
    }

    /**
     * Creates a Coordinator Client.
     * @param parent the parent's service name, or null if this coordinator has no parent.
     * @param stgUnique the unique id of this coordinator, used to build its service name.
     * @param locator the locator of the coordinator server, or null to ask the server for it.
     */
    public CoordinatorClient(ServiceName parent, String stgUnique, String locator) {
        this.stgUnique = stgUnique;       
        if (parent == null) {
            setServiceName(stgUnique);
        } else {
            setServiceName(parent.makeServiceNameFromParent(stgUnique));
        }

        this.locator = locator;
    }
   
    /**
     * Calls {@link Coordinator#getLocator()} on the server.
     */
    public String getLocator() throws RemoteException {
       // Fetched from the server only once and then kept; a locator given to the constructor is
       // never replaced.
       if (this.locator == null) {
          this.locator = (String) invokeMethod("getLocator");
       }
       return locator;
    }
    
    
    /**
     * @return the refreshStatusInterval
     */
    public synchronized int getRefreshStatusInterval() {
        return refreshStatusInterval;
    }

    /**
     * @param refreshStatusInterval the refreshStatusInterval to set
     */
    public synchronized void setRefreshStatusInterval(int refreshStatusInterval) {
        this.refreshStatusInterval = refreshStatusInterval;
    }

    /**
     * @return the cacheStatus
     */
    public boolean isCacheStatus() {
        return cacheStatus;
    }

    /**
     * @param cacheStatus the cacheStatus to set
     */
    public void setCacheStatus(boolean cacheStatus) {
        this.cacheStatus = cacheStatus;
    }

    /**
     * Get the name from the server
     */
    public String getName() throws RemoteException {
        return (String) invokeMethod("getName");
    }
 
    public synchronized void addTestEventListener(final TestEventListener tel, int[] filter) throws RemoteException {
        
        // A server object for this same service name in this JVM means events can be delivered
        // directly, without a remote consumer.
        LisaServerObject colocatedServer = ServerRequestHandler.lookupServerObject(this.getServiceName());
        
        if (this.listeners == null) {
            this.listeners = new HashMap<TestEventListener, RemoteEventConsumerSupport>();
        }
        
        // ClientBase listeners are proxies themselves, so they always go through a
        // RemoteEventConsumerSupport even when a local server exists.
        if (!(tel instanceof ClientBase) && colocatedServer != null) {
            if (cat.isDebugEnabled()) {
               cat.debug("Found a colocated server on " + this + " to handle TEL " + tel + " filter " + Arrays.toString(filter));
            }
            Coordinator c = (Coordinator)colocatedServer;
            // Listeners registered on the colocated server are not kept in the listeners map, so
            // removeTestEventListener removes them from the colocated server directly.
            c.addTestEventListener(tel, filter);
            
        } else {

            RemoteEventConsumerSupport recs = new RemoteEventConsumerSupport(this, filter, tel);
            // Registering the same listener twice replaces the map entry without destroying the
            // earlier consumer.
            this.listeners.put(tel, recs);
        }
      }
 
    /**
     * Remove a registered test event listener
     * 
     * @param tel test event listener to remove
     */
    public synchronized void removeTestEventListener(TestEventListener tel) throws RemoteException {

        // Null when no listener was ever added through the remote path.
        RemoteEventConsumerSupport recs = this.listeners == null ? null :   this.listeners.get(tel);
        if (recs == null) {
            LisaServerObject colocatedServer = ServerRequestHandler.lookupServerObject(this.getServiceName());
            if (!(tel instanceof ClientBase) && colocatedServer != null) {
                ((Coordinator)colocatedServer).removeTestEventListener(tel);
            } else {
                cat.warn("We didn't find a listener for remote events based on what we were given, possible memory or message leak: " + tel.toString());
            }
        } else {
            recs.destroy();
            if (this.listeners != null) {
                this.listeners.remove(tel);
            }
        }
    }

    /**
     * Let the server side object know that there is a remote test event listener.
     * 
     * @param listenerId This listener identifier.
     * @param filter This is the full filter for all events that this listener
     * is listening for.
     * @return the value returned by the server
     * @throws RemoteException
     */
    public String notifyOfRemoteEventListener(String listenerId, int[] filter) throws RemoteException, TestRunException {
        Object result = invokeMethod("notifyOfRemoteEventListener",
                new String[] { String.class.getName(), int[].class.getName() }, new Serializable[] { listenerId, filter });
        // The server reports failures as a returned exception object, which is rethrown here;
        // otherwise the result is the listener's string reply.
        throwTestRunException(result);
        return (String) result;
   }

 
    /**
     * This signifies that we are now only interested in the following events.
     * @param listenerId This listener identifier.
     * @param filter This is the full filter for all events that this listener
     * is listening for.
     * @throws RemoteException
     */
    public void updateRemoteEventListener(String listenerId, int[] filter) throws RemoteException {
        invokeMethod("updateRemoteEventListener",
                new String[] { String.class.getName(), int[].class.getName() }, new Serializable[] { listenerId, filter });
    }

    /**
     * This signifies that we are no longer interested in this listener. 
     * 
     * @param listenerId This is the unique identifier for this listener.
     */
    public void removeRemoteEventListener(String listenerId) throws RemoteException {
        invokeMethod("removeRemoteEventListener",
                new String[] { String.class.getName() }, new Serializable[] { listenerId });
    }

    /**
     * Get the parent coordinator.
     */
    public CoordinatorClient getParent() throws RemoteException {
        return (CoordinatorClient) invokeMethod("getParent");
    }

    /**
     * Set the parent coordinator.
     */
    public void setParent(CoordinatorClient parent) throws RemoteException {
        invokeMethod("setParent",
                new String[] { CoordinatorClient.class.getName() }, new Serializable[] { parent });
    }

    /**
     * Stage a model archive into this coordinator
     */
    public void stageModelArchive(ModelArchive mar) throws RemoteException, LisaException {
        Object result = invokeMethod("stageModelArchive",
                new String[] { ModelArchive.class.getName() }, new Serializable[] { mar });
        throwLisaException(result);
    }

    /**
     * get the active run name
     */
    public String getRunName() throws RemoteException {
        return (String)invokeMethod("getRunName");
    }

    /**
     * Get the staged unique id for this coordinator
     */
    public synchronized String getUniqueId() throws RemoteException {
        // The id is fetched once; a value given to the constructor is always used instead.
        if (stgUnique == null) {
           stgUnique = (String)invokeMethod("getUniqueId");
        }
        return stgUnique;
    }
    
    public synchronized int getStatus() throws RemoteException {
        // With caching off every call goes to the server; with caching on a status up to one
        // refresh interval old may be returned.
        if (cacheStatus) {
            if (statusCache == null) {
                // The cache keeps the interval in force when it is first built; later calls to
                // setRefreshStatusInterval do not change an existing cache.
                statusCache  = new AutoRefreshObject(refreshStatusInterval, new AutoRefreshObject.Factory() {
                    @Override
                    public Object makeObject() {
                        try {
                            return invokeMethod("getStatus");
                        } catch (RemoteException rex) {
                            // A RemoteException cannot leave makeObject, so it is cached as the
                            // value and rethrown by the caller until the next refresh.
                            return rex;
                        }
                    }});
            }
            Object result = statusCache.getObject();
            if (result instanceof RemoteException) {
                throw (RemoteException)result;
            } else {
                return ((Integer)result).intValue();
            }
        } else {
            return ((Integer)invokeMethod("getStatus")).intValue();
        }
    }

    /**
     * get any run related info
     */
    public RunInfo getRunInfo() throws RemoteException {
        return (RunInfo)invokeMethod("getRunInfo");
    }

    /**
     * Get the owning coordinator server for this client
     */
    public CoordinatorServerClient getCoordinatorServer() throws RemoteException {
        return (CoordinatorServerClient)invokeMethod("getCoordinatorServer");
    }

    /**
     * get a list of default report history parameter
     */
    public ParameterList getDefaultReportHistoryParameters() throws RemoteException {
        return (ParameterList)invokeMethod("getDefaultReportHistoryParameters");
    }

    /**
     * Get the metric controller model for this coordinator
     */
    public MetricControllerClient getMetricController() throws RemoteException {
        return (MetricControllerClient)invokeMethod("getMetricController");
    }

    /**
     * start the test/suite
     */
    public void startTest() throws RemoteException, TestRunException {
        Object result = invokeMethod("startTest");
        throwTestRunException(result);
   }
    
    /**
     * Get the start time in ms.
     */
    public long getStartTime() throws RemoteException {
        Object result = invokeMethod("getStartTime");
        return (Long)result;
    }

    /**
     * Get the estimated end time
     */
    public long getEstimatedEndTime() throws RemoteException {
        Object result = invokeMethod("getEstimatedEndTime");
        return (Long)result;
    }

    /**
     * Get the actual test run time
     */
    public long getActualTestTime() throws RemoteException {
        Object result = invokeMethod("getActualTestTime");
        return (Long)result;
    }

    /**
     * get the test run statistics
     */
    public TestRunInfo getTestStats() throws RemoteException {
        return (TestRunInfo)invokeMethod("getTestStats");
    }

    /**
     * get the stat keeper
     */
    public StatKeeper getStats() throws RemoteException {
        return (StatKeeper)invokeMethod("getStats");
    }

    /**
     * get the stat keeper once the test has finished
     * 
     * @param uniqueIdentifier the unique identifier of the run.
     * @return the stat keeper object
     */
    public StatKeeper getFinalStats(String uniqueIdentifier) throws RemoteException {
        return (StatKeeper)invokeMethod("getFinalStats",
                new String[] { String.class.getName() }, new Serializable[] { uniqueIdentifier });
    }

    /**
     * Get the status of if this client knows that any of the nested suites or suites themselves have failed with an error. This
     * does not mean that this specific client has failed, but just that there is a failure somewhere in this tree.
     * @return true if any nested coordinator has fired an error event
     * 
     */
    public synchronized boolean hasTestErrorFired() throws RemoteException {
        
        // Always cached, whatever isCacheStatus says, so an error may be reported up to one
        // refresh interval late.
        if (hasErrorFiredCache == null) {
            hasErrorFiredCache = new AutoRefreshObject(refreshStatusInterval, new AutoRefreshObject.Factory() {
                @Override
                public Object makeObject() {
                    try {
                        return invokeMethod("hasTestErrorFired");
                    } catch (RemoteException rex) {
                        return rex;
                    }
                }});
        }
        Object result = hasErrorFiredCache.getObject();
        if (result instanceof RemoteException) {
            throw (RemoteException) result;
        } else {
            return ((Boolean) result).booleanValue();
        }

    }

    /**
     * get the list of error events fired
     */
    @SuppressWarnings("unchecked")
    public List<TestEvent> getErrorEvents() throws RemoteException {
        return (List<TestEvent>) invokeMethod("getErrorEvents");
    }

    /**
     * Get the number of error events fired, refreshed from the server at most once per refresh interval.
     * @return
     *         the list size
     */
    public synchronized int getErrorEventListSize() throws RemoteException {
        // Always cached like hasTestErrorFired, so the count can lag getErrorEvents by up to one
        // refresh interval.
        if (errorListSizeCache == null) {
            errorListSizeCache = new AutoRefreshObject(refreshStatusInterval, new AutoRefreshObject.Factory() {
                @Override
                public Object makeObject() {
                    try {
                        return invokeMethod("getErrorEventListSize");
                    } catch (RemoteException rex) {
                        return rex;
                    }
                }
            });
        }
        Object result = errorListSizeCache.getObject();
        if (result instanceof RemoteException) {
            throw (RemoteException) result;
        } else {
            return (Integer) result;
        }
    }

    /**
     * Translate the list of error events into a printable message
     * 
     * @return a formatted message
     */
    public String makeMessageFromErrorEvents() throws RemoteException {
        return (String)invokeMethod("makeMessageFromErrorEvents");
    }


    /**
     * Stop the currently running test
     * 
     * @param immediately set to true to cause running clients to stop immediately.
     */
    public void endTest(boolean immediately) throws RemoteException {
        // Sent asynchronously, so the test may still be running when this returns.
        invokeMethodAsync("endTest", new String[] { boolean.class.getName() }, new Serializable[] { Boolean.valueOf(immediately) });
    }

    /**
     * set the run name
     * 
     * @param runName
     *                the name of the run
     */
    public void setRunName(String runName) throws RemoteException {
        invokeMethod("setRunName", new String[] { String.class.getName() }, new Serializable[] { runName });
    }

    /**
     * Fire a test event
     */
    public void fireTestEvent(TestEvent ev) throws RemoteException {
        invokeMethodAsync("fireTestEvent", new String[] { TestEvent.class.getName() }, new Serializable[] { ev });
    }

    /**
     * Fire multiple test events
     */
    public void fireTestEvents(TestEvent[] ev) throws RemoteException {
        invokeMethodAsync("fireTestEvents", new String[] { TestEvent[].class.getName() }, new Serializable[] { ev });
    }

    /**
     * raise an exception on this coord
     * 
     * @param ex
     *                the exception
     */
    public void raiseException(TestRunException ex) throws RemoteException {
        invokeMethodAsync("raiseException", new String[] { TestRunException.class.getName() }, new Serializable[] { ex });
    }

    /**
     * free up and server resources
     */
    public void destroy() throws RemoteException {
        // Asynchronous, so server resources may still be held when this returns.
        invokeMethodAsync("destroy");
    }

    /**
     * get currently running child clients
     */
    public List<?> getCurrentTests() throws RemoteException {
        return (List<?>) invokeMethod("getCurrentTests");
    }

    /**
     * get all child clients we possibly have
     */
    public List<?> getAllTests() throws RemoteException {
        return (List<?>) invokeMethod("getAllTests");
    }
    
    /**
     * return the master dsm for all tests contained in this coordinator
     *
     * @return Object the dataset manager
     */
    public IDataSetManager getDataSetManager() throws RemoteException {
        return (IDataSetManager)invokeMethod("getDataSetManager");
    }

    /**
     * Get the list of currently used datasets by this coordinator.
     */
    @SuppressWarnings("unchecked")
    public Map<String, DataSet> getDataSets() throws RemoteException {
        return (Map<String, DataSet>)invokeMethod("getDataSets");
    }

    /**
     * register a sync point for use in the test
     * 
     * @param name
     *                the name of the sync point
     */
    public void registerSyncPoint(String name) throws RemoteException {
        invokeMethodAsync("registerSyncPoint", new String[] { String.class.getName() }, new Serializable[] { name });
    }

    /**
     * wait here for somebody to wait for at syncpoint
     * 
     * @param name
     *                the name of the sync point
     * @param howLongMillis how long in milliseconds to wait before we give up
     */
    public void waitForSyncPoint(final String name, final long howLongMillis) throws RemoteException {
        // The wait can outlast the normal call timeout, so the timeout is widened for this call
        // only and restored in finally, even when the call fails.
        long savedTimeout = this.getTimeout();
        try {
            if (howLongMillis > 0) {
                // One extra second lets the server's own timeout expire and answer before the
                // client gives up; for example 5000 ms becomes 6000 ms.
                this.setTimeout(howLongMillis + 1000);
            } else {
                // Zero or a negative value is treated as a wait without limit.
                this.setTimeout(Long.MAX_VALUE);
            }
            invokeMethod("waitForSyncPoint",
                    new String[] { String.class.getName(), long.class.getName() },
                    new Serializable[] { name, Long.valueOf(howLongMillis) });
        } finally {
            this.setTimeout(savedTimeout);
        }
    }

    /**
     * Get the running model archive (for read-only stuff)
     */
    public ModelArchive getModelArchive() throws RemoteException {
        return (ModelArchive) invokeMethod("getModelArchive");
    }

    /**
     * set up to execute a load test
     */
    public void configureForLoadTest() throws RemoteException {
        invokeMethod("configureForLoadTest");
    }

    /**
     * whether this coordinator is set up for a load test
     */
    public boolean isLoadTesting() throws RemoteException {
        return ((Boolean)invokeMethod("isLoadTesting")).booleanValue();
    }

}
