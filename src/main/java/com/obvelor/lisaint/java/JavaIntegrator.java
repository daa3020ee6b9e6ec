package com.obvelor.lisaint.java;

import com.obvelor.lisaint.Integrator;
import com.obvelor.lisaint.JvmInfo;
import com.obvelor.lisaint.TransInfo;

/**
 * The Integrator a plain Java object builds for itself: constructing it begins the current
 * transaction and its JVM measurement, and toXML() closes them and gives the XML to hand back.
 */
public class JavaIntegrator extends Integrator {

    private static final long serialVersionUID = 1L;

    /** Written with the XML, so a copy read back on the test side keeps the times measured here. */
    private boolean finished;

    public JavaIntegrator() {
        TransInfo trans = new TransInfo();
        trans.setType("java");
        JvmInfo jvm = new JvmInfo();
        // Measurement starts here, so the times cover the span from construction to the first
        // toXML().
        jvm.start();
        trans.setJvmInfo(jvm);
        addTransaction(trans);
    }

    /**
     * Finish the current transaction (the first time only), then write the XML.
     */
    @Override
    public String toXML() {
        TransInfo trans = getCurTrans();
        // Only the first call closes the transaction. Later calls write the same times again.
        if (trans != null && !finished) {
            trans.finished();
            finished = true;
        }
        return super.toXML();
    }
}
