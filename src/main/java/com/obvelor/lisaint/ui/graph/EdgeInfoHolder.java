package com.obvelor.lisaint.ui.graph;

import com.obvelor.lisaint.CompInfo;

/**
 * Objects of this class are userObjects in JGraph cells representing
 * components. They should contain some information describing the component.
 * 
 * 
 */
class EdgeInfoHolder extends CompInfoHolder {

    /**
     * public constuctor
     */
    public EdgeInfoHolder(CompInfo ci) {
	// The label shows the build time rather than the name.
	super(ci);
    }

    /**
     * Returns infomation about the cell. Used as a cell label in the Jgraph.
     */
    public String getLabel() {
	// the component's build time
	return String.valueOf(ci.getBuildTime());
    }
}
