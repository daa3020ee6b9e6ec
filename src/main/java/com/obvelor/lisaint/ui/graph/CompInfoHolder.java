/*
 * Wraps a CompInfo as the user object of a JGraph cell, pairing it with a label and an icon for
 * display. Subclasses supply getLabel, which toString returns unless a subclass overrides it.
 * getIcon picks a picture from a static map keyed by the component's type string, and that map is
 * filled once when the class is first used. getNodeFromCell reverses the wrapping, taking a graph
 * cell back to its CompInfo.
 */
package com.obvelor.lisaint.ui.graph;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisaint.CompInfo;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import org.jgraph.graph.DefaultGraphCell;

/**
 * Objects of this class are userObjects in JGraph cells representing
 * components. They should contain some information describing the component.
 * 
 * 
 */
abstract class CompInfoHolder {
    protected CompInfo ci;
    /**
     * Both coordinates start at -1, and this class never reads or updates them.
     */
    int graphx = -1;
    int graphy = -1;

    /**
     * Icon for component not in type map
     */
    private static Icon defIcon;
    /**
     * Icon for Lisa server
     */
    private static Icon LisaIcon;

    /**
     * maps layer type to icon for use in component info
     */
    private static Map typeToIcon;

    static {
	// Keys are matched exactly against CompInfo.getType, so case and the -in/-out suffix matter,
	// and several keys share one resource. A later put for a key replaces the earlier one, so
	// "wmis" ends up with the str.4 icon.
	typeToIcon = new HashMap();
	defIcon = ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.0");
	LisaIcon = ModuleCore.resources.getIcon("autogen.swing.server.ui.componentinfo.ComponentInfoImagePanel.str.0");
	typeToIcon.put("ejb-in", ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.1"));
	typeToIcon.put("ejb-out", ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.1"));
	typeToIcon.put("ejb", ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.1"));
	typeToIcon.put("http-in", ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.2"));
	typeToIcon.put("http-out", ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.2"));
	typeToIcon.put("http", ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.3"));
	typeToIcon.put("https", ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.3"));
	typeToIcon.put("jms-in", ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.4"));
	typeToIcon.put("jms-out", ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.4"));
	typeToIcon.put("jms", ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.4"));
	typeToIcon.put("ws-in", ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.5"));
	typeToIcon.put("ws-out", ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.6"));
	typeToIcon.put("ws", ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.7"));
	typeToIcon.put("wmis-in", ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.8"));
	typeToIcon.put("wmis-out", ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.8"));
	typeToIcon.put("wmis", ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.8"));
	typeToIcon.put("wmis", ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.4"));
	typeToIcon.put("bw-in", ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.4"));
	typeToIcon.put("bw-out", ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.4"));
	typeToIcon.put("bw", ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.4"));
	typeToIcon.put("wmbrkr-in", ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.8"));
	typeToIcon.put("wmbrkr-out", ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.8"));
	typeToIcon.put("wmbrkr", ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.8"));
	typeToIcon.put("rmi", ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.9"));
	typeToIcon.put("jdbc", ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.CompInfoHolder.str.10"));
    }

    /**
     * Finds the associated CompInfo
     */
    public static CompInfo getNodeFromCell(DefaultGraphCell cell) {
	// The cell's user object must be a CompInfoHolder, otherwise the cast throws
	// ClassCastException. A null user object makes the getCI call throw NullPointerException.
	CompInfoHolder h = (CompInfoHolder) cell.getUserObject();
	return h.getCI();
    }

    /**
     * public constructor
     */
    public CompInfoHolder(CompInfo ci) {
	// The reference is kept as given, and subclasses read it directly through the protected field.
	this.ci = ci;
    }

    /**
     * Returns the CompInfo set in the constuctor.
     */
    public CompInfo getCI() {
	return ci;
    }

    /**
     * Returns infomation about the cell. Used as a cell label in the Jgraph.
     */

    public abstract String getLabel();

    /**
     * Returns the cell label.
     */

    public String toString() {
	return getLabel();
    }

    /**
     * Returns icon for component info - used as composite render
     */
    public Icon getIcon() {
	// For example, type "jms-out" finds its mapped icon. "JMS", an unmapped type or a null type
	// gets null from the map and falls back to defIcon.
	Icon i = (Icon) typeToIcon.get(ci.getType());
	if (i == null) {
	    return defIcon;
	}
	return i;
    }

    /**
     * Shared icon for LISA server
     */
    protected Icon getLisaIcon() {
	// One icon is shared by all holders, and LisaHolder returns it from its own getIcon override
	// instead of doing a type lookup.
	return LisaIcon;
    }
}
