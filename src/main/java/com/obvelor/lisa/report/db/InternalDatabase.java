package com.obvelor.lisa.report.db;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;

import java.net.InetAddress;

import org.apache.derby.drda.NetworkServerControl;
import org.apache.derby.impl.drda.NetworkServerControlImpl;
import org.apache.log4j.Logger;

/**
 * InternalDatabase - script to manage internal database
 * The main reason for this class is that it controls the
 * NetworkServerControl class needed to do the actual work
 * to launch the database.
 */
public class InternalDatabase {

    /** Logging */
    private static final Logger LOG = Logger.getLogger("com.obvelor.lisa.report.db.InternalDatabase");
    
    @NonNls
    private static final String LOCALHOST = "localhost";

    @NonNls
    private static final String ALLHOST = "0.0.0.0";

    @NonNls
    private static final String PORT_PARAM = "-p";

    /** Host parameter */
    @NonNls
    private static final String HOST_PARAM = "-h";

    /** Start parameter */
    @NonNls
    private static final String START = "start";

    /** Security parameter */
    @NonNls
    private static final String NO_SECURITY_MANAGER = "-noSecurityManager";

    /**
     * Mode we are running in  
     */
    public static enum Mode { LOCAL, REMOTE } 
    /** mode */
    private static Mode mode;
    
    /** See if we are enabled */
    private static boolean enabled = false;
    
    /** The host, as a string like 'myhost' or IP address */
    private static String host;

    /** The port, as an integer */
    private static int port;

    /** number of retries on startup */
    private static int startRetries;

    /** delay between retries on startup */
    private static int startDelay;
    
    /** Prevents stopping twice */
    private static volatile boolean stopping = false;

    /** Final thread we create to hold embedded persistence engine */
    private static Thread embeddedThread = null;

    /** Our access to NetworkServerControl 
     * We use it directly for 'ping' and 'shutdown',
     * but for start, it's just easier to use the
     * straight NetworkServerControlImpl class.
     */
    private static NetworkServerControl server = null;
    
    @NonNls 
    public static final String copyrightNotice = "Copyright 2013 Example Vendor Ltd.  All rights reserved";

    
    /**
     * Initialization
     * @param localMode the mode (LOCAL or REMOTE)
     */
    private static void init(Mode localMode) throws Exception {
        mode = localMode;
        // Every setting is read under a prefix chosen by app id, and a missing or bad value falls
        // back to its default: enabled true, port 1528, 3 retries, 5000 ms delay.
        enabled = StrUtil.safeBooleanValue(Environment.getProperty(getEnvKey() + "db.internal.enabled"), true);
        // LOCAL always binds to localhost; REMOTE binds to the configured host, or to all
        // interfaces by default.
        host = (mode == Mode.LOCAL) ? LOCALHOST : 
            StrUtil.safeString(Environment.getProperty(getEnvKey() + "db.internal.host"), ALLHOST);
        port = StrUtil.safeIntValue(Environment.getProperty(getEnvKey() + "db.internal.port"), 1528);
        startRetries = StrUtil.safeIntValue(Environment.getProperty(getEnvKey() + "db.internal.start.retries"), 3);
        startDelay = StrUtil.safeIntValue(Environment.getProperty(getEnvKey() + "db.internal.start.delay"), 5000);
        // Clearing this flag lets stop() work again after a restart.
        stopping = false;

        // init with parms we just got
        InetAddress pingAddr = 
            InetAddress.getByName((host.equals(ALLHOST)) ? LOCALHOST : host);
        server = new NetworkServerControl(pingAddr, port);
    }

    private static String getEnvKey() {
        // App id 15 uses the "dradis" key prefix; every other app uses "lisa".
        if (Environment.getAppId() == 15) {
            return "dradis";
        }
        return "lisa";
    }

    /**
     * Start the server
     * @throws Exception if anything goes badly
     * note we lock this method so we don't have two start 
     * the server at the same time locally. In theory, we
     * will never call this from multiple threads, but hey.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "SWL", justification = "yes, we are deliberately sleeping with lock held")
    public static synchronized void start(Mode localMode) throws Exception {
        // only the allowed processes may start the database
        if (Environment.getAppId() != 3 && Environment.getAppId() != 15) {
            LOG.warn("Non-Registry process tried to start internal DB, not starting");
            return;
        }

        // read from env
        try {
            // Init runs before the enabled check so that stop() and ping() later see the current
            // settings.
            init(localMode);
        } catch (Exception e) {
            LOG.error("Could not init internal database properties: " + e.getMessage(), e);
            throw e;
        }

        if (!enabled) {
            LOG.info("Internal database disabled");
            return;
        }
        
        // start it and retry until it answers a ping
        int tryCount = 0;
        try {
            // Each try starts a server and then sleeps with the lock held, so the worst case is
            // startRetries × startDelay, which is 3 × 5 s = 15 s by default. A server that already
            // answers the ping causes no start at all.
            while (tryCount < startRetries && !ping()) {
                tryCount++;
                LOG.debug("Attempt #" + tryCount + " at starting internal database");
                doStart();
                Thread.sleep(startDelay);
            }
        } catch (Exception e) {
            LOG.error("Could not start internal dataase: " + e.getMessage(), e);
            throw e;
        }

        // we are giving up...        
        if (tryCount >= startRetries && !ping()) {
            LOG.error("Unable to start internal database after " + tryCount + " attempts, giving up");
            throw new Exception(ModuleLegacy.resources.get("autogen.report.db.InternalDatabase.str.2", new Object[] { Integer.valueOf(tryCount) }));
        }
    
        // we are good
        LOG.info("Internal database running on " + host + " port " + port);
    }

    /**
     * Do the actual start
     * @throws Exception of anything goes wrong
     */
    private static void doStart() throws Exception {
        // get ready to start the server 
        final NetworkServerControlImpl nsci = new NetworkServerControlImpl();
        // The parse result is handed to executeWork, so the arguments decide what that call runs.
        final int parseResult = nsci.parseArgs(new String[] { NO_SECURITY_MANAGER, START, HOST_PARAM, host, PORT_PARAM, Integer.toString(port) });

        // if derby.system.home is not set, use our data dir
        if (StrUtil.isEmpty(System.getProperty("derby.system.home"))) {
            // A derby.system.home value that is already set is left alone; only an empty or
            // missing one is replaced.
            System.setProperty("derby.system.home", Environment.getAppDataDir());
        }

        // run the server on its own daemon thread
        embeddedThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // here we are allowed to fail - it might be a bind failure
                    nsci.executeWork(parseResult);
                    LOG.info("Derby process exited");
                } catch (Exception e) {
                    LOG.error("Exception from internal DB process: " + e.getMessage(), e);
                }
            }
        });
        embeddedThread.setName("Derby DB");
        embeddedThread.setDaemon(true);
        embeddedThread.start();
    }
    
    /**
     * Stop the server
     * @throws Exception if anything goes badly
     */
    public static synchronized void stop() throws Exception {
        // nothing to do when disabled; also don't call twice
        if (!enabled || stopping) {
            return;
        }
        
        stopping = true;
        
        server.shutdown();
        // Clearing server means a ping after stop throws a NullPointerException, which ping()
        // reports as false.
        server = null;
    }

    /**
     * Ping the server at our host and port
     * @return true if we can ping it
     */
    private static synchronized boolean ping() {
        // see if there is anybody home
        try {
            // Any failure, whether no listener or a null server, counts as not running.
            server.ping();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
