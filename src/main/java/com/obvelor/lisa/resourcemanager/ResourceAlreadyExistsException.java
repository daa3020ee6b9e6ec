package com.obvelor.lisa.resourcemanager;

/**
 * Thrown when a resource with the same name already exists.
 */
public class ResourceAlreadyExistsException extends ResourceException {
    /**
     * The message passed here is the resource name that clashed.
     */
    public ResourceAlreadyExistsException(String message, Throwable caught) {
        super(message, caught);
    }

    public ResourceAlreadyExistsException(String message) {
        super(message);
    }
}
