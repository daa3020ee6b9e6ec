package com.obvelor.lisa.gui;

import javax.swing.table.TableModel;

/**
 * A table model of test events; the events are coloured by the name in the event name column
 * (see {@link EventColorCellRenderer}).
 */
public interface ILisaEventTableModel extends TableModel {

    /**
     * @return the model index of the column holding the event name
     */
    int getEventNameColumn();
}
