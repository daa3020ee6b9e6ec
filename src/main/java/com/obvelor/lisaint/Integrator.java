package com.obvelor.lisaint;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.CompactWriter;

import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an integrated application reports back to the test about the work a request caused: its
 * transactions, each a tree of components, and a few named attributes such as the session id.
 * It travels as XML (toXML / fromXML).
 */
public class Integrator implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One XStream, set up once, for reading and writing the integrator XML.
     */
    static final XStream XSTREAM = new XStream();
    static {
        // Security goes on first, and then only types under this package, plus XStream's defaults,
        // may be read. A class in another package makes fromXML fail.
        XStream.setupDefaultSecurity(XSTREAM);
        XSTREAM.allowTypesByWildcard(new String[] { "com.obvelor.lisaint.**" });
        // These aliases are the element names in the XML. Renaming a class leaves the XML
        // unchanged, but changing an alias breaks reading XML written before.
        XSTREAM.alias("Integrator", Integrator.class);
        XSTREAM.alias("TransInfo", TransInfo.class);
        XSTREAM.alias("CompInfo", CompInfo.class);
        XSTREAM.alias("LisaCollector", LisaCollector.class);
        XSTREAM.alias("JvmInfo", JvmInfo.class);
        XSTREAM.alias("ExceptionInfo", ExceptionInfo.class);
        XSTREAM.alias("LisaProp", LisaProp.class);
        XSTREAM.alias("LisaEventInfo", LisaEventInfo.class);
        XSTREAM.alias("LoggedMessage", LoggedMessage.class);
        XSTREAM.alias("LoggedSql", LoggedSql.class);
        XSTREAM.alias("LoggedResultSet", LoggedResultSet.class);
    }

    private List<TransInfo> transactionList = new ArrayList<TransInfo>();

    /**
     * A HashMap keeps no order, so attribute order in the XML can differ between writes.
     */
    private Map<String, String> attributes = new HashMap<String, String>();

    public Integrator() {
    }

    protected Object readResolve() {
        if (transactionList == null) transactionList = new ArrayList<TransInfo>();
        if (attributes == null) attributes = new HashMap<String, String>();
        return this;
    }

    /**
     * Begin a new transaction; it becomes the current one.
     */
    public TransInfo addTransaction(TransInfo trans) {
        // The current transaction is simply the one added last; the argument is returned so calls
        // can be chained.
        transactionList.add(trans);
        return trans;
    }

    public List<TransInfo> getTransactionList() {
        return transactionList;
    }

    /**
     * The transaction begun last, or null when there is none.
     */
    public TransInfo getCurTrans() {
        if (transactionList.isEmpty()) {
            return null;
        }
        return transactionList.get(transactionList.size() - 1);
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * The XML on one line.
     */
    public String toXML() {
        StringWriter sw = new StringWriter();
        // CompactWriter adds no indentation or line breaks.
        XSTREAM.marshal(this, new CompactWriter(sw));
        return sw.toString();
    }

    /**
     * The XML indented, for reading.
     */
    public String toPrettyXML() {
        return XSTREAM.toXML(this);
    }

    /**
     * Read an integrator from its XML and link every component to its parent.
     */
    public static Integrator fromXML(String xml) {
        // Throws ClassCastException when the root of the XML is not an Integrator.
        Integrator ig = (Integrator) XSTREAM.fromXML(xml);
        // parent is transient, so every parent is null after reading until it is linked here.
        linkParents(ig);
        return ig;
    }

    private static void linkParents(Integrator ig) {
        for (TransInfo trans : ig.getTransactionList()) {
            linkParents(trans);
            // Nested integrators are linked the same way. Their top transactions get no parent,
            // because the nesting goes through an Integrator.
            for (Integrator child : trans.getChildIntegrators()) {
                linkParents(child);
            }
        }
    }

    private static void linkParents(CompInfo comp) {
        for (CompInfo child : comp.getChildren()) {
            child.setParent(comp);
            linkParents(child);
        }
    }
}
