/*
 * Gives client proxies one shared path for remote calls. Each call is packed as a RemoteMethodExec
 * or RemoteScriptExec for the ServiceName a subclass sets, so setServiceName must come first. If
 * ServerRequestHandler knows a server object for that name in this JVM, the exec runs on it
 * directly; otherwise it goes through a new Transactor with this instance's timeout. Results come
 * back as plain objects: a returned RuntimeException is thrown, and the throwX helpers let
 * subclasses rethrow checked types returned as values. Static state shared by all instances holds
 * a getName cache and a bounded pool for colocated async calls.
 */
package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ScheduleException;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.mobile.MobileDeviceInfo;
import com.obvelor.lisa.stats.jmx.StatisticsData;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.MonitoredObject;
import com.obvelor.util.StrUtil;
import com.obvelor.util.advice.TimeAdvisor;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.EmptyStackException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeoutException;

import javax.swing.SwingUtilities;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ClientBase is the base class for the other client proxies. It handles sending
 * requests to the server side, setting the service name of the target, etc.
 */
public abstract class ClientBase implements Serializable, MonitoredObject {

  private static final long serialVersionUID = 1L;
  protected static final Log cat = LogFactory.getLog(ClientBase.class);

  private ServiceName sn;
  /**
   * Passed to every Transactor.transact call, never to colocated calls; it is part of equals and
   * hashCode, so changing it changes how instances compare.
   */
  private long timeout = NetConstants.RPC_TIMEOUT;
  /**
   * Quiet by default: the Swing-thread warning and the debug and info logging in the ping paths
   * only happen after setQuiet(false).
   */
  private boolean _quiet = true;

  // caches the names of remote objects by their service name
  private static Map<ServiceName, String> serviceNameToName = Collections.synchronizedMap(//
      new LRUMap(512));

  /** used for doing async calls to colocated delegators. see invokeMethodAsync */
  private static Semaphore asyncThreadSem = new Semaphore(ServerRequestHandler.THREADS);
  /**
   * A cached pool makes threads on demand; asyncThreadSem, taken before each submit and released
   * when the task ends, caps running colocated async calls at ServerRequestHandler.THREADS.
   */
  private static ExecutorService asyncCallsToColocated = Executors.newCachedThreadPool(new ThreadFactory() {
    // Numbers threads from 1 in creation order.
    private int tcount = 1;

    @Override
    public Thread newThread(Runnable r) {
      Thread t = Executors.defaultThreadFactory().newThread(r);
      t.setName("Async colocated call thread " + (tcount++));
      return t;
    }
  });
  /**
   * Shared by every transact call as the advice given to TimeAdvisor.register.
   */
  private static TransactorAdvice transactorAdvice = new TransactorAdvice();

  protected void setServiceName(String fullUrl) {
    this.sn = new ServiceName(fullUrl);
  }

  protected void setServiceName(ServiceName sn) {
    this.sn = sn;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " [sn=" + sn + "]";
  }

  public ServiceName getServiceName() {
    return this.sn;
  }

  public void setQuiet(boolean quiet) {
    this._quiet = quiet;
  }

  /**
   * Checks only that a plain TCP connect to the service host and port succeeds within timeout
   * milliseconds; no request is sent, so a listening but unresponsive server still counts as
   * reachable.
   */
  public boolean isReachable(int timeout) {
    boolean result = false;
    Socket s = null;
    String reason = null;
    try {
      s = new Socket();
      s.setReuseAddress(true);
      SocketAddress sa = new InetSocketAddress(sn.getHost(), sn.getPort());
      // Socket.connect treats a timeout of 0 as no limit; any IOException is swallowed and leaves
      // result false.
      s.connect(sa, timeout);
    } catch (IOException e) {
    } finally {
      if (s != null) {
        // The socket is closed in every case, and result is true only when the connect completed.
        if (s.isConnected())
          result = true;
        try {
          s.close();
        } catch (IOException e) {
        }
      }
    }
    return result;
  }

  /**
   * Checks that the remote server answers a simple remote call.
   */
  @Override
  public boolean monitorAlert() throws Exception {
    // Uses a no-argument getServiceName call as the round trip; any exception, including a
    // RuntimeException rethrown by invokeMethod, counts as no response and is logged at info, with
    // the stack trace only when not quiet.
    try {
      invokeMethod("getServiceName");
      return true;
    } catch (Exception ex) {
      if (!_quiet) cat.info("No response from remote server " + this, ex);
      else
        cat.info("No response from remote server " + this);
      return false;
    }
  }

  /**
   * Gives a boolean with no checked exception, since monitorAlert declares Exception.
   */
  public boolean pingServer() {
    try {
      return monitorAlert();
    } catch (Exception ex) {
      return false;
    }
  }

  public long getTimeout() {
    return this.timeout;
  }

  public void setTimeout(long timeout) {
    this.timeout = timeout;
  }


  /**
   * @param to
   *          timeout in seconds; values below 1 use lisa.net.connectTimeOut
   */
  public boolean pingServerWithTimeout(int to) {
    // A timeout below 1 is replaced by the lisa.net.connectTimeOut property, with 90 as the
    // default value given to StrUtil.safeIntValue.
    if (to < 1) {
      to = StrUtil.safeIntValue(Environment.getProperty("lisa.net.connectTimeOut"), 90);
    }
    long timeoutms = to * 1000;
    // Each failed round costs the ping time plus a sleep that pads it to one second, so with to=3
    // and 200 ms pings the loop sleeps 800 ms, drops the budget by 1000 and makes about three
    // tries; a 1500 ms ping sleeps 0 and drops it by 1500.
    while (timeoutms > 0) {
      long pingStart = System.currentTimeMillis();
      if (pingServer()) {
        return true;
      }
      if (!_quiet) cat.debug("Couldn't connect to server = " + sn.getBaseURI());
      long pingms = System.currentTimeMillis() - pingStart;
      long sleepms = Math.max(0, 1000 - pingms);
      if (!_quiet) cat.debug("Retrying server connect in " + sleepms + "ms");
      try {
        Thread.sleep(sleepms);
        timeoutms = timeoutms - pingms - sleepms;
      } catch (InterruptedException ignore) {
        if (!_quiet) cat.info("Interrupted while waiting to connect to DevTest Server " + sn.getBaseURI());
        // An interrupt during the wait ends the retries at once with false.
        return false;
      }
    }

    if (!_quiet) cat.info("Timed out connecting to the DevTest Registry.");
    return false;
  }

  // =======================================================
  // ==== REMOTE METHOD EXEC FUNCTIONS
  // =======================================================

  protected Object invokeMethod(String method) throws RemoteException {
    return invokeMethod(method, null, null);
  }

  /**
   * argTypes holds class names matching args one to one; both are null for a no-argument call.
   */
  protected Object invokeMethod(String method, String[] argTypes, Serializable[] args) throws RemoteException {
    if (!_quiet) {
      // Only logs a stack trace from a new RemoteException; the call still goes ahead.
      if (SwingUtilities.isEventDispatchThread()) {
        cat.error("You are making a remote call to " + this.sn
            + " from the Swing thread: fix this.\nThis stack trace is for info only, it is not throwing the exception back to the caller.",
            new RemoteException());
      }
    }

    boolean callingGetName = false;

    // cache some values so that gui operations don't require RPC
    if ("getName".equals(method) && argTypes == null && args == null) {
      // caching is ok based on the idea that you never change the name of the
      // remote object.
      callingGetName = true;
      // Only a no-argument getName uses the cache, keyed by service name; the LRUMap keeps at most
      // 512 entries.
      String cachedName = serviceNameToName.get(this.sn);
      if (cachedName != null) {
        if (cat.isTraceEnabled()) cat.trace("getName cache hit for " + cachedName);
        return cachedName;
      }
    }

    // A server object found in this JVM decides the colocated path, which skips the Transactor,
    // the timeout and the name cache.
    LisaServerObject colocatedServer = ServerRequestHandler.lookupServerObject(this.sn);
    // The false flag marks the exec as synchronous; invokeMethodAsync passes true.
    RemoteExecBase exec = new RemoteMethodExec(this.sn, method, argTypes, args, false);
    if (colocatedServer != null) {
      return invokeColocated(method, colocatedServer, exec);
    } else {
      Object returnVal = transact(exec);
      // Only a String reply from the transact path fills the cache.
      if (callingGetName && returnVal != null && returnVal instanceof String) {
        serviceNameToName.put(this.sn, (String) returnVal);
      }
      // Exceptions other than RuntimeException come back as the return value, for callers to
      // rethrow with the throwX helpers.
      handleRuntimeException(returnVal);
      return returnVal;
    }
  } // ....invokeMethod()

  private Object invokeColocated(String method, LisaServerObject colocatedServer, RemoteExecBase exec)
      throws RemoteException {
    if (cat.isTraceEnabled()) cat.trace("Colocated object call: " + this.sn + " " + method);
    // Runs on the calling thread; the exec keeps its outcome, which getReturn then reads.
    exec.execute(colocatedServer);
    Object returnVal = exec.getReturn();
    handleRuntimeException(returnVal);
    return returnVal;
  }

  private void handleRuntimeException(Object obj) {
    // A returned RuntimeException, such as an EmptyStackException from popLogging, is thrown in
    // the caller's thread.
    if (obj instanceof RuntimeException) {
      throw (RuntimeException) obj;
    }
  }

  /**
   * Invoke a remote method asynchronously. If sender and receiver are already
   * in the same server/jvm instance then the method will be executed locally
   * on a separate thread.
   */
  protected void invokeMethodAsync(String method) throws RemoteException {
    invokeMethodAsync(method, null, null);
  }

  /**
   * See async notes on invokeMethodAsync.
   */
  protected void invokeMethodAsync(String method, String[] argTypes, Serializable[] args) throws RemoteException {
    if (cat.isTraceEnabled()) {
      cat.trace("(invokeMethodAsync) method:" + StrUtil.safeString(method));
    }
    final LisaServerObject colocatedServer = ServerRequestHandler.lookupServerObject(this.sn);
    // The true flag marks the request as async; no return value is read on either path.
    final RemoteExecBase exec = new RemoteMethodExec(this.sn, method, argTypes, args, true);
    if (colocatedServer != null) {
      // colocated async RPCs get handed off to an ExecutorService
      if (cat.isTraceEnabled()) cat.trace("Colocated async object call: " + this.sn + " " + method);
      try {
        // Blocks the caller while all permits are taken; an interrupt there becomes a
        // RemoteException and nothing is submitted.
        asyncThreadSem.acquire();
      } catch (InterruptedException e1) {
        throw new RemoteException("Could not acquire aysnc thread semaphore", e1);
      }
      asyncCallsToColocated.execute(new Runnable() {
        @Override
        public void run() {
          try {
            exec.execute(colocatedServer);
          } catch (RemoteException e) {
            cat.warn("Async call failed!", e);
          } finally {
            // Released in finally, so a RuntimeException from execute still frees the permit even
            // though only RemoteException is caught.
            asyncThreadSem.release();
          }
        }
      });
    } else {
      // NON colocated async RPCs just send the request flagged as async
      transact(exec);
    }
  }

  /**
   * Always goes through the Transactor, with no colocated path, and hands back the reply as is,
   * even a RuntimeException.
   */
  protected Object invokeFullScript(String script, Serializable[] args) throws RemoteException {
    RemoteExecBase exec = new RemoteScriptExec(this.sn, script, args);
    return transact(exec);
  }

  private Object transact(RemoteExecBase exec) throws RemoteException {
    // Registration may give null, hence the check before end; the try/finally ends timing even
    // when transact throws.
    TimeAdvisor ta = TimeAdvisor.register(transactorAdvice, 20);
    try {
      // A new Transactor is made for each call.
      Transactor x = new Transactor(this.sn);
      return x.transact(exec, this.timeout);
    } finally {
      if (ta != null) ta.end();
    }
  }

  /**
   * Each throwX helper rethrows the result only when its runtime class is the named type or a
   * subtype, so for example any LisaException subclass passes throwLisaException; null and other
   * values return normally.
   */
  protected void throwException(Object result) throws Exception {
    if (result != null) {
      if (Exception.class.isAssignableFrom(result.getClass())) throw (Exception) result;
    }
  }
  
  protected void throwLisaException(Object result) throws LisaException {
    if (result != null) {
      if (LisaException.class.isAssignableFrom(result.getClass())) throw (LisaException) result;
    }
  }
  
  protected void throwTestRunException(Object result) throws TestRunException {
    if (result != null) {
      if (TestRunException.class.isAssignableFrom(result.getClass())) throw (TestRunException) result;
    }
  }
  
  protected void throwScheduleException(Object result) throws ScheduleException {
    if (result != null) {
      if (ScheduleException.class.isAssignableFrom(result.getClass())) throw (ScheduleException) result;
    }
  }
  
  protected void throwTestDefException(Object result) throws TestDefException {
    if (result != null) {
      if (TestDefException.class.isAssignableFrom(result.getClass())) throw (TestDefException) result;
    }
  }
  
  protected void throwIllegalStateException(Object result) throws IllegalStateException {
    if (result != null) {
      if (IllegalStateException.class.isAssignableFrom(result.getClass())) throw (IllegalStateException) result;
    }
  }
  
  protected void throwIllegalArgumentException(Object result) throws IllegalArgumentException {
    if (result != null) {
      if (IllegalArgumentException.class.isAssignableFrom(result.getClass())) throw (IllegalArgumentException) result;
    }
  }
  
  protected void throwInterruptedException(Object result) throws InterruptedException {
    if (result != null) {
      if (InterruptedException.class.isAssignableFrom(result.getClass())) throw (InterruptedException) result;
    }
  }
  
  protected void throwTimeoutException(Object result) throws TimeoutException {
    if (result != null) {
      if (TimeoutException.class.isAssignableFrom(result.getClass())) throw (TimeoutException) result;
    }
  }
  
  protected void throwIOException(Object result) throws IOException {
    if (result != null) {
      if (IOException.class.isAssignableFrom(result.getClass())) throw (IOException) result;
    }
  }

  // =======================================================
  // ==== INTERROGATE functions
  // =======================================================

  public final StatisticsData getPerformanceStats() throws RemoteException {
    return (StatisticsData) invokeMethod("getPerformanceStats");

  }

  public String dumpThreads(String tag) throws RemoteException {
    return (String) invokeMethod("dumpThreads", new String[]{
      String.class.getName()
    }, new Serializable[]{
      tag
    });
  }

  public String dumpHeap(String tag) throws RemoteException {
    return (String) invokeMethod("dumpHeap", new String[]{
      String.class.getName()
    }, new Serializable[]{
      tag
    });
  }

  public String gc() throws RemoteException {
    return (String) invokeMethod("gc", null, null);
  }

  /**
   * The longer timeout stays on this instance after the call, so later calls and equals and
   * hashCode see it too.
   */
  public byte[] getDiagnosticZip() throws RemoteException {
    // this call could take quite a while
    setTimeout((long) (120 * 1000));
    return (byte[]) invokeMethod("getDiagnosticZip", null, null);
  }

  public ServiceName getRegistry() throws RemoteException {
    return (ServiceName) invokeMethod("getRegistry");
  }

  public Map<String, Number> getMetrics() throws RemoteException {
    // Unchecked cast: a reply of another type fails only when the map is used.
    return (Map<String, Number>) invokeMethod("getMetrics");
  }

  public Map<String, Number> getMetrics(int lastx_minutes) throws RemoteException {
    return (Map<String, Number>) invokeMethod("getMetrics", //
        new String[]{
          int.class.getName()
        }, //
        new Serializable[]{
          Integer.valueOf(lastx_minutes)
        });
  }

  public Map<String, Number> getMetrics(int lastx_minutes, boolean includeCurrent) throws RemoteException {
    return (Map<String, Number>) invokeMethod("getMetrics", //
        new String[]{
            int.class.getName(), boolean.class.getName()
        }, //
        new Serializable[]{
            Integer.valueOf(lastx_minutes), Boolean.valueOf(includeCurrent)
        });
  }

  public void pushLogging(String newlog4jLogLevel) throws RemoteException {
    invokeMethod("pushLogging", //
        new String[]{
          String.class.getName()
        }, //
        new Serializable[]{
          newlog4jLogLevel
        });
  }

  /**
   * EmptyStackException reaches the caller when the server returns one, because invokeMethod
   * throws returned RuntimeExceptions.
   */
  public void popLogging() throws RemoteException, EmptyStackException {
    invokeMethod("popLogging", null, null);
  }

  public Map<String, MobileDeviceInfo> getAttachedMobileDevices() throws RemoteException, UnsupportedOperationException {
    // The type check runs before any remote call, so other client types fail locally.
    if (!(this instanceof SimulatorServerClient) && !(this instanceof SimulatorClient)
        && !(this instanceof TestCoordinatorClient)) {
      throw new UnsupportedOperationException("Must be a simulator");
    } else {
      return (Map<String, MobileDeviceInfo>) invokeMethod("getAttachedMobileDevices");
    }

  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Class equality makes proxies of different subclasses unequal even with the same service name
    // and timeout.
    if (o == null || getClass() != o.getClass()) return false;

    ClientBase that = (ClientBase) o;

    if (timeout != that.timeout) return false;
    if (sn != null ? !sn.equals(that.sn) : that.sn != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    int result = (sn != null ? sn.hashCode() : 0);
    // Folds the 64-bit timeout into 32 bits by xoring its high half onto its low half.
    result = 31 * result + (int) (timeout ^ (timeout >>> 32));
    return result;
  }
}
