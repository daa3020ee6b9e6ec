/*
 * Swing panel for watching a staged regression suite run: a vertical split with gauges above and
 * tabs below holding an event table and a results panel, plus a button bar at the bottom. Suite
 * start and stop events set the running flag and refresh the Go and Close buttons on the event
 * thread. The stop, kill and view buttons act on the test selected in the results panel, found
 * through getCurrentTest. Go, Close and the suite view button act on the StageRegressionRun given
 * to the constructor, and done() passes completion to the three child panels before scheduling a
 * follow-up callback.
 */
package com.obvelor.lisa.testing.suitemon;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGradientPanel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.testing.RegressionRunner;
import com.obvelor.lisa.testing.StageRegressionRun;
import com.obvelor.lisa.testing.StagedSuite;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class SuiteLiveMonitor extends JPanel implements ISuiteMonitor {
	private static final long serialVersionUID = 1L;

	/**
	 * Run being monitored; it supplies the suite for the child panels and takes the Go and Close
	 * actions.
	 */
	private StageRegressionRun srr;

	private SuiteMonitorGuages sg;
	private SuiteEventTablePanel et;
	private SuiteResultsPanel results;

	private Icon redStop;
	private Icon xStop;

	private JTabbedPane tabs;
	private JButton go;
	private JButton close;

	/**
	 * Set in eventReceipt, which may be called off the event thread, and read by updateButtons on
	 * the event thread.
	 */
	private boolean running;

	/**
	 * Refers to this panel so the error dialog in stop's deferred Runnable has it as parent,
	 * because inside that Runnable this means the Runnable.
	 */
	private SuiteLiveMonitor me;

	/**
	 * The results panel is built before setup because setup places it in the tab pane.
	 */
	public SuiteLiveMonitor(StageRegressionRun srr) {
		this.srr = srr;
		redStop = ModuleLegacy.resources.getIcon("icon.red-stop");
		xStop = ModuleLegacy.resources.getIcon("icon.stop-x");

		results = new SuiteResultsPanel(srr);

		me = this;

		setup();
	}

	/**
	 * Only the start and stop codes change state and refresh the buttons; every other code returns
	 * without touching the GUI.
	 */
	public void eventReceipt(Object event) {
		StagedSuite.SuiteEvent se = (StagedSuite.SuiteEvent) event;
		// 29: suite run started, 33: suite run stopped
		if (se.getEvent() == 29) {
			running = true;
		} else {
			if (se.getEvent() == 33) {
				running = false;
			} else {
				return;
			}
		}

		// Button changes are posted to the Swing event thread because this listener may be called
		// from another thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateButtons();
			}
		});
	}

	/**
	 * Go is enabled only while nothing is running, and Close stays enabled, only switching tooltip
	 * and icon between stop and close; its action calls hitCancel either way.
	 */
	public void updateButtons() {
		go.setEnabled(!running);
		close.setEnabled(true);

		if (running) {
			close.setToolTipText(ModuleLegacy.resources.get("testing.stagerr.stop"));
			close.setIcon(redStop);
		} else {
			close.setToolTipText(ModuleLegacy.resources.get("testing.stagerr.close"));
			close.setIcon(xStop);
		}
	}

	/**
	 * Deferred so it can be called from any thread, for example after an info dialog in
	 * getCurrentTest.
	 */
	public void gotoResultsPanel() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				tabs.setSelectedComponent(results);
			}
		});
	}

	private void setup() {
		setLayout(new BorderLayout());
		sg = new SuiteMonitorGuages(srr);
		et = new SuiteEventTablePanel(srr);

		tabs = new JTabbedPane(SwingConstants.BOTTOM);
		tabs.add(ModuleCore.resources.get("autogen.testing.suitemon.SuiteLiveMonitor.str.0"), et);
		tabs.add(ModuleCore.resources.get("autogen.gui.ViewXMLResults.str.5"), results);

		add(tabs, "Center");

		JSplitPane jsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		jsp.add(sg);
		jsp.add(tabs);
		// Gives the gauge area 200 pixels at the top, with the tabs below.
		jsp.setDividerLocation(200);
		add(jsp, "Center");

		JPanel buttons = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));
		buttons.add(new JLabel(ModuleCore.resources.get("autogen.testing.suitemon.SuiteLiveMonitor.str.1")));
		// Stop and kill share the stop method; the flag passed to it decides whether the test is
		// ended with kill set.
		JButton stop = ButtonManager.makeIconButton(ModuleLegacy.resources.get("rtest.stopTest.tt"),
				ModuleLegacy.resources.getIcon("icon.red-stop"), "stop");

		stop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stop(false);
			}
		});
		buttons.add(stop);

		JButton kill = ButtonManager.makeIconButton(ModuleLegacy.resources.get("rtest.killTest.tt"),
				ModuleLegacy.resources.getIcon("icon.circle-slash"), "kill");
		kill.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				stop(true);
			}
		});
		buttons.add(kill);

		JButton view = ButtonManager.makeIconButton(ModuleLegacy.resources.get("rtest.viewTest.tt"),
				ModuleLegacy.resources.getIcon("icon.magnifier"), "view");
		view.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				view();
			}
		});
		buttons.add(view);

		buttons.add(new JLabel(ModuleCore.resources.get("autogen.testing.suitemon.BaselineMonitor.str.13")));

		go = ButtonManager.makeIconButton(ModuleCore.resources.get("autogen.testing.suitemon.SuiteLiveMonitor.str.4"),
				ModuleLegacy.resources.getIcon("icon.play"), "go");
		// Starts the run again through the StageRegressionRun; eventReceipt re-disables this
		// button once the start event arrives.
		go.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				srr.doRun();
			}
		});
		buttons.add(go);

		close = ButtonManager.makeIconButton(ModuleCore.resources.get("autogen.testing.suitemon.SuiteLiveMonitor.str.5"),
				ModuleLegacy.resources.getIcon("icon.stop-x"), "close");
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				srr.hitCancel();
			}
		});
		buttons.add(close);

		JButton viewSuite = ButtonManager.makeIconButton(ModuleLegacy.resources.get("rtest.viewTest.tt"),
				ModuleLegacy.resources.getIcon("icon.magnifier"), "view");
		viewSuite.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				viewSuite();
			}
		});
		buttons.add(viewSuite);

		add(buttons, "South");
	}

	/**
	 * Resolves the selected running test, asks the user to confirm using the stop or kill word and
	 * the run name, then ends the test on the event thread with the kill flag.
	 */
	private void stop(boolean kill) {
		try {
			Coordinator c = getCurrentTest();
			if (c == null) {
				return;
			}

			Object[] fill = { kill ? ModuleLegacy.resources.get("rtest.kill.word") : ModuleLegacy.resources.get("rtest.stop.word"),
					c.getRunName() };
			// A No answer returns before anything is scheduled, leaving the test running.
			if (!LisaGuiPanel.askYesNo(this, StageRegressionRun.title, ModuleLegacy.resources.get("rtest.confirmstop", fill))) {
				return;
			}

			// Failures inside the deferred endTest call happen after this try block has exited, so
			// they are caught and reported here rather than by the outer handlers.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						c.endTest(kill);
					} catch (Exception e) {
						String msg = ModuleLegacy.resources.get("rtest.stoping.errorex") + e.getMessage();
						LisaGuiPanel.errorMsg(me, StageRegressionRun.title, msg, e);
					}
				}
			});
		} catch (ArrayIndexOutOfBoundsException aoe) {
			String msg = ModuleLegacy.resources.get("rtest.testselectnotvalid.error");
			LisaGuiPanel.errorMsg(this, StageRegressionRun.title, msg);
		} catch (Exception e) {
			String msg = ModuleLegacy.resources.get("rtest.stoping.errorex") + e.getMessage();
			LisaGuiPanel.errorMsg(this, StageRegressionRun.title, msg, e);
		}
	}

	/**
	 * Returns the coordinator of the selected test only while it is running; in every other case
	 * it shows an info message and returns null, so callers only need a null check.
	 */
	private Coordinator getCurrentTest() {
		RegressionRunner rr = results.getSelectedTest();
		// With no selection, the results tab is also brought forward so the user can pick a test.
		if (rr == null) {
			LisaGuiPanel.infoMsg(this, StageRegressionRun.title,
					ModuleCore.resources.get("autogen.testing.suitemon.SuiteLiveMonitor.str.6"));
			gotoResultsPanel();
			return null;
		} else {
			// check to see if a test is running
			Coordinator c = rr.getRunningCoordinator();

			if (c == null) {
				String msg;

				// The message differs for a test that has already finished and one that has not
				// started yet.
				if (rr.hasRun()) {
					msg = ModuleCore.resources.get("autogen.testing.suitemon.SuiteLiveMonitor.str.7");
				} else {
					msg = ModuleCore.resources.get("autogen.testing.suitemon.SuiteLiveMonitor.str.8");
				}

				LisaGuiPanel.infoMsg(this, StageRegressionRun.title, msg);
				return null;
			} else {
				return c;
			}
		}
	}

	/**
	 * Opens the selected running test in the main panel; load failures are logged instead of shown
	 * in a dialog.
	 */
	private void view() {
		try {
			Coordinator c = getCurrentTest();
			if (c == null) {
				return;
			}
			LisaFrame.getLisaMainPanel().showCoordinator(c, false);
			LisaFrame.getLisaMainPanel().setTestRegistryLabel();
		} catch (Exception e) {
			StageRegressionRun.log.error(ModuleLegacy.resources.get("gui.runningtests.loadtestprob"), e);
		}
	}

	/**
	 * Opens the whole staged suite in the main panel; a null suite returns quietly.
	 */
	private void viewSuite() {
		try {
			StagedSuite ss = srr.getStagedSuite();
			if (ss == null) {
				return;
			}
			LisaFrame.getLisaMainPanel().showCoordinator(ss, false);
			LisaFrame.getLisaMainPanel().setTestRegistryLabel();
		} catch (Exception e) {
			StageRegressionRun.log.error(ModuleLegacy.resources.get("gui.runningtests.loadtestprob"), e);
		}
	}

	/**
	 * The child panels are finished first, and then a one-time Swing callback is scheduled through
	 * Pulse with a delay of 3.
	 */
	public void done() {
		et.done();
		sg.done();
		results.done();

		Pulse.addOneTimerSwing(3, new PulseCallback() {
			public void pulse() {
				offerAReport();
			}
		});
	}

	private void offerAReport() {
	}

	public JPanel getPanel() {
		return this;
	}

	public void testEvent(TestEvent event) throws Exception {
	}
}
