package com.obvelor.lisa.gui;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * this is a hook to handle exceptions thrown by the gui
 */
public class GuiAWTExceptionHandler {
    protected Log log = LogFactory.getLog("com.obvelor.lisa.gui.GuiAWTExceptionHandler");
    public GuiAWTExceptionHandler() { };
    /**
     * Logged only at debug level, but the stack trace is always printed to standard error.
     */
    public void handle(final Throwable thrown) {
        log.debug("Uncaught External Exception: <msg> " + thrown.getMessage() + " </msg>  Enable Exception viewing to see more data...", thrown);
        thrown.printStackTrace();
    }
}
