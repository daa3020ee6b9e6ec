package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Encapculates the loading and startup into the JVM of properties files.
 * 
 */
public class SiteProperties {

	/** just our cat */
	protected static Log cat = LogFactory.getLog(SiteProperties.class.getName());

	/** lisa lisa.properties file name in LISA_HOME */
	public static final String LISA_PROPS_FNAME = "lisa.properties";

	/** get lisa.properties property */
	public static final String LISA_PROPS_KEY = "lisa.properties";

	/** system property naming the location of local.properties */
	public static final String LOCAL_PROPS_KEY = "LISA_LOCAL_PROPERTIES";
	@NonNls
	public static final String LOCAL_PROPS_FNAME = "local.properties";

	/** system property naming the location of site.properties */
	public static final String SITE_PROPS_KEY = "LISA_SITE_PROPERTIES";
	@NonNls
	public static final String SITE_PROPS_FNAME = "site.properties";

	/** from site.properties, the name of a test registry to connect to */
	public static final String AUTO_TR_KEY = "lisaAutoConnect";

	/** snapshot of the system properties taken at first use. */
	private static Properties bootSystemProperties;

	/** cache them so we do not keep coming back to get them. */
	private static Properties CACHED_SITE_PROPERTIES;

	private static final Object sitePropsLock = new Object();

	@NonNls
	private static final String RW_MODE = "rw";
	
	/** standard copyright notice in full */
	@NonNls
	public static final String copyrightNotice = "Copyright 2014 Sample Vendor Corp.  All rights reserved"; //$NON-NLS-1$

	/**
	 * Return the site properties, read from the local site.properties for app id 15
	 * and from the test registry otherwise.
	 */
	public static Properties getSiteProperties() {
		// The cache is filled at most once per load; a null result from the registry leaves it
		// null, so the lookup is retried on the next call.
		synchronized (sitePropsLock) {
			if (CACHED_SITE_PROPERTIES == null) {
				if (Environment.getAppId() == 15) {
					CACHED_SITE_PROPERTIES = loadPropertiesFile(SITE_PROPS_KEY, SITE_PROPS_FNAME);
				} else {
					CACHED_SITE_PROPERTIES = processTestRegistry();
				}
			}
		}
		
		return CACHED_SITE_PROPERTIES;
	}

	/**
	 * Loads properties files on top of a copy of the System properties and returns the combined set.
	 */
	public static Properties processLocalAndSiteProps() {
		// Each call starts from a fresh copy of the JVM properties captured on first use, so later
		// System.setProperty calls are not seen here and edits to the result do not leak back.
		Properties systemProps = getBootSystemProperties();
		try {
			// pull the local properties
			Properties local = loadPropertiesFile(LOCAL_PROPS_KEY, LOCAL_PROPS_FNAME);
			// Order sets precedence: local.properties is merged first, then site, then
			// lisa.properties, and since merging never replaces a key, the earliest source wins
			// (after the system properties themselves).
			processPropertiesIntoSystem(systemProps, local);
			// pull the properties
			synchronized (sitePropsLock) {
				if (Environment.getAppId() == 15) {
					CACHED_SITE_PROPERTIES = loadPropertiesFile(SITE_PROPS_KEY, SITE_PROPS_FNAME);
				} else {
					CACHED_SITE_PROPERTIES = processTestRegistry();
				}

			}
			// A null result from the test registry is tolerated here; the merge returns at once on
			// null or empty input.
			processPropertiesIntoSystem(systemProps, CACHED_SITE_PROPERTIES);
			// Load the lisa.properites
			Properties lisa = loadPropertiesFile(LISA_PROPS_KEY, LISA_PROPS_FNAME);
			processPropertiesIntoSystem(systemProps, lisa);

			if (CACHED_SITE_PROPERTIES == null) {
				cat.debug("Processing local.properties"); //$NON-NLS-1$
			} else {
				cat.debug("Processing local.properties and site.properties."); //$NON-NLS-1$
			}
		} catch (Exception ex) {
			// Any failure part way through is only logged, so the caller still gets the system
			// copy with whatever was merged before the failure.
			cat.warn(ModuleLegacy.resources.get("test.env.badload", new String[0]), ex); //$NON-NLS-1$
		}
		// return the system
		return systemProps;
	}

	/**
	 * Synchronized so the first snapshot is taken only once even when threads race on the first
	 * call.
	 */
	private static synchronized Properties getBootSystemProperties() {
		// just init at first run
		if (bootSystemProperties == null) {
			bootSystemProperties = new Properties();
			Properties systemProperties = System.getProperties();
			for (Enumeration<?> propertyNames = systemProperties.propertyNames(); propertyNames.hasMoreElements();) {
				Object propertyName = propertyNames.nextElement();
				bootSystemProperties.put(propertyName, systemProperties.get(propertyName));
			}
		}

		// give these back to them in case they want to edit them.
		Properties props = new Properties();
		// A copy is returned so callers may change it without altering the snapshot shared by
		// later calls.
		props.putAll(bootSystemProperties);
		return props;
	}


	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value="SWL", justification="yep we are sleeping with a lock held")
	public static synchronized Properties loadPropertiesFile(String filePropKey, String defFileName) {
		Properties props = new Properties();

		// Kept outside the try so the outer handlers can name the file in their log message.
		String floc = "";
		try {
			// wrap the properties read with a cache file lock
			String lockfile = "locks" + File.separator + "." + defFileName + ".lock";
			File cacheLockFile = new File(Environment.getAppDataDir(), lockfile);
			// The locks directory is made readable, writable and searchable by all users so
			// processes run under other accounts can share the same lock file.
			if (!cacheLockFile.exists()) {
				File dir = new File(Environment.getAppDataDir(), "locks");
				if (!dir.exists()) {
					if (!dir.mkdirs())
						throw new RuntimeException(ModuleCore.resources.get("autogen.test.SiteProperties.str.3", new Object[] { cacheLockFile })); 
					
					if (!dir.setReadable(true, false)) {
						throw new RuntimeException(ModuleCore.resources.get("autogen.test.SiteProperties.str.3", new String[] { cacheLockFile + " locksDirReadPerms" })); 
					}
					if (!dir.setWritable(true, false)) {
						throw new RuntimeException(ModuleCore.resources.get("autogen.test.SiteProperties.str.3", new String[] { cacheLockFile + " locksDirWritePerms" })); 
					}
					if (!dir.setExecutable(true, false)) {
						throw new RuntimeException(ModuleCore.resources.get("autogen.test.SiteProperties.str.3", new String[] { cacheLockFile + " locksDirExecPerms" })); 
					}
				}
				
				// createNewFile returns false if another process created the file first, and that
				// case is treated as a failure here.
				if (!cacheLockFile.createNewFile()) {
					throw new RuntimeException(ModuleCore.resources.get("autogen.test.SiteProperties.str.3", new Object[] { cacheLockFile })); 
				}
			}
			
			// Lock the Cache
			// Use FileLock instead of synchronized so that multiple
			// JVMs can't create local.properties files at the same time.
			RandomAccessFile cacheLock = null;
			FileChannel cacheLockChannel = null;
			FileLock lock = null;
			
			try {
				int attempts = 0;
				cacheLock = new RandomAccessFile(cacheLockFile, RW_MODE);
				cacheLockChannel = cacheLock.getChannel();
				// At most 3 tryLock attempts with 500 ms sleeps between them, about 1 second in
				// all; after that the file is read without a lock.
				while (null == (lock = cacheLockChannel.tryLock()) && (++attempts) < 3) {
					try {
						cat.debug("Waiting for file lock on " + cacheLockFile); 
						Thread.sleep(500);
					} catch (InterruptedException ie) {
						// ignore
					}
				}
				
				if (lock == null && cat.isDebugEnabled()) {
					cat.debug("Could not acquire lock. Settling for a possibly dirty read..."); 
				}
				
				// This message is logged even when no lock was obtained.
				if (cat.isDebugEnabled()) {
					cat.debug("Obtained file lock on " + cacheLockFile); 
				}
				
				// Read the file
				try {
					// A system property naming the file overrides the default file under the LISA
					// home directory.
					floc = System.getProperty(filePropKey);
					if (StrUtil.isEmpty(floc))
						floc = Environment.getLisaHomeFile(defFileName);
					try (InputStream stream = StreamHelp.fileOpener(floc)) {
						props.load(stream);
					}
					
					// May rewrite the file on disk, which is why it runs while the file lock is
					// still held.
					processSSLPasswordProperties(props, floc);
					
					if (defFileName.equals(LOCAL_PROPS_FNAME)) {
						String key, value;
						for (Enumeration<Object> e = props.keys(); e.hasMoreElements();) {
							key = (String) e.nextElement();
							value = (String) props.get(key);
							// Only local.properties is checked; values with leading or trailing
							// whitespace are kept as they are but a warning is logged.
							if (value.length() != value.trim().length()) {
								cat.warn("Value \"" + value + "\"" + " of property " + key + " in " + LOCAL_PROPS_FNAME
										+ " file may contain extra characters.");
							}
						}
					}
				} catch (FileNotFoundException ffe) {
					// A missing file is not an error: the method returns an empty Properties
					// object.
					cat.debug("Properties file: " + floc + " was not found.");
				} catch (Throwable ex) {
					cat.debug("Error reading properties file: " + floc + ex.getMessage(), ex);
				}
			} finally {
				try {
					// Releasing is skipped when the read went ahead without a lock.
					if (lock != null) { // Skip if we couldn't acquire lock
						lock.release();
						cat.debug("Released file lock on " + cacheLockFile); 
					}
				} catch (IOException e) {
					cat.error("Unable to release file lock on " + cacheLockFile, e); 
				}

				if (cacheLockChannel != null)
					StreamHelp.close(cacheLockChannel);
				if (cacheLock != null)
					StreamHelp.close(cacheLock);
			}
		} catch (IOException e) {
			cat.error("Unable to read properties file for " + filePropKey, e); 
		} catch (Throwable ex) {
			cat.debug("Error reading properties file: " + floc + ex.getMessage(), ex);
		}
		return props;
	}
	
	/**
	 * Each row pairs a plain key with the key its encrypted value is stored under; the suffix
	 * varies by row (".encrypted", "_enc" or ".encrypt").
	 */
	private static final String[][] propsToEncrypt = { { "ssl.client.cert.pass", "ssl.client.cert.pass.encrypted" },
			{ "ws.ssl.client.cert.pass", "ws.ssl.client.cert.pass.encrypted" },
			{ "ssl.client.key.pass", "ssl.client.key.pass.encrypted" },
			{ "ws.ssl.client.key.pass", "ws.ssl.client.key.pass.encrypted" },
			{ "lisa.ntlm.domain", "lisa.ntlm.domain.encrypted" },
			{ "lisa.ntlm.user", "lisa.ntlm.user.encrypted" },
			{ "lisa.ntlm.pass", "lisa.ntlm.pass.encrypted" },
			{ "javax.net.ssl.keyStorePassword", "javax.net.ssl.keyStorePassword.encrypted" },
			{ "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStorePassword.encrypted" },
			{ "lisa.http.domain", "lisa.http.domain.encrypted" },
			{ "lisa.http.user", "lisa.http.user.encrypted" },
			{ "lisa.http.pass", "lisa.http.pass.encrypted" },
			{ "lisa.http.kerberos.principal", "lisa.http.kerberos.principal.encrypted" },
			{ "lisa.http.kerberos.pass", "lisa.http.kerberos.pass.encrypted" },
			{ "lisa.http.webProxy.host.domain", "lisa.http.webProxy.host.domain.encrypted" },
			{ "lisa.http.webProxy.host.account", "lisa.http.webProxy.host.account.encrypted" },
			{ "lisa.http.webProxy.host.credential", "lisa.http.webProxy.host.credential.encrypted" },
			{ "lisa.rmi.client.keystore.password", "lisa.rmi.client.keystore.password_enc" },
			{ "lisa.rmi.client.truststore.password", "lisa.rmi.client.truststore.password_enc" },
			{ "lisa.rmi.server.keystore.password", "lisa.rmi.server.keystore.password_enc" },
			{ "lisa.rmi.server.truststore.password", "lisa.rmi.server.truststore.password_enc" },
			{ "laf.password", "laf.password.encrypt" },
			{ "laf.group.password", "laf.group.password.encrypt" },
			{ "laf.httpproxy.password", "laf.httpproxy.password.encrypt" },
			{ "lisa.acl.ldap.securityCredential", "lisa.acl.ldap.securityCredential_enc" }, };

	/**
	 * Each row maps a legacy ntlm key to its http key; an existing http value takes precedence
	 * over the migrated one.
	 */
	private static final String[][] propsToMigrate = { { "lisa.ntlm.domain", "lisa.http.domain" },
			{ "lisa.ntlm.domain.encrypted", "lisa.http.domain.encrypted" },
			{ "lisa.ntlm.user", "lisa.http.user" },
			{ "lisa.ntlm.user.encrypted", "lisa.http.user.encrypted" },
			{ "lisa.ntlm.pass", "lisa.http.pass" },
			{ "lisa.ntlm.pass.encrypted", "lisa.http.pass.encrypted" }, };

	/**
	 * Migrates legacy ntlm properties to their http names and detects passwords and credentials that exist as
	 * plain text. Plain text values are encrypted, stored under their encrypted key (e.g.
	 * javax.net.ssl.keyStorePassword.encrypted, or the key plus "_enc" for other keys ending in "password")
	 * and removed from the properties object. The properties file is then rewritten without the plain text values.
	 * 
	 * @param props Properties delivered from LISA environment
	 * @param floc File name of the properties file (need it to overwrite the file)
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "REC", justification = "legacy code around voodoo, maintain b/w compat.")
	private static void processSSLPasswordProperties(Properties props, String floc) {

		try {
			String propsValues[] = new String[propsToEncrypt.length];
			boolean propsValueExists[] = new boolean[propsToEncrypt.length];
			boolean propsEncValueExists[] = new boolean[propsToEncrypt.length];

			boolean needToEncrypt = false;
			boolean needToMigrate = false;

			boolean propsMigValueExists[] = new boolean[propsToMigrate.length];

			// Migration runs before encryption so that migrated ntlm values are encrypted under
			// their http names.
			for (int i = 0; i < propsToMigrate.length; ++i) {
				String migrate[] = propsToMigrate[i];
				if (props.containsKey(migrate[0])) {
					Object s = props.remove(migrate[0]);
					// Remembered per row so the file rewrite can drop the legacy line when the new
					// key was already set, instead of writing a duplicate.
					propsMigValueExists[i] = props.containsKey(migrate[1]);
					if (!propsMigValueExists[i]) {
						props.put(migrate[1], s);
					}
					needToMigrate = true;
				}
			}

			for (int i = 0; i < propsToEncrypt.length; ++i) {

				String encrypt[] = propsToEncrypt[i];

				propsValueExists[i] = props.containsKey(encrypt[0]);
				propsValues[i] = props.getProperty(encrypt[0]);

				if (propsValueExists[i]) {
					needToEncrypt = true;
				}

			}

			/*
			 * Computing the set of keys for which ends with "password" and has NOT (prefix in laf|rpt|eclipselink) 
			 * causing automatic passkey setting.
			 */
			Set<String> autoPasswdEncyptKeys = new HashSet<>();
			for (Object k : props.keySet()) {
				String key = (String) k;
				if (needsAutoEncrypt(key)) {
					autoPasswdEncyptKeys.add(key);
					needToEncrypt = true;
				}
			}

			// When nothing matched, the file is left untouched.
			if (needToEncrypt || needToMigrate) {

				for (int i = 0; i < propsToEncrypt.length; ++i) {
					String encrypt[] = propsToEncrypt[i];
					if (propsValueExists[i]) {
						if (props.containsKey(encrypt[1])) {
							cat.warn(encrypt[1] + " will be overrridden");
						}
						// An existing encrypted value is replaced by the newly encrypted plain
						// value.
						props.put(encrypt[1], AESCrypto.encrypt(propsValues[i]));
						props.remove(encrypt[0]);
					}
				}

				for (String key : autoPasswdEncyptKeys) {
					if (!props.containsKey(key)) {
						continue;
					}
					props.put(key + "_enc", AESCrypto.encrypt(props.getProperty(key)));
					props.remove(key);
				}

				for (int i = 0; i < propsToEncrypt.length; ++i) {
					String encrypt[] = propsToEncrypt[i];
					propsEncValueExists[i] = props.containsKey(encrypt[1]);
				}

				// The new content is written to a side file first so the original survives if
				// writing fails.
				File tmpPropsFile = new File(floc + "_tmp");

				try (InputStream in = StreamHelp.fileOpener(floc)) {
					try (FileOutputStream out = new FileOutputStream(tmpPropsFile)) {
						try (BufferedReader bin = (BufferedReader) StreamHelp
								.toSafeReader(in, StreamHelp.DEFAULT_READ_ENCODING)) {
							try (BufferedWriter bout = new BufferedWriter(new OutputStreamWriter(out))) {
								// ready() stops the loop as soon as no input is buffered, so this
								// assumes the whole file can be read without blocking.
								while (bin.ready()) {
									String line = bin.readLine();
									if (line != null) {
										boolean shouldContinue = false;
										for (int i = 0; i < propsToMigrate.length; ++i) {
											String migrate[] = propsToMigrate[i];
											String separator;
											// A line is matched only when the key is followed by
											// "=", " = " or a space at the very start of the line;
											// colon separators and indented keys are not matched.
											if (null != (separator = propSeparator(line, migrate[0]))) {
												if (propsMigValueExists[i]) {
													shouldContinue = true;
												} else {
													line = migrate[1] + separator + props.get(migrate[1]);
												}
												break;
											}
										}
										for (int i = 0; i < propsToEncrypt.length; ++i) {
											String encrypt[] = propsToEncrypt[i];
											String separator;
											if (null != (separator = propSeparator(line, encrypt[0])) && propsEncValueExists[i]) {
												line = encrypt[1] + separator + props.get(encrypt[1]);
												break;
											}
											// Drops an old encrypted line when a plain value was
											// present in the file, because the new encrypted value
											// is written in place of the plain line.
											if (null != propSeparator(line, encrypt[1]) && propsEncValueExists[i]
													&& propsValueExists[i]) {
												shouldContinue = true;
												break;
											}
										}
										String trimmed = line.trim();
										for (String k : autoPasswdEncyptKeys) {
											// Prefix match on the trimmed line, so a key that is a
											// prefix of another key can rewrite the longer key's
											// line too.
											if (trimmed.startsWith(k)) {
												line = "" + k + "_enc=" + props.getProperty(k + "_enc") + "";
											}
										}
										if (!shouldContinue) {
											bout.write(line);
											bout.write(System.getProperty("line.separator"));
										}
									}
								}
							}
						}
					}
				}

				File propFile = new File(floc);
				File propFileBackup = new File("" + floc + "_old");
				// Swap in three renames: original to _old, _tmp to original, then delete _old; if
				// the second rename fails, the original is restored.
				if (propFile.renameTo(propFileBackup)) {
					if (!tmpPropsFile.renameTo(propFile)) {
						cat.warn("Unable to overwrite " + floc + " with _tmp file.");
						if (!propFileBackup.renameTo(propFile)) {
							throw new RuntimeException(ModuleCore.resources.get("autogen.test.SiteProperties.str.8", new Object[] { propFile, floc })); 
						}
					} else {
						if (!propFileBackup.delete()) {
							cat.warn("Unable to delete old properties file " + propFileBackup.getPath());
						}
					}
				} else {
					cat.warn("Unable to rename " + floc + " to _old file.");
				}
			}

		}

		catch (Exception e) {
			// Any failure leaves the loaded values in memory already encrypted or migrated even
			// when the file was not rewritten.
			cat.debug("Unable to encrypt the ssl keystore password", e);
		}

	}
	
	/**
	 * Example: "db.password" qualifies, while "laf.password" or "db.passwordFile" do not; the
	 * match is case sensitive.
	 */
	private static boolean needsAutoEncrypt(String key) {
		if (!key.endsWith("password"))
			return false;
		
		final String[] legacyPasswdPropPrefixes = { "laf", "rpt", "eclipselink" };
		for (String s : legacyPasswdPropPrefixes) {
			if (key.startsWith(s))
				return false;
		}
		
		return true;
	}

	/**
	 * Returns the separator that follows the key, or null when the line does not start with this
	 * key.
	 */
	private static String propSeparator(String line, String startsWith) {
		if (line.startsWith(startsWith + "=")) {
			return "=";
		} else if (line.startsWith(startsWith + " = ")) {
			return " = ";
		} else if (line.startsWith(startsWith + " ")) {
			return " ";
		}
		return null;
	}

	
	public static String getAutoTestRegistryName(Properties props) {
		return (String) props.get(AUTO_TR_KEY);
	}
	
	/**
	 * Reads the site properties from the test registry.
	 * @return the test registry's site properties, or null if there is no registry or it cannot be reached.
	 * @see #CACHED_SITE_PROPERTIES
	 */
	public static Properties processTestRegistry() {
		TestRegistry tr = Environment.getTestRegistry();
		if (tr == null) {
			return null;
		}
		String name = Environment.getTestRegistryName();
		
		try {
			cat.debug("Access LISA Registry: " + name); //$NON-NLS-1$

			// Read properties
			Properties site = tr.getSiteProperties();

			cat.debug("Completed reading properties from: " + name); //$NON-NLS-1$
			
			return site;
			
		} catch (Throwable tw) {
			System.out.println(ModuleCore.resources.get("autogen.test.SiteProperties.str.11", new String[] { name })); 
			cat.error("Could not connect to \"" + name + "\" so site.properties will be limited to local.", tw);
		}
		return null;
	}	

	/** 
	 * add the props into the system ones iof they are not already there.
	 * this does have them on top but with the meaning of system set properly.
	 * add that way these props fill in holes but never replace.
	 */
	private static void processPropertiesIntoSystem(Properties systemProps, Properties props) {
		// Values only fill keys that are still missing, so an earlier source or a system property
		// always wins.
		if (props == null || props.size() == 0) {
			return;
		}
		for (Iterator<?> li = props.entrySet().iterator(); li.hasNext();) {
			Map.Entry<?, ?> me = (Map.Entry<?, ?>) li.next();
			final String k = (String) me.getKey();
			final String v = (String) me.getValue();
			// An empty key is only logged; the condition below is what skips it.
			if (StrUtil.isEmpty(k)) {
				cat.info("Encountered a property with an empty name; ignoring it.");
				// No need to add this property
			}
			final String existing = systemProps.getProperty(k);
			if (!StrUtil.isEmpty(k) && existing == null) {
				// The three XML factory keys are never copied from the properties files.
				if ((!k.equals("javax.xml.parsers.DocumentBuilderFactory"))
					&& (!k.equals("javax.xml.parsers.SAXParserFactory"))
					&& (!k.equals("javax.xml.transform.TransformerFactory"))) {
					// XML factory implementations are never taken from the properties files
					systemProps.setProperty(k, v);
				}
			} else if (cat.isInfoEnabled()) {
				cat.debug("Property " + k + " is already defined to be '" + existing + "' so value " + v + " will be ignored");

			}
		}
	}
	
	/**
	 * Returns both the plain and the encrypted key names from the table; keys matched only by the
	 * "password" suffix rule are not included.
	 */
	public static Set<String> getPropsToEncrypt() {
		Set<String> PropEncyptKeys = new HashSet<>();
		for (int i = 0; i < propsToEncrypt.length; ++i) {
			String encrypt[] = propsToEncrypt[i];
			PropEncyptKeys.add(encrypt[0]);
			PropEncyptKeys.add(encrypt[1]);
		}
		return PropEncyptKeys;
	}
	
	
}
