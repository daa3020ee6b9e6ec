/*
 * Shows a dial gauge of steps per second for a MetricsInfoCache. At construction and on every list
 * change it picks the cache metric whose name contains the steps-per-second label. refresh reads
 * that metric's last value into the dial. The dial has a needle for the current rate and a shorter
 * pin for the highest rate seen, both on one scale that starts at 0 to 100 and grows in steps of
 * 100. The panel has no layout manager, so doLayout places the chart by hand.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Point;
import java.text.NumberFormat;

import javax.swing.JPanel;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.dial.DialBackground;
import org.jfree.chart.plot.dial.DialCap;
import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.StandardDialFrame;
import org.jfree.chart.plot.dial.StandardDialScale;
import org.jfree.data.general.DefaultValueDataset;

/**
 * STEPs Per Second Panel.   Shows a Dial to display the current and peak number
 * of Steps per second.
 */

public class StepsPerSecondPanel extends JPanel 
								 implements MICListChangeListener
								 {
	
	DefaultValueDataset currentStepsPerSecond;
	DefaultValueDataset peakStepsPerSecond;
	MetricsInfoCache mic;
	MetricStatusInfo msi;
	protected StandardDialScale scale;
	/**
	 * Used both as the chart title and as the substring that selects the metric.
	 */
	private static final String TAG = ModuleLegacy.resources.get("stats.trimc.stepsPerSecond", new String[0]);
	protected ChartPanel chartpanel;
	
    public StepsPerSecondPanel(MetricsInfoCache mic) {

    	setLayout(null);
    	
    	this.mic = mic;
    	mic.addListChangeListener(this);
    	// Runs before the chart is built, so a cache without the metric fails construction with
    	// IllegalArgumentException.
    	findTheRightMetric();
    	
    	currentStepsPerSecond = new DefaultValueDataset(
    			0d);
    	
    	peakStepsPerSecond = new DefaultValueDataset(
    			0d);
    	
        DialPlot dialplot = new DialPlot();
        dialplot.setView(0.0D, 0.0D, 1.0D, 1.0D);
        dialplot.setDataset(0, currentStepsPerSecond);
        dialplot.setDataset(1, peakStepsPerSecond);
        StandardDialFrame standarddialframe = new StandardDialFrame();
        standarddialframe.setBackgroundPaint(Color.lightGray);
        standarddialframe.setForegroundPaint(Color.darkGray);
        dialplot.setDialFrame(standarddialframe);
        GradientPaint gradientpaint = new GradientPaint(new Point(), new Color(255, 255, 255), new Point(), new Color(170, 170, 220));
        DialBackground dialbackground = new DialBackground(gradientpaint);
        dialplot.setBackground(dialbackground);
        // Spans 0 to 100, starting at -120 degrees and sweeping -300 degrees, with a major tick
        // every 10 and 4 minor ticks between.
        scale = new StandardDialScale(0D, 100D, -120D, -300D, 10D, 4);
        scale.setTickRadius(0.88D);
        scale.setTickLabelOffset(0.14999999999999999D);
        scale.setTickLabelFont(new Font(ModuleLegacy.resources.get("autogen.stats.StepsPerSecondPanel.str.0", new String[0]), Font.PLAIN, 14));
        scale.setTickLabelFormatter(NumberFormat.getIntegerInstance());
        dialplot.addScale(0, scale);
        // Dataset 0 uses scale 0 by default. This maps the peak dataset onto the same scale, so
        // both pointers share one range.
        dialplot.mapDatasetToScale(1, 0);
        DialPointer.Pointer currentStepsPerSecondPointer = new DialPointer.Pointer(0);
        dialplot.addPointer(currentStepsPerSecondPointer);
        // The pin follows dataset 1, the peak, and is drawn at a shorter radius than the
        // current-value needle.
        DialPointer.Pin peakStepsPin = new DialPointer.Pin( 1);
        peakStepsPin.setRadius(0.55);
        dialplot.addPointer(peakStepsPin);
        DialCap dialcap = new DialCap();
        dialcap.setRadius(0.10000000000000001D);
        dialplot.setCap(dialcap);
        JFreeChart jfreechart = new JFreeChart(dialplot);
        
        jfreechart.setTitle (TAG);
        
        chartpanel = new ChartPanel (jfreechart);
        add(chartpanel);
        
        
    }
    
    private void findTheRightMetric() {
    	
    	for(MetricStatusInfo msi : mic.getMSIList()) {
    		if (msi.getName().contains ( TAG ) ) {
    			this.msi = msi;
    			break;
    		}
    	}
    	
    	// The check reads the field, not the loop variable. Once a metric has been found, a later
    	// list without a match keeps the previous metric and throws nothing.
    	if (null == msi)
			throw new IllegalArgumentException( ModuleLegacy.resources.get("autogen.stats.StepsPerSecondPanel.str.1", new String[0]));
  
    }
    
    @Override
    public void doLayout() {
    	
    	// Keeps the chart square and centred: a 400 by 300 panel gives a 300 square at x 50, y 0.
    	int span = Math.min ( getWidth(), getHeight() );
    	
    	int x = (getWidth() - span) / 2;
    	int y = (getHeight() - span) / 2;
    	
    	chartpanel.setBounds(x,y,span,span);
    	
    	
    }
    
    public void setStepsPerSecond ( double stepsPerSecond ) {
    	
    	// The peak only rises; nothing here resets it.
    	if (stepsPerSecond > peakStepsPerSecond.getValue().doubleValue()) {
    		peakStepsPerSecond.setValue( stepsPerSecond );
    	}
    	
    	currentStepsPerSecond.setValue ( stepsPerSecond );
    	
    	// need to change the bounding box?
    	if (scale.getUpperBound() < stepsPerSecond) {
    		
    		// let's increase up past the next full 100
    		int newUpperBound = ( (int) stepsPerSecond + 1 );
    		
    		// Rounds up to the next multiple of 100 above the value: 250.4 becomes 251, then 300,
    		// with major ticks every 30. A value of 100.5 gives 200. The scale never shrinks.
    		while (newUpperBound % 100 != 0) {
    			newUpperBound++;
    		}
    		
    		scale.setUpperBound( newUpperBound );
    		scale.setMajorTickIncrement(newUpperBound / 10.0);
    		
    	}
    	
    	
    }
    
    public void refresh() {
    	
    	try {
    		// Any exception, including a null msi or a value that does not parse as a double, is
    		// swallowed and the dial keeps its last reading. A null value is skipped.
    		Object o = msi.getLastValue();
    		if (o != null) {
    			setStepsPerSecond( Double.parseDouble(o.toString()) );
    		}
    		
    	} catch(Exception e) {}
    	
    }

	public void listChanged(MetricsInfoCache mic) {
		// Re-selects the metric from the new list. This throws IllegalArgumentException only if no
		// metric was ever found.
		this.mic = mic;
		findTheRightMetric();
	}
	

}
