/*
 * Starts one registry with security on in a JVM of its own before the tests, and stops it and
 * deletes its home after them. The registry is given three users that share one password hash.
 * Each test reaches it through a RegistryClient, either asking the registry directly or setting it
 * as the Environment's test registry so that LisaSecurityManager asks it. Tests that set the
 * Environment's registry disconnect it in a finally block, so the next test starts with none. One
 * test also starts a second registry with security off and compares the answers of the two.
 */
package com.obvelor.lisa.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obvelor.lisa.acl.AuditLog;
import com.obvelor.lisa.acl.AuthenticationException;
import com.obvelor.lisa.acl.User;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivityNumericLimit;
import com.obvelor.lisa.acl.standards.utils.HashUtils;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.net.RegistryClient;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaSecurityManager;

/**
 * A registry with security on (lisa.acl.enabled, users in LISA_HOME/users.properties): the
 * password check and the grants, asked through the broker (RemoteMethodExec there and back,
 * the refusal coming back as the exception the registry threw), and the ServiceManager's
 * refusals.
 */
public class RegistryAclTest {

    /**
     * Static, because the registry process and its home are shared by every test in the class.
     */
    private static File home;
    private static String registry;
    private static ServerProcess server;

    @BeforeClass
    public static void startRegistry() throws Exception {
        home = ServerProcess.newLisaHome();
        // All three users get this same hash, so each of them logs in with "secret"; "*" grants
        // admin and operator every activity, and viewer gets only MONITOR_COORDINATOR.
        String hash = HashUtils.hashPassword("secret");
        FileUtils.writeStringToFile(new File(home, "users.properties"),
                "admin.password=" + hash + "\nadmin.activities=*\n"
                + "viewer.password=" + hash + "\nviewer.activities=MONITOR_COORDINATOR\n"
                + "operator.password=" + hash + "\noperator.activities=*\n", StandardCharsets.UTF_8);
        // A free port gives the registry a name that no other running registry holds.
        registry = "tcp://127.0.0.1:" + ServerProcess.freePort() + "/Registry";
        // The system property turns security on in the registry's JVM, and the users are read from
        // the home written above.
        server = new ServerProcess(home, Arrays.asList("-Dlisa.acl.enabled=true"),
                "com.obvelor.lisa.coordinator.TestRegistryImpl", "-n", registry);
        server.waitFor("Registry " + registry + " ready.", 60);
    }

    @AfterClass
    public static void stopRegistry() throws Exception {
        // The server is null when the setup failed before it was made, so only the home is
        // deleted.
        if (server != null) {
            ServerProcess.stopAll(Arrays.asList(server));
        }
        ServerProcess.deleteLisaHome(home);
    }

    @Test
    public void passwordsAndGrantsAreCheckedByTheRegistry() throws Exception {
        TestRegistry reg = new RegistryClient(new ServiceName(registry));
        assertTrue(reg.isSecurityEnabled());
        // The three cases are a wrong password, an unknown user with a right password, and an
        // empty password; each must end in an AuthenticationException thrown back from the
        // registry.
        for (String[] bad : new String[][] { { "admin", "wrong" }, { "nobody", "secret" }, { "admin", "" } }) {
            try {
                reg.authenticateAndAuthorizeUser(bad[0], bad[1]);
                fail("accepted " + bad[0] + "/" + bad[1]);
            } catch (AuthenticationException e) {
                // refused by the registry
            }
        }
        User admin = reg.authenticateAndAuthorizeUser("admin", "secret");
        assertEquals("admin", admin.getUniqueId());
        assertTrue(admin.canPerformActivity(ITKOActivity.MONITOR_REGISTRY, (AuditLog) null));
        User viewer = reg.authenticateAndAuthorizeUser("viewer", "secret");
        assertTrue(viewer.canPerformActivity(ITKOActivity.MONITOR_COORDINATOR, (AuditLog) null));
        assertFalse(viewer.canPerformActivity(ITKOActivity.MONITOR_REGISTRY, (AuditLog) null));
    }

    @Test
    public void serviceManagerRefusesABadPasswordAndAMissingGrant() throws Exception {
        String main = "com.obvelor.lisa.coordinator.ServiceManager";
        // The ServiceManager signals a bad password with exit code 254, and it must stop before it
        // lists any coordinator servers.
        ServerProcess badPassword = ServerProcess.run(home, main, "-u", "admin", "-p", "wrong", "-s", registry);
        assertEquals(badPassword.output(), 254, badPassword.exitValue());
        assertFalse(badPassword.output(), badPassword.output().contains("coordinator servers"));

        // Viewer logs in, but it lacks MONITOR_REGISTRY, so the exit code is 251 and the output
        // names the missing activity.
        ServerProcess noGrant = ServerProcess.run(home, main, "-u", "viewer", "-p", "secret", "-s", registry);
        assertEquals(noGrant.output(), 251, noGrant.exitValue());
        assertTrue(noGrant.output(), noGrant.output().contains(ITKOActivity.MONITOR_REGISTRY.getName()));
    }

    @Test
    public void aMissingSecurityTokenIsNotValidWhenSecurityIsOn() throws Exception {
        LisaSecurityManager.initializeUserCache(60000L);
        Environment.setTestRegistry(new RegistryClient(new ServiceName(registry)));
        try {
            // With security on, a null token is refused.
            assertFalse(LisaSecurityManager.isSecurityTokenValid(null));
            String token = LisaSecurityManager.authenticateUser("admin", "secret").getSecurityToken();
            assertTrue(LisaSecurityManager.isSecurityTokenValid(token));
        } finally {
            Environment.disconnectTestRegistry();
        }
    }

    @Test
    public void eachRegistryAnswersWhetherItsSecurityIsOn() throws Exception {
        File openHome = ServerProcess.newLisaHome();
        String open = "tcp://127.0.0.1:" + ServerProcess.freePort() + "/Registry";
        ServerProcess openServer = new ServerProcess(openHome, new ArrayList<String>(), "com.obvelor.lisa.coordinator.TestRegistryImpl", "-n", open);
        LisaSecurityManager.initializeUserCache(60000L);
        try {
            openServer.waitFor("Registry " + open + " ready.", 60);
            // Which registry is attached decides the answer, so switching between the secured and
            // the open one flips it.
            Environment.setTestRegistry(new RegistryClient(new ServiceName(registry)));
            assertTrue(LisaSecurityManager.isSecurityEnabled());
            Environment.setTestRegistry(new RegistryClient(new ServiceName(open)));
            assertFalse(LisaSecurityManager.isSecurityEnabled());
            // With security off, even a null token counts as valid.
            assertTrue(LisaSecurityManager.isSecurityTokenValid(null));
            Environment.setTestRegistry(new RegistryClient(new ServiceName(registry)));
            assertTrue(LisaSecurityManager.isSecurityEnabled());
            // detached, the last answer stands
            Environment.disconnectTestRegistry();
            assertTrue(LisaSecurityManager.isSecurityEnabled());
        } finally {
            // Disconnecting again here covers a failed assertion, so a later test does not inherit
            // this registry.
            Environment.disconnectTestRegistry();
            ServerProcess.stopAll(Arrays.asList(openServer));
            ServerProcess.deleteLisaHome(openHome);
        }
    }

    @Test
    public void anEndedSessionIsGrantedNoLimitListItemOrCustomValue() throws Exception {
        LisaSecurityManager.initializeUserCache(60000L);
        TestRegistry reg = new RegistryClient(new ServiceName(registry));
        Environment.setTestRegistry(reg);
        String token = LisaSecurityManager.authenticateUser("admin", "secret").getSecurityToken();
        // The session ends before its token is made current, so each lookup below finds no session
        // and gives the empty answer: a limit of 0, an empty list and null.
        reg.destroyUserSession(token);
        LisaSecurityManager.setCurrentSecurityToken(token);
        try {
            assertEquals(0, LisaSecurityManager.getActivityNumericLimitForCurrentUser(ITKOActivityNumericLimit.MAX_TESTS_STAGED, ITKOActivity.MONITOR_REGISTRY, false));
            assertTrue(LisaSecurityManager.getActivityListItemsForCurrentUser(ITKOActivity.MONITOR_REGISTRY).isEmpty());
            assertNull(LisaSecurityManager.getCustomActivityValueForCurrentUser("approver", false));
        } finally {
            LisaSecurityManager.setCurrentSecurityToken(null);
            Environment.disconnectTestRegistry();
        }
    }

    @Test
    public void aLoginOpensSessionsOnlyWhileOneOfItsSessionsLives() throws Exception {
        TestRegistry reg = new RegistryClient(new ServiceName(registry));
        User operator = reg.authenticateAndAuthorizeUser("operator", "secret");
        // Two sessions are opened on one login and both are ended, so the third call must be
        // refused.
        String first = reg.createUserSession(operator);
        String second = reg.createUserSession(operator);
        reg.destroyUserSession(first);
        reg.destroyUserSession(second);
        try {
            reg.createUserSession(operator);
            fail("a session opened on a login whose sessions have all ended");
        } catch (AuthenticationException e) {
            // the user logs in again
        }
        // A fresh login opens sessions again; the new session is ended at once so that none stays
        // open.
        reg.authenticateAndAuthorizeUser("operator", "secret");
        reg.destroyUserSession(reg.createUserSession(operator));
    }
}
