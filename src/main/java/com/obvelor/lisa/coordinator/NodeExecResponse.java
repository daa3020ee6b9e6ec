package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestRunException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A NodeExecResponse captures the results of executing a node.
 * 
 */
public class NodeExecResponse implements Serializable {

	private boolean executed;

	private String nextNode;

	/**
	 * Both collections start with a capacity of 128 and are handed out live; callers fill them
	 * through the getters.
	 */
	private Collection<TestEvent> events = new ArrayList<TestEvent>(128);

	/**
	 * State values must be Serializable so the whole response can be serialized.
	 */
	private Map<String, Serializable> state = new HashMap<String, Serializable>(128);

	private TestRunException exception;

	/**
	 * Fixed UID keeps serialized instances compatible while fields stay unchanged.
	 */
	private static final long serialVersionUID = 4735771381528317661L;

	/**
	 * ctor
	 */
	public NodeExecResponse() {
		// A new response counts as not executed until setExecuted(true) is called.
		executed = false;
	}

	/**
	 * acessor
	 * @return flag
	 */
	public boolean isExecuted() {
		return executed;
	}

	/**
	 * modifier
	 * @param executed
	 */
	public void setExecuted(boolean executed) {
		this.executed = executed;
	}

	/**
	 * accessor
	 * @return the next node's id (NOT name)
	 */
	public String getNextNode() {
		return nextNode;
	}

	/**
	 * modifier
	 * @param nextNode
	 */
	public void setNextNode(String nextNode) {
		this.nextNode = nextNode;
	}

	/**
	 * accessor
	 * @return a live view of the events collection
	 */
	public Collection<TestEvent> getEvents() {
		return events;
	}

	/**
	 * accessor
	 * @return a live view of the state map - which is the state within the node
	 *         when executed
	 */
	public Map getState() {
		return state;
	}

	/**
	 * accessor
	 * @return the exception
	 */
	public TestRunException getException() {
		return exception;
	}

	/**
	 * modifier
	 * @param exception
	 */
	public void setException(TestRunException exception) {
		this.exception = exception;
	}

}
