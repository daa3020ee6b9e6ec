package com.obvelor.lisa.coordinator;

import java.rmi.RemoteException;

/*
 * This interface allows a JVM to be remotely initialized with license information, system properties
 * and program arguments on the command line. It should be declared at the start
 * of main() by using checkForRemoteInit(). After checkForRemoteInit() returns, it will be safe to process args.
 */
public interface RemoteInitServer {
  /** pass in what you need to login to the LISA Server: locator, domain, userid, password */
  public void setLicenseInfo(String url,String domain,String login,String pw) throws RemoteException;

  /** pass in what you want to be the cmd line parameters */
  public void setCommandLineParameters(String[] passedArgs) throws RemoteException;
  
  /** pass in what you want to be the system properties */
  public void setSystemProperty(String key,String val) throws RemoteException;
  
  /** Instructs the remote JVM to start */
  public void startServer() throws RemoteException;
  
}
