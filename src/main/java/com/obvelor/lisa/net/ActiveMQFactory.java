/*
 * Supplies JMS connections over ActiveMQ, both to remote brokers by URL and to an embedded
 * SSL-capable broker that it starts in this JVM. Static initialization loads key and trust
 * managers, registers the ssl transport and installs a shutdown hook. Those managers feed both the
 * client-side SSL contexts and the broker's SSL connector. Remote queue and topic connections are
 * cached per URL under the cache map's lock, and failed queue connections are handed to a delayed
 * reaper. The broker-server methods start the broker lazily, hunting for a free port when allowed,
 * then connect to it over the vm transport and keep one connection of each kind in static fields.
 */
package com.obvelor.lisa.net;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.ActiveMQMessageConsumer;
import org.apache.activemq.ActiveMQMessageProducer;
import org.apache.activemq.ActiveMQSession;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.SslBrokerService;
import org.apache.activemq.broker.SslContext;
import org.apache.activemq.broker.region.Destination;
import org.apache.activemq.broker.region.policy.PolicyEntry;
import org.apache.activemq.broker.region.policy.PolicyMap;
import org.apache.activemq.command.ActiveMQDestination;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.plugin.StatisticsBrokerPlugin;
import org.apache.activemq.transport.TransportFactory;
import org.apache.activemq.transport.tcp.SslTransportFactory;
import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TopicConnection;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.SimulatorServer;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaShutdownHooks;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.Pulse;
import com.obvelor.util.PulseCallback;
import com.obvelor.util.SecurityUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.rmi.RemoteException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ActiveMQFactory implements JMSConnectionFactory {

    private static final Log LOGGER = LogFactory.getLog(ActiveMQFactory.class.getName());

    /**
     * Broker memory limit in megabytes, read once at class load from activemq.maxMem.mb with 100
     * as the fallback; configureBroker converts it to bytes.
     */
    private static final long MAX_AMQ_MEM_MB = StrUtil.safeLongValue(System.getProperty("activemq.maxMem.mb"), 100);

    /**
     * The single embedded broker. It is null until startBroker runs and is replaced by newBroker
     * before each retry, so it holds a started broker only once startBroker returns.
     */
    private static SslBrokerService broker;

    /**
     * Connections to the embedded broker made by getBrokerServerTopicConnection and
     * getBrokerServerQueueConnection; once set, they are returned as is.
     */
    private static TopicConnection topicConnection;
    private static QueueConnection queueConnection;

    /**
     * Connections keyed by the URL exactly as callers pass it, not the rewritten one. Each map is
     * also the lock for its own lookups and inserts, and the shutdown hook closes whatever they
     * hold.
     */
    private static Map<String, QueueConnection> queueConnCache = new HashMap<String, QueueConnection>();
    private static Map<String, TopicConnection> topicConnCache = new HashMap<String, TopicConnection>();

    // Failed connections waiting to be closed by the reaper
    private Collection<QueueConnection> doomedConnections = new HashSet<QueueConnection>();

    /**
     * Incremented each time a cached connection is created, under the matching cache lock.
     */
    private static int numTopicConnectionsCreated = 0;
    private static int numQueueConnectionsCreated = 0;

    /**
     * Schedules ConnectionReaper tasks that close failed queue connections after a delay.
     */
    private static ScheduledExecutorService connectionReaper;

    static {
        connectionReaper = Executors.newScheduledThreadPool(0);
    }

    /**
     * Built once in the static block below and shared by client-side SslContexts and the broker's
     * SSL connector.
     */
    private static KeyManager[] keyManagers;
    private static TrustManager[] trustManagers;

    /**
     * Read from the lisa.net.clientAuth system property; it only matters when the broker's primary
     * protocol is ssl.
     */
    private static final boolean needClientAuth = StrUtil.safeBooleanValue(System.getProperty("lisa.net.clientAuth"), false);
    static {
        // Key store and trust store both default to the same file under the lisa home directory. A
        // failure here, including one thrown by decrypt, makes class initialization fail.
        String keystoreFile = Environment.getProperty("lisa.net.keyStore", Environment.getLisaHomeFile("webreckeys.ks"));
        String password = Environment.getProperty("lisa.net.keyStore.password_enc");
        password = decrypt(password);
        KeyStore keyStore = SecurityUtils.loadKeyStore(keystoreFile, password.toCharArray());
        keyManagers = SecurityUtils.getKeyManagers(keyStore, password.toCharArray());

        String truststoreFile = Environment.getProperty("lisa.net.trustStore", Environment.getLisaHomeFile("webreckeys.ks"));
        password = Environment.getProperty("lisa.net.trustStore.password_enc");
        password = decrypt(password);
        KeyStore trustStore = SecurityUtils.loadKeyStore(truststoreFile, password.toCharArray());
        trustManagers = SecurityUtils.getTrustManagers(trustStore);
        // Registering under the ssl scheme makes URLs starting with ssl: resolve to this factory
        // in ActiveMQ's transport lookup.
        TransportFactory f = new SslTransportFactory();
        LOGGER.debug("Grabbed the factory from " + Utilities.getCodeSourceLocation(f.getClass()));
        TransportFactory.registerTransportFactory("ssl", f);

        // The hook runs the shared LISA hooks first, then closes each cached connection. Close
        // errors are logged rather than propagated, so one failure does not stop the rest.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                LisaShutdownHooks.runHooks();
                LOGGER.info("Closing AMQ connections");
                for (Connection c : queueConnCache.values()) {
                    try {
                        c.close();
                    } catch (JMSException e) {
                        LOGGER.info(e.toString());
                    }
                }
                for (Connection c : topicConnCache.values()) {
                    try {
                        c.close();
                    } catch (JMSException e) {
                        LOGGER.info(e.toString());
                    }
                }

                // The broker is stopped last, so the cached connections close while it is still
                // running.
                try {
                    if (broker != null) {
                        broker.stop();
                    }
                } catch (Exception e) {
                    LOGGER.warn("Error stopping activeMQ)", e);
                }
            }
        }));
    }

    /**
     * Returns a fixed default when the property is unset. Otherwise it decrypts with AESCrypto and
     * turns any failure into a RuntimeException whose localized message includes the encrypted
     * input.
     */
    private static String decrypt(String password) {
        if (password == null) {
            password = "passphrase";
        } else {
            try {
                password = AESCrypto.decrypt(password);
            } catch (Exception e) {
                throw new RuntimeException(ModuleCore.resources.get("autogen.net.ActiveMQFactory.str.1", new String[] { password }), e);
            }
        }
        return password;
    }

    public String getRemoteProtocol() {
        return System.getProperty("lisa.net.default.protocol", "tcp");
    }

    /**
     * The vm transport with the broker's name reaches the embedded broker in this JVM, because
     * newBroker names it with the same NetConstants.getBrokerName().
     */
    private static String getLocalUri() {
        return "vm://" + NetConstants.getBrokerName();
    }

    /**
     * Goes through the same URL cache as remote connections, keyed by the vm URI.
     */
    public TopicConnection getLocalTopicConnection() throws JMSException {
        return getRemoteTopicConnection(getLocalUri());
    }

    /**
     * Returns the cached connection for url unless it is missing, closing, closed or has a failed
     * transport; in those cases a new started connection replaces the entry. Unlike the queue
     * variant, a failed old connection is not closed here.
     */
    public TopicConnection getRemoteTopicConnection(String url) throws JMSException {
        synchronized (topicConnCache) {
            TopicConnection cached = topicConnCache.get(url);

            if (cached == null || ((ActiveMQConnection) cached).isClosing()
                    || ((ActiveMQConnection) cached).isClosed() || ((ActiveMQConnection) cached).isTransportFailed()) {

                String actual = url.startsWith("tcp") ? "" + url + "?wireFormat.maxInactivityDuration=0" : url;

                // on the client side make sure that an SslContext is set
                if (url.startsWith("ssl:")) {
                    setClientSideSslContext();
                }

                // create a connection
                ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(actual);

                // Factory options are applied before the connection exists and connection options
                // after it. Start comes last, so delivery begins with all settings in place.
                customizeConnectionFactory(connectionFactory);
                cached = connectionFactory.createTopicConnection();

                customizeConnection((ActiveMQConnection) cached);
                cached.start();
                // Stored under the caller's url, so the next call with the same string finds it.
                topicConnCache.put(url, cached);
                numTopicConnectionsCreated++;
                LOGGER.info("Created  topic connection for " + url + " " + cached);
            }
            return cached;
        }
    }

    public QueueConnection getLocalQueueConnection() throws JMSException {
        return getRemoteQueueConnection(getLocalUri());
    }

    /**
     * Caches like the topic variant, but treats two bad states differently. A closing or closed
     * connection is simply replaced. One whose transport failed is removed and closed later by the
     * reaper, so this locked call does not wait on the close.
     */
    public QueueConnection getRemoteQueueConnection(String url) throws JMSException {
        synchronized (queueConnCache) {
            QueueConnection cached = queueConnCache.get(url);
            ActiveMQConnection amqConn = (ActiveMQConnection) cached;

            // Determine if existing connection is still usable
            if (amqConn != null) {
                if (amqConn.isClosing() || amqConn.isClosed()) {
                    LOGGER.info("Connection to " + url + " is closing down or already closed");
                    amqConn = null;
                } else if (amqConn.isTransportFailed()) {
                    // Put this connection on the reaper schedule to clean up
                    // in 10 seconds
                    LOGGER.info("Connection to " + url + " FAILED, adding to reaper queue");
                    queueConnCache.remove(url);
                    doomedConnections.add(amqConn);
                    // The delay is 10 * 1000 = 10000 milliseconds; the reaper removes the
                    // connection from doomedConnections when it runs.
                    connectionReaper.schedule(new ConnectionReaper(amqConn), 10 * 1000, TimeUnit.MILLISECONDS);
                    amqConn = null;
                }
            }

            // If we need a connection (no cached one), then create a new one
            if (amqConn == null) {
                // Same tcp rewrite as in getRemoteTopicConnection.
                String actual = url.startsWith("tcp") ? url + "?wireFormat.maxInactivityDuration=0" : url;

                // on the client side make sure that an SslContext is set
                if (url.startsWith("ssl:")) {
                    setClientSideSslContext();
                }

                // create a connection
                ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(actual);

                customizeConnectionFactory(connectionFactory);
                amqConn = (ActiveMQConnection) connectionFactory.createQueueConnection();

                customizeConnection(amqConn);
                amqConn.start();

                // put overwrites a closing or closed entry for the same url.
                queueConnCache.put(url, amqConn);

                numQueueConnectionsCreated++;
                LOGGER.info("Created  queue connection for " + url + " " + amqConn);
            }
            return amqConn;
        }
    }

    /**
     * A new SslContext with a fresh SecureRandom is installed before each ssl connection, so the
     * factory created next uses the key and trust managers loaded at class initialization.
     */
    private void setClientSideSslContext() {
        SslContext ctx = new SslContext(keyManagers, trustManagers, new SecureRandom());
        SslContext.setCurrentSslContext(ctx);
    }

    /**
     * Each setting comes from a system property with a fallback. The task runner factory reads
     * isUseDedicatedTaskRunner before setUseDedicatedTaskRunner runs below, so it sees the
     * connection's prior value.
     */
    private void customizeConnection(ActiveMQConnection c) {
        c.setSessionTaskRunner(new LisaActiveMQTaskRunnerFactory(
                ModuleCore.resources.get("autogen.net.ActiveMQFactory.str.6"), 7, false, 1000, c.isUseDedicatedTaskRunner()));
        c.setAlwaysSessionAsync(StrUtil.safeBooleanValue(System.getProperty("activemq.sessionAsync"), false));
        c.setOptimizedMessageDispatch(StrUtil.safeBooleanValue(System.getProperty("activemq.optimzedMessageDispatch"), true));
        c.setAlwaysSyncSend(StrUtil.safeBooleanValue(System.getProperty("activemq.asyncSend"), true));
        c.setUseDedicatedTaskRunner(StrUtil.safeBooleanValue(System.getProperty("activemq.dedicatedTaskRunner"), false));
        c.setCopyMessageOnSend(StrUtil.safeBooleanValue(System.getProperty("activemq.copyMsgOnSend"), false));
        c.setUseCompression(StrUtil.safeBooleanValue(System.getProperty("activemq.msgCompression"), false));
    }

    /**
     * Used for the embedded broker's topic connection. Unlike customizeConnection, it fixes async
     * sessions, async send, shared task runners and compression, leaving only optimized dispatch
     * configurable.
     */
    private void customizeTopicConnection(ActiveMQConnection c) {
        c.setSessionTaskRunner(new LisaActiveMQTaskRunnerFactory(
                ModuleCore.resources.get("autogen.net.ActiveMQFactory.str.6"), 7, false, 1000, c.isUseDedicatedTaskRunner()));
        c.setAlwaysSessionAsync(true);
        c.setOptimizedMessageDispatch(StrUtil.safeBooleanValue(System.getProperty("activemq.optimzedMessageDispatch"), true));
        c.setAlwaysSyncSend(false);
        c.setUseDedicatedTaskRunner(false);
        c.setCopyMessageOnSend(false);
        c.setUseCompression(true);
    }

    /**
     * Starts the embedded broker once; later calls return at once while broker is set. Each
     * attempt builds a primary ServiceName for the current port, then configures and starts the
     * broker. A bind failure moves to another port when hunting is allowed, and other failures end
     * the process. At most 100 attempts are made.
     */
    @SuppressWarnings("unused")
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "LG", justification = "Don't care about OpenJDK logging weak reference findbugs warnings")
    private static synchronized void startBroker() throws Exception {
        // Check if broker is already launched
        if (broker != null) {
            return;
        }

        LOGGER.info("Starting amq broker");

        // Set the logging levels
        Level level = Level.parse(Environment.getProperty("lisa.amq.logLevel", "WARNING"));
        // Level.parse takes the lisa.amq.logLevel value, WARNING by default, and an unparsable
        // value throws and aborts the start. After newBroker, the level is set again on every
        // registered logger under this prefix.
        Logger.getLogger("org.apache.activemq").setLevel(level);

        // CHECKSTYLE:OFF
        newBroker();
        // CHECKSTYLE:ON

        for (Enumeration<String> e = LogManager.getLogManager().getLoggerNames(); e.hasMoreElements();) {
            String logger = e.nextElement();
            if (logger.startsWith("org.apache.activemq")) {
                Logger l = Logger.getLogger(logger);
                l.setLevel(level);
            }
        }

        boolean startedBroker = false;
        // Starting port; it changes only on the bind-failure path below.
        int port = NetConstants.getOurPort();
        int appID = Environment.getAppId();
        // Only these application ids hunt for a free port; for any other id a bind failure ends
        // the process like any other error.
        boolean autoHuntForFreePort = (appID == 1 || appID == 4 || appID == 5);
        String extIP = System.getProperty("lisa.net.bindToAddress");
        // Listens on all interfaces unless lisa.net.bindToAddress is set.
        String bindAddr = StrUtil.isEmpty(extIP) ? "0.0.0.0" : extIP;

        LOGGER.info("Starting amq broker '" + broker.getBrokerName() + "' we will listen on port " + port + " and address "
                + bindAddr);

        boolean rebased = false;
        // Seeded from the clock and used at most once, to pick the rebased port.
        Random rand = new Random(System.currentTimeMillis());

        // Remembered so that the rename below applies only when the start name was the default
        // target name.
        String nameWeStartedWith = NetConstants.getOurPrimaryName().getName();

        boolean gotAmqNegativeArraySizeExceptionBug = false;
        // With this constant true, the NegativeArraySizeException workaround runs only for the
        // first occurrence; a second one ends the process.
        final boolean throwAmqNegativeArraySizeExceptionBug = true;
        int portRetries = 0;
        // portRetries counts every attempt, including the same-port retry after the data-directory
        // workaround.
        for (; portRetries < 100; portRetries++) {
            ServiceName primary = NetConstants.getOurPrimaryName();
            // The primary name keeps its protocol, host and name but takes the current port. It is
            // published before the base URI is read, so the URI reflects that port.
            primary = new ServiceName(primary.getProtocol(), primary.getHost(), port, primary.getName());
            NetConstants.setOurPrimaryName(primary);
            String ourServerBaseUri = NetConstants.getOurServerBaseUri();
            LOGGER.debug("Our primary name " + primary);
            // Data lives in a per-port directory under the temp dir, such as .../amq/rpc/2010,
            // unless activemq.store.dir overrides it for all ports.
            String dataDir = Environment.getTempDir().getAbsolutePath() + "/amq/rpc/" + String.valueOf(port);
            dataDir = System.getProperty("activemq.store.dir", dataDir);

            LOGGER.debug("Attempting to start amq broker with data dir " + dataDir + " at " + ourServerBaseUri);
            configureBroker(dataDir);

            LOGGER.debug("Adding connector '" + ourServerBaseUri + "'");
            String clientAuth = null;
            // The query part is added only for an ssl primary that requires client auth; otherwise
            // it stays null and the URI has no query.
            if ("ssl".equals(primary.getProtocol()) && needClientAuth) {
                clientAuth = "transport.needClientAuth=true";
            }
            try {
                URI uri = new URI(primary.getProtocol(), null, bindAddr, port, "/" + primary.getName(), clientAuth, null);
                // The ssl connector gets the same key and trust managers loaded at class
                // initialization.
                if ("ssl".equals(primary.getProtocol())) {
                    // CHECKSTYLE:OFF
                    broker.addSslConnector(uri, keyManagers, trustManagers, new SecureRandom());
                    // CHECKSTYLE:ON
                } else {
                    broker.addConnector(uri);
                }

                // The break leaves the loop on the first successful start.
                broker.start();
                LOGGER.info("Started amq connector '" + uri + "' with data dir " + dataDir + " at " + ourServerBaseUri);
                startedBroker = true;
                break;
            } catch (Exception e) {
                // check if we are getting with
                // java.lang.NegativeArraySizeException
                if (e instanceof IOException && e.getCause() != null && (e.getCause() instanceof NegativeArraySizeException)) {
                    // On the first occurrence, the port's data directory is deleted and the same
                    // port is retried with a new broker.
                    if (!throwAmqNegativeArraySizeExceptionBug || !gotAmqNegativeArraySizeExceptionBug) {
                        gotAmqNegativeArraySizeExceptionBug = true;
                        LOGGER.warn("Trying to workaround known AMQ bug");
                        File dataDirFile = new File(dataDir);
                        if ((dataDirFile.exists()) && (dataDirFile.isDirectory())) {
                            LOGGER.debug("Deleting amq data directory '" + dataDir + "'");
                            if (!FileUtils.deleteQuietly(dataDirFile)) {
                                LOGGER.warn("Couldn't delete directory " + dataDir);
                            }
                        }
                        // Retries on the same port with a fresh broker object; no port change is
                        // made on this path.
                        // CHECKSTYLE:OFF
                        newBroker();
                        // CHECKSTYLE:ON
                        continue;
                    } else {
                        // On a second occurrence, the cause is reported and the process exits with
                        // status 1.
                        String message = e.getCause().getMessage();
                        tee(ModuleCore.resources.get("autogen.net.ActiveMQFactory.str.12", new Object[] { e.getCause().getClass(),
                                message }));
                        System.exit(1);
                    }
                }
                // A bind failure is recognised by a BindException cause or an "Address already in
                // use" message, and is retried only when hunting is allowed.
                if (autoHuntForFreePort && (((e.getCause() != null) && (e.getCause() instanceof BindException)) || (e.getMessage().contains("Address already in use")))) {
                    tee(ModuleCore.resources.get("autogen.net.ActiveMQFactory.str.10", new Object[] { Integer.valueOf(port) }));
                    // Ids other than 1 move once to a random base in 30000..39999 and then count
                    // up; id 1 just counts up. For example, id 4 on port 2010 with a random 4521
                    // tries 34522, then 34523. Id 1 tries 2011, then 2012.
                    if (appID != 1 && !rebased) {
                        // move it out of the way
                        port = 30000 + rand.nextInt(10000);
                        rebased = true;
                    }
                    // try next
                    port++;

                    tee(ModuleCore.resources.get("autogen.net.ActiveMQFactory.str.11", new Object[] { Integer.valueOf(port) }));

                    // CHECKSTYLE:OFF
                    newBroker();
                    // CHECKSTYLE:ON

                    if ((appID == 1) && (SimulatorServer.DEF_TARGET_NAME.equals(nameWeStartedWith))) {
                        // For app id 1 started under the default target name, each bind retry
                        // renames the primary with the attempt number; the first retry appends 1.
                        primary.setName(SimulatorServer.DEF_TARGET_NAME + (portRetries + 1));
                    }
                } else {
                    // Any other failure is logged and reported, with extra configuration hints
                    // when an IOException message contains the localized text, and the process
                    // exits with status 1.
                    LOGGER.error("Bad start", e);
                    tee(ModuleCore.resources.get("autogen.net.ActiveMQFactory.str.10",
                            new Object[] { Integer.valueOf(port) }));
                    String message = e.getMessage();
                    tee(ModuleCore.resources.get("autogen.net.ActiveMQFactory.str.12", new Object[] { e.getClass(), message }));

                    // if the message matches, help the user configure a fully qualified name
                    if (e instanceof IOException
                            && message != null
                            && message.contains(ModuleCore.resources.get("autogen.net.ActiveMQFactory.str.9"))) {
                        tee(ModuleCore.resources.get("autogen.net.ActiveMQFactory.str.13"));
                        tee(ModuleCore.resources.get("autogen.net.ActiveMQFactory.str.14"));
                        tee("lisa.simulatorName or lisa.vseName) to a fully qualifed name such as tcp://host:4567/MyVSE");
                        tee(ModuleCore.resources.get("autogen.net.ActiveMQFactory.str.15"));
                        tee("LISA_MORE_VM_PROPS=-Dlisa.vseName=tcp://host:4567/MyVSE");
                    }

                    System.exit(1);
                    break;
                }
            }
        }

        // Reached only after 100 unsuccessful attempts that did not exit.
        if (!startedBroker) {
            tee(ModuleCore.resources.get("autogen.net.ActiveMQFactory.str.17"));
            System.exit(-1);
        }

        // After a successful start, a callback is registered with Pulse at an interval of 30 to
        // log broker statistics through logAmqStats.
        pulseCallback = new PulseCallback() {
            public void pulse() {
                logAmqStats();
            }
        };
        Pulse.addObject(pulseCallback, 30);
    }

    /**
     * Set only by startBroker; holds the callback registered with Pulse.
     */
    private static PulseCallback pulseCallback;

    /**
     * Called on a broker freshly made by newBroker. It appends StatisticsBrokerPlugin to any
     * existing plugins; this plugin serves the statistics queue that logAmqStats queries.
     */
    private static void configureBroker(String dataDir) {
        broker.setDataDirectory(dataDir);
        broker.setEnableStatistics(true);
        BrokerPlugin[] plugins = broker.getPlugins();
        List<BrokerPlugin> newPlugins = new ArrayList<BrokerPlugin>();
        if (plugins != null) {
            for (BrokerPlugin existing : plugins) {
                newPlugins.add(existing);
            }
        }
        newPlugins.add(new StatisticsBrokerPlugin());
        broker.setPlugins(newPlugins.toArray(new BrokerPlugin[] {}));
        LOGGER.debug("Enabled stats");
        // Converts megabytes to bytes: the default 100 gives 100 * 1024 * 1024 = 104857600 bytes.
        broker.getSystemUsage().getMemoryUsage().setLimit(MAX_AMQ_MEM_MB * 1024L * 1024L);
        LOGGER.debug("set limits");
        // As the only and default entry, this turns off producer flow control for every
        // destination.
        PolicyEntry policy = new PolicyEntry();
        policy.setProducerFlowControl(false);
        PolicyMap pMap = new PolicyMap();
        pMap.setDefaultEntry(policy);
        broker.setDestinationPolicy(pMap);
    }

    /**
     * Replaces broker with an unstarted, persistent instance with scheduler support. It is named
     * by NetConstants.getBrokerName(), so vm URIs from getLocalUri reach it.
     */
    private static void newBroker() {
        // CHECKSTYLE:OFF
        broker = new SslBrokerService();
        // CHECKSTYLE:ON
        boolean useJmx = Boolean.getBoolean("lisa.amq.useJmx");
        broker.setUseJmx(useJmx);
        if (useJmx) {
            String ourJmxPortProp = "lisa.net." + Environment.getAppId() + ".port.jmx";
            // The JMX connector port comes from lisa.net.<appId>.port.jmx, or else our port plus
            // 1000, so 2010 gives 3010.
            int ourConnectorPort = StrUtil.safeIntValue(System.getProperty(ourJmxPortProp), NetConstants.getOurPort() + 1000);
            broker.getManagementContext().setConnectorPort(ourConnectorPort);
        }
        broker.setBrokerName(NetConstants.getBrokerName());
        broker.setUseShutdownHook(true);
        broker.setDedicatedTaskRunner(false);
        broker.setPersistent(true);
        broker.setSchedulerSupport(true);
    }

    /**
     * Sends a message to standard output, wrapped in a localized template, and also to the error
     * log.
     */
    private static void tee(String msg) {
        System.out.println(ModuleCore.resources.get("autogen.net.ActiveMQFactory.str.19", new String[] { msg }));
        LOGGER.error(msg);
    }

    /**
     * Starts the broker on first use, then opens one started queue connection over the vm
     * transport and keeps it in queueConnection for later calls. Start and connection failures are
     * wrapped in RemoteException with their message.
     */
    public synchronized QueueConnection getBrokerServerQueueConnection() throws RemoteException {
        if (queueConnection != null) {
            return queueConnection;
        }
        try {
            if (broker == null) {
                startBroker();
            }
        } catch (Exception ex) {
            throw new RemoteException(ModuleCore.resources.get("autogen.net.ActiveMQFactory.str.20", new String[] { ex.getMessage() }),
                    ex);
        }
        try {
            ActiveMQConnectionFactory connectionFactory = makeCF();

            QueueConnection qc = connectionFactory.createQueueConnection();
            customizeConnection((ActiveMQConnection) qc);
            qc.start();
            // Stored only after start succeeds, so a failed attempt leaves the field null and the
            // next call tries again.
            queueConnection = qc;
            return queueConnection;
        } catch (JMSException e) {
            throw new RemoteException(ModuleCore.resources.get("autogen.net.ActiveMQFactory.str.21", new String[] { e.getMessage() }),
                    e);
        }
    }

    /**
     * Topic counterpart of getBrokerServerQueueConnection, using customizeTopicConnection instead
     * of customizeConnection.
     */
    public synchronized TopicConnection getBrokerServerTopicConnection() throws RemoteException {
        if (topicConnection != null) {
            return topicConnection;
        }
        try {
            if (broker == null) {
                startBroker();
            }
        } catch (Exception ex) {
            throw new RemoteException(ModuleCore.resources.get("autogen.net.ActiveMQFactory.str.20", new String[] { ex.getMessage() }),
                    ex);
        }
        try {
            ActiveMQConnectionFactory connectionFactory = makeCF();
            TopicConnection tc = connectionFactory.createTopicConnection();
            customizeTopicConnection((ActiveMQConnection) tc);
            tc.start();
            topicConnection = tc;
            return topicConnection;
        } catch (JMSException e) {
            throw new RemoteException(ModuleCore.resources.get("autogen.net.ActiveMQFactory.str.21", new String[] { e.getMessage() }),
                    e);
        }
    }

    /**
     * Returns a factory for the embedded broker's vm URI with the common factory settings applied.
     */
    private static ActiveMQConnectionFactory makeCF() {
        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory(getLocalUri());
        customizeConnectionFactory(connectionFactory);
        return connectionFactory;
    }

    /**
     * Applied to every factory this class makes, for both remote and embedded connections.
     */
    private static void customizeConnectionFactory(ActiveMQConnectionFactory connectionFactory) {
        connectionFactory.setAlwaysSessionAsync(StrUtil.safeBooleanValue(System.getProperty("activemq.sessionAsync"), false));
        connectionFactory.setCopyMessageOnSend(StrUtil.safeBooleanValue(System.getProperty("activemq.copyMsgOnSend"), false));
        connectionFactory.setOptimizeAcknowledge(StrUtil.safeBooleanValue(System.getProperty("activemq.optimzedAck"), true));
        connectionFactory.setOptimizedMessageDispatch(StrUtil.safeBooleanValue(System.getProperty("activemq.optimzedMessageDispatch"), true));
        // The RPC sends any Serializable argument, result or exception as an ObjectMessage.
        connectionFactory.setTrustAllPackages(true);
    }

    /**
     * The cast throws ClassCastException for a producer that is not an ActiveMQ one; otherwise
     * only null counts as invalid.
     */
    public boolean isInValidState(MessageProducer producer) {
        ActiveMQMessageProducer p = (ActiveMQMessageProducer) producer;
        return (p != null);
    }

    /**
     * As with producers, a non-ActiveMQ consumer fails the cast, and only null counts as invalid.
     */
    public boolean isInValidState(MessageConsumer consumer) {
        ActiveMQMessageConsumer c = (ActiveMQMessageConsumer) consumer;
        return (c != null);
    }

    /**
     * A session is valid while it is running; a null session throws NullPointerException.
     */
    public boolean isInValidState(Session session) {
        ActiveMQSession s = (ActiveMQSession) session;
        return (s.isRunning());
    }

    /**
     * Valid when the queue has a non-empty name; a JMSException while reading the name counts as
     * invalid.
     */
    public boolean isInValidState(Queue responseQueue) {
        ActiveMQQueue q = (ActiveMQQueue) responseQueue;
        try {
            return (!StrUtil.isEmpty(q.getQueueName()));
        } catch (JMSException e) {
            return false;
        }
    }

    /**
     * A reaper for failed connections.  The connection is closed after a delay,
     * so the caller doesn't block for a long time trying to clean it up.
     */
    private class ConnectionReaper implements Runnable {
        ActiveMQConnection conn = null;

        ConnectionReaper(ActiveMQConnection conn) {
            this.conn = conn;
        }

        /**
         * Runs on the reaper thread: drops the connection from doomedConnections and closes it
         * unless it is already closed. A close failure is only logged.
         */
        public void run() {
            LOGGER.info("Reaping connection");
            try {
                doomedConnections.remove(conn);
                if (!conn.isClosed()) {
                    conn.close();
                }
            } catch (JMSException e) {
                LOGGER.warn("Error reaping connection");
            }
        }
    }

    /**
     * Does nothing unless debug logging is on. It sends an empty message to the queue served by
     * StatisticsBrokerPlugin with a temporary reply queue, waits for the MapMessage reply and logs
     * it sorted by name.
     */
    protected static void logAmqStats() {
        if (LOGGER.isDebugEnabled()) {
            ActiveMQFactory factory = new ActiveMQFactory();
            try {
                QueueConnection conn = factory.getLocalQueueConnection();
                Session session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE);
                TemporaryQueue queue = session.createTemporaryQueue();
                MessageConsumer consumer = session.createConsumer(queue);
                Queue query = session.createQueue("ActiveMQ.Statistics.Broker");
                MessageProducer producer = session.createProducer(query);
                Message msg = session.createMessage();
                msg.setJMSReplyTo(queue);
                producer.send(msg);
                // receive() has no timeout, so this waits until the plugin replies.
                MapMessage reply = (MapMessage) consumer.receive();
                TreeMap<String, String> tm = new TreeMap<String, String>();
                for (Enumeration e = reply.getMapNames(); e.hasMoreElements();) {
                    String name = e.nextElement().toString();
                    Object value = reply.getObject(name);
                    // The TreeMap orders the statistics by key; null values stay null rather than
                    // becoming a string.
                    tm.put(name, value == null ? null : value.toString());
                }
                LOGGER.debug("AMQ stats: " + tm);

                // Reads destinations directly from the broker and skips advisory and statistics
                // ones, so only application destinations are logged.
                Map<ActiveMQDestination, Destination> destinations = broker.getRegionBroker().getDestinationMap();
                if (destinations != null) {
                    for (Destination d : destinations.values()) {
                        String name = d.getName();
                        if (!name.contains("Advisory") && !name.contains("Statistics")) {
                            LOGGER.debug(d.toString());
                        }
                    }
                }
                if (LOGGER.isTraceEnabled()) {
                    // At trace level, browses pending messages on RMI.request without consuming
                    // them and logs their caller and method properties.
                    QueueBrowser browser = session.createBrowser(session.createQueue("RMI.request"));
                    for (Enumeration e = browser.getEnumeration(); e.hasMoreElements();) {
                        Message m = (Message) e.nextElement();
                        String code = m.getStringProperty("iTKO_code_summary");
                        String recv = m.getStringProperty("iTKO_ReceiverId");
                        LOGGER.trace("Caller : " + recv + " method:" + code);
                    }
                    browser.close();
                }
                // Closes the producer, consumer and session but leaves the cached connection open
                // for reuse.
                producer.close();
                consumer.close();
                session.close();
            } catch (JMSException e) {
                LOGGER.error("Error getting AMQ stats", e);
            }
        }
    }

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor Ltd.  All rights reserved";
}
