package com.obvelor.lisa.test;

import com.obvelor.lisa.model.IWriteXML;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Each test can have Companions, which are additional components that may
 * control some of the functions of the test, or modify the environment, or
 * implement some additional behavior. Each Companion should implement this
 * interface.
 */
public interface CompanionInterface extends NamedType, IWriteXML {
  /**
   * Element and attribute names that factory and writeXML rely on when reading and writing
   * companions.
   */
  public final static String COMPANION_TAG = "Companion";
  public final static String TYPE_TAG = "type";

  /**
   * When the test is loaded, each companion is initialized with its bit of XML
   *
   * @param parent
   *          custom XML element
   *
   * @throws TestDefException
   *           if there is a problem
   */
  public void initialize(Element parent) throws TestDefException;

  /**
   * When launched from the launch state we allow the launch state to update the
   * companions if it needs to with resolved params from itself.
   *
   * @param parent
   *          custom XML element
   * @param launchState
   *          contains resolved params, may be <code>null</code>
   *
   * @throws TestDefException
   *           if there is a problem processing this element
   */
  public void initialize(Element parent, Map<String, Object> launchState) throws TestDefException;

  /**
   * The companion just entered "activity"
   *
   * @param ts
   *          current test runner
   *
   * @throws TestRunException
   *           if there is a problem
   */
  public void testStarting(TestExec ts) throws TestRunException;

  /**
   * All work is done, there is nothing left to do. If you signaled test started,
   * you can now stop.
   *
   * @param ts
   *          current test runner
   *
   * @throws TestRunException
   *           if there is a problem
   */
  public void testEnded(TestExec ts) throws TestRunException;

  /**
   * Allows for an alternate custom-parameter to be used when parameters are
   * needed for the component.
   *
   * @return custom object to satisfy getCustom()
   */
  public Object getCustomParams();
}
