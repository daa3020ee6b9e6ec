/*
 * Shows the walk-through preference controls and keeps them in sync with stored preferences. The
 * constructor builds the controls, attaches listeners, then loads stored values, with fixed
 * defaults where none is stored. After that, every change to any control rewrites all six
 * preferences through saveDefaultValues. Other code reads the settings through the getters, and
 * getPathfinderVersion turns the editable combo text into an integer level.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridPanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * walkthru prefs
 */
public class WalkThruPanelPrefs extends JPanel {
	/**
	 * Preference keys; each control is read from and written to exactly one of these.
	 */
	private static final String SHOW_CALL_RES_KEY = "itr.showcallresultevents";
	private static final String SHOW_NODE_RES_KEY = "itr.shownoderesultevents";
	private static final String SHOW_INT_PROP_KEY = "itr.showinternalprops";
	private static final String AUTO_RUN_PACE_KEY = "itr.autorunpace";
	private static final String AUTO_END_AUTO_KEY = "itr.autoendauto";
	@NonNls
	public static final String LIK = "itr.pathfinder";
	private static final boolean PF2_ON = false;
	private JCheckBox showCallResultEvent;
	private JCheckBox showNodeResponseEvent;
	private JCheckBox autoEndAutoRuns;
	private JCheckBox showLISAInternalProps;
	private JSlider autoPaceSlider;
	/**
	 * Holds the pathfinder setting as free text: "true", "false", a state key or a number.
	 */
	private JComboBox doLisaIntKit;

	/**
	 * Listeners are attached before values are loaded, so programmatic loading can itself trigger
	 * saves; see setDefaultValues for why that is harmless.
	 */
	public WalkThruPanelPrefs() {
		super();
		setup();
		setupAutoSaveListeners();
		setDefaultValues();
	}

	/**
	 * The combo is loaded last: setSelectedItem can fire its listeners, and saveDefaultValues
	 * writes every control, so loading it earlier would store the checkboxes' unloaded state over
	 * the saved values.
	 */
	private void setDefaultValues() {
		showCallResultEvent.setSelected(LisaPrefs.getBool(SHOW_CALL_RES_KEY, true));
		showNodeResponseEvent.setSelected(LisaPrefs.getBool(SHOW_NODE_RES_KEY, true));
		showLISAInternalProps.setSelected(LisaPrefs.getBool(SHOW_INT_PROP_KEY, true));
		autoEndAutoRuns.setSelected(LisaPrefs.getBool(AUTO_END_AUTO_KEY, true));
		autoPaceSlider.setValue(LisaPrefs.getInt(AUTO_RUN_PACE_KEY, 2));
		// The combo box is loaded from the stored LIK value, or "false" when none is stored.
		doLisaIntKit.setSelectedItem(StrUtil.safeString((String) LisaPrefs.getPersistentPref(LIK), getDefaultPathfinderVersion()));

	}

	private String getDefaultPathfinderVersion() {
		return Boolean.FALSE.toString();
	}

	/**
	 * Writes all six values on each change, not only the one that changed, so the stored set
	 * always matches the whole panel.
	 */
	private void saveDefaultValues() {
		LisaPrefs.setPersistentPref(SHOW_CALL_RES_KEY, showCallResultEvent.isSelected() ? Boolean.TRUE : Boolean.FALSE);
		LisaPrefs.setPersistentPref(SHOW_NODE_RES_KEY, showNodeResponseEvent.isSelected() ? Boolean.TRUE : Boolean.FALSE);
		LisaPrefs.setPersistentPref(SHOW_INT_PROP_KEY, showLISAInternalProps.isSelected() ? Boolean.TRUE : Boolean.FALSE);
		LisaPrefs.setPersistentPref(AUTO_END_AUTO_KEY, autoEndAutoRuns.isSelected() ? Boolean.TRUE : Boolean.FALSE);
		// The pace is stored as an Integer, matching the getInt read in setDefaultValues.
		LisaPrefs.setPersistentPref(AUTO_RUN_PACE_KEY, new Integer(autoPaceSlider.getValue()));
		LisaPrefs.setPersistentPref(LIK, StrUtil.safeString(doLisaIntKit.getSelectedItem()));
	}

	/**
	 * The checkboxes only save on user action events; setSelected alone does not fire ActionEvent.
	 */
	private void setupAutoSaveListeners() {
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				saveDefaultValues();
			}
		};
		showCallResultEvent.addActionListener(al);
		showNodeResponseEvent.addActionListener(al);
		showLISAInternalProps.addActionListener(al);
		autoEndAutoRuns.addActionListener(al);
		doLisaIntKit.addActionListener(al);

		// The combo has both action and item listeners, so one selection change can save more than
		// once; each save writes the same values.
		doLisaIntKit.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent actionEvent) {
				saveDefaultValues();
			}
		});

		autoPaceSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// The save is queued on the event thread rather than run inside the change
				// notification, so each slider change queues one full save.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						saveDefaultValues();
					}
				});
			}
		});

	}

	private void setup() {
		showCallResultEvent = new JCheckBox(ModuleCore.resources.get("autogen.editor.WalkThruPanelPrefs.str.1"));
		showCallResultEvent.setToolTipText(ModuleCore.resources.get("autogen.editor.WalkThruPanelPrefs.str.2"));
		showNodeResponseEvent = new JCheckBox(ModuleCore.resources.get("autogen.editor.WalkThruPanelPrefs.str.3"));
		showNodeResponseEvent.setToolTipText(ModuleCore.resources.get("autogen.editor.WalkThruPanelPrefs.str.4"));
		showLISAInternalProps = new JCheckBox(ModuleCore.resources.get("autogen.editor.WalkThruPanelPrefs.str.5"));
		showLISAInternalProps.setToolTipText(ModuleCore.resources.get("autogen.editor.WalkThruPanelPrefs.str.6"));
		autoEndAutoRuns = new JCheckBox(ModuleCore.resources.get("autogen.editor.WalkThruPanelPrefs.str.7"));
		autoEndAutoRuns.setToolTipText(ModuleCore.resources.get("autogen.editor.WalkThruPanelPrefs.str.8"));

		GridPanel gp = new GridPanel();
		gp.add(showCallResultEvent);
		gp.add(showNodeResponseEvent);
		gp.add(showLISAInternalProps);
		gp.add(autoEndAutoRuns);

		// Range 0 to 4 with snapping, so the pace is always a whole step; the stored default is
		// also 2.
		autoPaceSlider = new JSlider(JSlider.HORIZONTAL, 0, 4, 2);
		autoPaceSlider.setToolTipText(ModuleCore.resources.get("autogen.editor.WalkThruPanelPrefs.str.9"));
		autoPaceSlider.setMajorTickSpacing(1);
		autoPaceSlider.setPaintTicks(true);
		autoPaceSlider.setPaintLabels(true);
		autoPaceSlider.setSnapToTicks(true);
		JPanel arp = new JPanel(new BorderLayout());
		arp.setBorder(BorderFactory.createEtchedBorder());
		arp.add(new JLabel(ModuleCore.resources.get("autogen.editor.WalkThruPanelPrefs.str.10")), BorderLayout.NORTH);
		arp.add(autoPaceSlider, BorderLayout.CENTER);
		gp.add(arp);

		doLisaIntKit = new JComboBox(new String[] { Boolean.TRUE.toString(), Boolean.FALSE.toString() });
		// Editable, so any typed text can become the value, not only the two listed items.
		doLisaIntKit.setEditable(true);
		doLisaIntKit.setToolTipText(ModuleCore.resources.get("autogen.editor.RunDocBaseInfoEditor.str.0"));
		JPanel lik = new JPanel(new BorderLayout());
		lik.add(new JLabel(ModuleCore.resources.get("autogen.editor.RunDocBaseInfoEditor.str.2")), BorderLayout.WEST);
		lik.add(doLisaIntKit, BorderLayout.CENTER);
		gp.add(lik);

		setLayout(new BorderLayout(0, 0));
		setBorder(BorderFactory.createEtchedBorder());

		JPanel settingsMain = gp.getPanel();
		settingsMain.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		JScrollPane jsp = new JScrollPane(settingsMain);
		add(jsp, BorderLayout.CENTER);
	}

	public boolean isShowCallResultOn() {
		return showCallResultEvent.isSelected();
	}

	public boolean isShowNodeResponseEventsOn() {
		return showNodeResponseEvent.isSelected();
	}

	public boolean isShowInternalPropsOn() {
		return showLISAInternalProps.isSelected();
	}

	public int getAutoDelayPace() {
		return autoPaceSlider.getValue();
	}

	public boolean isAutoCleanupAutoOn() {
		return autoEndAutoRuns.isSelected();
	}

	/**
	 * Sets the slider value unless it exceeds the slider maximum.
	 */
	public void setSliderValue(int value) {
		// Only the upper bound is checked: with maximum 4, a value of 5 leaves the slider
		// unchanged.
		if (autoPaceSlider.getMaximum() >= value) {
			autoPaceSlider.setValue(value);
		}
	}

	/**
	 * return the selected version to use in the pathfinder
	 */
	public int getPathfinderVersion() {
		// Matching is case-sensitive; "TRUE" is not the "true" item and falls through to the later
		// branches.
		String pathfinderVersion = doLisaIntKit.getSelectedItem().toString();
		if (StrUtil.isEmpty(pathfinderVersion)) {
			return 0;
		} else if (pathfinderVersion.equals(Boolean.FALSE.toString())) {
			return 0;
		} else if (pathfinderVersion.equals(Boolean.TRUE.toString())) {
			// "true" maps to level 2, and "false" or empty text maps to 0.
			return 2;
		} else if (TestExec.hasState(pathfinderVersion)) {
			return StrUtil.safeIntValue(TestExec.lookupLisaPropsValue(pathfinderVersion), 0);
		} else {
			return StrUtil.safeIntValue(pathfinderVersion, 0);
		}
	}

	/**
	 * return the string of the select exp (or value)
	 */
	public String getPathfinderVersionExp() {
		return StrUtil.safeString(doLisaIntKit.getSelectedItem());
	}

	/**
	 * set the current version
	 */
	public void setPathfinderVersionExp(String pathfinderVersion) {
		doLisaIntKit.setSelectedItem(pathfinderVersion);
	}

}
