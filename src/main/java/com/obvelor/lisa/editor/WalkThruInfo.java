package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;

import java.util.Vector;

/**
 * State for step through run.  This holds the information needed to step
 * through a run.
 *
 */
public class WalkThruInfo {
  /**
   * The current running step.
   */
  private WalkThruNodeExecInfo cNodeExecInfo;
  /**
   * The history of steps already run.
   */
  private Vector<WalkThruNodeExecInfo> nodeExecHistory;
  /**
   * The current test case.
   */
  private TestCaseInfo tc;
  /**
   * The ITR document file, if any.
   */
  private String itrDocFile = null;
  /**
   * The run id for the current run
   */
  @NonNls
  private String run = "Ad-hoc"; //$NON-NLS-1$
  /**
   * The test case being stepped through.
   */
  private TestCase test;
  /**
   * The test execution.
   */
  private TestExec ts;
  /**
   * The XML formated data for the test case's persistent state.
   */
  private String tcXML = ""; //$NON-NLS-1$

  /**
   * What is the current (most recently executed) step.
   * @return the current step
   */
  public WalkThruNodeExecInfo getcNodeExecInfo() { return cNodeExecInfo; }
  /**
   * Set the current step.
   * @param cNodeExecInfo the current step
   */
  public void setcNodeExecInfo(WalkThruNodeExecInfo cNodeExecInfo) { this.cNodeExecInfo = cNodeExecInfo; }
  /**
   * The history of steps already executed.
   * @return the history set
   * @see #getcNodeExecInfo()
   */
  public Vector<WalkThruNodeExecInfo> getNodeExecHistory() { return nodeExecHistory; }
  /**
   * Set the history
   * @param nodeExecHistory the node history from the test case
   */
  public void setNodeExecHistory(Vector<WalkThruNodeExecInfo> nodeExecHistory) { this.nodeExecHistory = nodeExecHistory; }
  /**
   * The test case record for the currently running test case.
   * @return the record
   */
  public TestCaseInfo getTc() { return tc; }
  /**
   * Set the currently running TestCaseInfo record.
   * @param tc the record
   */
  public void setTc(TestCaseInfo tc) { this.tc = tc; }
  /**
   * What is the itr file, if any.
   * @return the itr file
   */
  public String getItrDocFile() { return itrDocFile; }
  /**
   * Set the itr file, which may be null.
   * @param itrDocFile the file
   */
  public void setItrDocFile(String itrDocFile) { this.itrDocFile = itrDocFile; }
  /**
   * What is the run identifier.
   * @return the run id
   */
  public String getRun() { return run; }
  /**
   * What is the run
   * @param run the run name
   */
  public void setRun(String run) { this.run = run; }
  /**
   * What is the currently bound test case.
   * @return the test case
   */
  public TestCase getTest() { return test; }
  /**
   * Set the test case we are stepping through
   * @param test the test
   */
  public void setTest(TestCase test) { this.test = test; }
  /**
   * What is the TestExec for this run.
   * @return the test execution
   */
  public TestExec getTs() { return ts; }
  /**
   * Set the test execution environment
   * @param ts the test exever
   */
  public void setTs(TestExec ts) { this.ts = ts; }
  /**
   * What is the persisent state fo teh test case at the start of this
   * run.  This is an XML formatted state string.
   * @return the xml-formated state
   */
  public String getTcXML() { return tcXML; }
  /**
   * Set the persistent state for this run
   * @param tcXML the xml formatted state
   */
  public void setTcXML(String tcXML) { this.tcXML = tcXML; }
}
