package com.obvelor.lisa.gui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.Dependencies;
import com.obvelor.util.FileHelper;
import com.obvelor.util.ISessionState;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LisaPrefs implements Serializable, ISessionState {
	protected static Log cat = LogFactory.getLog(LisaPrefs.class);
	@NonNls
	public static final String copyrightNotice = "Copyright 2013 Sample Vendor Ltd.  All rights reserved";
	@NonNls
	private static final String guiProps = "lisagui";
	@NonNls
	public static final String VOLATILE_KEY_PHRASE = "-volatile";
	private static long lastWrite = 0;
	private static final long WAIT_TIME = StrUtil.safeLongValue(System.getProperty("lisa.prefs.wait.time"), 60000);
	private static Hashtable<String, Serializable> pPrefs = null;
	private static LisaPrefs refObj = null;
	private static File prefsFile;
	private static File prefsFileBackup;
	private static final long serialVersionUID = 850284059488558764L;
	private static final String IS_BACKUP = "_Backup";

	private static synchronized File getPrefsBackupFile() {
		if (prefsFileBackup == null) {
			prefsFileBackup = new File(getDirectory(), getFileName() + IS_BACKUP);
		}
		return prefsFileBackup;
	}

	private static synchronized File getPrefsFile() {
		if (prefsFile == null)
			prefsFile = new File(getDirectory(), getFileName());
		return prefsFile;
	}

	private static String getFileName() {
		String file = "devtestprefs_" + Environment.getAppId() + "";
		if (Environment.getAppId() == 1) {
			// keep separate prefs for each simulator instance, keyed by the simulator's name
			String simName = Environment.lisaProps.getProperty("simulator.name");
			if (simName == null)
				throw new RuntimeException(ModuleCore.resources.get("autogen.gui.LisaPrefs.str.3"));
			file += ("_" + FileHelper.safeFileName(simName));
		}
		return file;
	}

	private static String getDirectory() {
		// look for a system property
		String dir = System.getProperty("lisa.prefs.dir");

		if (dir == null) {
			dir = Environment.getTempDir().getAbsolutePath();
		}

		return dir;
	}

	private LisaPrefs() {
		Dependencies.setSessionStateObj(this);
		initialize();
		refObj = this;
	}

	private LisaPrefs(String filename) {
		LisaPrefs.prefsFile= new File(filename);
		Dependencies.setSessionStateObj(this);
		initialize();
		refObj = this;
	}

	// initialize state
	private static synchronized void initialize() {
		try {
			loadPersistentPrefs();			
		} catch (Exception e) {
			cat.fatal(ModuleLegacy.resources.get("gui.lprefs.propnotfound") + guiProps + "] ", e);
		}
	}

	public static LisaPrefs getLisaPrefsObj() {
		if (refObj == null)
			new LisaPrefs();
		return refObj;
	}

	public static boolean getBool(String key, boolean def) {
		boolean out = def;
		Object o = getPersistentPref(key);
		if (o instanceof Boolean)
			return ((Boolean) o).booleanValue();
		String rt = null;
		if (o != null)
			rt = o.toString();
		if (rt != null) {
			if (rt.startsWith("y") || rt.startsWith("Y"))
				out = true;
			else if (rt.equalsIgnoreCase("TRUE"))
				out = true;
			else if (rt.startsWith("n") || rt.startsWith("N"))
				out = false;
			else if (rt.equalsIgnoreCase("FALSE"))
				out = false;
		}
		return out;
	}

	public static int getInt(String key, int def) {
		int out = def;
		Object o = getPersistentPref(key);
		try {
			if (o instanceof Integer)
				out = ((Integer) o).intValue();
			else if (o != null) {
				String rt = o.toString();
				out = Integer.parseInt(rt);
			}
		} catch (Exception e) {
		}
		return out;
	}

	public static long getLong(String key, long def) {
		long out = def;
		String rt = (String) getPersistentPref(key);
		try {
			out = Long.parseLong(rt);
		} catch (Throwable e) {
		}
		return out;
	}

	private static ObjectInputStream getObjectInputStream(FileInputStream fis, boolean isBackup) {
		try {
			fis = isBackup ? new FileInputStream(prefsFileBackup) : new FileInputStream(prefsFile);
			return new ObjectInputStream(fis);
		} catch (StreamCorruptedException e) {
			if (isBackup)
				cat.warn(ModuleLegacy.resources.get("gui.lprefs.backupfilecorrupted", new String[] { prefsFileBackup.getPath() }), e);
			else
				cat.warn(ModuleLegacy.resources.get("gui.lprefs.filecorrupted", new String[] { prefsFile.getPath() }), e);
		} catch (Throwable t) {
			if (isBackup)
				cat.warn(ModuleLegacy.resources.get("gui.lprefs.backupfileUnknownException", new String[] { prefsFileBackup.getPath() }), t);
			else
				cat.warn(ModuleLegacy.resources.get("gui.lprefs.fileUnknownException", new String[] { prefsFile.getPath() }), t);
		}
		return null;
	}

	private static void loadPersistentPrefs() {
		ObjectInputStream ois = null;
		FileInputStream fis = null;
		boolean isBackup = false;
		pPrefs = new Hashtable<String, Serializable>(64);
		try {

			if (getPrefsFile().exists()) {
				ois = getObjectInputStream(fis, isBackup);
			}
			//open backup prefs file if prefs file is corrupted
			if (ois == null && getPrefsBackupFile().exists()) {
				isBackup = true;
				ois = getObjectInputStream(fis, isBackup); 
			}

			if (ois != null) {
				Object o = null;

				try {
					o = ois.readObject();
				} catch (IOException e) {
					if (!isBackup && getPrefsBackupFile().exists()) {
						if (ois != null) {
							ois.close();			
						}
						isBackup = true;
						ois = getObjectInputStream(fis, isBackup);
						o = ois.readObject();
					} else {
						throw e;
					}
				}

				if (o instanceof Hashtable) { // old version!
					cat.info(ModuleLegacy.resources.get("gui.lprefs.oldversion"));
					synchronized (pPrefs) {
						Hashtable ht = (Hashtable) o;
						for (Enumeration keyEnum = ht.keys(); keyEnum.hasMoreElements();) {
							String key = keyEnum.nextElement().toString();
							try {
								Serializable val = (Serializable)ht.get(key);
								if (val != null)
									pPrefs.put(key, val);
							} catch (ClassCastException cce) {
								if (cat.isDebugEnabled())
									cat.debug("The object assigned to key [" + key + "] is not serializable, so we are ignoring it.");
							}
						}
					}
				} else {
					ois = readPrefs(o, ois, isBackup, pPrefs);
				}
			}

		} catch (ClassNotFoundException e) {
			System.err.println(ModuleLegacy.resources.get("gui.lprefs.loadfailed"));
			e.printStackTrace();
		} catch (IOException e) {
			System.err.println(ModuleLegacy.resources.get("gui.lprefs.loadfailed"));
			e.printStackTrace();
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
				if (fis != null) {
					fis.close();
				}
			} catch (Exception ex) {
				// ignore
			}
		}
	}

	private static ObjectInputStream readPrefs(Object o, ObjectInputStream ois, boolean isBackup,
			Hashtable<String, Serializable> pPrefs) throws IOException, ClassNotFoundException {
		boolean hasException = false;
		Integer count = (Integer) o;
		synchronized (pPrefs) {
			for (int i = 0; i < count.intValue(); i++) {
				try {
					String key = (String) ois.readObject();
					Serializable val = (Serializable) ois.readObject();
					pPrefs.put(key, val);
				} catch (Throwable tw) {
					cat.debug("A preference has been lost due to object incompatibility.");
					hasException = true;
				}
			}
			if (hasException && !isBackup && getPrefsBackupFile().exists()) {
				cat.debug("Preference file was bad. Now load from preference backup file.");
				if (ois != null) {
					ois.close();			
				}
				FileInputStream fis = null;
				isBackup = true;
				ois = getObjectInputStream(fis, isBackup);
				o = ois.readObject();
				pPrefs.clear();
				ois = readPrefs(o, ois, isBackup, pPrefs);
			}
		}
		return ois;
	}

	public static synchronized void setPersistentPref(String key, Serializable value) {
		if (refObj == null)
			new LisaPrefs();
		if (pPrefs == null)
			pPrefs = new Hashtable<String, Serializable>();
		pPrefs.put(key, value);
		savePersistentPrefs(false);
	}

	public Serializable getObjectFromState(String key) {
		return (Serializable) getPersistentPref(key);
	}

	public void putObjectInState(String key, Serializable value) {
		setPersistentPref(key, value);
	}

	public static Object getPersistentPref(String key) {
		if (refObj == null)
			new LisaPrefs();
		return pPrefs.get(key);
	}

	public static void removePersistentPref(String key) {
		if (refObj == null)
			new LisaPrefs();
		if (pPrefs == null || pPrefs.size() == 0)
			return;
		synchronized (pPrefs) {
			pPrefs.remove(key);
		}
		savePersistentPrefs(false);
	}

	public static void removeVolatilePersistentPrefs() {
		if (refObj == null)
			new LisaPrefs();
		if (pPrefs == null)
			return;
		int count = 0;
		synchronized (pPrefs) {
			for (Enumeration e = pPrefs.keys(); e.hasMoreElements();) {
				String k = e.nextElement().toString();
				if (k.endsWith(VOLATILE_KEY_PHRASE)) {
					pPrefs.remove(k);
					count++;
				}
			}
		}
		if (cat.isDebugEnabled())
			cat.debug("We removed " + count + " volatile entries from the preferences.");
		savePersistentPrefs(false);
	}

	public static void savePersistentPrefs(boolean force) {
		if (refObj == null)
			new LisaPrefs();

		if (!force && lastWrite + WAIT_TIME > System.currentTimeMillis())
			return; // too soon, save it later!

		FileOutputStream fos = null;
		ObjectOutputStream oos = null;

		if (pPrefs != null && pPrefs.size() != 0)
			try {
				fos = new FileOutputStream(getPrefsBackupFile());
				oos = new ObjectOutputStream(fos);
				synchronized (pPrefs) {
					Integer count = new Integer(pPrefs.size());
					oos.writeObject(count);
					for (String key : pPrefs.keySet()) {
						oos.writeObject(key);
						oos.writeObject(pPrefs.get(key));
					}
					oos.flush();
					Files.copy(getPrefsBackupFile().toPath(),
							getPrefsFile().toPath(),
							StandardCopyOption.REPLACE_EXISTING,
							StandardCopyOption.COPY_ATTRIBUTES);				
				}
			} catch (Exception e) {
				cat.error(ModuleLegacy.resources.get("gui.lprefs.savefailed"), e);
			} finally {
				lastWrite = System.currentTimeMillis();
				try {
					if (oos != null) {
						oos.close();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (Exception ex) {
					// ignore
				}
			}
	}

	// for debugging
	public static void main(String[] args) {
		LisaPrefs lp = new LisaPrefs(args[0]);
		lp.print(System.out);
	}

	private void print(PrintStream out) {
		for (String key : pPrefs.keySet()) {
			out.println(ModuleCore.resources.get("autogen.gui.LisaPrefs.str.6", new String[] { key })); //$NON-NLS-1$
			out.println(ModuleCore.resources.get("autogen.gui.LisaPrefs.str.7", new Object[] { pPrefs.get(key) })); //$NON-NLS-1$
		}
		out.flush();
	}
}
