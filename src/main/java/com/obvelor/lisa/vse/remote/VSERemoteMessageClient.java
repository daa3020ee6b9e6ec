/*
 * Client-side proxy for the message server that forwards each call by method name, with parameter
 * type names and values, through the inherited invokeMethod or invokeMethodAsync. registerAgent,
 * shutdownAgent, receiveMessage and getResponses use invokeMethod and cast any returned object to
 * the declared return type. shutdown, addResponses and setAgentMode use invokeMethodAsync and
 * return nothing.
 */
package com.obvelor.lisa.vse.remote;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.net.ClientBase;
import com.obvelor.lisa.net.ServiceManagerSupportClient;
import com.obvelor.lisa.vse.remote.model.VSERemotePayload;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Sends messages to the server (client version)
 * @param <T> {@link VSERemotePayload}
 */
@SuppressWarnings("serial")
public class VSERemoteMessageClient<T extends VSERemotePayload> extends ServiceManagerSupportClient implements VSERemoteMessageServer<T> {

   /**
    * Create this as a client
    *
    * @param sn the server for this client
    */
   public VSERemoteMessageClient(ServiceName sn) {
      super(sn);
   }

   @Override
   public ClientBase getClient() throws RemoteException {
      // Returns this same object, so the client itself is the endpoint that calls are sent
      // through.
      return this;
   }

   @Override
   public VSEAgentMode registerAgent(VSEAgentClient agent) throws RemoteException {
      // The parameter type name must match the server's method signature; if the returned object
      // is not a VSEAgentMode, the cast throws ClassCastException.
      Object o = invokeMethod("registerAgent", new String[] { VSEAgentClient.class.getName() }, new Serializable[] { agent });
      return (VSEAgentMode)o;
   }

   @Override
   public void shutdownAgent(VSEAgentClient agent) throws RemoteException {
      invokeMethod("shutdownAgent", new String[] { VSEAgentClient.class.getName() }, new Serializable[] { agent });
   }

   @Override
   public String receiveMessage(T payload) throws RemoteException {
      Object o = invokeMethod("receiveMessage", new String[] { VSERemotePayload.class.getName() }, new Serializable[] { payload });
      return (String)o;
   }

   @SuppressWarnings("unchecked")
   @Override
   public List<T> getResponses(String messageId, long timeout, TimeUnit units) throws RemoteException {
      // The timeout is autoboxed to a Long so it fits the Serializable array, but its type name is
      // the primitive name "long" to match the remote signature; the cast of the returned list is
      // unchecked.
      Object o = invokeMethod("getResponses", new String[] { String.class.getName(), long.class.getName(), TimeUnit.class.getName() }, new Serializable[] { messageId, timeout, units });
      return (List<T>)o;
   }

   @Override
   public void shutdown() throws RemoteException {
      invokeMethodAsync("shutdown");
   }

   @Override
   public void addResponses(List<T> payloads) throws RemoteException {
      // The list is copied into an ArrayList so a Serializable value is sent, while the type name
      // sent is List to match the remote signature.
      invokeMethodAsync("addResponses", new String[] { List.class.getName() }, new Serializable[] { new ArrayList<T>(payloads) });
   }

   @Override
   public void setAgentMode(VSEAgentMode mode) throws RemoteException {
      invokeMethodAsync("setAgentMode", new String[] { VSEAgentMode.class.getName() }, new Serializable[] { mode });
   }
}
