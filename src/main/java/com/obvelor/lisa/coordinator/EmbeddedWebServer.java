/*
 * Runs an embedded Jetty web server on a daemon thread, serving report files, static images and
 * every web application found in the webapps folder. Settings are read once into static fields
 * when the class loads, mostly from properties prefixed by getEnvKey. launch starts JettyThread,
 * whose run method builds the connector, sizes the thread pool, assembles the context handlers,
 * unpacks any WAR files into a fresh work directory and then blocks until the server stops.
 * setLocal must be called before launch to take effect, and shutdown stops the server held by that
 * thread.
 */
package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.JarBreaker;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.jar.JarInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.deploy.DeploymentManager;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.AbstractConnector;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.NCSARequestLog;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;

public class EmbeddedWebServer {

    /**
     * Picks the prefix used for most webserver property names: application id 15 gives "dradis",
     * any other id gives "lisa", so the port is read from "lisa.webserver.port" or
     * "dradis.webserver.port".
     */
    private static String getEnvKey() {
        if (Environment.getAppId() == 15) {
            return "dradis";
        } else {
            return "lisa";
        }
    }

    private static Log log = LogFactory.getLog("com.obvelor.lisa.coordinator.EmbeddedWebServer");
    /**
     * Every path below is resolved from this webserver folder under the installation home, so
     * these fields must stay declared after it to be initialised in order.
     */
    @NonNls
    private static String jetty_home = Environment.getLisaHomeFile("webserver");
    @NonNls
    private static String jetty_lib = "" + jetty_home + "" + File.separator + "lib";
    /**
     * The folder name comes from system property "<key>.webapps.directory", falling back to
     * "webapps", and is always placed under jetty_home.
     */
    @NonNls
    private static String jetty_webapps = jetty_home + File.separator + StrUtil.safeString(System.getProperty(EmbeddedWebServer.getEnvKey() + ".webapps.directory"), "webapps");
    /**
     * Access log file name taken from a resource string filled with the temp directory path and
     * the file separator.
     */
    private static String jetty_log = ModuleCore.resources.get("autogen.coordinator.EmbeddedWebServer.str.4", new String[] { Environment.getTempDir().getAbsolutePath(), File.separator });
    /**
     * Work directory for unpacked WARs, "websrv.lisa" or "websrv.dradis" under the temp directory;
     * it is emptied and recreated whenever WARs are deployed.
     */
    @NonNls
    private static File jetty_work = new File(Environment.getTempDir(), "websrv." + getEnvKey());
    /**
     * Days of access log to keep, 90 unless overridden; used only when access logging is enabled.
     */
    private static int jetty_log_retain = StrUtil.safeIntValue(System.getProperty(EmbeddedWebServer.getEnvKey() + ".webserver.accesslog.retain"), 90);
    /**
     * Idle timeout in milliseconds for the HTTP connector; the HTTPS connector adds 10000 to it.
     */
    private static int jetty_socket_timeout = StrUtil.safeIntValue(System.getProperty(EmbeddedWebServer.getEnvKey() + ".webserver.socket.timeout"), 90000);
    private static boolean jetty_log_enabled = StrUtil.safeBooleanValue(System.getProperty(EmbeddedWebServer.getEnvKey() + ".webserver.accesslog.enabled"), false);
    @NonNls
    private static String jetty_log_timezone = StrUtil.safeString(System.getProperty(EmbeddedWebServer.getEnvKey() + ".webserver.accesslog.timezone"), "CST");
    /**
     * A floor for the pool size: run uses the larger of this and the count getNeededThreadCount
     * returns.
     */
    @NonNls
    private static int jetty_max_threads = StrUtil.safeIntValue(System.getProperty(EmbeddedWebServer.getEnvKey() + ".webserver.max.threads"), 100);
    //report console base url
    @NonNls
    public static final String LISA_REPORT_CONSOLE_BASE_URL = "lisa.portal.reporting.console.base.url";
    //invoking server reports dir
    @NonNls
    private static final String lisa_invoke_reports = "" + Environment.getTempDir().getAbsolutePath() + "" + File.separator + "reports";
    /**
     * The report directory property overrides the default "reports" folder under the temp
     * directory.
     */
    private static final String lisa_invoke_reports_dir = StrUtil.safeString(Environment.getProperty("lisa.portal.invoke.server.report.directory"), lisa_invoke_reports);
    //invoking server reports url
    @NonNls
    private static final String lisa_invoke_reports_url = StrUtil.safeString(Environment.getProperty("lisa.portal.invoke.report.url"), "/reports");

    //static images
    @NonNls
    private static final String static_img_dir = StrUtil.safeString(Environment.getProperty("lisa.portal.static.image.directory"), "" + jetty_home + "" + File.separator + "img");
    /**
     * URL path at which files from static_img_dir are served, "/img" unless the property sets
     * another.
     */
    @NonNls
    private static final String static_img_context = StrUtil.safeString(Environment.getProperty("lisa.portal.static.image.context"), "/img");

    //security
    private static String PROP_SSL_KEYSTORE = EmbeddedWebServer.getEnvKey() + ".webserver.ssl.keystore.password";
    private static String PROP_SSL_KEYSTORE_ENC = EmbeddedWebServer.getEnvKey() + ".webserver.ssl.keystore.password_enc";
    private static String PROP_SSL_KEYMANAGER = EmbeddedWebServer.getEnvKey() + ".webserver.ssl.keymanager.password";
    private static String PROP_SSL_KEYMANAGER_ENC = EmbeddedWebServer.getEnvKey() + ".webserver.ssl.keymanager.password_enc";
    private static String PROP_SSL_KEYSTORE_LOC = EmbeddedWebServer.getEnvKey() + ".webserver.ssl.keystore.location";

    /**
     * When true, configureJettyConnector creates only an HTTPS connector on the same port instead
     * of a plain HTTP one.
     */
    private static boolean httpsEnabled = StrUtil.safeBooleanValue(Environment.getProperty(EmbeddedWebServer.getEnvKey() + ".webserver.https.enabled"), false);
    private static int port = StrUtil.safeIntValue(Environment.getProperty(EmbeddedWebServer.getEnvKey() + ".webserver.port"), 1505);
    /**
     * The location defaults to a "{{LISA_HOME}}" placeholder path and is passed to
     * TestExec.parseInState with the system properties before use.
     */
    private static String keyStore = TestExec.parseInState(StrUtil.safeString(Environment.getProperty(PROP_SSL_KEYSTORE_LOC, "{{LISA_HOME}}/webserver.ks"), ""), System.getProperties());
    /**
     * Both passwords are loaded from a plain property or its "_enc" variant through
     * Environment.loadEncryptedProp, with a built-in default, and never end up null.
     */
    private static String keyStorePassword = StrUtil.safeString(Environment.loadEncryptedProp(PROP_SSL_KEYSTORE, PROP_SSL_KEYSTORE_ENC, "changeit"), "");
    private static String keyManagerPassword = StrUtil.safeString(Environment.loadEncryptedProp(PROP_SSL_KEYMANAGER, PROP_SSL_KEYMANAGER_ENC, "changeit"), "");
    private static String host = Environment.getProperty(EmbeddedWebServer.getEnvKey() + ".webserver.host", "0.0.0.0");

    @NonNls
    private static final String localhost = "localhost";
    /**
     * When true, the connector binds to "localhost" instead of host; it is read only when run
     * builds the connector.
     */
    private static boolean local = false;
    /**
     * Created once at class load, so launch can only ever start this one thread.
     */
    private static JettyThread jettyThread = new JettyThread();


    static {
        //--- setup properties jetty expects
        System.setProperty("jetty.home", jetty_home);
        // Sets the system properties jetty.home and jetty_work_path as soon as the class loads,
        // before any server is built.
        System.setProperty("jetty_work_path", jetty_work.getPath());
    }

    /**
     * Owns the Jetty Server instance; run builds and starts it, and shutdown stops it from another
     * thread.
     */
    private static class JettyThread extends Thread {

        private boolean isRunning = false;
        private Server jettyServer;

        public JettyThread() {
            // As a daemon thread it does not keep the JVM alive, which is why main blocks on
            // standard input.
            this.setDaemon(true);
        }


        /**
         * Does nothing until run has created the server; a failure while stopping is printed
         * rather than thrown.
         */
        public void shutdown() {
            try {
                if (jettyServer != null) {
                    jettyServer.stop();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public boolean isRunning() {
            return isRunning;
        }

        @Override
        public void run() {

            // Order matters: connectors must exist before getNeededThreadCount reads them, and the
            // pool maximum must be set before start.
            QueuedThreadPool threadPool = new QueuedThreadPool();
            jettyServer = new Server(threadPool);

            //setup the server connector
            configureJettyConnector();

            // Example: one connector with 1 acceptor and 2 selectors needs 1 + 1 + 2 = 4 threads,
            // so with the default floor the maximum stays 100.
            threadPool.setMaxThreads(Math.max(jetty_max_threads, getNeededThreadCount()));
            log.info("The max threads in Server Connector thread pool is " + threadPool.getMaxThreads());

            // Added to the context collection now but given a request log only later, by
            // configureJettyRequestLog, and only if logging is enabled.
            RequestLogHandler requestLogHandler = new RequestLogHandler();

            //setup the invoke reports context
            ContextHandler lisaInvokeReportsContextHandler = new ContextHandler();

            // Serves files from the report directory under lisa_invoke_reports_url through a plain
            // ResourceHandler.
            lisaInvokeReportsContextHandler.setResourceBase(lisa_invoke_reports_dir);
            lisaInvokeReportsContextHandler.setContextPath(lisa_invoke_reports_url);
            lisaInvokeReportsContextHandler.setHandler(new ResourceHandler());

            //setup the static image context
            ContextHandler staticImgHandler = new ContextHandler();

            staticImgHandler.setResourceBase(static_img_dir);
            staticImgHandler.setContextPath(static_img_context);
            staticImgHandler.setHandler(new ResourceHandler());

            ContextHandlerCollection contexts = new ContextHandlerCollection();
            contexts.setHandlers(new Handler[]{staticImgHandler, lisaInvokeReportsContextHandler, requestLogHandler});
            // Appends one web application context per WAR or exploded folder after the three fixed
            // handlers.
            explodeWarsAddToContext(contexts);
            jettyServer.setHandler(contexts);

            // The deployment manager gets the same context collection, so contexts it adds are
            // served alongside those added here.
            DeploymentManager deployer = new DeploymentManager();

            deployer.setContexts(contexts);
            jettyServer.addBean(deployer);

            configureJettyRequestLog(requestLogHandler);

            try {
                jettyServer.setStopAtShutdown(true);
                // Set before start so that a second launch during startup is refused; it is not
                // reset when the server stops or fails.
                isRunning = true;
                jettyServer.start();
                // Blocks this thread until the server stops, which is why startup runs on a
                // separate thread.
                jettyServer.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Adds web applications either from WAR files or, when the folder holds none, from its
         * subdirectories; the system property devtest_webapps_rootpath records which root was
         * used.
         */
        private void explodeWarsAddToContext(ContextHandlerCollection contexts) {
            File webapps_folder = new File(EmbeddedWebServer.jetty_webapps);
            String resourceBasePath = null;
            String contextPath = null;

            // A missing webapps folder ends the whole process with exit code -1 rather than
            // starting a server without applications.
            if (webapps_folder.exists() == false) {
                System.out.println("");
                System.out.println("ERROR: web application folder not found: " + webapps_folder.getAbsolutePath());
                System.out.println("");
                System.exit(-1);
            }

            // Used only to decide between the two modes; the loops below list the folder again
            // without a filter.
            File[] files = webapps_folder.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".war");
                }
            });
            // With at least one WAR, any exploded folders beside them are ignored and only the
            // WARs are deployed.
            if (files.length > 0) {
                //--- war's so explode & add.
                if (createCleanWorkDir() == false) {
                    log.warn("Failed to remove old Jetty 'work' directory: " + jetty_work.getAbsolutePath());
                }

                // Each WAR is unpacked into a folder of the same name under the work directory,
                // which is then the resource base.
                System.setProperty("devtest_webapps_rootpath", jetty_work.getPath());
                for (File item : webapps_folder.listFiles()) {
                    contextPath = null;
                    resourceBasePath = null;
                    if (item.getPath().toLowerCase().endsWith(".war")) {
                        try {
                            String fileName = item.getName();

                            // Strips the extension, so "reports.war" gives context path "reports"
                            // and folder "<work>/reports".
                            contextPath = fileName.substring(0, fileName.lastIndexOf('.'));
                            resourceBasePath = jetty_work.getPath() + "/" + contextPath;
                            // A WAR named "root" in any case maps to the empty path, which
                            // createContext turns into "/".
                            if (contextPath.equalsIgnoreCase("root")) {
                                contextPath = "";
                            }
                            JarInputStream jarIn = new JarInputStream(new FileInputStream(item.getPath()));

                            JarBreaker.extractEntries(jarIn, resourceBasePath);
                            log.info("extracted WAR: " + item.getPath());
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // Runs even if extraction failed, since both paths were set before the
                        // stream was opened.
                        contexts.addHandler(createContext(contextPath, resourceBasePath));
                    }
                }
            } else {
                //--- already exploded
                System.setProperty("devtest_webapps_rootpath", jetty_webapps);
                for (File item : webapps_folder.listFiles()) {
                    contextPath = null;
                    resourceBasePath = null;
                    // Only directories become contexts, named after the folder, with the same
                    // "root" rule as the WAR branch.
                    if (item.isDirectory()) {
                        contextPath = item.getName();
                        if (contextPath.equalsIgnoreCase("root")) {
                            contextPath = "";
                        }
                        resourceBasePath = item.getAbsolutePath();
                        contexts.addHandler(createContext(contextPath, resourceBasePath));
                    }
                }
            }

            jettyServer.setHandler(contexts);
        }

        /**
         * The descriptor is expected at WEB-INF/web.xml under the resource base, and the leading
         * "/" is always added here, so callers pass the path without it.
         */
        private WebAppContext createContext(String contextPath, String resourceBasePath) {
            WebAppContext context = new WebAppContext();

            context.setDescriptor(resourceBasePath + "/WEB-INF/web.xml");
            context.setContextPath("/" + contextPath);
            context.setResourceBase(resourceBasePath);
            // This configuration list turns on annotation scanning, web.xml, WEB-INF and META-INF
            // processing, web fragments, JNDI environment entries and jetty-web.xml handling for
            // each application.
            context.setConfigurations(new Configuration[]{new AnnotationConfiguration(), new WebXmlConfiguration(), new WebInfConfiguration(), new PlusConfiguration(), new MetaInfConfiguration(), new FragmentConfiguration(), new EnvConfiguration(),
                    new JettyWebXmlConfiguration()});
            return context;
        }

        /**
         * Counts the threads the connectors hold permanently, so the pool always has workers left
         * for requests.
         */
        private int getNeededThreadCount() {
            // + 1 for the Jetty Server
            int needed = 1;

            // A ServerConnector is also an AbstractConnector, so both of its acceptors and its
            // selectors are counted.
            for (Connector connector : jettyServer.getConnectors()) {
                if (connector instanceof AbstractConnector) {
                    needed += ((AbstractConnector) connector).getAcceptors();
                }
                if (connector instanceof ServerConnector) {
                    needed += ((ServerConnector) connector).getSelectorManager().getSelectorCount();
                }
            }

            return needed;
        }

        /**
         * Builds exactly one connector, HTTPS or plain HTTP, on the same port; both use the host
         * or "localhost" depending on local.
         */
        private void configureJettyConnector() {
            HttpConfiguration http_config = new HttpConfiguration();

            // Response output buffer of 32 KB; the HTTPS configuration copies it, along with the
            // server version header setting.
            http_config.setOutputBufferSize(32 * 1024);
            http_config.setSendServerVersion(true);

            if (httpsEnabled) {
                SslContextFactory sslContextFactory = new SslContextFactory();

                sslContextFactory.setKeyStorePath(keyStore);
                sslContextFactory.setKeyStorePassword(keyStorePassword);
                sslContextFactory.setKeyManagerPassword(keyManagerPassword);

                // Exclude weak protocol SSLv3
                sslContextFactory.addExcludeProtocols("SSLv3");

                // Copies the plain settings and adds the secure scheme, port and
                // SecureRequestCustomizer so requests over TLS are marked secure.
                HttpConfiguration https_config = new HttpConfiguration(http_config);

                https_config.setSecureScheme("https");
                https_config.setSecurePort(port);
                https_config.addCustomizer(new SecureRequestCustomizer());

                // TLS is negotiated first by SslConnectionFactory, which then hands the "http/1.1"
                // protocol to the HTTP factory.
                ServerConnector https = new ServerConnector(jettyServer, new ConnectionFactory[]{new SslConnectionFactory(sslContextFactory, "http/1.1"), new HttpConnectionFactory(https_config)});

                https.setHost(local ? localhost : host);
                https.setPort(port);
                // With the default 90000 ms this gives HTTPS connections a 100000 ms idle timeout.
                https.setIdleTimeout(jetty_socket_timeout + 10000);
                jettyServer.setConnectors(new Connector[]{https});
            } else {
                //plain http
                ServerConnector http = new ServerConnector(jettyServer, new ConnectionFactory[]{new HttpConnectionFactory(http_config)});

                // Both connectors honour the local flag and configured host.
                http.setHost(local ? localhost : host);
                http.setPort(port);
                // Plain HTTP uses the configured timeout unchanged.
                http.setIdleTimeout(jetty_socket_timeout);
                jettyServer.setConnectors(new Connector[]{http});
            }
        }

        private void configureJettyRequestLog(RequestLogHandler requestLogHandler) {
            if (jetty_log_enabled) {

                // Requests are written in NCSA format, appended to the file and kept for
                // jetty_log_retain days in the configured time zone; with logging disabled the
                // handler has no log and writes nothing.
                NCSARequestLog requestLog = new NCSARequestLog(jetty_log);

                requestLog.setRetainDays(jetty_log_retain);
                requestLog.setAppend(true);
                requestLog.setExtended(false);
                requestLog.setLogTimeZone(jetty_log_timezone);

                requestLogHandler.setRequestLog(requestLog);
            }
        }
    }

    /**
     * Takes effect only if called before launch, because the connector reads it when the thread
     * starts.
     */
    public static void setLocal(boolean local) {
        EmbeddedWebServer.local = local;
    }

    /**
     * Returns false without starting anything when the thread already reports running; otherwise
     * it prints a wait message and returns at once, before the server is up.
     */
    public static boolean launch() {
        if (jettyThread.isRunning()) {
            log.warn("It appears our web server is already running");
            return false;
        }

        log.info("Starting embedded webserver...");
        System.out.println(ModuleLegacy.resources.get("treg.webserverwaitMsg", new String[0]));
        // A Thread can be started only once, and this is the single thread created at class load.
        jettyThread.start();
        return true;
    }

    /**
     * Returns true only when the work directory ends up freshly created: if deletion keeps failing
     * the directory still exists, mkdir is skipped and false is returned.
     */
    private static boolean createCleanWorkDir() {
        //--- make an empty work directory
        boolean success = false;
        int retry;

        if (jetty_work.exists()) {
            retry = 10;
            success = deleteDir(jetty_work);
            // Up to 10 more deletion attempts one second apart, so 11 tries and about 10 seconds
            // at most; an interrupt just shortens a wait.
            while ((retry-- > 0) && (success == false)) {
                log.warn("Failed to delete old jetty work directory. " + jetty_work);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
                success = deleteDir(jetty_work);
            }
        }

        // Also covers the case where no old directory existed, where success comes from mkdir
        // alone.
        if (jetty_work.exists() == false) {
            try {
                success = jetty_work.mkdir();
            } catch (Exception e) {
                log.error("Unable to create the " + jetty_work + " dir for embedded server.  This may not be critical, but makes it easier to configure. ", e);
            }
        }

        return success;
    }

    /**
     * Deletes depth first and stops at the first child that cannot be removed, leaving the rest in
     * place and returning false.
     */
    private static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            //recursively delete all contents
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        //the directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Delegates to the thread, which stops the server only if run has already created it.
     */
    public static void shutdown() {
        if (jettyThread == null) {
            log.info("Web server is not running so attempt to shut down ignored.");
            return;
        }

        jettyThread.shutdown();
    }

    //--- standalone entry point
    public static void main(String[] args) throws Throwable {
        // Launches and then waits for input on the console, since the server thread alone would
        // not keep the JVM alive.
        launch();

        //--- wait on ^c or on anything else.
        System.in.read();
    }


    public static String getWebAppURL(String property) throws Exception {
        TestRegistry tr = Environment.getTestRegistry();
        String host = tr.getServiceName().getHost();

        String preFix = Environment.getProperty("lisa.portal.url.prefix", "http://");
        String port = Environment.getProperty("lisa.webserver.port");
        String baseUrl = Environment.getProperty(property);

        //devtest portal pages are served on the devtest port
        if ((baseUrl == null && property.equals("devtest.portal.homepage.url.path")) ||
                (baseUrl != null && baseUrl.startsWith(Environment.getProperty("devtest.portal.base.url.path", "/devtest/#/main")))) {
            // Paths under the devtest portal base, or the unset homepage property, go to the
            // devtest port (default 1507), with "/devtest/#/main/dashboard" as the default
            // homepage.
            if (baseUrl == null) {
                baseUrl = "/devtest/#/main/dashboard";
            }
            port = Environment.getProperty("devtest.port", "1507");
        } else {
            if (baseUrl == null && property.equals(LISA_REPORT_CONSOLE_BASE_URL)) {
                baseUrl = "/index.html?lisaPortal=reporting";
            }
            // Every other property uses the webserver port, 1505 unless configured.
            port = Environment.getProperty("lisa.webserver.port", "1505");
        }

        StringBuilder buffer = new StringBuilder(80);

        buffer.append(preFix);
        buffer.append(host);
        // The colon is left out only when the port property is set but empty, and an empty path
        // adds nothing.
        if (StrUtil.isEmpty(port) == false) {
            buffer.append(":");
            buffer.append(port);
        }
        if (StrUtil.isEmpty(baseUrl) == false) {
            buffer.append(baseUrl);
        }

        return buffer.toString();
    }

}
