package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.test.LisaURL;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the directly addressable or rendezvous name for a service
 * that a coordinator manages.
 */
public class ServiceName implements Serializable, Comparable<ServiceName> {
  private static final long serialVersionUID = 1L;
  protected static Log cat = LogFactory.getLog(ServiceName.class.getName());

  /**
   * Maps lower-case service role names to ports; each port comes from its lisa.net.N.port system
   * property and falls back to the literal here when StrUtil.safeIntValue cannot use that
   * property.
   */
  static private Map<String,Integer>defaultPorts = new HashMap<String,Integer>();
  static {
    defaultPorts.put("workstation", StrUtil.safeIntValue(System.getProperty("lisa.net.0.port"), 2008));
    defaultPorts.put("simulator", StrUtil.safeIntValue(System.getProperty("lisa.net.1.port"), 2014));
    defaultPorts.put("coordinator", StrUtil.safeIntValue(System.getProperty("lisa.net.2.port"), 2011));
    defaultPorts.put("registry", StrUtil.safeIntValue(System.getProperty("lisa.net.3.port"), 2010));
    defaultPorts.put("junit", StrUtil.safeIntValue(System.getProperty("lisa.net.4.port"), 2012));
    defaultPorts.put("testrunner", StrUtil.safeIntValue(System.getProperty("lisa.net.5.port"), 2005));
    defaultPorts.put("vse", StrUtil.safeIntValue(System.getProperty("lisa.net.8.port"), 2013));
    defaultPorts.put("enterprisedashboard", StrUtil.safeIntValue(System.getProperty("lisa.net.15.port"), 2003));
  }
  
  public ServiceName(final String fullName) {
    // A defaultPort of -1 is not positive, so parse guesses the port from fullName when none is
    // given.
    parse(fullName, -1);

    if (cat.isTraceEnabled()) cat.trace("ServiceName:" + this);
  }

  
  public ServiceName(final String fullName, final int defaultPort) {
    parse(fullName, defaultPort);

    if (cat.isTraceEnabled()) cat.trace("ServiceName:" + this);
  }
  
  
  public ServiceName(final String host, final int port, final String name) {
    setHost(host);
    setPort(port);
    setName(name);

    if (cat.isTraceEnabled()) cat.trace("ServiceName:" + this);
  }

  
  public ServiceName(final String protocol, final String host, final int port, final String name) {
    setProto(protocol);
    setHost(host);
    setPort(port);
    setName(name);

    if (cat.isTraceEnabled()) cat.trace("ServiceName:" + this);
  }

  
  /**
   * The child keeps this host and port, but the three-argument constructor never sets a protocol,
   * so the child gets the default protocol rather than this instance's.
   */
  public ServiceName makeServiceNameFromParent(final String childName) {
    return new ServiceName(getHost(), getPort(), childName);
  }

  
  public String getDefaultProto() {
    return NetConstants.getDefaultProto();
  }

  public int getOurPort() {
    return NetConstants.getOurPort();
  }
  
  public String getOurHostName() {
    return NetConstants.getOurHostName();
  }

  /**
   * These initialisers run before any constructor body, so the three-argument constructor starts
   * from the default protocol and local port.
   */
  private String proto = getDefaultProto();
  private int port = getOurPort();
  private String host;
  private String name;
  private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
  /**
   * baseURI and fullURL are caches; null means they must be rebuilt from proto, host, port and
   * name on the next read.
   */
  private String baseURI = null;
  private String fullURL = null;

  public String getBaseURI() {
    acquireReadLock();
    try {
        if(baseURI == null) {
            baseURI = proto + "://" + host + ":" + port;
        }

        return baseURI;
    } finally {
        releaseReadLock();
    }
  }

  public String getFullURL() {
    acquireReadLock();
    try {
        if(fullURL == null) {
            fullURL = proto + "://" + host + ":" + port + "/" + name;
        }
        return fullURL;
    } finally {
        releaseReadLock();
    }
  }

  /**
   * The protocol that will be used to connect to this service.
   *
   * @param proto the new protocol
   */
  private void setProto(String proto) {
    acquireWriteLock();
    try{
        this.proto = proto;
        fullURL = null;
        baseURI = null;
    } finally {
        releaseWriteLock();
    }
  }


  /**
   * The port number where this service can be found.
   *
   * @return the port number where this service can be found.
   */
  public int getPort() {
    return port;
  }

  /**
   * The port number where this service can be found.
   *
   * @param port the port number where this service can be found.
   */
  public void setPort(int port) {
    acquireWriteLock();
    try {
        this.port = port;
        fullURL = null;
        baseURI = null;
    } finally {
        releaseWriteLock();
    }
  }


  /**
   * The host the service is on.
   *
   * @return the host the service is on.
   */
  public String getHost() {
    return host;
  }

  /**
   * The host the service is on.
   *
   * @param host the host the service is on.
   */
  public void setHost(String host) {
    acquireWriteLock();
    try {
        this.host = host;
        fullURL = null;
        baseURI = null;
    } finally {
        releaseWriteLock();
    }
  }


  /**
   * The name of the service.
   *
   * @return the name of the service.
   */
  public String getName() {
    return name;
  }

  /**
   * The name of the service.
   *
   * @param name the name of the service.
   */
  public void setName(String name) {
    acquireWriteLock();
    try{

        this.name = name;
        
        if (cat.isTraceEnabled()) cat.trace("ServiceName#setName " + this);
        
        validate();
        // Only fullURL is cleared because baseURI does not include the name. setName runs
        // validate, so it must be the last setter a constructor calls, once host, port and
        // protocol are set.
        fullURL = null;
    } finally {
        releaseWriteLock();
    }
  }


  
  @Override
  public String toString() {
    return getFullURL();
  }

  
  public String getProtocol() {
    return proto;
  }

  
  @Override
  public int hashCode() {
    return getFullURL().hashCode();
  }

  
  @Override
  public boolean equals(Object o) {

    if ((o == null) || !(o instanceof ServiceName)) {
      return false;
    }

    ServiceName comp = (ServiceName) o;
    // StrUtil.safeString is applied to the other instance's URL before the comparison, and
    // hashCode hashes the same full URL, so the two stay consistent.
    return StrUtil.safeString(comp.getFullURL()).equals(getFullURL());
  }

  private void parse(final String fullName, final int defaultPort) {
      if (fullName == null) {
          // A null fullName fails at once with a localised message instead of failing later inside
          // the lookup.
          throw new NullPointerException(ModuleCore.resources.get("autogen.coordinator.ServiceName.str.7", new String[0]));
      }
      
      // The name is first resolved through TestExec.lookupLisaPropsValue, and all shorthand
      // handling below works on that result.
      String parseThis = TestExec.lookupLisaPropsValue(fullName);
    
      // Without a slash the value is a bare name or name:port. For example, "vse:2013" splits into
      // two parts and becomes "<defaultProto>://localhost:2013/vse", while "a:b:c" splits into
      // three and is kept whole as the name under localhost.
      if (parseThis.indexOf("/")==-1) {
          if (parseThis.contains(":")) {
              String []split = parseThis.split(":");
              if (split.length==2) {
                  parseThis = getDefaultProto() + "://localhost:" + split[1] + "/" + split[0];
              } else {
                parseThis = getDefaultProto() + "://localhost/" + parseThis;
              }
          } else {
              parseThis = getDefaultProto() + "://localhost/" + parseThis;
          }
      }
      
      if (parseThis.startsWith("tcp://") && parseThis.indexOf('/', 6)==-1 && parseThis.indexOf(':', 6)==-1) {
        parseThis = "tcp://localhost/" + parseThis.substring(6);
      }
      if (!parseThis.startsWith("tcp://") && !parseThis.startsWith("ssl://")) {
        parseThis = getDefaultProto() + "://" + parseThis;
      }
      if (cat.isTraceEnabled()) cat.trace("Going to parse " + parseThis);
      
    LisaURL url = new LisaURL(parseThis);
    
    // set proto
    if (!StrUtil.isEmpty(url.getProtocol())) {
        setProto(url.getProtocol());
    } else {
        setProto(getDefaultProto());
    }

    // localhost is replaced with this machine's host name, so the stored host never reads
    // localhost.
    if (url.getHost().equals("localhost")) url.setHost(getOurHostName());
    
    // set host
    setHost(url.getHost());

    // A positive defaultPort wins, otherwise guessPort runs on the original fullName. For
    // "coordinator" with no port and defaultPort -1, that gives the coordinator entry in
    // defaultPorts.
    if (url.getPort()==null) {
        setPort(defaultPort>0 ? defaultPort : guessPort(fullName));  // use default port or guess 
    } else {
        // An explicit port string is converted by StrUtil.safeIntValue, with the same default or
        // guessed port passed as its fallback.
        setPort(StrUtil.safeIntValue(url.getPort(), defaultPort>0 ? defaultPort : guessPort(fullName)));  // use default port or guess 
    }

    String nm = url.getFile();
    // The URL file part carries a leading slash, as in "/coordinator", which is removed so the
    // name is just "coordinator".
    if (nm.startsWith("/")) nm = nm.substring(1);
    setName(nm);
  }

  private int guessPort(String s) {
    // The lookup lower-cases its input, so "Simulator" and "simulator" both find the simulator
    // entry; unknown or empty input falls back to the local port.
    if (!StrUtil.isEmpty(s) && defaultPorts.containsKey(s.toLowerCase())) {
      return defaultPorts.get(s.toLowerCase());
    }
    return getOurPort();
  }

  public void validate() throws IllegalStateException {
      // The checks run in order host, name, port, protocol, and the first failure throws
      // IllegalStateException; a port of 0 or below fails.
      if (StrUtil.isEmpty(host)) throw new IllegalStateException(ModuleCore.resources.get("autogen.coordinator.ServiceName.str.14", new Object[]{this}));
      if (StrUtil.isEmpty(name)) throw new IllegalStateException(ModuleCore.resources.get("autogen.coordinator.ServiceName.str.15", new Object[]{this}));
      if (port<1) throw new IllegalStateException(ModuleCore.resources.get("autogen.coordinator.ServiceName.str.16", new Object[]{this}));
      if (StrUtil.isEmpty(proto)) throw new IllegalStateException(ModuleCore.resources.get("autogen.coordinator.ServiceName.str.17", new Object[]{this}));
  }
  
  /**
   * Each lock helper logs and skips locking when the lock or its view is null; callers pair each
   * acquire with a release in a finally block.
   */
  private void acquireReadLock() {
      if( rwLock == null ) {
        cat.info("acquireReadLock() - the rwLock is null.");
      } else if (rwLock.readLock() == null) {
        cat.info("acquireReadLock() - the rwLock.readLock() is null.");
      } else {
        rwLock.readLock().lock();
      }
  }

  private void acquireWriteLock() {
      if( rwLock == null ) {
        cat.info("acquireWriteLock() - the rwLock is null.");
      } else if (rwLock.writeLock() == null) {
        cat.info("acquireWriteLock() - the rwLock.writeLock() is null.");
      } else {
        rwLock.writeLock().lock();
      }
  }

  private void releaseReadLock() {
      if( rwLock == null ) {
        cat.info("releaseReadLock() - the rwLock is null.");
      } else if (rwLock.readLock() == null) {
        cat.info("releaseReadLock() - the rwLock.readLock() is null.");
      } else { 
        rwLock.readLock().unlock();
      }
  }

  private void releaseWriteLock() {
      if( rwLock == null ) {
        cat.info("acquireWriteLock() - the rwLock null.");
      } else if (rwLock.writeLock() == null) {
        cat.info("acquireWriteLock() - the rwLock.writeLock() is null.");
      } else { 
        rwLock.writeLock().unlock();
      }
  }
  
  @Override
  public int compareTo(ServiceName o) {
      // toString returns getFullURL, so ordering is lexical on the full URL string, as for equals.
      return this.toString().compareTo(o.toString());
  }
  

}
