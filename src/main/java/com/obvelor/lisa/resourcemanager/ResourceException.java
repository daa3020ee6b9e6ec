/*
 * Base exception of the resource manager package, built on TestDefException. Each constructor
 * forwards to it, and the message-only form passes a null cause.
 */
package com.obvelor.lisa.resourcemanager;

import com.obvelor.lisa.test.TestDefException;

/**
 *
 * Base class for all Exceptions in package com.obvelor.lisa.resourcemanager.
 */
public class ResourceException extends TestDefException {
	public ResourceException(String endTagName, String message, Throwable caught) {
		super(endTagName, message, caught);
	}

	public ResourceException(String message, Throwable caught) {
		super(message, caught);
	}

	public ResourceException(String message) {
		super(message, null);
	}
}
