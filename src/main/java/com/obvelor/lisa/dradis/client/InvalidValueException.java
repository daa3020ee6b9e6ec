/*
 * Checked exception from the enum lookups; both constructors build the same message from the
 * rejected value and the class name.
 */
package com.obvelor.lisa.dradis.client;

public class InvalidValueException extends Exception {

	public InvalidValueException(int value, Class valueClass) {
		super("Invalid database value " + value + " for " + valueClass.getName());
	}

	public InvalidValueException(String value, Class valueClass) {
		super("Invalid database value " + value + " for " + valueClass.getName());
	}
}
