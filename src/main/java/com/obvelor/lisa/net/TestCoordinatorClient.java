package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.history.TestRunHistory;
import com.obvelor.lisa.simulator.Simulator;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.StrUtil;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the client which connects to the TestCoordinator on the server side
 * 
 */
public class TestCoordinatorClient extends CoordinatorClient implements
		TestCoordinator {

	private static final Log log = LogFactory
			.getLog(TestCoordinatorClient.class);

	/**
	 * changing instances at runtime gets some special treatment, they can take
	 * a long time to start/stop and the client should be patient
	 */
	public static final long customTimeout = StrUtil.safeLongValue(
			System.getProperty("lisa.sim.modNumInstance.timeout.ms"),
			1000 * 60 * 5);

	/**
	 * Same property-driven threshold as SimulatorClient, defaulting to 100 instances. Counts above
	 * it get customTimeout, which defaults to 300000 ms.
	 */
	public static final long threshold = StrUtil.safeLongValue(
			System.getProperty("lisa.sim.modNumInstance.threshold"), 100);

	private static final long serialVersionUID = 1L;

	/**
	 * Set only by the constructors; the shorter constructor passes false.
	 */
	private boolean forVSE;

	public TestCoordinatorClient(ServiceName csName, String stgUnique,
			String testCasePath) {
		this(csName, stgUnique, testCasePath, false);
	}

	public TestCoordinatorClient(ServiceName csName, String stgUnique,
			String testCasePath, boolean forVSE) {
		super(csName, stgUnique, testCasePath);
		this.forVSE = forVSE;
	}

	@Override
	public TestCoordinatorClient getClient() throws RemoteException {
		return this;
	}

	boolean isForVSE() {
		return forVSE;
	}

	@Override
	public TestCase getTestCase() throws RemoteException {
		return (TestCase) invokeMethod("getTestCase");
	}

	@Override
	public void setThinking(int updatePerSecond) throws RemoteException {
		// Sent asynchronously, so the new value may not be applied by the time this returns.
		invokeMethodAsync("setThinking",
				new String[] { Integer.TYPE.getName() }, new Serializable[] {
						updatePerSecond });
	}

	@Override
	public void setPaceInMillis(long thinkTimeMS) throws RemoteException {
		invokeMethodAsync("setPaceInMillis",
				new String[] { Long.TYPE.getName() }, new Serializable[] {
						thinkTimeMS });
	}

	@Override
	public long getPaceInMillis() throws RemoteException {
		Long l = (Long) invokeMethod("getPaceInMillis");
		return l.longValue();
	}

	@Override
	public TestRunHistory getTestRunHistory() throws RemoteException {
		return (TestRunHistory) invokeMethod("getTestRunHistory");
	}

	@Override
	public Map<String, Simulator> getSimulators() throws RemoteException {

		// Unchecked cast: the key and value types are not checked here.
		return (Map<String, Simulator>) invokeMethod("getSimulators");
	}

	@Override
	public void addSimulator(String profileName, int instances)
			throws RemoteException, LisaException {
		long saveTimeout = getTimeout();
		try {
			// E.g. 250 instances makes this call wait up to customTimeout, while 50 uses the
			// normal timeout.
			if (instances > threshold) {
				setTimeout(customTimeout);
			}
			Object o = invokeMethod("addSimulator", new String[] {
					String.class.getName(), Integer.TYPE.getName() },
					new Serializable[] { profileName, instances });
			throwLisaException(o);
		} finally {
			setTimeout(saveTimeout);
		}
	}

	@Override
	public void addSimulator(String profileName, int instances, int cycles)
			throws RemoteException, LisaException {
		long saveTimeout = getTimeout();
		try {
			if (instances > threshold) {
				setTimeout(customTimeout);
			}
			Object o = invokeMethod("addSimulator", new String[] {
					String.class.getName(), Integer.TYPE.getName(),
					Integer.TYPE.getName() }, new Serializable[] { profileName,
					instances, cycles });
			throwLisaException(o);
		} finally {
			setTimeout(saveTimeout);
		}
	}

	@Override
	public int addInstancesToSimulator(String uid, int instances)
			throws RemoteException, TestRunException {

		long saveTimeout = getTimeout();
		try {
			if (instances > threshold) {
				setTimeout(customTimeout);
			}
			Object o = invokeMethod("addInstancesToSimulator", new String[] {
					String.class.getName(), Integer.TYPE.getName() },
					new Serializable[] { uid, instances });
			// The reply is first passed to throwTestRunException and then read as an Integer
			// count.
			throwTestRunException(o);
			return ((Integer) o).intValue();
		} finally {
			setTimeout(saveTimeout);
		}
	}

	public void startTestAsync() {

		final String currentSecurityToken = LisaSecurityManager
				.getCurrentSecurityToken();
		Thread thread = new Thread("startTestThread") {
			@Override
			public void run() {
				try {
					// The token captured on the calling thread is set on the new thread before
					// startTest runs.
					LisaSecurityManager.setCurrentSecurityToken(currentSecurityToken);
					startTest();
				} catch (Exception e) {
					log.error("An error occurred while running the test" + e, e);
				}
			}
		};
		thread.start();

	}

}
