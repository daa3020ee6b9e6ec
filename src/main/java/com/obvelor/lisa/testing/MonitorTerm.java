/*
 * Abstract condition checked against each TestEvent through hit(), carrying the message to report
 * when it fails and an optional coordinator that callers set afterwards.
 */
package com.obvelor.lisa.testing;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract class MonitorTerm {
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.testing.MonitorTerm");

    @NonNls
    public static final String FAIL = "fail";

    public static final String STOP = ModuleLegacy.resources.get("testing.mt.stop");

    private String failMessage = ModuleLegacy.resources.get("testing.mt.failed");

    private Coordinator c;

    /**
     * The resource default above is always replaced here, even by a null msg.
     */
    public MonitorTerm(String msg) {
        c = null;
        failMessage = msg;
    }

    public String getFailMessage() {
        return failMessage;
    }

    public void setFailMessage(String msg) {
        failMessage = msg;
    }

    public Coordinator getCoordinator() {
        return c;
    }

    public void setCoordinator(Coordinator c) {
        this.c = c;
    }

    public abstract boolean hit(TestEvent event);
}
