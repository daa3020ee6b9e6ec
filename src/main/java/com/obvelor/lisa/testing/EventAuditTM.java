package com.obvelor.lisa.testing;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.lisa.test.TestEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * I am the table model for a list of Event Terms. My content come into the table in 2 lists, one 
 * for the MustSee terms and another for the MustNotSee terms
 */
public class EventAuditTM extends AbstractTableModel implements BrandedTableHandler {
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.testing.EventAuditTM");

    /**
     * Rows from both lists combined, must-see terms first; the table's row order follows this
     * list.
     */
    protected List<EventAuditRow> all = new ArrayList<EventAuditRow> ();
	private List<EventTerm> mustSeeList;
	private List<EventTerm> mustNotSeeList;
	
	boolean editable=true;
	
    private static final String[] colNames = {
    	ModuleLegacy.resources.get("testing.eatm.eventcol"),
    	ModuleLegacy.resources.get("testing.eatm.shortcol"),
    	ModuleLegacy.resources.get("testing.eatm.mustcol"),
    	ModuleLegacy.resources.get("testing.eatm.mustnotcol"),
    	ModuleLegacy.resources.get("testing.eatm.failmsgcol")
    };

    private static final Class[] colClasses = { 
    	String.class, 
    	String.class,
    	Boolean.class,
    	Boolean.class,
    	String.class 
    		};

    public static final int COL_EVENT=0;
    public static final int COL_SHORT=1;
    public static final int COL_MUST=2;
    public static final int COL_MUSTNOT=3;
    public static final int COL_FAIL=4;

	/** 
	 * ctor
	 */
	public EventAuditTM() {
		super();
	}

	/** 
	 * ctor
	 */
	public EventAuditTM(final List mustSeeList, final List mustNotSeeList) {
		super();
		setRowData(mustSeeList, mustNotSeeList);
	}
	
	public void setEditable(boolean b) {
		editable=b;
	}
	
	/* ===========================================================
	 * data manip stuff
	 * ===========================================================*/
	/**
	 * Sets row data in the table from the must-see and must-not-see term lists.
	 * 
	 * @param mustSeeList - terms that must be seen
	 * @param mustNotSeeList - terms that must not be seen
	 */
	public void setRowData(final List<EventTerm> mustSeeList, final List<EventTerm> mustNotSeeList) {
		this.mustSeeList = mustSeeList;
		this.mustNotSeeList = mustNotSeeList;
		
		all.clear();
		// The TRUE and FALSE flags keep track of which list each row came from, so saveIntoLists
		// can split them again.
		readList(mustSeeList, Boolean.TRUE);
		readList(mustNotSeeList, Boolean.FALSE);
		
		refresh();
	}
	
	private void readList(final List<EventTerm> evList, final Boolean mustSee) {
		for (EventTerm et : evList) {
			EventAuditRow ear = new EventAuditRow();
			ear.et = et;
			ear.mustSee = mustSee;
			all.add(ear);
		}
	}
	
	/**
	 * Writes the rows back into the same list objects given to setRowData, splitting by flag;
	 * before setRowData runs the lists are null.
	 */
	public void saveIntoLists() {
    	saveIntoList(mustSeeList, true);
    	saveIntoList(mustNotSeeList, false);
	}
		
	private void saveIntoList(final List<EventTerm> to, final boolean mustSee) {
		// Clears the caller's list in place, so anyone else holding it sees the new contents.
		to.clear();
		for (EventAuditRow ear : all) {
			if (ear.mustSee.booleanValue()==mustSee) {
				to.add(ear.et);
			}
		}
	}
	
	
    public void refresh() {
    	fireTableDataChanged();
    }
    

    /* ===========================================================
     * table manip stuff
     * ===========================================================*/
     
    public Object getCurrentRow(final JTable curOfThisView) {
    	int row = curOfThisView.getSelectedRow();
    	// With no selection getSelectedRow returns -1 and this get throws.
    	return all.get(row);
    }
    
	public int getRowCount() {
		return all.size();
	}
	
	/**
	 * Clamps row into 0..count-1 before selecting it; with an empty table the clamp ends at -1.
	 */
	private void setCurRowInView(final JTable t, int row) {
		if (row < 0) row = 0;
    	if (row > getRowCount()-1) row = getRowCount()-1;
    	
        t.setEditingRow(row);
        t.setRowSelectionInterval(row, row);
	}
	
    public void addRow(final JTable currentOfTable) {
    	EventAuditRow ear = new EventAuditRow();
    	// A new row starts with an empty short description, which hit treats as matching any
    	// description for that event id, and as must-not-see.
    	ear.et=new EventTerm("", 22, ModuleLegacy.resources.get("testing.eatm.failedmsg"));
    	ear.mustSee=Boolean.FALSE;
    	all.add(ear);
    	fireTableDataChanged();
    }
    
    
    public void delRow(final JTable curOfThisView) {
    	int row = curOfThisView.getSelectedRow();
    	if (row>-1) {
    		delRow(row);
    	}
    	// Moves the selection back one when the last row was deleted; for example deleting row 4
    	// of 5 leaves 4 rows, so row 3 is selected.
    	if (row == getRowCount()) --row;
    	if (row < 0) return;
    	
    	setCurRowInView(curOfThisView, row);
    }
    
    public void delRow(final int row) {
    	all.remove(row);
    	fireTableDataChanged();
    }
    
    
    public void moveRowUp(final JTable curOfThisView) {
    	int row = curOfThisView.getSelectedRow();
    	moveRowUp( row) ;
    	// Selecting row-1 follows the moved row; when row 0 did not move, the clamp keeps
    	// selection at 0.
    	setCurRowInView(curOfThisView, row-1);
    }
    
    public void moveRowUp(final int row) {
        // Row 0 has nothing above it to swap with.
        if (row < 1) // can't shift
           return;
        Collections.swap(all, row-1, row);
       	fireTableRowsUpdated(row -1, row);
    }
 
    public void moveRowDown(final JTable curOfThisView) {
    	int row = curOfThisView.getSelectedRow();
    	moveRowDown( row) ;
    	setCurRowInView(curOfThisView, row+1);
    }
    
	public void moveRowDown(final int row) {
        // The last row and a -1 selection are left in place.
        if (row < 0 || row >= all.size() - 1) return;
        
        Collections.swap(all, row, row+1);
		fireTableRowsUpdated(row, row+1);
	}
	
	public void dblClick(final JTable onTable, final int row, final int col) {
		// not needed
	}
	
 
    /* ===========================================================
     *  table model stuff
     * ===========================================================*/
    /**
     * Returns whether the model is editable, regardless of cell.
     *
     * @param   row         ignored
     * @param   col         ignored
     * @return  the editable flag
     */
    public boolean isCellEditable(final int row, final int col) {
        return this.editable;
    }

    /**
     * Returns an attribute value for the cell at <I>row</I>
     * and <I>column</I>.
     *
     * @param   row             the row whose value is to be looked up
     * @param   column          the column whose value is to be looked up
     * @return  the value Object at the specified cell
     */
    public Object getValueAt(final int row, final int column) {
    	final EventAuditRow ear = all.get(row);
        switch (column) {
        case COL_EVENT:
        	return TestEvent.getNameFromID(ear.et.getEventId());
        case COL_SHORT:
        	return ear.et.getShortDesc();
        case COL_MUST:
        	return ear.mustSee;
        case COL_MUSTNOT:
        	// Must-not-see is always the opposite of must-see; the model stores just one flag.
        	return ear.mustSee.booleanValue() ? Boolean.FALSE: Boolean.TRUE;
        case COL_FAIL:
        	return ear.et.getFailMessage();
        default:
            return "";
        }
    }

    /**
     * Sets the value at column in row to the Object aValue.
     * The aValue Object is from the current cell editor that
     * is opened to edit the values stored. See the
     * <I>java.lang.Boolean</I> class.
     *
     * @param   aValue      the Object representing the selected index
     * @param   row         the row whose value is to be changed
     * @param   col         the column whose value is to be changed
     */
    public void setValueAt(final Object aValue, final int row, final int col) {
    	final EventAuditRow ear = all.get(row);
        switch (col) {
        case COL_EVENT:
			ear.et.setEventId(TestEvent.getIDFromName((String)aValue));
            break;
        case COL_SHORT:
			ear.et.setShortDesc((String)aValue);
        	break;
        case COL_MUST: 
        	ear.mustSee = (Boolean)aValue;
        	// Editing either check column refreshes the other so both boxes stay opposite.
        	fireTableCellUpdated( row, COL_MUSTNOT );
        	break;
        case COL_MUSTNOT:
			boolean b = ((Boolean)aValue).booleanValue();
         	ear.mustSee = new Boolean(!b);
        	fireTableCellUpdated( row, COL_MUST );
			break;
        case COL_FAIL:
			ear.et.setFailMessage((String)aValue);
        	break;
        }
        // Fired for every edit, even on columns other than the check columns.
        fireTableCellUpdated( row, COL_MUST );
    }

    /**
     * Returns the most specific superclass for all of the cells
     * in the specified column.
     *
     * @param   col     index of column
     * @return  Class   common ancestor class of object values in the model
     */
    public Class getColumnClass( final int col )  {
        return colClasses[col];
    }

    /**
     * Returns the number of columns in the model.
     *
     * @return   <I>num_columns</I> the number of columns in the model
     */
    public int getColumnCount() {
        return colNames.length;
    }

    /**
     * Returns the name of the column appearing in the view
     * at column position <I>col</I>.
     *
     * @return   the name of the column
     */
    public String getColumnName( final int index ) {
        // An out-of-range index gives a fallback name instead of throwing.
        try {
            return colNames[index];
        } catch ( Exception ex ) {
            return ModuleLegacy.resources.get("testing.eatm.naMsg");
        }
    }
}
