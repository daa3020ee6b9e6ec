package com.obvelor.util.swing.panels;

/**
 * Work run by a processing dialog while it shows the user that something is going on.
 */
public interface ProcessingCallback {

    /**
     * Does the work.
     *
     * @param cookie the object handed to the dialog with the task
     */
    void doCallback(Object cookie) throws Throwable;
}
