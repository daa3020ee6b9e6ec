package com.obvelor.lisaint.ui.graph;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisaint.CompInfo;
import com.obvelor.lisaint.LisaIntUtils;
import com.obvelor.util.StrUtil;

/**
 * holder object for instance or pathfinders in jgraph view
 * 
 * 
 */
class PathfinderInfoHolder extends CompInfoHolder {

    /**
     * public constuctor
     */
    public PathfinderInfoHolder(CompInfo ci) {
        super(ci);
    }

    /**
     * Returns infomation about the cell. Used as a cell label in the Jgraph.
     */
    public String getLabel() {
        // An empty name falls back to a shared resource label.
        if (StrUtil.isEmpty(ci.getName())) {
            return ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.5");
        } else {
            return ci.getName();
        }
    }

    public String toString() {
        // Outline text, then the name, joined by " : ".
        return LisaIntUtils.buildOutlineString(ci) + " : " + ci.getName();
    }
}
