/*
 * Remote callback interface that receives batches of test events over RMI.
 */
package com.obvelor.lisa.test;

import java.rmi.Remote;

public interface RMIEventListenerI extends Remote {

    public void testEvent(TestEvent[] events) throws Exception;

}
