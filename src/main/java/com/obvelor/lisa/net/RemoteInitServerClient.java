/*
 * Client side of the remote init server. Each call is passed to the inherited invokeMethod as a
 * method name, the parameter type names written out as strings, and the argument values packed as
 * Serializable. The constructor sets the service name from the host, the default port for the
 * application id, and the remote object name for that same id.
 */
package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.RemoteInitServer;
import com.obvelor.lisa.coordinator.RemoteInitServerImpl;
import com.obvelor.lisa.coordinator.ServiceName;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * Client stub for RemoteInitServer functions.
 */
public class RemoteInitServerClient
    extends ClientBase
    implements RemoteInitServer
{
    private static final long serialVersionUID = 1L;

    public RemoteInitServerClient(String ip, int appId)
    {
        ServiceName sn = new ServiceName(ip,
                                    NetConstants.getDefaultPort( appId ), 
                                    RemoteInitServerImpl.getRemoteObjectName( appId ));
        setServiceName(sn);
    } // ctor
    
    public void setLicenseInfo( String serverUrl, String domain, String user, String password )
        throws RemoteException
    {
        String cls = String.class.getName();
        // All four parameters are Strings, so the same type name is repeated once per argument, in
        // the same order as the values.
        invokeMethod( "setLicenseInfo", new String[] { cls, cls, cls, cls }, new Serializable[] { serverUrl, domain, user, password } );
    }

    public void setCommandLineParameters( String[] cmdParameters )
        throws RemoteException
    {   
        // The whole String array is one argument, so it is named by the array class name and sent
        // as a single Serializable element.
        invokeMethod( "setCommandLineParameters", new String[] { String[].class.getName() }, new Serializable[] { cmdParameters } );
    } // setCommandLineParameters

    public void setSystemProperty( String key, String value )
        throws RemoteException
    {
        invokeMethod( "setSystemProperty", new String[] { String.class.getName(), String.class.getName() }, new Serializable[] { key, value } );
    } // setSystemProperty

    public void startServer()
        throws RemoteException 
    {
        // Has no parameters, so only the method name is passed.
        invokeMethod( "startServer" );
    } // startServer

} // class RemoteInitServerClient
