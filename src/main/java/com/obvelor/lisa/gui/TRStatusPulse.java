package com.obvelor.lisa.gui;

import com.obvelor.util.PulseCallback;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TRStatusPulse.java Just applies a pulse to the registry which will set the registry status.
 */
public class TRStatusPulse implements PulseCallback {

    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.gui.TRStatusPulse");

    /** Failures, e.g. when RMI fails, are only logged at debug level.
     * 
     */
    public void pulse() {
        try {
            // The call is made only for its side effect; its result is discarded.
            TestAdmin.getTestRegistry();
        } catch (Exception e) {
            cat.debug("Failure pulsing the setTestRegistryLabel :: ", e);
        }
    }
}
