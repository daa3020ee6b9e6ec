/*
 * Draws the run's load pattern as a step chart of instance count over time, or shows a notice
 * panel when there is nothing to plot. setRunInfo only stores the run info; display posts run() to
 * the Swing event thread, which asks the load pattern for its design-time load changes, hands them
 * to the dataset and fires a chart change. The field last records which of the two panels sits in
 * the center, so a swap removes the right one. run() reads ri without a null check, so setRunInfo
 * must come before display.
 */
package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.RunDocEditorPanel;
import com.obvelor.lisa.editor.tree.DocoPanel;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.util.swing.SwingMisc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.LinkedList;

import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;

/**
 * Graphical view of the load pattern
 */
public class LoadPatternGraph
        extends RunDocEditorPanel
        implements Runnable {
    private RunInfo ri;
    private Component last;
    private JFreeChart chart;
    private ChartPanel chartPanel;
    private LoadPatternGraphDS ds;
    private DocoPanel noCanDoPanel;

    /**
     * Constructor
     */
    public LoadPatternGraph() {
        // buildChart sets both ds and chart as fields, and must run before chartPanel is built
        // from chart; its return value is not used here.
        buildChart();
        setLayout(new BorderLayout());
        add(ClientUtils.makeTitleLabel(ModuleCore.resources.get("autogen.coordinator.runpatterns.LoadPatternGraph.str.0", new String[0])), BorderLayout.NORTH); //$NON-NLS-0$
        chartPanel = new ChartPanel(chart);
        noCanDoPanel =
                new DocoPanel(null,
                        ModuleCore.resources.get("autogen.coordinator.runpatterns.LoadPatternGraph.str.1", new String[0])); //$NON-NLS-0$
        // last has to match the component just added, since run() decides from it whether a swap
        // is needed.
        last = noCanDoPanel;
        add(noCanDoPanel, BorderLayout.CENTER);
        setPreferredSize(new Dimension(150, 150));
    }

    /**
     * RunInfo to show
     */
    public void setRunInfo(RunInfo ri) {
        this.ri = ri;
    }

    /**
     * Display it
     */
    public void display() {
        // Each call queues one run() after the current event, so several calls in a row each
        // rebuild the chart.
        SwingUtilities.invokeLater(this);
    }

    /**
     * Nothing to validate
     */
    public String validateEditor() {
        return null;
    }

    /**
     * Nothing to save
     */
    public void save() {
    }

    /**
     * Shows the chart of the run's load pattern, or a notice if there is none
     */
    public void run() {
        LoadPattern lp = ri.getLoadPattern();
        LinkedList loadPattern = null;
        if (lp != null) {
            loadPattern = lp.makeDesignTimeLoadPattern();
        }

        // A pattern that yields no load-change list is treated the same as having no pattern at
        // all.
        if ((lp == null) || (loadPattern == null)) {
            // nothing to show
            if (!last.equals(noCanDoPanel)) {
                remove(chartPanel);
                add(noCanDoPanel, BorderLayout.CENTER);
            }
            last = noCanDoPanel;
        } else {
            if (!last.equals(chartPanel)) {
                remove(noCanDoPanel);
                add(chartPanel, BorderLayout.CENTER);
            }
            last = chartPanel;
            // Passing the new list also triggers the dataset's change event; fireChartChanged then
            // forces a redraw of the chart itself.
            ds.setLoadPattern(loadPattern);
            chart.fireChartChanged();
        }
        SwingMisc.repaintContainer(this);
    }

    /**
     * The three false arguments turn off legend, tooltips and URLs; a plain NumberAxis replaces
     * the default domain axis, and both axes use integer tick units so ticks fall on whole
     * numbers.
     */
    private JFreeChart buildChart() {
        ds = new LoadPatternGraphDS();
        chart =
                ChartFactory.createXYStepChart(null, null, null, ds, PlotOrientation.VERTICAL, false, false, false);
        XYPlot p = (XYPlot) chart.getPlot();
        final NumberAxis va = (NumberAxis) p.getRangeAxis();
        va.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        NumberAxis da = new NumberAxis();
        p.setDomainAxis(da);
        da.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        return chart;
    }
}
