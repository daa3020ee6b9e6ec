package com.obvelor.lisaint.ui.graph;

import com.obvelor.lisaint.CompInfo;

/**
 * holder object for a pathfinder port in the jgraph view
 * 
 */
class PortInfoHolder extends CompInfoHolder {

    /**
     * public constuctor
     */
    public PortInfoHolder(CompInfo ci) {
	// Ports show no label; only the icon identifies them.
	super(ci);
    }

    /**
     * Returns infomation about the cell. Used as a cell label in the Jgraph.
     */
    public String getLabel() {
	// ports have no label
	return "";
    }
}
