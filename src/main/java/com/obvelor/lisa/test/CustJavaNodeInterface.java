package com.obvelor.lisa.test;

import com.obvelor.util.ParameterList;

import java.io.Serializable;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Interface for classes run by a custom java node.
 */
public interface CustJavaNodeInterface extends Serializable {
	/**
	 * Invoked after the instance is created, to allow for initialization from the node's element.
	 *
	 * @param test
	 *            the test this node belongs to
	 * @param instance
	 *            element to get any extra info from
	 * @throws TestDefException
	 *             if there is an error retrieving or parsing the extra info
	 */
	void initialize(TestCase test, Element instance) throws TestDefException;

	/**
	 * @return the parameters to display in editor
	 */
	ParameterList getParameters();

	/**
	 * @param test
	 *            the test execution driver
	 * @param actualParameters
	 *            parameters for this instance
	 * @return response from executor node
	 * @throws TestRunException
	 *             something bad in logic
	 */
	Object executeNodeLogic(TestExec test, Map actualParameters) throws TestRunException;
}
