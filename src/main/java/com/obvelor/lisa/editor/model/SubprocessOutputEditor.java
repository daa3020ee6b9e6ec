/*
 * Edits the output parameter list saved into a test case's result state, each row a key and a
 * description with a blank value. The panel ties a Table, its Model and a ButtonBar together:
 * buttons, the context menu and the Delete key change the Model, which refires table events, and
 * each settled selection change re-runs crossVerify. display() walks the steps reachable from the
 * first node, plus the first configuration, to offer keys not already listed or deleted. The
 * deleted set is one object shared with the Model, so removed keys stay out of later display()
 * offers and are saved back to the test case.
 */
package com.obvelor.lisa.editor.model;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.TestDefException;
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
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

final class SubprocessOutputEditor extends JPanel implements Editor, ListSelectionListener, ActionListener {
    /**
     * Matches the key family that addParameter() numbers: the literal text Key followed by zero or
     * more digits, so Key, Key1 and Key12 all match.
     */
    @NonNls
    private static final Pattern KEY_PATTERN = Pattern.compile("Key\\d*");
    private TestCaseInfo testCaseInfo;
    private Table table;
    private Model model;
    private ButtonBar buttonBar;
    /**
     * Keys the user removed; the same set is handed to the Model so both sides see each deletion,
     * and display() uses it to stop those keys being offered again.
     */
    private Set<String> deleted;

    SubprocessOutputEditor(TestCaseInfo testCaseInfo) {
        super(new BorderLayout(4, 4));
        
        this.testCaseInfo = testCaseInfo;
        JPanel center = new JPanel(new BorderLayout());
        
        // When the test case has no deleted set yet, a fresh one is used; save() only writes it
        // back once it is non-empty.
        deleted = testCaseInfo.getDeletedProps() == null ? new HashSet<String>() : testCaseInfo.getDeletedProps();
        // The Model gets this same deleted set instance, so deletions in the table show up here
        // without copying.
        table = new Table(model = new Model(deleted));
        // add, move up, move down and delete buttons
        buttonBar = new ButtonBar(ButtonBar.STANDARD, ModuleLegacy.resources.get("model.editor.subproc.output.tips"), this);
        
        // Only a subprocess test case has its existing result state loaded; otherwise the table
        // starts empty until display() merges in prospective keys.
        if (testCaseInfo.isSubProcess())
            initAsSubprocess();
        
        center.add(table.getTableHeader(), "North");
        center.add(table, "Center");
        center.setBorder(BorderFactory.createLineBorder(Inspector.BORDER));
        add(center, "Center");
        add(buttonBar, "South");
        setBorder(Inspector.getDefaultSpacingBorder());
        // Sets the initial button states; with no selection only ADD is enabled.
        crossVerify();
        
        table.getSelectionModel().addListSelectionListener(this);
    }

    /**
     * Builds a ButtonBar flag sum from the selected rows, which JTable reports in ascending order.
     * Example: with five rows and rows 1 and 2 selected, ADD, DELETE, UP and DOWN are all enabled;
     * selecting only row 4 leaves DOWN off because it is the last row, and selecting row 0 leaves
     * UP off. This keeps the move buttons from being used at the table edges.
     */
    private void crossVerify() {
        int[] selected = table.getSelectedRows();
        // add is always enabled
        int flags = ButtonBar.ADD;
        
        if (selected.length > 0) {
            // delete
            flags += ButtonBar.DELETE;
        }
        
        if (selected.length > 0 && selected[0] > 0) {
            // move up
            flags += ButtonBar.UP;
        }
        
        if (selected.length > 0 && selected[selected.length - 1] < model.getRowCount() - 1) {
            // move down
            flags += ButtonBar.DOWN;
        }
        
        buttonBar.setEnabled(flags);
    }

    /** {@inheritDoc} */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Skips intermediate events while a drag selection is in progress, so the buttons are
        // recomputed once per settled selection.
        if (!e.getValueIsAdjusting()) {
            crossVerify();
        }
    }

    /**
     * initializes this editor if the testcase for input to this editor is a subprocess.
     */
    void initAsSubprocess() {
        // loadOutputParameters clears the model first, so this replaces rather than merges, and
        // the values from the result state are blanked.
        ParameterList inputProps = testCaseInfo.getResultState();
        model.loadOutputParameters(inputProps);
    }

    /** {@inheritDoc} */
    @Override
    public void actionPerformed(ActionEvent e) {
        int source = ButtonBar.getSourceType(e);
        
        switch (source) {
        case ButtonBar.ADD:
            // add a new parameter.
            int row = model.addParameter();
            // Selects the new row as located after sorting, so it need not be the last row.
            table.getSelectionModel().setSelectionInterval(row, row);
            break;
        case ButtonBar.DELETE:
            // delete selected rows.
            table.deleteSelectedRows();
            break;
        case ButtonBar.UP:
            int[] rUp = table.getSelectedRows();
            if (rUp.length > 0) {
                // hi_low is the shifted selection range returned by the Model, used to keep the
                // moved rows selected.
                int[] hi_low = model.moveUp(rUp);
                table.getSelectionModel().setSelectionInterval(hi_low[0], hi_low[1]);
            }
            break;
        case ButtonBar.DOWN:
            int[] rDown = table.getSelectedRows();
            if (rDown.length > 0) {
                int[] hi_low = model.moveDown(rDown);
                table.getSelectionModel().setSelectionInterval(hi_low[0], hi_low[1]);
            }
            break;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void display() {
        // look through all the connected nodes for the properties they set.
        ParameterList prospective = new ParameterList(false);
        
        // start at the first node
        TestNodeInfo step = (testCaseInfo.getNodes().size() == 0 ? null : testCaseInfo.getNodes().get(0));
        
        // With no nodes the walk is skipped and an empty list is merged, which only re-sorts and
        // refreshes the table.
        if (step != null) {
            Set<String> processedSteps = new HashSet<String>();
            // dontMerge starts as a copy of deleted so adding the current keys below does not put
            // them into the user's deleted set.
            Set<String> dontMerge = new HashSet<String>(deleted);
            
            // processedSteps is filled with step names during the walk and stops it from looping
            // on cycles in the step graph.
            findProspectiveParameters(step, prospective, processedSteps);
            
            // look in the configuration properties, may want these tied to output.
            getConfigurationPropertiesSet(prospective);
            
            // need to remove all the parameters we already have since we are merging them anyway when we update our model.
            for (Parameter parameter : model.output) {
                // Keys already in the model are dropped from the prospective list, so existing
                // rows are not re-added with generated descriptions.
                dontMerge.add(parameter.getKey());
            }
            removeIgnoreParameters(prospective, dontMerge);
        }
        
        // merge prospective parameters into model for output.
        model.mergeOutputParameters(prospective);
    }

    /**
     * @param step
     *            node to search on
     * @param prospective
     *            collection of parameters to add to the list
     * @param processedSteps
     *            set of places we have already been
     */
    private void findProspectiveParameters(TestNodeInfo step, ParameterList prospective, Set<String> processedSteps) {
        // Depth-first walk: the step's name is recorded on entry, then each key it sets is added
        // once with a description naming that step, so a key set by several steps keeps the
        // description of the first step reached. Outgoing connections to unvisited steps are
        // followed; targets that cannot be found or are end nodes are not entered, so their
        // properties are never offered.
        processedSteps.add(step.getName());
        
        // look at the properties set by the node
        Collection<String> set = step.getPropertiesSet();
        
        if (set != null) {
            for (String key : set) {
                // The containsKey check keeps the first-found description for a key.
                if (!prospective.containsKey(key)) {
                    String description = ModuleCore.resources.get("autogen.editor.model.SubprocessOutputEditor.str.0", step.getName());
                    prospective.addParameter(new Parameter(description, key, ""));
                }
            }
        }
        
        // look at all outgoing node that haven't been processed yet
        for (StepConnection stepConnection : step.getStepConnections()) {
            String nextName = stepConnection.getTargetStep();
            if (!processedSteps.contains(nextName)) {
                TestNodeInfo next = testCaseInfo.findNode(nextName);
                if (next != null && !next.isNodeEndType()) {
                    findProspectiveParameters(next, prospective, processedSteps);
                }
            }
        }
    }

    /**
     * Only the first configuration is read, resolved against the launch state; if resolving throws
     * TestDefException the configuration contributes nothing. Each of its keys is added with a
     * description naming the configuration and a blank value.
     */
    private void getConfigurationPropertiesSet(ParameterList prospective) {
        Configuration configuration = (testCaseInfo.configs.size() == 0 ? null : testCaseInfo.configs.get(0));
        
        if (configuration != null) {
            ParameterList list = null;
            try {
                list = configuration.getProps(testCaseInfo.getLaunchState());
            } catch (TestDefException tde) {
                list = null;
            }
            
            if (list != null) {
                String description = ModuleCore.resources.get("autogen.editor.model.SubprocessOutputEditor.str.1", configuration.getName());
                for (Parameter parameter : list) {
                    prospective.addParameter(new Parameter(description, parameter.getKey(), ""));
                }
            }
        }
    }

    private void removeIgnoreParameters(ParameterList prospective, Set<String> ignore) {
        // Walks the key array from the end so removing by index does not shift positions still to
        // be checked; key array indexes are used as list positions. Example: keys A, B, C with
        // ignore {A, C} removes index 2 then 0, leaving B.
        String[] keys = prospective.getKeyArray();
        for (int loop = keys.length - 1; loop >= 0; loop--) {
            if (ignore.contains(keys[loop])) {
                prospective.remove(loop);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getErrorMessage() {
        // Returning null means callers treat this editor as always valid.
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void save() {
        // The model's rows replace the whole result state list in place, updating the test case
        // through the list it returned.
        ParameterList props = testCaseInfo.getResultState();
        model.save(props);
        
        // An empty deleted set is not written, so a test case that had none keeps its null.
        if (deleted != null && deleted.size() > 0) {
            testCaseInfo.setDeletedProps(deleted);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void destroy() {
    }

    /**
     * Table that displays the subprocess output parameter list.
     */
    private static final class Table extends JTable implements ActionListener {
        /**
         * Shown only for single right clicks on the key column; add and delete are its two items.
         */
        private JPopupMenu context;
        private JMenuItem add;
        private JMenuItem delete;

        Table(Model model) {
            super(model);
            setColumnSelectionAllowed(false);
            // This String renderer covers both columns because the Model reports String for every
            // column.
            setDefaultRenderer(String.class, new Renderer());
            
            // context menu is only attached to the key column
            context = new JPopupMenu();
            add = new JMenuItem(ModuleLegacy.resources.get("model.editor.add"), ModuleLegacy.resources.getIcon("icon.addnode"));
            delete = new JMenuItem(ModuleLegacy.resources.get("model.editor.delete2"), ModuleLegacy.resources.getIcon("icon.trash"));
            context.add(add);
            context.add(delete);
            context.pack();
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    int column = columnAtPoint(e.getPoint());
                    
                    // A right click on the key column opens the menu; on later columns, an event
                    // PopoutTextView accepts opens the cell text, fetched through getToolTipText,
                    // in a popout view.
                    if (column == 0 && SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 1) {
                        showContextMenu(e.getX(), e.getY());
                    } else if (column > 0 && PopoutTextView.isCorrectMouseEvent(e)) {
                        String text = getToolTipText(e);
                        if (text != null) {
                            PopoutTextView.launchExtendedView(LisaFrame.getMe(), "Extended View", text, true, false, null,
                                    true, 80);
                        }
                    }
                }
            });
            
            add.addActionListener(this);
            delete.addActionListener(this);
            
            // Binds the Delete key in the table's input map to the same deletion used by the
            // button and menu.
            getInputMap().put(KeyStroke.getKeyStroke("pressed DELETE"), "delete");
            getActionMap().put("delete", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    deleteSelectedRows();
                }
            });
        }

        private void showContextMenu(int x, int y) {
            int[] selected = getSelectedRows();
            // Delete is enabled only when rows are selected; add always stays enabled.
            delete.setEnabled(selected.length > 0);
            context.show(this, x, y);
        }

        /** {@inheritDoc} */
        @Override
        public void actionPerformed(ActionEvent e) {
            Model model = (Model) getModel();
            Object source = e.getSource();
            
            if (source == add) {
                int row = model.addParameter();
                getSelectionModel().setSelectionInterval(row, row);
            } else if (source == delete) {
                deleteSelectedRows();
            }
        }

        /** {@inheritDoc} */
        @Override
        public String getToolTipText(MouseEvent event) {
            int row = rowAtPoint(event.getPoint());
            int column = columnAtPoint(event.getPoint());
            if (row < 0 || column < 0) {
                return null;
            }
            // The tooltip is the full cell text, which the popout also reuses; null outside any
            // cell suppresses the tooltip.
            return (String) getValueAt(row, column);
        }

        /**
         * After deletion the same index is reselected, or the last row if the old index is now
         * past the end. Example: with three rows, deleting row 2 leaves two, so row 1 is selected.
         * Selection is deferred with invokeLater to a later event-queue turn, after the current
         * action and its table updates finish; nothing is selected once the table is empty.
         */
        void deleteSelectedRows() {
            Model model = (Model) getModel();
            int[] selected = getSelectedRows();
            
            if (selected != null && selected.length > 0) {
                model.delete(selected);
                int count = model.getRowCount();
                
                if (count > 0) {
                    int row = selected[0] < count ? selected[0] : count - 1;
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            setRowSelectionInterval(row, row);
                        }
                    });
                }
            }
        }
    }

    /** //NLS-OK: Property keys to resource bundle are not to be localized. */
    private static final String[] NAMES = { ModuleCore.resources.get("autogen.util.license.License.str.29"),
        ModuleCore.resources.get("autogen.util.ParametersTableModel.str.0") };

    /**
     * Entries correspond directly to the entries in the parameter list that is held.
     */
    private static final class Model extends AbstractTableModel {
        /**
         * Rows in display order; sorted by key after every load, merge and add, while moveUp and
         * moveDown reorder it until the next sort.
         */
        private ParameterList output;
        /**
         * Same set instance as the editor's deleted field.
         */
        private Set<String> deleted;

        Model(Set<String> deleted) {
            this.deleted = deleted;
            output = new ParameterList(false);
        }

        /**
         * loads the output parameters from the given list.
         * 
         * @param list
         *            list of output parameters to display. This directly overrides what exists in the model.
         */
        void loadOutputParameters(ParameterList list) {
            // Clearing first makes this a replace; the merge then sorts and fires a full
            // data-changed event.
            output.clear();
            mergeOutputParameters(list);
        }

        /**
         * used to display output parameters. The output parameter list is merged with current content in model. The GUI
         * model is refreshed.
         * 
         * @param list
         *            list of parameters to add to the current list.
         */
        void mergeOutputParameters(ParameterList list) {
            // A null list is allowed and just re-sorts and refreshes the table.
            if (list != null) {
                for (Parameter parameter : list) {
                    String key = parameter.getKey();
                    String description = parameter.getName();
                    
                    // blank values are allowed for this mapping of output parameters.
                    output.addParameter(new Parameter(description, key, ""));
                }
            }
            // Sorting after each merge slots new keys among existing ones, so row indexes from
            // before the merge no longer hold.
            output.sortOnKeys();
            fireTableDataChanged();
        }

        private Parameter getParameter(int row) {
            return output.get(row);
        }

        /**
         * add a parameter to the editor.
         *
         * @return row where the parameter actually exists.
         */
        int addParameter() {
            // Chooses an unused default key: the base key text is used as is unless an existing
            // key equals it, in which case the lowest free numeric suffix is appended. Keys
            // matching KEY_PATTERN mark bits: the exact base key marks bit 0, others mark the
            // number after their first three characters. Example: with the base key, Key1 and Key3
            // present, bits 0, 1 and 3 are set and nextClearBit(0) gives 2, so 2 is appended.
            String key = ModuleCore.resources.get("autogen.util.license.License.str.29");
            BitSet used = new BitSet();
            
            for (int loop = 0; loop < output.size(); loop++) {
                String test = output.get(loop).getKey();
                
                if (KEY_PATTERN.matcher(test).matches()) {
                    if (key.equals(test)) {
                        used.set(0);
                    } else {
                        used.set(Integer.parseInt(test.substring(3)));
                    }
                }
            }
            
            if (used.get(0)) {
                // Bit 0 is set here, so nextClearBit(0) is at least 1 and the suffix never repeats
                // the bare key.
                key += used.nextClearBit(0);
            }
            
            return addParameter(new Parameter(ModuleCore.resources.get("autogen.editor.model.SubprocessInputEditor.Model.str.0"),
                    key, ""));
        }

        /**
         * adds a parameter to the editor
         * 
         * @param parameter
         *            to add
         * @return row where the parameter actually exists.
         */
        private int addParameter(Parameter parameter) {
            // After sorting, the row is found by equals so the caller can select where the new
            // parameter landed; 0 is returned if no match is found.
            output.addParameter(parameter);
            output.sortOnKeys();
            fireTableDataChanged();
            
            for (int loop = 0; loop < output.size(); loop++) {
                if (parameter.equals(output.get(loop)))
                    return loop;
            }
            return 0;
        }

        /**
         * delete contents of row.
         * 
         * @param rows
         *            to be deleted
         */
        void delete(int[] rows) {
            // Removes from the highest row down so earlier indexes in rows stay valid, which needs
            // rows ascending, as JTable's getSelectedRows gives. Each removed key goes into
            // deleted and one single-row delete event is fired per row.
            for (int loop = rows.length - 1; loop >= 0; loop--) {
                int row = rows[loop];
                Parameter parameter = output.get(row);
                output.remove(row);
                deleted.add(parameter.getKey());
                fireTableRowsDeleted(row, row);
            }
        }

        /**
         * copies the output parameters into the given list.
         * 
         * @param list
         *            parameter list to fill
         */
        void save(ParameterList list) {
            // Clears the target and adds the model's Parameter objects, so the result state ends
            // up in the model's current order.
            list.clear();
            for (Parameter parameter : output) {
                list.addParameter(parameter);
            }
        }

        /**
         * moves rows up one in the table given a selection.
         * 
         * @param selected
         *            rows from table
         * @return row selection interval to use to re-select the rows.
         * 
         */
        int[] moveUp(int[] selected) {
            // Treats the selection as the range from its first to last row and shifts it up one,
            // moving the top row first so each row fills the slot the previous one left; the row
            // above the range ends just below it. Example: rows 2 to 3 become 1 to 2, and that
            // range is returned for reselection. A range starting at row 0 moves nothing.
            int[] hotspot = new int[2];
            int top = selected[0];
            int bottom = selected[selected.length - 1];
            
            // selection interval to return.
            if (top == 0) {
                hotspot[0] = 1;
                hotspot[1] = 1;
            } else {
                for (int k = top; k <= bottom; k++) {
                    output.moveUp(k);
                }
                
                hotspot[0] = top - 1;
                hotspot[1] = bottom - 1;
            }
            
            fireTableDataChanged();
            return hotspot;
        }

        /**
         * moves rows down one in the table given a selection.
         * 
         * @param selected
         *            rows from table
         * @return row selection interval to use to re-select the rows.
         * 
         */
        int[] moveDown(int[] selected) {
            // Mirrors moveUp, moving the bottom row first so rows do not overtake one another; the
            // row below the range ends just above it. Example: rows 1 to 2 become 2 to 3.
            // crossVerify keeps DOWN disabled when the last row is selected.
            int[] hotspot = new int[2];
            int top = selected[0];
            int bottom = selected[selected.length - 1];
            
            if (bottom == output.size()) {
                hotspot[0] = top + 1;
                hotspot[1] = bottom + 1;
            } else {
                for (int k = bottom; k >= top; k--) {
                    output.moveDown(k);
                }
                hotspot[0] = top + 1;
                hotspot[1] = bottom + 1;
            }
            
            fireTableDataChanged();
            return hotspot;
        }

        /** {@inheritDoc} */
        @Override
        public int getRowCount() {
            return output.size();
        }

        /** {@inheritDoc} */
        @Override
        public int getColumnCount() {
            return NAMES.length;
        }

        /** {@inheritDoc} */
        @Override
        public String getColumnName(int column) {
            return NAMES[column];
        }

        /** {@inheritDoc} */
        @Override
        public Class<?> getColumnClass(int column) {
            return String.class;
        }

        /** {@inheritDoc} */
        @Override
        public Object getValueAt(int row, int column) {
            // Column 0 is the key and column 1 the description, held as the parameter's name;
            // values are never shown.
            Parameter parameter = getParameter(row);
            
            switch (column) {
            case 0:
                return parameter.getKey();
            case 1:
                return parameter.getName();
            default:
                return null;
            }
        }

        /** {@inheritDoc} */
        @Override
        public boolean isCellEditable(int row, int column) {
            // Both columns are editable; setValueAt ignores blank input.
            return true;
        }

        /** {@inheritDoc} */
        @Override
        public void setValueAt(Object value, int row, int column) {
            Parameter parameter = getParameter(row);
            // Null or whitespace-only input is dropped, leaving the cell unchanged and firing no
            // event.
            String text = value == null ? "" : value.toString().trim();
            
            if (text.length() > 0) {
                switch (column) {
                case 0:
                    parameter.setKey(text);
                    // Typing a deleted key back in takes it off the deleted set, so display() may
                    // offer it again and save() writes the smaller set.
                    if (deleted.contains(text)) {
                        deleted.remove(text);
                    }
                    break;
                case 1:
                    parameter.setName(text);
                    break;
                }
                
                fireTableRowsUpdated(row, row);
            }
        }
    }

    /**
     * Cell renderer for table, creates and maintains component to display each cell item.
     */
    private static final class Renderer extends ITKOJTable.DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable list, Object value, boolean selected, boolean focused, int row,
                int column) {
            super.getTableCellRendererComponent(list, value, selected, focused, row, column);
            
            setOpaque(true);
            if (!selected) {
                // Unselected rows get stripe colours by row index; selected rows keep the
                // selection colours set by the superclass.
                setBackground(StripedListRenderer.getBackground("Table", row));
            }
            return this;
        }
    }
}
