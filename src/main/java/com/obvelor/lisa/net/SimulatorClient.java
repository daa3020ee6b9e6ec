package com.obvelor.lisa.net;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.SimulatorServer;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.simulator.Simulator;
import com.obvelor.lisa.stats.StatKeeper;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.util.StrUtil;
import com.obvelor.util.ThreadDumper;

import java.io.Serializable;
import java.rmi.RemoteException;

public class SimulatorClient extends ClientBase implements Simulator {

    
    @NonNls
    public static final String copyrightNotice = 
        "Copyright 2013 " +
        "Example Vendor Ltd.  " +
        "All rights reserved";

    
    private static final long   serialVersionUID = 1L;

    /**
     * Cached remote identity values; each stays null until its getter first gets a non-null reply.
     */
    private String uid;
    private String runName;
    private String name;
    
    /**
     * Times of the last remote fetch of each count. They start at 0, so the first call always
     * fetches.
     */
    private long lastTimeNumInstancesCalled;
    private long lastTimeNumStoppingCalled;
    private long lastTimeAllInstanceCountCalled;

    /**
     * Last fetched counts, null until the matching getter has fetched once.
     */
    private Integer cachedNumInstances;
    private Integer cachedAllInstanceCount;
    private Integer cachedStoppingInstances;
    
    /**
     * changing instances at runtime gets some special treatment, they can
     * take a long time to start/stop and the client should be patient
     */
    public static final long customTimeout = StrUtil.safeLongValue(System.getProperty("lisa.sim.modNumInstance.timeout.ms"), 1000 * 60 * 5);
    
    /**
     * Instance count above which initRun and modifyNumInstances switch to customTimeout. It is
     * read from a system property and defaults to 100. With the defaults, 150 instances gets a
     * 300000 ms (5 minute) timeout, while 100 keeps the normal one.
     */
    public static final long threshold = StrUtil.safeLongValue(System.getProperty("lisa.sim.modNumInstance.threshold"), 100);
    
    
    /**
     * With a server, the name is built from the server's service name plus "Sim_" and the id.
     * Without one, it is just "Sim_" plus the id, e.g. "Sim_42".
     */
    public SimulatorClient(SimulatorServer ss, String simUniqueId) throws RemoteException {
        if(ss != null) {
            setServiceName(ss.getServiceName().makeServiceNameFromParent("Sim_" + simUniqueId));
        } else {
            setServiceName("Sim_" + simUniqueId);
        }
    }
    
    @Override
    public String getName() throws RemoteException {
        // A null reply is not cached, so the next call asks the remote side again.
        if(name == null) {
            name=(String)invokeMethod("getName");
        }
        return name;
    }
    
    @Override
    public SimulatorClient getClient() {
        return this;
    }
    
    @Override
    public String getRunName() throws RemoteException {
        if(runName == null) {
            runName=(String)invokeMethod("getRunName");
        }
        return runName;
    }

    @Override
    public SimulatorServer getSimulatorServer() throws RemoteException {
        return (SimulatorServer) invokeMethod("getSimulatorServer");
    }

    @Override
    public void initRun(String runName, ModelArchive mar, CoordinatorClient coord, TestCase test, int instances, int cycles, long startDelayMS) throws RemoteException, LisaException {
        // The previous timeout is saved and restored in finally, so a failed or slow call does not
        // leave the long timeout in place for later calls on this client.
        long saveTimeout = getTimeout();
        try {
            if ( instances > threshold ) {
                setTimeout(customTimeout);
            }
            // The type names must line up with the arguments by position. Primitive parameters are
            // named through Integer.TYPE and Long.TYPE ("int", "long"), while the values
            // themselves travel boxed.
            Object o = invokeMethod("initRun",
                    new String[] {
                        String.class.getName(),
                        ModelArchive.class.getName(),
                        CoordinatorClient.class.getName(),
                        TestCase.class.getName(),
                        Integer.TYPE.getName(),
                        Integer.TYPE.getName(),
                        Long.TYPE.getName()
                    },
                    new Serializable[] {
                        runName,
                        mar, 
                        coord, 
                        test, 
                        instances, 
                        cycles, 
                        startDelayMS
                    });
            throwLisaException(o);
        }
        finally {
            setTimeout(saveTimeout);
        }
    }

    @Override
    public void setCoordinatorEventFilter(int[] l) throws RemoteException {
        invokeMethodAsync("setCoordinatorEventFilter", new String[] {int[].class.getName() }, new Serializable[] { l });
    }
    
    
    @Override
    public void startTest() throws RemoteException {
        invokeMethodAsync("startTest");
    }
    
    

    @Override
    public int modifyNumInstances(int by, boolean stopImmediately) throws RemoteException {
        long saveTimeout = getTimeout();
        try {
            // Only a positive change above threshold gets the long timeout. A removal such as by =
            // -200 keeps the normal timeout.
            if ( by > threshold ) {
                setTimeout(customTimeout);
            }
            return ((Integer)invokeMethod("modifyNumInstances",
                    new String[] {
                        Integer.TYPE.getName(),
                        Boolean.TYPE.getName() },
                new Serializable[] {
                    by,
                    stopImmediately})).intValue();
        }
        finally {
            setTimeout(saveTimeout);
        }
    }
    
    @Override
    public int getNumInstances() throws RemoteException {
        // Values are reused for 5000 ms. A call 3 s after a fetch returns the cached count, and
        // one 6 s after fetches again. Each count keeps its own timestamp.
        if(System.currentTimeMillis() - lastTimeNumInstancesCalled > 5000) {
            cachedNumInstances=(Integer)invokeMethod("getNumInstances");
            lastTimeNumInstancesCalled = System.currentTimeMillis();
        }
        return cachedNumInstances.intValue();
    }

    @Override
    public int getNumStopping() throws RemoteException {
        if(System.currentTimeMillis()-lastTimeNumStoppingCalled>5000) {
            cachedStoppingInstances=(Integer)invokeMethod("getNumStopping");
            lastTimeNumStoppingCalled = System.currentTimeMillis();
        }
        return cachedStoppingInstances.intValue();
    }

    @Override
    public int getAllInstanceCount() throws RemoteException {
        if(System.currentTimeMillis()-lastTimeAllInstanceCountCalled>5000) {
            cachedAllInstanceCount=(Integer)invokeMethod("getAllInstanceCount");
            lastTimeAllInstanceCountCalled = System.currentTimeMillis();
        }
        return cachedAllInstanceCount.intValue();
    }
    
    
    @Override
    public CoordinatorClient getCoordinator() throws RemoteException {
        return (CoordinatorClient)invokeMethod("getCoordinator");
    }

    @Override
    public void prepareToRunAgain(int testTime) throws LisaException, RemoteException {
        Object o = invokeMethod("prepareToRunAgain",
                new String[] { Integer.TYPE.getName() },
                new Serializable[] {new Integer(testTime) });
        throwLisaException(o);
    }
    
    @Override
    public void stopTest(boolean now) throws RemoteException {
        // getName may itself make a remote call the first time. The stack trace shows which caller
        // asked for the stop.
        if(cat.isDebugEnabled()) {
            cat.debug("about to call stopTest on Simulator " + getName() + " Stack:" + ThreadDumper.getStackTrace());
        }
        // Sent with invokeMethodAsync, so the caller does not wait for the simulator to stop.
        invokeMethodAsync("stopTest", new String[] { Boolean.TYPE.getName() }, new Serializable[] {Boolean.valueOf(now) });
    }

    @Override
    public void stopOrCancelTest(boolean now) throws RemoteException {
        invokeMethodAsync("stopOrCancelTest", new String[] { Boolean.TYPE.getName() }, new Serializable[] {Boolean.valueOf(now) });
    }    

    @Override
    public StatKeeper getStats() throws RemoteException {
        return (StatKeeper)invokeMethod("getStats");
    }

    
    @Override
    public String getUid() throws RemoteException {
        if(uid == null) {
            uid=(String)invokeMethod("getUid");
        }
        return uid;
    }
    
    
    @Override
    public void registerSyncPoint(String code) throws RemoteException {
        invokeMethodAsync("registerSyncPoint", new String[] { String.class.getName() }, new Serializable[] { code });
    }
    
    
    @Override
    public void waitForSyncPoint(String code, long timeout) throws RemoteException {
        long savedTimeout = getTimeout();
        try {
            // A positive wait gets a client timeout one second longer, e.g. 30000 becomes 31000,
            // so a server-side wait that runs its full length can still reply. A zero or negative
            // wait makes the client wait without limit.
            if ( timeout > 0 ) {
                setTimeout(timeout + 1000);
            }
            else {
                setTimeout(Long.MAX_VALUE);
            }
            invokeMethod("waitForSyncPoint", new String[] { String.class.getName() , Long.TYPE.getName() },  new Serializable[] { code, timeout });
        }
        finally {
            setTimeout(savedTimeout);
        }
    }
}
