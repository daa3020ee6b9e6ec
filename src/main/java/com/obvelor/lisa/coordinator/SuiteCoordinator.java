package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.history.SuiteExecHistory;
import com.obvelor.lisa.model.mar.ModelArchive;

import java.rmi.RemoteException;

/**
 * Provides an interface to control the execution of a suite.
 */
public interface SuiteCoordinator extends Coordinator {

  /**
   * Default name of a suite run in a local environment.
   */
  @NonNls
  public static final String SUITE_DEF_NAME = "local suite";

 
  /**
   * Gets the details of the most recent suite run.
   */
  public SuiteExecHistory getSuiteExecHistory() throws RemoteException;
  
  
  /**
   * Sets the model archive for this suite.
   */
  public void setModelArchive(ModelArchive mar) throws Exception;


}
