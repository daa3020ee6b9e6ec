package com.obvelor.lisa.acl;

import com.obvelor.lisa.acl.standards.utils.HashUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The registry's access control: whether security is on, and the users it knows.
 * <p>
 * Security is on when the registry's property <code>lisa.acl.enabled</code> is true. The users
 * are read from <code>LISA_HOME/users.properties</code> (or the file named by
 * <code>lisa.acl.users.file</code>), one set of keys per user:
 * <pre>
 *   &lt;user&gt;.password=&lt;SHA-256 hex of the password, see HashUtils&gt;
 *   &lt;user&gt;.activities=&lt;comma separated ITKOActivity names, or * for all&gt;
 *   &lt;user&gt;.limit.&lt;ITKOActivityNumericLimit name&gt;=&lt;number, -1 for unlimited&gt;
 * </pre>
 * A user not in the file, or with no password hash, is refused.
 */
public class ACLManager {

    private static final Log log = LogFactory.getLog(ACLManager.class);

    public static final String ACL_ENABLED_PROP = "lisa.acl.enabled";
    public static final String ACL_USERS_FILE_PROP = "lisa.acl.users.file";
    public static final String DEFAULT_USERS_FILE = "users.properties";

    private final File usersFile;

    public ACLManager() {
        String fileName = Environment.getProperty(ACL_USERS_FILE_PROP);
        // The property, when set, takes precedence over the file in LISA_HOME.
        this.usersFile = new File(fileName != null ? fileName : Environment.getLisaHomeFile(DEFAULT_USERS_FILE));
    }

    /**
     * Determines, from a client, whether the registry it is attached to has security on.
     */
    public static boolean isAclEnabled() {
        // Unlike the check below, this asks the security manager rather than reading the local
        // property.
        return LisaSecurityManager.isSecurityEnabled();
    }

    /**
     * @return true if the registry running in this JVM has security turned on
     */
    public static boolean isAclEnabledInThisRegistry() {
        // An absent property, or any value other than "true" in any case, leaves security off.
        return Boolean.parseBoolean(Environment.getProperty(ACL_ENABLED_PROP, "false"));
    }

    private Properties loadUsers() {
        // The file is read again on every call, so edits apply at the next login.
        Properties users = new Properties();
        // A missing file yields no users, so every login is refused.
        if (!usersFile.isFile()) {
            log.warn("ACL users file " + usersFile + " not found; no user can log in");
            return users;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(usersFile);
            users.load(in);
        } catch (IOException e) {
            // The error is logged, not thrown.
            log.error("Couldn't read ACL users file " + usersFile, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return users;
    }

    /**
     * Checks the user's password.
     *
     * @return the user with his grants
     * @throws AuthenticationException if the user is unknown or the password is wrong
     */
    public User authenticate(String userName, String password) throws AuthenticationException {
        Properties users = loadUsers();
        String storedHash = users.getProperty(userName + ".password");
        if (userName == null || storedHash == null || password == null) {
            // The same message is used for an unknown user and a wrong password, so the caller
            // cannot tell them apart.
            throw new AuthenticationException("Unknown user or wrong password: " + userName);
        }
        String hash;
        try {
            hash = HashUtils.hashPassword(password);
        } catch (Exception e) {
            throw new AuthenticationException(e);
        }
        // Stored hashes match in any letter case and with surrounding spaces ignored.
        if (!hash.equalsIgnoreCase(storedHash.trim())) {
            throw new AuthenticationException("Unknown user or wrong password: " + userName);
        }
        return makeUser(users, userName);
    }

    /**
     * Returns a known user with his grants, without checking a password.
     *
     * @throws AuthenticationException if the user is unknown
     */
    public User getAuthorizations(String userName) throws AuthenticationException {
        Properties users = loadUsers();
        if (userName == null || users.getProperty(userName + ".password") == null) {
            throw new AuthenticationException("Unknown user: " + userName);
        }
        return makeUser(users, userName);
    }

    private static User makeUser(Properties users, String userName) {
        User user = new User(userName);
        String activities = users.getProperty(userName + ".activities", "");
        // "RUN, EDIT,,*" grants RUN, EDIT and all activities, and the empty entry is skipped. A
        // missing property splits to one empty entry and grants nothing.
        for (String a : activities.split(",")) {
            a = a.trim();
            if (a.equals("*")) {
                user.grantAllActivities();
            } else if (a.length() > 0) {
                user.grantActivity(a);
            }
        }
        String limitPrefix = userName + ".limit.";
        for (String key : users.stringPropertyNames()) {
            // "bob.limit.MAX=10" sets limit "MAX" to 10 for bob.
            if (key.startsWith(limitPrefix)) {
                try {
                    user.setNumericLimit(key.substring(limitPrefix.length()), Integer.parseInt(users.getProperty(key).trim()));
                } catch (NumberFormatException e) {
                    // a limit that can't be read allows nothing
                    user.setNumericLimit(key.substring(limitPrefix.length()), 0);
                }
            }
        }
        return user;
    }
}
