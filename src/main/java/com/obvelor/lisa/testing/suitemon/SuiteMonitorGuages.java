/*
 * Gauge panel that counts the finished tests of a staged suite as suite events arrive: a meter on
 * the left for all finished tests and four thermometers for passed, failed, aborted and not-active
 * tests. Each chart is bound to its own DefaultValueDataset that starts at 0. Events are passed to
 * the Swing event thread, where handleEvent increments the matching dataset and the total, and
 * JFreeChart redraws when a dataset changes. The suite's test count, read once in setup, sets the
 * scale of every gauge.
 */
package com.obvelor.lisa.testing.suitemon;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.testing.StageRegressionRun;
import com.obvelor.lisa.testing.StagedSuite;
import com.obvelor.util.GenericEventSink;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.MeterInterval;
import org.jfree.chart.plot.MeterPlot;
import org.jfree.chart.plot.ThermometerPlot;
import org.jfree.data.Range;
import org.jfree.data.general.DefaultValueDataset;
import org.jfree.data.general.ValueDataset;
import org.jfree.ui.RectangleInsets;

public class SuiteMonitorGuages extends JPanel implements GenericEventSink.Listener {
	private static final long serialVersionUID = 1L;

	private StageRegressionRun srr;

	/**
	 * Total of all four outcomes, so it always equals the sum of the other four counters.
	 */
	private DefaultValueDataset testCounterDS;
	private DefaultValueDataset passedCounterDS;
	private DefaultValueDataset failedCounterDS;
	private DefaultValueDataset notActiveCounterDS;
	private DefaultValueDataset abortedCounterDS;

	public SuiteMonitorGuages(StageRegressionRun srr) {
		this.srr = srr;
		// Registers with the suite's event sink; the datasets that events update are only created
		// later, in setup.
		srr.getStagedSuite().getEventSink().addListener(this);
		setup();
	}

	public void done() {
		// nothing yet
	}

	/**
	 * Events are handed to the event thread so the dataset changes and redraws happen there.
	 */
	public void eventReceipt(Object event) {
		final StagedSuite.SuiteEvent se = (StagedSuite.SuiteEvent) event;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				handleEvent(se);
			}
		});
	}

	/**
	 * Codes other than the four outcome codes are ignored; each outcome adds one to its own
	 * counter and one to the total.
	 */
	private void handleEvent(StagedSuite.SuiteEvent se) {
		// do tests counter: 31 passed, 32 failed, 59 not active, 64 aborted
		if (se.getEvent() == 31) {
			addOneTo(passedCounterDS);
			addOneTo(testCounterDS);
		} else if (se.getEvent() == 32) {
			addOneTo(failedCounterDS);
			addOneTo(testCounterDS);
		} else if (se.getEvent() == 59) {
			addOneTo(notActiveCounterDS);
			addOneTo(testCounterDS);
		} else if (se.getEvent() == 64) {
			addOneTo(abortedCounterDS);
			addOneTo(testCounterDS);
		}
	}

	/**
	 * Reads the current value and stores a new Integer one higher, so a dataset showing 4 becomes
	 * 5; setValue notifies the chart so the gauge redraws.
	 */
	private void addOneTo(DefaultValueDataset ds) {
		Number n = ds.getValue();
		Number newN = new Integer(n.intValue() + 1);
		ds.setValue(newN);
	}

	private void setup() {
		// The same test count bounds every gauge, since no counter should go past the number of
		// tests in the suite.
		int max = srr.getStagedSuite().getTestCount();

		Component total = makeWholeTestCountChart(max);
		Component passed = makePassedChart(max);
		Component failed = makeFailedChart(max);
		Component notRun = makeNotRunChart(max);
		Component aborted = makeAbortedChart(max);

		setLayout(new BorderLayout());

		add(total, BorderLayout.WEST);

		// GridLayout with a fixed row count places all four thermometers side by side in that
		// single row.
		JPanel finishedGroup = new JPanel(new GridLayout(1, 3));
		finishedGroup.add(passed);
		finishedGroup.add(failed);
		finishedGroup.add(aborted);
		finishedGroup.add(notRun);

		add(finishedGroup, BorderLayout.CENTER);

	}

	private Component makeWholeTestCountChart(int max) {
		testCounterDS = new DefaultValueDataset(0);

		MeterPlot testCounterPlot = new MeterPlot(testCounterDS);
		testCounterPlot.setInsets(new RectangleInsets(5, 5, 5, 5));
		testCounterPlot.setUnits(ModuleLegacy.resources.get("suitemonitor.gauge.meter.units"));

		testCounterPlot.setBackgroundPaint(ClientUtils.getSystemWindowBgColor());

		// The range runs from 0 to the test count, and one interval covering the same range is
		// drawn behind the needle.
		Range r = new Range(0, max);
		testCounterPlot.setRange(r);

		testCounterPlot.addInterval(new MeterInterval(ModuleLegacy.resources.get("suitemonitor.gauge.meter.units"), r));

		testCounterPlot.setTickLabelsVisible(true);
		testCounterPlot.setTickLabelPaint(ClientUtils.getSystemWindowBgColor());
		// About twenty ticks across the dial, with at least 1: 100 tests gives ticks every 5, and
		// 10 tests gives 0.5, raised to 1.
		testCounterPlot.setTickSize(Math.max(max / 20.0, 1));

		JFreeChart testCountMeter = new JFreeChart(ModuleLegacy.resources.get("suitemonitor.gauge.title"), testCounterPlot);

		testCountMeter.removeLegend();

		// Arguments are preferred size 350 by 300, minimum drawing size 300 by 200, maximum 1024
		// by 768, buffered drawing on, and the properties, save, print, zoom and tooltip options
		// off.
		ChartPanel testCountMeterPanel = new ChartPanel(testCountMeter, 350, 300, 300, 200, 1024, 768, true, false, false,
				false, false, false);

		return testCountMeterPanel;
	}

	private Component makePassedChart(int max) {
		passedCounterDS = new DefaultValueDataset(0);
		JFreeChart chart = createThermometerChart(ModuleLegacy.resources.get("suitemonitor.gauge.therm.pass"), passedCounterDS,
				Color.green, max);

		ChartPanel cp = new ChartPanel(chart);
		cp.setOpaque(false);
		return cp;
	}

	private Component makeFailedChart(int max) {
		failedCounterDS = new DefaultValueDataset(0);
		JFreeChart chart = createThermometerChart(ModuleLegacy.resources.get("suitemonitor.gauge.therm.fail"), failedCounterDS,
				Color.red, max);

		ChartPanel cp = new ChartPanel(chart);
		cp.setOpaque(false);
		return cp;
	}

	private Component makeAbortedChart(int max) {
		abortedCounterDS = new DefaultValueDataset(0);
		JFreeChart chart = createThermometerChart(ModuleLegacy.resources.get("suitemonitor.gauge.therm.aborted"),
				abortedCounterDS, Color.orange, max);

		ChartPanel cp = new ChartPanel(chart);
		cp.setOpaque(false);
		return cp;
	}

	private Component makeNotRunChart(int max) {
		notActiveCounterDS = new DefaultValueDataset(0);
		JFreeChart chart = createThermometerChart(ModuleLegacy.resources.get("suitemonitor.gauge.therm.notActive"),
				notActiveCounterDS, Color.gray, max);

		ChartPanel cp = new ChartPanel(chart);
		cp.setOpaque(false);
		return cp;
	}

	/**
	 * Shared by all four thermometers; only the title, dataset, fill colour and scale change
	 * between them.
	 */
	private JFreeChart createThermometerChart(String title, ValueDataset speedometerDataset, Color c, int max) {
		ThermometerPlot thermometerPlot = new ThermometerPlot(speedometerDataset);

		// Upper bound is the test count minus one, with at least 1: 10 tests gives 0 to 9, and an
		// empty suite gives 0 to 1 instead of a zero-width range.
		thermometerPlot.setRange(0.0, Math.max(1, max - 1));

		thermometerPlot.setInsets(new RectangleInsets(5, 5, 5, 5));
		thermometerPlot.setThermometerStroke(new BasicStroke(2.0f));

		thermometerPlot.setThermometerPaint(Color.black);
		thermometerPlot.setOutlinePaint(null);
		thermometerPlot.setAxisLocation(ThermometerPlot.LEFT);
		thermometerPlot.setBackgroundPaint(ClientUtils.getSystemWindowBgColor());

		thermometerPlot.setUnits(ThermometerPlot.UNITS_NONE);
		// With subrange paint on, the mercury is drawn in the subrange colour, and subrange 0 is
		// given the outcome colour passed in.
		thermometerPlot.setUseSubrangePaint(true);

		thermometerPlot.setSubrangePaint(0, c);

		JFreeChart noneThermometer = new JFreeChart(title, thermometerPlot);

		return (noneThermometer);
	}
}
