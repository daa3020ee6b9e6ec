package com.obvelor.lisa.coordinator;

import java.io.Serializable;

/**
 * Represents the Lab key consisting of a unique ID and provider prefix.
 *
 */
public interface LabKey extends Serializable {


  /**
   * Gets the Id
   *
   * @return the lab id
   */
  public String getId();

  /**
   * Gets the provider prefix
   *
   * @return the provider prefix
   */
  public String getProviderPrefix();

  /**
   * Implementations give the prefix and id joined by the key separator, which LabKeyImpl can parse
   * back.
   */
  @Override
  public String toString();
}
