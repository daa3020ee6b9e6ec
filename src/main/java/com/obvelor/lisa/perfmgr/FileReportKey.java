/*
 * Report key that keeps no report. Loading always throws, allTestsPassed returns null, fetchReport
 * returns the transient document field, and deleting or writing XML does nothing.
 */
package com.obvelor.lisa.perfmgr;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.LisaException;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;

import org.w3c.dom.Document;

/**
 * Does nothing right now
 */
public class FileReportKey extends ReportKey implements Serializable {
    public static final String REPORT_TAG = "ITKOReport";
    /**
     * Transient, so the document is not serialized with the key; the shown code never assigns it,
     * so it stays null.
     */
    private transient Document repDoc = null;
    
    private static final long serialVersionUID = 537344908569286161L;

    @Override
    public void loadReport() throws LisaException {
        throw new LisaException(ModuleLegacy.resources.get("autogen.perfmgr.FileReportKey.str.1"),
                new IllegalStateException());
    }

    @Override
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="NP", justification = "documented null return")
    public Boolean allTestsPassed() {
        return null;
    }

    /**
     * Fetch the actual report
     * 
     * @return  the report
     * @throws LisaException on problems
     */
    @Override
    public Document fetchReport() throws LisaException {
        return repDoc;
    }

    @Override
    public void deleteReport() throws LisaException {
    }

    public void writeXML(PrintWriter ps) {
    }

    /**
     * A null date keeps whatever start time the superclass set.
     */
    public FileReportKey(Date dt) throws Exception {
        if (dt != null) startTime = dt;
    }
}
