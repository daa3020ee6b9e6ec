package com.obvelor.lisa.acl.standards.shared;

/**
 * A named group of server resources.
 */
public interface IResourceGroup {

    /**
     * @return the name of the group
     */
    String getName();
}
