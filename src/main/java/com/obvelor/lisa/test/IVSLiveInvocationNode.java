package com.obvelor.lisa.test;

/***
 * Marker for live invocation nodes
 */
public interface IVSLiveInvocationNode extends IVSNode {
}
