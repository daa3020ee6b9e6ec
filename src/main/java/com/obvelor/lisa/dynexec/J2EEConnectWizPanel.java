/*
 * A wizard panel that edits the JNDI settings of an EJB container. With the application server
 * option on, it enables the server type, host and port fields and regenerates the factory and URL
 * from the chosen SERVER_TYPES row whenever any of them changes. With the option off, the factory
 * and URL are typed freely and the server getters return null. The getters read the fields as they
 * stand. save() rejects an empty factory or URL, then opens and closes a JNDI context, resolving
 * properties through the TestExec.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.EJBWizardStep;
import com.obvelor.lisa.core.helpers.JEEHelper;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.naming.Context;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The connection settings of an EJB container's JNDI: the JNDI factory, server URL, package
 * prefixes, user and password. With the application server option on, the factory and URL follow
 * the server type, host and port chosen. {@link #save()} checks them by opening the JNDI context
 * (properties in them are resolved in the test's state first).
 */
public class J2EEConnectWizPanel extends EJBWizardStep {
	private static final long serialVersionUID = 1L;

	/** server type, its JNDI factory, its URL pattern ({0} host, {1} port) and default port */
	@NonNls private static final String[][] SERVER_TYPES = {
		{ "JBoss", "org.jnp.interfaces.NamingContextFactory", "jnp://{0}:{1}", "1099" },
		{ "WebLogic", "weblogic.jndi.WLInitialContextFactory", "t3://{0}:{1}", "7001" },
		{ "WebSphere", "com.ibm.websphere.naming.WsnInitialContextFactory", "iiop://{0}:{1}", "2809" },
	};

	/**
	 * The test execution that save() uses to resolve properties before connecting.
	 */
	private final TestExec te;
	private final JCheckBox builtInCB = new JCheckBox(ModuleCore.resources.get("autogen.dynexec.J2EEConnectWizPanel.str.0"));
	private final JComboBox<String> serverTypeCB = new JComboBox<String>();
	private final JTextField hostTF = new JTextField();
	private final JTextField portTF = new JTextField();
	private final JTextField factoryTF = new JTextField();
	private final JTextField urlTF = new JTextField();
	private final JTextField pkgPrefixesTF = new JTextField();
	private final JTextField userTF = new JTextField();
	private final JPasswordField passwordTF = new JPasswordField();

	public J2EEConnectWizPanel(TestExec te, String jndiServerURL, String jndiFactory, String jndiPkgPrefixes, String user,
			String password, String serverType, String serverHost, String serverPort) {
		this.te = te;
		// The combo entries are added in table order, so the combo's index is also the row index
		// in SERVER_TYPES.
		for (String[] type : SERVER_TYPES) {
			serverTypeCB.addItem(type[0]);
		}
		// The option starts on only when a server type was saved.
		builtInCB.setSelected(!StrUtil.isEmpty(serverType));
		if (!StrUtil.isEmpty(serverType)) {
			serverTypeCB.setSelectedItem(serverType);
		}
		// Missing values default to localhost and the selected type's default port; for WebLogic
		// that is 7001.
		hostTF.setText(StrUtil.isEmpty(serverHost) ? "localhost" : serverHost);
		portTF.setText(StrUtil.isEmpty(serverPort) ? serverTypeRow()[3] : serverPort);
		factoryTF.setText(StrUtil.safeString(jndiFactory));
		urlTF.setText(StrUtil.safeString(jndiServerURL));
		pkgPrefixesTF.setText(StrUtil.safeString(jndiPkgPrefixes));
		userTF.setText(StrUtil.safeString(user));
		passwordTF.setText(StrUtil.safeString(password));

		GridPanel gp = new GridPanel();
		gp.add(builtInCB);
		gp.add(ModuleCore.resources.get("autogen.dynexec.J2EEConnectWizPanel.str.1"), serverTypeCB);
		gp.add(ModuleCore.resources.get("autogen.dynexec.J2EEConnectWizPanel.str.2"), hostTF);
		gp.add(ModuleCore.resources.get("autogen.dynexec.J2EEConnectWizPanel.str.3"), portTF);
		gp.addSeparator();
		gp.add(ModuleCore.resources.get("autogen.dynexec.J2EEConnectWizPanel.str.4"), factoryTF);
		gp.add(ModuleCore.resources.get("autogen.dynexec.J2EEConnectWizPanel.str.5"), urlTF);
		gp.add(ModuleCore.resources.get("autogen.dynexec.J2EEConnectWizPanel.str.6"), pkgPrefixesTF);
		gp.add(ModuleCore.resources.get("autogen.dynexec.J2EEConnectWizPanel.str.7"), userTF);
		gp.add(ModuleCore.resources.get("autogen.dynexec.J2EEConnectWizPanel.str.8"), passwordTF);
		setLayout(new BorderLayout());
		add(gp.getPanel(), BorderLayout.NORTH);

		// The listeners are attached only after the fields are filled, so the initial text doesn't
		// overwrite the saved factory and URL.
		builtInCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				followServer();
			}
		});
		serverTypeCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Choosing a type resets the port to that type's default, which also fires the
				// port's document listener. The explicit call then regenerates the values once
				// more from the final state.
				portTF.setText(serverTypeRow()[3]);
				followServer();
			}
		});
		// Every edit of the host or port rebuilds the URL while the option is on.
		DocumentListener dl = new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				followServer();
			}

			public void removeUpdate(DocumentEvent e) {
				followServer();
			}

			public void changedUpdate(DocumentEvent e) {
				followServer();
			}
		};
		hostTF.getDocument().addDocumentListener(dl);
		portTF.getDocument().addDocumentListener(dl);
		// Brings the enabled state in line with the option's starting value.
		enableServerFields();
	}

	private String[] serverTypeRow() {
		// Math.max maps "no selection" (-1) to the first row, JBoss.
		return SERVER_TYPES[Math.max(0, serverTypeCB.getSelectedIndex())];
	}

	/** With the application server option on, the factory and URL are the server type's. */
	private void followServer() {
		enableServerFields();
		if (builtInCB.isSelected()) {
			// Hand edits to the factory and URL are overwritten while the option is on.
			factoryTF.setText(serverTypeRow()[1]);
			urlTF.setText(MessageFormat.format(serverTypeRow()[2], hostTF.getText().trim(), portTF.getText().trim()));
		}
	}

	private void enableServerFields() {
		// Turning the option off only disables these fields and keeps their text, but their
		// getters then return null.
		serverTypeCB.setEnabled(builtInCB.isSelected());
		hostTF.setEnabled(builtInCB.isSelected());
		portTF.setEnabled(builtInCB.isSelected());
	}

	public Component getHeaderComponent() {
		return null;
	}

	public void activate() {
	}

	/**
	 * @return true when the factory and URL are given and the JNDI context opens with them;
	 *         otherwise the user is told why
	 */
	public boolean save() {
		String title = ModuleCore.resources.get("autogen.dynexec.J2EEConnectWizPanel.str.9");
		// The emptiness check looks at the raw text, before any property is resolved.
		if (StrUtil.isEmpty(getJndiFactory()) || StrUtil.isEmpty(getJndiServerURL())) {
			LisaGuiPanel.errorMsg(this, title, ModuleCore.resources.get("autogen.dynexec.J2EEConnectWizPanel.str.10"));
			return false;
		}
		try {
			JEEHelper jeeHelper = ModuleUtils.getModuleHelper(JEEHelper.class);
			Context context = jeeHelper.getContext(te, te.parseInState(StrUtil.safeString(getAppServerType())),
					te.parseInState(StrUtil.safeString(getAppServerHost())), te.parseInState(StrUtil.safeString(getAppServerPort())),
					te.parseInState(getJndiFactory()), te.parseInState(getJndiServerURL()));
			// Only opening the context is tested. The package prefixes, user and password are not
			// applied here.
			context.close();
			return true;
		} catch (Exception e) {
			// The message shows the URL as typed, with the exception.
			LisaGuiPanel.errorMsg(this, title, ModuleCore.resources.get("autogen.dynexec.J2EEConnectWizPanel.str.11", getJndiServerURL(), e), e);
			return false;
		}
	}

	public boolean getBuiltInServerOption() {
		return builtInCB.isSelected();
	}

	public String getAppServerType() {
		return builtInCB.isSelected() ? (String) serverTypeCB.getSelectedItem() : null;
	}

	public String getAppServerHost() {
		return builtInCB.isSelected() ? hostTF.getText().trim() : null;
	}

	public String getAppServerPort() {
		return builtInCB.isSelected() ? portTF.getText() : null;
	}

	public String getJndiFactory() {
		return factoryTF.getText().trim();
	}

	public String getJndiServerURL() {
		return urlTF.getText().trim();
	}

	public String getJndiPkgPrefixes() {
		return pkgPrefixesTF.getText().trim();
	}

	public String getUser() {
		return userTF.getText().trim();
	}

	public String getPassword() {
		// The password characters are read from the JPasswordField and returned as a String.
		return new String(passwordTF.getPassword());
	}
}
