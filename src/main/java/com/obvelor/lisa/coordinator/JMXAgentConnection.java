package com.obvelor.lisa.coordinator;

import java.util.Hashtable;

/**
 * Provides functionality to start a server and bind MBeans
 *
 */
public interface JMXAgentConnection  {

  /**
   * Starts an MBean Server
   * @param domain Domain name for the server
   */
  void startMBeanServer(String domain);

  /**
   * Bind the MBean
   * @param domain Domain name to be used to create the object name.
   * @param beanProperties property list for the bean
   * @param bean MBean Implementation
   */
  void bindJMXObject(String domain, Hashtable beanProperties, Object bean);
}
