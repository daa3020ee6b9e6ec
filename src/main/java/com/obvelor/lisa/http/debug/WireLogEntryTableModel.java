package com.obvelor.lisa.http.debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * Table model that is updated as log entries are added.
 */
public class WireLogEntryTableModel extends AbstractTableModel implements WireLogEntryModel {
    /**
     * A utility class representing an inclusive interval between two row
     * indexes.
     */
    public static class SelectionInterval {
	private int start = -1;
	private int end = -1;

	/**
	 * Construct a new interval representing the specified row
	 * 
	 * @param start
	 *            The index of the row to represent
	 */
	public SelectionInterval(int start) {
	    this.start = start;
	    this.end = start;
	}

	/**
	 * Construct a new interval covering the specified range of rows
	 * 
	 * @param start
	 *            The index of the first row to be represented
	 * @param end
	 *            The index of the last row to be represented
	 */
	public SelectionInterval(int start, int end) {
	    this.start = start;
	    this.end = end;
	}

	/**
	 * Obtain the start of this interval
	 * 
	 * @return The first row of this interval
	 */
	public int getStart() {
	    return start;
	}

	/**
	 * Specify the start of this interval
	 * 
	 * @param start
	 *            The first row of this interval
	 */
	public void setStart(int start) {
	    this.start = start;
	}

	/**
	 * Obtain the end of this interval
	 * 
	 * @return The last row of this interval
	 */
	public int getEnd() {
	    return end;
	}

	/**
	 * Specify the end of this interval
	 * 
	 * @param end
	 *            The last row of this interval
	 */
	public void setEnd(int end) {
	    this.end = end;
	}
    }

    /** The list of all log entries */
    final List<WireLogEntry> logEntries = new ArrayList<WireLogEntry>();

    /**
     * A Map containing all the entries belonging to a specific log appender
     * source
     */
    Map<HttpClientWireLogViewer.LogAppender, List<WireLogEntry>> sourceLogEntries = new HashMap<HttpClientWireLogViewer.LogAppender, List<WireLogEntry>>();

    /** The current log appender source that is used to filter entries */
    HttpClientWireLogViewer.LogAppender source = null;

    /**
     * Create a new blank log model
     */
    public WireLogEntryTableModel() {
	// The null key maps to the full list, so a null source means "unfiltered" and getRowCount and
	// setSource can look up the full list through the same map.
	sourceLogEntries.put(null, logEntries);
    }

    /**
     * Add a new log entry to this model's data set
     * 
     * @param logEntry
     *            The log entry to be added
     */
    @Override
    public void addWireLogEntry(WireLogEntry logEntry) {
	// Every change to the lists happens under the lock on logEntries, so appends from logging
	// threads and clears from the UI do not interleave.
	synchronized (logEntries) {
	    logEntries.add(logEntry);
	    // The first entry from a new appender creates that appender's list; later entries are
	    // appended to it in arrival order.
	    if (!sourceLogEntries.containsKey(logEntry.getSource())) {
		sourceLogEntries.put(logEntry.getSource(), new ArrayList<WireLogEntry>());
	    }
	    sourceLogEntries.get(logEntry.getSource()).add(logEntry);

	    // A row-inserted event is fired only when the new row is visible under the current filter;
	    // for a filtered view the index is the new entry's position in that appender's list.
	    if (source == null) {
		fireTableRowsInserted(logEntries.size() - 1, logEntries.size() - 1);
	    } else {
		if (logEntry.getSource() == source) {
		    int lastRow = sourceLogEntries.get(source).size() - 1;
		    fireTableRowsInserted(lastRow, lastRow);
		}
	    }
	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getRowCount() {
	// With a filter set, the appender is expected to have a list already; setSource creates an
	// empty one before switching, so this lookup does not return null.
	if (source == null) {
	    return logEntries.size();
	} else {
	    return sourceLogEntries.get(source).size();
	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnCount() {
	return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
	return getValueAt(rowIndex, source);
    }

    /**
     * The list read here is picked by the current filter field, not by the logSource argument; the
     * argument only chooses between the full list and the filtered one.
     */
    public Object getValueAt(int rowIndex, HttpClientWireLogViewer.LogAppender logSource) {
	if (logSource == null) {
	    return logEntries.get(rowIndex);
	} else {
	    return sourceLogEntries.get(source).get(rowIndex);
	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
	synchronized (logEntries) {
	    logEntries.clear();
	    for (List<WireLogEntry> wireLogEntries : sourceLogEntries.values()) {
		wireLogEntries.clear();
	    }
	    // After a clear the row count is zero, so the table is told that all its data changed.
	    fireTableDataChanged();
	}
    }

    /**
     * Switches the filter and maps the selected rows of the old view onto row intervals in the new
     * view, so the caller can restore the selection. For example, if rows 1, 2 and 5 of the new
     * view hold selected entries, the result is [1..2] and [5..5].
     */
    public List<SelectionInterval> setSource(int[] selectedRows, HttpClientWireLogViewer.LogAppender source) {
	List<SelectionInterval> intervals = new LinkedList<SelectionInterval>();

	if (source != null) {
	    synchronized (logEntries) {
		// Creating the list up front lets a filter be set for an appender that has not logged
		// anything yet.
		if (!sourceLogEntries.containsKey(source)) {
		    sourceLogEntries.put(source, new ArrayList<WireLogEntry>());
		}
	    }
	}
	List<WireLogEntry> selected = new LinkedList<WireLogEntry>();
	if (source == null) {
	    for (int selectedRow : selectedRows) {
		selected.add(logEntries.get(selectedRow));
	    }
	} else {
	    // Selected rows are carried over only when moving from the unfiltered view to a filtered
	    // one; switching from one appender filter to another keeps no selection.
	    if (this.source == null) {
		List<WireLogEntry> wireLogEntries = sourceLogEntries.get(this.source);
		for (int selectedRow : selectedRows) {
		    selected.add(wireLogEntries.get(selectedRow));
		}
	    }
	}
	// The filter must change before the intervals are built, because those indexes refer to the
	// new view.
	this.source = source;

	SelectionInterval lastInterval = null;
	if (source == null) {
	    int i = 0;
	    for (WireLogEntry logEntry : logEntries) {
		if (selected.contains(logEntry)) {
		    // An entry next to the previous interval extends it; any gap starts a new interval, so
		    // the intervals stay in ascending order and never overlap.
		    if (lastInterval != null && lastInterval.getEnd() == i - 1) {
			lastInterval.setEnd(i);
		    } else {
			intervals.add(lastInterval = new SelectionInterval(i));
		    }
		}
		i++;
	    }
	} else {
	    int i = 0;
	    List<WireLogEntry> wireLogEntries = sourceLogEntries.get(this.source);
	    for (WireLogEntry logEntry : wireLogEntries) {
		if (selected.contains(logEntry)) {
		    if (lastInterval != null && lastInterval.getEnd() == i - 1) {
			lastInterval.setEnd(i);
		    } else {
			intervals.add(lastInterval = new SelectionInterval(i));
		    }
		}
		i++;
	    }
	}
	// A full data-changed event is needed because the whole row set differs between views.
	fireTableDataChanged();
	return intervals;
    }

    /**
     * Removes the filter and maps the selected filtered rows onto intervals over the full list.
     */
    public List<SelectionInterval> clearSource(int[] selectedRows) {
	List<SelectionInterval> intervals = new LinkedList<SelectionInterval>();
	SelectionInterval lastInterval = null;

	List<WireLogEntry> selected = new LinkedList<WireLogEntry>();
	// Without a filter, nothing was added to selected, so this loop finds no matches and returns
	// an empty list without firing any event.
	if (source == null) {
	    int i = 0;
	    for (WireLogEntry logEntry : logEntries) {
		if (selected.contains(logEntry)) {
		    if (lastInterval != null && lastInterval.getEnd() == i - 1) {
			lastInterval.setEnd(i);
		    } else {
			intervals.add(lastInterval = new SelectionInterval(i));
		    }
		}
		i++;
	    }
	    return intervals;
	} else {
	    List<WireLogEntry> wireLogEntries = sourceLogEntries.get(source);
	    for (int selectedRow : selectedRows) {
		selected.add(wireLogEntries.get(selectedRow));
	    }
	}
	// The filter is cleared only after the selected entries were read from the filtered list,
	// since selectedRows index into that list.
	source = null;

	lastInterval = null;
	int i = 0;
	for (WireLogEntry logEntry : logEntries) {
	    if (selected.contains(logEntry)) {
		if (lastInterval != null && lastInterval.getEnd() == i - 1) {
		    lastInterval.setEnd(i);
		} else {
		    intervals.add(lastInterval = new SelectionInterval(i));
		}
	    }
	    i++;
	}
	fireTableDataChanged();
	return intervals;
    }

    public HttpClientWireLogViewer.LogAppender getSource() {
	return source;
    }
}
