/*
 * Defines a lab as a named, serializable group of members and child labs, ordered by fully
 * qualified name. It carries an owner, a start time, a cloud flag and a key built from provider
 * prefix and id, and its names are joined into a path with NAMESPACE_DELIMITER.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.Environment;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Abstracts lab information from the coordinator to hold the definition of a lab
 */

public interface Lab extends Serializable, Comparable<Lab> {
  /**
   * Read once from lisa.lab.name.delimiter with default "/"; LabImpl uses it to join parent and
   * name and rejects it inside lab names.
   */
  public static final String NAMESPACE_DELIMITER = Environment.getProperty("lisa.lab.name.delimiter", "/");
  @NonNls
  public static final String DEFAULT = "Default";

  public void setId(String id);
  public String getId();
  public void setName(String name);
  public String getName();
  public void setDesc(String desc);
  public Date getStartTime();
  public User getOwner();
  public void setOwner(User u);
  public void setStartTime(Date startTime);
  public String getDesc();
  public void setParent(String parent);
  public String getParent();
  public List<LabMember> getLabMembers();
  public void addLabMember(LabMember labMember);
  public boolean removeLabMember(LabMember labMember);
  /**
   * In LabImpl this is true only when there is at least one member and every member has a usable
   * IP.
   */
  public boolean isReady();
  public boolean containsMember(String labRoleOrSetRefName);
  public List<Lab> getChildLabs();
  public void addChildLab(Lab lab);
  public boolean removeChild(Lab lab);

  /**
   * The fully qualified name of the lab, ex., "LabSet1/Lab/Child A"
   * 
   * @return the fully qualified name of the lab
   */
  public String getFullyQualifiedName();
  
  public boolean isInCloud();
  public void setInCloud(boolean isInCloud);
  public String getProviderPrefix();
  public void setProviderPrefix(String providerPrefix);
  public LabKey getLabKey();
  public String getLabTemplate();
  public void setLabTemplate(String labTemplate);
}
