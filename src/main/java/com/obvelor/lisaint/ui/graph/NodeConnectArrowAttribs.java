/*
 * Builds a set of static template JGraph attribute maps once per class load, styling edges by
 * connection kind: next step, on error, assertion and data set (which share one map), plus a
 * self-reference style. It also loads a port icon for each kind lazily. getAttributeMap and
 * getPortIcon switch on a StepConnection's type to choose between them, and any type other than
 * error, assertion or data set is treated as next step. The templates are shared, so callers that
 * will alter attributes should take the clone from getAttributeMap rather than the map returned by
 * the plain getters.
 */
package com.obvelor.lisaint.ui.graph;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.StepConnection;

import java.awt.Font;
import java.awt.Point;
import java.awt.geom.Point2D;

import javax.swing.Icon;

import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.GraphConstants;

/**
 * 
 * Shared sets of attributes and port icons for drawing the different kinds of
 * connections between nodes: next step, on error, assertion and data set.
 * 
 */
public class NodeConnectArrowAttribs {

    /**
     * These templates are filled by makeConnections, and onDS is set to the same object as
     * onAssert, not to a copy.
     */
    private static AttributeMap onError;
    private static AttributeMap onAssert;
    private static AttributeMap onDS;
    private static AttributeMap onNext;
    private static AttributeMap self;
    
    /**
     * The icons are loaded on the first getPortIcon call, not in the static initializer.
     */
    private static Icon onErrorIcon;
    private static Icon onAssertIcon;
    private static Icon onDSIcon;
    private static Icon onNextIcon;

    // create one-time singleton.
    static {
        makeConnections();
    }

    private static void makeConnections() {

        new DefaultGraphModel();
        onNext = new AttributeMap();
        // Next-step edges are dashed, 3 units drawn and 3 skipped, and end in an open technical
        // arrow. Error edges differ by having a filled arrow head and a solid line, since they set
        // no dash pattern.
        GraphConstants.setLineEnd(onNext, GraphConstants.ARROW_TECHNICAL);
        GraphConstants.setEndSize(onNext, 10);
        GraphConstants.setDashPattern(onNext, new float[] { 3, 3 });

        Font f = GraphConstants.DEFAULTFONT.deriveFont(10);
        GraphConstants.setFont(onNext, f);
        GraphConstants.setBendable(onNext, true);
        GraphConstants.setLabelAlongEdge(onNext, true);

        onError = new AttributeMap();
        GraphConstants.setLineEnd(onError, GraphConstants.ARROW_TECHNICAL);
        GraphConstants.setEndFill(onError, true);
        GraphConstants.setEndSize(onError, 10);

        f = GraphConstants.DEFAULTFONT.deriveFont(10);
        GraphConstants.setFont(onError, f);
        GraphConstants.setBendable(onError, true);

        GraphConstants.setLabelAlongEdge(onError, true);

        onAssert = new AttributeMap();
        GraphConstants.setLineBegin(onAssert, GraphConstants.ARROW_DIAMOND);
        GraphConstants.setBeginFill(onAssert, true);
        GraphConstants.setBeginSize(onAssert, 6);
        GraphConstants.setLineEnd(onAssert, GraphConstants.ARROW_SIMPLE);
        GraphConstants.setEndSize(onAssert, 8);
        GraphConstants.setLabelPosition(onAssert, new Point(500, 1200));

        f = GraphConstants.DEFAULTFONT.deriveFont(10);
        GraphConstants.setFont(onAssert, f);
        GraphConstants.setBendable(onAssert, true);
        GraphConstants.setLabelAlongEdge(onAssert, true);

        // Because of this aliasing, a change made through getOnAssertAttributeMap also shows up
        // for data-set edges.
        onDS = onAssert;

        self = new AttributeMap();
        GraphConstants.setLineEnd(self, GraphConstants.ARROW_TECHNICAL);
        GraphConstants.setEndFill(self, true);
        GraphConstants.setEndSize(self, 10);

        f = GraphConstants.DEFAULTFONT.deriveFont(10);
        GraphConstants.setFont(self, f);
        GraphConstants.setBendable(self, true);

        GraphConstants.setLabelAlongEdge(self, true);

        // Only the self-reference style carries an offset, of 50 by 50.
        GraphConstants.setOffset(self, new Point2D.Double(50, 50));

    }

    public static AttributeMap getSelfRefAttributeMap() {
        return self;
    }

    public static AttributeMap getOnErrorAttributeMap() {
        return onError;
    }

    public static AttributeMap getOnAssertAttributeMap() {
        return onAssert;
    }

    public static AttributeMap getOnDataSetAttributeMap() {
        return onDS;
    }

    public static AttributeMap getOnNextAttributeMap() {
        return onNext;
    }

    /**
     * Each call returns a fresh clone, so edits to one edge's attributes never reach the shared
     * template or other edges.
     */
    public static AttributeMap getAttributeMap(StepConnection sc) {
        if (onError == null)
            makeConnections();

        switch (sc.getType()) {
        case ON_ERROR:
            return (AttributeMap) onError.clone();
        case ASSERTION:
            return (AttributeMap) onAssert.clone();
        case DATA_SET:
            return (AttributeMap) onDS.clone();
        default:
            return (AttributeMap) onNext.clone();
        }
    }

    public static Icon getPortIcon(StepConnection sc) {
        // just in case...
        if (onErrorIcon == null) {
            makeIcons();
        }
        // For example, an ON_ERROR connection gets onErrorIcon. A next-step connection, or any
        // type not listed, falls to the default branch and gets onNextIcon.
        switch (sc.getType()) {
        case ON_ERROR:
            return onErrorIcon;
        case ASSERTION:
            return onAssertIcon;
        case DATA_SET:
            return onDSIcon;
        default:
            return onNextIcon;
        }
    }

    private static void makeIcons() {
	onErrorIcon = ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.NodeConnectArrowAttribs.str.0");
	onAssertIcon = ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.NodeConnectArrowAttribs.str.1");
	onDSIcon = ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.NodeConnectArrowAttribs.str.2");
	onNextIcon = ModuleCore.resources.getIcon("autogen.lisaint.ui.graph.NodeConnectArrowAttribs.str.3");
    }
}
