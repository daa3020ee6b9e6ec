package com.obvelor.lisa.acl.standards.permissions.shared;

/**
 * A numeric limit attached to an activity a user is granted (e.g. the maximum number of tests
 * the user may stage). A value of -1 means unlimited, 0 means not allowed.
 */
public interface IActivityNumericLimit {

    /**
     * @return the unique name of this limit
     */
    String getName();
}
