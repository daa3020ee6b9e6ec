package com.obvelor.lisa.simulator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.SimulatorServer;
import com.obvelor.lisa.coordinator.SyncPointSupport;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.net.CoordinatorClient;
import com.obvelor.lisa.net.LisaServerObject;
import com.obvelor.lisa.net.SimulatorClient;
import com.obvelor.lisa.stats.StatKeeper;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.util.MonitoredObject;

import java.rmi.RemoteException;

/**
 * Interface to the Simulator, responsible for executing the actual tests
 */
public interface Simulator extends LisaServerObject, SyncPointSupport, MonitoredObject {

	/**
	 * Every call on this interface may cross a remote boundary, so each method declares
	 * RemoteException. The expected order is initRun() to configure a run, then startTest() to
	 * launch the instances. After that, modifyNumInstances(), stopTest() or stopOrCancelTest()
	 * adjust or end the run. prepareToRunAgain() rebuilds the instances for a further run using
	 * the same test and coordinator that initRun() supplied. The counters differ in what they
	 * count: getNumInstances() counts instances still running, getNumStopping() counts instances
	 * that were asked to stop but whose threads have not yet ended, and getAllInstanceCount() is
	 * the sum of the two.
	 */
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved";

	/**
	 * get the name of this Simulator
	 * @throws RemoteException
	 */
	public String getName() throws RemoteException;

	/**
	 * return a thin client to this object.
	 * @throws RemoteException
	 */
	public SimulatorClient getClient() throws RemoteException;

	/**
	 * return the name of the run this Simulator is currently executing
	 * @return null if none
	 * @throws RemoteException
	 */
	public String getRunName() throws RemoteException;

	/**
	 * get the simulator server
	 * @throws RemoteException
	 */
	public SimulatorServer getSimulatorServer() throws RemoteException;

	/**
	 * call this to configure this instance for the next run of this TestCase
	 * @param newRunName
	 * @param mar may be null
	 * @param coord
	 * @param test the test to eventually execute
	 * @param numInstances the number of instances of the TestCase to execute
	 * @param cycles will be passed to these TestCase instances
	 * @param pace passed to each TestCase instance
	 * @throws RemoteException
	 * @throws LisaException
	 */
	public void initRun(String newRunName, ModelArchive mar, CoordinatorClient coord, TestCase test, int numInstances, int cycles, long pace)
	throws RemoteException, LisaException;
	
	/**
	 * set the event filter for this simulator that it should execute
	 * @param filter
	 * @throws RemoteException
	 */
	public void setCoordinatorEventFilter(int[] filter) throws RemoteException;
	
	/**
	 * start the test; initRun() is expected to have been called first
	 * @throws RemoteException
	 */
	public void startTest() throws RemoteException ;

	/**
	 * create more or less instances of this simulator.
	 * @param by
	 * @param stopImmediately passed to each instance that is stopped
	 * @return the number of instances running (after the call)
	 * @throws RemoteException 
	 */
	public int modifyNumInstances(int by, boolean stopImmediately) throws RemoteException;

	/**
	 * how many instances are still running?
	 * @throws RemoteException
	 */
	public int getNumInstances() throws RemoteException;
	
	/**
	 * how many instances are still alive?
	 * @throws RemoteException
	 */
	public int getNumStopping() throws RemoteException;
	
	/**
	 * get full instance count
	 * @throws RemoteException
	 */
	public int getAllInstanceCount() throws RemoteException ;
	
	/**
	 * get the coordinator of the current run
	 * @throws RemoteException
	 */
	public CoordinatorClient getCoordinator() throws RemoteException;
	
	/**
	 * get ready to start up again
	 * @param newSize 
	 * @throws LisaException
	 * @throws RemoteException
	 */
	public void prepareToRunAgain(int newSize) throws LisaException, RemoteException;
	
	/**
	 * stop all running instances of the test
	 * @param bStopImmediately
	 * @throws RemoteException
	 */
	public void stopTest( boolean bStopImmediately ) throws RemoteException;
	
	/**
	 * stop or cancel the test if not started
	 * @param bStopImmediately
	 * @throws RemoteException
	 */
	public void stopOrCancelTest( boolean bStopImmediately ) throws RemoteException;
	
	/**
	 * return the current stats 
	 * @throws RemoteException
	 */
	public StatKeeper getStats() throws RemoteException;

	/**
	 * get the unique id for this Simulator
	 */
	public String getUid() throws RemoteException;

}
