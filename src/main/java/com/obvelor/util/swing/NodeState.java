package com.obvelor.util.swing;

/**
 * The states a node of a graph is drawn in.
 */
public enum NodeState {
    /**
     * NodeTheme holds one theme for each of these states.
     */
    NORMAL, SELECTED
}
