package com.obvelor.lisa.model.mar;

import com.obvelor.lisa.model.IWriteXML;

import java.io.PrintWriter;

/**
 * Wraps an XML string so that it acts like an IWriteXML object, which writes
 * out the XML string. This makes it easier to write to a MAR, as then the MAR
 * only has to be concerned about the IWriteXML interface.
 *
 */
public final class XMLString implements IWriteXML {

    /** The XML string to write. */
    private String xml;

    /**
     * Creates the string with its internal string representation.
     *
     * @param xml xml string set to use to pass and write
     */
    public XMLString(final String xml) {
        this.xml = xml;
    }

    /**
     * @return the XML string representation
     */
    public String getXml() {
        return xml;
    }

    /**
     * Writes out this object's XML string.
     *
     * @param out out stream
     */
    @Override
    public void writeXML(final PrintWriter out) {
        // Flushing here means the caller need not flush after writing through this wrapper.
        out.print(xml);
        out.flush();
    }

}
