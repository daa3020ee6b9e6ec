/*
 * Shows, as a tooltip, the value of the plotted point nearest the mouse on a JFreeChart XY chart.
 * Swing's tooltip manager calls getToolTipText, which maps the mouse position into chart
 * coordinates and scans the item entities from the last render for the closest centre.
 * generateToolTip then builds the text from the data set and the matching MetricStatusInfo, and
 * stores the series colour for the ChartToolTip returned by createToolTip to paint.
 */
package com.obvelor.lisa.stats;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.JToolTip;
import javax.swing.ToolTipManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.XYItemEntity;
import org.jfree.chart.plot.XYPlot;

public class XYTTChartPanel extends ChartPanel implements ChartMouseListener {
	private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.XYTTChartPanel");
	
	/**
	 * Indexed by series number, so entry n must describe series n of the chart.
	 */
	private List msiList;

    private NoScaleDataSet ds;
    private JFreeChart chart;
    /**
     * Stays null until generateToolTip first runs.
     */
    private Color currentStrokeColor;
    
    public XYTTChartPanel(JFreeChart chart, List msiList, NoScaleDataSet ds) {
        super(chart);
        this.msiList = msiList;
        this.ds = ds;
        this.chart = chart;
        
        // Without this registration Swing never calls getToolTipText, so no tooltip would appear.
        ToolTipManager.sharedInstance().registerComponent(this);
    }
    
    public void chartMouseClicked(ChartMouseEvent event) {
        getEventXYText(event.getTrigger().getX(),
                       event.getTrigger().getY());
    }
    
    public void chartMouseMoved(ChartMouseEvent event) {
    }
    
    public String getEventXYText(int x, int y) {
    	//(x,y) is the coordinates in the JPanel window,
    	
    	//Because we use getInsets() we want the absolute coords, not the scaled ones.
        double scaleX = getScaleX();
        double scaleY = getScaleY();
        
        //JFreeChart displays a ChartRenderingInfo object that I could dump to the screen, but is in an obscure language
        //I drill down to the children and get the areas for each point rendered as an XYItemEntity
        //and do a nearest search to determine which it's looking at
    	ChartRenderingInfo info = getChartRenderingInfo();
    	// Without rendering info there are no entity areas to search, so an empty string is
    	// returned.
    	if (info == null) {
    		return "";
    	}

        Insets insets = getInsets();
        
        //Selected point in JFreeChart coords
        int mx = (int) ((x - insets.left) / scaleX);
        int my = (int) ((y - insets.top) / scaleY);
        
        XYItemEntity closest = null;
        double closeness = 0;
        
        EntityCollection entities = info.getEntityCollection();
        
        for (Iterator i = entities.iterator(); i.hasNext();) {
        	Object o = i.next();
        	if (o instanceof XYItemEntity) {
	        	XYItemEntity entity = (XYItemEntity) o;
	        	Rectangle rect = entity.getArea().getBounds();
	        	// Distance is taken to the centre of each item's bounding box; for a mouse at
	        	// (100,40) and a centre at (103,36) it is 3 + 4 = 7.
	        	double thiscloseness = calcManhattanDistance(mx, my, rect.getCenterX(), rect.getCenterY());
	        	// Strict less-than keeps the first entity found when two are equally close.
	        	if (closest == null || thiscloseness < closeness) {
	        		closest = entity;
	        		closeness = thiscloseness;
	        	}
        	}
        }
        // Points more than 75 units away give null, so no tooltip shows; a match is also stored
        // with setToolTipText.
        if (closest != null && closeness <= 75) {
            String s = generateToolTip(closest.getSeriesIndex(), closest.getItem());
            setToolTipText(s);

            return s;

        }
        else {
        	return null;
        }
        
    }
    
    private double calcManhattanDistance(double fx, double fy, double tox, double toy) {
    	//Manhattan distance between the two points
    	return Math.abs(fx - tox) + Math.abs(fy - toy);
    }
    
    public String generateToolTip(int series, int item) {
        String ns = "";
        
        Number n = ds.getYValue(series, item, false);
        if (n != null) {
        	ns = n.toString();
        }
        
        // The renderer's series paint must be a Color for this cast to succeed.
        currentStrokeColor = (Color) ((XYPlot) chart.getPlot()).getRenderer().getSeriesPaint(series);
        MetricStatusInfo msi = (MetricStatusInfo) msiList.get(series);
        String s =  "      " + msi.getName() + ": " + ns;
        
        return s;
    }
    
    public String getToolTipText(MouseEvent e) {
        return getEventXYText(e.getX(), e.getY());
    }

    public JToolTip createToolTip() {
        return new ChartToolTip();
    }
    
    class ChartToolTip extends JToolTip {
        public ChartToolTip() {
        }
        
        /**
         * Paints the normal tooltip, then a 20-pixel block and a border in the colour of the
         * matched series.
         */
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            Rectangle r = super.getBounds();
            Dimension d = r.getSize();
            Point p = r.getLocation();
            
            g.setColor(currentStrokeColor);
            g.fillRect(p.x, p.y, 20, d.height);
            
            g.setColor(currentStrokeColor);
            g.drawRect(p.x-1, p.y+1, d.width-1, d.height-3);
        }
    }
    
}
