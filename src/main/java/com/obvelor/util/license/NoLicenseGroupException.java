package com.obvelor.util.license;

/**
 * Thrown when no LicenseGroup can be found.
 *
 * 
 */
public class NoLicenseGroupException extends LicenseException {

	/** Serialized field. */
	private static final long serialVersionUID = -2749354300337468873L;

	/**
	 * Constructs a NoLicenseGroupException with a detail message.
	 * @param message the detailed message
	 */
	public NoLicenseGroupException(String message) {
		// Lets callers catch a missing group separately from other license errors.
		super(message);
	}

	/**
	 * Constructs a NoLicenseGroupException with a detail message and
	 * chained exception.
	 * @param message The detailed message.
	 * @param cause The cause of the exceptional condition.
	 */
	public NoLicenseGroupException(String message, Throwable cause) {
		super(message, cause);
	}
}
