package com.obvelor.lisa.remote;

import javax.sql.DataSource;

import org.apache.activemq.broker.BrokerService;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the message broker the agents talk to, embedded in this JVM.
 */
public final class BrokerMarker {

    private static final Log log = LogFactory.getLog(BrokerMarker.class);

    private static DataSource dataSource;
    private static String[] dbInfo;
    private static BrokerService broker;

    private BrokerMarker() {
    }

    /**
     * Sets the database the broker may keep its data in.
     *
     * @param ds the data source
     * @param dbinfo the connection details (driver, url, user...) of the data source
     */
    public static void setDataSource(DataSource ds, String[] dbinfo) {
        dataSource = ds;
        dbInfo = dbinfo;
    }

    public static DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Starts the broker listening on the URL. With a data directory it keeps its messages there,
     * otherwise in memory only.
     *
     * @param url transport connector URL, e.g. tcp://0.0.0.0:61616
     * @param db data directory of the broker, empty for a broker without persistence
     * @throws Exception if the broker can't be started
     */
    public static synchronized void startBroker(String url, String db) throws Exception {
        // A second call while the broker runs does nothing. A broker that was made but has since
        // stopped is replaced by a new one.
        if (broker != null && broker.isStarted()) {
            log.info("Agent broker already running");
            return;
        }
        BrokerService b = new BrokerService();
        b.setBrokerName("lisaAgentBroker");
        b.setUseJmx(false);
        b.setUseShutdownHook(true);
        // Null and empty both mean no persistence, and the broker then keeps its messages in
        // memory only.
        if (db != null && db.length() > 0) {
            b.setPersistent(true);
            b.setDataDirectory(db);
        } else {
            b.setPersistent(false);
        }
        b.addConnector(url);
        b.start();
        // Blocks until the broker is fully up before it is published and the process is marked.
        b.waitUntilStarted();
        // Assigned only after a successful start. If start throws, the previous broker and the
        // process flag stay as they were.
        broker = b;
        AgentInfo2.setInBrokerProcess();
        log.info("Agent broker started on " + url);
    }
}
