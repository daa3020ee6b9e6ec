/*
 * Records the custom permissions that extensions declare. They are kept by name in one static map
 * shared by every instance in the JVM. Creating a permission with a name already present replaces
 * the earlier entry. Removing an unknown name does nothing.
 */
package com.obvelor.lisa.acl.internal;

import com.obvelor.lisa.acl.ISecurityHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the custom permissions extensions define in this JVM. A custom permission only names an
 * item a user may be given a value for; it grants nothing by itself.
 */
public class ITKOSecurityHelper implements ISecurityHelper {

    /**
     * ConcurrentHashMap allows no null keys, so a null name makes put, containsKey and remove
     * throw NullPointerException.
     */
    private static final Map<String, CustomPermission> customPermissions = new ConcurrentHashMap<String, CustomPermission>();

    private static final class CustomPermission {
        final String description;
        final String defaultValue;
        final boolean isPassword;
        final String parentItem;

        CustomPermission(String description, String defaultValue, boolean isPassword, String parentItem) {
            this.description = description;
            this.defaultValue = defaultValue;
            this.isPassword = isPassword;
            this.parentItem = parentItem;
        }

        @Override
        public String toString() {
            // For a password permission the default value is masked and never printed.
            return description + " (default " + (isPassword ? "****" : defaultValue) + ", parent " + parentItem + ")";
        }
    }

    public void createCustomPermission(String name, String description, String defaultValue, boolean isPassword, String parentItem) {
        customPermissions.put(name, new CustomPermission(description, defaultValue, isPassword, parentItem));
    }

    public boolean hasCustomPermission(String name) {
        return customPermissions.containsKey(name);
    }

    public void removeCustomPermission(String name) {
        customPermissions.remove(name);
    }
}
