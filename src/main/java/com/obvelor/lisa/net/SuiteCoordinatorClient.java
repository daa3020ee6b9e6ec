package com.obvelor.lisa.net;

import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.SuiteCoordinator;
import com.obvelor.lisa.history.SuiteExecHistory;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.test.LisaSecurityManager;

import java.io.Serializable;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This is the client which connects to the SuiteCoordinator on the server side
 * 
 */
public class SuiteCoordinatorClient extends CoordinatorClient implements
		SuiteCoordinator {
	private static final Log log = LogFactory
			.getLog(SuiteCoordinatorClient.class);
	private static final long serialVersionUID = 1L;

	public SuiteCoordinatorClient(ServiceName coordServerName, String stgUnique) {
		// A suite client passes null as the test case path.
		super(coordServerName, stgUnique, null);
	}

	@Override
	public SuiteExecHistory getSuiteExecHistory() throws RemoteException {
		return (SuiteExecHistory) invokeMethod("getSuiteExecHistory");
	}

	@Override
	public SuiteCoordinatorClient getClient() throws RemoteException {
		return this;
	}

	@Override
	public void setModelArchive(ModelArchive mar) throws RemoteException,
			Exception {
		Object o = invokeMethod("setModelArchive",
				new String[] { ModelArchive.class.getName() },
				new Serializable[] { mar });
		throwLisaException(o);
	}

	public void startTestAsync() {

		// The token is read on the calling thread and set again inside the new thread, so
		// startTest runs with the caller's token.
		final String currentSecurityToken = LisaSecurityManager
				.getCurrentSecurityToken();
		Thread thread = new Thread("startTestThread") {
			@Override
			public void run() {
				try {
					LisaSecurityManager.setCurrentSecurityToken(currentSecurityToken);
					startTest();
				} catch (Exception e) {
					// Failures are only logged, and the caller of startTestAsync never sees them.
					log.error("An error occurred while running the suite" + e,
							e);
				}
			}
		};
		thread.start();

	}

}
