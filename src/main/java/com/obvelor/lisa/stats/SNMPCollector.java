package com.obvelor.lisa.stats;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.report.model.Metric;
import com.obvelor.lisa.report.model.SNMPMetric;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.log.Log4jLogFactory;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.w3c.dom.Element;

@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = "NN", justification = "legacy code")
/* <H3>SNMP Metric Collector</H3>
 * Collects metrics from an SNMP agent.
 * The metric values are raw and are typically numbers.
 */
public class SNMPCollector extends MetricCollector {

    private static final long serialVersionUID = -2450703433972488410L;
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.SNMPCollector");

    /** Default SNMP agent port */
    private static final int DEFAULT_PORT = 161;

    public static final String HOST_ATTR = "host";
    public static final String OID_ATTR = "oid";
    public static final String NAME_ATTR = "name";
    public static final String COMMUNITY_ATTR = "community";
    public static final String PORT_ATTR = "port";
    public static final String SNMPV1_ATTR = "snmpv1";

    public static int DEFAULT_TIMEOUT = 1000;

    static {
        // configure snmp4j to use a specific logging system
        org.snmp4j.log.LogFactory.setLogFactory(new Log4jLogFactory());
    }

    String m_community = null;
    int m_port = -1;
    String m_host = "127.0.0.1";
    String m_startOid = ".1.3";
    String m_name = "SNMP";
    String m_unreachableHost = null;
    boolean snmpV1 = true;
    /**
     * Retries and timeout are read from LISA properties when the object is created, falling back
     * to snmp4j's own defaults: no retry and DEFAULT_TIMEOUT milliseconds.
     */
    int m_retries = TestExec.convertStateInt(Environment.lisaProps.getProperty("stats.snmp.retries"), 0);
    int m_timeout = TestExec.convertStateInt(Environment.lisaProps.getProperty("stats.snmp.timeoutMillis"), DEFAULT_TIMEOUT);

    // Specific SNMP4J objects
    // =======================
    //
    // These are the objects used for simple synchronous requests:
    // each sample retrieved blocks until the data comes back
    private transient Snmp snmp = null;
    private transient CommunityTarget target;
    private transient DefaultPDUFactory factory;
    private transient ExecutorService executor;

    /** A constructor requiring all parameters */
    public SNMPCollector(String host, String oid, String scale, String communityString, int port, boolean useSNMPV1) {
        setScale(scale);
        try {
            init(host, oid, communityString, port, useSNMPV1);
        } catch (java.io.IOException e) {
            cat.error("Cannot create snmp stub!", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Lazy and synchronized because the factory is transient and first used from the executor
     * thread.
     */
    private synchronized DefaultPDUFactory getFactory() {
        if (factory == null)
            factory = new DefaultPDUFactory();
        return factory;
    }

    public SNMPCollector() {
        // does nothing
    }

    private void init(String host, String oid, String communityString, int port, boolean useSNMPV1) throws IOException, UnknownHostException {

        // Host and oid are replaced by empty strings when null; community and port are stored as
        // given.
        m_host = safeGet(host);
        m_startOid = safeGet(oid);
        m_community = communityString;
        m_port = port;
        snmpV1 = useSNMPV1;

        m_name = "SNMP:" + oid;
        // Value type 2 is passed to the superclass unchanged; its meaning is defined there.
        this.setValueType(MetricCollector.VALUE_GAUGE);

        // Every init opens a new UDP transport and listener thread plus an executor;
        // stopCollecting is what closes them.
        snmp = new Snmp(new DefaultUdpTransportMapping()); // start the snmp engine
        snmp.listen(); // start listening daemon thread
        executor = Executors.newSingleThreadExecutor();
        //////////////
        // SNMP4J: This object is used when *asking* for the value of an OID
        ///////////////
        target = new CommunityTarget(); // configure the target
        // A null community, possible through the public constructor, is passed straight into
        // OctetString.
        target.setCommunity(new OctetString(m_community));
        target.setVersion(snmpV1 ? SnmpConstants.version1 : SnmpConstants.version2c);
        target.setRetries(m_retries);
        target.setTimeout(m_timeout);
        // Name resolution happens here, so UnknownHostException leaves target without an address.
        UdpAddress targetAddress = new UdpAddress(InetAddress.getByName(m_host), m_port);
        target.setAddress(targetAddress);
    }

    /** Nothing to initialize here; the setup is done in initializeCollector() */
    protected boolean subInitializeCollector() {
        return true;
    }

    /** Reads the collector settings from XML */
    public void initializeCollector(Element e) throws TestDefException {
        String host = XMLUtils.findChildGetItsText(e, HOST_ATTR);
        if (host == null || host.length() == 0)
            throw new TestDefException(ModuleLegacy.resources.get("stats.snmpcoll.nohost"), null);
        String oid = XMLUtils.findChildGetItsText(e, OID_ATTR);
        if (oid == null || oid.length() == 0)
            throw new TestDefException(ModuleLegacy.resources.get("stats.snmpcoll.nooid"), null);
        String name = XMLUtils.findChildGetItsText(e, NAME_ATTR);
        if (name == null || name.length() == 0)
            name = "SNMP:" + oid;

        // process node access port, if present
        String s = XMLUtils.findChildGetItsText(e, PORT_ATTR);
        int port = DEFAULT_PORT;
        if (s != null && s.length() != 0) {
            try {
                s = TestExec.lookupLisaPropsValue(s);
                // A port that fails lookup or parsing keeps the default 161 and is only logged at
                // info level.
                port = Integer.parseInt(s);
            } catch (Exception ex) {
                cat.info(ModuleLegacy.resources.get("stats.snmpcoll.badport"), ex);
            }
        }

        // process community, if present
        String community = XMLUtils.findChildGetItsText(e, COMMUNITY_ATTR);
        if (community == null || community.length() == 0)
            community = "public";
        // process snmpV1 , if present
        s = XMLUtils.findChildGetItsText(e, SNMPV1_ATTR);
        s = TestExec.lookupLisaPropsValue(s);
        // A missing or unparsable snmpv1 element means SNMP v1; false selects v2c.
        boolean snmpv1 = TestExec.convertStateBoolean(s, true);

        // init
        host = TestExec.lookupLisaPropsValue(host);
        oid = TestExec.lookupLisaPropsValue(oid);
        community = TestExec.lookupLisaPropsValue(community);

        try {
            // Values are resolved through LISA properties first, so host, oid and community may be
            // property references in the XML.
            init(host, oid, community, port, snmpv1);
        } catch (java.net.UnknownHostException e1) {
            cat.error("Unreachable host '" + host + "' is defined in SNMP metric collector.", e1);
            // An unresolvable host does not abort loading: the collector stays configured with
            // this name recorded, but init stopped before the target address was set.
            m_unreachableHost = host;
        } catch (java.io.IOException e1) {
            cat.error("Cannot create snmp stub", e1);
            throw new TestDefException(ModuleLegacy.resources.get("autogen.stats.SNMPCollector.str.5"), e1);
        }

        // Standard:
        this.setName(name);
    }

    /* Create a new report metric objects */
    public Metric createReportMetric(int sampleRate, int intervalSize) {
        return new SNMPMetric(this, sampleRate, intervalSize, m_host, m_startOid, m_name, m_community, m_port, snmpV1);
    }

    /** Write own XML stuff */
    public void subWriteXML(PrintWriter ps) {
        XMLUtils.streamTagAndChild(ps, HOST_ATTR, m_host);
        XMLUtils.streamTagAndChild(ps, OID_ATTR, m_startOid);
        XMLUtils.streamTagAndChild(ps, NAME_ATTR, m_name);
        XMLUtils.streamTagAndChild(ps, COMMUNITY_ATTR, m_community);
        XMLUtils.streamTagAndChild(ps, PORT_ATTR, String.valueOf(m_port));
        // This writes the snmpV1 flag, so reloading goes through convertStateBoolean on that
        // boolean.
        XMLUtils.streamTagAndChild(ps, SNMPV1_ATTR, String.valueOf(snmpV1));
    }

    /** Utility to make sure a var is not null, i.e. none of these vars should be null */
    private String safeGet(String s) {
        return s == null ? "" : s;
    }

    /* Update the name */
    public void setName(String name) {
        m_name = name;
    }

    /** The name of the metric */
    public String getShortName() {
        return m_name;
    }

    /** Hack of a color */
    public Color getPreferredColor() {
        // If there is a color explicitly set, always return it.
        Color c = super.getPreferredColor();
        if (c != null)
            return c;

        // this is a quick default for a know special case
        if (m_name != null && m_name.equals("hrProcessorLoad"))
            return Color.orange;
        return null;
    }

    /** Where collected from */
    public String getMetricHelpString() {
        return ModuleLegacy.resources.get("autogen.stats.SNMPCollector.str.7", m_host, m_startOid);
    }

    public String getUnreachableHost() {
        return m_unreachableHost;
    }

    /** This collector stop its metric collection activity */
    protected void stopCollecting() {
        // clean up and shutdown the snmp stub and its thread
        try {
            // Closing snmp first stops the listener; if close throws, the executor is left running
            // and not cleared.
            snmp.close();
            executor.shutdownNow();
            executor = null;
        } catch (java.io.IOException e) {
            cat.warn("Cannot shutdown snmp stub!", e);
        }
    }

    public String toString() {
        return getMetricHelpString();
    }

    public static String[][] convertResultsToStringArray(List<String[]> l) {
        // Rows are kept by reference, not copied; an empty list gives a zero-length array.
        String[][] rows = new String[l.size()][];
        int index = 0;
        Iterator<String[]> i = l.iterator();
        String item[];
        while (i.hasNext()) {
            item = i.next();
            rows[index] = item;
            index++;
        }
        return rows;
    }

    @Override public Object fetchMetricValue() {
        Callable<Long> callable = new Callable<Long>() {
            @Override public Long call() throws Exception {
                /////////
                // This version sends a request for the configured OID
                /////////
                PDU requestPDU = getFactory().createPDU(target);
                requestPDU.addOID(new VariableBinding(new OID(m_startOid)));
                // Set the type to PDU.GET
                requestPDU.setType((byte) -96 /*GET*/);

                // synchronous send, blocks until the response arrives or the request times out
                if (cat.isDebugEnabled()) cat.debug("About to request SNMP metric" + this);
                ResponseEvent response = snmp.send(requestPDU, target);
                if (cat.isDebugEnabled()) cat.debug("got response SNMP metric" + response);

                if (response != null) {
                    PDU respPDU = response.getResponse();
                    if (cat.isDebugEnabled()) cat.debug("got response SNMP PDU" + respPDU);
                    if (respPDU != null) {
                        // Only the first variable binding is read; a non-numeric value makes
                        // toLong throw, which reaches the caller as an ExecutionException and
                        // yields 0.
                        return new Long(respPDU.get(0).getVariable().toLong());
                    }
                }

                cat.error("No response from SNMP agent for " + this);
                // Zero is returned for both a missing event and a null response PDU (timeout), so
                // a silent agent reads as a real zero sample.
                return 0L;
            }
        };
        try {
            // The callable runs on the single-thread executor, so samples are serialized and get()
            // blocks this caller until the agent answers or the snmp4j timeout elapses.
            Long returnedMetricsValue = executor.submit(callable).get();
            if (cat.isDebugEnabled()) cat.debug("returning metric value " + returnedMetricsValue);
            return returnedMetricsValue;
        } catch (InterruptedException e) {
            cat.error("Failed to exec SNMP request", e);
        } catch (ExecutionException e) {
            cat.error("Failed to exec SNMP request", e);
        }
        // Interrupt and execution failures are logged and reported as 0 rather than propagated;
        // the interrupt flag is not restored here.
        return 0L;
    }

    @NonNls public static void main(String[] args) throws Exception {
        new Environment("SNMP");

        if (args.length != 3) {
            System.out.println("Args: host port oid");
            return;
        }

        // Arguments are ordered host, port, oid, while the constructor takes oid before scale.
        SNMPCollector c = new SNMPCollector(args[0], args[2], "1.0", "public", Integer.parseInt(args[1]), true);
        System.out.println("The value of " + c + " is " + c.fetchMetricValue());
    }
}
