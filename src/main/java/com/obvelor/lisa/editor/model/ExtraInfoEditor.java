/*
 * Panel that edits a step's extra info as a two-column key/value table, with add, up, down and
 * delete buttons. display hands the step's ParameterList, or a fresh empty one, to the table
 * model. The model keeps that same list object, so table edits change it directly. save writes it
 * back and stores null when the list is empty. Button enablement is recomputed on each settled
 * selection change, and setStepInfo must run before display or save.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.swing.PopoutTextView;
import com.obvelor.util.swing.controls.ITKOJTable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.BitSet;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

final class ExtraInfoEditor extends JPanel implements StepEditor, ListSelectionListener, ActionListener {
    @NonNls
    private static final Pattern NAME_PATTERN = Pattern.compile("Name\\d*");
    private TestNodeInfo info;
    private Table table;
    private Model model;
    private ButtonBar buttonBar;

    ExtraInfoEditor() {
        super(new BorderLayout(4, 4));
        JPanel center = new JPanel(new BorderLayout());

        table = new Table(model = new Model());

        // add, move up, move down and delete buttons
        buttonBar =
            new ButtonBar(
                ButtonBar.STANDARD,
                ModuleLegacy.resources.get("model.editor.extras.tips"),
                this);

        center.add(table.getTableHeader(), BorderLayout.NORTH);
        center.add(table, BorderLayout.CENTER);
        center.setBorder(BorderFactory.createLineBorder(Inspector.BORDER));
        add(center, BorderLayout.CENTER);
        add(buttonBar, BorderLayout.SOUTH);

        setBorder(Inspector.getDefaultSpacingBorder());
        // Runs once before the listener is attached, so the initial buttons match the empty
        // selection: Add only.
        crossVerify();
        table.getSelectionModel().addListSelectionListener(this);
    }

    /**
     * Add is always enabled. Up and Down are enabled only for a single selected row that is not
     * already first or last, and Delete for any selection. With row 0 of 3 selected, the flags are
     * ADD+DOWN+DELETE. Each flag is added at most once, so addition works like OR.
     */
    private void crossVerify() {
        int[] selected = table.getSelectedRows();
        int flags = ButtonBar.ADD;
        if (selected.length > 0) {
            if (selected.length == 1) {
                if (selected[0] > 0) {
                    flags += ButtonBar.UP;
                }
                if (selected[0] < model.getRowCount() - 1) {
                    flags += ButtonBar.DOWN;
                }
            }
            flags += ButtonBar.DELETE;
        }
        buttonBar.setEnabled(flags);
    }

    public void valueChanged(ListSelectionEvent event) {
        // Ignores intermediate events while a selection is still being dragged.
        if (!event.getValueIsAdjusting()) {
            crossVerify();
        }
    }

    public void actionPerformed(ActionEvent event) {
        int source = ButtonBar.getSourceType(event);
        switch (source) {
            case ButtonBar.ADD:
                int row = model.addParameter();
                // Selects the newly added row at the index the model reports.
                table.getSelectionModel().setSelectionInterval(row, row);
                break;
            case ButtonBar.UP:
                moveSelectedRow(true);
                break;
            case ButtonBar.DOWN:
                moveSelectedRow(false);
                break;
            case ButtonBar.DELETE:
                model.delete(table.getSelectedRows());
                break;
        }
    }

    /**
     * Moves the row, then reselects it at its new index. This relies on Up and Down being enabled
     * only where the move stays inside the table.
     */
    private void moveSelectedRow(boolean goUp) {
        int row = table.getSelectedRow();
        if (row >= 0) {
            model.moveRow(row, goUp);
            int next = row + (goUp ? -1 : 1);
            table.getSelectionModel().setSelectionInterval(next, next);
        }
    }

    public void display() {
        ParameterList parameters = info.getExtraInfo();
        // A step without extra info gets an empty list, so the model never holds null.
        model.setParameters(parameters == null ? new ParameterList(false) : parameters);
    }

    public String getErrorMessage() {
        return null;
    }

    public void save() {
        ParameterList parameters = model.getParameters();
        // An empty list is stored as null rather than as an empty parameter list.
        info.setExtraInfo(parameters.size() > 0 ? parameters : null);
    }

    public void setStepInfo(Step step) {
        // A null step clears the stored info.
        info = (step == null ? null : step.getInfo());
    }

    public void destroy() {
    }

    private static final class Table extends JTable {
        Table(Model model) {
            super(model);
            setColumnSelectionAllowed(false);

            setDefaultRenderer(String.class, new Renderer());

            addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent event) {
                    int column = columnAtPoint(event.getPoint());
                    // Only clicks in the value column, of the kind PopoutTextView accepts, open
                    // the full cell text in a popout view.
                    if (column > 0 && PopoutTextView.isCorrectMouseEvent(event)) {
                        String text = getToolTipText(event);
                        if (text != null) {
                            PopoutTextView.launchExtendedView(LisaFrame.getMe(), "Extended View", text, true, false, null, true, 80);
                        }
                    }
                }
            });
        }

        /**
         * The tool tip is the full text of the cell under the mouse, or null when the pointer is
         * outside any cell.
         */
        public String getToolTipText(MouseEvent event) {
            int row = rowAtPoint(event.getPoint());
            int column = columnAtPoint(event.getPoint());
            if (row < 0 || column < 0) {
                return null;
            }
            return (String) getValueAt(row, column);
        }
    }

    /**
     * Column headers; their count also fixes the model's column count.
     */
    private static final String[] NAMES =
                                                new String[] {
                                                    ModuleCore.resources.get("autogen.util.license.License.str.28"),
                                                    ModuleCore.resources.get("autogen.util.license.License.str.30") };

    private static final class Model extends AbstractTableModel {
        private ParameterList parameters = new ParameterList(false);

        Model() {
        }

        ParameterList getParameters() {
            return parameters;
        }

        void setParameters(ParameterList parameters) {
            this.parameters = parameters;
            fireTableDataChanged();
        }

        private Parameter getParameter(int row) {
            return parameters.get(row);
        }

        /**
         * A matching key equal to the default name sets bit 0. Any other matching key sets the bit
         * given by the number after its first four characters. For example, with default "Name",
         * keys "Name" and "Name1" set bits 0 and 1, nextClearBit gives 2, and the new key is
         * "Name2". If bit 0 is clear, the bare default name is used.
         */
        int addParameter() {
            String name = ModuleCore.resources.get("autogen.util.license.License.str.28");
            BitSet used = new BitSet();
            for (int loop = 0; loop < parameters.size(); loop++) {
                String test = parameters.get(loop).getKey();
                if (NAME_PATTERN.matcher(test).matches()) {
                    if (name.equals(test)) {
                        used.set(0);
                    } else {
                        used.set(Integer.parseInt(test.substring(4)));
                    }
                }
            }
            if (used.get(0)) {
                name = name + String.valueOf(used.nextClearBit(0));
            }
            return addParameter(new Parameter(name, "<value>"));
        }

        /**
         * After adding, the row index is found by an equals search over the list; 0 is returned if
         * no entry matches.
         */
        private int addParameter(Parameter parameter) {
            parameters.addParameter(parameter);
            fireTableDataChanged();
            for (int loop = 0; loop < parameters.size(); loop++) {
                if (parameter.equals(parameters.get(loop))) {
                    return loop;
                }
            }
            return 0;
        }

        void moveRow(int row, boolean goUp) {
            int next = row + (goUp ? -1 : 1);
            if (goUp) {
                parameters.moveUp(row);
            } else {
                parameters.moveDown(row);
            }
            // Repaints both rows whose contents were swapped.
            fireTableRowsUpdated(StrictMath.min(row, next), StrictMath.max(row, next));
        }

        void delete(int[] rows) {
            // Removes rows from the last index backwards so earlier removals don't shift indexes
            // still to be removed. This holds for ascending input such as JTable.getSelectedRows:
            // for rows {1,3}, row 3 goes before row 1.
            for (int loop = rows.length - 1; loop >= 0; loop--) {
                parameters.get(rows[loop]);
                parameters.remove(rows[loop]);
                fireTableRowsDeleted(rows[loop], rows[loop]);
            }
        }

        public int getRowCount() {
            return parameters.size();
        }

        public int getColumnCount() {
            return NAMES.length;
        }

        public String getColumnName(int column) {
            return NAMES[column];
        }

        public Class<?> getColumnClass(int column) {
            return String.class;
        }

        public Object getValueAt(int row, int column) {
            Parameter parameter = getParameter(row);
            switch (column) {
                case 0:
                    return parameter.getKey();
                case 1:
                    return parameter.getValue();
            }
            return null;
        }

        public boolean isCellEditable(int row, int column) {
            return true;
        }

        /**
         * Input is trimmed, and blank or null input is ignored, so a key or value can never be set
         * to empty text.
         */
        public void setValueAt(Object value, int row, int column) {
            Parameter parameter = getParameter(row);
            String text = value == null ? "" : value.toString().trim();
            if (text.length() > 0) {
                switch (column) {
                    case 0:
                        parameter.setKey(text);
                        break;
                    case 1:
                        parameter.setValue(text);
                        break;
                }
                fireTableRowsUpdated(row, row);
            }
        }
    }

    private static final class Renderer extends ITKOJTable.DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(
            JTable list,
            Object value,
            boolean selected,
            boolean focused,
            int row,
            int column) {
            super.getTableCellRendererComponent(list, value, selected, focused, row, column);
            // Made opaque so the striped background is painted; selected rows keep the selection
            // colours.
            setOpaque(true);
            if (!selected) {
                setBackground(StripedListRenderer.getBackground("Table", row));
            }
            return this;
        }
    }
}
