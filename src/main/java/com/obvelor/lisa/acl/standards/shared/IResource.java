package com.obvelor.lisa.acl.standards.shared;

/**
 * A server resource (coordinator, simulator, VSE or cloud lab) a user or a resource group may
 * be granted.
 */
public interface IResource {

    /**
     * The kinds of server resources.
     */
    enum ResourceTypes {
        /**
         * User.getGrantedResourcesByType looks up a user's granted resources by these constants.
         */
        RESOURCE_TYPE_COORDINATOR,
        RESOURCE_TYPE_SIMULATOR,
        RESOURCE_TYPE_VSE,
        RESOURCE_TYPE_DCM
    }

    /**
     * @return the short name of the resource
     */
    String getName();

    /**
     * @return the name of the lab the resource runs in, or null for any lab
     */
    String getLabName();

    /**
     * @return the key of the lab the resource runs in
     */
    String getLabId();

    /**
     * @return the name of the resource qualified by its lab, as name@lab
     */
    String getFullName();

    /**
     * @return the service name (URL) of the resource
     */
    String getServiceName();

    /**
     * @return true if the resource was found running
     */
    boolean isActive();

    /**
     * Lets a lookup record whether the resource was found running; isActive reports it.
     */
    void setActive(boolean active);
}
