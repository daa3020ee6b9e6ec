/*
 * Exercises the remote object manager in three ways. The first test starts a separate JVM serving
 * the manager over RMI, waits for it through lookup and drives objects through the RMI client by
 * GUID: construct, call, remove, then call again. The second test does the same on a local
 * manager. The third runs a saved EJB step against RecordingJndiFactory, whose static field
 * carries the JNDI environment seen at lookup back to the test. The temporary folder holds the
 * server's log and the hot deploy folder, and it is deleted only after the server process has
 * exited.
 */
package com.obvelor.lisa.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvelor.lisa.remoteproxy.client.RemoteObjectManagerClientHelper;
import com.obvelor.lisa.remoteproxy.client.RemoteObjectManagerRMIClient;
import com.obvelor.lisa.remoteproxy.common.RemoteConstructor;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectAvailableCall;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectExecuteCall;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectInvocationHandler;
import com.obvelor.lisa.remoteproxy.common.RemoteObjectManager;
import com.obvelor.lisa.remoteproxy.common.RemoteProxyCheckedException;
import com.obvelor.lisa.remoteproxy.rmi.LISARemoteObjectManagerRMI;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.GUID;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.junit.Test;

/**
 * The remote object manager: served by ExampleServer over RMI and called as the Dynamic Java
 * Execution step calls it (the RMI client: create from a type name, execute calls, remove), and
 * the rules of the manager itself.
 */
public class RemoteObjectManagerTest {

    @Test
    public void exampleServerRoundTripOverRmi() throws Exception {
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the child
        // JVM can bind its registry there.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The folder is the child's working directory and holds its log, so everything the run
        // leaves behind goes with the delete in the finally block.
        File dir = Files.createTempDirectory("rom-tools").toFile();
        File log = new File(dir, "server.log");
        // The server runs in its own JVM on this test's class path. Setting the RMI hostname to
        // localhost makes the stubs it exports point back at localhost, and the merged output goes
        // to the log that lookup prints on failure.
        Process server = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.rmi.server.hostname=localhost",
                "-cp", System.getProperty("java.class.path"),
                LoopbackExampleServer.class.getName(), String.valueOf(port))
                .directory(dir).redirectErrorStream(true).redirectOutput(log).start();
        try {
            LISARemoteObjectManagerRMI rmi = lookup("rmi://localhost:" + port + "/LISARemoteObjectManager", server, log);
            RemoteObjectManagerRMIClient client = new RemoteObjectManagerRMIClient(rmi);

            // The handler stands for the type, not an instance; its available constructors are
            // what the loop below picks from.
            RemoteObjectInvocationHandler type = client.createRemoteProxyFromTypeName("java.lang.StringBuilder");
            assertNotNull(type);
            RemoteObjectExecuteCall ctor = null;
            // Keeps the constructor whose actual parameter types are exactly [java.lang.String],
            // so StringBuilder(String) is chosen over the no-arg, int and CharSequence forms.
            for (RemoteConstructor c : type.getAvailableConstructors()) {
                RemoteObjectExecuteCall call = c.makeRemoteObjectExecutableCall();
                if (Arrays.asList(call.getAvailableCall().getActualParameterTypeNames()).equals(Arrays.asList("java.lang.String"))) {
                    ctor = call;
                }
            }
            ctor.setArgs(new Object[] {"hello"});
            // Running a constructor call on the type handler returns the call with its return
            // value set to a handler for the new server-side object, not a copy of the
            // StringBuilder.
            ctor = client.executeRemoteProxyCall(ctor, type);
            assertNull(ctor.getThrowable());
            RemoteObjectInvocationHandler sb = (RemoteObjectInvocationHandler) ctor.getReturnValue();
            assertEquals("java.lang.StringBuilder", sb.getRealValueClassName());

            // The call is looked up by name and parameter type names, and makeExecutableCall gives
            // a fresh call to fill with arguments.
            RemoteObjectExecuteCall append = sb.findCall("append", new String[] {"java.lang.String"}).makeExecutableCall();
            append.setArgs(new Object[] {" world"});
            // The returned call is ignored; the change lives in the server's StringBuilder, which
            // the toString call then reads back.
            client.executeRemoteProxyCall(append, sb);
            assertEquals("hello world", client.executeRemoteProxyCall(sb.findCall("toString", null).makeExecutableCall(), sb).getReturnValue());

            // Removal is by GUID: the first removal reports true and the second false because the
            // manager no longer holds it.
            assertTrue(client.removeObject(sb.getRemoteObjectGuid()));
            assertFalse(client.removeObject(sb.getRemoteObjectGuid()));
            // Through the client, a call on a removed object does not throw; the
            // RemoteProxyCheckedException comes back in the call's throwable.
            RemoteObjectExecuteCall late = client.executeRemoteProxyCall(sb.findCall("toString", null).makeExecutableCall(), sb);
            assertTrue(String.valueOf(late.getThrowable()), late.getThrowable() instanceof RemoteProxyCheckedException);
            // The type handler has its own GUID and stays held on the server until it is removed
            // as well.
            assertTrue(client.removeObject(type.getRemoteObjectGuid()));

            // the step's view of a remote object: a local proxy of an interface generated and
            // compiled into the hot deploy folder
            String oldHotDeploy = System.getProperty("lisa.hotDeploy");
            // a hot deploy loader left on this thread by an earlier test run would hide the new folder
            ClassLoader oldContext = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
            Environment.changeHotDeployPath(new File(dir, "hotDeploy").getPath());
            try {
                // The script is run through the raw RMI interface. The handler it returns needs
                // the client set before getValue, so the proxy's calls have a way back to the
                // server.
                RemoteObjectInvocationHandler date = (RemoteObjectInvocationHandler) rmi.createObjectFromScript("new java.util.Date(12345L)");
                date.setRemoteObjectClient(client);
                Object proxy = date.getValue();
                // The proxy's interface is generated at run time, so getTime can only be reached
                // by reflection; new Date(12345L) gives 12345.
                assertEquals(12345L, proxy.getClass().getMethod("getTime").invoke(proxy));
                assertTrue(client.removeObject(date.getRemoteObjectGuid()));
            } finally {
                // When no hot deploy property was set before, it is cleared here and then the path
                // is reset from the saved null value.
                if (oldHotDeploy == null) {
                    System.clearProperty("lisa.hotDeploy");
                }
                Environment.changeHotDeployPath(oldHotDeploy);
                Thread.currentThread().setContextClassLoader(oldContext);
            }
        } finally {
            // waitFor makes sure the child has exited before its working folder and log are
            // deleted.
            server.destroy();
            server.waitFor();
            delete(dir);
        }
    }

    /**
     * Unknown GUIDs and types are refused; plain values come back as they are, other objects stay
     * in the manager behind a handler; what the called method throws comes back in the call.
     */
    @Test
    public void managerRefusesUnknownObjectsAndKeepsComplexValues() throws Exception {
        // A local manager with no RMI in between, so refusals show up as thrown
        // RemoteProxyCheckedException rather than in the call.
        RemoteObjectManager manager = new RemoteObjectManager();

        // A freshly made GUID matches nothing the manager holds, so removal reports false instead
        // of throwing.
        assertFalse(manager.removeObject(new GUID()));
        try {
            manager.createRemoteProxyFromTypeName("no.such.Type");
            fail("an unknown type was accepted");
        } catch (RemoteProxyCheckedException expected) {
        }
        // The handler is built locally, so its GUID was never registered with this manager and the
        // call must be refused.
        RemoteObjectInvocationHandler stranger = new RemoteObjectInvocationHandler(new StringBuilder("x"));
        try {
            manager.executeRemoteProxyCall(stranger.findCall("toString", null).makeExecutableCall(), stranger);
            fail("a call on an object the manager doesn't hold was made");
        } catch (RemoteProxyCheckedException expected) {
        }

        // A String result comes back as the value itself; the Date on the next line comes back as
        // a handler.
        assertEquals("abc", manager.createRemoteProxyFromScript("\"ab\" + \"c\""));
        RemoteObjectInvocationHandler date = (RemoteObjectInvocationHandler) manager.createRemoteProxyFromScript("new java.util.Date(5L)");
        assertEquals(5L, manager.executeRemoteProxyCall(date.findCall("getTime", null).makeExecutableCall(), date).getReturnValue());

        RemoteObjectInvocationHandler list = (RemoteObjectInvocationHandler) manager.createRemoteProxyFromScript("new java.util.ArrayList()");
        // The parameter type name is java.lang.Object because List.add's generic parameter is
        // erased.
        RemoteObjectExecuteCall add = list.findCall("add", new String[] {"java.lang.Object"}).makeExecutableCall();
        add.setArgs(new Object[] {"b"});
        assertEquals(Boolean.TRUE, manager.executeRemoteProxyCall(add, list).getReturnValue());
        // One available call serves as a template: each makeExecutableCall gives a separate call
        // with its own arguments.
        RemoteObjectAvailableCall get = list.findCall("get", new String[] {"int"});
        RemoteObjectExecuteCall bad = get.makeExecutableCall();
        // Index 9 on a one-element list: the method's IndexOutOfBoundsException is kept in the
        // returned call, not thrown by the manager.
        bad.setArgs(new Object[] {Integer.valueOf(9)});
        bad = manager.executeRemoteProxyCall(bad, list);
        assertTrue(String.valueOf(bad.getThrowable()), bad.getThrowable() instanceof IndexOutOfBoundsException);
        RemoteObjectExecuteCall good = get.makeExecutableCall();
        good.setArgs(new Object[] {Integer.valueOf(0)});
        assertEquals("b", manager.executeRemoteProxyCall(good, list).getReturnValue());

        assertTrue(manager.removeObject(list.getRemoteObjectGuid()));
        try {
            // The same call that returned "b" is now refused because the list's GUID was removed.
            manager.executeRemoteProxyCall(good, list);
            fail("a removed object was called");
        } catch (RemoteProxyCheckedException expected) {
        }
    }

    /**
     * Children are deleted first because File.delete leaves a non-empty folder in place; listFiles
     * gives null for a plain file, which ends the recursion. Failed deletes are ignored.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /** Looks the manager up, waiting while the server starts. */
    private static LISARemoteObjectManagerRMI lookup(String url, Process server, File log) throws Exception {
        // Polls for up to 20 seconds, every 200 ms.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try {
                return RemoteObjectManagerClientHelper.getRMIRemoteObjectManager(null, url);
            } catch (java.rmi.NotBoundException | java.rmi.RemoteException notYet) {
                // A dead server ends the wait at once instead of after the full timeout, and the
                // failure message carries the server's log.
                if (!server.isAlive() || System.currentTimeMillis() > end) {
                    fail("no remote object manager at " + url + ": " + new String(Files.readAllBytes(log.toPath()), "UTF-8"));
                }
                Thread.sleep(200);
            }
        }
    }

    /** The EJB form of the step gives its JNDI context the user, password and package prefixes it was saved with. */
    @Test
    public void remoteEjbStepGivesJndiItsUserAndPrefixes() throws Exception {
        // The saved step names RecordingJndiFactory as its JNDI factory, so the context the step
        // builds is the recording proxy below.
        String xml = "<TestCase name=\"ejb\" version=\"5\">"
                + "<Node name=\"ejb\" type=\"com.obvelor.lisa.dynexec.DynExecNode\" next=\"end\">"
                + "<className>java.util.Date</className><onExNode>end</onExNode>"
                + "<isRemoteObject>true</isRemoteObject><remoteContainerType>EJB</remoteContainerType>"
                + "<remoteEJBJNDIFactory>" + RecordingJndiFactory.class.getName() + "</remoteEJBJNDIFactory>"
                + "<remoteEJBJNDIServerUrl>iiop://localhost:3700</remoteEJBJNDIServerUrl>"
                + "<remoteEJBJNDIPkgPrefixes>org.example.naming</remoteEJBJNDIPkgPrefixes>"
                + "<remoteEJBUsername>alice</remoteEJBUsername><remoteEJBPassword>secret</remoteEJBPassword>"
                + "</Node><Node name=\"end\" type=\"com.obvelor.lisa.test.NormalEnd\"/></TestCase>";
        TestCase tc = TestCase.loadTestCase(TestCase.openTestCaseDocFromStringBuffer(xml, "ejb.tst"), null);
        tc.prepare();
        // The field is static and outlives a run, so it is reset first; otherwise a value from an
        // earlier run could pass the check.
        RecordingJndiFactory.atLookup = null;
        tc.executeTest(new TestExec(tc, "RUN", null, 1, 0));
        assertNotNull("no lookup made", RecordingJndiFactory.atLookup);
        assertEquals("alice", RecordingJndiFactory.atLookup.get(Context.SECURITY_PRINCIPAL));
        assertEquals("secret", RecordingJndiFactory.atLookup.get(Context.SECURITY_CREDENTIALS));
        assertEquals("org.example.naming", RecordingJndiFactory.atLookup.get(Context.URL_PKG_PREFIXES));
    }

    /** A JNDI factory whose contexts record their environment when a lookup is made, and find nothing. */
    public static class RecordingJndiFactory implements InitialContextFactory {
        /**
         * Written by whichever thread runs the step's lookup and read by the test thread
         * afterwards, hence volatile.
         */
        static volatile Hashtable<Object, Object> atLookup;

        public Context getInitialContext(Hashtable<?, ?> environment) {
            // The environment is copied so addToEnvironment on the context changes only this
            // table, not the caller's.
            Hashtable<Object, Object> env = new Hashtable<Object, Object>(environment);
            return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] {Context.class}, (p, m, a) -> {
                switch (m.getName()) {
                case "addToEnvironment":
                    // Returns the previous value, as addToEnvironment does.
                    return env.put(a[0], a[1]);
                case "getEnvironment":
                    return env;
                case "lookup":
                    // Snapshots the environment as it stands at lookup, after any addToEnvironment
                    // calls, then fails the lookup.
                    atLookup = new Hashtable<Object, Object>(env);
                    throw new NamingException("nothing bound");
                default:
                    return null;
                }
            });
        }
    }
}
