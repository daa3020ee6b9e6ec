package com.obvelor.lisa.acl.standards.permissions.shared;

/**
 * The standard numeric limits attached to activities.
 */
public enum ITKOActivityNumericLimit implements IActivityNumericLimit {

    MAX_TESTS_STAGED,
    MAX_SUITES_STAGED;

    @Override
    public String getName() {
        // User limits are keyed by this name, so renaming a constant stops it matching stored
        // limits.
        return name();
    }
}
