package com.obvelor.lisa.test;

/**
 * Base exception for issues associated with a test definition.
 * 
 */
public class TestDefException extends LisaException {

	/**
	 * The node names the step the problem belongs to; the detail and cause are passed to the base
	 * exception.
	 */
	public TestDefException(final String node, final String detail, final Throwable caught) {
		super(node, detail, caught);
	}

	public TestDefException(final String detail, final Throwable caught) {
		super(detail, caught);
	}
}
