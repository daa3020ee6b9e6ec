/*
 * Swing editor for a JDBC test step. setup builds the connection, execution, SQL and parameter
 * panels once; display copies the node's attributes into those controls; isEditorValid checks
 * them; save writes them back to the node. The test buttons validate, save, then run a temporary
 * JDBCNode through doExec inside a processing dialog, show the returned message, reload via
 * display and switch to the result tab when rows came back. A null driverTF marks that setup has
 * not run yet, and ni and tc are set there, so display must run before save, isEditorValid or a
 * test.
 */
package com.obvelor.lisa.jdbc;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.CustomEditor;
import com.obvelor.lisa.editor.NodeListDropdown;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.gui.ViewResultMasterPanel;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.cpdlg.ClasspathDlg;
import com.obvelor.util.cpdlg.ClasspathFilter;
import com.obvelor.util.netbeans.EditorType;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.PrefillCombo;
import com.obvelor.util.swing.controls.ITKOTextField;
import com.obvelor.util.swing.layouts.ExpressionLayout;
import com.obvelor.util.swing.panels.ProcessingCallback;
import com.obvelor.util.swing.panels.ProcessingDialogCancelledException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings({"unchecked", "rawtypes"})
public class JDBCNodeEditor extends CustomEditor {
	@NonNls
	public static final String CLASS = "com.obvelor.lisa.jdbc.JDBCNodeEditor";
	// Logger; the shown code uses it only to record a cancelled test.
	protected static Log cat = LogFactory.getLog(CLASS);
	public static final String NAME = JDBCNodeController.NAME;

	protected TestCaseInfo tc;
	protected TestNodeInfo ni;

	protected JTabbedPane tabs = null;
	protected ViewResultMasterPanel rv = null;

	// Static, so one driver dialog is shared by all editor instances; doDriverDlg creates it on
	// first use and reuses it afterwards.
	protected static ClasspathDlg driverDlg = null;

	private PrefillCombo driverTF = null;
	private JCheckBox dataSourceCB = null;
	private PrefillCombo connectTF = null;
	protected JTextField maxRowsTF = null;

	private PrefillCombo jndiFactoryTF = null;
	private PrefillCombo jndiServerURLTF = null;
	private JTextField jndiDataSourceNameTF = null;

	private JButton driverB = null;
	private JTextField userTF = null;
	private JTextField passwordTF = null;
	protected NetBeansEditorPanel sqlTF = null;
	private JCheckBox keepOpenCB = null;
	private JCheckBox useConnPoolCB = null;

	protected JCheckBox resultSetCB = null;
	protected NodeListDropdown onError = null;

	protected JPanel conn = null;

	protected JDBCNodeParamModel model = null;
	protected JDBCNodeParamPanel jbdcParamPanel = null;

	// Empties conn and re-adds every connection control under its layout key, so repeated calls
	// never duplicate children. It runs from setup and on each data-source checkbox change, so all
	// the controls it adds must already exist.
	@SuppressWarnings("deprecation")
	protected void buildConnectPanel() {
		conn.removeAll();
		conn.add("driverLabel", new JLabel(ModuleLegacy.resources.get("jdbc.editor.driverL"), JLabel.RIGHT));

		conn.add("driver", driverTF.getComponent());
		conn.add("button", driverB);

		conn.add("cnxnLabel", new JLabel(ModuleLegacy.resources.get("jdbc.editor.connectL"), JLabel.RIGHT));
		conn.add("cnxn", connectTF.getComponent());

		conn.add("maxLabel", new JLabel(ModuleLegacy.resources.get("jdbc.editor.maxrowsL"), JLabel.RIGHT));
		conn.add("max", maxRowsTF);

		conn.add("dataSource", dataSourceCB);
		conn.add("jndiFactoryLabel", new JLabel(ModuleLegacy.resources.get("jdbc.editor.jndiFactoryL")));
		conn.add("jndiFactory", jndiFactoryTF.getComponent());
		conn.add("jndiServerURLLabel", new JLabel(ModuleLegacy.resources.get("jdbc.editor.jndiServerURLL")));
		conn.add("jndiServerURL", jndiServerURLTF.getComponent());
		conn.add("jndiDataSourceNameLabel", new JLabel(ModuleLegacy.resources.get("jdbc.editor.jndiDsNameL")));
		conn.add("jndiDataSourceName", jndiDataSourceNameTF);
	}

	// Creates the user, password, keep-open, pool, result-set and on-error controls. Those fields
	// stay null until setup calls this while building topHolder.
	protected JPanel buildExecutionPanel() {
		userTF = new ITKOTextField(10);
		passwordTF = new JPasswordField(10);
		keepOpenCB = new JCheckBox(ModuleLegacy.resources.get("jdbc.editor.keepconnopen") + " ");
		useConnPoolCB = new JCheckBox(ModuleLegacy.resources.get("jdbc.editor.useconnpool") + " ");
		// Pooling and keep-open exclude each other: selecting the pool disables keep-open, and
		// deselecting it enables keep-open again.
		useConnPoolCB.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				keepOpenCB.setEnabled(!useConnPoolCB.isSelected());
			}
		});

		resultSetCB = new JCheckBox(ModuleLegacy.resources.get("jdbc.editor.getsressetCB") + " ");
		onError = new NodeListDropdown(false, true);

		JPanel panel = new JPanel(new ExpressionLayout("JDBCStepEditorExec"));
		panel.add("userLabel", new JLabel(ModuleLegacy.resources.get("jdbc.editor.userL"), JLabel.RIGHT));
		panel.add("user", userTF);

		panel.add("pwLabel", new JLabel(ModuleLegacy.resources.get("jdbc.editor.pwdL"), JLabel.RIGHT));
		panel.add("pw", passwordTF);

		panel.add("keepOpen", keepOpenCB);
		panel.add("useConnPool", useConnPoolCB);
		panel.add("resultSet", resultSetCB);
		panel.add("onErrorLabel", new JLabel(ModuleLegacy.resources.get("jdbc.editor.onexL"), JLabel.RIGHT));
		panel.add("onError", onError);
		panel.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("jdbc.editor.execinfoT")));

		return panel;
	}

	@SuppressWarnings("deprecation")
	protected void setup() {
		ni = getController().getTestNode();
		tc = ni.getTestCaseInfo();

		// While no driver dialog exists yet, the classpath dialog support is prepared on every
		// setup.
		if (driverDlg == null) {
			ClasspathDlg.prepareForUse();
		}

		// Each prefill combo offers entries under its own property key, drawn from system
		// properties and LISA preferences; save later records the current entry through
		// saveCurrentEntry.
		driverTF = new PrefillCombo("lisa.prefill.jdbc.jdbcDrivers", System.getProperties(), null,
				LisaPrefs.getLisaPrefsObj(), true, null);
		connectTF = new PrefillCombo("lisa.prefill.jdbc.jdbcConnectionURLs", System.getProperties(), null,
				LisaPrefs.getLisaPrefsObj(), true, null);
		maxRowsTF = new JTextField(8);

		jndiFactoryTF = new PrefillCombo("lisa.prefill.jdbc.jndiFactories", System.getProperties(), null,
				LisaPrefs.getLisaPrefsObj(), true, null);
		jndiServerURLTF = new PrefillCombo("lisa.prefill.jdbc.jndiServerURLs", System.getProperties(), null,
				LisaPrefs.getLisaPrefsObj(), true, null);
		jndiDataSourceNameTF = new ITKOTextField(20);

		driverTF.setWidth(20);
		connectTF.setWidth(20);

		conn = new JPanel(new ExpressionLayout("JDBCStepEditorCnxn"));
		conn.setBorder(Borders.createGroupBox(ModuleLegacy.resources.get("jdbc.editor.conninfoT")));

		dataSourceCB = new JCheckBox(ModuleLegacy.resources.get("jdbc.editor.use2datasource"));
		// A ChangeListener fires on every button-model change, such as press or rollover, not only
		// on selection, so the panel may be rebuilt several times per click; removeAll keeps each
		// rebuild identical.
		dataSourceCB.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				buildConnectPanel();
			}
		});

		driverB = new JButton(" ...");
		driverB.setBorder(BorderFactory.createEtchedBorder());
		driverB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doDriverDlg();
			}
		});

		buildConnectPanel();

		JPanel sqlTop = ClientUtils.getTitlePanel(ModuleLegacy.resources.get("jdbc.editor.sqlT"));
		JPanel sqlPanel = new JPanel(new BorderLayout());

		JPanel sqlTEPanel = new JPanel(new BorderLayout());
		sqlTF = new NetBeansEditorPanel(EditorType.SQL);
		sqlTF.setEditable(true);
		sqlTF.setText("");
		sqlTEPanel.add(sqlTF, BorderLayout.CENTER);
		sqlPanel.add(sqlTEPanel, BorderLayout.CENTER);
		sqlPanel.add(sqlTop, BorderLayout.NORTH);

		// time for buttons
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.setBorder(BorderFactory.createEtchedBorder());
		JButton testConnect = new JButton(ModuleLegacy.resources.get("jdbc.editor.testconnB"));
		buttons.add(testConnect);
		testConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				testExec(true);
			}
		});

		JButton testSQL = new JButton(ModuleLegacy.resources.get("jdbc.editor.testsqlB"));
		buttons.add(testSQL);
		testSQL.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				testExec(false);
			}
		});

		// The parameter model starts from the node's jdbcParam and IsStoredProc attributes; save
		// writes both back from the model.
		model = new JDBCNodeParamModel((JDBCNodeParams) ni.getAttribute("jdbcParam"),
				(Boolean) ni.getAttribute("IsStoredProc"));
		jbdcParamPanel = new JDBCNodeParamPanel(model, ni.getTestCaseInfo());
		sqlPanel.add(jbdcParamPanel, BorderLayout.SOUTH);

		// Passing jbdcParamPanel to the split pane moves it out of sqlPanel, because a Swing
		// component has only one parent. It ends up below the SQL editor, with the divider
		// starting 160 pixels down.
		JSplitPane innerJsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, sqlPanel, jbdcParamPanel);
		innerJsp.setDividerLocation(160);

		JPanel topHolder = new JPanel(new GridBagLayout());
		// Weights 0.6 and 0.4 split extra width between the connection panel and the execution
		// panel.
		topHolder.add(conn,
				new GridBagConstraints(0, 0, 1, 1, 0.6, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));
		topHolder.add(buildExecutionPanel(),
				new GridBagConstraints(1, 0, 1, 1, 0.4, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
						new Insets(0, 0, 0, 0), 0, 0));

		JSplitPane jsp = new JSplitPane(JSplitPane.VERTICAL_SPLIT, topHolder, innerJsp);

		JPanel base = new JPanel(new BorderLayout());
		base.add(jsp, BorderLayout.CENTER);
		base.add(buttons, BorderLayout.SOUTH);

		rv = new ViewResultMasterPanel(false, true);

		// Tab order matters: testExec selects index 1 to show the result view after rows are
		// returned.
		tabs = new JTabbedPane(JTabbedPane.BOTTOM);
		tabs.add(ModuleLegacy.resources.get("jdbc.editor.base"), base);
		tabs.add(ModuleLegacy.resources.get("jdbc.editor.resset"), rv);

		setLayout(new BorderLayout());
		add(tabs, BorderLayout.CENTER);
	}

	// Calls setup lazily on the first display. The casts require dataSourceConnect, keepOpen and
	// resultSet to be Boolean and maxRows to be non-null, or an exception is thrown; a missing
	// usePool counts as false.
	public void display() {
		if (driverTF == null) {
			setup();
		}

		driverTF.setText((String) ni.getAttribute("driver"));
		dataSourceCB.setSelected(((Boolean) ni.getAttribute("dataSourceConnect")).booleanValue());
		jndiFactoryTF.setText((String) ni.getAttribute("jndiFactory"));
		jndiServerURLTF.setText((String) ni.getAttribute("jndiServerURL"));
		jndiDataSourceNameTF.setText((String) ni.getAttribute("jndiDataSourceName"));
		connectTF.setText((String) ni.getAttribute("connect"));
		userTF.setText((String) ni.getAttribute("user"));
		passwordTF.setText((String) ni.getAttribute("password"));
		maxRowsTF.setText(ni.getAttribute("maxRows").toString());
		keepOpenCB.setSelected(((Boolean) ni.getAttribute("keepOpen")).booleanValue());
		Object usePool = ni.getAttribute("usePool");
		useConnPoolCB.setSelected(usePool == null ? false : ((Boolean) usePool).booleanValue());
		// setSelected fires the item listener only when the state changes, so keep-open is
		// disabled explicitly for the case where the pool was already selected.
		if (useConnPoolCB.isSelected()) {
			keepOpenCB.setEnabled(false);
		}

		resultSetCB.setSelected(((Boolean) ni.getAttribute("resultSet")).booleanValue());

		String tmp = (String) ni.getAttribute("sql");
		sqlTF.setText(tmp);
		// The caret is moved to the top only for non-empty SQL, so a long statement opens at its
		// start.
		if (tmp != null && tmp.length() > 0) {
			sqlTF.setCaretPosition(0);
		}
		onError.setList(tc.getNodes());
		tmp = (String) ni.getAttribute("onSQLError");
		// A missing or empty on-error target defaults to "fail".
		if (StrUtil.isEmpty(tmp)) {
			tmp = "fail";
		}
		onError.setCurrentNodeName(tmp);

		rv.setNodeInfo(tc, ni);
	}

	private void doDriverDlg() {
		if (driverDlg == null) {
			driverDlg = ClasspathDlg.makeClasspathDlg(this, ClasspathFilter.getClassFilter());
		}
		// A null result leaves the driver field unchanged.
		String nc = driverDlg.getClassFromUser();
		if (nc != null) {
			driverTF.setText(nc);
		}
	}

	// Returns the first failing check's message, or whatever model.validate() returns once every
	// field check passes; testExec treats any non-null value as an error. A driver is always
	// required, but a connection URL is required only without a data source.
	public String isEditorValid() {
		if (driverTF.getText().length() < 1) {
			return ModuleLegacy.resources.get("jdbc.editor.needdriverMsg", new String[] { NAME });
		}
		if (!dataSourceCB.isSelected()) {
			if (connectTF.getText().length() < 1) {
				return ModuleLegacy.resources.get("jdbc.editor.needconnstringMsg", new String[] { NAME });
			}
		}
		String s = maxRowsTF.getText();
		// maxRows must parse as an int with no trimming, so "" , "abc" and " 5" all fail here;
		// this also keeps new Integer in save and doExec from throwing.
		try {
			Integer.parseInt(s);
		} catch (Exception ex) {
			return ModuleLegacy.resources.get("jdbc.editor.needrowcountMsg", new String[] { NAME });
		}
		if (!onError.isNodeValid()) {
			return ModuleLegacy.resources.get("jdbc.editor.neednodeMsg", new String[] { NAME });
		}
		// sql can be null for testing just the connection

		sqlTF.getText();

		return model.validate();
	}

	// Stores the node response first, then each attribute. Any exception, such as a non-numeric
	// maxRows, skips the remaining puts, keeps the ones already made and shows an error instead of
	// propagating.
	public void save() {
		try {
			ni.getTestCaseInfo().getTestExec().saveNodeResponse(ni.getName(), ni.getRet());

			ni.putAttribute("driver", driverTF.getText().trim());
			ni.putAttribute("dataSourceConnect", new Boolean(dataSourceCB.isSelected()));
			ni.putAttribute("jndiFactory", jndiFactoryTF.getText());
			ni.putAttribute("jndiServerURL", jndiServerURLTF.getText());
			ni.putAttribute("jndiDataSourceName", jndiDataSourceNameTF.getText());
			ni.putAttribute("connect", connectTF.getText());
			ni.putAttribute("user", userTF.getText());
			ni.putAttribute("password", passwordTF.getText());
			ni.putAttribute("onSQLError", onError.getCurrentNodeName());
			ni.putAttribute("maxRows", new Integer(maxRowsTF.getText()));
			ni.putAttribute("keepOpen", new Boolean(keepOpenCB.isSelected()));
			ni.putAttribute("usePool", new Boolean(useConnPoolCB.isSelected()));
			ni.putAttribute("resultSet", new Boolean(resultSetCB.isSelected()));

			ni.putAttribute("sql", sqlTF.getText());
			ni.putAttribute("jdbcParam", model.getJDBCNodeParams());
			ni.putAttribute("IsStoredProc", Boolean.valueOf(model.isStoredProcedure()));
			// Each prefill combo records its current entry only after all attributes were written.
			driverTF.saveCurrentEntry();
			connectTF.saveCurrentEntry();
			jndiFactoryTF.saveCurrentEntry();
			jndiServerURLTF.saveCurrentEntry();
		} catch (Exception ex) {
			LisaGuiPanel.errorMsg(this, NAME, ModuleLegacy.resources.get("jdbc.editor.badsaveMsg"), ex);
		}
	}

	public String toString() {
		return NAME;
	}

	// Called by both buttons: true tests only the connection, false also runs the SQL.
	private void testExec(boolean connectOnly) {
		try {
			String emsg = isEditorValid();
			if (emsg != null) {
				LisaGuiPanel.errorMsg(this, NAME, emsg);
				return;
			}

			// save the setup so we get an accurate test
			save();

			// The anonymous callback cannot assign a local variable, so the message from doExec is
			// passed out through this buffer.
			final StringBuffer sb = new StringBuffer();
			LisaGuiPanel.doProcessingDialog(ModuleLegacy.resources.get("jdbc.editor.testing"), this,
					ModuleLegacy.resources.get("jdbc.editor.communicating"), new ProcessingCallback() {
						public void doCallback(Object o) throws Throwable {
							sb.append(doExec(connectOnly));
						}
					}, true);

			LisaGuiPanel.infoMsg(this, NAME, sb.toString());

			// Reloads the controls from the node; doExec has already set the node's return value,
			// so the result view gets the new result set.
			display(); // force it to reload from the node

			JDBCResultSetCache rsc = (JDBCResultSetCache) ni.getRet();
			// Stays on the edit tab when no result set came back or it has zero rows.
			if (rsc != null && rsc.getRowCount() > 0) {
				tabs.setSelectedIndex(1);
			}
		} catch (ProcessingDialogCancelledException pce) {

			String infoMsg = "User cancelled JDBC connection/SQL test.";
			cat.info(infoMsg);
		} catch (SQLException ex) {
			LisaGuiPanel.errorMsg(this, NAME,
					ModuleLegacy.resources.get("jdbc.editor.wasexMsg", new String[] { ex.toString() }), ex);

		} catch (Throwable ex) {
			LisaGuiPanel.errorMsg(this, NAME, ModuleLegacy.resources.get("jdbc.editor.badsetupMsg"), ex);
		}
	}

	// Builds a throwaway node from the current control values, not from the saved attributes, and
	// executes it against the test case's TestExec. The message is chosen in order: result set (or
	// its warnings variant), update count for non-empty SQL, connect-only success, then generic
	// success.
	protected String doExec(boolean connectOnly) throws Exception {
		JDBCResultSetCache rsc = null;

		JDBCNode n = new JDBCNode();
		n.setName(ModuleLegacy.resources.get("jdbc.editor.testnode"));

		n.setDriver(driverTF.getText().trim());
		n.setMaxRows(new Integer(maxRowsTF.getText()));
		n.setDataSourceConnect(dataSourceCB.isSelected());
		n.setJndiDataSourceName(jndiDataSourceNameTF.getText());
		n.setJndiFactory(jndiFactoryTF.getText());
		n.setJndiServerURL(jndiServerURLTF.getText());
		n.setConnect(connectTF.getText());
		n.setUser(userTF.getText());
		n.setPassword(passwordTF.getText());
		n.setOnSQLError(onError.getCurrentNodeName());
		n.setResultSet(resultSetCB.isSelected());
		n.setParamModel(model);
		// force cnxn testing
		n.setKeepOpen(false);
		n.setUseConnectionPool(false);

		// A connection-only test sends empty SQL, so only the connection is opened.
		if (connectOnly) {
			n.setSql("");
		} else {
			n.setSql(sqlTF.getText());
		}

		TestExec ts = tc.getTestExec();
		n.executeSQL(ts); // will throw if fails

		String msg = null;
		// For example, a query returning 5 rows gives the result-set message with 5; if warnings
		// were also reported, the warnings message replaces it.
		if (ts.getLastResponse() != null && ts.getLastResponse() instanceof JDBCResultSetCache) {
			rsc = (JDBCResultSetCache) ts.getLastResponse();

			msg = ModuleLegacy.resources.get("jdbc.editor.gotressetback",
					new Object[] { Integer.valueOf(rsc.getRowCount()) });
			if (rsc.getWarnings() != null) {
				msg = ModuleLegacy.resources.get("jdbc.editor.gotwarnings",
						new Object[] { Integer.valueOf(rsc.getRowCount()), rsc.getWarnings().toString() });
			}
		}

		String sqlSent = n.getSql();
		// For example, an update that changes 3 rows leaves Integer 3 as the last response, and
		// the message reports 3 affected rows.
		if (msg == null && sqlSent != null && sqlSent.length() > 0 && ts.getLastResponse() instanceof Integer) {
			Integer i = (Integer) ts.getLastResponse();
			msg = ModuleLegacy.resources.get("jdbc.editor.callaffected", new Object[] { i });
		}

		if (msg == null && connectOnly) {
			msg = ModuleLegacy.resources.get("jdbc.editor.worked");
		}

		if (msg == null) {
			msg = ModuleLegacy.resources.get("jdbc.editor.testworked");
		}

		// rsc stays null when no result set came back, so this also clears any earlier result on
		// the node.
		ni.setRet(rsc);

		return msg;
	}
}
