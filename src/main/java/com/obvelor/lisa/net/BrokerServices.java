package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.LisaServerObjectImpl;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.test.Environment;

import java.rmi.RemoteException;
import java.util.LinkedList;
import java.util.List;

/**
 * Provides the core server-side broker services.
 * {@link #init()} registers the singleton instance as a target.
 */
public class BrokerServices
        extends LisaServerObjectImpl
        implements LisaServerObject, IBrokerServices {
    
    /**
     * The name under which the BrokerServices service instance is published.
     */
    public static final String TARGET_NAME = "brokerServices"; 
    
    /**
     * Created eagerly at class load; init() registers this one instance, and no other is created
     * here.
     */
    private static final BrokerServices singleton = new BrokerServices();
    
    
    public String getServerLisaVersion() throws RemoteException {
        return Environment.getVersionString();
    }

    static void init() 
    throws RemoteException {
        ServerRequestHandler.registerTarget(singleton);
    }

    /**
     * Returns the wellknown and unique name of this service.
     * 
     * @return ServiceName
     * @throws RemoteException
     */
    public ServiceName getServiceName() throws RemoteException {
        return new ServiceName(TARGET_NAME);
    }

    /**
     * Returns a BrokerServicesClient instance.
     * 
     * @return ClientBase
     * @throws RemoteException
     */
    public ClientBase getClient() throws RemoteException {
        return new BrokerServicesClient();
    }

    /**
     * Returns a list of service names where each represents an internal service object
     * whose client "implements" (or extends) the given class.
     * 
     * @param clientClassName the fully qualified name of the class object of interest
     */
    public List<ServiceName> findObjectsThatSupport(String clientClassName) throws ClassNotFoundException {
        // The class must be loadable by this class's loader, or ClassNotFoundException reaches the
        // caller before any target is examined.
        Class clientClass = Class.forName(clientClassName);
        List<ServiceName> yes = new LinkedList<ServiceName>();
        for (LisaServerObject svr : ServerRequestHandler.getTargets()) {
            try {
                if (svr == null)
                    continue;
                ClientBase tclient = svr.getClient();
                if (tclient == null)
                    continue;
                // Matches subclasses and implementors too, so one service may satisfy several
                // requested types.
                if (clientClass.isAssignableFrom(tclient.getClass())) {
                    // The name comes from the client, not the server object, so it is the client's
                    // view of the service.
                    yes.add(tclient.getServiceName());
                }
            }
            catch (Throwable tw) {
                // ignore; this service is apparently wigged
            }
        }
        return yes;
    }

    /**
     * Convenience method for a client to obtain the client object for a given service name.
     * 
     * @return ClientBase instance
     */
    public ClientBase getClientForServiceName(ServiceName sn) {
        for (LisaServerObject server : ServerRequestHandler.getTargets()) {
            try {
                // As in the other loops, a null target is skipped and the search goes on.
                if (server == null)
                    continue;
                // Targets whose getServiceName throws are skipped by the catch and treated as
                // non-matching.
                if (!server.getServiceName().equals(sn))
                    continue;
                return server.getClient();
            }
            catch (Throwable tw) {
                // ignore; this service is apparently wigged
            }
        }
        return null;
    }

    /**
     * Convenience method for retrieving all service names.
     */
    public List<ServiceName> listAllServerObjects() {
        List<ServiceName> all = new LinkedList<ServiceName>();
        for (LisaServerObject server : ServerRequestHandler.getTargets()) {
            try {
                if (server == null)
                    continue;
                ServiceName sn = server.getServiceName();
                all.add(sn);
            }
            catch (Throwable tw) {
                // ignore; this service is apparently wigged
            }
        }
        return all;
    }

    public String echoService(String in) {
        return in;
    }

    /**
     * Intentionally empty; the client calls it asynchronously, so it only confirms one-way
     * delivery.
     */
    public void sendOneWay(String in) {
        // do nothing
    }


}
