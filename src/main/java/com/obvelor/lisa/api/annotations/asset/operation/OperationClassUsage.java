package com.obvelor.lisa.api.annotations.asset.operation;

/**
 * How an operation class may be used.
 */
public enum OperationClassUsage {
    /** offered only when experimental features are enabled */
    EXPERIMENTAL,
    /** never shown in the editors */
    HIDDEN
}
