package com.obvelor.lisa.acl;

/**
 * Maintains the custom permissions that extensions add to the standard activities.
 */
public interface ISecurityHelper {

    /**
     * Names are the keys that hasCustomPermission and removeCustomPermission take.
     */
    void createCustomPermission(String name, String description, String defaultValue, boolean isPassword, String parentItem);

    boolean hasCustomPermission(String name);

    void removeCustomPermission(String name);
}
