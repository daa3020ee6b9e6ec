/*
 * Declares an empty public class with no fields or methods.
 */
package com.obvelor.lisa.coordinator;

public class RegistryUtils {
}
