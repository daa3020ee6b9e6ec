/*
 * Holds one row of the wire log: its text, severity type, icon and the appender that produced it,
 * which the table uses for filtering and for per-source widths. Defaults are Normal, empty text
 * and a blank icon.
 */
package com.obvelor.lisa.http.debug;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.http.debug.HttpClientWireLogViewer.LogAppender;

import javax.swing.Icon;

public class WireLogEntry {
    private static final Icon EMPTY = ModuleCore.resources.getIcon("wire.log.icon.blank");
    private WireLogEntryType entryType = WireLogEntryType.Normal;
    private String entryValue = "";
    private LogAppender source;
    private Icon icon = EMPTY;

    /**
     * This constructor leaves the source null.
     */
    public WireLogEntry(WireLogEntryType entryType, String entryValue) {
        this.entryValue = entryValue;
        this.entryType = entryType;
    }

    /**
     * Type and value stay Normal and "" until set.
     */
    public WireLogEntry(LogAppender source) {
        this.source = source;
    }

    public WireLogEntryType getEntryType() {
        return entryType;
    }

    public LogAppender getSource() {
        return source;
    }

    public void setEntryType(WireLogEntryType entryType) {
        this.entryType = entryType;
    }

    public String getValue() {
        return entryValue;
    }

    public void setValue(String entryValue) {
        this.entryValue = entryValue;
    }

    /**
     * Returning the text lets a plain object renderer show the entry.
     */
    public String toString() {
        return getValue();
    }

    public Icon getIcon() {
        return icon;
    }

    public void setIcon(Icon icon) {
        this.icon = icon;
    }
}
