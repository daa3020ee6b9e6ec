/*
 * Pairs a provider prefix with a lab id and converts between that pair and a single string joined
 * by LabUtils.LAB_KEY_SEP. The string constructor parses the form toString writes, and equals and
 * hashCode use both fields so keys can serve as map keys.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.StrUtil;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * LabKeyImpl
 * 
 */
public class LabKeyImpl implements LabKey, Serializable {

  private static final long serialVersionUID = -1408985950536510377L;
  private String _providerPrefix = null;
  private String _labId = null;
  
  public LabKeyImpl() {
    
  }
  
  /**
   * Parses prefix, separator, id. String.split treats the separator as a regular expression and
   * drops trailing empty parts, so anything other than exactly two non-empty parts is rejected.
   */
  public LabKeyImpl(String labKeyAsString) {
    if ( StrUtil.isEmpty(labKeyAsString) ) {
      throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.LabKeyImpl.str.0", new String[0]));
    }
    String[] parts = labKeyAsString.split(LabUtils.LAB_KEY_SEP);
    if ( parts.length != 2 ) {
      throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.LabKeyImpl.str.1", new String[0]));
    }
    if ( StrUtil.isEmpty(parts[0]) ) {
      throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.LabKeyImpl.str.2", new String[0]));
    }
    if ( StrUtil.isEmpty(parts[1]) ) {
      throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.LabKeyImpl.str.3", new String[0]));
    }
    _labId = parts[1];
    _providerPrefix = parts[0];
  }
  
  public LabKeyImpl(String providerPrefix, String id) {
    // Only null is rejected here, whereas the setters and the string constructor also reject empty
    // strings.
    if ( id == null || providerPrefix == null ) {
      throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.LabKeyImpl.str.4", new String[0]));
    }
    _providerPrefix = providerPrefix;
    _labId = id;
  }
  
  /**
   * Gets the Id
   * 
   * @return the lab id
   */
  public String getId() {
    return _labId;
  }

  /**
   * Sets the id
   * 
   * @param id
   */
  public void setId(String id) {
    if ( StrUtil.isEmpty(id) ) {
      throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.LabKeyImpl.str.5", new String[0]));
    }
    _labId = id;
  }
  
  /**
   * Gets the provider prefix
   * 
   * @return the provider prefix
   */
  public String getProviderPrefix() {
    return _providerPrefix;
  }

  /**
   * Sets the provider prefix
   * 
   * @param providerPrefix
   */
  public void setProviderPrefix(String providerPrefix) {
    if ( StrUtil.isEmpty(providerPrefix) ) {
      throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.LabKeyImpl.str.6", new String[0]));
    }
    _providerPrefix = providerPrefix;
  }
  
  @Override
  public String toString() {
    // Both fields must be set; a key from the no-argument constructor throws here until both
    // setters have been called.
    if ( getId() == null || getProviderPrefix() == null ) {
      throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.LabKeyImpl.str.4", new String[0]));
    }
    String strToReturn = "";
    // An empty part is left out along with its separator: prefix "LISA" and id "42" give "LISA",
    // the separator, then "42", while an empty prefix gives just "42".
    if ( !StrUtil.isEmpty(getProviderPrefix()) ) {
      strToReturn += getProviderPrefix();
    }
    if ( !StrUtil.isEmpty(getId()) ) {
      if ( !StrUtil.isEmpty(strToReturn) ) {
        strToReturn += LabUtils.LAB_KEY_SEP;
      }
      strToReturn += getId();
    }
    return strToReturn;
  }
  
  /*
   * (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */         
  @Override        
  public boolean equals(Object obj) {             
    if (obj == null ) {                  
      return false;
    }   
    if (obj == this) {
      return true;
    }   
    if (obj.getClass() != getClass()) {
      return false;   
    }   

    LabKeyImpl that = (LabKeyImpl) obj;
    // Needs the exact same class plus equal id and prefix, so a key of another LabKey
    // implementation never counts as equal.
    return new EqualsBuilder().       
      append(this.getId(), that.getId()).
      append(this.getProviderPrefix(), that.getProviderPrefix()).   
      isEquals();       
  }

  /*
   * (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */       
  @Override        
  public int hashCode() {
    return new HashCodeBuilder()                    
      .append(getId())         
      .append(getProviderPrefix())
      .toHashCode();             
  }        

}
