package com.obvelor.util.advice;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runtime advice: a named observation about how the product is being used, with a
 * recommendation for the user. Subclasses give the recommendation and call raise with what they
 * observed. Advice the user should see is logged as a warning, the rest at info level; advice
 * that can fix itself has autoFix called after it is raised.
 */
public abstract class Advice {

    /** the logger advice is reported through */
    public static final String LOGGER_NAME = "com.obvelor.util.advice.Advice";

    /** advice is given unless lisa.advice.on is set to false */
    public static final boolean IS_ON = !"false".equalsIgnoreCase(System.getProperty("lisa.advice.on"));

    private static final Log log = LogFactory.getLog(LOGGER_NAME);

    private final String name;
    private volatile boolean canAutoFix = true;
    private volatile boolean userVisible = true;

    protected Advice(String name) {
        this.name = name;
    }

    public void setCanAutoFix(boolean canAutoFix) {
        this.canAutoFix = canAutoFix;
    }

    public void setUserVisible(boolean userVisible) {
        this.userVisible = userVisible;
    }

    /**
     * What the user should do about the observation.
     */
    public abstract String getRecommendation();

    /**
     * Remedies the observed condition; called after raise when the advice can fix itself. Does
     * nothing unless overridden.
     */
    public void autoFix() {
    }

    /**
     * Reports the observation with this advice's recommendation.
     */
    public void raise(String observation) {
        if (!IS_ON) {
            return;
        }
        String msg = "Advice [" + name + "]: " + observation + " Recommendation: " + getRecommendation();
        if (userVisible) {
            log.warn(msg);
        } else {
            log.info(msg);
        }
        if (canAutoFix) {
            try {
                autoFix();
            } catch (RuntimeException e) {
                log.warn("Advice [" + name + "] could not fix itself: " + e.getMessage(), e);
            }
        }
    }

    public String toString() {
        return "Advice[" + name + "]";
    }
}
