package com.obvelor.lisa.stats.snmp;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.StrUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.log.Log4jLogFactory;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Java example of using SNMP4J to walk a SNMP MIB tree with GETNEXT requests.
 * 
 * Note that SNMP4J library jars must be available for this to work.
 */
public class SNMP4JWalker {

    @NonNls
    private static final String LOCALHOST = "localhost"; //$NON-NLS-1$

    /** The default timeout */
    public static int DEFAULT_TIMEOUT = 5000;

    /** The default OID to start the tree*/
    public static String DEFAULT_STARTOID = ModuleLegacy.resources.get("autogen.stats.snmp.SNMP4JWalker.str.0");  //$NON-NLS-1$

    /** The host */    
    String host = ModuleLegacy.resources.get("autogen.stats.snmp.SNMP4JWalker.str.1"); //$NON-NLS-1$

    /** The port */
    int port = 161;

    /** The community */
    String community = ModuleLegacy.resources.get("autogen.stats.snmp.SNMP4JWalker.str.2"); //$NON-NLS-1$

    /** The OID to start from */
    String startOID = DEFAULT_STARTOID;

    /** The SNMP version, 0 is V1, 1 is V2c */
    int version = 0;

    /** A list container for the running list of snmp results */
    List<String[]> response = null;

    private static Log cat = LogFactory.getLog("com.obvelor.lisa.stats.snmp.SNMP4JWalker"); //$NON-NLS-1$
    static {
        org.snmp4j.log.LogFactory.setLogFactory(new Log4jLogFactory());
    }

    /**
     * Allows the host, port, oid, community and version number for the walk to be set.
     * Empty values fall back to the defaults.
     * @param host
     * @param port
     * @param startOID
     * @param community
     * @param snmpv1
     */
    public SNMP4JWalker(String host, int port, String startOID, String community, boolean snmpv1) {
        // An empty host falls back to localhost and a port of 0 to 161. An empty OID or community
        // falls back to the defaults above.
        this.host = host;
        if (StrUtil.isEmpty(this.host)) {
            this.host = LOCALHOST;
        }
        this.port = port;
        if (this.port == 0) {
            this.port = 161;
        }
        this.startOID = startOID;
        if (StrUtil.isEmpty(this.startOID)) {
            this.startOID = DEFAULT_STARTOID;
        }
        this.community = community;
        if (StrUtil.isEmpty(this.community)) {
            this.community = ModuleLegacy.resources.get("autogen.stats.snmp.SNMP4JWalker.str.2"); //$NON-NLS-1$
        }
        // SNMP4J version constants: 0 is v1 and 1 is v2c.
        this.version = snmpv1 ? 0 : 1;
    }

    /**
     * Walk the SNMP tree from the start OID. Problems are reported via System.out.println;
     * the collected entries are available from getWalkList().
     */
    public void walkSNMPTree()  {
        // setup the address mapping
        String address = host + "/" + port;         //$NON-NLS-1$
        // UdpAddress parses the "host/port" form, e.g. "localhost/161".
        Address targetAddress = new UdpAddress(address);

        // setup the OID to start the walk from
        OID targetOID = null;    
            // OID parses the dotted text. This happens outside the try, so a malformed start OID
            // is not handled by the IOException catch.
            targetOID = new OID(startOID);

        //-- create a PDU Object to hold our request information. (versions 1
        //      and 2 only)
        PDU requestPDU = new PDU();
        requestPDU.add(new VariableBinding(targetOID));
        requestPDU.setType(PDU.GETNEXT);

        //-- target is the entry point for configuring all of the communication
        //      settings.
        CommunityTarget target = new CommunityTarget();
        target.setCommunity(new OctetString(community));
        target.setAddress(targetAddress);
        target.setVersion(version);
        target.setTimeout(DEFAULT_TIMEOUT);     // ms

        try {
            TransportMapping transport = new DefaultUdpTransportMapping();
            Snmp snmp = new Snmp(transport);
            transport.listen();

            // Walk the subtree one GETNEXT at a time, feeding each returned
            // binding into the next request
            boolean finished = false;
            // The list is replaced on every walk. Before the first walk getWalkList returns null.
            // After an IOException it keeps whatever rows were collected before the failure.
            this.response = new LinkedList<String[]>();

            while (!finished) {
                VariableBinding vb = null;
                // A synchronous send that blocks up to DEFAULT_TIMEOUT milliseconds per step. A
                // null response means a timeout.
                PDU responsePDU = snmp.send(requestPDU, target).getResponse();
                if (responsePDU != null) {
                    vb = responsePDU.get(0);
                }

                // if responsePDU == null the pdu request timed out
                if(responsePDU == null)
                {
                    System.out.println(ModuleLegacy.resources.get("autogen.stats.snmp.SNMP4JWalker.str.3")); //$NON-NLS-1$
                    finished = true;
                    break;
                }

                // check for an error response
                else if(responsePDU.getErrorStatus() != 0 )
                {
                    System.out.println(ModuleLegacy.resources.get("autogen.stats.snmp.SNMP4JWalker.str.4")); //$NON-NLS-1$
                    System.out.println(responsePDU.getErrorStatusText());
                    finished = true;
                    break;
                }

                // the returned binding must carry an OID
                else if(vb.getOid() == null)
                {
                    System.out.println(ModuleLegacy.resources.get("autogen.stats.snmp.SNMP4JWalker.str.5")); //$NON-NLS-1$
                    finished = true;
                    break;
                }

                // if contained within subtree add to list of entries to return,
                // otherwise its out, we are finished
                else if(vb.getOid().size() < targetOID.size())
                {
                    System.out.println(ModuleLegacy.resources.get("autogen.stats.snmp.SNMP4JWalker.str.6")); //$NON-NLS-1$
                    finished = true;
                    break;
                }
                else if(targetOID.leftMostCompare(targetOID.size(), vb.getOid()) != 0)
                {
                    finished = true;
                    break;
                }

                // stop on exception values such as noSuchObject or endOfMibView
                else if(Null.isExceptionSyntax(vb.getVariable().getSyntax()))
                {
                    System.out.println(ModuleLegacy.resources.get("autogen.stats.snmp.SNMP4JWalker.str.7")); //$NON-NLS-1$
                    finished = true;
                    break;
                }
                // the returned OID must be greater than the previously requested OID
                else if(vb.getOid().compareTo(requestPDU.get(0).getOid()) <= 0)
                {
                    System.out.println(ModuleLegacy.resources.get("autogen.stats.snmp.SNMP4JWalker.str.8")); //$NON-NLS-1$
                    System.out.println(ModuleLegacy.resources.get("autogen.stats.snmp.SNMP4JWalker.str.9", vb.toString(), targetOID)); //$NON-NLS-1$
                    finished = true;
                    break;
                }

                // add vb list to the result set
                String[] row = new String[2];
                row[0] = vb.getOid().toString();
                row[1] = vb.getVariable().toString();
                cat.debug(row[1] + " " + row[0]); //$NON-NLS-1$
                response.add(row);

                // Resetting the request ID to 0 presumably lets the send assign a fresh ID for
                // each request.
                requestPDU.setRequestID(new Integer32(0));
                // The returned binding becomes the next GETNEXT request, so the walk advances one
                // OID per round trip.
                requestPDU.set(0, vb);
            }
            // Close runs only on the normal path. After an IOException the transport is left open.
            snmp.close();
        }
        catch (IOException e) {
            System.out.println(ModuleLegacy.resources.get("autogen.stats.snmp.SNMP4JWalker.str.10", e)); //$NON-NLS-1$
        }

    }

    /**
     * Get the list of entries returned by the snmp walk
     * @return the list -each pair of the list is the pair oid-varbind
     */
    public List<String[]> getWalkList() {
        return this.response;
    }

    /**
     * A utility method to get the response pairs as a String [][]
     * @param results The response of from walking the odi tree see getWalkList()
     * @return a string array of the response entries
     */
    public static String[][] convertResultsToStringArray(List<String[]> results) {
        // Rows are shared with the list, not copied. A null list (no walk yet) throws.
        String[][] rows = new String[results.size()][];
        int index = 0;
        for (Iterator<?> iterator = results.iterator(); iterator.hasNext();) {
            String[] item = (String[]) iterator.next();
            rows[index] = item;
            index++;
        }
        return rows;
    }

    @NonNls
    public static void main(@SuppressWarnings("unused") String[] args) {
        String host ="snmp-host.example"; //$NON-NLS-1$
        int port = 161;
        String oid = DEFAULT_STARTOID;
        String community = "public"; //$NON-NLS-1$
        SNMP4JWalker snmp = new SNMP4JWalker(host, port, oid, community, true);
        snmp.walkSNMPTree();
        List<String[]> l = snmp.getWalkList();
        String[][] result = convertResultsToStringArray(l);
        // just print out result here
        for (int i = 0;i < result.length; i++) {
            for (int j = 0;j<result[i].length;j++) {
                System.out.println("result[" + i + "][" + j+ "]="+ result[i][j]); //$NON-NLS-1$//$NON-NLS-2$
            }
        }
    }
}
