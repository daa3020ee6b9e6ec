package com.obvelor.lisa.asset.operation;

import java.util.Set;

/**
 * Implement this interface to provide specific UI filtering for
 * {@link OperationClassRegistry}. The {@link #getTypes()} function returns the
 * set or result of the call. The {@link #accept(OperationClassEntry)} function
 * implements specific logic to filter out classes.
 */
public interface OperationClassEntryFilter {

    /**
     * The set of type names this filter applies to.
     */
    public Set<String> getTypes();

    /**
     * Returning false leaves the entry out of the listing.
     */
    public boolean accept(OperationClassEntry entry);

}
