package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;

import java.rmi.RemoteException;
import java.util.List;

/**
 * Lookup and connection-test calls offered by a broker server.
 */
public interface IBrokerServices {
    
    /**
     * Return the server's own version of LISA.
     * <p>
     * 
     * @return String the server's LISA version
     * @throws RemoteException
     */
    public String getServerLisaVersion() throws RemoteException;

    /**
     * go find objects that implement the interface wanted.
     * 
     * @param interfaceName
     *                the name of the interface to find in the
     *                ServiceProvider
     * @return List a list of ServiceName's
     * @throws RemoteException
     * @throws ClassNotFoundException
     */
    public List<ServiceName> findObjectsThatSupport(String interfaceName) throws RemoteException, ClassNotFoundException;

    /**
     * find a remote client object based on it's service name or the actual name of it.
     * 
     * @param sname
     *                the serviceName (absolute name)
     * @return an object that is ClientBase encapsulating the object
     * @throws RemoteException
     */
    public ClientBase getClientForServiceName(ServiceName sname) throws RemoteException;

    /**
     * function to be able to retrieve all server side objects
     * 
     * @return List all of them
     */
    public List<ServiceName> listAllServerObjects() throws RemoteException;

    /**
     * simple echo method for testing connection
     * 
     * @param hello
     *                something to echo back
     * @return String the echo back
     */
    public String echoService(String hello) throws RemoteException;

    /**
     * simple method for connection test
     */
    public void sendOneWay(String somenote) throws RemoteException;

}
