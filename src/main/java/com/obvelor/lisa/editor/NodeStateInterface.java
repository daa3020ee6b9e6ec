/*
 * Gives access to the current test node and all nodes.
 */
package com.obvelor.lisa.editor;

import java.util.Vector;

public interface NodeStateInterface
{
    TestNodeInfo getCurrNode();
    Vector getAllNodes();
}
