package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.tree.DocoPanel;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.Zoomable;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Paint;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataset;

/**
 * This is the summary panel inside the stats page.  The summary panel itself
 * is connected to a metric cache (<code>MetricsInfoCache</code>) and when it is 
 * regenerated it can render graphs on that.
 */
public class SummaryGraphsPanel extends JPanel implements Zoomable {
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.SummaryGraphsPanel");


    // the data we use
    MetricsInfoCache mic = null;
    
    
    // our two main content panels
    private SummaryIntervalSliderPanel slider = null;
    private Component center = null;

    /**
     * the ctor
     * @param w the data to use
     */
    public SummaryGraphsPanel( MetricsInfoCache w ) {
        // Any failure during setup is logged and swallowed, so the panel can end up built but
        // partly empty, with slider still null.
        try {
            mic = w;
            setup();
        }
        catch (Throwable tw) {
            cat.error(ModuleLegacy.resources.get("stats.summgrphp.badsetup" ), tw);
        }
    }
    
    
    
    
    public SummaryIntervalSliderPanel getSummaryIntervalSliderPanel() {
    	return slider;
    }
    
    // designed for test status.  0 = startup, 1 = prep, 2 = execute, 3 = execute running
    int lastStatus = Integer.MAX_VALUE;
    
    /**
     * depending on certain status in the test execution, show or draw stuff
     * @param status the status that we should concentrate on
     */
    public void setRunStatus( int status ) {
        
        // Repeated calls with the same status are ignored, so the center panel is only rebuilt
        // when the status changes. lastStatus starts at Integer.MAX_VALUE so the first call always
        // goes through.
        if (status==lastStatus) return;
        lastStatus = status;
        
        // Any status other than 0 to 3 is recorded as lastStatus but leaves the current center
        // panel in place.
        switch (status) {
         case 0:
         case 1:
             DocoPanel dp = new DocoPanel(null, ModuleLegacy.resources.get("stats.stageNoStart"), false);
             setCenter(dp);
             break;
         case 2:
             setCenter( new DocoPanel(null, ModuleLegacy.resources.get("stats.startedNotYet"), false) );
             break;
         case 3:
             // Status 3 draws the chart now; later refreshes while running come from direct calls
             // to regenCharts, because a repeated 3 returns early above.
             regenCharts();
             break;
        }
    }

    
    
    // setup the layout, this class is a BorderLayout for now
    private void setup() {
        this.setLayout( new BorderLayout(5,5));
        JPanel t = ClientUtils.getTitlePanel(ModuleLegacy.resources.get("stats.summgrphp.titleL"));
        add(t, BorderLayout.NORTH);
        slider = new SummaryIntervalSliderPanel(mic, false);
        add(slider, BorderLayout.SOUTH);
    }

    // change the center panel to c
    private void setCenter( Component c ) {
        // The old center is removed before the new one is added, so only one component ever sits
        // in BorderLayout.CENTER.
        if (center!=null) {
            remove(center);
            center = null;
        }
        add(c, BorderLayout.CENTER);
        center = c;
        // Repainting the container after swapping children makes the new center panel show up.
        SwingMisc.repaintContainer(this);
    }
    
    /**
     * Reacquire data and regenerate the current chart in the panel.
     * 
     * Usually, when you hit this method, the status of the run and execution has
     * not changed so we're just looking to update the graph to see what happened.
     */
    synchronized public void regenCharts() {
        // Any exception while building the chart is logged, and the previous center panel stays on
        // screen.
        try {
            // have to have one metric interval in the data before anything will appear
            if (mic==null || mic.getMetricData().getIntervalCount()==0) return;
            // have to have stuff to show from the MSIList
            List msiList = mic.getMSIList();
            // With no metric status entries there is nothing to plot, so the current center is
            // kept.
            if (msiList==null || msiList.size()==0) return;

            // for the summary panel, we select items based on wether they are selected or not
            List onDisplay = new ArrayList();
            // now we go though the metrics again to see what's in the chart
            Iterator i = msiList.iterator();
            // Only entries flagged for the summary are plotted, and their order in onDisplay sets
            // the series index used for colors in buildChart.
            while (i.hasNext()) {
                MetricStatusInfo msi = (MetricStatusInfo)i.next();
                if (msi.isInSummary()) {
                    if (cat.isDebugEnabled()) cat.debug("Added " + msi.getName() + " to display list.");
                    onDisplay.add(msi);
                }
            }
            // if nothing here then we have nothing so nothing to do
            if (onDisplay.size()==0) {
                cat.debug("No charts to display");
                return;
            }
            // get our chart (the final param turns the legend off)
            JFreeChart chart = buildChart(mic.getMetricData(), onDisplay, false);
            chart.setBackgroundPaint(ClientUtils.getSystemWindowBgColor());
            // The cast assumes buildChart produced an IntervalDataset that is also a
            // NoScaleDataset; a different dataset type would throw a ClassCastException, which the
            // catch below logs.
            ChartPanel chartPanel = new XYTTChartPanel(chart, onDisplay, (NoScaleDataSet)((XYPlot)chart.getPlot()).getDataset() );
            // Clicking or pressing on the chart releases the held zoomable and gives the chart
            // keyboard focus. Both events are handled because a press alone does not always turn
            // into a click.
            chartPanel.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    LisaFrame.getLisaMainPanel().holdCurrentZoomable(false);
                    chartPanel.requestFocus();
                }
                public void mousePressed(MouseEvent e) {
                    LisaFrame.getLisaMainPanel().holdCurrentZoomable(false);
                    chartPanel.requestFocus();
                }
            });
            
            setCenter( chartPanel );
        }
        catch (Exception ex) {
            cat.error(ModuleLegacy.resources.get("stats.summgrphp.ex" ), ex);
        }
    }
    
    
    
    
    Container homeHold_zz = null;
    Component leftComp_zz = null;
    Component rightComp_zz = null;
    int zoomablePosition_zz = 0;

    /**
     * Records the parent split pane's two children and divider position before zooming moves this
     * panel out, so finishedZoom can put the layout back the way it was.
     */
    public void aboutToZoom() {
        Container c = this.getParent();
        homeHold_zz = c;
        if (homeHold_zz instanceof JSplitPane) {
            JSplitPane jsp = (JSplitPane)homeHold_zz;
            leftComp_zz = jsp.getLeftComponent();
            rightComp_zz = jsp.getRightComponent();
            zoomablePosition_zz = jsp.getDividerLocation();
        }
    }
    /**
     * Puts the split pane back together. Any child other than this panel is removed and re-added
     * in left-then-right order, and the divider is then restored. The saved state is always
     * cleared, even when the parent was not a split pane.
     */
    public void finishedZoom() {
        if (homeHold_zz!=null && homeHold_zz instanceof JSplitPane) {
            JSplitPane jsp = (JSplitPane)homeHold_zz;
            if (leftComp_zz!=null && leftComp_zz != this) jsp.remove(leftComp_zz);
            if (rightComp_zz!=null && rightComp_zz != this) jsp.remove(rightComp_zz);
            if (leftComp_zz!=null) jsp.add(leftComp_zz);
            if (rightComp_zz!=null) jsp.add(rightComp_zz);
            jsp.setDividerLocation(zoomablePosition_zz);
        }
        homeHold_zz = null;
        leftComp_zz = null;
        rightComp_zz = null;
        zoomablePosition_zz = 0;
    }
    
    
    
    
    
    
    
    
    
    /**
     * We make a chart for a given metric data cache using a dataset that can be 
     * restricted by a given interval.
     * 
     * <br> When we show a chart, we want to force a range from 0 to 100 for the top.
     * Wherever possible, we try to honor the padding and other parts as defined in 
     * the default theme.
     * 
     * @param md The data to use
     * @param onDisplay the data we select from the md that we want to see 
     * @param legend false if we don't want a legend shown on this graph, true otherwise
     * @return the chart with the defaults
     */                   
    public static JFreeChart buildChart( MetricData md, List onDisplay, boolean legend ) {
        IntervalDataset ds = new IntervalDataset(md, onDisplay);
        return buildChart(onDisplay, ds, legend);
    }
    
    
    /**
     * Builds the chart with tool tips and URLs turned off. The range axis is fixed at 0 to 100
     * whatever the data, so larger values are drawn off the top.
     */
    public static JFreeChart buildChart( List onDisplay, XYDataset ds, boolean legend ) {
    
        
        JFreeChart chart = ChartFactory.createXYLineChart(
             null, 
             null, 
             null, 
             ds,
             PlotOrientation.VERTICAL, 
             legend, 
             false, 
             false
         );
    
        XYPlot p = (XYPlot)chart.getPlot();
        // we do not want tool tips
        p.getRenderer().setToolTipGenerator(null);
      
        // we force the range to be 0 to 100
        NumberAxis va = (NumberAxis)p.getRangeAxis();
        va.setAutoRange(false);
        va.setRange(0, 100);
        va.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        NumberAxis da = (NumberAxis)p.getDomainAxis();
        da.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        
        // track the colors that have been assigned to this point so we don't use them again
        final List usedColors = new ArrayList();
        
        // we can force the color choice now
        for (int i=0; i<onDisplay.size(); i++) {
            MetricCollector mc = ((MetricStatusInfo)onDisplay.get(i)).getMetricCollector();
            if (mc!=null) {
                Color c = ((MetricStatusInfo)onDisplay.get(i)).getMetricCollector().getPreferredColor();
                if (c!=null) {
                    p.getRenderer().setSeriesPaint(i, c);
                    usedColors.add(c);
                }
            }
        }
        
        // we can do some funky stuff to the supply of colors we allow
        DefaultDrawingSupplier dds = new DefaultDrawingSupplier() {
        	// Paints already given to a metric are skipped, so automatically colored series never
        	// repeat a preferred color. If every supplier paint were in usedColors, this loop
        	// would never end.
        	public Paint getNextPaint() {
        		Paint paint = null;
        		do {
        			paint = super.getNextPaint();
        		} while (usedColors.contains(paint));
        		return paint;
        	}
        };
        p.setDrawingSupplier(dds);
        

        
        return chart;
    
    }
    
}
