package com.obvelor.lisa.mobile;

import java.util.Map;
import java.util.Set;

/**
 * Describes a device or simulator that can be matched against tag-based requirements.
 */
public interface MobileDeviceInfo {
  /**
   * @return unique identifier for the device. Usually the UDID.
   */
  String getId();

  /**
   * @return human readable name of the device
   */
  String getName();

  /**
   * @return true if device is a simulator
   */
  boolean isSimulator();

  /**
   * Generates a set of tags that describe the properties of the device. Allows us to select devices based upon
   * requirements.
   * @return set of descriptive tags
   */
  Set<String> getTags();

  /**
   * Further device properties as name and value strings.
   */
  public Map<String, String> getProperties();

  /**
   * Check if the device can satisfy the specified requirements, and what is the score?
   * @param requirements string tags to define the requirements
   * @return a score greater than zero, or zero if the requirements can't be satisfied
   */
  int scoreRequirements(Set<String> requirements);
}
