/*
 * Holds a test case signature in a ParameterList: edition, test case version, environment version
 * string and a sum of node-name hash codes. writeXML stores the list as one encoded element, and
 * readSignature decodes it back. The public constructor fills the list from the environment and a
 * TestCase, refresh recomputes the node sum from an array of names, and the private constructor
 * wraps a list parsed from XML.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * Manages a Map that contains data regarding the testcase edition,
 * testcase version (times edited),
 * Lisa version and testcase validation data.
 *
 */
public class Signature implements Serializable {
        @NonNls
	private static final String SIG_TAG = "sig";

        @NonNls
	private static final String EDITION = "ed";

        @NonNls
	private static final String TCVERSION = "tcv";

    @NonNls
	private static final String LISAVERSION = "lisav";

        @NonNls
	private static final String NODES = "nodes";


    /**
     * Keyed by the short tags above; every getter parses its value from here.
     */
    private ParameterList params;
    private static final long serialVersionUID = 842879219872954380L;

    public Signature(TestCase tc) {
        params = new ParameterList();
        params.addParameter(new Parameter(EDITION, String.valueOf(Environment.getEdition())));
        params.addParameter(new Parameter(TCVERSION, String.valueOf(tc.getVersion())));
        params.addParameter(new Parameter(LISAVERSION, Environment.getVersionString()));
        params.addParameter(new Parameter(NODES, buildNodeString(tc)));
    }
    
    public void refresh(String[] nodeNames) {
        // Summing makes the result independent of name order. For example, {"a","b"} gives 97 + 98
        // = 195; duplicate names each add, int overflow wraps, and an empty array gives 0.
        int hash = 0;
        for(int i = 0; i < nodeNames.length; i++) {
            hash += nodeNames[i].hashCode();
        }

        // Updates an existing entry or adds one, so a signature read from XML without a node entry
        // gains one.
        if(params.containsKey(NODES)) {
            params.getParameter(NODES).setValue(String.valueOf(hash));
        } else {
            params.addParameter(new Parameter(NODES, String.valueOf(hash)));
        }
    }
    
    /**
     * sums the hash codes of the test case node names; "0" when there are none
     * @param tc
     */
    private String buildNodeString(TestCase tc) {
        // Returns "0" when there is no test case or no nodes, the same value an empty sum would
        // give.
        if(tc == null || tc.getNodes().size() == 0) {
            return "0";
        }
        
        int hash = 0;
        Iterator i = tc.getNodes().keySet().iterator();
        while(i.hasNext()) {
            final String key = (String)i.next();
            hash += key.hashCode();
        }
        return String.valueOf(hash);
    }

    private Signature(ParameterList params) {
        this.params = params;
    }

    public int getEdition() {
        // Integer.parseInt throws NumberFormatException if the entry is missing or not numeric;
        // getTestcaseVersion behaves the same way.
        return Integer.parseInt(params.getParameterValue(EDITION));
    }

    public int getTestcaseVersion() {
        return Integer.parseInt(params.getParameterValue(TCVERSION));
    }

    public String getLisaVersion() {
        return params.getParameterValue(LISAVERSION);
    }

    public void writeXML(PrintWriter ps) {
        // The argument string is encoded so it survives as element text; readSignature decodes it
        // before parsing.
        String s = params.toArgumentString();
        s = StrUtil.encodeString(s);
        XMLUtils.streamTagAndChild(ps, SIG_TAG, s);
    }

    public static Signature readSignature(Element parent) {
        String sigtext = XMLUtils.findChildGetItsText(parent, SIG_TAG);
        // Returns null when the element is absent or empty, so callers must handle a missing
        // signature.
        if(StrUtil.isEmpty(sigtext)) {
            return null;
        }
        try {
            // If decoding fails, the raw text is parsed as it stands, so signatures stored without
            // encoding still load.
            sigtext = StrUtil.decodeString(sigtext);
        } catch (Exception ex) {
            // not encoded, use the text as is
        }

        ParameterList params = new ParameterList(sigtext);
        return new Signature(params);
    }
}
