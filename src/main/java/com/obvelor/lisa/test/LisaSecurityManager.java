package com.obvelor.lisa.test;

import com.obvelor.lisa.acl.AuditLog;
import com.obvelor.lisa.acl.AuthenticationException;
import com.obvelor.lisa.acl.IAuthenticationModule;
import com.obvelor.lisa.acl.ISecurityHelper;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.internal.api.ACLHelper;
import com.obvelor.lisa.acl.standards.permissions.shared.ActivityListItem;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.IActivityNumericLimit;
import com.obvelor.lisa.acl.standards.shared.IResource;
import com.obvelor.lisa.acl.standards.shared.IResource.ResourceTypes;
import com.obvelor.lisa.acl.standards.shared.IResourceGroup;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.coordinator.Lab;
import com.obvelor.lisa.coordinator.LabMember;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.coordinator.UserCache;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.util.os.OSUtils;
import com.obvelor.util.CmdLineArgumentSet;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;
import javax.swing.event.EventListenerList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is in charge of LISA security, specifically users and permissions.
 * 
 */
public final class LisaSecurityManager {

    private static final ACLHelper ACL_HELPER = ModuleUtils.getModuleHelper(ACLHelper.class);

    private static Log log = LogFactory.getLog(LisaSecurityManager.class);

    private static final ThreadLocal<String> securityTokenOverride = new ThreadLocal<String>();

    private static volatile UserCache userCache;

    private static User localUser;

    private static String localSecurityToken;

    private static EventListenerList eventListenerList = new EventListenerList();
        
    private static volatile IAuthenticationModule authenticationModule;
    
    private static URLClassLoader authModuleClsLoader;

    private static volatile ISecurityHelper secHelper;

    private static boolean securityEnabled;

    private static Map<ServiceName,Boolean> secEnabledCache = new ConcurrentHashMap<ServiceName,Boolean>();

    private static boolean usingDefaultAuthModule = true;

    /**
     * Sets up a new UserCache with the specified amount of idle time. Existing cache is discarded.
     * 
     * @param maxIdleTime the maximum amount of idle time before user's expire
     */
    public static void initializeUserCache(long maxIdleTime) {
        if (userCache != null) {
            userCache.destroy();
        }
        userCache = new UserCache(maxIdleTime);
    }

    /**
     * Returns this remote object's user cache.
     * 
     * @return this remote object's user cache.
     */
    public static UserCache getUserCache() {
        return userCache;
    }

    /**
     * Returns this thread's security token (if any) or, if none were set, the
     * security token associated with the local user.
     * 
     * @return this thread's security token
     */
    public static String getCurrentSecurityToken() {
        String securityToken = securityTokenOverride.get();
        return securityToken == null ? localSecurityToken : securityToken;
    }

    /**
     * Sets this thread's security token.
     * 
     * @param securityToken the security token to use within this thread, or null to remove
     *        this local thread's security token
     */
    public static void setCurrentSecurityToken(String securityToken) {
        if (securityToken == null) {
            securityTokenOverride.remove();
        } else {
            securityTokenOverride.set(securityToken);
            if (userCache != null) {
                userCache.userSessionReferenced(securityToken);
            }
        }
    }

    /**
     * Determines if the specified security token (a common method of passing
     * user authentication) is valid.
     * 
     * @return true if the token is valid
     */
    public static boolean isSecurityTokenValid(String token) {
        if (userCache == null) {
            return true;
        }

        TestRegistry testRegistry = Environment.getTestRegistry();

        if (testRegistry == null) {
            return false;
        }

        try {
            if (!isSecurityEnabled(testRegistry)) {
                return true;
            }

            if (token == null) {
                return false;
            }

            User user = userCache.getUser(token);

            if (user == null) {
                try {
                    user = testRegistry.getSessionUser(token);
                } catch (Throwable th) {
                    log.error(
                            "An error occurred trying to retrieve a user from its security token.",
                            th);
                }
            }

            if (user == null) {
                return false;
            }
        } catch (RemoteException e) {
            log.error("An error occurred determining if security is enabled in the registry.", e);
            return false;
        }
        return true;
    }

    /**
     * Returns the User object associated with this thread.
     * 
     * <p>
     * If a user cache exists, this is the user of this thread's security token
     * (looked up in the registry when not cached), or the default user when
     * security is disabled in the registry. Otherwise the locally authenticated
     * user is returned.
     * 
     * @return the User object associated with this thread if available, null if
     *         no security context exists or no associated user is available
     */
    public static User getCurrentUser() {
        String token = getCurrentSecurityToken();
        User user = null;

        if (userCache != null) {
            TestRegistry testRegistry = Environment.getTestRegistry();
            if (testRegistry != null) {
                try {
                    if (isSecurityEnabled(testRegistry)) {
                        if (token != null) {
                            user = userCache.getUser(token);

                            if (user == null) {
                                try {
                                    user = testRegistry.getSessionUser(token);
                                    if (user != null) {
                                        userCache.establishUserSession(user,
                                                token);
                                    }
                                } catch (Throwable th) {
                                    log.error(
                                            "An error occurred trying to retrieve a user from its security token.",
                                            th);
                                }
                            }
                        }
                    } else {
                        // Security is turned off, so return the default user
                        user = ACL_HELPER.createDefaultUser();
                    }
                } catch (RemoteException e) {
                    log
                            .error(
                                    "An error occurred determining if security is enabled in the registry.",
                                    e);
                }

            } else {
                if (log.isWarnEnabled()) {
                    log.warn("Couldn't obtain a registry reference.");
                }
            }

            return user;

        } else {
            // Everything is local
            return getCurrentLocalUser();
        }
    }

    /**
     * Returns the locally authenticated user.
     * 
     * @return the locally authenticated user
     */
    private static User getCurrentLocalUser() {
        return localUser;
    }

    /**
     * Creates a thread and associates with it the security context contained
     * within this thread (see getCurrentSecurityToken).
     * 
     * @param runnable the runnable object to execute within the thread
     * @return a new thread whose sole initialization responsibility is to call
     *         setCurrentSecurityToken on a passed security token, and call the
     *         associated run method
     */
    public static Thread createThread(Runnable runnable) {
        return createThread(runnable, null, true);
    }

    /**
     * Creates a thread and associates with it the security context contained
     * within this thread (see getCurrentSecurityToken) and the passed name.
     * 
     * @param runnable the runnable object to execute within the thread
     * @param name the name of the thread
     * @return a new thread whose sole initialization responsibility is to call
     *         setCurrentSecurityToken on a passed security token, and call the
     *         associated run method
     */
    public static Thread createThread(Runnable runnable, String name) {
        return createThread(runnable, name, true);
    }

    /**
     * Creates a thread and associates with it the security context contained
     * within this thread (see getCurrentSecurityToken) and the passed name.
     * 
     * @param runnable the runnable object to execute within the thread
     * @param name the name of the thread
     * @param daemon <tt>true</tt> for a daemon thread
     * @return a new thread whose sole initialization responsibility is to call
     *         setCurrentSecurityToken on a passed security token, and call the
     *         associated run method
     */
    public static Thread createThread(Runnable runnable, String name,
            boolean daemon) {
        Thread thread = new PermissionedThread(runnable,
                getCurrentSecurityToken());
        if (name != null) {
            thread.setName(name);
        }

        thread.setDaemon(daemon);
        return thread;
    }
    
    /**
     * Determines if the user indicated by the security token of this thread can perform the specified activity.<p>Performs an audit logging after determining if an activity can be performed.
     * 
     * @param permission the activity to query
     * @return true if the user this thread is associated with can perform the specified activity
     * @see User#canPerformActivity(IActivity,boolean)
     */
    public static boolean canCurrentUserPerformActivity(IActivity permission) {
        return canCurrentUserPerformActivity(permission, true);
    }
    
    /**
     * Determines if the user indicated by the security token of this thread can perform the specified activity.<p>Performs an audit logging during determination.
     * 
     * @param permission the activity to query
     * @param createAuditLogEntry if true, creates an AuditLogEntry for this activity
     * @return true if the user this thread is associated with can perform the specified activity
     * @see User#canPerformActivity(IActivity,boolean)
     */
    public static boolean canCurrentUserPerformActivity(IActivity permission, boolean createAuditLogEntry) {
        User currentUser = getCurrentUser();
        return (currentUser != null && currentUser.canPerformActivity(permission, createAuditLogEntry));
    }

    /**
     * Determines if the user indicated by the security token of this thread can perform the specified activity.<p>Performs an audit logging during determination using the passed actedOnForAuditLog and otherDetails
     * 
     * @param permission the activity to query
     * @param actedOnForAuditLog the target of the activity (e.g. process, simulated service, etc.)
     */
    public static boolean canCurrentUserPerformActivity(IActivity permission, String actedOnForAuditLog, String otherDetails) {
    	User currentUser = getCurrentUser();
    	return (currentUser != null && currentUser.canPerformActivity(permission, AuditLog.getAuditLog(currentUser, permission, actedOnForAuditLog, otherDetails)));
    }
    
    public static boolean canCurrentUserPerformActivity(IActivity permission, AuditLog auditLog) {
    	User currentUser = getCurrentUser();
    	return (currentUser != null && currentUser.canPerformActivity(permission, auditLog));
    }
    
    public static boolean canCurrentUserPerformActivity(IActivity permission, IActivityNumericLimit limitType) {
    	return canCurrentUserPerformActivity(permission, limitType, true);
    }
    
    public static boolean canCurrentUserPerformActivity(IActivity permission, IActivityNumericLimit limitType, boolean createAuditLogEntry) {
    	User currentUser = getCurrentUser();
    	if(currentUser != null) {
	    	int value = currentUser.getNumericLimit(limitType, permission, createAuditLogEntry);
	    	return (value == -1 || value > 0);
    	}
    	return false;
    } 
    
    public static boolean canCurrentUserPerformActivity(IActivity permission, IActivityNumericLimit limitType, String actedOnForAuditLog, String otherDetails) {
    	User currentUser = getCurrentUser();
    	if(currentUser != null) {
    		int value = currentUser.getNumericLimit(limitType, permission, AuditLog.getAuditLog(currentUser, permission, actedOnForAuditLog, otherDetails));
    		return (value == -1 || value > 0);
    	}
    	return false;
    }    

    public static int getActivityNumericLimitForCurrentUser(IActivityNumericLimit limitType, IActivity permission, boolean createAuditLogEntry) {
    	User currentUser = getCurrentUser();
    	return currentUser == null ? 0 : currentUser.getNumericLimit(limitType, permission, createAuditLogEntry);
    }

    public static List<ActivityListItem> getActivityListItemsForCurrentUser(IActivity activity) {
    	User currentUser = getCurrentUser();
    	return currentUser == null ? new ArrayList<ActivityListItem>() : currentUser.getListItemsForActivity(activity);
    }
       
    public static String getAccessDeniedMessage(User user, IActivity activity) {
    	return ModuleLegacy.resources.get("lisa.acl.denied.message", new String[] { user.getUniqueId(), activity.getName()});
    }
    
    public static String getAccessDeniedMessageForCurrentUser(IActivity permission) {
    	User currentUser = getCurrentUser();
    	if(currentUser != null) {
    		return ModuleLegacy.resources.get("lisa.acl.denied.message", new String[] { currentUser.getUniqueId(), permission.getName()});
    	}
    	return ModuleLegacy.resources.get("lisa.acl.no.authenticated.user", new String[] {});
    }

    public static void createCustomActivityItem(String name, String description, String defaultValue, boolean isPassword, String parentItem) {
        if (isSecurityEnabled()) {
            if (secHelper == null) {
                secHelper = loadSecurityHelper();
            }
            if (secHelper != null) secHelper.createCustomPermission(name, description, defaultValue, isPassword, parentItem);
        }
    }
    
    public static boolean hasCustomActivityItem(String name) {
        if (isSecurityEnabled()) {
            if (secHelper == null) {
                secHelper = loadSecurityHelper();
            }
            return (secHelper != null ? secHelper.hasCustomPermission(name) : false);
        }
        return false;
    }
    
    public static void removeCustomActivityItem(String name) {
        if (isSecurityEnabled()) {
            if (secHelper == null) {
                secHelper = loadSecurityHelper();
            }
            if (secHelper != null) secHelper.removeCustomPermission(name);
        }
    }
    
    public static String getCustomActivityValueForCurrentUser(String activity, boolean isPassword) {
    	User currentUser = getCurrentUser();
    	return currentUser == null ? null : currentUser.getCustomActivityValue(activity, isPassword);
    }

    /**
     * Determines if security is enabled in the runtime.
     * 
     * @return true if security is enabled in the runtime.
     */
    public static boolean isSecurityEnabled() {
        TestRegistry testRegistry = Environment.getTestRegistry();
        if (testRegistry == null) {
            return securityEnabled;
        }

        try {
            securityEnabled = isSecurityEnabled(testRegistry);
        } catch (RemoteException e) {
            log.error(
                    "An error occurred determining if security is enabled in the registry.",
                    e);
        }
        return securityEnabled;
    }

    /**
     * For the specified TestRegistry, this method returns a boolean value
     * indicating whether or not security is enabled in that registry. When
     * determining if security is enabled, the results of any previous call to
     * this method using the same registry are used.
     * 
     * @param testRegistry the test registry in question
     * @return true if security is enabled
     */
    private static boolean isSecurityEnabled(TestRegistry testRegistry)
            throws RemoteException {
        if (testRegistry == null) {
            throw new NullPointerException("null test registry not allowed");
        }

        Boolean cachedResult = secEnabledCache.get(testRegistry.getServiceName());
        if (cachedResult == null) {
            try {
                securityEnabled = cachedResult = Boolean.valueOf(testRegistry.isSecurityEnabled());
            } catch (RemoteException e) {
                log.error(
                        "An error occurred determining if security is enabled in the registry.",
                        e);
                securityEnabled = cachedResult = Boolean.valueOf(false);
                throw e;
            } finally {
                secEnabledCache.put(testRegistry.getServiceName(),
                        cachedResult);
            }
        }
        return cachedResult.booleanValue();
    }

    /**
     * Loads the authentication module configured in the registry, using a
     * class loader over the registry's authentication module URLs if any.
     * 
     * @return a new instance of the configured IAuthenticationModule
     */
    private static IAuthenticationModule loadAuthenticationModule() {
        TestRegistry registry = Environment.getTestRegistry();

        if (registry == null) {
            throw new AuthenticationException(
                    ModuleCore.resources.get("autogen.test.LisaSecurityManager.str.0", new String[0]));
        }

        String className = null;
        URL[] classURLs = null;

        try {
            className = registry.getAuthenticationModuleClassName();
            classURLs = registry.getAuthenticationModuleURLs();
        } catch (RemoteException e) {
            log.error("Couldn't get authentication module class name or class path URL.", e);
            throw new AuthenticationException(e);
        }

        log.info("Authentication module class name=" + className);
        
        usingDefaultAuthModule = ACL_HELPER.getITKOAuthenticationModuleClass().getName().equals(className);
                
        IAuthenticationModule authenticationModule;

        try {
            if (classURLs != null) {
                authModuleClsLoader = new URLClassLoader(classURLs, LisaSecurityManager.class
                        .getClassLoader());
                authenticationModule = (IAuthenticationModule) Class.forName(className, true,
                        authModuleClsLoader).newInstance();
            } else {
                authenticationModule = (IAuthenticationModule) Class.forName(className)
                        .newInstance();
            }
        } catch (Exception e) {
        	log.debug("Couldn't create instance of authentication module class: " + className, e);
            throw new AuthenticationException(e);
        }

        log.info("Authentication module class = " + authenticationModule.getClass());
            
        return authenticationModule;
    }

    /**
     * Gets an instance of an ISecurityHelper utilizing the ClassLoader
     * and plugin info from the registry.
     * 
     * @return ISecurityHelper  
     */
    private static ISecurityHelper loadSecurityHelper() {
        ISecurityHelper secHelper = null;

        try {
            if (authenticationModule == null) {
                authenticationModule = loadAuthenticationModule();
            }

            if (authenticationModule != null) {
                ClassLoader ldr = Thread.currentThread().getContextClassLoader();
                if (authModuleClsLoader != null) {
                    Thread.currentThread().setContextClassLoader(authModuleClsLoader);
                }
                try {
                    secHelper = (ISecurityHelper) authenticationModule.getSecurityHelperClass().newInstance();
                } finally {
                	Thread.currentThread().setContextClassLoader(ldr);
                }
            }
        } catch (Exception e) {
        	log.debug("Couldn't create instance of ISecurityHelper", e);
        }

        return secHelper;
    }

    /**
     * This method fetches the credentials using the
     * IAuthenticationModule.getCredentials method from the currently
     * configured authentication module.
     */
    public static Map<String, String> getCredentials() throws RemoteException {
        if (authenticationModule == null) {
            authenticationModule = loadAuthenticationModule();
        }

        ClassLoader ldr = Thread.currentThread().getContextClassLoader();
        if (authModuleClsLoader != null) {
            Thread.currentThread().setContextClassLoader(authModuleClsLoader);
        }
        try {
            return authenticationModule.getCredentials();
        } finally {
            Thread.currentThread().setContextClassLoader(ldr);
        }
    }

    /**
     * This method fetches the credentials using the
     * IAuthenticationModule.getCredentials method from the currently
     * configured authentication module.
     */
    public static Map<String, String> getCredentials(String[] commandLineArgs)
            throws RemoteException {
        if (authenticationModule == null) {
            authenticationModule = loadAuthenticationModule();
        }

        ClassLoader ldr = Thread.currentThread().getContextClassLoader();
        if (authModuleClsLoader != null) {
            Thread.currentThread().setContextClassLoader(authModuleClsLoader);
        }
        try {
            return authenticationModule.getCredentials(commandLineArgs);
        } finally {
            Thread.currentThread().setContextClassLoader(ldr);
        }
    }

    /**
     * This method fetches the credentials using the
     * IAuthenticationModule.getSavedCredentials method from the
     * currently configured authentication module.
     */
    public static Map<String, String> getSavedCredentials() throws RemoteException {
        if (authenticationModule == null) {
            authenticationModule = loadAuthenticationModule();
        }

        ClassLoader ldr = Thread.currentThread().getContextClassLoader();
        if (authModuleClsLoader != null) {
            Thread.currentThread().setContextClassLoader(authModuleClsLoader);
        }
        try {
            return authenticationModule.getSavedCredentials();
        } finally {
            Thread.currentThread().setContextClassLoader(ldr);
        }
    }

    /**
     * This method authenticates the user with the given credentials using the
     * authenticationModule and sets up a user session in the registry.
     * 
     * @return the authenticated User object
     */
    public static User authenticateUser(Map<String, String> credentials) throws RemoteException {
        TestRegistry registry = Environment.getTestRegistry();
        if (registry == null) {
            throw new AuthenticationException(
                    ModuleCore.resources.get("autogen.test.LisaSecurityManager.str.0", new String[0]));
        }

        if (authenticationModule == null) {
            authenticationModule = loadAuthenticationModule();
        }

        User user = null;

        ClassLoader ldr = Thread.currentThread().getContextClassLoader();
        if (authModuleClsLoader != null) {
            Thread.currentThread().setContextClassLoader(authModuleClsLoader);
        }
        try {
            user = authenticationModule.authenticateUser(credentials);
        } finally {
            Thread.currentThread().setContextClassLoader(ldr);
        }

        return setupUserSession(registry, user);
    }

    /**
     * Wrapper for a user together with its security token.
     */
    public static class UserSessionInfo { 
        User user; 
        String securityToken; 
        
        public UserSessionInfo(User user, String securityToken) { 
            this.user = user; 
            this.securityToken = securityToken; 
        } 
         
        /** 
         * @return Returns the user. 
         */ 
        public User getUser() { 
            return user; 
        } 
         
        /** 
         * @return Returns the securityToken. 
         */ 
        public String getSecurityToken() { 
            return securityToken; 
        } 
    } 

    /**
     * Authenticate using the specified user name and password (also retains the current app context)
     * @param username User name
     * @param password Password
     * @return User object and security token
     * @throws RemoteException Failure of Registry
     */
    public static UserSessionInfo authenticateUser(String username, String password) throws RemoteException {
        return authenticateUser(username, password, Environment.getAppName());
    }
    
    /**
     * Authenticate using the specified user name, password and app name
     * @param username User name
     * @param password Password
     * @param appName Specified app name
     * @return User object and security token
     * @throws RemoteException Failure of Registry
     */
    public static UserSessionInfo authenticateUser(String username, String password, String appName) throws RemoteException {
        TestRegistry registry = Environment.getTestRegistry();
        if (registry == null) {
            throw new AuthenticationException(
                    ModuleCore.resources.get("autogen.test.LisaSecurityManager.str.0", new String[0]));
        }

        if (authenticationModule == null) {
            authenticationModule = loadAuthenticationModule();
        }

        User user = null;

        ClassLoader ldr = Thread.currentThread().getContextClassLoader();
        if (authModuleClsLoader != null) {
            Thread.currentThread().setContextClassLoader(authModuleClsLoader);
        }
        try {
            Map<String, String> credentials = getCredentials(new String[] {
            		"-" + CmdLineArgumentSet.USER_ARGUMENT.getShortForm(), username, 
            		"-" + CmdLineArgumentSet.PASSWORD_ARGUMENT.getShortForm(), password
            });
            user = authenticationModule.authenticateUser(credentials);
        } finally {
            Thread.currentThread().setContextClassLoader(ldr);
        }

        return new UserSessionInfo(user, setupUserSession2(registry, user, appName));
    }

    /**
     * This method invokes the runtime security helper to authenticate its own user (if setup). 
     * 
     * @return The authenticated ACL user object
     * @throws RemoteException Possible component level error
     */
    @Nullable
	public static User authenticateDefaultRuntimeUser() throws RemoteException {
    	if (useDefaultRuntimeUser()) {
    		TestRegistry registry = Environment.getTestRegistry();
    		if (registry == null) {
    			throw new AuthenticationException(
    					ModuleCore.resources.get("autogen.test.LisaSecurityManager.str.0", new String[0]));
    		}
    		return setupUserSession(registry, ACL_HELPER.createDefaultRuntimeUser());
    	}
    	return null;
    }
    
	/**
	 * Convenience method to determine if the runtime user should be used
	 * 
	 * @return True if the runtime user should be used, false if the runtime user
	 * should not be used
	 */
    private static boolean useDefaultRuntimeUser() {
    	return Boolean.parseBoolean(Environment.getProperty("lisa.acl.use.runtime", Boolean.toString(false)));
    }

    /**
     * This method invokes the runtime security helper to authenticate its own user (if setup)
     * with the given user ID.
     * 
     * @param userId the user ID of the runtime user
     * @return The authenticated ACL user object
     * @throws RemoteException Possible component level error
     */
	public static User authenticateDefaultRuntimeUser(String userId) throws RemoteException {
		if (useDefaultRuntimeUser()) {
			TestRegistry registry = Environment.getTestRegistry();
			if (registry == null) {
				throw new AuthenticationException(
						ModuleCore.resources.get("autogen.test.LisaSecurityManager.str.0", new String[0]));
			}
			return setupUserSession(registry, ACL_HELPER.createDefaultRuntimeUser(userId));
		}
		return null;
	}
    
    /**
     * This method invokes the runtime security helper to authenticate its own user (if setup). 
     * 
     * @return The UserSessionInfo object with a User and security token
     * @throws RemoteException Possible component level error
     */
	public static UserSessionInfo authenticateDefaultRuntimeUser2(String userId) throws RemoteException {
        return authenticateDefaultRuntimeUser2(userId, Environment.getAppName());
    }

	public static UserSessionInfo authenticateDefaultRuntimeUser2(String userId, String appName) throws RemoteException {
		if (useDefaultRuntimeUser()) {
			TestRegistry registry = Environment.getTestRegistry();
			if (registry == null) {
				throw new AuthenticationException(
						ModuleCore.resources.get("autogen.test.LisaSecurityManager.str.0", new String[0]));
			}
			User defaultRuntimeUser = ACL_HELPER.createDefaultRuntimeUser(userId);
			return new UserSessionInfo(defaultRuntimeUser, setupUserSession2(registry, defaultRuntimeUser, appName));
		}
		return null;
    }

	/**
	 * This method authenticates the specified user and saves the security token.
	 * 
	 * @param registry Registry to authenticate the user against
	 * @param user User requiring authentication (and security token)
	 * @return Returns user with valid security token (if authentication success)
	 * @throws RemoteException Possible Registry errors
	 */
	private static User setupUserSession(TestRegistry registry, User user)
			throws RemoteException {
		if ((user != null) && (user.getUniqueId() != null)) {
			String securityToken = null;
			try {
				securityToken = registry.createUserSession(user, OSUtils.getCanonicalHostName(), Environment.getAppName(), OSUtils.getCanonicalHostName());
			} catch (RemoteException re) {
				if (re.getCause() instanceof NoSuchMethodException) {
					securityToken = registry.createUserSession(user);
				} else {
					throw re;
				}
			}
			setUser(user);
			localSecurityToken = securityToken;
		} else {
			throw new AuthenticationException(
					ModuleCore.resources.get("autogen.test.LisaSecurityManager.str.1", new String[0]));
		}
		return user;
	}

    /**
     * This method authenticates the specified user and saves the security token. 
     * This is a variant of setupUserSession that returns the securityToken.
     * 
     * @param registry Registry to authenticate the user against
     * @param user User requiring authentication
     * @param appName App name of the session
     * @return the security token of the new session
     */
    private static String setupUserSession2(TestRegistry registry, User user, String appName) throws RemoteException {
        if ((user != null) && (user.getUniqueId() != null)) {
            String securityToken = null;

            try {
                securityToken = registry.createUserSession(
                		user, 
                		OSUtils.getCanonicalHostName(), 
                		appName, 
                		OSUtils.getCanonicalHostName()
                );
            } catch (RemoteException re) {
                if (re.getCause() instanceof NoSuchMethodException) {
                	securityToken = registry.createUserSession(user);
                } else {
                	throw re;
                }
            }

            setUser(user);
            localSecurityToken = securityToken;
            return securityToken;
        } else {
            throw new AuthenticationException(
                    ModuleCore.resources.get("autogen.test.LisaSecurityManager.str.1", new String[0]));
        }
    }

    /**
     * This method builds the credentials from the command line arguments and
     * authenticates the user with them.
     */
    public static User authenticateUserFromCommandLine(String[] commandLineArgs) throws Exception {
        Map<String, String> credentials = getCredentials(commandLineArgs);
        return authenticateUser(credentials);
    }

    public static User authenticateUserFromGUI(boolean useSavedCredentials) throws Exception {
        User user = null;
        Map<String, String> credentials = null;

        credentials = getCredentials();

        if (credentials != null) {
            user = authenticateUser(credentials);
        }

        return user;
    }

    /**
     * Sets the locally logged in user and notifies the listeners if it changed.
     */
    private static void setUser(User user) {
        User oldUser = localUser;
        localUser = user;
        if (user != oldUser)
            firePropertyChange(LisaSecurityManager.class, "user", oldUser, user);
    }

    public static void logout() {
        if (userCache == null) {
            String securityToken = localSecurityToken;
            localSecurityToken = null;

            if (securityToken != null) {
                try {
                    Environment.getTestRegistry().destroyUserSession(securityToken);
                } catch (Throwable th) {
                    log.error("An error occurred logging the current user out.", th);
                }
            }

            setUser(null);
        }
    }

    private static final class PermissionedThread extends Thread {
        private String securityToken;

        PermissionedThread(Runnable runnable, String securityToken) {
            super(runnable);
            this.securityToken = securityToken;
        }

        @Override
        public void run() {
            setCurrentSecurityToken(securityToken);
            super.run();
        }
    }

    /**
     * Adds the passed PropertyChangeListener to the ACL Module.
     * <p>
     * Listeners must not perform long-running operations while listening
     * for changes or else they'll bog down the system.
     * <p>
     * Current user changes are supported.
     * @param propertyChangeListener
     *            a new listener
     */
    public static void addPropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        eventListenerList.add(PropertyChangeListener.class, propertyChangeListener);
    }

    /**
     * Removes the specified PropertyChangeListener to the ACL Module.
     * @param propertyChangeListener
     *            the listener to remove.
     */
    public static void removePropertyChangeListener(PropertyChangeListener propertyChangeListener) {
        eventListenerList.remove(PropertyChangeListener.class, propertyChangeListener);
    }

    /**
     * Sends a PropertyChangeEvent to all listeners.
     * 
     * @param source the source of the change
     * @param propertyName the name of the property that changed
     * @param oldValue the old value
     * @param newValue the new value 
     */
    private static void firePropertyChange(Object source, String propertyName, Object oldValue,
            Object newValue) {
        PropertyChangeEvent propertyChangeEvent = null;

        Object[] listenerList = eventListenerList.getListenerList();

        // Process the listeners last to first, notifying those
        // that are interested in this event
        for (int i = listenerList.length - 2; i >= 0; i -= 2) {
            if (listenerList[i] == PropertyChangeListener.class) {
                if (propertyChangeEvent == null) {
                    propertyChangeEvent = new PropertyChangeEvent(source, propertyName, oldValue,
                            newValue);
                }
                ((PropertyChangeListener) listenerList[i + 1]).propertyChange(propertyChangeEvent);
            }
        }
    }

    /**
     * Convenience method to get the Resource Type based on the app id
     * @param appId Id of the app
     * @return The resource Type of the given app 
     */
	private static ResourceTypes getResourceTypeFromAppId(int appId) {
		ResourceTypes resType;
		switch (appId) {
		case 1:
			resType = ResourceTypes.RESOURCE_TYPE_SIMULATOR;
			break;
		case 2:
			resType = ResourceTypes.RESOURCE_TYPE_COORDINATOR;
			break;
		case 8:
			resType = ResourceTypes.RESOURCE_TYPE_VSE;
			break;
		default:
			resType = ResourceTypes.RESOURCE_TYPE_DCM;
			break;
		}
		
		return resType;
	}

	/**
	 * API Level: Get the list of authorized UVMs  (note: the current user is auto obtained)
	 * 
	 * @return List of authorized resources (ie UVMs). Note: this will be a null list if
	 * 			security is not enabled to allow all available resources to be used.
	 * @throws RemoteException Communication error with registry
	 */
	public static List<IResource> getCurrentUserVSEResources(boolean checkActive) throws RemoteException {
		return getCurrentUserResourcesByType(ResourceTypes.RESOURCE_TYPE_VSE, checkActive);
	}

	/**
	 * API Level: Get the list of authorized Coordinators (note: the current user is auto obtained)
	 * 
	 * @return List of authorized resources (ie Coordinators). Note: this will be a null list if
	 * 			security is not enabled to allow all available resources to be used.
	 * @throws RemoteException Communication error with registry
	 */
    public static List<IResource> getCurrentUserCoordinatorResources(boolean checkActive) throws RemoteException {
		return getCurrentUserResourcesByType(ResourceTypes.RESOURCE_TYPE_COORDINATOR, checkActive);
	}

	/**
	 * API Level: Get the list of authorized Simulators (note: the current user is auto obtained)
	 * 
	 * @return List of authorized resources (ie Simulators). Note: this will be a null list if
	 * 			security is not enabled to allow all available resources to be used.
	 * @throws RemoteException Communication error with registry
	 */
    public static List<IResource> getCurrentUserSimulatorResources(boolean checkActive) throws RemoteException {
		return getCurrentUserResourcesByType(ResourceTypes.RESOURCE_TYPE_SIMULATOR, checkActive);
	}

    /**
	 * API Level: Get the list of authorized Resources of the given type 
	 * (note: the current user is auto obtained)
	 * 
	 * @return List of authorized resources (ie UVMs). Note: this will be a null list if
	 * 			security is not enabled to allow all available resources to be used.
	 * @throws RemoteException Communication error with registry
	 */
	public static List<IResource> getCurrentUserResourcesByType(ResourceTypes type, boolean checkActive) throws RemoteException {
		TestRegistry testRegistry = Environment.getTestRegistry();
		if (!isSecurityEnabled(testRegistry)) {
			return null;
		}
		User user = getCurrentUser();
		List<IResource> resources = user == null ? null : user.getGrantedResourcesByType(type);
		if (checkActive && (resources != null) && !resources.isEmpty()) {
			List<Lab> labs = testRegistry.getLabs();
			for (IResource iRes : resources) {
				for (Lab lab : labs) {
					checkResourceActive(iRes, type, lab);
				}
			}
		}
		return resources;
	}

	/**
	 * API Level: Get a list of available resource groups.
	 * 
	 * @return List of available/authorized resource groups. Note: if security is not enabled, ie all resource 
	 * groups are available then this will always return all resource
	 * @throws RemoteException Communication error with registry
	 */
	public static List<IResourceGroup> getAvailableResourceGroups() throws RemoteException {
		TestRegistry testRegistry = Environment.getTestRegistry();
		if (!isSecurityEnabled(testRegistry)) {
			return testRegistry.getAvailableResourceGroups();
		}
		
		User user = getCurrentUser();
		List<IResourceGroup> resourceGroups = user == null ? null : user.getGrantedResourceGroups();
		// If the user has not been configured with any resource groups then make all available
		if (resourceGroups == null) {
			return testRegistry.getAvailableResourceGroups();
		}
		return resourceGroups;
	}

	/**
	 * API Level: Get a list of available Selenium browser types.
	 * 
	 * @return List of available/authorized Selenium browser types
	 * @throws RemoteException Communication error with registry
	 */
	@SuppressWarnings("cast")
	public static List<String> getAvailableSeBrowserTypes() throws RemoteException, LisaException {
		TestRegistry testRegistry = Environment.getTestRegistry();
		return (List<String>) (testRegistry.getAvailableSeBrowserTypes());
	}

	/**
	 * API level: Get a list of the VSE resources for the given list of resource groups.
	 * 
	 * @param resourceGroups List of resources groups
	 * @param checkActive Flag to check if the resources are active as well
	 * @return List of resources available for the given resource groups. Note that this
	 * method simply returns the resources given by the resource groups. Do not confuse these
	 * with the user based resources (see LisaSecurityManager.getCurrentUserVSEResources()) which are also
	 * verified to be authorized for the user.
	 * @throws RemoteException Communication error with the registry
	 */
	public static List<IResource> getVSEResourcesForGroups(List<String> resourceGroups, boolean checkActive) throws RemoteException {
		return getResourcesForGroupsByType(resourceGroups, ResourceTypes.RESOURCE_TYPE_VSE, checkActive);
	}

	/**
	 * API level: Get a list of the Coordinator resources for the given list of resource groups.
	 * 
	 * @param resourceGroups List of resources groups
	 * @param checkActive Flag to check if the resources are active as well
	 * @return List of resources available for the given resource groups. Note that this
	 * method simply returns the resources given by the resource groups. Do not confuse these
	 * with the user based resources (see LisaSecurityManager.getCurrentUserCoordinatorResources()) which are also
	 * verified to be authorized for the user.
	 * @throws RemoteException Communication error with the registry
	 */
	public static List<IResource> getCoordinatorResourcesForGroups(List<String> resourceGroups, boolean checkActive) throws RemoteException {
		return getResourcesForGroupsByType(resourceGroups, ResourceTypes.RESOURCE_TYPE_COORDINATOR, checkActive);
	}

	/**
	 * API level: Get a list of the Simulator resources for the given list of resource groups.
	 * 
	 * @param resourceGroups List of resources groups
	 * @param checkActive Flag to check if the resources are active as well
	 * @return List of resources available for the given resource groups. Note that this
	 * method simply returns the resources given by the resource groups. Do not confuse these
	 * with the user based resources (see LisaSecurityManager.getCurrentUserSimulatorResources()) which are also
	 * verified to be authorized for the user.
	 * @throws RemoteException Communication error with the registry
	 */
	public static List<IResource> getSimulatorResourcesForGroups(List<String> resourceGroups, boolean checkActive) throws RemoteException {
		return getResourcesForGroupsByType(resourceGroups, ResourceTypes.RESOURCE_TYPE_SIMULATOR, checkActive);
	}
	
	/**
	 * API level: Get a list of Resources of the given type for the given list of resource groups.
	 * 
	 * @param resourceGroups List of resources groups
	 * @param checkActive Flag to check if the resources are active as well
	 * @return List of resources available for the given resource groups. Note that this
	 * method simply returns the resources given by the resource groups. Do not confuse these
	 * with the user based resources (see LisaSecurityManager.getCurrentUserResourcesByType()) which are also
	 * verified to be authorized for the user.
	 * @throws RemoteException Communication error with the registry
	 */
	public static List<IResource> getResourcesForGroupsByType(List<String> resourceGroups, ResourceTypes type, boolean checkActive) throws RemoteException {
		TestRegistry testRegistry = Environment.getTestRegistry();
		List<IResource> resources = testRegistry.getResourcesForGroups(resourceGroups, type);
		if (checkActive && (resources != null) && !resources.isEmpty()) {
			List<Lab> labs = testRegistry.getLabs();
			for (IResource iRes : resources) {
				for (Lab lab : labs) {
					checkResourceActive(iRes, type, lab);
				}
			}
		}
		return resources;
	}
	
	/**
	 * Convenience method to check and set the active state of the given resource (recursive in the child labs)
	 * 
	 * @param iRes Given resource to check
	 * @param type Resource type
	 * @param lab Labs to check
	 */
	private static void checkResourceActive(IResource iRes, ResourceTypes type, Lab lab) {
		String labId = lab.getLabKey().toString();
		for (LabMember member : lab.getLabMembers()) {
			if ((getResourceTypeFromAppId(member.getAppId()) == type) && labId.equals(iRes.getLabId())) {
				String fullName = member.getName() + "@" + lab.getFullyQualifiedName();
				if (fullName.equals(iRes.getFullName())) {
					iRes.setActive(true);
				}
			}
		}
		
		List<Lab> childLabs = lab.getChildLabs();
		if (childLabs != null && !childLabs.isEmpty()) {
			for (Lab l1 : childLabs) {
				checkResourceActive(iRes, type, l1);
			}
		}
	}

	public static boolean isResourceAuthorized(String serviceName, List<IResource> resources) {
		if (resources == null) {
			return true;
		}
		
		for (IResource r2 : resources) {
			if (r2.getServiceName().equals(serviceName)) {
				if (r2.isActive()) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	public static boolean isResourceAuthorized(String name, String labName, List<IResource> resources) {
		if (resources == null) {
			return true;
		}
		
		for (IResource r2 : resources) {
			if (r2.getName().equals(name)) {
				if (r2.getLabName() == null || r2.getLabName().equals(labName)) {
					if (r2.isActive()) {
						return true;
					}
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * API level: Get a list of resources for the given type for the given configuration. This
	 * does two things
	 * 1. Get the current user based resources for the given type (if allowed for the user)
	 * 2. Get the configurations resource group resources for the given type (if configured/available)
	 * 
	 * Note that the user based resources (1.) really takes precedence here as it is finer grain than (2.)
	 * Both resources can work together though!
	 * 
	 * IMPORTANT!! Since a scan of all the active registrys is needed to check the actual resources, 
	 * this should be cached at some point for the main flow to avoid too many scans!
	 * 
	 * @param type Resource Type
	 * @param configuration Configuration
	 * @return List of resources, or null if none are restricted
	 * @throws RemoteException
	 * @throws TestDefException
	 */
	public static List<IResource> getResourcesFromGrantedResourceGroups(ResourceTypes type, Configuration configuration) throws RemoteException, TestDefException { 
	    return getResourcesFromGrantedResourceGroups(type, configuration, true);
	}

	/**
	 * Same as getResourcesFromGrantedResourceGroups(ResourceTypes, Configuration), except this allows
	 * the user based resource check to be bypassed
	 * 
	 * @param type Resource Type
	 * @param configuration Configuration
	 * @param checkUserResource Flag to signify that this should check/use the user based resources
	 * @return List of resources, or null if none are restricted
	 * @throws RemoteException
	 * @throws TestDefException
	 */
	@SuppressWarnings("cast")
	public static List<IResource> getResourcesFromGrantedResourceGroups(ResourceTypes type, Configuration configuration, boolean checkUserResource) throws RemoteException, TestDefException { 
		// Try the user resources first
		List<IResource> csResources = checkUserResource ? getCurrentUserResourcesByType(type, true) : null;
	    // Try the resource groups
		if (csResources == null && configuration != null) {
			// TODO probably should compare resources against existing ACTIVE resource list
			ParameterList parameterList = configuration.getProps(null);
	        String resourceGroupParam = parameterList.getParameterValue("RESOURCE_GROUP");
	        if (resourceGroupParam != null && !resourceGroupParam.isEmpty()) {
		        List<String> propResourceGroups = new ArrayList<String>((List<String>) (Arrays.asList(StrUtil.makeArrayFromCommas(resourceGroupParam))));
	            List<String> resourceGroups = new ArrayList<String>();
	            for (String resGroup : propResourceGroups) {
	            	resourceGroups.add(TestExec.lookupLisaPropsValue(resGroup));
	            }
	            csResources = getResourcesForGroupsByType(resourceGroups, type, true);
	        }
		}
		return csResources;
	}
}
