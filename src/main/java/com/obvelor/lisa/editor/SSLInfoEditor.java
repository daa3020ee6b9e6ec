package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.http.SSLInfo;
import com.obvelor.lisa.http.SslCertInfo;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.controls.BrowseForStreamButton;

import java.awt.BorderLayout;

import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The SSL tab of the HTTP step: the client certificate's keystore (path, chosen with a file
 * chooser, and password), the key's password and its alias. Empty fields leave the setting unset,
 * so the run falls back to the ssl.client.* properties.
 */
public class SSLInfoEditor extends SSLInfoEditorBase
{
	private final JTextField keystorePathTF = new JTextField();
	private final JPasswordField keystorePassTF = new JPasswordField();
	private final JPasswordField keyPassTF = new JPasswordField();
	private final JTextField aliasTF = new JTextField();

	public SSLInfoEditor()
	{
		// The browse button is tied to the keystore path field.
		BrowseForStreamButton browse = new BrowseForStreamButton(true, null, keystorePathTF, false, StreamHelp.TYPE_LIST_BF);
		GridPanel gp = new GridPanel();
		gp.add(ModuleCore.resources.get("autogen.editor.SSLInfoEditor.str.0"), keystorePathTF, browse);
		gp.add(ModuleCore.resources.get("autogen.editor.SSLInfoEditor.str.1"), keystorePassTF);
		gp.add(ModuleCore.resources.get("autogen.editor.SSLInfoEditor.str.2"), keyPassTF);
		gp.add(ModuleCore.resources.get("autogen.editor.SSLInfoEditor.str.3"), aliasTF);
		setLayout(new BorderLayout());
		add(gp.getPanel(), BorderLayout.NORTH);
	}

	/**
	 * cert must not be null. Its null values are shown as empty fields.
	 */
	public void display(SslCertInfo cert)
	{
		keystorePathTF.setText(StrUtil.safeString(cert.getKeystorePath()));
		keystorePassTF.setText(StrUtil.safeString(cert.getKeystorePassword()));
		keyPassTF.setText(StrUtil.safeString(cert.getKeyPassword()));
		aliasTF.setText(StrUtil.safeString(cert.getAlias()));
	}

	public SSLInfo getSSLInfo()
	{
		// The passwords are read from their char arrays. Any empty field becomes null, which
		// leaves that setting unset.
		return new SSLInfo(orNull(keystorePathTF.getText()), orNull(new String(keystorePassTF.getPassword())),
				orNull(new String(keyPassTF.getPassword())), orNull(aliasTF.getText()));
	}

	private static String orNull(String s)
	{
		return StrUtil.isEmpty(s) ? null : s;
	}
}
