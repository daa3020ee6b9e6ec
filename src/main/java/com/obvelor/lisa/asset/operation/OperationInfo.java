package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.asset.TypeModelInfo;
import com.obvelor.lisa.test.LisaException;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/** Used to store information about TypeModel and its possible values. */
public class OperationInfo extends TypeModelInfo<OperationClassEntry> {

    /** Constructor */
    public OperationInfo() {
    }

    /** @param type */
    public OperationInfo(String type) {
        // Records which operation type this info describes.
        setType(type);
    }

    /** @see TypeModelInfo#getTag() */
    protected String getTag() {
        // Element name this info is serialized under.
        return "OperationInfo";
    }

    /** @see TypeModelInfo#readInnerFromXml(Element) */
    protected void readInnerFromXml(Element element) throws LisaException {
        // do nothing
    }

    /** @see TypeModelInfo#writeInnerToXml(PrintWriter) */
    protected void writeInnerToXml(PrintWriter ps) {
        // do nothing
    }
}
