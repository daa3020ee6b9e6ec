package com.obvelor.lisa.acl;

import java.rmi.RemoteException;
import java.util.Map;

/**
 * Collects a user's credentials and authenticates them. The registry names the class to use
 * (see TestRegistry.getAuthenticationModuleClassName); it is instantiated with its no-argument
 * constructor.
 */
public interface IAuthenticationModule {

    /**
     * Asks the user for credentials interactively.
     *
     * @return the credentials, or null if the user cancelled
     */
    Map<String, String> getCredentials() throws RemoteException;

    /**
     * Takes the credentials from command line arguments.
     *
     * @param commandLineArgs the arguments
     * @return the credentials found
     */
    Map<String, String> getCredentials(String[] commandLineArgs) throws RemoteException;

    /**
     * @return the credentials saved on this machine, or null if none are saved
     */
    Map<String, String> getSavedCredentials() throws RemoteException;

    /**
     * Authenticates the user the credentials name.
     *
     * @param credentials the credentials
     * @return the authenticated user with his authorizations
     * @throws AuthenticationException if the credentials are refused
     */
    User authenticateUser(Map<String, String> credentials) throws RemoteException, AuthenticationException;

    /**
     * @return the ISecurityHelper implementation that goes with this module
     */
    Class<?> getSecurityHelperClass();
}
