package com.obvelor.lisa.gui;

import com.obvelor.lisa.coordinator.LoadOptimizer;
import com.obvelor.lisa.coordinator.LoadOptimizerEventListener;
import com.obvelor.lisa.coordinator.TestCoordinator;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.simulator.Simulator;
import com.obvelor.lisa.stats.MetricStatusInfo;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * GUI for LoadOptimizer
 */
public class LoadOptimizerFrame extends LisaGuiPanel implements ActionListener, LoadOptimizerEventListener {
	
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.LoadOptimizerFrame");
	public static final String title = ModuleLegacy.resources.get("lof.title");
	private TestCoordinator c = null;
	private Map<String, Simulator> allSimulators = null;
	private LoadOptimizer lo = null;
	private JLabel statusMsg = new JLabel(ModuleLegacy.resources.get("lof.specandstart.l")); // $NON-NLS-1$
	private JButton startStopButton, updateButton, closeButton;
	private JTextField lower, upper, increment, pulse;
	private JComboBox simDD, metricCB;
	private static final int INIT_MODE = 0;
	private static final int RUNNING_MODE = INIT_MODE + 1;
	int mode = INIT_MODE;
	private boolean paramsValid = false;

	/**
	 * only constructor; add to master as a tab
	 * 
	 * @param c the test coordinator to optimize
	 */
	public LoadOptimizerFrame(TestCoordinator c) {
		super();
		// A RemoteException from getSimulators or the LoadOptimizer constructor leaves the panel
		// without its controls, and lo may stay null.
		try {
			this.c = c;
			// Simulators are read once here; the dropdown and updateParams both use this snapshot,
			// so simulators added later are not offered.
			allSimulators = c.getSimulators();
			// The frame registers itself as the listener, so status text from the optimizer goes
			// to loadOptimizerStatusUpdate.
			lo = new LoadOptimizer(c, this);
			setup();
		} catch (RemoteException noe) {
			String msg = ModuleCore.resources.get("autogen.gui.LoadOptimizerFrame.str.0", ModuleLegacy.resources.get("lof.init.errorex")); // $NON-NLS-1$
			LisaGuiPanel.errorMsg(this, title, msg);
		} catch (Exception ex) {
			String msg = ModuleLegacy.resources.get("lof.init.errorex") + " " + ex; // $NON-NLS-1$ // $NON-NLS-2$
			LisaGuiPanel.errorMsg(this, title, msg, ex);
		}
	}

	/**
	 * Gets the name of this app
	 * 
	 * @return the string
	 */
	public String getAppName() {
		return title;
	}

	/**
	 * only editors can have changed...
	 * 
	 * @return false
	 */
	public boolean hasChanged() {
		return false;
	}

	public String getContextHelpPage() {
		return null;
	}

	public String getHelpString() {
		return ModuleLegacy.resources.get("gui.help.optimizer");
	}

	// setup the initial screen
	private void setup() throws Exception {
		setLayout(new BorderLayout());

		statusMsg.setBorder(Borders.createGroupBox(null)); // $NON-NLS-1$
		add(statusMsg, BorderLayout.NORTH);

		// start the center in typical controller style
		JPanel params = new JPanel(new GridLayout(6, 2));

		params.add(new JLabel(ModuleLegacy.resources.get("lof.metric.l"))); // $NON-NLS-1$
		params.add(metricCB = buildMetricDropdown());

		params.add(new JLabel(ModuleLegacy.resources.get("lof.sim.l"))); // $NON-NLS-1$
		params.add(simDD = buildSimDropdown());

		params.add(new JLabel(ModuleLegacy.resources.get("lof.threshlow.l"))); // $NON-NLS-1$
		lower = new JTextField(ModuleLegacy.resources.get("lof.defthreshlow.val")); // $NON-NLS-1$
		params.add(lower);

		params.add(new JLabel(ModuleLegacy.resources.get("lof.threshhigh.l"))); // $NON-NLS-1$
		upper = new JTextField(ModuleLegacy.resources.get("lof.defthreshhigh.val")); // $NON-NLS-1$
		params.add(upper);

		params.add(new JLabel(ModuleLegacy.resources.get("lof.increment.l"))); // $NON-NLS-1$
		params.add(increment = new JTextField(ModuleLegacy.resources.get("lof.defincrement.val"))); // $NON-NLS-1$

		params.add(new JLabel(ModuleLegacy.resources.get("lof.updatefreq.l"))); // $NON-NLS-1$
		params.add(pulse = new JTextField(ModuleLegacy.resources.get("lof.defupfreq.val"))); // $NON-NLS-1$

		JPanel hold1 = new JPanel(new BorderLayout());
		// Placed NORTH in a holder so the grid keeps its preferred height instead of stretching
		// over the center area.
		hold1.add(params, BorderLayout.NORTH);

		add(hold1, BorderLayout.CENTER);

		// south is the buttons
		JPanel buttonPanel = new LisaGradientPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.setBorder(Borders.createGroupBox(null, 0, 0, 0, 0)); // $NON-NLS-1$

		// start/stop button
		startStopButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("lof.startop.tt"), ModuleLegacy.resources.getIcon("icon.play"), "Start Optimizer", this); // $NON-NLS-1$
		buttonPanel.add(startStopButton);

		// update button
		updateButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("lof.update.tt"), ModuleLegacy.resources.getIcon("icon.up-arrow"), "Update", this); // $NON-NLS-1$ 
		buttonPanel.add(updateButton);

		// close button
		closeButton = ButtonManager.makeIconButton(ModuleLegacy.resources.get("lof.close.tt"), ModuleLegacy.resources.getIcon("icon.stop-x"), "Close", this); // $NON-NLS-1$ 
		buttonPanel.add(closeButton);

		add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * Any failure reading the metric list is logged at info level and yields an empty dropdown,
	 * which updateParams then rejects as a missing metric name.
	 */
	private JComboBox buildMetricDropdown() {
		try {
			List<MetricStatusInfo> l = c.getMetricController().getMSIList();
			String[] names = new String[l.size()];
			for (int i = 0; i < l.size(); i++) {
				MetricStatusInfo mci = l.get(i);
				names[i] = mci.getName();
			}
			return new JComboBox(names);
		} catch (Throwable e) {
			cat.info("Error getting metric list: " + e.getMessage(), e); // $NON-NLS-1$
		}
		return new JComboBox();
	}

	/**
	 * Called when LO has information to show
	 */
	public void loadOptimizerStatusUpdate(String s) {
		statusMsg.setText(s);
	}

	/**
	 * Called to build the Simulation pull down
	 * 
	 * @return the JDropdown
	 * @throws Exception
	 */
	private JComboBox buildSimDropdown() throws Exception {
		// Names come from map values in iteration order; lookup in updateParams goes through the
		// map key, so the shown name works there only if it equals its key.
		Iterator<Simulator> e = allSimulators.values().iterator();
		String[] names = new String[allSimulators.size()];
		for (int i = 0; i < allSimulators.size(); i++) {
			names[i] = (e.next()).getName();
		}
		JComboBox dd = new JComboBox(names);
		// Editable, so a typed name that is not a key gives a null simulator from
		// allSimulators.get.
		dd.setEditable(true);
		return dd;
	}

	/**
	 * Implements the ActionListener interface. Handles the button presses
	 * 
	 * @param e the ActionEvent
	 */
	public void actionPerformed(ActionEvent e) {
		// Start toggles between starting and pausing; the mode field alone decides which, not the
		// optimizer's own state.
		if (e.getSource().equals(startStopButton) && null != startStopButton) {
			switch (mode) {
			case INIT_MODE:
				// start the process
				updateParams();
				if (!paramsValid) {
					break;
				}
				lo.startOptimzer();
				mode = RUNNING_MODE;
				startStopButton.setIcon(ModuleLegacy.resources.getIcon("icon.red-stop")); // $NON-NLS-1$
				startStopButton.setToolTipText(ModuleLegacy.resources.get("lof.pause.tt"));
				break;
			case RUNNING_MODE:
				lo.pauseOptimizer();
				// Pausing returns to INIT_MODE, so the next press calls updateParams and
				// startOptimzer again.
				mode = INIT_MODE;
				startStopButton.setIcon(ModuleLegacy.resources.getIcon("icon.play")); // $NON-NLS-1$
				startStopButton.setToolTipText(ModuleLegacy.resources.get("lof.restart.tt"));
				break;
			}
		} else if (e.getSource().equals(closeButton) && null != closeButton) {
			closePanel(true);
		} else if (e.getSource().equals(updateButton) && null != updateButton) {
			updateParams();
		}
	}

	/**
	 * Tweak the file menu
	 * 
	 * @param open the "open" menu item
	 * @param save the "save" menu item
	 * @param saveAs the "save as" menu item
	 * @param close the "close" menu item
	 * @param closeAll the "close all" menu item
	 */
	public void setupFileMenu(JMenuItem open, JMenuItem save, JMenuItem saveAs, JMenuItem close, JMenuItem closeAll) {
		close.setEnabled(true);
		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closePanel(true);
			}
		});

		closeAll.setEnabled(true);
	}

	/**
	 * called when we close
	 * 
	 * @param mustClose true if shouldn't prompt to close prompt to be saved
	 * @return true if it's ok to close (always true)
	 */
	public boolean closePanel(boolean mustClose) {
		// Destroy failures are only logged, so the tab is always removed and the method always
		// returns true whatever mustClose is.
		try {
			lo.destroy();
		} catch (Throwable loe) {
			cat.error(ModuleLegacy.resources.get("gui.lopf.failedtodisconnect"), loe); // $NON-NLS-1$
		}
		master.removeOptimizerPanelTab(this);
		return true;
	}

	// set parms from UI to LO
	private void updateParams() {
		paramsValid = false;
		try {
			String metricName = (String) metricCB.getSelectedItem();

			// An empty metric stops the update before any value is parsed or sent.
			if (StrUtil.isEmpty(metricName)) {
				LisaGuiPanel.infoMsg(this, title, ModuleLegacy.resources.get("lof.update.needmn")); // $NON-NLS-1$
				return;
			}
			Simulator s = allSimulators.get(simDD.getSelectedItem());
			// Double.parseDouble and Integer.parseInt throw NumberFormatException on blank or bad
			// text; the catch below then reports it and none of the setters run.
			double l = Double.parseDouble(lower.getText());
			double u = Double.parseDouble(upper.getText());
			int inc = Integer.parseInt(increment.getText());
			int pul = Integer.parseInt(pulse.getText());

			// All five fields are parsed before the first setter, so a bad field leaves the
			// optimizer unchanged rather than half updated.
			lo.setMetricName(metricName);
			lo.setIncrement(inc);
			lo.setLoadSimulator(s);
			lo.setPulseTimeMillis(pul);
			lo.setThreshold(l, u);
			paramsValid = true;
		} catch (Exception ex) {
			String msg = ModuleLegacy.resources.get("lof.update.errorex") + " " + ex.getMessage(); // $NON-NLS-1$ // $NON-NLS-2$
			LisaGuiPanel.errorMsg(this, title, msg, ex);
		}
	}

}
