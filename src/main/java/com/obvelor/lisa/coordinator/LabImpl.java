/*
 * Holds a lab's definition in memory: members in a map keyed by member name, child labs in a list,
 * and plain fields for owner, start time, parent and cloud settings. The parent is kept as a name
 * string. getFullyQualifiedName, toString and compareTo all derive from the parent plus this lab's
 * own name. Equality and hash use only id and name, while ordering uses the full path ignoring
 * case.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.StrUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * LabImpl
 * 
 */
public class LabImpl implements Lab, Comparable<Lab> {

  private static final long serialVersionUID = 1L;
  protected static transient Log log = LogFactory.getLog(LabImpl.class);

  /**
   * Prefix used by getLabKey until setProviderPrefix replaces it.
   */
  private String _providerPrefix = "LISA";
  private String _id = "";
  private String _name;
  private String _desc;
  private String _parent;
  private List<Lab> children = new ArrayList<Lab>();
  private User _user;
  private Date _startTime;
  private String _labTemplate;
  /**
   * Keyed by member name, so adding a second member with the same name replaces the first.
   */
  private HashMap<String, LabMember> _roles;
  private boolean _isInCloud = false;

  /**
   * New default Lab
   */
  public LabImpl() {
    _roles = new HashMap<String, LabMember>();
  }

  /**
   * @return the _id
   */
  public String getId() {
    return _id;
  }

  /**
   * @param id
   *          the _id to set
   */
  public void setId(String id) {
    _id = id;
  }

  /**
   * @return the _name
   */
  public String getName() {
    return _name;
  }

  /**
   * @param name
   *          the _name to set
   */
  public void setName(String name) throws IllegalArgumentException {
    // Names may not contain the delimiter because getFullyQualifiedName uses it to separate path
    // levels; a null name throws NullPointerException here.
    if (name.contains(Lab.NAMESPACE_DELIMITER)) {
      throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.LabImpl.str.0", new String[0]));
    }
    _name = name;
  }

  /**
   * @return the _desc
   */
  public String getDesc() {
    return _desc;
  }

  /**
   * @param desc
   *          the _desc to set
   */
  public void setDesc(String desc) {
    _desc = desc;
  }

  /**
   * @return the _startTime
   */
  public Date getStartTime() {
    return this._startTime;
  }

  /**
   * @return the _user
   */
  public User getOwner() {
    return _user;
  }

  public void setOwner(User user) {
    _user = user;
  }

  /**
   * @param dateTime
   *          the _startTime to set
   */
  public void setStartTime(Date dateTime) {
    // The start time can be set only once; any later call throws, even with the same value or
    // null.
    if (_startTime != null) {
      throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.LabImpl.str.1", new String[0]));
    }
    _startTime = dateTime;
  }

  /**
   * @return the _parent
   */
  public String getParent() {
    return _parent;
  }

  /**
   * @param parent
   *          the _parent to set
   */
  public void setParent(String parent) {
    _parent = parent;
  }

  /**
   * @return true if all members have an IP adress
   */
  public boolean isReady() {
    List<LabMember> labMembers = getLabMembers();
    if (labMembers.size() == 0) {
      return false;
    }
    for (LabMember lm : labMembers) {
      if (StrUtil.isEmpty(lm.getIp()) || lm.getIp().equals("0.0.0.0")) {
        return false;
      }
    }
    return true;
  }

  /**
   * @return true if lab contains a member that matches the roleNameSpec
   */
  public boolean containsMember(String roleNameSpec) {
    if (StrUtil.isEmpty(roleNameSpec)) {
      return false;
    }
    for (LabMember role : this.getLabMembers()) {
      // This is a substring match, so the spec "web" matches a member named "webserver1".
      if (role.getName().contains(roleNameSpec)) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return the _roles
   */
  public List<LabMember> getLabMembers() {
    // Returns a copy taken at call time in map order, so later adds or removes do not show in it
    // and callers cannot modify it.
    return Collections.unmodifiableList(new ArrayList<LabMember>(_roles.values()));
  }

  /**
   * @param member
   *          the member to add
   */
  public void addLabMember(LabMember member) {
    if (member != null) {
      if (_roles.containsKey(member.getName())) {
        // Carries the replaced member's server-ready flag over to the new object, so re-adding a
        // member keeps that flag.
        member.setLisaServerReady(_roles.get(member.getName()).isLisaServerReady());
      }
      _roles.put(member.getName(), member);
    }
  }

  public boolean removeLabMember(LabMember member) {
    // Returns true only if a member of that name was present and has been removed.
    return _roles.remove(member.getName()) != null;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    if (obj.getClass() != getClass()) {
      return false;
    }

    LabImpl that = (LabImpl) obj;
    // Compares only id and name; parent, members and children do not affect equality.
    return new EqualsBuilder().append(this.getId(), that.getId()).append(this.getName(), that.getName())
        .isEquals();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    return new HashCodeBuilder().append(getId()).append(getName()).toHashCode();
  }

  public List<Lab> getChildLabs() {
    // Read-only view backed by the live list, so it reflects later addChildLab and removeChild
    // calls.
    return Collections.unmodifiableList(children);
  }
  
  public void addChildLab(Lab lab) {
    children.add(lab);
  }
  
  public boolean removeChild(Lab lab) {
    // Removes the first child equal to the argument; for LabImpl children that means the same id
    // and name.
    return children.remove(lab);
  }

  public String getFullyQualifiedName() {
    StringBuilder fqn = new StringBuilder(1024);
    if (_parent != null) {
      // With the default delimiter, parent "LabSet1" and name "Child A" give "LabSet1/Child A";
      // with no parent, only the name is returned.
      fqn.append(_parent).append(Lab.NAMESPACE_DELIMITER);
    }
    fqn.append(this.getName());
    return fqn.toString();
  }
  
  public boolean isInCloud() {
    return _isInCloud;
  }
  
  public void setInCloud(boolean isInCloud) {
    _isInCloud = isInCloud;
  }
  
  public void setProviderPrefix(String providerPrefix) {
    _providerPrefix = providerPrefix;
  }
  
  public LabKey getLabKey() {
    // A new key is built on each call; with the defaults it has prefix "LISA" and id "", and
    // LabKeyImpl throws if either has been set to null.
    return new LabKeyImpl(getProviderPrefix(), getId());
  }
  
  public String getLabTemplate() {
    return _labTemplate;
  }
  
  public void setLabTemplate(String labName) {
    _labTemplate = labName;
  }
  
  public String getProviderPrefix() {
    return _providerPrefix;
  }

  @Override
  public String toString() {
    return this.getFullyQualifiedName();
  }

  public int compareTo(Lab o) {
    // Case-insensitive on the full path, so "a/x" and "A/X" compare as 0 even when their ids
    // differ.
    return this.getFullyQualifiedName().compareToIgnoreCase(o.getFullyQualifiedName());
  }

}
