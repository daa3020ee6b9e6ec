package com.obvelor.lisa.acl.internal.api;

import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.app.helpers.ModuleHelper;

import org.w3c.dom.Element;

/**
 * Access from core code to the ACL module's users and authentication module.
 */
public interface ACLHelper extends ModuleHelper {

    /**
     * The class instance is loaded from a specific module
     */
    public static final String HELPER_IMPL_CLASS_NAME = "com.obvelor.lisa.acl.internal.ACLHelperImpl";

    /**
     * @return the user that stands for everybody when security is disabled in the registry
     */
    public User createDefaultUser();

    /**
     * @return the user the runtime (test runner, CVS manager...) acts as when lisa.acl.use.runtime is set
     */
    public User createDefaultRuntimeUser();

    /**
     * @param userId the id to give the runtime user
     * @return the runtime user with the given id
     */
    public User createDefaultRuntimeUser(String userId);

    /**
     * @return true if the user is the default user of a registry without security
     */
    public boolean isDefaultUser(User user);

    /**
     * Reads a user written by User.writeXML.
     */
    public User getUserFromXML(Element element);

    /**
     * @return the class of the standard authentication module
     */
    public Class<?> getITKOAuthenticationModuleClass();
}
