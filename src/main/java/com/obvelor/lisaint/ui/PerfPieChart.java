/*
 * Renders parallel arrays of labels and values as a pie chart, with an optional title strip above
 * it. The dataset and chart are built on the first call to display and reused after that. Later
 * calls only replace the slices. The chart panel is added to the center once, on that first call.
 */
package com.obvelor.lisaint.ui;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.ClientUtils;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;

/** A pie chart that displays performance information */
public class PerfPieChart extends JPanel	{
	private DefaultPieDataset dataset;
	private JFreeChart chart;
	
	public PerfPieChart(String title) {
		setLayout(new BorderLayout());
		if(title != null) {
			Component titleComp = ClientUtils.getTitlePanel(title);
			add(titleComp, BorderLayout.NORTH);			
		}
	}
	
	/**
	 * Labels and values are paired by index, so values must be at least as long as labels.
	 */
	public void display(String[] labels, double[] values,  int indexToExplode) {
		boolean first = (dataset == null);
		if(first) dataset = new DefaultPieDataset();
		// Clearing first makes a repeat call show only the new slices rather than a merge with the
		// old ones.
		dataset.clear();
		for (int i = 0; i < labels.length; i++) {
			// A repeated label replaces the earlier slice's value instead of adding a second
			// slice.
			dataset.setValue(labels[i], values[i]);
		}
		if(chart == null) chart = ChartFactory.createPieChart(null,dataset,false, true, false);
		PiePlot plot = (PiePlot) chart.getPlot();
		plot.setNoDataMessage(ModuleCore.resources.get("autogen.lisaint.ui.PerfPieChart.str.0"));
		if(first) {
			ChartPanel cp = new ChartPanel(chart);
			add(cp, BorderLayout.CENTER);
		}
	}	
}
