package com.obvelor.lisa.vse.remote;

import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.vse.remote.model.VSERemotePayload;

import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Remote VSE object that brokers messages with an agent
 * @param <T> {@link VSERemotePayload}
 */
public interface VSERemoteMessageServer<T extends VSERemotePayload> extends LisaServerObject {
   /**
    * Called by an agent instance to register itself
    * @param agent the client connecting endpoint
    * @return the mode the agent should be in at startup
    * @throws RemoteException thrown on an issue
    */
   public VSEAgentMode registerAgent(VSEAgentClient agent) throws RemoteException;

   /**
    * Shuts down an agent
    * @param agent the agent to shutdown
    * @throws RemoteException thrown on an issue
    */
   public void shutdownAgent(VSEAgentClient agent) throws RemoteException;

   /**
    * Receives a message on this channel
    * @param payload the payload
    * @return a correlation ID to leverage to get the payload result
    * @throws RemoteException thrown if a remote issue occurs
    */
   public String receiveMessage(T payload) throws RemoteException;

   /**
    * Gets possible responses sent back over this channel.
    *
    * @param correlationId the correlation ID 
    * @param timeout the amount of time to wait
    * @param units the units for the wait
    * @return a list of responses
    * @throws RemoteException thrown on an issue
    */
   public List<T> getResponses(String correlationId, long timeout, TimeUnit units) throws RemoteException;

   /**
    * Shutdown and stop listening
    * @throws RemoteException thrown on an issue
    */
   public void shutdown() throws RemoteException;

   /**
    * Adds multiple responses
    * @param payloads list of responses
    * @throws RemoteException thrown on an issue
    */
   public void addResponses(List<T> payloads) throws RemoteException;

   /**
    * Set the agent mode
    * @param mode the mode to use
    * @throws RemoteException thrown on an issue
    */
   public void setAgentMode(VSEAgentMode mode) throws RemoteException;
}
