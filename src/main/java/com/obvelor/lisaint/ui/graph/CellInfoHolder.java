package com.obvelor.lisaint.ui.graph;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisaint.CompInfo;
import com.obvelor.lisaint.LisaIntUtils;
import com.obvelor.util.StrUtil;

/**
 * Objects of this class are userObjects in JGraph cells representing components
 * should contain some information describing the component.
 * 
 * 
 */
class CellInfoHolder extends CompInfoHolder {

    /**
     * public constuctor
     */
    public CellInfoHolder(CompInfo ci, CompInfo parent) {
	// The parent is set on the shared CompInfo itself, so it changes for every holder of that
	// object.
	super(ci);
	ci.setParent(parent);
    }

    /**
     * Returns infomation about the cell. Used as a cell label in the Jgraph.
     */
    public String getLabel() {
	// An empty name falls back to a shared resource label so the cell is never blank.
	if (StrUtil.isEmpty(ci.getName())) {
	    return ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.5");
	} else {
	    return ci.getName();
	}
    }

    public String toString() {
	return LisaIntUtils.buildOutlineString(ci);
    }
}
