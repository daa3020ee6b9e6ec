package com.obvelor.lisaint.ui.graph;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.Iterator;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphModel;

/**
 * A simple subclass of the JGraph class which will override some key methods.
 * 
 */
public class GraphComponent extends JGraph {

	private static final long serialVersionUID = 1L;
	private TransMapGraph gp;
    
	  /**
     * Constructs a JGraph component for the specified GraphModel.
     *
     * @param model the data model for this view
     */
    public GraphComponent(GraphModel model,
                          TransMapGraph gp) {
	super(model);
	this.gp = gp;
    }
	/**
     * Makes the graph read-only.
     */
    public void setReadOnly() {
	// Turns off every edit, drag, drop and connect action the graph allows.
	setBendable(false);
	setConnectable(false);
	setDisconnectable(false);
	setDisconnectOnMove(false);
	setDragEnabled(false);
	setDropEnabled(false);
	setEditable(false);
	setMoveBelowZero(false);
    }
    
    public String getToolTipText(MouseEvent e) {
	// Swing may ask with no event; null means no tooltip at all.
	if (e == null)
	    return null;
	return figureToolTip(e.getPoint());
    }

    /** looks up the mouse pointer and discovers the component underneath. */
    private String figureToolTip(Point p) {
	// An empty string is returned when no node is under the point.
	DefaultGraphCell dgc = getCellAtPoint(p);
	if (dgc == null)
	    return "";
	Object userObject = dgc.getUserObject();
	if (userObject != null && userObject instanceof CompInfoHolder) {
	    CompInfoHolder nh = (CompInfoHolder) userObject;
	    return nh.getLabel();
	}
	return "";
    }

    /** looks at a point and finds the node under it. */
    public DefaultGraphCell getCellAtPoint(Point p) {
	// Only node cells from gp's map are checked; the first one whose bounds contain the point
	// wins, so overlapping nodes resolve by map order. A cell with no bounds would fail here.
	for (Iterator i = gp.getNode2Cell().values().iterator(); i.hasNext();) {
	    DefaultGraphCell dgc = (DefaultGraphCell) i.next();
	    Rectangle2D b = GraphConstants.getBounds(dgc.getAttributes());
	    if (b.contains(p))
		return dgc;
	}
	return null;
    }

}
