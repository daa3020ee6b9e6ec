/*
 * Edits a test case's web proxy companion. A nested Swing panel collects HTTP and HTTPS proxy
 * host, port and non-proxy host lists, plus domain, account, password, a simple-hostname exclusion
 * flag and a preemptive authentication type. The outer editor builds that panel once, on first
 * display, and loads it from the companion's WebProxyCompanion; save copies the panel back through
 * setupCompanion. The panel can also be shown in a dialog with an on/off checkbox, where OK
 * validates the entries and stores them in a persistent preference that is read back when such a
 * panel is built. generateWebProxyCompanion finds or adds a proxy companion on a test case and
 * fills it from a panel.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.WebProxyCompanion;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ComboUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebProxyCompEditor extends CustomCompanionEditor {

	/**
	 * Holds the proxy controls. With useIsOnCheckbox the enable checkbox heads the grid and the
	 * last stored settings are recalled. Without it, the checkbox is never added but starts
	 * selected, so isProxyOn reports true and saveProxySettings always validates.
	 */
	public static class WebProxyPanel {

		/**
		 * The stored value is an Object[12]: 0 enabled Boolean, 1 HTTP host, 2 HTTP port, 3 HTTPS
		 * host, 4 HTTPS port, 5 account, 6 password slot, 7 HTTP non-hosts, 8 HTTPS non-hosts, 9
		 * domain, 10 exclude-simple Boolean, 11 preemptive type name.
		 */
		private static final String LAST_PROXY_STATE_KEY = "WebRecorder.proxySettings";

		private JPanel main;
		private JCheckBox enabledField;
		private PrefillCombo httpHostField;
		private PrefillCombo httpNonHostsField;
		private PrefillCombo httpPortField;
		private PrefillCombo httpsHostField;
		private PrefillCombo httpsNonHostsField;
		private PrefillCombo httpsPortField;
		private PrefillCombo domainField;
		private PrefillCombo accountField;
		private JPasswordField passwordField;
		private JCheckBox excludeSimpleField;
		private JComboBox preemptiveField;

		private static final String PREEMPT_TOOLTIP = ModuleCore.resources.get("autogen.editor.WebProxyCompEditor.WebProxyPanel.str.0");
		private static final String NONHOSTS_TOOLTIP = ModuleCore.resources.get("autogen.editor.WebProxyCompEditor.WebProxyPanel.str.1");

		/**
		 * Builds the panel without the on/off checkbox, so the proxy counts as on and nothing is
		 * recalled from preferences.
		 */
		public WebProxyPanel() {
			this(false);
		}

		public WebProxyPanel(boolean useIsOnCheckbox) {
			setupPanel(useIsOnCheckbox);
		}

		/**
		 * OK closes the dialog only when saveProxySettings returns true, so a failed check shows
		 * its error and leaves the dialog open for correction. Cancel only disposes, and values
		 * already typed stay in this panel's fields.
		 */
		public void doWeProxyDialog() {
			final JDialog dlg = ITKODialog.makeDialog(TestCaseEditor.getCurrentRecorderFrame());
			dlg.setTitle(ModuleLegacy.resources.get("editor.webrecorder.proxysettingstitle"));
			OkCancelPanel okp = new OkCancelPanel();
			okp.getOk().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (!saveProxySettings()) {
						return;
					}
					dlg.dispose();
				}
			});
			okp.getCancel().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dlg.dispose();
				}
			});
			JPanel whole = new JPanel(new BorderLayout());
			whole.add(getPanel(), BorderLayout.CENTER);
			whole.add(okp, BorderLayout.SOUTH);
			dlg.setContentPane(whole);
			dlg.setMinimumSize(new Dimension(720, 480));
			SwingMisc.showDialogBox(TestCaseEditor.getCurrentRecorderFrame(), dlg, true);
		}

		private static final String title = ModuleCore.resources.get("autogen.editor.WebProxyCompEditor.WebProxyPanel.str.2");

		/**
		 * The preference array is written before any check runs, so entries rejected below are
		 * still stored. Checks run in order: HTTP host and port non-empty, HTTP port numeric,
		 * HTTPS host and port non-empty, HTTPS port numeric. The first failure shows one error and
		 * returns false. For example, port "80x" yields the -1 default and gets the bad-port
		 * message. saveValues runs only when every check passes, and a disabled proxy returns true
		 * with no checks.
		 */
		public boolean saveProxySettings() {
			rememberProxySettings();
			boolean didOk;
			if (isProxyOn()) {
				String h = getHttpHost();
				String p = getHttpPort();
				if (h.length() == 0 || p.length() == 0) {
					didOk = false;
					LisaGuiPanel.errorMsg(getPanel(), title, ModuleLegacy.resources.get("editor.webrecorder.needhostportMsg"));
				} else {
					// The -1 default doubles as the failure marker, so any text that converts to
					// -1 is rejected as well.
					int port = TestExec.convertStateInt(p, -1);
					if (port == -1) {
						didOk = false;
						LisaGuiPanel.errorMsg(getPanel(), title, ModuleLegacy.resources.get("editor.webrecorder.badportMsg"));
					} else {
						String sslh = getHttpsHost();
						String sslport = getHttpsPort();
						if (sslh.length() == 0 || sslport.length() == 0) {
							didOk = false;
							LisaGuiPanel.errorMsg(getPanel(), title, ModuleLegacy.resources.get("editor.webrecorder.needhostportSSLMsg"));
						} else {
							int isslport = TestExec.convertStateInt(sslport, -1);
							if (isslport == -1) {
								didOk = false;
								LisaGuiPanel.errorMsg(getPanel(), title, ModuleLegacy.resources.get("editor.webrecorder.badsslportMsg"));
							} else {
								didOk = true;
								saveValues();
							}
						}
					}
				}
			} else {
				didOk = true;
			}
			return didOk;
		}

		/**
		 * Fills the fields from the stored array and returns early when nothing is stored. The
		 * length tests also accept shorter arrays: more than 6 slots restores account and
		 * password, and more than 11 restores the rest. rememberProxySettings always writes 12
		 * slots, so both blocks run for arrays it wrote.
		 */
		private void recallLastProxySettings() {
			Object[] set = (Object[]) LisaPrefs.getPersistentPref(LAST_PROXY_STATE_KEY);
			if (set == null) {
				return;
			}
			setProxyOn(((Boolean) set[0]).booleanValue());
			setHttpHost(set[1].toString());
			setHttpPort(set[2].toString());
			setHttpsHost(set[3].toString());
			setHttpsPort(set[4].toString());
			if (set.length > 6) {
				setAccount(set[5].toString());
				setPassword(set[6].toString());
			}
			if (set.length > 11) {
				setHttpNonHosts(set[7].toString());
				setHttpsNonHosts(set[8].toString());
				setDomain(set[9].toString());
				// Slot 10 is type-checked, and anything other than a Boolean clears the exclusion
				// checkbox.
				if (set[10] instanceof Boolean) {
					setSimpleExcluded(((Boolean) set[10]).booleanValue());
				} else {
					setSimpleExcluded(false);
				}
				// stored empty when the proxy was off
				if (set[11].toString().length() != 0) {
					// Enum valueOf throws IllegalArgumentException if the stored name is not a
					// PreemtiveType constant.
					setPreemptive(WebProxyCompanion.PreemtiveType.valueOf(set[11].toString()));
				}
			}
			if (cat.isDebugEnabled()) {
				StringBuffer sb = new StringBuffer(128);
				sb.append(ModuleLegacy.resources.get("editor.webrecorder.settingsare")).append(" ");
				if (isProxyOn()) {
					sb.append(set[1].toString()).append(":").append(set[2].toString());
					sb.append(" ").append(ModuleLegacy.resources.get("editor.webrecorder.and")).append(" ")
							.append(set[3].toString()).append(":").append(set[4].toString());
					// The account part is appended only for a 7-slot array, so it is not logged
					// for arrays in the 12-slot layout.
					if (set.length == 7) {
						sb.append(" ").append(ModuleCore.resources.get("autogen.editor.WebProxyCompEditor.WebProxyPanel.str.3")).append(": ").append(set[5]).append(":").append(
								"******");
					}
				} else {
					sb.append(ModuleLegacy.resources.get("editor.webrecorder.noproxy"));
				}
				cat.debug(sb.toString());
			}
			// Re-validates what was just loaded. This rewrites the preference, and when the proxy
			// is on it may show an error while the panel is still being built.
			saveProxySettings();
		}

		/**
		 * A disabled proxy blanks every string slot and stores FALSE for the exclusion flag.
		 * Recalling it then empties the text fields and leaves the preemptive selection at its
		 * current value.
		 */
		private void rememberProxySettings() {
			Object[] set = new Object[12];
			set[0] = Boolean.valueOf(isProxyOn());
			if (!isProxyOn()) {
				set[11] = "";
				set[9] = "";
				set[8] = "";
				set[7] = "";
				set[6] = "";
				set[5] = "";
				set[4] = "";
				set[3] = "";
				set[2] = "";
				set[1] = "";
				set[10] = Boolean.FALSE;
			} else {
				set[1] = getHttpHost();
				set[2] = getHttpPort();
				set[3] = getHttpsHost();
				set[4] = getHttpsPort();
				set[5] = getAccount();
				// The password is not kept in the preferences store; its slot stays empty.
				set[6] = "";
				set[7] = getHttpNonHosts();
				set[8] = getHttpsNonHosts();
				set[9] = getDomain();
				set[10] = Boolean.valueOf(isSimpleExcluded());
				// The enum is stored by name, matching the valueOf used when recalling.
				set[11] = getPreemptive().name();
			}
			LisaPrefs.setPersistentPref(LAST_PROXY_STATE_KEY, set);
		}

		public boolean isProxyOn() {
			return enabledField.isSelected();
		}

		public void setProxyOn(boolean value) {
			enabledField.setSelected(value);
		}

		public String getHttpHost() {
			return httpHostField.getText();
		}

		public void setHttpHost(String value) {
			httpHostField.setText(value);
		}

		public String getHttpNonHosts() {
			return httpNonHostsField.getText();
		}

		public void setHttpNonHosts(String value) {
			httpNonHostsField.setText(value);
		}

		public String getHttpPort() {
			return httpPortField.getText();
		}

		public void setHttpPort(String value) {
			httpPortField.setText(value);
		}

		public String getHttpsHost() {
			return httpsHostField.getText();
		}

		public void setHttpsHost(String value) {
			httpsHostField.setText(value);
		}

		public String getHttpsNonHosts() {
			return httpsNonHostsField.getText();
		}

		public void setHttpsNonHosts(String value) {
			httpsNonHostsField.setText(value);
		}

		public String getHttpsPort() {
			return httpsPortField.getText();
		}

		public void setHttpsPort(String value) {
			httpsPortField.setText(value);
		}

		public String getDomain() {
			return domainField.getText();
		}

		public void setDomain(String value) {
			domainField.setText(value);
		}

		public String getAccount() {
			return accountField.getText();
		}

		public void setAccount(String value) {
			accountField.setText(value);
		}

		/**
		 * Returns the JPasswordField's char array; setupCompanion passes it to the companion as
		 * the credential.
		 */
		public char[] getPassword() {
			return passwordField.getPassword();
		}

		public void setPassword(String value) {
			passwordField.setText(value);
		}

		public boolean isSimpleExcluded() {
			return excludeSimpleField.isSelected();
		}

		public void setSimpleExcluded(boolean value) {
			excludeSimpleField.setSelected(value);
		}

		/**
		 * The combo is filled from WebProxyCompanion.PREEMTIVE_TYPES, so the selected item is cast
		 * to that enum.
		 */
		public WebProxyCompanion.PreemtiveType getPreemptive() {
			return (WebProxyCompanion.PreemtiveType) preemptiveField.getSelectedItem();
		}

		public void setPreemptive(WebProxyCompanion.PreemtiveType value) {
			preemptiveField.setSelectedItem(value);
		}

		/**
		 * Each PrefillCombo is bound to the preferences object under its own key, and saveValues
		 * later commits its entry. The grid has four columns: label, host (stretches), ":", port.
		 * Non-proxy host rows span all four columns, indented 15 pixels. Settings are recalled
		 * last because that needs every control to exist.
		 */
		private void setupPanel(boolean useIsOnCheckbox) {
			main = new JPanel(new GridBagLayout());
			enabledField = new JCheckBox(ModuleLegacy.resources.get("editor.webrecorder.useproxy"));
			// When the checkbox is hidden it still decides isProxyOn, so it is preselected to keep
			// the proxy on.
			if (!useIsOnCheckbox) {
				enabledField.setSelected(true);
			}
			httpHostField = new PrefillCombo("lisa.recorder.weproxy2.host", null, null, LisaPrefs.getLisaPrefsObj(), true, null);
			httpHostField.setTooltipText(ModuleCore.resources.get("autogen.editor.WebProxyCompEditor.WebProxyPanel.str.4"));
			ComboUtils.setupCombo(httpHostField.getCombo(), 150);
			httpNonHostsField = new PrefillCombo("lisa.recorder.weproxy2.nonhost", null, null, LisaPrefs.getLisaPrefsObj(), true, null);
			httpNonHostsField.setTooltipText(NONHOSTS_TOOLTIP);
			ComboUtils.setupCombo(httpNonHostsField.getCombo(), 200);
			httpPortField = new PrefillCombo("lisa.recorder.weproxy2.port", null, null, LisaPrefs.getLisaPrefsObj(), true, null);
			httpPortField.setTooltipText(ModuleCore.resources.get("autogen.editor.WebProxyCompEditor.WebProxyPanel.str.5"));
			ComboUtils.setupCombo(httpPortField.getCombo(), 100);
			httpsHostField = new PrefillCombo("lisa.recorder.weproxy2.sslhost", null, null, LisaPrefs.getLisaPrefsObj(), true, null);
			httpsHostField.setTooltipText(ModuleCore.resources.get("autogen.editor.WebProxyCompEditor.WebProxyPanel.str.4"));
			ComboUtils.setupCombo(httpsHostField.getCombo(), 150);
			httpsNonHostsField = new PrefillCombo("lisa.recorder.weproxy2.nonsslhost", null, null, LisaPrefs.getLisaPrefsObj(), true, null);
			httpsNonHostsField.setTooltipText(NONHOSTS_TOOLTIP);
			ComboUtils.setupCombo(httpsNonHostsField.getCombo(), 200);
			httpsPortField = new PrefillCombo("lisa.recorder.weproxy2.sslport", null, null, LisaPrefs.getLisaPrefsObj(), true, null);
			httpsPortField.setTooltipText(ModuleCore.resources.get("autogen.editor.WebProxyCompEditor.WebProxyPanel.str.5"));
			ComboUtils.setupCombo(httpsPortField.getCombo(), 100);
			domainField = new PrefillCombo("lisa.recorder.weproxy2.domain", null, null, LisaPrefs.getLisaPrefsObj(), true, null);
			ComboUtils.setupCombo(domainField.getCombo(), 100);
			accountField = new PrefillCombo("lisa.recorder.weproxy2.account", null, null, LisaPrefs.getLisaPrefsObj(), true, null);
			ComboUtils.setupCombo(accountField.getCombo(), 100);
			passwordField = new JPasswordField(9);
			preemptiveField = new JComboBox<>(WebProxyCompanion.PREEMTIVE_TYPES);
			preemptiveField.setToolTipText(PREEMPT_TOOLTIP);
			excludeSimpleField = new JCheckBox(ModuleCore.resources.get("autogen.editor.WebProxyCompEditor.WebProxyPanel.str.6"));
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = new Insets(5, 5, 0, 0);
			gbc.weightx = 0.0d;
			gbc.weighty = 0.0d;
			gbc.gridx = 0;
			gbc.gridy = 0;
			// The checkbox takes row 0 across all four columns and pushes every later row down by
			// one.
			if (useIsOnCheckbox) {
				gbc.gridwidth = 4;
				gbc.weightx = 1.0d;
				main.add(enabledField, gbc);
				gbc.weightx = 0.0d;
				gbc.gridwidth = 1;
				gbc.gridy++;
			}
			main.add(new JLabel(ModuleCore.resources.get("autogen.editor.WebProxyCompEditor.WebProxyPanel.str.7")), gbc);
			gbc.weightx = 1.0d;
			gbc.gridx++;
			main.add(httpHostField.getComponent(), gbc);
			gbc.weightx = 0.0d;
			gbc.gridx++;
			main.add(new JLabel(" : "), gbc);
			gbc.gridx++;
			gbc.insets = new Insets(5, 5, 0, 5);
			main.add(httpPortField.getComponent(), gbc);
			// The HTTP non-proxy label and field span the full width, each on its own row.
			gbc.gridwidth = 4;
			gbc.weightx = 1.0d;
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.insets = new Insets(5, 15, 0, 0);
			main.add(new JLabel(ModuleCore.resources.get("autogen.editor.WebProxyCompEditor.WebProxyPanel.str.8")), gbc);
			gbc.gridy++;
			gbc.insets = new Insets(5, 15, 0, 5);
			main.add(httpNonHostsField.getComponent(), gbc);
			gbc.gridwidth = 1;
			gbc.weightx = 0.0d;
			gbc.gridx = 0;
			gbc.gridy++;
			// The larger top inset separates the HTTPS group from the HTTP group.
			gbc.insets = new Insets(15, 5, 0, 0);
			main.add(new JLabel(ModuleCore.resources.get("autogen.editor.WebProxyCompEditor.WebProxyPanel.str.9")), gbc);
			gbc.weightx = 1.0d;
			gbc.gridx++;
			main.add(httpsHostField.getComponent(), gbc);
			gbc.weightx = 0.0d;
			gbc.gridx++;
			main.add(new JLabel(" : "), gbc);
			gbc.gridx++;
			gbc.insets = new Insets(15, 5, 0, 5);
			main.add(httpsPortField.getComponent(), gbc);
			gbc.gridwidth = 4;
			gbc.weightx = 1.0d;
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.insets = new Insets(5, 15, 0, 0);
			main.add(new JLabel(ModuleCore.resources.get("autogen.editor.WebProxyCompEditor.WebProxyPanel.str.10")), gbc);
			gbc.gridy++;
			gbc.insets = new Insets(5, 15, 0, 5);
			main.add(httpsNonHostsField.getComponent(), gbc);
			gbc.gridy++;
			gbc.weightx = 0.0d;
			gbc.gridwidth = 1;
			// This row has a label in column 0 and the exclusion checkbox spanning columns 1 to 3.
			gbc.insets = new Insets(15, 5, 0, 0);
			main.add(new JLabel(ModuleCore.resources.get("autogen.editor.WebProxyCompEditor.WebProxyPanel.str.11")), gbc);
			gbc.weightx = 1.0d;
			gbc.gridx++;
			gbc.insets = new Insets(15, 5, 0, 5);
			gbc.gridwidth = 3;
			main.add(excludeSimpleField, gbc);
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.weightx = 1.0d;
			gbc.gridwidth = 4;
			gbc.insets = new Insets(15, 5, 0, 5);
			// A full-width label above the domain, account, password and preemptive rows.
			main.add(new JLabel(ModuleCore.resources.get("autogen.editor.WebProxyCompEditor.WebProxyPanel.str.12")), gbc);
			gbc.gridwidth = 1;
			gbc.weightx = 0.0d;
			gbc.gridy++;
			gbc.insets = new Insets(5, 15, 0, 0);
			main.add(new JLabel(ModuleCore.resources.get("autogen.editor.WebProxyCompEditor.WebProxyPanel.str.15")), gbc);
			gbc.weightx = 1.0d;
			gbc.gridx++;
			gbc.insets = new Insets(5, 5, 0, 0);
			main.add(domainField.getComponent(), gbc);
			gbc.weightx = 0.0d;
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.insets = new Insets(5, 15, 0, 0);
			main.add(new JLabel(ModuleCore.resources.get("autogen.editor.WebProxyCompEditor.WebProxyPanel.str.13")), gbc);
			gbc.weightx = 1.0d;
			gbc.gridx++;
			gbc.insets = new Insets(5, 5, 0, 0);
			main.add(accountField.getComponent(), gbc);
			gbc.weightx = 0.0d;
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.insets = new Insets(5, 15, 0, 0);
			main.add(new JLabel(ModuleCore.resources.get("autogen.editor.WebProxyCompEditor.WebProxyPanel.str.16")), gbc);
			gbc.weightx = 1.0d;
			gbc.gridx++;
			gbc.insets = new Insets(5, 5, 0, 0);
			main.add(passwordField, gbc);
			gbc.weightx = 0.0d;
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.insets = new Insets(5, 15, 0, 0);
			JLabel preemptLabel = new JLabel(ModuleCore.resources.get("autogen.editor.WebProxyCompEditor.WebProxyPanel.str.14"));
			preemptLabel.setToolTipText(PREEMPT_TOOLTIP);
			main.add(preemptLabel, gbc);
			gbc.weightx = 1.0d;
			// Fill NONE keeps the preemptive combo at its preferred width instead of stretching
			// across the column.
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridx++;
			gbc.insets = new Insets(5, 5, 0, 0);
			main.add(preemptiveField, gbc);
			// The empty, transparent panel carries weighty 1.0, so extra vertical space in the
			// grid goes to its row and not to the rows above.
			gbc.gridx = 1;
			gbc.weighty = 1.0d;
			gbc.fill = GridBagConstraints.VERTICAL;
			JPanel strut = new JPanel(null);
			strut.setOpaque(false);
			gbc.insets = new Insets(5, 5, 0, 0);
			main.add(strut, gbc);
			// Only the checkbox variant restores stored settings, after all controls and the
			// layout exist.
			if (useIsOnCheckbox) {
				recallLastProxySettings();
			}
		}

		public Component getPanel() {
			return main;
		}

		/**
		 * Returns null when both hosts are filled in, otherwise the outer class's empty-host
		 * message. Ports are not checked here, unlike in saveProxySettings.
		 */
		public String isValid() {
			if (getHttpHost().length() == 0 || getHttpsHost().length() == 0) {
				return emptyHost;
			}
			return null;
		}

		/**
		 * Commits the current text of each PrefillCombo. The password field, both checkboxes and
		 * the preemptive combo are not PrefillCombos and are not part of this.
		 */
		public void saveValues() {
			httpHostField.saveCurrentEntry();
			httpNonHostsField.saveCurrentEntry();
			httpPortField.saveCurrentEntry();
			httpsHostField.saveCurrentEntry();
			httpsNonHostsField.saveCurrentEntry();
			httpsPortField.saveCurrentEntry();
			domainField.saveCurrentEntry();
			accountField.saveCurrentEntry();
		}

	}

	/**
	 * Also used as the logger name below.
	 */
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.editor.WebProxyCompEditor";

	/**
	 * Shared with the nested panel, which uses it for its debug trace of recalled settings.
	 */
	protected static Log cat = LogFactory.getLog(CLASS);

	/**
	 * Set by setCompanionInfo and cleared by unplug; display, save and toString read the
	 * companion's parameters through it.
	 */
	private CompanionController ci;
	private static final String NAME = ModuleLegacy.resources.get("editor.webproxcomp.title");
	private static final String emptyHost = ModuleLegacy.resources.get("editor.webproxcomp.needhosts");

	/**
	 * Makes setup build the panel only once, so repeated display calls reuse the same controls.
	 */
	private boolean initialized;
	private WebProxyPanel proxyPanel;

	public WebProxyCompEditor() {
	}

	/**
	 * Logs the controller's description before any state is set, then delegates to
	 * setCompanionInfo.
	 */
	public WebProxyCompEditor(TestCaseInfo tc, CompanionController ci) {
		if (cat.isDebugEnabled()) {
			cat.debug("constructing for " + ci.toString());
		}
		setCompanionInfo(tc, ci);
	}

	/**
	 * Installs an empty WebProxyCompanion when the controller has none, so display and save can
	 * always cast and read the parameters. The tc argument is not used here.
	 */
	@Override
	public void setCompanionInfo(TestCaseInfo tc, CompanionController ci) {
		this.ci = ci;
		WebProxyCompanion web = (WebProxyCompanion) ci.getCustomParameters();
		if (web == null) {
			ci.setCustomParams(new WebProxyCompanion());
		}
	}

	public void eventReceipt(Object ev) {
	}

	public void unplug() {
		ci = null;
	}

	@Override
	public String getHelpString() {
		return ModuleLegacy.resources.get("gui.help.editor.webProxyCompanion");
	}

	public String getEditorName() {
		return NAME;
	}

	/**
	 * Uses the no-checkbox panel, so the proxy counts as on and no stored settings are recalled.
	 * Placing it at NORTH keeps it at its preferred height.
	 */
	private void setup() {
		if (initialized) {
			return;
		}
		setLayout(new BorderLayout(0, 0));
		proxyPanel = new WebProxyPanel();
		add(proxyPanel.getPanel(), BorderLayout.NORTH);
		initialized = true;
	}

	/**
	 * Builds the panel if needed, then copies every companion value into it. The preemptive type
	 * is stored as an enum name, and valueOf throws if that name is unknown.
	 */
	@Override
	public void display() {
		setup();
		WebProxyCompanion web = (WebProxyCompanion) ci.getCustomParameters();
		proxyPanel.setHttpHost(web.getHost());
		proxyPanel.setHttpNonHosts(web.getNonProxyHosts());
		proxyPanel.setHttpPort(web.getPort());
		proxyPanel.setHttpsHost(web.getSSLHost());
		proxyPanel.setHttpsNonHosts(web.getSslNonProxyHosts());
		proxyPanel.setHttpsPort(web.getSSLPort());
		proxyPanel.setDomain(web.getDomain());
		proxyPanel.setAccount(web.getAccount());
		proxyPanel.setPassword(web.getCredential());
		proxyPanel.setSimpleExcluded(web.isExcludeSimpleHostNames());
		proxyPanel.setPreemptive(WebProxyCompanion.PreemtiveType.valueOf(web.getPreemptiveAuthenticationType()));
	}

	/**
	 * Delegates to the panel's host check, so only empty hosts are reported here.
	 */
	@Override
	public String isEditorValid() {
		return proxyPanel.isValid();
	}

	/**
	 * When display has never run, proxyPanel is null and the companion is left unchanged.
	 * Otherwise the values go to the companion first, and then the combo entries are committed.
	 */
	@Override
	public void save() {
		WebProxyCompanion web = (WebProxyCompanion) ci.getCustomParameters();
		if (proxyPanel != null) {
			setupCompanion(web, proxyPanel);
			proxyPanel.saveValues();
		}
	}

	/**
	 * Copies every panel value into the companion, writing the preemptive type as its enum name so
	 * display can restore it with valueOf.
	 */
	private static void setupCompanion(WebProxyCompanion web, WebProxyPanel panel) {
		web.setHost(panel.getHttpHost());
		web.setNonProxyHosts(panel.getHttpNonHosts());
		web.setPort(panel.getHttpPort());
		web.setSSLHost(panel.getHttpsHost());
		web.setSslNonProxyHosts(panel.getHttpsNonHosts());
		web.setSSLPort(panel.getHttpsPort());
		web.setDomain(panel.getDomain());
		web.setAccount(panel.getAccount());
		web.setCredential(panel.getPassword());
		web.setExcludeSimpleHostNames(panel.isSimpleExcluded());
		web.setPreemptiveAuthenticationType(panel.getPreemptive().name());
	}

	/**
	 * Appends the companion's text directly after the editor name, with no separator; the
	 * companion part is left out once unplug has cleared the controller.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer(256);
		sb.append(getEditorName());
		if (ci != null) {
			sb.append(ci.getCustomParameters().toString());
		}
		return sb.toString();
	}

	/**
	 * Reuses the first companion whose type equals the WebProxyCompanion class name and stops
	 * searching at that match. When none matches, a new WebProxyCompanion is wrapped in a
	 * controller and appended to the test case. Either way the panel's values are then copied in.
	 */
	public static void generateWebProxyCompanion(TestCaseInfo tc, WebProxyPanel panel) {
		CompanionController ci = null;
		WebProxyCompanion web = null;
		Iterator i = tc.companions.iterator();
		while (i.hasNext()) {
			CompanionController ici = (CompanionController) i.next();
			if (ici.getType().equals(WebProxyCompanion.class.getName())) {
				ci = ici;
				web = (WebProxyCompanion) ci.getCustomParameters();
				break;
			}
		}
		if (ci == null) {
			web = new WebProxyCompanion();
			ci = new CompanionController(tc, web);
			tc.companions.add(ci);
		}
		setupCompanion(web, panel);
	}

}
