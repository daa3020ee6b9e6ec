package com.obvelor.util.license;

/**
 * Thrown when a license cannot be read, is not valid, or the license server refuses a request.
 */
public class LicenseException extends Exception {

	private static final long serialVersionUID = 4185304719933471286L;

	/**
	 * @param message the detailed message
	 */
	public LicenseException(String message) {
		super(message);
	}

	/**
	 * @param message the detailed message
	 * @param cause the cause of the exceptional condition
	 */
	public LicenseException(String message, Throwable cause) {
		// Used with the underlying error as cause, such as the parse error of a bad license date.
		super(message, cause);
	}
}
