package com.obvelor.lisa.test;

/**
 * Thrown when there was a problem executing a test step
 */
public class TestRunException extends LisaException {
	/**
	 * Public Constructor
	 * @param node
	 * @param detail
	 * @param caught
	 */
	public TestRunException(String node, String detail, Throwable caught) {
		// Node names the failing step, detail describes the problem and caught is the original
		// cause.
		super(node, detail, caught);
	}
	
	/**
	 * Public Constructor
	 * @param detail
	 * @param caught
	 */
	public TestRunException(String detail, Throwable caught) {
		// Used when no step name is available.
		super(detail, caught);
	}
}
