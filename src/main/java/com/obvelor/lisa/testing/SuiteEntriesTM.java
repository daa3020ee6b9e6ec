/*
 * Declares SuiteEntriesTM, an empty public class with no fields or methods.
 */
package com.obvelor.lisa.testing;

public class SuiteEntriesTM  {
}
