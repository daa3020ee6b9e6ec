/*
 * Builds a read-only JGraph view of a CompInfo tree, with one cell per node and an edge from each
 * node to each non-null child. makeGraph creates the root cell, then populateChildren walks the
 * tree depth first: depth chooses the column, the shared crow counter chooses the row, and each
 * cell is recorded in node2Cell. The four-argument constructor (version 1) keeps that grid layout
 * and attaches the given listeners. The two-argument constructor (version 2) wraps nodes in
 * PathfinderInfoHolder and then re-lays out the tree from the root cell with JGraphTreeLayout.
 * getScaledSize and exportGraphAsPNG read the finished graph.
 */
package com.obvelor.lisaint.ui.graph;

import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisaint.CompInfo;
import com.jgraph.layout.JGraphFacade;
import com.jgraph.layout.tree.JGraphTreeLayout;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.ToolTipManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jgraph.event.GraphSelectionListener;
import org.jgraph.graph.AttributeMap;
import org.jgraph.graph.CellView;
import org.jgraph.graph.ConnectionSet;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphModel;

public class TransMapGraph {
    protected static Log cat = LogFactory.getLog("com.obvelor.lisaint.ui.TransMapGraph");

    /**
     * Cells sit on a grid where x = 20 + 180 * column and y = 20 + 120 * row, so column 2, row 1
     * starts at (380, 140); ADD_HEIGHT_FOR_LABEL and MINIMUM_WIDTH size the cell in makeCell.
     */
    private static final int X_OFFSET = 20;
    private static final int Y_OFFSET = 20;
    private static final int ROW_INCREMENT = 120;
    private static final int COL_INCREMENT = 180;
    private static final int ADD_HEIGHT_FOR_LABEL = 16;
    private static final int MINIMUM_WIDTH = 64;
    
    protected CompInfo compInfo;
    protected TestExec ts;

    private GraphComponent graph;
    private GraphModel graphModel;
    /**
     * Maps the root holder to its cell and each non-null descendant CompInfo to its cell;
     * getScaledSize measures over these cells.
     */
    private Map node2Cell;
    /**
     * Next free row, shared across the whole recursive walk and reset to 0 by makeGraph.
     */
    private int crow;
    /**
     * 1 selects LisaHolder/CellInfoHolder wrappers and the grid layout; any other value selects
     * PathfinderInfoHolder wrappers and the automatic tree layout.
     */
    private int pathfinderVersion;


    /**
     * Builds the version 1 graph at once and wires the given listeners, either of which may be
     * null.
     */
    public TransMapGraph(CompInfo ci, TestExec ts, MouseAdapter listener, GraphSelectionListener selectionListener) {

    	this.compInfo = ci;
    	this.ts = ts;
        this.pathfinderVersion = 1;
        
        makeGraph(listener, selectionListener);
    }
    
    /**
     * Builds the version 2 graph with no mouse or selection listener attached.
     */
    public TransMapGraph(CompInfo ci, TestExec ts) {

    	this.compInfo = ci;
    	this.ts = ts;
        this.pathfinderVersion = 2;
        
        makeGraph(null, null);
    }


    public GraphComponent getGraph() {
        return graph;
    }

    /**
     * Renders the graph through an undisplayed panel, where addNotify and validate give it a peer
     * and a layout so it can paint without being shown. Adding the graph to this panel takes it
     * out of any container it was in. Returns null when an exception is caught.
     */
    public BufferedImage exportGraphAsPNG() {
        BufferedImage image = null;
        try {
            JPanel panel = new JPanel();
            panel.setDoubleBuffered(false);
            panel.add(graph);
            panel.setVisible(true);
            panel.setEnabled(true);
            panel.addNotify();
            panel.validate();
            image = graph.getImage(null, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    
	Map getNode2Cell() {
    	return node2Cell;
    }


	private void makeGraph() {

		// Fresh map and row counter: the root takes row 0, column 0, and its children start in
		// column 1.
		this.node2Cell = new HashMap();
        this.crow = 0;

        graphModel = new DefaultGraphModel();
        this.graph = new GraphComponent(graphModel, this);

        AttributeMap modelAttribs = new AttributeMap(); 
        
        CompInfoHolder rootNode = null;
        if (pathfinderVersion == 1) {
        	rootNode = new LisaHolder(this.compInfo);
        } else {
        	rootNode = new PathfinderInfoHolder(this.compInfo);
        }
        DefaultGraphCell lisaCell = makeCell(0, 0, rootNode, graphModel, modelAttribs);
        
        node2Cell.put(rootNode, lisaCell);

        populateChildren(1, compInfo, lisaCell, graphModel, modelAttribs); 


        // Set read-only only after every cell and edge has been inserted.
        graph.setReadOnly();

        
        // In version 2 the grid bounds from makeCell are only a starting point: the tree layout
        // places cells from lisaCell down, 60 apart between levels and 40 between siblings, and
        // its nested attribute map is applied through the layout cache.
        if (pathfinderVersion != 1) {
	        // Facade is Object that holds current State of Computation
	        JGraphFacade facade = new JGraphFacade(graph, new Object[] {lisaCell});
	
	        facade.setOrdered(true);
	
	        // Create the Layouter
	        JGraphTreeLayout layout = new JGraphTreeLayout();
	        layout.setLevelDistance(60.0);
	        layout.setNodeDistance(40);
	
	        // Run the Layouter
	        layout.run(facade);
	
	
	        // Obtain a map of the resulting attribute changes from the facade
	        Map nested = facade.createNestedMap(true, true);
	
	        // Apply the results to the ActualGraph
	        graph.getGraphLayoutCache().edit(nested); 
        }
    }
	
    /**
     * Registering with ToolTipManager is needed for the graph's tooltips to appear; listeners are
     * added only when non-null, which for version 2 is never.
     */
    private void makeGraph(MouseAdapter listener, GraphSelectionListener selectionListener) {
		
    	makeGraph();
    	
		ToolTipManager.sharedInstance().registerComponent(graph);
        if (listener != null) {
        	graph.addMouseListener(listener);
        }
        if (selectionListener != null) {
        	graph.getSelectionModel().addGraphSelectionListener(selectionListener);
        }
    }
    


    /**
     * Each child gets a cell in column col at the current row, an edge from parentCell, and then
     * its own subtree in column col + 1. Because crow is shared, a subtree uses up its rows before
     * the next sibling: for root children A and B, where A has A1 and A2, A lands at (row 0, col
     * 1), A1 at (0, 2), A2 at (1, 2) and B at (2, 1).
     */
    private void populateChildren(int col, CompInfo parent, DefaultGraphCell parentCell, GraphModel model, AttributeMap modelAttribs) {
        // node has no children - insert the cell itself and we're done
        if (parent.getChildren() == null || parent.getChildren().size() == 0) {

        	// A leaf, or a childless root, is inserted alone here; every other cell enters the
        	// model as an end of an edge in connectCells.
        	DefaultGraphCell[] cells = new DefaultGraphCell[1];
        	cells[0] = parentCell;
            model.insert(cells, modelAttribs, null, null, null);

            return;
        }

        for (int i = 0; i < parent.getChildren().size(); i++) {
            if (i > 0) {
                // first child is at same row as its parent; later children advance a row
                crow++;
            }
            CompInfo child = parent.getChildren().get(i);
            // The row advance above runs before this check, so a null entry still leaves an empty
            // row.
            if (child == null)
            	continue;
            
            CompInfoHolder cih = null;
            if (pathfinderVersion == 1) {
            	cih = new CellInfoHolder(child, parent);
            } else {
            	cih = new PathfinderInfoHolder(child);
            }
            DefaultGraphCell cell = makeCell(this.crow, col, cih, model, modelAttribs);
            node2Cell.put(child, cell);

            connectCells(child, modelAttribs, parentCell, cell);

            populateChildren(col + 1, child, cell, model, modelAttribs); // recursive
        }
    }
    
    /**
     * Wraps the holder in a cell and stores the cell's attributes in modelAttribs under that cell,
     * so the later insert applies them. The grid position is also kept on the holder in graphx and
     * graphy.
     */
    private DefaultGraphCell makeCell(int crow, int ccol, CompInfoHolder cih, GraphModel model, Map modelAttribs) {
        DefaultGraphCell cell = new DefaultGraphCell(cih); 
        AttributeMap cellAttrib = new AttributeMap();
        modelAttribs.put(cell, cellAttrib);
        
        if (pathfinderVersion != 1) {
        	//for 2nd version, JGraph will do the layout, allow it to
        	GraphConstants.setResize(cellAttrib, true);
        }
        
        Icon icon = cih.getIcon();
        GraphConstants.setIcon(cellAttrib, icon);

        cih.graphx = X_OFFSET + COL_INCREMENT * ccol;
        cih.graphy = Y_OFFSET + ROW_INCREMENT * crow;
        // Width is the icon width capped at 64, and height adds 16 for the label: a 48x48 icon
        // gives a 48x64 cell, and a 100-pixel-wide icon is cut to 64.
        int width = Math.min(icon.getIconWidth(), MINIMUM_WIDTH);
        int height = icon.getIconHeight() + ADD_HEIGHT_FOR_LABEL;
        Rectangle2D b = cellAttrib.createRect(cih.graphx, cih.graphy, width, height);  
        GraphConstants.setBounds(cellAttrib, b);
        
        return cell;
    }

    /**
     * Creates an edge carrying the child's EdgeInfoHolder and a fresh port on each end cell. It
     * then inserts edge, cells, attributes and connection set in one call, so a cell gains one new
     * port per edge it takes part in.
     */
    private void connectCells(CompInfo ci, AttributeMap modelAttribs, DefaultGraphCell fromCell, DefaultGraphCell toCell) {
        GraphModel model = graph.getModel();

        DefaultEdge edge = new DefaultEdge(new EdgeInfoHolder(ci));
        AttributeMap amap = NodeConnectArrowAttribs.getOnAssertAttributeMap();
        edge.setAttributes(amap); 
        
        // With JGraph's GraphConstants.PERMILLE of 1000, an x of 500 places the edge label halfway
        // along the edge.
        Point2D point = new Point2D.Double(500, 0);
        GraphConstants.setLabelPosition(edge.getAttributes(), point);
        
        // Both ports carry a holder for the root CompInfo, not for either end node.
        DefaultPort fromPort = new DefaultPort(new PortInfoHolder(compInfo));
        DefaultPort toPort = new DefaultPort(new PortInfoHolder(compInfo));
        
        fromCell.add(fromPort);
        toCell.add(toPort);
        
        ConnectionSet cs = new ConnectionSet(edge, fromPort, toPort);
        
        Object[] cells = { edge, fromCell, toCell };
        model.insert(cells, modelAttribs, cs, null, null);
    }
    
    
    /**
     * Returns the bottom-right corner reached by the node cells' current view bounds, measured
     * from (0, 0). Views without bounds are skipped, and an empty map gives 0 x 0;
     * TransMapPanel.doZoomToFit divides the visible area by this size.
     */
    public Dimension getScaledSize() {
        Dimension size = new Dimension(0, 0);
        size.setSize(0, 0);
        Object[] objs = node2Cell.values().toArray();
        CellView[] views = graph.getGraphLayoutCache().getMapping(objs);
        for (int i = 0; i < views.length; i++) {
            CellView view = views[i];
            Rectangle2D bounds = view.getBounds();
            if (bounds != null) {
                size.setSize(Math.max(size.getWidth(), (bounds.getX()+bounds.getWidth())), Math.max(size.getHeight(), (bounds.getY()+bounds.getHeight())));
            }
        }
        
        return size;
    }

    
    /**
     * Passes the factor straight to JGraph, where 1.0 is actual size.
     */
    public void setScale(double zoom) {
    	graph.setScale(zoom);
    }
    
    
    /**
     * For delegation.
     */
    public Container getParent() {
    	return graph.getParent();
    }

    /**
     * For delegation.
     */
	public Object getSelectionCell() {
		return graph.getSelectionCell();
	}
}
