package com.obvelor.lisa.annotations.processors.persistence;

/**
 * The life-cycle state of a test object type (step, filter, assertion, companion, data set).
 * Archived types are kept for loading old documents but are not offered for new ones; experimental
 * types are offered only when experimental features are enabled.
 */
public enum TestObjectStatus {
    ACTIVE,
    ARCHIVED,
    EXPERIMENTAL
}
