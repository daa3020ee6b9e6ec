/*
 * Shows one chart of the metrics from a MetricsInfoCache that are marked for charting, under a
 * title bar, and lets that chart be zoomed out of its split pane and put back. The constructor
 * adds the title and then builds the chart. regenCharts throws away any previous chart, rebuilds
 * the onDisplay list from the cache and creates a new chart panel, while refreshCharts only
 * repaints the existing one. The order of onDisplay is the chart's series order, and getColorOf
 * relies on it to map a metric to its series paint. aboutToZoom records the parent split pane's
 * layout, and finishedZoom restores it and then clears it.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;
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
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;

public class GraphsPanel extends JPanel implements Zoomable {

    private static Log cat = LogFactory.getLog(GraphsPanel.class.getName());

    MetricsInfoCache mic = null;
    private ChartPanel chartPanel = null;

    /**
     * Holds this panel so the anonymous mouse listener can pass the panel itself to the main panel
     * as the zoom target, since inside the listener this refers to the adapter.
     */
    private Zoomable gPanel;
    /**
     * Metrics currently charted, in series order: entry i is series i of the chart's renderer, so
     * this list is rebuilt each time the chart is rebuilt.
     */
    private List onDisplay = new ArrayList();

    public GraphsPanel(MetricsInfoCache mic) {
	super();
	this.gPanel = this;
	this.mic = mic;
	setup();
	regenCharts();
    }

    public void setup() {
	setLayout(new BorderLayout(5, 5));
	JPanel t = ClientUtils.getTitlePanel(ModuleLegacy.resources.get("stats.graphpnl.currintvlmetsL"));
	add(t, BorderLayout.NORTH);

    }

    synchronized public void refreshCharts() throws RemoteException {
	// Nothing is repainted while the panel is hidden, and when no chart exists yet the call does
	// nothing.
	if (!isShowing()) {
	    return;
	}
	// for charts
	if (chartPanel != null) {
	    SwingMisc.repaintContainer(chartPanel);
	}
    }

    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "chartPanel sync is OK")
    synchronized public void regenCharts() {
	try {
	    // ok first clear it
	    if (chartPanel != null) {
		remove(chartPanel);
		chartPanel = null;
	    }
	    onDisplay.clear();
	    if (mic == null) {
		return;
	    }
	    List msiList = mic.getMSIList();
	    if (msiList == null || msiList.size() == 0) {
		return;
	    }
	    // only populate with legal things
	    for (Iterator i = msiList.iterator(); i.hasNext();) {
		MetricStatusInfo msi = (MetricStatusInfo) i.next();
		// Only metrics whose shouldChart is true are added, kept in the same order as the cache
		// list.
		if (msi.shouldChart()) {
		    if (cat.isDebugEnabled()) {
			cat.debug("Added " + msi.getName() + " to display list.");
		    }
		    onDisplay.add(msi);
		}
	    }
	    if (onDisplay.size() == 0) {
		// no charts to display
		cat.debug("No charts to display");
		return;
	    }
	    // The same onDisplay list goes to the data source, the chart builder and the chart panel,
	    // so their series indices agree.
	    ChartDataSource cds = new ChartDataSource(mic, onDisplay);
	    JFreeChart chart = SummaryGraphsPanel.buildChart(onDisplay, cds, false);
	    chart.setBackgroundPaint(ClientUtils.getSystemWindowBgColor());
	    chartPanel = new XYTTChartPanel(chart, onDisplay, cds);
	    add(chartPanel, BorderLayout.CENTER);
	    // Clicking the chart makes this panel the main panel's current zoomable and holds it
	    // there.
	    chartPanel.addMouseListener(new MouseAdapter() {
		@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "IS", justification = "chartPanel sync is OK")
		public void mouseClicked(MouseEvent e) {
		    synchronized (this) {
			chartPanel.requestFocus();
		    }
		    LisaFrame.getLisaMainPanel().setCurrentZoomable(gPanel);
		    LisaFrame.getLisaMainPanel().holdCurrentZoomable(true);
		}
	    });
	    SwingMisc.repaintContainer(this);
	} catch (Exception ex) {
	    cat.error(ModuleLegacy.resources.get("stats.graphpnl.ex"), ex);
	}

    }

    public synchronized Color getColorOf(MetricStatusInfo msi) {
	// The metric is matched against onDisplay, and its position gives the series index, so the
	// third charted metric reads series paint 2. The method returns null when the metric is not
	// charted or when the paint is not a plain Color.
	MetricStatusInfo n = MetricsInfoCache.findMatchingMSI(onDisplay, msi);
	int index = onDisplay.indexOf(n);
	if (index == -1) {
	    cat.debug("Didn't find metric in chart: " + msi);
	    return null;
	}
	XYPlot plot = (XYPlot) chartPanel.getChart().getPlot();
	Paint paint = plot.getRenderer().getSeriesPaint(index);
	if (paint instanceof Color) {
	    return (Color) paint;
	}
	return null;
    }

    /**
     * Keeps track of the splitpane holding this panel so it can be restored after zooming.
     */
    Container homeHold_zz = null;
    Component leftComp_zz = null;
    Component rightComp_zz = null;
    int zoomablePosition_zz = 0;

    public void aboutToZoom() {
	Container c = getParent();
	homeHold_zz = c;
	// Only a JSplitPane parent has its two components and its divider location recorded; any other
	// parent is kept, but nothing is restored from it.
	if (homeHold_zz instanceof JSplitPane) {
	    JSplitPane jsp = (JSplitPane) homeHold_zz;
	    leftComp_zz = jsp.getLeftComponent();
	    rightComp_zz = jsp.getRightComponent();
	    zoomablePosition_zz = jsp.getDividerLocation();
	}
    }

    public void finishedZoom() {
	if (homeHold_zz != null && homeHold_zz instanceof JSplitPane) {
	    JSplitPane jsp = (JSplitPane) homeHold_zz;
	    // Components other than this panel are removed and then re-added, left first and then
	    // right, and the divider is set back to its saved location.
	    if (leftComp_zz != null && leftComp_zz != this) {
		jsp.remove(leftComp_zz);
	    }
	    if (rightComp_zz != null && rightComp_zz != this) {
		jsp.remove(rightComp_zz);
	    }
	    if (leftComp_zz != null) {
		jsp.add(leftComp_zz);
	    }
	    if (rightComp_zz != null) {
		jsp.add(rightComp_zz);
	    }
	    jsp.setDividerLocation(zoomablePosition_zz);
	}
	// The saved state is cleared whether or not a restore took place, so each zoom needs its own
	// aboutToZoom call first.
	homeHold_zz = null;
	leftComp_zz = null;
	rightComp_zz = null;
	zoomablePosition_zz = 0;
    }

    /**
     * Adds the sampleRate slider to the panel.
     * 
     * @param srslider The sampleRate Slider to use.
     */
    public void addSlider(SampleRateSliderPanel srslider) {
	// A null slider leaves the south area empty.
	if (srslider != null) {
	    add(srslider, BorderLayout.SOUTH);
	}
    }

}
