package com.obvelor.lisa.test;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.net.NetConstants;
import com.obvelor.lisa.net.RegistryClient;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.HotDeployClassLoader;
import com.obvelor.util.StrUtil;
import com.obvelor.util.license.ILicense;
import com.obvelor.util.license.LicenseFactory;
import com.obvelor.util.license.LicenseGroup;
import com.obvelor.util.license.LicenseSelector;
import com.obvelor.util.license.LicenseSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The environment of the running program. Every program's main creates one first:
 * <code>new Environment(appName[, appId[, longRunning]])</code>. It holds the application name and
 * id, LISA_HOME and the folders under it, the properties read at start (system properties, then
 * local.properties, site.properties and lisa.properties, see {@link SiteProperties}), the class
 * loader that sees the hot deploy folder, the test registry this program is attached to, per-thread
 * properties, the metrics registry and the licence and edition state.
 * <p>
 * App ids: 0 Workstation, 1 Simulator, 2 Coordinator, 3 Registry, 4 JUnit runner, 5 TestRunner,
 * 6 CVS Manager, 8 VSE, 11 Service Manager, 15 Enterprise Dashboard; -1 for other tools.
 * Editions: 0 Workstation, 6 VSE edition; -1 while no licence is loaded.
 */
public class Environment {

    private static final Log cat = LogFactory.getLog(Environment.class);

    /** product name of the workstation licences in a licence group */
    @NonNls public static final String WORKSTATION_EDITION_NAME = "Workstation";
    /** product name of the server licences in a licence group */
    @NonNls public static final String SERVER_EDITION_NAME = "Server";

    /** the VSE edition */
    public static final int VSE_EDITION = 6;

    @NonNls private static final String BUILD_INFO = "com/obvelor/lisa/resources/build.properties";
    @NonNls private static final String DEFAULT_PROPS = "com/obvelor/lisa/resources/lisa.properties";
    @NonNls private static final String HOT_DEPLOY_PROP = "lisa.hotDeploy";

    /** the installation folder, always ending in the file separator */
    public static final String LISA_HOME = findLisaHome();

    /**
     * The properties read at start: defaults, system properties and the properties files. Values
     * set on the system properties later are seen by {@link #getProperty(String)}.
     */
    public static Properties lisaProps = new Properties();

    /**
     * Read at class load; a missing resource gives empty properties, so the getters below fall
     * back to their defaults.
     */
    private static final Properties buildInfo = loadResource(BUILD_INFO);

    private static volatile String appName = "";
    private static volatile int appId = -1;

    private static volatile ClassLoader classLoader;
    private static volatile String hotDeployPath;

    private static volatile TestRegistry testRegistry;
    private static volatile String testRegistryName;

    private static volatile ILicense license;
    private static volatile int edition = -1;

    private static final MetricRegistry metricsRegistry = new MetricRegistry();

    /**
     * Each thread gets its own map on first use; child threads do not inherit it, and on pooled
     * threads entries stay until removed.
     */
    private static final ThreadLocal<Map<String, Object>> threadProps = new ThreadLocal<Map<String, Object>>() {
        @Override
        protected Map<String, Object> initialValue() {
            return new HashMap<String, Object>();
        }
    };

    private static boolean jvmHookInstalled;

    public Environment(String appName) {
        this(appName, -1);
    }

    public Environment(String appName, int appId) {
        this(appName, appId, false);
    }

    /**
     * @param appName     the application name, shown in the banner and sent to the licence server
     * @param appId       the application id
     * @param longRunning true for the programs that keep running (workstation and servers): the
     *                    registered shutdown hooks then also run when the JVM is stopped
     */
    public Environment(String appName, int appId, boolean longRunning) {
        // A null name is kept as "", so getAppName never returns null.
        Environment.appName = appName == null ? "" : appName;
        Environment.appId = appId;

        // Order matters: the bundled defaults come first and the local and site values put over
        // them win.
        Properties props = loadResource(DEFAULT_PROPS);
        props.putAll(SiteProperties.processLocalAndSiteProps());
        lisaProps = props;
        // file values become system properties unless the command line already set them
        for (Enumeration<?> e = props.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String value = props.getProperty(key);
            // Values given on the command line win over the files; the files only fill keys the
            // JVM does not already have.
            if (value != null && System.getProperty(key) == null) {
                System.setProperty(key, value);
            }
        }
        // Always overwritten, so every later reader sees the resolved absolute path ending in the
        // separator.
        System.setProperty("LISA_HOME", LISA_HOME);
        // Derby's embedded databases and derby.log go to the data folder, not the current folder
        if (StrUtil.isEmpty(System.getProperty("derby.system.home"))) {
            // Only set when not given, so an explicit derby.system.home is kept.
            System.setProperty("derby.system.home", getAppDataDir());
        }

        // Hooks added straight to LisaShutdownHooks run only once the JVM hook is in; long-running
        // programs install it up front.
        if (longRunning) {
            installJvmHook();
        }

        // the licence is asked for only where settings for it are given; without one the gates
        // that rest on it stay closed
        LicenseSettings ls = LicenseHelper.getLicenseSettingsFromProperties();
        if (ls.minimumSetForLicense() || ls.minimumSetForGroup()) {
            getLicense(true);
        } else {
            cat.info("No licence settings (laf.*) given; the features that need a licence are off");
        }
        cat.info("Environment set up for " + appName + " (app id " + appId + "), LISA_HOME=" + LISA_HOME);
    }

    // ------------------------------------------------------------------ start

    private static String findLisaHome() {
        // Runs at class load, before any constructor, so only a LISA_HOME system property or
        // environment variable at JVM start counts; the properties files cannot change it. Order:
        // system property, environment, then the current folder, e.g. "/opt/lisa" becomes
        // "/opt/lisa/".
        String home = System.getProperty("LISA_HOME");
        if (StrUtil.isEmpty(home)) {
            home = System.getenv("LISA_HOME");
        }
        if (StrUtil.isEmpty(home)) {
            home = System.getProperty("user.dir");
        }
        home = new File(home).getAbsolutePath();
        if (!home.endsWith(File.separator)) {
            home += File.separator;
        }
        return home;
    }

    private static Properties loadResource(String name) {
        Properties p = new Properties();
        // A missing resource is not an error and gives empty properties.
        try (InputStream in = Environment.class.getClassLoader().getResourceAsStream(name)) {
            if (in != null) {
                p.load(in);
            }
        } catch (IOException e) {
            cat.warn("Unable to read " + name + ": " + e);
        }
        return p;
    }

    /**
     * Prints the start banner of a program.
     */
    public static void banner(String title) {
        // Flushed but never closed, because closing it would close System.out.
        PrintWriter pw = new PrintWriter(System.out);
        banner(pw, title);
        pw.flush();
    }

    /**
     * Writes the start banner of a program.
     */
    public static void banner(PrintWriter pw, String title) {
        String line = "============================================================";
        pw.println(line);
        pw.println(" " + title);
        pw.println(" " + getBrand() + " " + getVersionString());
        pw.println(" LISA_HOME: " + LISA_HOME);
        pw.println(" Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
        pw.println(line);
    }

    /**
     * Warns when the running Java is older than the one this build needs.
     */
    public static void confirmJavaSupportedVersion() {
        String spec = System.getProperty("java.specification.version", "0");
        // "1.8" gives 8 and "17" gives 17; a value that cannot be read gives 0 and so warns.
        int major = StrUtil.safeIntValue(spec.startsWith("1.") ? spec.substring(2) : spec, 0);
        // Only a warning; the program keeps running.
        if (major < 17) {
            String msg = "Java " + spec + " is not supported; Java 17 or later is needed.";
            cat.warn(msg);
            System.err.println(msg);
        }
    }

    /**
     * Adds a task to run when the program ends.
     */
    public static void setupShutdownHook(Runnable hook) {
        LisaShutdownHooks.addHook(hook);
        installJvmHook();
    }

    private static synchronized void installJvmHook() {
        if (!jvmHookInstalled) {
            // The flag, guarded by the class lock, keeps the JVM hook to one per JVM however many
            // Environments or hooks are set up.
            jvmHookInstalled = true;
            Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
                public void run() {
                    LisaShutdownHooks.runHooks();
                }
            }, "LisaShutdownHooks"));
        }
    }

    // ------------------------------------------------------------------ application

    public static String getAppName() {
        return appName;
    }

    public static int getAppId() {
        return appId;
    }

    public static boolean isWorkstation() {
        return appId == 0;
    }

    /** @return whether this program is the VSE server */
    public static boolean isVse() {
        return appId == 8;
    }

    // ------------------------------------------------------------------ version

    public static String getBrand() {
        return buildInfo.getProperty("brand", "LISA");
    }

    public static String getVersionNumber() {
        return buildInfo.getProperty("version", "0.0.0");
    }

    public static String getBuildNumber() {
        return buildInfo.getProperty("build", "0");
    }

    /** extra text shown on the splash screen, empty for a release */
    public static String getBuildText() {
        return buildInfo.getProperty("buildText", "");
    }

    public static String getVersionString() {
        // E.g. version "10.1.0" and build "42" give "10.1.0 (42)".
        return getVersionNumber() + " (" + getBuildNumber() + ")";
    }

    // ------------------------------------------------------------------ properties

    public static String getProperty(String key) {
        String v = System.getProperty(key);
        // Since file values were copied into the system properties at start, a later
        // System.setProperty is seen here over the value read at start.
        return v != null ? v : lisaProps.getProperty(key);
    }

    public static String getProperty(String key, String def) {
        String v = getProperty(key);
        return v != null ? v : def;
    }

    /**
     * @return every property whose key starts with the prefix, the system properties over the
     *         properties read at start
     */
    public static Map<String, String> propsStartingWith(String prefix) {
        Map<String, String> result = new TreeMap<String, String>();
        copyStartingWith(lisaProps, prefix, result);
        // Copied second so that a system property overwrites the same key read at start; the
        // TreeMap sorts the keys.
        copyStartingWith(System.getProperties(), prefix, result);
        return result;
    }

    private static void copyStartingWith(Properties from, String prefix, Map<String, String> to) {
        for (Enumeration<?> e = from.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (key.startsWith(prefix)) {
                to.put(key, from.getProperty(key));
            }
        }
    }

    /**
     * Reads a secret property: the encrypted form under encKey wins over the plain form under key.
     *
     * @return the value, or null when neither is set
     */
    public static String loadEncryptedProp(String key, String encKey) {
        return loadEncryptedProp(key, encKey, null);
    }

    /**
     * Reads a secret property: the encrypted form under encKey wins over the plain form under key.
     *
     * @return the value, or def when neither is set or the encrypted one cannot be read
     */
    public static String loadEncryptedProp(String key, String encKey, String def) {
        String enc = getProperty(encKey);
        // An empty encrypted value counts as unset; a value that fails to decrypt returns def
        // without falling back to the plain form.
        if (!StrUtil.isEmpty(enc)) {
            try {
                return AESCrypto.decrypt(enc);
            } catch (Exception e) {
                cat.warn("Unable to decrypt property " + encKey + ": " + e.getMessage());
                return def;
            }
        }
        return getProperty(key, def);
    }

    /**
     * Reads a secret property of a test: the test's state is looked at first (encrypted form, then
     * plain form), then the properties.
     */
    public static String loadEncryptedProp(TestExec ts, String key, String encKey, String def) {
        if (ts != null) {
            String enc = ts.getStateString(encKey, null);
            // Here too a decrypt failure returns def at once; neither the plain state value nor
            // the properties are looked at.
            if (!StrUtil.isEmpty(enc)) {
                try {
                    return AESCrypto.decrypt(enc);
                } catch (Exception e) {
                    cat.warn("Unable to decrypt property " + encKey + ": " + e.getMessage());
                    return def;
                }
            }
            String plain = ts.getStateString(key, null);
            // An empty plain value in the state is returned as it is, unlike an empty encrypted
            // one.
            if (plain != null) {
                return plain;
            }
        }
        return loadEncryptedProp(key, encKey, def);
    }

    // ------------------------------------------------------------------ folders

    /** @return the path of a file or folder under LISA_HOME */
    public static String getLisaHomeFile(String name) {
        // Leading separators are stripped so the name stays under LISA_HOME instead of being taken
        // from the root, e.g. "/reports" becomes "reports".
        while (name.startsWith("/") || name.startsWith(File.separator)) {
            name = name.substring(1);
        }
        return new File(LISA_HOME, name).getPath();
    }

    /** @return the folder holding the default documents (staging and audit documents) */
    public static File getDefaultsDir() {
        return new File(getLisaHomeFile("defaults"));
    }

    /** @return the folder for this user's data: databases, caches, locks */
    public static String getAppDataDir() {
        File dir = new File(System.getProperty("user.home"), ".lisa");
        // A folder that cannot be made is only logged; its path is returned anyway.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            cat.warn("Unable to create " + dir);
        }
        return dir.getAbsolutePath();
    }

    /** @return the folder for temporary files and the log: lisa.tmpdir, else the app data tmp folder */
    public static File getTempDir() {
        String tmp = System.getProperty("lisa.tmpdir");
        // Read from the system properties only; a value from the properties files reaches it
        // through the copy made at start.
        File dir = StrUtil.isEmpty(tmp) ? new File(getAppDataDir(), "tmp") : new File(tmp);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            cat.warn("Unable to create " + dir);
        }
        return dir;
    }

    /** @return the folder reports are written to: lisa.reports.dir, else LISA_HOME/reports */
    public static File getReportsDir() {
        String dir = System.getProperty("lisa.reports.dir");
        File f = StrUtil.isEmpty(dir) ? new File(getLisaHomeFile("reports")) : new File(dir);
        if (!f.isDirectory() && !f.mkdirs()) {
            cat.warn("Unable to create " + f);
        }
        return f;
    }

    // ------------------------------------------------------------------ class loading

    /** @return the hot deploy folder: lisa.hotDeploy, else LISA_HOME/hotDeploy */
    public static String getHotDeployPath() {
        // Computed once; a later change of lisa.hotDeploy is seen only through
        // changeHotDeployPath.
        if (hotDeployPath == null) {
            String p = System.getProperty(HOT_DEPLOY_PROP);
            hotDeployPath = StrUtil.isEmpty(p) ? getLisaHomeFile("hotDeploy") : p;
        }
        return hotDeployPath;
    }

    /**
     * Points the hot deploy folder elsewhere; the class loader is made anew.
     */
    public static void changeHotDeployPath(String path) {
        // With null the system property keeps its old value, so the next getHotDeployPath reads
        // that value back.
        hotDeployPath = path;
        if (path != null) {
            System.setProperty(HOT_DEPLOY_PROP, path);
        }
        resetClassLoader();
    }

    /**
     * @return the thread's context class loader when it is a hot deploy loader (a test run sets
     *         its own), else the program's loader that sees the hot deploy folder
     */
    public static ClassLoader getClassLoader() {
        ClassLoader ctx = Thread.currentThread().getContextClassLoader();
        // A hot deploy loader set on the thread (a test run) wins over the program's shared
        // loader.
        if (ctx instanceof HotDeployClassLoader) {
            return ctx;
        }
        // Double-checked creation: the field is volatile and the local copy keeps a non-null
        // loader even if resetClassLoader clears the field meanwhile.
        ClassLoader cl = classLoader;
        if (cl == null) {
            synchronized (Environment.class) {
                if (classLoader == null) {
                    classLoader = ClassLoaderSandbox.makeCustClassLoader("", getHotDeployPath(), null);
                }
                cl = classLoader;
            }
        }
        return cl;
    }

    /**
     * Makes the program's class loader the context class loader of the current thread.
     */
    public static void setCurrentThreadContextClassLoader() {
        Thread.currentThread().setContextClassLoader(getClassLoader());
    }

    /**
     * Drops the program's class loader so that the next use makes a new one that sees the current
     * content of the hot deploy folder.
     */
    public static synchronized void resetClassLoader() {
        // Synchronized on the class, the same lock getClassLoader takes to create the loader, so a
        // reset and a creation never interleave.
        ClassLoader old = classLoader;
        classLoader = null;
        if (old instanceof HotDeployClassLoader) {
            ((HotDeployClassLoader) old).stopWatching();
        }
        // Only the current thread's context loader is touched; other threads that took the old
        // loader as their context keep it.
        if (Thread.currentThread().getContextClassLoader() == old && old != null) {
            Thread.currentThread().setContextClassLoader(getClassLoader());
        }
    }

    // ------------------------------------------------------------------ test registry

    public static TestRegistry getTestRegistry() {
        return testRegistry;
    }

    /**
     * Attaches to the registry of the given name (a full URL or a name).
     *
     * @return the registry, or null when no name is given
     * @throws RemoteException when the registry cannot be reached (asked its name); the registry
     *                         is then not used
     */
    public static TestRegistry setTestRegistry(String name) throws RemoteException {
        if (StrUtil.isEmpty(name)) {
            return null;
        }
        // 3 is the Registry's app id, so a name without a port gets the registry's default port.
        ServiceName sn = new ServiceName(name, NetConstants.getDefaultPort(3));
        TestRegistry tr = new RegistryClient(sn);
        // The registry is asked its name before anything is stored, so one that cannot be reached
        // throws and leaves the previous registry and name in place.
        tr.getName();
        testRegistryName = sn.getFullURL();
        testRegistry = tr;
        return tr;
    }

    /**
     * Attaches to a registry. With asLocalRegistry the name is that of a registry on this host.
     */
    public static TestRegistry setTestRegistry(String name, boolean asLocalRegistry) throws RemoteException {
        // Only plain names become URLs on this host; a value with "://" is already a full URL and
        // is passed on as it is.
        if (asLocalRegistry && !StrUtil.isEmpty(name) && name.indexOf("://") < 0) {
            name = new ServiceName(NetConstants.getOurHostName(), NetConstants.getDefaultPort(3), name).getFullURL();
        }
        return setTestRegistry(name);
    }

    /**
     * Uses the given registry; null detaches.
     *
     * @throws RemoteException when the registry cannot be asked its name; the registry is then
     *                         not used
     */
    public static TestRegistry setTestRegistry(TestRegistry tr) throws RemoteException {
        if (tr == null) {
            testRegistry = null;
            testRegistryName = null;
        } else {
            // The name is read first, so a RemoteException leaves the attached registry unchanged.
            String name = tr.getName();
            testRegistry = tr;
            testRegistryName = name;
        }
        return tr;
    }

    /** attaches to the default registry, see {@link #getDefaultTestRegistryUrl()} */
    public static TestRegistry setDefaultTestRegistry() throws RemoteException {
        return setTestRegistry(getDefaultTestRegistryUrl());
    }

    public static void disconnectTestRegistry() {
        testRegistry = null;
        testRegistryName = null;
    }

    /** @return the URL of the registry to use when none is named */
    public static String getDefaultTestRegistryUrl() {
        return NetConstants.getRegistryUrl();
    }

    /** @return the name of the attached registry, or null */
    public static String getTestRegistryName() {
        return testRegistryName;
    }

    /** @return the full URL of the attached registry, or of the default one */
    public static String getTestRegistryFullName() {
        String name = testRegistryName != null ? testRegistryName : getDefaultTestRegistryUrl();
        return new ServiceName(name, NetConstants.getDefaultPort(3)).getFullURL();
    }

    // ------------------------------------------------------------------ threads and metrics

    public static Object getThreadProperty(String key) {
        // A missing key and a key set to null both give null.
        return threadProps.get().get(key);
    }

    public static void setThreadProperty(String key, Object value) {
        threadProps.get().put(key, value);
    }

    public static void removeThreadProperty(String key) {
        threadProps.get().remove(key);
    }

    public static MetricRegistry getMetricsRegistry() {
        return metricsRegistry;
    }

    /**
     * Registers a metric under the name, replacing one registered before under it.
     */
    public static void registerMetric(String name, Metric metric) {
        // MetricRegistry.register throws when the name is already taken, so the old metric is
        // removed first; the two steps are not atomic.
        metricsRegistry.remove(name);
        metricsRegistry.register(name, metric);
    }

    // ------------------------------------------------------------------ licence and edition

    /**
     * Returns the licence of this program. With refresh, or when none is held yet, the licence is
     * checked out from the licence server named by the laf.* properties (with laf.password for one
     * licence, or with laf.group.password for a licence group from which the selector picks this
     * program's licence); a licence that cannot be had, or is not valid today, leaves the program
     * without one.
     *
     * @return the licence, or null
     */
    public static synchronized ILicense getLicense(boolean refresh) {
        if (license != null && !refresh) {
            return license;
        }
        LicenseSettings settings = LicenseHelper.getLicenseSettingsFromProperties();
        if (!settings.minimumSetForLicense() && !settings.minimumSetForGroup()) {
            cat.info("No licence settings given; running without a licence");
            // Returns whatever is held; a licence loaded earlier stays even after the laf.*
            // settings are gone.
            return license;
        }
        try {
            if (!settings.minimumSetForLicense()) {
                // only a licence group is named: the selector picks this program's licence in it
                LicenseGroup group = LicenseFactory.getLicenseGroup(settings);
                // The settings picked from the group replace the group settings for the checkout
                // below.
                settings = makeLicenseSelector().select(group, getAppId());
            }
            ILicense lic = LicenseFactory.getLicense(settings, getAppName(), getVersionNumber(), getBuildNumber());
            if (lic != null && lic.isLicenseValid(new Date())) {
                // The licence is stored before ensureUniqueSerial is called, so a callback that
                // fires at once finds it held and can clear it.
                setLicense(lic);
                final ILicense held = lic;
                // the licence runs this when it finds its serial in use elsewhere
                lic.ensureUniqueSerial(new Runnable() {
                    public void run() {
                        synchronized (Environment.class) {
                            if (license == held) {
                                cat.error("The licence is in use elsewhere; running without a licence");
                                System.err.println("The licence is in use elsewhere; running without a licence");
                                setLicense(null);
                            }
                        }
                    }
                });
            } else {
                cat.warn("The licence received is not valid");
                setLicense(null);
            }
        } catch (Exception e) {
            cat.warn("Unable to get a licence: " + e.getMessage());
            System.err.println("Unable to get a licence: " + e.getMessage());
            // Any failure, including a selector class that cannot be loaded, leaves no licence
            // even when one was held before, so a failed refresh drops the old licence.
            setLicense(null);
        }
        return license;
    }

    /**
     * @return the licence selector named by laf.selector.class, by default the
     *         {@link LicenseSelector#DEFAULT_IMPLEMENTATION}
     */
    private static LicenseSelector makeLicenseSelector() throws Exception {
        String name = getProperty(LicenseSelector.PROPERTY_KEY, LicenseSelector.DEFAULT_IMPLEMENTATION);
        // Loaded with this class's own loader, not the hot deploy loader; surrounding spaces in
        // the name are dropped.
        Class<?> c = Class.forName(name.trim(), true, Environment.class.getClassLoader());
        return (LicenseSelector) c.getDeclaredConstructor().newInstance();
    }

    private static void setLicense(ILicense lic) {
        license = lic;
        if (lic == null) {
            edition = -1;
        } else {
            // the edition a licence grants is its "edition" term; a licence without it is a
            // workstation licence
            edition = StrUtil.safeIntValue(lic.getCustomLicenseTerm("edition"), 0);
        }
    }

    public static boolean isLicenseLoaded() {
        return license != null;
    }

    /** @return the edition of the loaded licence, -1 while none is loaded */
    public static int getEdition() {
        return edition;
    }

    public static boolean isVseEdition() {
        return edition == VSE_EDITION;
    }
}
