package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.net.ClientBase;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.RemoteInitServerClient;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;

import java.rmi.RemoteException;

/*
 * This class allows a JVM to be remotely initialized with license information, system properties
 * and program arguments on the command line. It should be declared at the start
 * of main() by using checkForRemoteInit(). After checkForRemoteInit() returns, it will be safe to process args.
 */
public class RemoteInitServerImpl extends LisaServerObjectImpl implements RemoteInitServer, LisaServerObject {
  @NonNls
  public static final String RMI_NAME = "RemoteInitServer-";
  @NonNls
  private static final String SUFFIX = "Other";
  /**
   * Poll interval in milliseconds while checkForRemoteInit waits for startServer().
   */
  public static final int WAIT_POLL=1000;
  /** id of the application being initialized */
  private int appId;
  /** see if a startup is requested */
  private boolean start=false;
  /** what were the master's args */
  private String[] remoteArgs=null;

  /** Creates a new instance of RemoteInitServer */
  public RemoteInitServerImpl(int appId) throws RemoteException {
    super();
    this.appId = appId;
  }
  
  // sets the server/domain/user/pwd so that this JVM can contact the server.
  public void setLicenseInfo(String url,String domain,String login,String pwd) throws RemoteException {
    // System.setProperty throws NullPointerException on a null value, so a null argument aborts
    // partway and leaves the earlier properties already set.
    System.setProperty("laf.server.url", url);
    System.setProperty("laf.domain",domain);
    System.setProperty("laf.username",login);
    System.setProperty("laf.password",pwd);
    
    // now ask for the license info and cache it
    Environment.getLicense(true);
  }
  
  // set the options that will be used
  public void setCommandLineParameters(String[] cmdPP) throws RemoteException {
    // The array replaces the local command line entirely once start is requested.
    remoteArgs=cmdPP;
  }
  
  public void setSystemProperty(String key,String val) throws RemoteException {
    // A null key or value throws NullPointerException from System.setProperty.
    System.setProperty(key,val); 
  }
  
  public void startServer() throws RemoteException {
    this.start=true;
  }
  
  // once 'start' is true, an initialization has been requested and options set
  private boolean isStartable() {
    return start;
  }
  
  private String[] getCmdParameters() {
    return remoteArgs;
  }

  // this method checks for '-remoteInit' on the command line and if it is found, then
  // it blocks until another JVM calls startServer() on this object.
  public static String[] checkForRemoteInit(int appId,String[] passedArgs) {
    // check format of request
    if(!requestForRemoteInit(passedArgs)) {
      // Without the flag, the original arguments come back untouched and nothing is registered.
      return passedArgs;
    }
    
    System.out.println(ModuleCore.resources.get("autogen.coordinator.RemoteInitServerImpl.str.1"));
    RemoteInitServerImpl ris=null;
    try {
      ris=new RemoteInitServerImpl(appId);
      // The object must be registered before the wait, so that another JVM can find it and call
      // startServer().
      ris.register();
      // wait for the start(); 
      while(true) {
        // This blocks with no timeout and checks the flag once every WAIT_POLL ms.
        Thread.sleep(WAIT_POLL);
        if(ris.isStartable()) {
          break;
        }
      }
      
      String[] newArgs=ris.getCmdParameters();
      // Never returns null. If no parameters were sent, the caller gets an empty array and not the
      // original args.
      if(newArgs!=null)
        return newArgs;
      else 
        return new String[0];
    } catch(Exception ex) {
      System.out.println(ModuleCore.resources.get("autogen.coordinator.RemoteInitServerImpl.str.2", ex.getMessage() ));
      ex.printStackTrace();
      System.exit(1);
      // This return is never reached after System.exit, but Java requires one here.
      return passedArgs;
    } finally {
      if (ris != null) {
        try {
          // Deregistration runs after both success and failure, so the name is released once start
          // is seen.
          ris.deregister();
        }
        catch (RemoteException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }
  
  static boolean requestForRemoteInit(String[] passedArgs) {
    boolean hasRemoteInit=false;
    for(String arg : passedArgs) {
      // Matching is exact and case-sensitive. An empty array yields false.
      hasRemoteInit=arg.equals("-remoteInit");
      if(hasRemoteInit) {
        break;
      }
    }
    return hasRemoteInit;
  }

  // returns a client for the remote init object at the given ip,
  // allowing the caller to invoke setLicenseInfo(), setCommandLineParameters(), startServer().
  public static RemoteInitServer getRemoteInitObj(int appId,String ip) {
    return new RemoteInitServerClient(ip,appId);
  }
  
  @NonNls
  private final static String[] APP_NAMES= {"","Sim","CS","Reg","","","","","VSE"};

  public static String getRemoteObjectName(int appId) {
    if(appId>=APP_NAMES.length) {
      // Ids past the table are not built from the prefix. The combined name is used as a resource
      // key.
      return ModuleCore.resources.get(RMI_NAME+SUFFIX);
    }
    // For example, appId 1 gives "RemoteInitServer-Sim".
    return RMI_NAME+APP_NAMES[appId];
  }
  
  public static int getAppIdFromName(String appName) {
    // Case-insensitive, so "sim" and "SIM" both give 1. Unknown names give -1.
    for(int i=0;i<APP_NAMES.length;i++) {
      if(appName.equalsIgnoreCase(APP_NAMES[i])) {
        return i;
      }
    }
    return -1;
  }
  
  public static void sendMyLicense(RemoteInitServer ris) throws RemoteException {
    // A property that is unset here arrives as null at the remote side, and its System.setProperty
    // then throws.
    ris.setLicenseInfo( 
      System.getProperty("laf.server.url"),
      System.getProperty("laf.domain"), 
      System.getProperty("laf.username"),
      StrUtil.trimBoth(Environment.loadEncryptedProp("laf.password","laf.password.encrypt","")));
  }

  public ServiceName getServiceName() throws RemoteException {
    return new ServiceName(getRemoteObjectName(appId));
  }

  public ClientBase getClient() throws RemoteException {
    // This client always targets localhost, where this instance registered itself.
    return new RemoteInitServerClient("localhost", appId);
  }
  
}
