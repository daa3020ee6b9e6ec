package com.obvelor.lisa.gui;

import com.obvelor.lisa.coordinator.Coordinator;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestEventListener;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.collections.Buffer;
import org.apache.commons.collections.BufferUtils;
import org.apache.commons.collections.buffer.CircularFifoBuffer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Standard implementation of the ILisaEventTableModel interface.
 */
public class EventTableModel extends AbstractTableModel implements ILisaEventTableModel, TestEventListener {

    private static Log log = LogFactory.getLog("com.obvelor.lisa.gui.EventTableModel");

    /**
     * Max events shown in the monitoring display.
     */
    public static final int MAX_EVENTS = TestExec.convertStateInt(Environment.lisaProps.getProperty("monitor.events.maxrows"), 500);

    public static int COLUMN_COUNT = 6;

    public static volatile int EVENT_TIMESTAMP = 0;

    public static volatile int EVENT_TESTRUN = 0;
    
    public static volatile int EVENT_EVENT = 1;

    public static volatile int EVENT_SIM = 2;

    public static volatile int EVENT_INSTANCE = 3;

    public static volatile int EVENT_SHORT = 4;

    public static volatile int EVENT_LONG = 5;

    public static final int EVENT_ROBOT = -1;

    protected Coordinator c;

    protected boolean added;

    /**
     * Bounded FIFO of lite events: once MAX_EVENTS (default 500) are held, each add drops the
     * oldest. It is synchronized because listener callbacks and GUI refreshes may add and clear it
     * from different threads.
     */
    protected Buffer data = BufferUtils.synchronizedBuffer(new CircularFifoBuffer(MAX_EVENTS));

    /**
     * Snapshot of data that the table actually reads. It changes only in refreshNowShowing and
     * updateEventRows, so rows stay stable while events keep arriving.
     */
    protected List<Buffer> nowShowing = new ArrayList<Buffer>(MAX_EVENTS + 1);

    protected int[] showFilter = new int[0];
    
    private boolean showTestRunCol;

    public EventTableModel() {
        this.c = null;
        setShowTestRunName(false);
    }

    /**
     * These indexes are static, so switching the layout here changes column lookup for every
     * EventTableModel instance. With the test run column on, every column after the timestamp
     * moves right by one.
     */
    public void setShowTestRunName(boolean on) {
        
        showTestRunCol = on;
        
        if (on) {
            EVENT_TIMESTAMP = 0;
            EVENT_TESTRUN = 1;
            EVENT_EVENT = 2;
            EVENT_SIM = 3;
            EVENT_INSTANCE = 4;
            EVENT_SHORT = 5;
            EVENT_LONG = 6;

            COLUMN_COUNT = 7;

        } else {
            EVENT_TIMESTAMP = 0;
            // EVENT_TESTRUN and EVENT_EVENT are both 1 here. getValueAt and getColumnName check
            // showTestRunCol first, so column 1 resolves to the event column.
            EVENT_TESTRUN = 1;
            EVENT_EVENT = 1;
            EVENT_SIM = 2;
            EVENT_INSTANCE = 3;
            EVENT_SHORT = 4;
            EVENT_LONG = 5;
            
            COLUMN_COUNT = 6;
        }

        // Column count and order have both changed, so the JTable must rebuild its columns, not
        // just repaint them.
        fireTableStructureChanged();
    }

    /**
	 * @param c
	 * @param filter
	 *            <br/>
	 *            Create a new EventTableModel that is wired to show events for the
	 *            specified Coordinator, limited by the specified filter (as an
	 *            array of ints). To turn off the filter (meaning accept all
	 *            events), pass in an int[0].
	 * 
	 * @throws RemoteException
     */
	public EventTableModel(Coordinator c, int[] filter) throws RemoteException {
		this.c = c;
		setEventFilter(filter);
	}

	/**
	 * Drops the listener on the old coordinator first, then registers on the new one with the same
	 * filter.
	 */
	public void setNewCoordinator(Coordinator c) throws RemoteException {
		if (this.c != null) {
			disconnectFromCoordinator();
		}
		this.c = c;
		setEventFilter(showFilter);
	}

	public void disconnectFromCoordinator() {
		if (c == null) {
			return;
		}
		try {
			c.removeTestEventListener(this);
			added = false;
			c = null;
		} catch (RemoteException rex) {
			log.info("Error disconnecting from Coordinator: " + rex.getMessage(), rex);
		}
	}

    public List<Buffer> getCurrentEventList() {
        return nowShowing;
    }

    /**
     * The filter is kept even with no coordinator, so a later setNewCoordinator can apply it. Any
     * previous registration is removed before re-adding, which avoids duplicate delivery.
     */
    public void setEventFilter(int[] filter) throws RemoteException {
        showFilter = filter;

        if (c == null)
            return;

        if (added)
            c.removeTestEventListener(this);

        c.addTestEventListener(this, filter);
        added = true;
    }

    /**
     * Only buffers the event. Nothing appears in the table until refreshNowShowing or
     * updateEventRows copies data into nowShowing.
     */
    public synchronized void testEvent(TestEvent event) {
        data.add(event.lite());
    }

    public int[] getEventFilter() {
        return showFilter;
    }

    /**
     * Set the rows for display, replacing any previous rows. Called
     * when you want to simply fill this table with <event> objects.
     * 
     * @param events
     *            the rows for display
     */
    @SuppressWarnings("unchecked")
    public void setEventRows(List events) {
        data.clear();
        addToData(events);

        refreshNowShowing();
    }

    private void addToData(List<?> events) {
        if (events == null)
            return;
        Iterator<?> i = events.iterator();
        while (i.hasNext()) {
            // Every element must be a TestEvent, or this throws ClassCastException.
            TestEvent e = (TestEvent) i.next();
            data.add(e.lite());
        }
    }

    public synchronized void refreshNowShowing() {
        nowShowing.clear();
        nowShowing.addAll(data);
        fireTableDataChanged();
    }

    /**
     * Set the events to be displayed of events already filtered.
     * 
     * @param events
     *            the content to show.
     */
    public void updateEventRows(List<?> events) {
        if (events == null || events.size() == 0) {
            data.clear();
            nowShowing.clear();
            return;
        }

        // Row delta taken before data is cleared. For example, 12 incoming events over 10 buffered
        // gives 2 inserted rows at the top, since rows display newest first. A zero or negative
        // delta fires no event, so the table is not told about shrinking.
        int rowsAdded = events.size() - data.size();

        data.clear();
        addToData(events);

        if (rowsAdded > 0) {
            nowShowing.clear();
            nowShowing.addAll(data);
            // because data is sorted in ascending order (newest events at
            // the bottom) we can do this blind
            fireTableRowsInserted(0, rowsAdded - 1);
        }
    }

    /**
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public synchronized int getRowCount() {
        return nowShowing.size();
    }

    /**
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex == EVENT_TIMESTAMP) {
            return Date.class;
        } else {
            return super.getColumnClass(columnIndex);
        }
    }

    /**
     * @param row the row value.
     * @return the object of interest based upon the row.
     */
    public TestEvent getValue(int row) {
        // Row 0 is the newest event: with 5 events, row 0 maps to index 4 and row 4 maps to index
        // 0.
        return (TestEvent) nowShowing.get(nowShowing.size() - row - 1);
    }

    /**
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public synchronized Object getValueAt(int row, int col) {
        try {
            // rows are shown in reversed order, newest first
            TestEvent e = (TestEvent) nowShowing.get(nowShowing.size() - row - 1);

            // The showTestRunCol check must come first. When the column is off, EVENT_TESTRUN
            // equals EVENT_EVENT and would otherwise shadow it.
            if (showTestRunCol && col == EVENT_TESTRUN) {
                return e.getTestRun();
            } else if (col == EVENT_TIMESTAMP) {
				return e.getTimestamp();
            } else if (col == EVENT_EVENT) {
				return e.getEvent();
			} else if (col == EVENT_SIM) {
				return e.getSimulator();
			} else if (col == EVENT_INSTANCE) {
				return e.getInstance() + "/" + e.getRobot();
			} else if (col == EVENT_ROBOT) {
				return e.getRobot();
			} else if (col == EVENT_SHORT) {
				return e.getShortDesc();
			} else if (col == EVENT_LONG) {
				// strip <ssi tags
                return StrUtil.getMsgOnlyInEvent(e.getLongDesc());
			}
        } catch (Exception ex) {
            // no-op ...
        }

        // if we get here, then n/a
        return ModuleLegacy.resources.get("gui.evtablemodel.naMsg");
    }

    /**
	 * @param col
	 * @return a string of the column name.
	 */
	public String getColumnName(int col) {
        // Must stay ahead of the EVENT_EVENT test for the same index-collision reason as in
        // getValueAt.
        if (showTestRunCol && col == EVENT_TESTRUN) {
            return ModuleCore.resources.get("autogen.gui.EventTableModel.str.0");
        }
		if (col == EVENT_EVENT) {
			return ModuleLegacy.resources.get("etm.event.col");
		} else if (col == EVENT_SIM) {
			return ModuleLegacy.resources.get("etm.sim.col");
		} else if (col == EVENT_INSTANCE) {
			return ModuleLegacy.resources.get("etm.inst.col");
		} else if (col == EVENT_ROBOT) {
			return ModuleLegacy.resources.get("etm.robot.col");
		} else if (col == EVENT_SHORT) {
			return ModuleLegacy.resources.get("etm.short.col");
		} else if (col == EVENT_LONG) {
			return ModuleLegacy.resources.get("etm.long.col");
		} else if (col == EVENT_TIMESTAMP) {
			return ModuleLegacy.resources.get("etm.ts.col");
		} else {
            return ModuleLegacy.resources.get("gui.evtablemodel.naMsg");
		}
	}

    public int getEventNameColumn() {
        return EVENT_EVENT;
    }
}
