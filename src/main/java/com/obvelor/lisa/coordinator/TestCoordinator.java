package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.history.TestRunHistory;
import com.obvelor.lisa.simulator.Simulator;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestRunException;

import java.rmi.RemoteException;
import java.util.Map;

/**
 * Provides an interface to control the execution of a
 * {@link TestCase test}
 */
public interface TestCoordinator extends Coordinator {

  /**
   * Get the test case this coordinator is controling
   *
   * @return test case this coordinator is controling
   */
  public TestCase getTestCase()         throws RemoteException;


  /**
   * If this TestRun is being run on a remote host, sets the think time
   * to {@link Thread#sleep sleep} for the time given.<br> This will
   * cheat, i.e.  only assume the think time for the current time.
   *
   * @param thinkTimeInMillis The amount of time to sleep
   * @see Thread#sleep
   */
  public void setThinking(int thinkTimeInMillis) throws RemoteException;


  /**
   * Set the pace time, i.e. the amount of time to wait between each
   * test run, for all instances.<br> Note that each instance will
   * still execute as fast as it can, thus constantly increase the
   * work load linearly.  The Pace delay would just add on top of that.
   * <br>The default is unset, i.e.  no pace.
   *
   * @param paceInMillis pace time
   */
  public void setPaceInMillis(long paceInMillis) throws RemoteException;


  /**
   * Get the test case pace time, i.e. the amount of time to wait
   * after a completed run.  This is not specific to any particular
   * instance.
   *
   * @return test case pace time, i.e. the amount of time to wait
   *         after a  completed run.
   * @see #setPaceInMillis
   */
  public long getPaceInMillis() throws RemoteException;

  /**
   * Gets the details of the most recent test run.
   */
  public TestRunHistory getTestRunHistory() throws RemoteException;
  
  
  
  /**
   * Returns all of the simulators associated with the coordinator.
   * The key is the name of the simulator and the value is the
   * Simulator instance for this coordinator.
   * 
   * @throws RemoteException
   * @return a Map of Simulators of this coordinator
   */
  public Map<String, Simulator> getSimulators() throws RemoteException;

  
  /**
   * Adds a named simulator to the coordinator
   * This creates at least one instance of the simulator to work with.
   * This method waits until all simulator instances have been created
   * before returning.
   * If not all instances were created there will be an exception.
   * This is designed to be called before the coordinator is 
   * started.
   * 
   * @param simName name of the simulator to add.  this matches up against the lisa config
   * @param count how many instances you want to start 
   */
  public void addSimulator(String simName, int count) throws RemoteException, LisaException;

  
  
  /**
   * Adds a named simulator to the coordinator.
   * This creates at least one instance of the simulator to work with.
   * This method waits until all simulator instances have been created
   * before returning.
   * If not all instances were created there will be an exception.
   * This is designed to be called before the coordinator is started.
   * After the coordinator starts, use addInstancesToSimulator
   * 
   * @param simName name of the simulator to add.  this matches up against the lisa config
   * @throws RemoteException 
   * @throws LisaException 
   */
  public void addSimulator(String simName, int count, int poolTimeoutinMillis) throws RemoteException, LisaException;

  
  
  /**
   * During a run, add count more instances of this simulator
   * 
   * @param simName name of the simulator to add instances to.
   * @param count of how many instances to add.
   * 
   * @return the number of instances of this simulator after the update
   * 
   * @throws RemoteException 
   * @throws TestRunException 
   */
  public int addInstancesToSimulator(String simName, int count) throws RemoteException, TestRunException;
  
}
