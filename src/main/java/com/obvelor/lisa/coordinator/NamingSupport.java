package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.lisa.utils.RMIServiceFactory;
import com.obvelor.util.Utilities;

import java.rmi.AlreadyBoundException;
import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RMISecurityManager;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnknownHostException;
import java.rmi.UnmarshalException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DESCRIPTION Isolates best way to manage our RMI Naming service to a single
 * place (hopefully). There are currently two registries.
 */
public class NamingSupport {

	private static String REGISTRYPORT_KEY = "lisa.rmiregistry.port";
	private static String TESTMANAGER_REGISTRY_PORT_KEY = "lisa.testmanager.rmiregistry.port";

	/** Resolved from the system property, with a default */
	private static int serverRMIRegistryPort = TestExec.convertStateInt(System.getProperty(REGISTRYPORT_KEY),
			2001);

	private static Registry registry = null;
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.coordinator.NamingSupport");
	private static int testManagerRMIRegistryPort = TestExec.convertStateInt(System
			.getProperty(TESTMANAGER_REGISTRY_PORT_KEY), 2003);

	// how many times to try to bind in RMI Naming
	final static int NUMBER_RETRIES = 2;

	// how long to sleep in milliseconds on each round
	final static int PAUSE_TIME = 500;

	/**
	 * @return server port
	 */
	public static int getServerRMIRegistryPort() {
		return serverRMIRegistryPort;
	}

	/**
	 * @return manager port
	 */
	public static int getTestManagerRMIRegistryPort() {
		return testManagerRMIRegistryPort;
	}

	/**
	 * @param host
	 * @param port
	 * @return registry reference
	 * @throws RemoteException
	 */
	public static Registry getRegistry(String host, int port) throws RemoteException {
		// Any port other than the server port gets the test-manager socket factory name.
		String regName = port == serverRMIRegistryPort ? "srv-rmi-registry"
				: "tm-rmi-registry";
		return LocateRegistry.getRegistry(host, port, RMIServiceFactory.ClientSocketFactory(regName));
	}

	/**
	 * @param name
	 * @return rmi remote
	 * @throws Exception
	 * @see #getServerRMIRegistryPort()
	 */
	public static java.rmi.Remote lookupRMIServerObj(String name) throws Exception {
		return lookupRMIServerObj(name, getServerRMIRegistryPort());
	}

	/**
	 * FIXME: use of "localhost"
	 * @param name
	 * @param port
	 * @return rmi remote
	 * @throws Exception
	 */
	public static java.rmi.Remote lookupRMIServerObj(String name, int port) throws Exception {
		// Lookups always go to a registry on localhost, whatever host the name would suggest.
		ServiceName sn = new ServiceName("localhost", port, name);
		Registry r = NamingSupport.getRegistry(sn.getHost(), sn.getPort());
		return r.lookup(sn.getName());
	}

	/**
	 * @param name
	 * @return rmi remote
	 * @throws Exception
	 */
	public static TestRegistry lookupTestRegistry(String name) throws Exception {
		return (TestRegistry) lookupRMIServerObj(name);
	}

	/**
	 * @param name
	 * @param fullName
	 * @return String array
	 * @throws RemoteException
	 * @throws TestRunException
	 */
	public static String[] listAllObjectsBasedOn(String name, boolean fullName) throws RemoteException,
			TestRunException {
		return listAllObjectsBasedOn(name, fullName, getServerRMIRegistryPort());
	}

	/**
	 * FIXME: use of "localhost"
	 * @param name
	 * @param fullName
	 * @param port
	 * @return String array
	 * @throws RemoteException
	 * @throws TestRunException
	 */
	public static String[] listAllObjectsBasedOn(String name, boolean fullName, int port) throws RemoteException,
			TestRunException {
		ServiceName sn = new ServiceName("localhost", port, name);
		Registry r = NamingSupport.getRegistry(sn.getHost(), sn.getPort());
		String names[] = r.list();
		if (!fullName) return names;
		for (int i = 0; i < names.length; i++) {
			names[i] = "rmi://" + sn.getHost() + ":" + sn.getPort() + "/" + names[i] + "";
		}
		return names;
	}

	/**
	 * @param host
	 * @param port -1 for the server port
	 * @return reg.list
	 * @throws RemoteException
	 */
	public static String[] listAllObjectsOn(String host, int port) throws RemoteException {
		// -1 picks the server port; any other value is used as given.
		Registry r = getRegistry(host, port == -1 ? getServerRMIRegistryPort() : port);
		return r.list();
	}

	/**
	 * @param tw
	 * @return expanded str
	 */
	public static String describeTheProblem(Throwable tw) {
		if (tw instanceof UnmarshalException) {
			// On 1.4 and later, the cause tells a missing class apart from a version mismatch; on
			// older JVMs both give the no-support message.
			if (Utilities.isJVMVersion14Plus()) {
				if (tw.getCause() instanceof ClassNotFoundException) {
					return ModuleLegacy.resources.get("naming.noLisaSupportMsg", new String[0]);
				} else {
					return ModuleLegacy.resources.get("naming.lisaVersionsOutOfSyncMsg", new String[0]);
				}
			} else {
				return ModuleLegacy.resources.get("naming.noLisaSupportMsg", new String[0]);

			}
		} else if (tw instanceof ConnectIOException) {
			return ModuleLegacy.resources.get("naming.nonRMIServerMsg", new String[0]);
		} else if (tw instanceof UnknownHostException) {
			return ModuleLegacy.resources.get("naming.badHostNameMsg", new String[0]);
		} else if (tw instanceof ConnectException) {
			return ModuleLegacy.resources.get("naming.noNamingOnHostMsg", new String[0]);
		} else if (tw instanceof NoSuchObjectException) {
			return ModuleLegacy.resources.get("naming.noObjectErrorMsg", new String[0]);
		} else if (tw instanceof NotBoundException) {
			return ModuleLegacy.resources.get("naming.notFoundMsg", new String[0]);
		} else if (tw instanceof AlreadyBoundException) {
			return ModuleLegacy.resources.get("naming.alreadyBoundMsg", new String[0]);
		} else {
			return ModuleLegacy.resources.get("naming.errorMsgMsg", new String[0]) + " " + tw.getMessage();
		}
	}

	/**
	 * Unbinds the name from the server registry; failures are only logged.
	 * @param name
	 */
	public static void unbind(String name) {
		unbind(name, getServerRMIRegistryPort());
	}

	/**
	 * Unbinds the name from the registry on the port; failures are only logged.
	 * @param name
	 * @param port
	 */
	public static void unbind(String name, int port) {
		try {
			ServiceName sn = new ServiceName("localhost", port, name);
			Registry r = NamingSupport.getRegistry(sn.getHost(), sn.getPort());
			r.unbind(name);
		} catch (Exception ex) {
			cat.info(ModuleLegacy.resources.get("naming.errorUnbinding") + " " + name, ex);
		}
	}

	/**
	 * Creates the server registry, or falls back to an existing one.
	 */
	public static void makeSureRMINamingIsUp() {
		makeSureRMINamingIsUp(getServerRMIRegistryPort());
	}

	/**
	 * Creates the registry on the port, or falls back to an existing one.
	 * @param port
	 */
	public static void makeSureRMINamingIsUp(int port) {
		String regName = port == serverRMIRegistryPort ? "srv-rmi-registry"
				: "tm-rmi-registry";
		// If creating the registry fails, for example because one is already bound to the port, it
		// falls back to a client reference to the existing registry on localhost.
		try {
			registry = LocateRegistry.createRegistry(port, RMIServiceFactory.ClientSocketFactory(regName),
					RMIServiceFactory.ServerSocketFactory(regName));
			cat.info(ModuleLegacy.resources.get("naming.regCreated"));
		} catch (Throwable t) {
			try {
				registry = LocateRegistry.getRegistry("localhost", port, RMIServiceFactory.ClientSocketFactory(regName));
			} catch (Exception ex) {
				if (cat.isDebugEnabled()) cat.debug("RMI Naming couldn't be created, must already exist.", ex);
			}

			// registry is static and shared by all ports, so a failure here can leave the
			// reference from an earlier call in place.
			if (registry == null)
				cat.error(ModuleLegacy.resources.get("naming.badDoNaming"));
			else
				cat.debug("Registry found.");
		}
	}

	/**
	 * @param remote interface 
	 * @param fullName
	 * @param force rebind
	 * @throws Exception
	 */
	public static void registerByName(Remote remote, String fullName, boolean force) throws Exception {
		registerByName(remote, fullName, getServerRMIRegistryPort(), force);
	}

	/**
	 * @param remote 
	 * @param fullName
	 * @param port 
	 * @param force rebind
	 * @throws Exception
	 */
	public static void registerByName(Remote remote, String fullName, int port, boolean force) throws Exception {
		makeSureRMINamingIsUp(port);

		// The name is bound in the static registry set up just above by makeSureRMINamingIsUp.
		ServiceName sn = new ServiceName(fullName, port);

		//
		// put in a security manager because of dynamic classloading
		// in RMI
		//
		if (System.getSecurityManager() == null) {
			cat.debug("Setting security manager.");
			System.setSecurityManager(new RMISecurityManager());
		} else
			cat.debug("Didn't set security manager.");

		boolean makeit = false;
		int i = 0;
		// Each attempt either succeeds and ends the loop or rethrows, so only one bind is ever
		// tried and the pause is never reached.
		while (!makeit && i < NUMBER_RETRIES) {
			try {
				// pause a little before a retry
				if (i > 0) {
					Thread.sleep(PAUSE_TIME);
				}

				// force uses rebind to replace an existing binding; without it bind throws
				// AlreadyBoundException for a name already in use.
				if (force)
					registry.rebind(sn.getName(), remote);
				else
					registry.bind(sn.getName(), remote);
				cat.info(ModuleLegacy.resources.get("naming.regName") + " " + sn.getName());
				makeit = true;
				i++;
			} catch (Exception e) {
				cat.error(ModuleLegacy.resources.get("naming.regByNameEx") + " ", e);
				throw e;
			}
		}
	}

}
