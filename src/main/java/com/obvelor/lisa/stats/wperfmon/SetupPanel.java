/*
 * Collects the machine, user name, password and domain for a Windows performance-monitor
 * connection in a dialog, and on OK asks WPerfmon for that machine's performance categories before
 * letting the dialog close. doDialog wraps the panel with OK/Cancel buttons and records the
 * outcome in an ObjectHolder. The OK listener closes the dialog only after readCategoriesOnMachine
 * succeeds, so a returned panel already holds the fetched categories. Callers then read the
 * connection fields through the getters and the categories through getPerformanceCategories.
 */
package com.obvelor.lisa.stats.wperfmon;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.util.ObjectHolder;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;
import com.obvelor.util.win32.wperfmon.WPerfmon;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class SetupPanel extends JPanel {

	private PrefillCombo machine;
	private TextField userName;
	private JPasswordField password;
	private TextField domain;

	public static SetupPanel doDialog(Component owner) {
		JDialog dlg = ITKODialog.makeDialog(owner);
		dlg.setTitle( ModuleLegacy.resources.get( "autogen.stats.wperfmon.SetupPanel.str.0" ) );

		dlg.setPreferredSize(new Dimension(300, 100));
		final SetupPanel panel = new SetupPanel();

		final OkCancelPanel okc = new OkCancelPanel();
		JPanel p = new JPanel(new BorderLayout());
		p.add(panel, BorderLayout.CENTER);
		p.add(okc, BorderLayout.SOUTH);
		ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());
		dlg.setContentPane(p);

		// Starts as FALSE and only the OK path sets TRUE, so Cancel or any other close makes
		// doDialog return null.
		final ObjectHolder holder = new ObjectHolder();
		holder.setO(Boolean.FALSE);
		okc.getOk().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// here we have to see if we can read perfmon categories and get the needed params
				if (!panel.readCategoriesOnMachine())
					return;
				holder.setO(Boolean.TRUE);
				dlg.dispose();
			}
		});
		okc.getCancel().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dlg.dispose();
			}
		});
		
		SwingMisc.showDialogBox(dlg);
		Boolean ok = (Boolean)holder.getO();
		if (! ok)
			return null;
		return panel;
	}
	
	
	/**
	 * The fetch replaces this reference with the map from WPerfmon.getCategories, and failures
	 * clear it, so after a failed attempt callers see an empty map.
	 */
	private Map categories=new HashMap();  // string names -> key/values

	public SetupPanel() {
		setup();
	}
	public String getMachineName() {
		machine.saveCurrentEntry();  // hopefully this save/restores entries properly!
		return machine.getText();
	}
	public String getUserName() {
		return userName.getText();
	}
	public String getPassword() {
		return password.getText();
	}
	public String getDomain() {
		return domain.getText();
	}
	public Map getPerformanceCategories() {
		return categories;  // could be empty map if request failed
	}

	/**
	 * Runs the category fetch inside a processing dialog using the current field values and
	 * returns true only if the callback finishes without throwing. A cancel clears the map
	 * silently. Any other error shows a message containing the exception text, clears the map and
	 * returns false.
	 */
	private boolean readCategoriesOnMachine() {
		try {
			LisaGuiPanel.doProcessingDialog(PerfmonIntegration.title, this, ModuleLegacy.resources.get("autogen.stats.wperfmon.SetupPanel.str.1"), new ProcessingCallback() {
				public void doCallback(Object cookie) throws Throwable {
					WPerfmon wp = new WPerfmon();
					// This assignment happens before the method returns, so categories points at
					// the new map by the time doDialog reads the holder.
					categories = wp.getCategories(machine.getText(), userName.getText(), password.getText(), domain.getText());
				}
			});
			return true;
		}
		catch (ProcessingDialogCancelledException can) {
			categories.clear();
			return false;
		}
		catch (Throwable tw) {
			LisaGuiPanel.errorMsg(this, PerfmonIntegration.title, ModuleLegacy.resources.get("autogen.stats.wperfmon.SetupPanel.str.2", new String[]{ tw.getMessage()}), tw);
			categories.clear();
			return false;
		}
	}
	
	private void setup() {
		GridPanel gp = new GridPanel();

		// The combo is built with the LISA preferences object, which saveCurrentEntry in
		// getMachineName works with.
		machine = new PrefillCombo(ModuleLegacy.resources.get("autogen.stats.wperfmon.SetupPanel.str.3"), null, LisaPrefs.getLisaPrefsObj(), false, this);
		userName = new TextField();
		password = new JPasswordField();
		domain = new TextField();

		gp.add( ModuleLegacy.resources.get("autogen.stats.wperfmon.SetupPanel.str.4"), machine.getComponent());
		gp.add( ModuleLegacy.resources.get("autogen.stats.wperfmon.SetupPanel.str.5"), userName);
		gp.add( ModuleLegacy.resources.get("autogen.stats.wperfmon.SetupPanel.str.6"), password);
		gp.add( ModuleLegacy.resources.get("autogen.stats.wperfmon.SetupPanel.str.7"), domain);

		setLayout(new BorderLayout());
		add(gp.getPanel(), BorderLayout.CENTER);
	}

}
