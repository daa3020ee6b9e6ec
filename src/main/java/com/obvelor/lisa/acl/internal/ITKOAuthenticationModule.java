/*
 * Gathers a user name and password from a modal login dialog, the console, or command line
 * options. They go into a map under USER_KEY and PASSWORD_KEY. authenticateUser passes that map to
 * the registry found through Environment, which checks them and returns the User with his grants.
 * Nothing is stored on the machine, so getSavedCredentials always yields null. The credentials
 * have to come from one of the two getCredentials methods first.
 */
package com.obvelor.lisa.acl.internal;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.acl.AuthenticationException;
import com.obvelor.lisa.acl.IAuthenticationModule;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.gui.LoginDialog;
import com.obvelor.lisa.test.Environment;

import java.io.Console;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

/**
 * The standard authentication module: the user name and password are checked by the registry
 * (TestRegistry.authenticateAndAuthorizeUser), which returns the user with his grants.
 */
public class ITKOAuthenticationModule implements IAuthenticationModule {

    public static final String USER_KEY = "username";
    public static final String PASSWORD_KEY = "password";

    public Map<String, String> getCredentials() throws RemoteException {
        String user;
        String password;
        // In GUI mode the modal dialog blocks until it is closed. Cancelling returns null, which
        // the interface defines as the user giving up.
        if (LicenseHelper.isGUI()) {
            LoginDialog dlg = new LoginDialog(null);
            dlg.setModal(true);
            dlg.setVisible(true);
            if (dlg.isCanceled()) {
                return null;
            }
            user = dlg.getUsername();
            password = dlg.getPassword();
        } else {
            Console console = System.console();
            // System.console() is null when no interactive terminal is attached, for example when
            // input is redirected; this is reported like a cancel.
            if (console == null) {
                return null;
            }
            user = console.readLine("User: ");
            char[] pw = console.readPassword("Password: ");
            // readLine and readPassword return null at end of input.
            if (user == null || pw == null) {
                return null;
            }
            password = new String(pw);
        }
        return makeCredentials(user, password);
    }

    /**
     * Takes the user from -u/--user and the password from -p/--password.
     */
    public Map<String, String> getCredentials(String[] commandLineArgs) throws RemoteException {
        String user = null;
        String password = null;
        // The loop stops one short of the end so that every flag has a value after it. For {"-u",
        // "admin", "-p"} only the user is set, and the trailing -p is ignored. A repeated flag
        // keeps its last value.
        for (int i = 0; commandLineArgs != null && i < commandLineArgs.length - 1; i++) {
            String arg = commandLineArgs[i];
            if ("-u".equals(arg) || "--user".equals(arg) || "-user".equals(arg)) {
                // The pre-increment consumes the value, so a value that looks like a flag is not
                // read as one.
                user = commandLineArgs[++i];
            } else if ("-p".equals(arg) || "--password".equals(arg) || "-password".equals(arg)) {
                password = commandLineArgs[++i];
            }
        }
        // Missing options give a partial or empty map, never null.
        return makeCredentials(user, password);
    }

    /**
     * This module keeps no credentials on the machine; the user has to give them.
     */
    public Map<String, String> getSavedCredentials() throws RemoteException {
        return null;
    }

    public User authenticateUser(Map<String, String> credentials) throws RemoteException, AuthenticationException {
        TestRegistry registry = Environment.getTestRegistry();
        if (registry == null) {
            throw new AuthenticationException("No registry to authenticate against");
        }
        // A null credentials map is treated like one with neither key.
        String userName = credentials == null ? null : credentials.get(USER_KEY);
        // Without security the registry lets anyone in, so the user may go unnamed.
        if (userName == null && registry.isSecurityEnabled()) {
            throw new AuthenticationException("No user name given");
        }
        String password = credentials == null ? null : credentials.get(PASSWORD_KEY);
        // A missing password is sent to the registry as an empty string. The registry returns null
        // to refuse, which becomes an AuthenticationException.
        User user = registry.authenticateAndAuthorizeUser(userName, password == null ? "" : password);
        if (user == null) {
            throw new AuthenticationException("Authentication failed for user " + userName);
        }
        return user;
    }

    public Class<?> getSecurityHelperClass() {
        return ITKOSecurityHelper.class;
    }

    /**
     * A null value leaves its key out of the map instead of mapping it to null.
     */
    private static Map<String, String> makeCredentials(String user, String password) {
        Map<String, String> credentials = new HashMap<String, String>();
        if (user != null) {
            credentials.put(USER_KEY, user);
        }
        if (password != null) {
            credentials.put(PASSWORD_KEY, password);
        }
        return credentials;
    }
}
