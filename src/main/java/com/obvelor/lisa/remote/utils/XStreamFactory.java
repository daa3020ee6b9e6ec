package com.obvelor.lisa.remote.utils;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

/**
 * Makes the XStream instances used to write transaction data as XML.
 */
public final class XStreamFactory {

    private XStreamFactory() {
    }

    /**
     * A new XStream for transaction objects: objects are written in full wherever they occur
     * (no references), so each fragment reads on its own. Reading back is limited to the
     * product's own types.
     *
     * @return the XStream
     */
    public static XStream newTransactionStream() {
        XStream xstream = new XStream(new DomDriver("UTF-8"));
        // Shared or repeated objects are written out again each time, so cyclic object graphs
        // can't be written in this mode.
        xstream.setMode(XStream.NO_REFERENCES);
        // "**" also matches every subpackage.
        xstream.allowTypesByWildcard(new String[] { "com.obvelor.**" });
        return xstream;
    }
}
