/*
 * Callback that takes TestEvent objects and may throw any Exception.
 */
package com.obvelor.lisa.test;

public interface TestEventListener {


	void testEvent(TestEvent event) throws Exception;
}
