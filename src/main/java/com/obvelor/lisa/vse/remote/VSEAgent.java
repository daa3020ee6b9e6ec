package com.obvelor.lisa.vse.remote;

import com.obvelor.lisa.coordinator.ServiceManagerSupport;
import com.obvelor.util.MonitoredRemoteObject;

import java.rmi.RemoteException;

/**
 * VSE Agent Interface
 */
public interface VSEAgent extends ServiceManagerSupport, MonitoredRemoteObject {
   /**
    * @return the name
    * @throws RemoteException thrown on an issue
    */
   public String getName() throws RemoteException;

   /**
    * Start recording
    * @throws RemoteException thrown on an issue
    */
   public void startRecording() throws RemoteException ;

   /**
    * Stop recording
    * @throws RemoteException thrown on an issue
    */
   public void stopRecording() throws RemoteException ;

   /**
    * Start playback
    * @throws RemoteException thrown on an issue
    */
   public void startPlayback() throws RemoteException ;

   /**
    * Stop playback
    * @throws RemoteException thrown on an issue
    */
   public void stopPlayback() throws RemoteException ;

   /**
    * Set the mode
    * @param mode the mode
    * @throws RemoteException thrown on an issue
    */
   public void setMode(VSEAgentMode mode) throws RemoteException ;
}
