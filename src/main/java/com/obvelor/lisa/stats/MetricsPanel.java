/*
 * Builds the live metrics view for one coordinator around a single MetricsInfoCache shared by its
 * graphs, sample-rate slider, status table, summary graphs and optional steps-per-second panel.
 * Edits in the table and moves of the sliders arrive through the MSITableModelCallback methods,
 * which regenerate the affected charts on the Swing thread. A Pulse callback refreshes the views
 * while the run status is 2. At status 3 it records the elapsed time once, then stops monitoring
 * as soon as the metric data reports collection complete. The panel can also add collectors of a
 * chosen type and save history or intervals to a file.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.DividerSetter;
import com.obvelor.util.swing.ITKODialog;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This panel is a hook for the microchart editor Put it anywhere to serve as a
 * control point for everysample rate {@link MetricChart graph} and status of
 * collection
 */
public class MetricsPanel extends JPanel implements MSITableModelCallback, PulseCallback {

	static private Log cat = LogFactory.getLog("com.obvelor.lisa.stats.MetricsPanel");
	/**
	 * Owning frame, returned by getFrame.
	 */
	private Frame                          f;
	/** Cache of collectorinfo */
	MetricsInfoCache   mic             = null;
	// managers
	private GraphsPanel         graphs;
	private SummaryGraphsPanel         summary;
	private SampleRateSliderPanel srslider;
	/**
	 * Starts at -1 so the first running pulse regenerates the summary for any non-negative
	 * interval count.
	 */
	private int                       lastIntervalsCount      = -1;
	private MetricStatusInfoPanel       metrics;

	/**
	 * Read once from a system property, false when absent or unparseable.
	 */
	private static final boolean SHOW_SSSP =
		StrUtil.safeBooleanValue(System.getProperty("lisa.cam.uglySSS"), false);

	/**
	 * Stays null unless SHOW_SSSP is set and the panel could be built.
	 */
	private StepsPerSecondPanel stepsPerSecondPanel = null;

	private static final String tit = ModuleLegacy.resources.get("stats.mpan.title");

	/**
	 * While true, pulse returns at once; stopMonitoring sets it and does not clear it.
	 */
	private boolean pause = false;

	/**
	 * Captured once, from the coordinator's start time, on the first running pulse that finds a
	 * positive value.
	 */
	private Date startTime;

	/**
	 * Ensures the final elapsed time is written only once after the run ends.
	 */
	private boolean endShown = false;

	/**
	 * The cache is created before setup because every child panel is built on it. Any failure is
	 * logged, which can leave the panel partly built.
	 */
	public MetricsPanel(Frame f, Coordinator c) {
		try {
			this.f = f;
			mic = new MetricsInfoCache(c);
			setup();
			// Registered last, so pulses only reach fully built components.
			Pulse.addSwingObject(this, 5);
		} catch (Exception ex) {
			cat.error(ModuleLegacy.resources.get("stats.mpan.ex"), ex);
		}
	}
	public Frame getFrame(){
		return f;
	}

	public boolean isPaused() {
		return pause;
	}

	public void pauseCollection(){
		pause=true;
	}
	public void reStartCollection(){
		pause=false;
	}
	/**
	 * Layout: graphs on the left; on the right, the status table (or table plus tachometer) above
	 * the summary graphs.
	 */
	private void setup() {
		setLayout(new BorderLayout());
		graphs = new GraphsPanel(mic);
		srslider = new SampleRateSliderPanel(mic);
		graphs.addSlider(srslider);

		try {
			metrics = new MetricStatusInfoPanel(this, mic);
		} catch (Exception ex) {
			cat.error(ModuleLegacy.resources.get("stats.mpan.badget"), ex);
		}
		// Routes table edits back to the callback methods below.
		metrics.getTableModel().setMSITableModelCallback(this);
		summary = new SummaryGraphsPanel(mic);

		JSplitPane metricsAndTacho = null;
		if (SHOW_SSSP) {
			try {
				stepsPerSecondPanel = new StepsPerSecondPanel(mic);
				metricsAndTacho = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, metrics, stepsPerSecondPanel);
				metricsAndTacho.addComponentListener(new DividerSetter(0.75));
			} catch (IllegalArgumentException iae) {
				//none available
			}

		}

		JSplitPane right = new JSplitPane(JSplitPane.VERTICAL_SPLIT, (metricsAndTacho != null) ? metricsAndTacho : metrics, summary);
		right.setDividerLocation(280);

		JSplitPane jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, graphs, right);
		jsp.setDividerLocation(500);

		add(jsp, BorderLayout.CENTER);
	}

	public GraphsPanel getGraphsPanel() {
		return graphs;
	}

	/** State in metrics grid has changed -- active flag */
	@Override
	public void enableChanged(MetricStatusInfo msi, boolean old, boolean newVal) {
		// Enable, graph, name and row-delete changes redraw only the current graphs; a
		// summary-flag change redraws only the summary.
		doRegens(true, false);
	}

	/** State in metrics grid has changed -- graph flag */
	@Override
	public void graphChanged(MetricStatusInfo msi) {
		doRegens(true, false);
	}

	/** State in metrics grid has changed -- show in summary flag */
	@Override
	public void summaryChanged(MetricStatusInfo msi, boolean old, boolean newVal) {
		doRegens(false, true);
	}

	/** State in metrics grid has changed -- scale */
	@Override
	public void scaleChanged(MetricStatusInfo msi, double old, double newVal) {
		// Pushes the new scale to the controller by short name, then clears the cached scale so
		// the charts recompute it. On failure it only logs at info level, and nothing is redrawn.
		try {
			mic.getController().modifyScaleLive(msi.getMetricCollector().getShortName(), newVal);
			msi.clearCurrentScale();// the data has a scale and we want it to be recalculated
			doRegens(true, false);
		} catch (Exception ex) {
			cat.info("Unable to update the scale of that metric live.");
		}
	}

	@Override
	public void nameChanged(MetricStatusInfo msi, String old, String newVal) {
		doRegens(true, false);
	}

	@Override
	public void rowAdded(MetricStatusInfo msi) {
	} // A metric status info row got added

	@Override
	public void rowDeleted(MetricStatusInfo msi) {
		doRegens(true, false);
	}

	/** A slider changed the sample rate */
	@Override
	public void sampleRateChanged(int old, int newVal) {
		// The cache is refreshed first, so the redrawn charts see the data for the new rate.
		mic.refresh();
		doRegens(true, true);
	}

	/** A slider changed the interval count */
	@Override
	public void intervalCountChanged(int old, int newVal) {
		mic.refresh();
		doRegens(true, true);
	}

	/** Handle regenerating charts */
	private void doRegens(boolean current, boolean summ) {
		// Queued on the Swing event thread, so callbacks from any thread redraw safely.
		SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (current) {
						graphs.regenCharts();
					}
					if (summ) {
						summary.regenCharts();
					}
				}
			});
	}

	/*
	 * Let the user pick a metric type and add its new collectors
	 */
	private void addMetric() {
		// Each new collector whose short name matches an existing row's name is skipped with an
		// info dialog; the rest are added through the controller.
		String[] metricTypes = MetricsEditorSupport.getIntegratorNames();

		String s = (String)JOptionPane.showInputDialog(this,
				ModuleLegacy.resources.get("stats.mpan.picktype"), tit,
				JOptionPane.QUESTION_MESSAGE, null, metricTypes, "");

		if ((s == null) || (s.length() == 0)) {
			return;
		}

		try {
			Map metricIntegrators = MetricsEditorSupport.getIntegratorList();
			MetricIntegration mi = (MetricIntegration) metricIntegrators.get(s);
			MetricCollector[] mcs = mi.addNewCollectors(this);
			if (mcs == null || mcs.length == 0) {
				return;
			}

			for (int i = 0; i < mcs.length; i++) {
				MetricCollector mc = mcs[i];
				if (!isEventExist(mc.getShortName())) {
					MetricStatusInfo msi = mic.getController().addCollector(mc);
					if (cat.isDebugEnabled()) {
						cat.debug("Added " + msi.toString());
					}
				} else {
					LisaGuiPanel.infoMsg(this, ModuleLegacy.resources.get("autogen.stats.MetricsPanel.str.0"), ModuleLegacy.resources.get("autogen.stats.MetricsPanel.str.1", new String[] { mc.getShortName() }));
				}
			}
			// The cache must refresh before the table, because the table reads the merged list
			// from it.
			mic.refresh();//force a refresh
			metrics.getTableModel().refresh();
			graphs.regenCharts();
			summary.regenCharts();
		} catch (Exception ex) {
			cat.error(ModuleLegacy.resources.get("stats.mpan.badadd"), ex);
		}
	}

	/*
	 * Check whether a metric with the given name is already listed
	 */
	public boolean isEventExist(String Eventname) {
		// Linear, case-sensitive name match over the cache's current list.
		List addedEvents = mic.getMSIList();
		for (int i = 0; i < addedEvents.size(); i++) {
			MetricStatusInfo mci = (MetricStatusInfo)addedEvents.get(i);
			if (mci.getName().equals(Eventname)) {
				return true;
			}
		}
		return false;
	}

	/** Save the current history out to a file of user's choosing */
	public void saveMetrics(boolean asXML) {
		// A null file means the dialog was cancelled. The writer is set to null after a normal
		// close, so the catch block closes it only when writing failed.
		StreamHelp.FileWriter fw = null;
		try {
			cat.debug("Save metrics");
			File f = ITKODialog.getAFile(ModuleLegacy.resources.get("stats.mpan.savetitle"), true, this, asXML);

			if (f == null) {
				return;
			}

			fw = new StreamHelp.FileWriter(f, false, null);
			mic.getMetricData().saveMetrics(asXML, fw.getPW(), mic.getMSIList(), mic.getCoordinator().getRunName());
			fw.close();
			fw =null;

			cat.info(ModuleLegacy.resources.get("stats.mpan.wrote")+" "+f.getAbsolutePath());
		} catch (Exception ex) {
			if(fw!=null){
				try{
					fw.close();
				}catch(Exception ex2){
					//ignore
				}
			}
			cat.error(ModuleLegacy.resources.get("stats.mpan.badwrite"), ex);
		}
	}

	/** Save the current intervals out to a file of user's choosing */
	public void saveIntervals(boolean asXML) {

		// Mirrors saveMetrics but writes the interval data.
		StreamHelp.FileWriter fw = null;
		try {
			cat.debug("Save intervals");
			File f = ITKODialog.getAFile(ModuleLegacy.resources.get("stats.mpan.saveinttitle"), true, this, asXML);

			if (f == null) {
				return;
			}

			fw = new StreamHelp.FileWriter(f, false, null);
			mic.getMetricData().saveIntervals(asXML, fw.getPW(),
					mic.getMSIList(), mic.getCoordinator().getRunName());
			fw.close();
			fw =null;

			cat.info(ModuleLegacy.resources.get("stats.mpan.wroteint")+" "+f.getAbsolutePath());
		} catch (Exception ex) {
			if(fw!=null){
				try{
					fw.close();
				}catch(Exception ex2){
					//ignore
				}
			}
			cat.error(ModuleLegacy.resources.get("stats.mpan.badwrit"), ex);
		}

	}

	/** Stop monitoring metrics */
	public void stopMonitoring() {
		if (cat.isDebugEnabled()) {
			cat.debug("Stopping metric controller, test ended");
		}

		// Setting pause first makes any pulse already queued return early; both this panel and the
		// cache leave Pulse, and the graphs are hidden.
		pause = true;
		Pulse.removeObject(this);
		mic.stopMonitoring();
		graphs.setVisible(false);
	}

	private long getCoordinatorTestStartTime() {
		// Returns 0 when there is no cache or coordinator or the remote call fails, and callers
		// treat a value of 0 or less as unknown.
		long ms = 0;
		if (mic != null) {
			Coordinator c = mic.getCoordinator();
			if (c != null) {
				TestRunInfo tri = null;
				try {
					tri = c.getTestStats();
					ms = tri.getStartTime();
				} catch (RemoteException re) {
				}
			}
		}

		return ms;
	}

	/** Handle a pulse */
	public void pulse() {

		try {
			if (pause) {
				return;
			}

			int status = mic.getRunStatus();
			summary.setRunStatus(status);

			// Status 2 is the running state; the start time is fetched until one positive value is
			// found.
			if (status == 2 && startTime == null) {
				long millis = getCoordinatorTestStartTime();
				if (millis > 0) {
					startTime = new Date(millis);
				}
			}
			
			if (status != 2) {
				if ((status == 3)) {
					if (!endShown) {
						endShown = true;
						long millis = getCoordinatorTestStartTime();
						// With no known start time, the current time is used, so the shown elapsed
						// time is about zero.
						if (millis <= 0) {
							millis = System.currentTimeMillis();
						}
						metrics.updateElapsedTime(status, (startTime == null) ? new Date(millis) : startTime);
					}
					// The controller closes the run's last, partial interval a few seconds after the
					// end; the summary is drawn from it before monitoring stops.
					MetricData data = mic.getMetricData();
					// Missing data also ends monitoring, so the pulse does not keep polling.
					if (data == null || data.isCollectionComplete()) {
						summary.regenCharts();
						stopMonitoring();
					}
				}
				return;
			}

			// disable the sliders while running
			srslider.disableUse();
			summary.getSummaryIntervalSliderPanel().disableUse();
			metrics.getTableModel().refreshValues();
			 if (stepsPerSecondPanel != null) {
              stepsPerSecondPanel.refresh();
          }
			graphs.refreshCharts();

			if ((startTime != null) && (status == 2)) {
				metrics.updateElapsedTime(status, startTime);
			}

			// if the interval has changed, we need to regenerate the summary
			// chart
			final int thisIntervals = mic.getMetricData().getIntervalCount();

			// For example, a count that moves from 4 to 5 triggers one summary redraw, while an
			// unchanged 5 does not.
			if (thisIntervals != lastIntervalsCount) {
				summary.regenCharts();
			}

			lastIntervalsCount = thisIntervals;

		} catch (NoSuchObjectException ignored) {
		}catch (RemoteException rmie) {
			try { stopMonitoring(); } catch (Exception ex) { cat.error(ModuleLegacy.resources.get("stats.mpan.cantstop"), ex);  }
			LisaGuiPanel.errorMsg(this, tit, ModuleLegacy.resources.get("stats.mpan.lostconnectionMsg"), rmie);
		} catch (Throwable tw) {
			// Any other throwable is logged here, so it never propagates out of the pulse
			// callback.
			cat.error(ModuleLegacy.resources.get("stats.mpan.pulseprob"), tw);
		}
	}

}
