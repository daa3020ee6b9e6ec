package com.obvelor.lisa.auth;

/**
 * Issues enablement decisions for specific system features or capabilities.
 */
public interface IPolicyDecisionPoint {

    /**
     * Indicates whether or not the specified ID should be enabled.
     *
     * @param id the ID of an object or action.  Must not be {@code null}.
     * @return {@code true} if the object or action with the specified
     *         ID should be enabled
     */
    boolean isEnabled(String id);
}
