/*
 * Runs a staged suite on a background thread and shows its progress: a header with the suite
 * document and the current test, and a monitor panel chosen by whether the suite is a baseline.
 * The constructor builds the layout and the monitor, then go() starts runNative on a new thread.
 * Suite events reach both the monitor and this panel through the event sink. This panel handles
 * them on the Swing thread, tracking the running flag and calling the monitor's done() when the
 * suite finishes, while test events are forwarded to the monitor.
 */
package com.obvelor.lisa.testing.suitemon;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.testing.RegressionRunner;
import com.obvelor.lisa.testing.StageRegressionRun;
import com.obvelor.lisa.testing.StagedSuite;
import com.obvelor.util.GenericEventSink;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.GridPanel;

import java.awt.BorderLayout;
import java.io.File;
import java.rmi.RemoteException;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements a progress panel for suite running. Shows results once suite
 * complete.
 */
public class SuiteRunPanel extends JPanel implements GenericEventSink.Listener {

	private static final long serialVersionUID = 1L;

	private static Log cat = LogFactory.getLog("com.obvelor.lisa.testing.suitemon.SuiteRunPanel");

	private JLabel suiteDocLabel = new JLabel(" ");
	private JLabel currentTestLabel = new JLabel(" ");

	/** The suite */
	private StageRegressionRun srr;
	private StagedSuite stagedSuite;
	private ISuiteMonitor mon;
	/**
	 * Set by a staged-test event and cleared when the suite finishes; only handleEvent writes it.
	 */
	private boolean running;

	private Thread thread;
	private Runnable execSuite;

	/**
	 * @param srr
	 * @param stagedSuite
	 * @param suiteDoc
	 */
	public SuiteRunPanel(StageRegressionRun srr, StagedSuite stagedSuite, String suiteDoc) {
		this.srr = srr;
		this.stagedSuite = stagedSuite;
		// setup creates the monitor and adds it to the sink, so it is registered before this panel
		// adds itself.
		setup();
		suiteDocLabel.setText(suiteDoc);
		stagedSuite.getEventSink().addListener(this);

	}

	/**
	 * Start the run.
	 */
	public void go() {
		// The suite runs on its own thread, and progress comes back through the event sink.
		thread = new Thread(execSuite);
		thread.start();
	}

	/**
	 * @return whether or not the test run is still running
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * @see com.obvelor.util.GenericEventSink.Listener#eventReceipt(Object)
	 */
	@Override
	public void eventReceipt(Object event) {

		// Every event on the sink is cast to SuiteEvent, so another type would throw
		// ClassCastException before anything is queued.
		final StagedSuite.SuiteEvent se = (StagedSuite.SuiteEvent) event;

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				handleEvent(se);
			} // end run
		});
	}

	/**
	 * Called on the event dispatch thread to handle the suite events.
	 */
	public void handleEvent(StagedSuite.SuiteEvent se) {
		switch (se.getEvent()) {
		case TestEvent.EVENT_SUITE_TESTSTAGED: // test staged
			cat.debug("Event - Suite Test Staged...");
			running = true;
			RegressionRunner rr = (RegressionRunner) se.getSource();
			// For the concurrent run type the label is cleared instead of naming a single test.
			if(stagedSuite.getRunType().equals("concurrent")) {
				currentTestLabel.setText("");
			} else {
				currentTestLabel.setText(getShortTestCaseName(rr.getTestCase()));  
			}
			break;
		case TestEvent.EVENT_SUITE_FINISHED: // suite finished
			cat.debug("Event - Suite Finished...");
			// The finished text doubles as a marker: if the label already shows it, or no test was
			// staged, mon.done() is not called again, so repeated finish events are ignored.
			if (isRunning()
					&& !currentTestLabel.getText().equals(ModuleCore.resources.get("autogen.testing.suitemon.SuiteRunPanel.str.0"))) {
				currentTestLabel.setText(ModuleCore.resources.get("autogen.testing.suitemon.SuiteRunPanel.str.0"));
				running = false;
				mon.done();
			}
			break;
		}
	}

	// removes redundant system specific path specifics if present from current
	// running test case
	private String getShortTestCaseName(String testCase) {
		// Keeps only the last directory and the file name; for example, /a/b/suite/t1.tst becomes
		// suite/t1.tst where the separator is /.
		if (testCase == null)
			return testCase;
		File file = new File(testCase);
		String shortTestName = FilenameUtils.getName(testCase);
		String parentDirectory = FilenameUtils.getName(file.getParent());
		return parentDirectory + File.separator + shortTestName;

	}

	private void setup() {
		setLayout(new BorderLayout());

		// stuff along the top
		add(createSuiteDocPanel(), BorderLayout.NORTH);

		// Baseline suites get a BaselineMonitor and all others get a SuiteLiveMonitor; either one
		// supplies the panel placed in the centre.
		if (stagedSuite.getSuiteInfo().isBaseline()) {
			mon = new BaselineMonitor(srr);
		} else {
			mon = new SuiteLiveMonitor(srr);
		}

		// main area
		add(mon.getPanel(), BorderLayout.CENTER);

		execSuite = new Runnable() {
			@Override
			public void run() {
				stagedSuite.runNative();
			}
		};

		// connect staged suite to monitor --> wire in event sink
		stagedSuite.getEventSink().addListener(mon);
		// add test event listener
		try {
			// Test events go straight to the monitor; a RemoteException here is printed and setup
			// carries on.
			stagedSuite.addTestEventListener(new TestEventListener() {
				@Override
				public void testEvent(TestEvent e) throws Exception {
					mon.testEvent(e);
				}
			}, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private JPanel createSuiteDocPanel() {
		GridPanel gp = new GridPanel();

		gp.add(ModuleLegacy.resources.get("testing.stagerr.locL"), suiteDocLabel);

		// The caption of the current-test row depends on the run type, matching how handleEvent
		// fills the label.
		if(srr.getStagedSuite().getRunType().equals("concurrent"))
			gp.add(ModuleLegacy.resources.get("testing.stagerr.parallel"), currentTestLabel);
		else
			gp.add(ModuleLegacy.resources.get("testing.stagerr.ctL"), currentTestLabel);


		JPanel out = gp.getPanel();
		out.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("testing.stagerr.suitedocT")));
		return out;
	}

}
