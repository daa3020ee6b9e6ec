/*
 * Modal dialog that gathers the settings for one SNMP metric: host, port, community, OID, display
 * name, scale and protocol version. A tree view, given this dialog as its IObjectNodeViewer, fills
 * the OID, name, MIB name and description through showObjectNode, and the MIB and walk buttons
 * offer other ways to pick an OID. OK runs save, which validates and copies the fields into host,
 * port, oid, scale, community, name and snmpv1 and sets saved. Static last values carry host,
 * port, community and version into the next dialog.
 */
package com.obvelor.lisa.stats;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ContextHelpMgr;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.stats.snmp.MibParsePanel;
import com.obvelor.lisa.stats.snmp.SNMP4JWalker;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOTextField;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class SNMPAddDlg extends JDialog implements IObjectNodeViewer {

	protected static Log cat = LogFactory
			.getLog("com.obvelor.lisa.stats.SNMPAddDlg");

	public static final String title = ModuleLegacy.resources
			.get("stats.snmpi.addtitle");

	/**
	 * Null when no main LISA panel exists; each use checks for that.
	 */
	ContextHelpMgr helper = null;

	Window frame;

	JTextField hostTF;

	JTextField portTF;

	JTextField communityTF;

	JCheckBox snmpv2CB;

	JTextField oidTF;

	JTextField nameTF;

	JTextField mibnameTF;

	JTextArea descTF;

	JComboBox scaleCombo = new JComboBox(MetricCollector.SCALES_STRINGS);

	JComboBox defOIDsCombo;

	String host;

	String oid;

	int port;

	String scale;

	String community;

	String name;

	String mibName;

	String desc;

	boolean snmpv1;

	/**
	 * True only after save succeeds from the OK button; Cancel leaves it false, so callers can
	 * tell whether the copied values are usable.
	 */
	boolean saved = false;

	/**
	 * Static, so these values seed every later dialog instance; save updates them only on success.
	 */
	static String lastHost = "";

	static String lastOid = "";

	/**
	 * 161 is the standard SNMP agent port, used until a save changes it.
	 */
	static int lastPort = 161;

	static String lastCommunity = ModuleLegacy.resources
			.get("autogen.stats.snmp.SNMP4JWalker.str.2");

	static boolean lastSNMPv2 = false;

	public static ParameterList defOIDs;

	public static String[] defNames;


	public SNMPAddDlg(Window frame) {
		super(frame, title, Dialog.DEFAULT_MODALITY_TYPE);
		this.frame = frame;

		helper = LisaFrame.getLisaMainPanel() == null ? null : LisaFrame
				.getLisaMainPanel().getContextHelpMgr();

		// The help text stays until cleared, which done does when OK or Cancel closes the dialog.
		if (helper != null) {
			helper
					.setHelpTextIDUntilCleared(ModuleLegacy.resources
							.get("autogen.stats.SNMPAddDlg.str.0"));
		}

		setup();
	}

	private void setup() {
		try {
			JLabel l = null;
			JPanel base = new JPanel(new BorderLayout());
			base.setBorder(Borders.createGroupBox(ModuleLegacy.resources
					.get("stats.snmpi.mibobjT"), 0, 0, 0, 0));
			JPanel p = new JPanel(new BorderLayout());
			// Labels go in pb and fields in pc, each a seven-row grid, so a label lines up with
			// its field only while both are added in the same order; a new row means raising both
			// row counts.
			JPanel pb = new JPanel(new GridLayout(7, 1, 10, 5));
			JPanel pc = new JPanel(new GridLayout(7, 1, 10, 5));

			l = new JLabel(ModuleLegacy.resources.get("stats.snmpi.hostL"),
					SwingConstants.LEFT);
			hostTF = new ITKOTextField(lastHost, 20);
			pb.add(l);
			pc.add(hostTF);

			l = new JLabel(ModuleLegacy.resources.get("stats.snmpi.portL"),
					SwingConstants.LEFT);
			portTF = new JTextField(Integer.toString(lastPort), 10);
			pb.add(l);
			pc.add(portTF);

			l = new JLabel(ModuleLegacy.resources.get("stats.snmpi.commL")
					+ " ", SwingConstants.LEFT);
			communityTF = new ITKOTextField(lastCommunity, 20);
			pb.add(l);
			pc.add(communityTF);

			l = new JLabel(ModuleLegacy.resources.get("stats.snmpi.nameL"),
					SwingConstants.LEFT);
			nameTF = new ITKOTextField("", 20);
			pb.add(l);
			pc.add(nameTF);

			l = new JLabel(ModuleLegacy.resources.get("stats.snmpi.mib-nameL"),
					SwingConstants.LEFT);
			mibnameTF = new ITKOTextField("", 20);
			pb.add(l);
			pc.add(mibnameTF);

			l = new JLabel(ModuleLegacy.resources.get("stats.snmpi.oidL"),
					SwingConstants.LEFT);
			oidTF = new ITKOTextField("", 20);
			pb.add(l);
			pc.add(oidTF);

			l = new JLabel(ModuleLegacy.resources.get("stats.snmpi.scaleL"),
					SwingConstants.LEFT);
			scaleCombo.setEditable(false);
			scaleCombo.setSelectedItem(MetricCollector.AUTO_SCALE_STRING);
			pb.add(l);
			pc.add(scaleCombo);

			JPanel p3 = new JPanel(new BorderLayout());
			JPanel p4 = new JPanel(new BorderLayout());
			JPanel pb3 = new JPanel(new GridLayout(1, 1, 10, 5));
			JPanel pc3 = new JPanel(new GridLayout(1, 1, 10, 5));

			l = new JLabel(" ", SwingConstants.LEFT);
			snmpv2CB = new JCheckBox(ModuleLegacy.resources
					.get("stats.snmpi.snmpv"));
			// The box means SNMPv2; walkIt and save invert it into an SNMPv1 flag.
			snmpv2CB.setSelected(lastSNMPv2);
			pb3.add(l);
			pc3.add(snmpv2CB);

			p3.add(pb3, BorderLayout.WEST);
			p3.add(pc3, BorderLayout.CENTER);
			p4.add(p3, BorderLayout.NORTH);

			JPanel p2 = new JPanel(new BorderLayout());
			l = new JLabel(ModuleLegacy.resources.get("stats.snmpi.descL"),
					SwingConstants.LEFT);
			descTF = new JTextArea(6, 20);
			JScrollPane jpp = new JScrollPane(descTF);
			// Read-only, because the description comes only from the selected tree node.
			descTF.setEditable(false);
			descTF.setWrapStyleWord(true);
			descTF.setLineWrap(true);
			p2.add(l, BorderLayout.NORTH);
			p2.add(jpp, BorderLayout.CENTER);
			p2.add(p4, BorderLayout.SOUTH);
			base.add(p2, BorderLayout.CENTER);
			p.add(pb, BorderLayout.WEST);
			p.add(pc, BorderLayout.CENTER);
			base.add(p, BorderLayout.NORTH);

			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
			JButton ok = new JButton(ModuleLegacy.resources.get("common.ok.b"));
			buttonPanel.add(ok);
			ok.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (save()) {
						saved = true;
						done();
					}
				}
			});

			JButton mibIt = new JButton(ModuleLegacy.resources
					.get("stats.snmpi.mibB"));
			mibIt.setToolTipText(ModuleLegacy.resources
					.get("stats.snmpi.walkhelp"));
			buttonPanel.add(mibIt);
			mibIt.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					mibIt();
				}
			});

			JButton walkIt = new JButton(ModuleLegacy.resources
					.get("stats.snmpi.walkB"));
			walkIt.setToolTipText(ModuleLegacy.resources
					.get("stats.snmpi.walkhelp"));
			buttonPanel.add(walkIt);
			walkIt.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					walkIt();
				}
			});

			JButton cancel = new JButton(ModuleLegacy.resources
					.get("common.cancel.b"));
			buttonPanel.add(cancel);
			cancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					done();
				}
			});
			base.add(buttonPanel, BorderLayout.SOUTH);

			JSplitPane jsp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
					new SNMPObjectTreeView(this), base);
			jsp.setDividerLocation(175);
			ITKODialog.assignEnterEscButtons(jsp, ok, cancel);
			setContentPane(jsp);
		} catch (Exception ex) {
			cat.error(ModuleLegacy.resources.get("stats.snmpi.setupprob"), ex);
		}
	}

	public void showObjectNode(StatsNodeItem ni) {
		// Missing node values become empty text so that values from an earlier selection do not
		// remain.
		oidTF.setText(ni.oid == null ? "" : ni.oid);
		nameTF.setText(ni.name == null ? "" : ni.name);
		mibnameTF.setText(ni.mibName == null ? "" : ni.mibName);
		descTF.setText(ni.desc == null ? "" : ni.desc);
		// Moving the caret to 0 scrolls a long description back to its start.
		if (descTF.getLineCount() > 0)
			descTF.setCaretPosition(0);
		repaint();
	}

	private void mibIt() {
		// An empty result leaves the current OID in place.
		String oid = MibParsePanel.doParseMibGetOIDDialog(this);
		if (!StrUtil.isEmpty(oid))
			oidTF.setText(oid);
	}

	private void walkIt() {
		try {
			// A blank OID starts the walk from SNMP4JWalker.DEFAULT_STARTOID. No validation runs
			// first, so a non-numeric port or a failing walk lands in the catch, which shows the
			// error.
			String oid = oidTF.getText();
			if (oid.length() == 0)
				oid = SNMP4JWalker.DEFAULT_STARTOID;
			SNMP4JWalker w = new SNMP4JWalker(hostTF.getText(), Integer
					.parseInt(portTF.getText()), oid, communityTF.getText(),
					!snmpv2CB.isSelected());
			w.walkSNMPTree();
			SNMPWalkDlg dlg = new SNMPWalkDlg(frame, w.getWalkList());
			SwingMisc.showDialogBox(frame, dlg, true);
			// The walk dialog replaces the OID field only when the user saved a choice there.
			if (dlg.saved)
				oidTF.setText(dlg.savedOID);
		} catch (Throwable tw) {
			LisaGuiPanel
					.errorMsg(
							this,
							title,
							ModuleLegacy.resources.get("stats.snmpi.badgetMsg"),
							tw);
		}
	}

	/**
	 * Clears the help text set by the constructor before closing; OK and Cancel both end here.
	 */
	void done() {
		if (helper != null)
			helper.clearSetHelpText();
		dispose();
	}

	private boolean isEditorValid() {
		if (hostTF.getText().length() == 0) {
			LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources
					.get("stats.snmpi.needhostMsg"));
			return false;
		}

		// Resolving the name rejects unknown hosts before saving; a literal IP address needs no
		// lookup.
		try {
			InetAddress.getByName(hostTF.getText());
		} catch (UnknownHostException e) {
			LisaGuiPanel
					.errorMsg(
							this,
							title,
							ModuleLegacy.resources
									.get(
											"stats.snmpi.newHostUnreachable",
											new String[] { hostTF.getText() }));
			return false;
		}

		try {
			String s = portTF.getText();
			// A blank port is thrown into the same catch so it gets the same message as
			// non-numeric text; only integer syntax is checked, not the port range.
			if (s.length() == 0)
				throw new Exception();
			Integer.parseInt(s);
		} catch (Exception ex) {
			LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources
					.get("stats.snmpi.needportMsg"));
			return false;
		}

		if (oidTF.getText().length() == 0) {
			LisaGuiPanel.errorMsg(this, title, ModuleLegacy.resources
					.get("stats.snmpi.needoidMsg"));
			return false;
		}
		return true;
	}

	/**
	 * Save the user input
	 *
	 * @return true if okay, else puts up a popup and returns false
	 */
	public boolean save() {
		// isEditorValid has already shown its own popup, so save only reports false.
		if (!isEditorValid())
			return false;

		host = hostTF.getText();
		port = Integer.parseInt(portTF.getText());
		oid = oidTF.getText();
		scale = (String) scaleCombo.getSelectedItem();
		community = communityTF.getText();
		name = nameTF.getText();
		// A blank name falls back to the OID, e.g. OID 1.3.6 with no name saves the name 1.3.6.
		if (name.length() == 0)
			name = oid;
		snmpv1 = !snmpv2CB.isSelected();
		// Defaults are remembered only here, after validation has passed, so a cancelled or
		// rejected entry leaves the next dialog's defaults unchanged.
		lastHost = host;
		lastPort = port;
		lastCommunity = community;
		lastSNMPv2 = !snmpv1;
		return true;
	}

}
