package com.obvelor.lisa.exception;

import com.obvelor.lisa.core.ModuleLegacy;

/**
 * This class makes use of our resource-based error/detail messages by persisting the
 * message key needed to return the message.  Suitable for use when it is known
 * that a pretty error message needs to be produced rather than passed in as a
 * String to another exception.
 */
public class InformativeException extends RuntimeException {
	private String msgResourceKey;
	private String[] formatArgs;
	
	public InformativeException(String msgResourceKey) {
		// The superclass message is resolved once here, but getMessage resolves the key again, so
		// the two can differ once the locale changes.
		super(ModuleLegacy.resources.get(msgResourceKey, new String[0]));
		this.msgResourceKey = msgResourceKey;
	}
	
	/**
	 * formatArgs is kept so getMessage can rebuild the same message later; constructors without
	 * args leave it null.
	 */
	public InformativeException(String msgResourceKey, String... formatArgs) {
		super(ModuleLegacy.resources.get(msgResourceKey, formatArgs));
		this.msgResourceKey = msgResourceKey;
		this.formatArgs = formatArgs;
	}
	
	public InformativeException(String msgResourceKey, Throwable cause) {
		super(ModuleLegacy.resources.get(msgResourceKey, new String[0]), cause);
		this.msgResourceKey = msgResourceKey;
	}
	
	public InformativeException(String msgResourceKey, Throwable cause, String... formatArgs) {
		super(ModuleLegacy.resources.get(msgResourceKey, formatArgs), cause);
		this.msgResourceKey = msgResourceKey;
		this.formatArgs = formatArgs;
	}
	
	protected InformativeException(String msgResourceKey, Throwable cause, boolean enableSuppression, 
			boolean writableStackTrace) {
		
		super(ModuleLegacy.resources.get(msgResourceKey, new String[0]), cause, enableSuppression, writableStackTrace);
		this.msgResourceKey = msgResourceKey;
	}
	
	protected InformativeException(String msgResourceKey, Throwable cause, boolean enableSuppression, 
			boolean writableStackTrace, String... formatArgs) {
		
		super(ModuleLegacy.resources.get(msgResourceKey, formatArgs), cause, enableSuppression, writableStackTrace);
		this.msgResourceKey = msgResourceKey;
		this.formatArgs = formatArgs;
	}
	
	/**
	 * Retrieves the message string at the point of this method call rather than the point
	 * of construction so that there are no issues when changing the locale or locale context.
	 */
	@Override
	public String getMessage() {
		// A null formatArgs is passed as it stands; the no-arg constructors pass an empty array to
		// the superclass instead.
		return ModuleLegacy.resources.get(msgResourceKey, formatArgs);
	}
}
