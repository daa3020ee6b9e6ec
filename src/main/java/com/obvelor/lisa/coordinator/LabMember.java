/*
 * Describes one lab member: its name, service name, network address and port, app id, status and
 * template, plus access to a client for it. LabImpl keys members by getName and uses getIp to
 * decide readiness.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.net.ClientBase;

import java.io.Serializable;

/**
 * LabMember Interface which represents the LAB Members
 */

public interface LabMember  extends Serializable {
  
  public String getName();
  
  public void setName(String roleName);
  
  public ServiceName getServiceName();
  
  public void setServiceName(ServiceName serviceName);
  
  public String getIp();
  
  public void setIp(String ip);
  
  public int getPort();
  
  public void setPort(int port);

  public boolean isLisaServer() throws LabException;
  
  public LabMemberStatus getStatus();
  
  public int getAppId();
  
  public void setAppId(int appId);
  
  public ClientBase getMemberClient() throws LabException;

  /**
   * LabImpl.addLabMember copies this flag from a same-named member it replaces.
   */
  public boolean isLisaServerReady();
  
  public void setLisaServerReady(boolean isLisaServerReady);

  public void setLabTemplate(String labName);
  
  public String getLabTemplate();
  
}
