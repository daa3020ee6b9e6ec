package com.obvelor.lisa.acl.standards.permissions.shared;

/**
 * An activity a user may be granted permission to perform. Activities are compared by name.
 */
public interface IActivity {

    /**
     * @return the unique name of this activity, used to match it against a user's grants
     */
    String getName();
}
