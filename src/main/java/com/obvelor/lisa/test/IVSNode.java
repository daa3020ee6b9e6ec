/*
 * Contract for nodes that report why they can't run and name their resource.
 */
package com.obvelor.lisa.test;

public interface IVSNode {
    public String getNotRunnableReason();
    public String getVSResourceName(TestCase pTestCase) throws LisaException;
}
