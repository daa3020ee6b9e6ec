/*
 * Swing panel that edits the alert email settings of one MetricCollector: the low and high
 * thresholds, optional SMTP user, password and port, sender, subject, message, mail host and
 * recipient list. setMetricCollector must come first, since display, setDefaultValues and save all
 * read the collector field. display copies the collector's AlertEmail into the fields,
 * isEditorValid checks them, and save writes them back. doDialog wraps the panel in a dialog whose
 * OK button runs validation, then save, and only then reports true. The test button sends a
 * message from the current field values without saving.
 */
package com.obvelor.lisa.perfmgr;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.OneColTableModel;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.stats.MetricCollector;
import com.obvelor.util.JavaMail;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridBagHelper;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class AlertEmailEditor extends JPanel {
	
	/**
	 * Title for the error box shown when validation fails in doDialog.
	 */
	private static final String title = ModuleLegacy.resources.get("perfmgr.alemed.title");

	/**
	 * Text that display treats like an empty low or high field, so a field holding exactly "0.0"
	 * is replaced by the stored value.
	 */
	@NonNls private static final String ZERO = "0.0";
	/**
	 * Collector being edited; null until setMetricCollector, and isEditorValid and save do nothing
	 * while it is null.
	 */
	private MetricCollector mc = null;
	/**
	 * Set only by the OK handler after a successful save, and returned by doDialog.
	 */
	private boolean saved = false;

	public AlertEmailEditor() {	setup(); }

	/**
	 * Returns true only if OK passed isEditorValid and save ran; closing the window any other way
	 * leaves the flag as it was.
	 */
	public boolean doDialog(Component parent) {
		final JDialog dlg = new JDialog(SwingMisc.getOwnerWindow(parent),
				ModuleLegacy.resources.get("editor.rundocmetricsed.editalertMsg"));
		// Closing the window with alerts ticked but no mail host and no recipients drops the
		// collector's alert email completely.
		dlg.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				if (enableCB.isSelected() && mailHost.getText().equals("") && toModel.getRowData().size() == 0)
					mc.setAlertEmail(null);
			}
		});
		JPanel p = new JPanel(new BorderLayout());
		p.add(this, BorderLayout.CENTER);
		OkCancelPanel okp = new OkCancelPanel();
		okp.getOk().addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A non-null message means a check failed; the dialog stays open and nothing is
				// saved.
				String msg = isEditorValid();
				if (msg != null) {
					LisaGuiPanel.errorMsg(dlg, title, msg);
					return;
				}
				save();
				dlg.dispose();
				// The flag is set after dispose, so doDialog reads it only after the dialog's show
				// call has returned.
				saved = true;
			}
		});
		okp.getOk().setText(ModuleLegacy.resources.get("autogen.perfmgr.AlertEmailEditor.str.0"));
		// Only OK is visible, but Cancel is still passed to the Enter/Escape binding below.
		okp.getCancel().setVisible(false);
		p.add(okp, BorderLayout.SOUTH);
		dlg.setContentPane(p);
		ITKODialog.assignEnterEscButtons(p, okp.getOk(), okp.getCancel());
		SwingMisc.showDialogBox(parent, dlg, true);
		dlg.setSize(300, 200);
		dlg.setResizable(true);
		return saved;
	}

	private JCheckBox enableCB = new JCheckBox(ModuleLegacy.resources.get("perfmgr.alemed.enable"));
	private JCheckBox enableAuthentication = new JCheckBox(
			ModuleLegacy.resources.get("perfmgr.alemed.smtp.authenticate"));
	private JPanel infoPanel = new JPanel(new GridBagLayout());
	private JTextField lowTF = new JTextField(10);
	private JTextField highTF = new JTextField(10);
	private JTextField userTF = new JTextField(10);
	private JTextField portNumberTF = new JTextField(10);
	private JPasswordField passwordTF = new JPasswordField(10);

	private JTextField fromTF = new ITKOTextField(AlertEmail.lisaSenderEmailAddr, 20);
	private JTextField subTF = new ITKOTextField(20);
	private JTextField msgTF = new ITKOTextField(40);
	private PrefillCombo mailHost = new PrefillCombo("lisa.alert.email.defHosts", System.getProperties(), null,
			LisaPrefs.getLisaPrefsObj(), true, this);
	private OneColTableModel toModel = new OneColTableModel(ModuleLegacy.resources.get("perfmgr.alemed.email"),
			new LinkedList());
	private com.obvelor.lisa.dynexec.BrandedTable toTable;
	private JButton testMe = new JButton(ModuleLegacy.resources.get("perfmgr.alemed.testmail"));

	/**
	 * Builds the layout: the enable box on top, a scrollable grid of fields in the centre, then
	 * the recipients table and the test button as the last rows.
	 */
	private void setup() {
		setLayout(new BorderLayout());
		add(enableCB, BorderLayout.NORTH);
		enableCB.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Ticking or unticking enables or disables the whole field group, then fills a
				// blank low or high value.
				flipInfoSwitchPanel(enableCB.isSelected());
				setDefaultValues();
			}
		});
		enableAuthentication.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				flipAutheticationInfoSwitchPanel(enableAuthentication.isSelected());
				setDefaultValues();
			}
		});
		testMe.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				checkMailStatus();
			}
		});
		GridBagHelper.addRow2GB(infoPanel, ModuleLegacy.resources.get("perfmgr.alemed.lowval"), lowTF);
		GridBagHelper.addRow2GB(infoPanel, ModuleLegacy.resources.get("perfmgr.alemed.highval"), highTF);
		GridBagHelper.addRow2GB(infoPanel, "", enableAuthentication);
		GridBagHelper.addRow2GB(infoPanel, ModuleLegacy.resources.get("perfmgr.alemed.smtp.username"), userTF);
		GridBagHelper.addRow2GB(infoPanel, ModuleLegacy.resources.get("perfmgr.alemed.smtp.password"), passwordTF);
		GridBagHelper.addRow2GB(infoPanel, ModuleLegacy.resources.get("perfmgr.alemed.smtp.port"), portNumberTF);
		GridBagHelper.addRow2GB(infoPanel, ModuleLegacy.resources.get("perfmgr.alemed.from"), fromTF);
		GridBagHelper.addRow2GB(infoPanel, ModuleLegacy.resources.get("perfmgr.alemed.subject"), subTF);
		GridBagHelper.addRow2GB(infoPanel, ModuleLegacy.resources.get("perfmgr.alemed.msginc"), msgTF);
		{
			// The prefill combo's component may not be a JComponent, so the preferred size is set
			// only when the cast is possible.
			Component mailComponent = mailHost.getComponent();
			if (mailComponent instanceof JComponent) {
				((JComponent) mailComponent).setPreferredSize(new Dimension(100, 25));			
			}
			GridBagHelper.addRow2GB(infoPanel, ModuleLegacy.resources.get("perfmgr.alemed.emserver"), mailComponent);
		}
		toTable = new com.obvelor.lisa.dynexec.BrandedTable(toModel, toModel, true,
				ModuleLegacy.resources.get("perfmgr.alemed.recipients"));
		toTable.getTable().setPreferredScrollableViewportSize(new Dimension(100, 200));
		GridBagHelper.addRow2GB(infoPanel, "", toTable);
		GridBagHelper.addRow2GB(infoPanel, "", testMe);
		JScrollPane scrollInfoPanel = new JScrollPane(infoPanel);
		add(scrollInfoPanel, BorderLayout.CENTER);
		SwingMisc.repaintContainer(this);
	}
	
	/**
	 * Fills a blank low or high field from a new AlertEmail built with the collector's short name;
	 * text already in a field is kept, and the collector must be set.
	 */
	public void setDefaultValues() {
		AlertEmail a = new AlertEmail(mc.getShortName());
		if (StrUtil.isEmpty(lowTF.getText()))
			lowTF.setText(String.valueOf(a.getLow()));
		if (StrUtil.isEmpty(highTF.getText()))
			highTF.setText(String.valueOf(a.getHigh()));
	}

	public void setMetricCollector(MetricCollector mc) {
		this.mc = mc;
		if (mc == null)
			return;
		display();
	}

	/**
	 * Field text already typed wins over stored values, except that empty or "0.0" thresholds and
	 * an empty or default sender are replaced. For example, if lowTF holds "0.0" and the stored
	 * low is 5, the field becomes "5.0". With no alert email, every control is unticked and
	 * disabled.
	 */
	public void display() {
		AlertEmail a = mc.getAlertEmail();
		if (a == null) {
			enableCB.setSelected(false);
			flipInfoSwitchPanel(false);
			enableAuthentication.setSelected(false);
			flipAutheticationInfoSwitchPanel(false);
			return;
		}
		if (!lowTF.getText().equals(ZERO) && !(StrUtil.isEmpty(lowTF.getText())))
			lowTF.setText(lowTF.getText());
		else
			lowTF.setText(String.valueOf(a.getLow()));

		if (!highTF.getText().equals(ZERO) && !(StrUtil.isEmpty(highTF.getText())))
			highTF.setText(highTF.getText());
		else
			highTF.setText(String.valueOf(a.getHigh()));
		if (!StrUtil.isEmpty(userTF.getText()))
			userTF.setText(userTF.getText());
		else {
			userTF.setText(a.getUser());
			// A stored user name counts as authentication being on, so its box is ticked and its
			// fields are enabled.
			if (a.getUser() != null) {
				enableAuthentication.setSelected(true);
				flipAutheticationInfoSwitchPanel(true);
			} else
				flipAutheticationInfoSwitchPanel(false);
		}

		if (!StrUtil.isEmpty(passwordTF.getText()))
			passwordTF.setText(passwordTF.getText());
		else
			passwordTF.setText(a.getPassword());
		
		if (!StrUtil.isEmpty(portNumberTF.getText()))
			portNumberTF.setText(portNumberTF.getText());
		else
			portNumberTF.setText(a.getPort());

		if (!StrUtil.isEmpty(subTF.getText()))
			subTF.setText(subTF.getText());
		else
			subTF.setText(a.getSub());

		if (!StrUtil.isEmpty(fromTF.getText()) && !fromTF.getText().equals(AlertEmail.lisaSenderEmailAddr))
			fromTF.setText(fromTF.getText());
		else
			fromTF.setText(a.getFrom());

		if (!StrUtil.isEmpty(msgTF.getText()))
			msgTF.setText(msgTF.getText());
		else
			msgTF.setText(a.getMsg());

		// A filled mail host leaves the enable box and field group as they are; an empty one loads
		// the stored host and enables the fields, ticking the box only if recipients are stored.
		if (!StrUtil.isEmpty(mailHost.getText()))
			mailHost.setText(mailHost.getText());
		else {
			mailHost.setText(a.getMailHost());
			{
				if (a.getToList().size() != 0)
					enableCB.setSelected(true);
			}
			flipInfoSwitchPanel(true);
		}
		// Recipients always come from the stored alert email, whatever the table showed before.
		toModel.setRowData(a.getToList());
	}

	/**
	 * Disabling also unticks authentication and disables its fields; enabling leaves those fields
	 * to follow the authentication box.
	 */
	private void flipInfoSwitchPanel(boolean enable) {
		lowTF.setEnabled(enable);
		highTF.setEnabled(enable);
		fromTF.setEnabled(enable);
		subTF.setEnabled(enable);
		msgTF.setEnabled(enable);
		mailHost.getComponent().setEnabled(enable);
		toModel.setEditable(enable);
		enableAuthentication.setEnabled(enable);
		if (!enable) {
			enableAuthentication.setSelected(enable);
			flipAutheticationInfoSwitchPanel(enable);
		}

	}

	private void flipAutheticationInfoSwitchPanel(boolean enable) {
		userTF.setEnabled(enable);
		passwordTF.setEnabled(enable);
		portNumberTF.setEnabled(enable);

	}

	/**
	 * Returns null when the values are acceptable, there is no collector, or alerts are off;
	 * otherwise returns the first failing message. The checks run in order: numbers, low not above
	 * high, mail host, at least one recipient, no empty recipient. For example, low "5" and high
	 * "2" give the bad-low message, and low "abc" gives the bad-numbers message.
	 */
	public String isEditorValid() {
		if (mc == null)
			return null;
		if (enableCB.isSelected()) {
			AlertEmail a = mc.getAlertEmail();
			if (a == null) {
				// Validation uses a new AlertEmail when none exists, without attaching it to the
				// collector.
				a = new AlertEmail(mc.getShortName());
			}
			List toList = a.getToList();
			if (toModel.getRowData() != null)
				toList = toModel.getRowData();
			double l, h;
			try {
				l = Double.parseDouble(lowTF.getText());
				h = Double.parseDouble(highTF.getText());
				if (l > h) return ModuleLegacy.resources.get("perfmgr.alemed.badlownumMsg");
			} catch (Exception ex) {
				return ModuleLegacy.resources.get("perfmgr.alemed.badnumbersMsg");
			}
			if (StrUtil.isEmpty(mailHost.getText()))
				return ModuleLegacy.resources.get("perfmgr.alemed.needemserverMsg");
			// The recipient list was taken from the table just above, so this checks what the
			// user entered, not what was saved before.
			if (toList.size() == 0) return ModuleLegacy.resources.get("perfmgr.alemed.needrecipientMsg");
			// Commits any cell still being edited before each recipient entry is checked for
			// emptiness.
			SwingMisc.endTableCellEditing(toTable.getTable());
			for (Iterator i = toList.iterator(); i.hasNext();) {
				String s = (String) i.next();
				if (StrUtil.isEmpty(s))
					return ModuleLegacy.resources.get("perfmgr.alemed.emptyrecipientMsg");
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * Unparseable text becomes 0.0; save expects isEditorValid to have rejected such text first.
	 */
	private static double getDouble(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception ex) {
			return 0.0;
		}
	}

	/**
	 * Must run after isEditorValid() has passed; with the box ticked it uses the collector's
	 * AlertEmail, attaching a new one when none exists.
	 */
	public void save() {
		if (mc == null)
			return;
		if (!enableCB.isSelected())
			mc.setAlertEmail(null);
		else {
			AlertEmail a = mc.getAlertEmail();
			if (a == null) {
				a = new AlertEmail(mc.getShortName());
				mc.setAlertEmail(a);
			}
			// With authentication unticked, the stored user, password and port are cleared rather
			// than taken from the fields.
			if (!enableAuthentication.isSelected()) {
				a.setUser(null);
				a.setPassword(null);
				a.setPort(null);
			}
			else {
				a.setUser(userTF.getText());
				a.setPassword(passwordTF.getText());
				a.setPort(portNumberTF.getText());
			}
			a.setLow(getDouble(lowTF.getText()));
			a.setHigh(getDouble(highTF.getText()));
			a.setFrom(fromTF.getText());
			a.setSub(subTF.getText());
			a.setMsg(msgTF.getText());
			a.setMailHost(mailHost.getText());
			if (!StrUtil.isEmpty(mailHost.getText()))
				a.setToList(mc.getAlertEmail().getToList());
			a.setToList(toModel.getRowData());
			// Records the host in the combo's saved entries so it can be offered again later.
			mailHost.saveCurrentEntry();
		}
	}

	/**
	 * Sends one message with the current field values, using the default sender when the sender
	 * field is empty. Credentials and port are used only when all three fields are filled,
	 * whatever the authentication box shows. Failures are shown in an error box.
	 */
	public void checkMailStatus() {
		String lisaSenderEmailAddr = fromTF.getText();

		if (StrUtil.isEmpty(lisaSenderEmailAddr))
			lisaSenderEmailAddr = AlertEmail.lisaSenderEmailAddr;
		String subjectTest = subTF.getText().toString();
		String body = msgTF.getText().toString();
		JavaMail jm = null;
		if (!StrUtil.isEmpty(userTF.getText().toString()) && !StrUtil.isEmpty(passwordTF.getText().toString())
				&& !StrUtil.isEmpty(portNumberTF.getText().toString()))
			jm = new JavaMail(mailHost.getText(), userTF.getText(), passwordTF.getText(), portNumberTF.getText());
		else
			jm = new JavaMail(mailHost.getText());

		try {
			jm.sendMessage(convertListToHash(toModel.getRowData()), lisaSenderEmailAddr, lisaSenderEmailAddr,
					subjectTest, body);
		} catch (Exception e) {
			LisaGuiPanel.errorMsg(null, ModuleLegacy.resources.get("perfmgr.alemed.testmail"),
					ModuleLegacy.resources.get("perfmgr.alemed.testmail"), e);
		}
	}

	/**
	 * Each address maps to itself, so duplicate recipients collapse into one entry.
	 */
	private static Hashtable convertListToHash(List l) {
		Hashtable ht = new Hashtable(l.size());
		for (Object o : l)
			ht.put(o, o);
		return ht;
	}
}
