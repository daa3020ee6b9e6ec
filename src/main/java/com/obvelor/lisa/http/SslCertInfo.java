/*
 * Holds a client-certificate setting as four strings: keystore path, keystore password, key
 * password and alias. Only the path decides whether it counts as configured. cloneAndEvaluate
 * copies the object and resolves property references in each string through the TestExec. If the
 * path is still empty, it then fills all four strings from test state, and subclasses supply their
 * own property names through configureDefaults. The setting can be saved to and read back from
 * Properties text, with both passwords held encrypted by AESCrypto.
 */
package com.obvelor.lisa.http;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.StrUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class stores information regarding the SSL client certificates.
 */
public class SslCertInfo implements Serializable, Cloneable {

	private static final Log log = LogFactory.getLog(SslCertInfo.class.getName());
	
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 1L;
	
	private String keystorePath;
	private String keystorePassword;
	private String keyPassword;
	private String alias;

	/**
	 * The display text comes from module resources; value is the lowercase format name.
	 */
	public enum KeystoreTypes {
		@NonNls JKS(ModuleCore.resources.get("autogen.http.SslCertInfo.KeystoreTypes.str.0"), "jks"),
		@NonNls PKCS12(ModuleCore.resources.get("autogen.http.SslCertInfo.KeystoreTypes.str.2"), "pkcs12");

		private String display;
		private String value;
		
		KeystoreTypes(String display, String value) {
			this.display = display;
			this.value = value;
		}
		
		@Override
		public String toString() {
			return display;
		}
		
		public String getDisplay() {
			return display;
		}
		
		public String getValue() {
			return value;
		}
		
		public static KeystoreTypes typeOf(String type) {
			// Input is trimmed and upper-cased before valueOf, so " pkcs12 " gives PKCS12 and null
			// gives null, while an unknown name throws IllegalArgumentException.
			return (type == null) ? null : valueOf(type.trim().toUpperCase());  
		}
	}
	
	
	/**
	 * Creates an empty SslCertInfo with null values for attributes
	 * 
	 */
	public SslCertInfo() {
		// All four fields start null, so isConfigured is false until a path is set.
		this(null, null, null, null);
	}

	/**
	 * Creates a <code>SslCertInfo</code> from another
	 * <code>SslCertInfo</code>
	 * 
	 * @param that
	 *            SslCertInfo
	 */
	public SslCertInfo(SslCertInfo that) {
		this(that.keystorePath, that.keystorePassword, that.keyPassword,
				that.alias);
	}

	/**
	 * Create a <code>SslCertInfo</code> object based on the keystore
	 * path, password as well as the key password alias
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
	public SslCertInfo(String keystorePath, String keystorePassword, String keyPassword, String alias) {
		setKeystorePath(keystorePath);
		setKeystorePassword(keystorePassword);
		setKeyPassword(keyPassword);
		setAlias(alias);
	}

	/**
	 * Any non-empty path counts, even one still holding unresolved property references.
	 */
	public boolean isConfigured() {
		return !StrUtil.isEmpty(keystorePath);
	}
	
	/**
	 * Every setter replaces a reference, so changes to the shallow clone leave this instance as it
	 * was. evaluate runs first so the emptiness test sees the resolved path. For an SSLInfo, the
	 * ws.ssl.client.* names are read first, and these ssl.client.* names only if that path is also
	 * empty.
	 */
	public SslCertInfo cloneAndEvaluate(TestExec ts) {
		SslCertInfo clone = (SslCertInfo)clone();
		clone.evaluate(ts);
		clone.configureDefaults(ts);
		return clone;
	}
	
	/**
	 * @param testExec
	 *            <code>TestExec</code> used to calculate property values
	 */
	protected void evaluate(TestExec testExec) {
		setKeystorePath(testExec.parseInState(getKeystorePath()));
		setKeystorePassword(testExec.parseInState(getKeystorePassword()));
		setKeyPassword(testExec.parseInState(getKeyPassword()));
		setAlias(testExec.parseInState(getAlias()));
	}

	/**
	 * Order matters: the keystore password is set before it is read as the last argument of the
	 * key password lookup.
	 */
	protected void configureDefaults(TestExec ts) {
		if (!isConfigured()) {
		    setKeystorePath(ts.getStateString("ssl.client.cert.path", ""));
		    setKeystorePassword(Environment.loadEncryptedProp(ts, "ssl.client.cert.pass", "ssl.client.cert.pass.encrypted", ""));
		    setKeyPassword(Environment.loadEncryptedProp(ts, "ssl.client.key.pass", "ssl.client.key.pass.encrypted", getKeystorePassword()));
		    setAlias(ts.getStateString("ssl.client.alias", ""));
		}
	}
	
	// Getters and setters

	public String getKeystorePath() {
		return keystorePath;
	}

	public void setKeystorePath(String keystorePath) {
		this.keystorePath = keystorePath;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

	public String getKeyPassword() {
		return keyPassword;
	}

	public void setKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}
	
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}
			
	/**
	 * Create a copy of SslCertInfo
	 * 
	 * @return A clone of this instance of SslCertInfo
	 */
	@Override
	public Object clone() {
		// Cloneable is implemented, so super.clone cannot throw CloneNotSupportedException.
		try {
			return super.clone();
		} catch (CloneNotSupportedException willNotHappen) {
			throw new RuntimeException("Internal error", willNotHappen); //$NON-NLS-1$
		}
	}

	/**
	 * Cycles through the various fields of the SslCertInfo and populates
	 * the passed in collection with all of the properties referenced in each
	 * one.
	 * 
	 * Doesn't return a new collection, we just use the one passed in where we
	 * want the properties to be.
	 * 
	 * @param c
	 *            <code>Collection</code> The collection we're to stick all
	 *            of the properties into
	 */
	public void fillAllPropertiesReferenced(Collection<?> c) {
		// Adds the keys referenced in all four fields, passwords included; c is filled in place
		// and not cleared first.
		TestExec.getKeysFromString(c, keystorePath);
		TestExec.getKeysFromString(c, keystorePassword);
		TestExec.getKeysFromString(c, alias);
		TestExec.getKeysFromString(c, keyPassword);
	}

	/**
	 * Only non-null fields are written. If encryption fails, that entry is left out and an error
	 * is logged, so reading the text back keeps the field's prior value. Properties.store also
	 * writes a timestamp line, so two exports of the same data differ as text.
	 */
	public String toProperties() {
		Properties props = new Properties();
		if (keystorePath != null) {
			props.setProperty("keystorePath", keystorePath);
		}
		if (keystorePassword != null) {
			// Passwords are stored encrypted
			try {
				String enc = AESCrypto.encrypt(keystorePassword);
				props.setProperty("keystorePassword", enc);
			} catch (IllegalBlockSizeException |
					BadPaddingException |
					InvalidKeyException |
					NoSuchPaddingException |
					NoSuchAlgorithmException ex) {
				log.error("Unable to encrypt keystorePassword", ex);
			}
		}
		if (keyPassword != null) {
			// Passwords are stored encrypted
			try {
				String enc = AESCrypto.encrypt(keyPassword);
				props.setProperty("keyPassword", enc);
			}catch (IllegalBlockSizeException |
					BadPaddingException |
					InvalidKeyException |
					NoSuchPaddingException |
					NoSuchAlgorithmException ex) {
				log.error("Unable to encrypt keyPassword", ex);
			}
		}
		if (alias != null) {
			props.setProperty("alias", alias);
		}
		StringWriter sw = new StringWriter();
		try {
			props.store(sw, "SSLInfo");
		} catch (IOException ioe) {
			log.error("Unable to export properties to string in memory");
		}
		return new String(sw.toString());
	}

	/**
	 * Null changes nothing. Only keys present overwrite fields, assigned directly rather than
	 * through setters, and absent keys keep their current values. A password that fails to decrypt
	 * keeps its old value.
	 */
	public void fromProperties(String properties) {
		if (properties != null) {
			Properties props = new Properties();
			try {
				props.load(new StringReader(properties));
			} catch (IOException ioe) {
				log.error("Unable to import properties from string in memory");
			}
			if (props.containsKey("keystorePath")) {
				keystorePath = props.getProperty("keystorePath");
			}
			if (props.containsKey("keystorePassword")) {
				// Passwords are stored encrypted
				try {
					keystorePassword = AESCrypto.decrypt(props.getProperty("keystorePassword"));
				} catch (DecoderException |
						InvalidKeyException |
						NoSuchPaddingException |
						NoSuchAlgorithmException |
						IllegalBlockSizeException |
						BadPaddingException ex) {
					log.error("Unable to decrypt keystorePassword", ex);
				}
				
			}
			if (props.containsKey("keyPassword")) {
				// Passwords are stored encrypted
				try {
					keyPassword = AESCrypto.decrypt(props.getProperty("keyPassword"));
				} catch (DecoderException |
						InvalidKeyException |
						NoSuchPaddingException |
						NoSuchAlgorithmException |
						IllegalBlockSizeException |
						BadPaddingException ex) {
					log.error("Unable to decrypt keyPassword", ex);
				}
			}
			if (props.containsKey("alias")) {
				alias = props.getProperty("alias");
			}
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		// instanceof lets subclasses match, so an SSLInfo and a SslCertInfo holding the same four
		// strings are equal both ways. Two nulls count as equal.
		boolean isEqual = obj instanceof SslCertInfo;
		if (isEqual) {
			SslCertInfo that = (SslCertInfo)obj;
			isEqual =		(this.keystorePath != null) ? 
					this.keystorePath.equals(that.keystorePath) : 
					that.keystorePath == null;
			
			isEqual = isEqual && ((this.keystorePassword != null) ? 
					this.keystorePassword.equals(that.keystorePassword) : 
					that.keystorePassword == null);
					
			isEqual = isEqual && ((this.keyPassword != null) ? 
					this.keyPassword.equals(that.keyPassword) : 
					that.keyPassword == null);
			
			isEqual = isEqual && ((this.alias != null) ? 
					this.alias.equals(that.alias) : 
					(that.alias == null));
		}
		
		return isEqual;
	}
	
	@Override
	public int hashCode() {
		// XOR of the non-null field hashes, consistent with equals. Equal strings cancel: both
		// passwords set to "x" hash the same as both null.
		int hashCode = 0;

		if ( this.keystorePath != null ) {
			hashCode ^= this.keystorePath.hashCode();
		}
		
		if ( this.keystorePassword != null ) {
			hashCode ^= this.keystorePassword.hashCode();
		}
		
		if ( this.keyPassword != null ) {
			hashCode ^= this.keyPassword.hashCode();
		}

		if ( this.alias != null ) {
			hashCode ^= this.alias.hashCode();
		}
		
		return hashCode;
	}
	

	@Override
	public String toString() {
		// Passwords are left out, and nulls print as null, e.g. SSLInfo[null @ /k.jks].
		return getClass().getSimpleName() + "[" + alias + " @ " + keystorePath + "]";
	}

	/**
	 * trimToEmpty maps null to empty, so a null alias with path "/k.jks" gives [@/k.jks].
	 */
	public String getIdentifier() {
		return "[" +
				StringUtils.trimToEmpty(alias) + "@" + StringUtils.trimToEmpty(keystorePath) +
				"]";
	}

}
