package com.obvelor.lisa.http;

import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Keystore settings for a client certificate, read from and written to an sslInfo XML element.
 * Defaults come from the ws.ssl.client.* properties before the generic ones.
 */
public class SSLInfo extends SslCertInfo {
	
	private static final long serialVersionUID = -7676480673116973840L;

	private static final String TAG_SSLINFO = "sslInfo"; //$NON-NLS-1$

	/**
	 * Copies the keystore settings from another <code>SSLInfo</code>
	 * 
	 * @param sslInfo
	 *            SSLInfo to copy from
	 */
	public void set(SSLInfo sslInfo) {
		// Copies all four fields into this existing instance, unlike the copy constructor, which
		// builds a new one.
		setKeystorePassword(sslInfo.getKeystorePassword());
		setKeystorePath(sslInfo.getKeystorePath());
		setKeyPassword(sslInfo.getKeyPassword());
		setAlias(sslInfo.getAlias());
	}
	
	/**
	 * Creates an empty SSLInfo with null values
	 * 
	 */
	public SSLInfo() { }

	/**
	 * Creates a <code>SSLInfo</code> from another <code>SSLInfo</code>
	 * 
	 * @param that
	 *            SSLInfo
	 */
	public SSLInfo(SSLInfo that) {
       super(that);
	}
	
	/**
	 * Create a <code>SSLInfo</code> object based on the keystore path,
	 * password as well as the key password alias
	 * 
	 * @param keystorePath
	 *            <code>String</code>
	 * @param keystorePassword
	 *            <code>String</code>
	 * @param keyPassword
	 *            <code>String</code>
	 * @param alias
	 *            <code>String</code>
	 */
	public SSLInfo(String keystorePath, String keystorePassword,
			String keyPassword, String alias) {
		super(keystorePath, keystorePassword, keyPassword, alias);
	}

	/**
	 * Create a SSLInfo from the sslInfo child of an XML element.
	 * 
	 * @param parent
	 *            <code>Element</code>
	 */
	public SSLInfo(Element parent) {
		// Starts with every field null, so a missing child tag falls back to null. With no sslInfo
		// child at all, every field stays null.
		this();
		final Element node = XMLUtils.findChildElement(parent, TAG_SSLINFO);
		if (node != null) {
			setKeystorePath(XMLUtils.findChildGetItsText(node,
					"ssl-keystore-file", getKeystorePath()));
			// The password is taken from the encrypted tag name or the plain one.
			setKeystorePassword(XMLUtils.findEncryptedChildGetItsText(node,
					"ssl-keystore-password-enc", "ssl-keystore-password",
					getKeystorePassword()));
			setAlias(XMLUtils.findChildGetItsText(node, "ssl-alias", getAlias()));
			setKeyPassword(XMLUtils.findEncryptedChildGetItsText(node,
					"ssl-key-password-enc", "ssl-key-password",
					getKeyPassword()));
		}
	}

	/**
	 * Writes <code>SSLInfo</code> to a stream as XML.
	 * 
	 * @param pw
	 *            <code>PrintWriter</code>
	 * 
	 */
	public void writeXML(PrintWriter pw) {
		// These tag names must match the ones read in SSLInfo(Element), or a written file will not
		// read back.
		XMLUtils.streamOpenTag(pw, TAG_SSLINFO); // <sslInfo>
		XMLUtils.streamTagAndChild(pw, "ssl-keystore-file", getKeystorePath());
		XMLUtils.streamTagAndEncryptedChild(pw, "ssl-keystore-password-enc",
				"ssl-keystore-password", getKeystorePassword());
		XMLUtils.streamTagAndChild(pw, "ssl-alias", getAlias());
		XMLUtils.streamTagAndEncryptedChild(pw, "ssl-key-password-enc",
				"ssl-key-password", getKeyPassword());
		XMLUtils.streamCloseTag(pw, TAG_SSLINFO); // </sslInfo>
	}

	@Override
	protected void configureDefaults(TestExec ts) {
		// Applies only when no keystore path is set. The ws.ssl.client.* properties are tried
		// first.
		if (!isConfigured()) {
		    setKeystorePath(ts.getStateString("ws.ssl.client.cert.path", ""));
		    setKeystorePassword(Environment.loadEncryptedProp(ts, "ws.ssl.client.cert.pass", "ws.ssl.client.cert.pass.encrypted", ""));
		    // Falls back to the keystore password set just above, so this line must follow it.
		    setKeyPassword(Environment.loadEncryptedProp(ts, "ws.ssl.client.key.pass", "ws.ssl.client.key.pass.encrypted", getKeystorePassword()));
		    setAlias(ts.getStateString("ws.ssl.client.alias", ""));
		    // Does anything only if ws.ssl.client.cert.path left the path empty. The superclass
		    // then tries the ssl.client.* properties.
		    super.configureDefaults(ts);
		}
	}

}
