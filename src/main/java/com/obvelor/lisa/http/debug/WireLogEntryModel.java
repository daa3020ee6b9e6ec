/*
 * Minimal sink the appenders write to; the table model is passed in as one.
 */
package com.obvelor.lisa.http.debug;

public interface WireLogEntryModel {
    public void addWireLogEntry(WireLogEntry logEntry);

    public int getRowCount();

    public void clear();
}
