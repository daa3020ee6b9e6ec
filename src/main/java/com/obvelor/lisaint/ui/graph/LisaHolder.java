package com.obvelor.lisaint.ui.graph;

import com.obvelor.lisaint.CompInfo;

import javax.swing.Icon;

/**
 * holder for LISA server object
 */
class LisaHolder extends CompInfoHolder {

    /**
     * public constuctor
     */
    public LisaHolder(CompInfo lisa) {
        super(lisa);
    }

    /**
     * Returns infomation about the cell. Used as a cell label in the Jgraph.
     */
    public String getLabel() {
        // The server cell has an empty label and shows only its icon.
        return "";
    }

    public String toString() {
        return ci.getName();
    }
    
    /**
     * Always the server icon, whatever the component type.
     */
    public Icon getIcon() {
	return getLisaIcon();
    }

    
}
