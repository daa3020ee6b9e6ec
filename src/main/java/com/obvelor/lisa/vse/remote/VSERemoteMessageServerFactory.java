package com.obvelor.lisa.vse.remote;

import com.obvelor.lisa.vse.remote.engine.VSEMessageHandlerCallback;
import com.obvelor.lisa.vse.remote.model.VSERemotePayload;

import java.rmi.RemoteException;

/**
 * Factory for message servers
 * @param <T> {@link VSERemotePayload}
 */
public interface VSERemoteMessageServerFactory<T extends VSERemotePayload> {
   /**
    * Creates a new message server
    * @param serviceName the service name
    * @param handler the handler to receive callbacks
    * @return a new server for use
    * @throws RemoteException thrown on an issue
    */
   public VSERemoteMessageServer<T> getNewMessageServer(String serviceName, VSEMessageHandlerCallback<T> handler) throws RemoteException;
}
