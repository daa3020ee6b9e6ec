/*
 * Client-side counterpart of BrokerServices: each method forwards its call by name to the matching
 * BrokerServices method and casts the returned object to the declared type. The parameter type
 * names it sends match the server method's declared parameter types, in the same order as the
 * Serializable arguments. The constructors differ only in how the target service name is formed,
 * and all three end with the name brokerServices.
 */
package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;

public class BrokerServicesClient
    extends ClientBase
    implements IBrokerServices {

    /**
     * Package-private; BrokerServices.getClient creates clients this way, naming the service only
     * by its target name.
     */
    BrokerServicesClient() {
        super.setServiceName(BrokerServices.TARGET_NAME);
    }

    public BrokerServicesClient(String baseUri) {
        ServiceName sn = new ServiceName(baseUri);
        // The URI supplies the rest of the service name, and its name part is then replaced by the
        // broker's target name.
        sn.setName(BrokerServices.TARGET_NAME);
        super.setServiceName(sn);
    }

    public BrokerServicesClient(String ip, int port) {
        super.setServiceName(new ServiceName(ip, port, BrokerServices.TARGET_NAME));
    }

    public String getServerLisaVersion() throws RemoteException {
        return (String)invokeMethod("getServerLisaVersion");
    }

    /**
     * On the server this loads the named class and returns the names of the services whose client
     * class is assignable to it; a service that throws is left out.
     */
    public List<ServiceName> findObjectsThatSupport(String clientClassName) throws RemoteException {
        return (List<ServiceName>)invokeMethod("findObjectsThatSupport",
                new String[] {
                        String.class.getName()},
                        new Serializable[] {clientClassName});
    }

    public ClientBase getClientForServiceName(ServiceName sn) throws RemoteException {
        return (ClientBase)invokeMethod("getClientForServiceName",
                new String[] {
                        ServiceName.class.getName()},
                        new Serializable[] {sn});
    }

    public List<ServiceName> listAllServerObjects() throws RemoteException {
        return (List<ServiceName>)invokeMethod("listAllServerObjects");
    }

    public String echoService(String in) throws RemoteException {
        return (String)invokeMethod("echoService",
                new String[] {String.class.getName()},
                new Serializable[] {in});
    }

    public void sendOneWay(String in) throws RemoteException {
        // Sent through invokeMethodAsync rather than invokeMethod, and the server method does
        // nothing, so there is no reply to use.
        invokeMethodAsync("sendOneWay",
                new String[] {String.class.getName()},
                new Serializable[] {in});
    }

}
