package com.obvelor.lisa.vse.remote;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.net.ServiceManagerSupportClient;

import java.io.Serializable;
import java.rmi.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for agent
 */
public class VSEAgentClient extends ServiceManagerSupportClient implements VSEAgent {
   private static final Logger log =  LoggerFactory.getLogger(VSEAgentClient.class);
   private static final long serialVersionUID = -4249838784203415092L;

   /**
    * Constructor from service name
    * @param sn {@link ServiceName} Remote object that the client is for
    */
   public VSEAgentClient(ServiceName sn) {
      super(sn);
   }

   /**
    * @return Client that can be used to send to destination from
    * @throws RemoteException thrown on an issue
    */
   @Override
   public VSEAgentClient getClient() throws RemoteException {
      // The client is itself the proxy, so it returns itself instead of creating a new one.
      return this;
   }

   @Override
   public String getName() throws RemoteException {
      // Unlike the control calls, getName blocks for the remote result and casts it to String.
      return (String) invokeMethod("getName");
   }

   @Override
   public void startRecording() throws RemoteException {
      // Recording and playback controls are sent asynchronously, so returning does not mean the
      // agent has changed state.
      invokeMethodAsync("startRecording");
   }

   @Override
   public void stopRecording() throws RemoteException {
      invokeMethodAsync("stopRecording");
   }

   @Override
   public void startPlayback() throws RemoteException {
      invokeMethodAsync("startPlayback");
   }

   @Override
   public void stopPlayback() throws RemoteException {
      invokeMethodAsync("stopPlayback");
   }

   @Override
   public void setMode(VSEAgentMode mode) throws RemoteException {
      log.debug("Setting agent mode to {}", mode);
      // The parameter type name is passed alongside the value so the remote side can resolve the
      // setMode overload.
      invokeMethodAsync("setMode", new String[] { VSEAgentMode.class.getName() }, new Serializable[] {mode});
   }
}
