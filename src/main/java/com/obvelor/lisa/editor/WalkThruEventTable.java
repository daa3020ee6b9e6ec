/*
 * A read-only table of TestEvents, sortable through a SortedTableModel that wraps a
 * DefaultTableModel. refresh refills the inner model with one row per event: timestamp, event name
 * looked up from its ID, short description, and long description trimmed by
 * StrUtil.getMsgOnlyInEvent. When a detail panel is passed in, selecting a row copies that row's
 * long description into the panel.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.ILisaEventTableModel;
import com.obvelor.lisa.test.TestEvent;
import com.obvelor.util.StrUtil;
import com.obvelor.util.netbeans.NetBeansEditorPanel;
import com.obvelor.util.swing.NonHTMLTableCellRenderer;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.smardec.asc.table.SortedTableModel;

import java.util.Date;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extends ITKOJTable to show events in sortable list
 *
 */
public class WalkThruEventTable extends ITKOJTable {

  private static final Log log = LogFactory.getLog(WalkThruEventTable.class);

  /**
   * These are column positions within eventFields. The short-description column, index 2, is
   * written by number in refresh.
   */
  private static final int TIMESTAMP_COL_INDEX = 0;
  private static final int EVENT_COL_INDEX = 1;
  private static final int LONG_COL_INDEX = 3;

  /**
   * The fields of this data row
   */
  @NonNls
  public static final String[] eventFields = new String[] {
    ModuleLegacy.resources.get("et.ts.col"), //$NON-NLS-1$
    ModuleLegacy.resources.get("et.eventID.col"), //$NON-NLS-1$
    ModuleLegacy.resources.get("et.short.col"), //$NON-NLS-1$
    ModuleLegacy.resources.get("et.long.col"), //$NON-NLS-1$
  };

  /**
   * Starts at -1, meaning no selection. It lets the listener ignore repeated selection events for
   * the same row.
   */
  private int lastIndex = -1;

  private DefaultTableModel defaultTableModel;
  private NetBeansEditorPanel longEventField;

  /**
   * Create the event table for the ITR
   * @param longEventField the long event field
   */
  public WalkThruEventTable(NetBeansEditorPanel longEventField) {
    super(new ITREventModel());
    // This keeps the unwrapped model before setModel swaps in the sorted wrapper, and refresh
    // writes rows into it.
    defaultTableModel = (DefaultTableModel) getModel();
    this.longEventField = longEventField;

    if (longEventField != null) {
      getSelectionModel().addListSelectionListener(new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent lse) {
          // The listener runs after construction, when getModel returns the sorted wrapper, so the
          // selected view row and the lookup refer to the same sorted order.
          int index = getSelectedRow();
          if (index == lastIndex) return;
          lastIndex = index;
          String msg;
          if (index == -1) {
            msg = ""; //$NON-NLS-1$
          } else {
            msg = StrUtil.safeString(getModel().getValueAt(index, LONG_COL_INDEX));
            // The text was already trimmed in refresh and is passed through getMsgOnlyInEvent a
            // second time here.
            msg = StrUtil.getMsgOnlyInEvent(msg);
          }
          WalkThruEventTable.this.longEventField.setText(msg);
          // Moving the caret to the start shows the beginning of long text rather than its end.
          WalkThruEventTable.this.longEventField.setCaretPosition(0);
       }
      });
    }
    SortedTableModel sortedTableModel = new SortedTableModel(defaultTableModel);
    setModel(sortedTableModel);
    NonHTMLTableCellRenderer.installInTable(this);
    StripedTableCellRenderer.installInTable(this);
  }

  /**
   * Refresh the event list for the step
   * @param events the new list
   */
  public void refresh(List<TestEvent> events) {
    // Clearing first means a null list leaves the table empty rather than showing the previous
    // step's events.
    defaultTableModel.setRowCount(0);
    if (events == null) return;
    for (TestEvent te : events) {
      Object[] row = new Object[eventFields.length];
      row[TIMESTAMP_COL_INDEX] = te.getTimestamp();
      row[EVENT_COL_INDEX] = TestEvent.getNameFromID(te.getEventId());
      row[2] = te.getShortDesc();
      String msg = te.getLongDesc();
      msg = StrUtil.getMsgOnlyInEvent(msg);
      row[LONG_COL_INDEX] = msg;
      defaultTableModel.addRow(row);
    }
  }


  /**
   * TableModel for displaying events in the ITR window
   * 
   */
  private static class ITREventModel extends DefaultTableModel implements ILisaEventTableModel {

    /** constructor sets up the table */
    public ITREventModel() {
      // Starts with no rows. The column headers come from eventFields.
      super(new Object[][] {}, eventFields);
    }

    /** {@inheritDoc} */
    public boolean isCellEditable(int rowIndex, int mColIndex) { return false; }

    /**{@inheritDoc} */
    public Class<?> getColumnClass(int columnIndex) {
      // Declaring Date for the timestamp column lets JTable pick its date renderer for that
      // column. Other columns use the default class.
      if (columnIndex == 0) return Date.class;
      return super.getColumnClass(columnIndex);
    }

    /** {@inheritDoc} */
    public int getEventNameColumn() { return EVENT_COL_INDEX; }
  }

}
