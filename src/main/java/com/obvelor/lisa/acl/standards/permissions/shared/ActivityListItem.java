package com.obvelor.lisa.acl.standards.permissions.shared;

import java.io.Serializable;

/**
 * One item of the list of values a user is granted for an activity.
 */
public class ActivityListItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String value;

    public ActivityListItem(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Prints as name=value; a null part shows as the text null.
        return name + "=" + value;
    }
}
