/*
 * A Swing monitor that shows each asset reported by an AssetRuntimeState as a table row with name,
 * class name, runtime scope and status columns. The nested Model is both the table model and the
 * state listener. Its synchronized callbacks find or create one entry per runtime, asset and id,
 * and queue row insert, update and delete events onto the event thread with invokeLater. The outer
 * class builds the panel lazily. The table wraps the model in a SortedTableModel, so renderers and
 * colorCell turn view rows into model rows with getRealRowIndex. A top bar toggles the removal of
 * closed rows and opens a popup that force-closes runtimes on background threads.
 */
package com.obvelor.lisa.asset.ui;

import com.obvelor.lisa.asset.Asset;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetRuntime;
import com.obvelor.lisa.asset.AssetRuntimeState;
import com.obvelor.lisa.asset.AssetRuntimeState.AssetState;
import com.obvelor.lisa.asset.AssetRuntimeState.AssetStatus;
import com.obvelor.lisa.asset.AssetRuntimeStateImpl;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.DefaultAssetContextFactory;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.gui.ButtonManager;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.swing.CheckButton;
import com.obvelor.util.swing.MutableGridPanel;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.obvelor.util.swing.controls.MaxPreferredWidthLabel;
import com.smardec.asc.table.SortedTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

@SuppressWarnings({
	"serial"
})
public class AssetRuntimeStateMonitor
{

    // Status icons chosen by StatusCellRenderer.configureButton; an error recorded on the entry
    // takes precedence over the status icon.
    private static final ImageIcon openingIcon = ModuleAsset.resources.getIcon("asset.ui.monitor.status.opening");
    private static final ImageIcon activeIcon = ModuleAsset.resources.getIcon("asset.ui.monitor.status.active");
    private static final ImageIcon inactivatingIcon = ModuleAsset.resources.getIcon("asset.ui.monitor.status.inactivating");
    private static final ImageIcon openIcon = ModuleAsset.resources.getIcon("asset.ui.monitor.status.open");
    private static final ImageIcon closingIcon = ModuleAsset.resources.getIcon("asset.ui.monitor.status.closing");
    private static final ImageIcon closedIcon = ModuleAsset.resources.getIcon("asset.ui.monitor.status.closed");
    private static final ImageIcon errorIcon = ModuleAsset.resources.getIcon("asset.ui.monitor.status.error");
    private static final ImageIcon viewIcon = ModuleAsset.resources.getIcon("asset.selector.view.icon");
    // Client property key under which each force-close menu item stores the list of runtimes its
    // click will close.
    public static final String MENU_KEY_RUNTIME = "RUNTIME";
    public static final ImageIcon downArrow = ModuleAsset.resources.getIcon("asset.ui.monitor.downarrow");

    // The only model for this monitor's lifetime; reset swaps its context and state in place
    // instead of replacing it.
    private final Model model;
    // Created by buildTable; its view-to-model row mapping is used by every renderer and by
    // colorCell.
    private SortedTableModel sortedModel;
    private JTable table;
    // Stays null until getComponent runs, and doubles as the sign that the model has been
    // registered as a listener through init.
    private JPanel panel;

    // Looks up the runtime state for the given test execution through the default context factory.
    public AssetRuntimeStateMonitor(AssetContext context, TestExec testExec)
    {
        this(context, DefaultAssetContextFactory.getInstance().getAssetRuntimeState(testExec));
    }

    public AssetRuntimeStateMonitor(AssetContext context, AssetRuntimeState state)
    {
        model = new Model(context, state);
    }

    // Holds the model's lock so that listener callbacks, which are synchronized on the model,
    // cannot run while the context and state are swapped. The listener is removed from the old
    // state before the swap and added to the new one after it. Both steps happen only once the
    // panel exists, because init is first called from getComponent. Entries already in the table
    // are kept.
    public void reset(AssetContext context, TestExec testExec)
    {
        synchronized (model)
        {
            if (panel != null)
            {
                model.destroy();
            }
            model.reset(context, DefaultAssetContextFactory.getInstance().getAssetRuntimeState(testExec));
            if (panel != null)
            {
                model.init();
            }
        }
    }

    // Builds the panel once and then returns the cached one; the model starts listening here on
    // the first call, not in the constructor.
    public JPanel getComponent()
    {
        if (panel != null)
        {
            return panel;
        }

        model.init();
        Dimension tableDims = buildTable();
        JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        final CheckButton clearClosedButton = new CheckButton(ModuleAsset.resources.get("autogen.asset.ui.AssetRuntimeStateMonitor.str.0"));
        AssetEditorUtils.setToolTip(clearClosedButton, ModuleAsset.resources.get("autogen.asset.ui.AssetRuntimeStateMonitor.str.6"));
        AssetEditorUtils.setToolTip(clearClosedButton.getCheckBox(), ModuleAsset.resources.get("autogen.asset.ui.AssetRuntimeStateMonitor.str.1"));
        clearClosedButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                model.clearClosed();
            }
        });
        clearClosedButton.getCheckBox().addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                boolean selected = clearClosedButton.getCheckBox().isSelected();
                model.setClearClosed(selected);
            }
        });
        topPanel.add(clearClosedButton);
        // The check box is shown ticked and the model flag is set to match; setClearClosed(true)
        // also removes any closed rows that init has already listed.
        clearClosedButton.setChecked(true);
        model.setClearClosed(true);
        final JButton forceClose = new JButton(ModuleAsset.resources.get("autogen.asset.ui.AssetRuntimeStateMonitor.str.2"));
        forceClose.setIcon(downArrow);
        AssetEditorUtils.setToolTip(forceClose, ModuleAsset.resources.get("autogen.asset.ui.AssetRuntimeStateMonitor.str.3"));
        forceClose.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The popup is rebuilt on each click, so it lists the runtimes that are open now.
                // The x offset lines up the popup's right edge with the button's right edge: a 120
                // px button and a 200 px popup give x = -80.
                JPopupMenu popup = buildCloseRuntimePopup();
                popup.show(forceClose, forceClose.getWidth() - popup.getPreferredSize().width, forceClose.getHeight() + 1);
            }
        });
        topPanel.add(forceClose);
        panel = new JPanel(new BorderLayout());
        panel.add(topPanel, BorderLayout.NORTH);
        JScrollPane scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(tableDims);
        panel.add(scrollPane, BorderLayout.CENTER);
        return panel;
    }

    // Builds one menu item per distinct runtime name, grouped and ordered without regard to case,
    // plus a final item that covers every open runtime. For example, open runtimes named "db",
    // "DB" and "web" give the items "db" (two runtimes, keyed by whichever name came first), "web"
    // and the all-runtimes item.
    private JPopupMenu buildCloseRuntimePopup()
    {
        JPopupMenu menu = new JPopupMenu();
        List<AssetRuntime> scopes = model.getOpenScopes();

        // aggregate by name, so that same-name runtimes are together.
        Map<String, List<AssetRuntime>> nameSet = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (AssetRuntime scope : scopes)
        {
            String name = scope.getName();
            List<AssetRuntime> list = nameSet.get(name);
            if (list == null)
            {
                list = new LinkedList<>();
                nameSet.put(name, list);
            }
            list.add(scope);
        }

        // A single listener serves every item. It reads the item's runtime list, sorts that list
        // in place by runtime scope and calls closeAll on each runtime from a new thread, so the
        // event thread is not blocked while assets close.
        ActionListener listener = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                JMenuItem item = (JMenuItem) e.getSource();
                @SuppressWarnings("unchecked")
				final List<AssetRuntime> scopes = (List<AssetRuntime>) item.getClientProperty(MENU_KEY_RUNTIME);
                Collections.sort(scopes, new Comparator<AssetRuntime>()
                {
                    public int compare(AssetRuntime o1, AssetRuntime o2)
                    {
                        return o1.getRuntimeScope().compareTo(o2.getRuntimeScope());
                    }
                });

                new Thread(new Runnable()
                {
                    public void run()
                    {
                        for (AssetRuntime runtime : scopes)
                        {
                            runtime.closeAll(model.context, null);
                        }
                    }
                }, "Closing runtimes: " + item.getText()).start();
            }
        };
        
        for (Map.Entry<String, List<AssetRuntime>> entry : nameSet.entrySet())
        {
            JMenuItem item = new JMenuItem(entry.getKey());
            // The tooltip shows the scope of only the first runtime in the group.
            AssetEditorUtils.setToolTip(item, entry.getValue().get(0).getRuntimeScope().toString());
            item.putClientProperty(MENU_KEY_RUNTIME, entry.getValue());
            item.addActionListener(listener);
            menu.add(item);
        }

        JMenuItem item = new JMenuItem(ModuleAsset.resources.get("autogen.asset.ui.AssetRuntimeStateMonitor.str.4"));
        AssetEditorUtils.setToolTip(item, ModuleAsset.resources.get("autogen.asset.ui.AssetRuntimeStateMonitor.str.5"));
        // The final item carries the whole getOpenScopes list, so its click closes every runtime
        // that still had an open entry when the popup was built.
        item.putClientProperty(MENU_KEY_RUNTIME, scopes);
        item.addActionListener(listener);
        menu.add(item);

        return menu;
    }

    // Creates the sorted table and installs the renderers and editors. It returns the preferred
    // scroll size: the table's preferred width by five row heights, so a 16 px row height gives 80
    // px.
    private Dimension buildTable()
    {
        sortedModel = new SortedTableModel(model);
        table = new ITKOJTable(sortedModel);
        table.addMouseListener(new MouseAdapter()
        {
            public void mouseClicked(MouseEvent e)
            {
                int realRow = sortedModel.getRealRowIndex(table.rowAtPoint(e.getPoint()));
                int column = table.columnAtPoint(e.getPoint());
            }
        });
        TextCellRenderer textRenderer = new TextCellRenderer();
        // The columns are fetched by model index, which matches the view index because the table
        // was just created and no column has moved yet.
        table.getColumnModel().getColumn(Model.COLUMN_CLASS_NAME).setCellRenderer(textRenderer);
        ScopeCellRenderer scopeRenderer = new ScopeCellRenderer();
        table.getColumnModel().getColumn(Model.COLUMN_SCOPE).setCellRenderer(scopeRenderer);
        AssetViewerCellRenderer viewRenderer = new AssetViewerCellRenderer();
        // The Name and Status columns use one object as both renderer and editor; the model marks
        // only these two columns editable, so a click there swaps in a live button.
        table.getColumnModel().getColumn(Model.COLUMN_NAME).setCellRenderer(viewRenderer);
        table.getColumnModel().getColumn(Model.COLUMN_NAME).setCellEditor(viewRenderer);
        StatusCellRenderer statusRenderer = new StatusCellRenderer();
        table.getColumnModel().getColumn(Model.COLUMN_STATUS).setCellRenderer(statusRenderer);
        table.getColumnModel().getColumn(Model.COLUMN_STATUS).setCellEditor(statusRenderer);
        // Keeps the status column, which shows only an icon, no wider than its header text.
        restrictColumnToHeaderWidth(table, Model.COLUMN_STATUS, model);

        return new Dimension((int) table.getPreferredSize().getWidth(), table.getRowHeight() * 5);
    }

    public void destroy()
    {
        model.destroy();
    }

    // Measures the header renderer's preferred width for the column title and uses it as both the
    // preferred and maximum width. When the column has no header renderer of its own, the table
    // header's default renderer is used.
    private static void restrictColumnToHeaderWidth(JTable table, int columnIndex, TableModel model)
    {
        TableColumn column = table.getColumnModel().getColumn(columnIndex);
        TableCellRenderer renderer = column.getHeaderRenderer();
        if (renderer == null)
        {
            renderer = table.getTableHeader().getDefaultRenderer();
        }
        int width = renderer.getTableCellRendererComponent(table, model.getColumnName(columnIndex), false, false, 0, columnIndex).getPreferredSize().width;
        column.setPreferredWidth(width);
        column.setMaxWidth(width);
    }

    // Paints the Name column as a button labelled with the asset name. One button is used for
    // painting and a separate one acts as the live editor, so repainting other rows cannot change
    // the button being clicked. A click opens an editor window for the entry's asset just below
    // the cell.
    private class AssetViewerCellRenderer extends AbstractCellEditor implements TableCellRenderer, TableCellEditor
    {
        private final JButton viewButton = ButtonManager.makeIconButton(ModuleAsset.resources.get("asset.selector.view"), viewIcon);
        private final JButton clickButton = ButtonManager.makeIconButton(ModuleAsset.resources.get("asset.selector.view"), viewIcon);

        private Model.Entry selectedEntry;
        private int selectedRow;

        private AssetViewerCellRenderer()
        {
            viewButton.setHorizontalAlignment(SwingConstants.LEFT);
            viewButton.setOpaque(true);
            clickButton.setHorizontalAlignment(SwingConstants.LEFT);
            clickButton.setOpaque(true);
            clickButton.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    Asset<?> originalAsset = selectedEntry.getAsset();
                    // The window is given a deep clone, so changes made in it do not touch the
                    // asset object this entry refers to.
                    Asset<?> asset = originalAsset.deepClone();                    
                    // The screen position is the table's origin plus the cell's bottom-left
                    // corner; it is read before editing stops.
                    Point location = table.getLocationOnScreen();
                    Rectangle cellRect = table.getCellRect(selectedRow, table.convertColumnIndexToView(Model.COLUMN_NAME), false);
                    AssetViewerCellRenderer.this.stopCellEditing();
                    
                    new AssetEditorWindow(true).show((Window)SwingUtilities.getAncestorOfClass(Window.class, table), model.context, asset, 
                            new Point((int)(location.getX()+cellRect.getX()), (int)(location.getY()+cellRect.getY()+cellRect.getHeight())));
                }
            });
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            // The value argument is ignored; the entry is fetched after converting the view row to
            // a model row.
            return configureButton(viewButton, model.getEntry(sortedModel.getRealRowIndex(row)), row, isSelected);
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
        {
            // Stores the model row and its entry for the click handler, which runs after this
            // method returns.
            selectedRow = sortedModel.getRealRowIndex(row);
            selectedEntry = model.getEntry(selectedRow);
            return configureButton(clickButton, selectedEntry, row, isSelected);
        }

        /**
         * Passes the view row on to colorCell, which does its own conversion to a model row.
         */
        private Component configureButton(JButton button, Model.Entry value, int row, boolean selected)
        {
            button.setText(value.getName());
            colorCell(button, row, selected);
            return button;
        }

        @Override
        public Object getCellEditorValue()
        {
            // Returns the entry, but AbstractTableModel's default setValueAt ignores values, so
            // editing never changes the model.
            return selectedEntry;
        }
    }

    // Plain label renderer; String.valueOf turns a null value into the text "null", and colorCell
    // is skipped for a negative row.
    private class TextCellRenderer implements TableCellRenderer
    {
        private final JLabel label = new JLabel();

        private TextCellRenderer()
        {
            label.setOpaque(true);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            label.setText(String.valueOf(value));
            if (row >= 0)
            {
                colorCell(label, row, isSelected);
            }
            return label;
        }
    }

    // Shows the runtime name that getValueAt returns for this column, with the runtime's full
    // scope as the tooltip, taken from the row's entry.
    private class ScopeCellRenderer implements TableCellRenderer
    {
        private final JLabel label = new JLabel();

        private ScopeCellRenderer()
        {
            label.setOpaque(true);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            AssetRuntime runtime = model.getEntry(sortedModel.getRealRowIndex(row)).getSource();
            label.setText((String) value);
            AssetEditorUtils.setToolTip(label, runtime.getRuntimeScope().toString());
            colorCell(label, row, isSelected);
            return label;
        }
    }

    // Paints the Status column as an icon button with an HTML tooltip. As in the name column, one
    // button paints and another serves as the editor. A click opens a popup with the status, any
    // extra state properties, the error and, when allowed, a close button.
    private class StatusCellRenderer extends AbstractCellEditor implements TableCellRenderer, TableCellEditor
    {
        private final JButton viewButton = ButtonManager.makeIconButton(null, closedIcon);
        private final JButton clickButton = ButtonManager.makeIconButton(null, closedIcon);
        /**
         * Reused for every tooltip build to avoid a new builder per painted cell; it is cleared at
         * the start of each use.
         */
        private final StringBuilder buffer = new StringBuilder();

        private Model.Entry selectedEntry;
        private int selectedRow;
        private Model.StateAndError selectedStateAndError;

        private StatusCellRenderer()
        {
            viewButton.setOpaque(true);
            viewButton.setHorizontalAlignment(SwingConstants.CENTER);
            clickButton.setOpaque(true);
            clickButton.setHorizontalAlignment(SwingConstants.CENTER);
            clickButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Unlike the name editor, selectedRow here holds the view row, which is what
                    // getCellRect expects; the popup opens just below the status cell.
                    Rectangle cellRect = table.getCellRect(selectedRow, table.convertColumnIndexToView(Model.COLUMN_STATUS), false);
                    JPopupMenu popup = new JPopupMenu();
                    popup.setLayout(new BorderLayout());
                    popup.add(buildPopupPanel(popup, selectedEntry, selectedStateAndError), BorderLayout.CENTER);
                    popup.show(table, (int)cellRect.getX(), (int)(cellRect.getY() + cellRect.getHeight()));
                    // Editing stops after the popup is shown, so the cell goes back to the
                    // painting button.
                    StatusCellRenderer.this.stopCellEditing();
                }
            });
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            return configureButton(viewButton, (Model.StateAndError) value, row, isSelected);
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
        {
            selectedStateAndError = (Model.StateAndError) value;
            // The view row is kept for placing the popup, while the entry lookup converts it to
            // the model row.
            selectedRow = row;
            selectedEntry = model.getEntry(sortedModel.getRealRowIndex(row));
            return configureButton(clickButton, selectedStateAndError, row, isSelected);
        }

        /**
         * Lays out label and value rows in a grid. Each extra property adds a row, with its
         * tooltip when one is given. An error adds an underlined label that opens the full error
         * dialog when clicked. A close button is added for any entry that is not closed and not
         * already closing.
         */
        private JPanel buildPopupPanel(final JPopupMenu popup, final Model.Entry entry, Model.StateAndError stateAndError)
        {
            MutableGridPanel gp = new MutableGridPanel(5, 5);
            AssetStatus status = stateAndError.getState().getStatus();
            gp.add("Status", new Component[]
            {
                new JLabel(status.toString())
            });
            Collection<String> extraPropertyNames = stateAndError.getState().getExtraPropertyNames();
            if (extraPropertyNames != null)
            {
                for (String name : extraPropertyNames)
                {
                    JLabel label = new JLabel(stateAndError.getState().getExtraPropertyValue(name));
                    String tooltip = stateAndError.getState().getExtraPropertyTooltip(name);
                    if (tooltip != null)
                    {
                        AssetEditorUtils.setToolTip(label, tooltip);
                    }
                    gp.add(name, new Component[]
                    {
                        label
                    });
                }
            }
            final LisaException error = stateAndError.getError();
            if (error != null)
            {
                // Falls back to the exception class name when the error has no message; the
                // label's preferred width is capped by the 200 argument.
                final JLabel errorLabel = new MaxPreferredWidthLabel(error.getMessage() != null ? error.getMessage() : error.getClass().getName(), 200);
                setUnderlined(errorLabel);
                AssetEditorUtils.setToolTip(errorLabel, ModuleAsset.resources.get("autogen.asset.ui.AssetRuntimeStateMonitor.StatusCellRenderer.str.0"));
                errorLabel.addMouseListener(new MouseAdapter()
                {
                    public void mouseClicked(MouseEvent e)
                    {
                        LisaGuiPanel.errorMsg(errorLabel, ModuleAsset.resources.get("autogen.asset.ui.AssetRuntimeStateMonitor.StatusCellRenderer.str.0"), error.getMessage(), error);
                    }
                });
                gp.add("Error", new Component[]
                {
                    errorLabel
                });
            }

            // An OPEN asset gets one caption and tooltip; any other status that reaches here, such
            // as opening or active, gets the force-close caption.
            if (!entry.isClosed() && status != AssetStatus.CLOSING)
            {
                final JButton close;
                if (status == AssetStatus.OPEN)
                {
                    close = new JButton(ModuleAsset.resources.get("autogen.asset.ui.AssetRuntimeStateMonitor.StatusCellRenderer.str.1"));
                    AssetEditorUtils.setToolTip(close, ModuleAsset.resources.get("autogen.asset.ui.AssetRuntimeStateMonitor.StatusCellRenderer.str.2"));
                }
                else
                {
                    close = new JButton(ModuleAsset.resources.get("autogen.asset.ui.AssetRuntimeStateMonitor.str.2"));
                    AssetEditorUtils.setToolTip(close, ModuleAsset.resources.get("autogen.asset.ui.AssetRuntimeStateMonitor.StatusCellRenderer.str.3"));
                }
                gp.add(new Component[]
                {
                    null, close
                });
                close.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        popup.setVisible(false);
                        // The popup is hidden first, then forceCloseAsset runs on a new thread
                        // with this entry's asset and id, so the event thread is not held while it
                        // closes.
                        new Thread(new Runnable()
                        {
                            public void run()
                            {
                                entry.getSource().forceCloseAsset(model.context, entry.asset, entry.getId(), null);
                            }
                        }).start();
                    }
                });
            }

            return gp.getPanel();
        }

        /**
         * Copies the label font's attributes, adds the underline attribute and installs the
         * derived font, so the error text looks like a link.
         */
        @SuppressWarnings("unchecked")
        private void setUnderlined(final JLabel errorLabel)
        {
            Font font = errorLabel.getFont();
            Map<TextAttribute, Object> attributes = (Map<TextAttribute, Object>) font.getAttributes();
            attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
            errorLabel.setFont(font.deriveFont(attributes));
        }

        /**
         * Picks the icon, then builds the HTML tooltip, then applies row colours. Any recorded
         * error shows the error icon whatever the status. Otherwise each status maps to its own
         * icon, and statuses not named fall to the closed icon.
         */
        private Component configureButton(JButton button, Model.StateAndError stateAndError, int row, boolean selected)
        {
            ImageIcon icon;
            if (stateAndError.getError() != null)
            {
                icon = errorIcon;
            }
            else
            {
                switch (stateAndError.getState().getStatus())
                {
                    case OPENING:
                        icon = openingIcon;
                        break;
                    // ERROR and CLOSED share a case, and the ternary separates them again.
                    case ERROR:case CLOSED:
                        icon = stateAndError.getState().getStatus() == AssetStatus.ERROR ? errorIcon : closedIcon;
                        break;
                    // The default case sits in the middle, but every case ends in a break or is
                    // last, so its position changes nothing.
                    default:
                        icon = closedIcon;
                        break;
                    case OPEN:
                        icon = openIcon;
                        break;
                    case ACTIVE:
                        icon = activeIcon;
                        break;
                    case INACTIVATING:
                        icon = inactivatingIcon;
                        break;
                    case CLOSING:
                        icon = closingIcon;
                }
            }
            button.setIcon(icon);

            buffer.setLength(0);
            buffer.append("<html>");
            // The stateAndError text is the status name, or "Unknown" when no state has been set.
            buffer.append("Status: " + stateAndError);
            if (stateAndError.getError() != null)
            {
                buffer.append("<br/>").append(ModuleAsset.resources.get("autogen.asset.ui.ProgressLog.Worker.str.0", 
                		stateAndError.getError().getMessage()));
            }
            buffer.append("</html>");
            AssetEditorUtils.setToolTip(button, buffer.toString());

            colorCell(button, row, selected);
            return button;
        }

        @Override
        public Object getCellEditorValue()
        {
            // This editor only opens a popup and has no value to hand back.
            return null;
        }
    }

    // Selected rows use the table's selection colours. Other rows are grey when their entry is
    // closed and black on white otherwise. A row whose entry no longer exists counts as closed,
    // because Model.isClosed returns true for it.
    private JComponent colorCell(JComponent label, int row, boolean selected)
    {
        if (selected)
        {
            label.setForeground(table.getSelectionForeground());
            label.setBackground(table.getSelectionBackground());
        }
        else
        {
            boolean closed = model.isClosed(sortedModel.getRealRowIndex(row));
            if (!closed)
            {
                label.setForeground(Color.BLACK);
                label.setBackground(Color.WHITE);
            }
            else
            {
                label.setForeground(Color.DARK_GRAY);
                label.setBackground(Color.LIGHT_GRAY);
            }
        }

        return label;
    }

    // Rows are kept in entryList in the order they arrived, and entryMap indexes them by runtime
    // and then by asset and id. Each entry stores its own position in entryList, and removeEntry
    // keeps those positions in step. All mutations run under the model's lock, while table events
    // are posted to the event thread with the index captured under that lock.
    @SuppressWarnings("unchecked")
	public static class Model extends AbstractTableModel implements AssetRuntimeState.Listener
    {
        /**
         * Keyed by runtime identity, so two runtimes that are equal but are distinct objects keep
         * separate entry maps.
         */
        private final Map<AssetRuntime, Map<Key, Entry>> entryMap = new IdentityHashMap<AssetRuntime, Map<Key, Entry>>();
        private final List<Entry> entryList = new ArrayList<Entry>();
        private AssetContext context;
        private AssetRuntimeState state;
        /**
         * When true, entries that become closed are removed instead of staying as grey rows.
         */
        private boolean clearClosed;

        private Model(AssetContext context, AssetRuntimeState state)
        {
            this.context = context;
            this.state = state;
        }

        /**
         * Only swaps the references; it neither clears entries nor moves the listener, which the
         * outer reset does around this call.
         */
        protected void reset(AssetContext context, AssetRuntimeState state)
        {
            this.context = context;
            this.state = state;
        }

        /**
         * Only these two columns are editable, so only their button editors receive clicks.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return columnIndex == COLUMN_NAME || columnIndex == COLUMN_STATUS;
        }

        /**
         * Returns null for an index at or past the end, which can be asked for between a removal
         * and the processing of its queued delete event.
         */
        private synchronized Entry getEntry(int index)
        {
            return index >= entryList.size() ? null : entryList.get(index);
        }
        
        /**
         * Finds or creates the entry for this runtime, asset and id. A new entry is appended,
         * records its position and queues an insert event, so the third new entry gets index 2 and
         * queues a row insert for row 2.
         */
        private synchronized Entry getEntry(AssetRuntime source, final Asset<?> asset, final int id)
        {
            Key key = new Key(asset, id);
            Map<Key, Entry> map = entryMap.get(source);
            if (map == null)
            {
                map = new HashMap<Key, Entry>();
                entryMap.put(source, map);
            }
            Entry entry = map.get(key);
            if (entry == null)
            {
                entry = new Entry(context, source, asset, id);
                map.put(key, entry);
                int index = entryList.size();
                entryList.add(entry);
                entry.index = index;
                final int index2 = index;
                SwingUtilities.invokeLater(
                           new Runnable()
                           {
                            public void run()
                            {
                                fireTableRowsInserted(index2, index2);                                
                            }                    
                });
            }
            return entry;
        }
        
        /**
         * Acts only if the map still holds this exact entry object for its key, so a stale or
         * repeated removal does nothing. A runtime's map is dropped once it is empty. Later
         * entries shift down one position, so removing A from [A, B, C] moves B from 1 to 0 and C
         * from 2 to 1, and queues a delete for row 0.
         */
        private synchronized void removeEntry(Entry entry)
        {
            Map<Key, Entry> map = entryMap.get(entry.getSource());
            if (map == null)
            {
                return;
            }
            if (map != null)
            {
                Key key = new Key(entry.getAsset(), entry.getId());
                Entry currentEntry = map.get(key);
                if (currentEntry != entry)
                {
                    return;
                }
                map.remove(key);
                if (map.isEmpty())
                {
                    entryMap.remove(entry.getSource());
                }
            }
            
            int index = entry.index;
            entryList.remove(index);
            for (int i = index; i < entryList.size(); i++)
            {
                entryList.get(i).index--;
            }
            final int index2 = index;
            SwingUtilities.invokeLater(
                    new Runnable()
                    {
                     public void run()
                     {
                        fireTableRowsDeleted(index2, index2);                                
                     }                    
                 });
        }

        /**
         * Column titles come from the resource bundle; an unknown index gives null.
         */
        public String getColumnName(int columnIndex)
        {
            switch (columnIndex)
            {
                case COLUMN_NAME:
                    return ModuleAsset.resources.get("autogen.asset.ui.SpecMapEditorPluginImpl.str.0");
                case COLUMN_CLASS_NAME:
                    return ModuleAsset.resources.get("autogen.asset.ui.AssetRuntimeStateMonitor.Model.str.0");
                case COLUMN_SCOPE:
                    return ModuleAsset.resources.get("autogen.asset.RuntimeScope.str.4");
                case COLUMN_STATUS:
                    return ModuleAsset.resources.get("autogen.asset.ui.AssetRuntimeStateMonitor.Model.str.1");
            }
            return null;
        }

        /**
         * StateAndError implements Comparable, ordering by error presence first and then by
         * status.
         */
        public Class<?> getColumnClass(int columnIndex)
        {
            switch (columnIndex)
            {
                case COLUMN_NAME:
                    return Entry.class;
                case COLUMN_CLASS_NAME:
                    return String.class;
                case COLUMN_SCOPE:
                    return AssetRuntime.class;
                case COLUMN_STATUS:
                    return StateAndError.class;
            }
            return null;
        }

        /**
         * A missing row reports closed, which colorCell then paints grey.
         */
        public synchronized boolean isClosed(int index)
        {
            Entry entry = getEntry(index);
            return entry == null ? true : entry.closed;
        }

        public synchronized int getRowCount()
        {
            return entryList.size();
        }

        public int getColumnCount()
        {
            return 4;
        }

        /**
         * The scope column gives only the runtime's name, and the status column gives the entry's
         * shared StateAndError instance.
         */
        public synchronized Object getValueAt(int rowIndex, int columnIndex)
        {
            Entry entry = getEntry(rowIndex);
            if (entry == null)
            {
                return null;
            }
            switch (columnIndex)
            {
                case COLUMN_NAME:
                    return entry.getName();
                case COLUMN_CLASS_NAME:
                    return entry.getAssetClassName();
                case COLUMN_SCOPE:
                    return entry.getSource().getName();
                case COLUMN_STATUS:
                    return entry.getStateAndError();
            }
            return null;
        }

        /**
         * Model column indices, also used by the outer class to attach renderers and editors.
         */
        private static final int COLUMN_NAME = 0;
        private static final int COLUMN_CLASS_NAME = 1;
        private static final int COLUMN_SCOPE = 2;
        private static final int COLUMN_STATUS = 3;
        /**
         * For each still-open entry of the stopped runtime, it records an ERROR state with an
         * error message naming the runtime and the asset, marks the entry closed and queues a full
         * row update. It iterates over a copy of the map's values, so calls below that reach the
         * same map cannot disturb the iteration. Entries are marked closed here but not removed,
         * even when clearClosed is on.
         */
        public synchronized void runtimeStopped(AssetContext context, AssetRuntime source)
        {
            Map<Key, Entry> map = entryMap.get(source);
            if (map != null)
            {
                for (Entry entry : new ArrayList<Entry>(map.values()))
                {
                    if (!entry.isClosed())
                    {
                        assetError(context, entry.source, entry.asset, new AssetRuntimeStateImpl(AssetStatus.ERROR, entry.getId()),
                                new LisaException(ModuleAsset.resources.get("autogen.asset.ui.AssetRuntimeStateMonitor.Model.str.2", 
                                		source.getName(), AssetUtils.getAssetName(context, entry.asset)), null));
                        entry.setClosed();
                        final int index = entry.index;
                        SwingUtilities.invokeLater(
                                new Runnable()
                                {
                                 public void run()
                                 {
                                    fireTableRowsUpdated(index, index);                                
                                 }                    
                             });
                    }
                }
            }
        }
        
        /**
         * Lists each runtime with at least one entry that is not closed, once per runtime; the
         * order follows the identity map's iteration and is not fixed.
         */
        public synchronized List<AssetRuntime> getOpenScopes()
        {
            List<AssetRuntime> list = new ArrayList<AssetRuntime>();
            for (Map.Entry<AssetRuntime, Map<Key, Entry>> runtimeEntry : entryMap.entrySet())
            {
                for (Entry entry : runtimeEntry.getValue().values())
                {
                    if (!entry.isClosed())
                    {
                        list.add(runtimeEntry.getKey());
                        break;
                    }
                }
            }
            return list;
        }

        /**
         * The flag is set under the lock, but clearing runs outside it, because clearClosed takes
         * the lock itself and then starts a thread.
         */
        public void setClearClosed(boolean clearClosed)
        {
            synchronized (this)
            {
                this.clearClosed = clearClosed;
            }
            if (clearClosed)
            {
                clearClosed();
            }
        }

        /**
         * Gathers the closed entries under the lock, then removes them on a new thread. Each
         * removeEntry takes the lock separately and queues its own delete event, so rows vanish
         * one at a time.
         */
        private void clearClosed()
        {
            final List<Entry> list = new LinkedList<Entry>();
            synchronized (this)
            {
                for (Iterator<Map<Key, Entry>> mapIter = entryMap.values().iterator(); mapIter.hasNext();)
                {
                    Map<Key, Entry> map = mapIter.next();
                    for (Entry entry : map.values())
                    {
                        if (entry.isClosed())
                        {
                            list.add(entry);
                        }
                    }
                }
            }
            if (!list.isEmpty())
            {
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        for (Entry entry : list)
                        {
                            removeEntry(entry);
                        }
                    }
                }, "clearing runtnime monitor").start();
            }
        }

        /**
         * Finds or creates the entry, then updates its closed flag. OPENING reopens it and ERROR
         * or CLOSED closes it; other statuses leave the flag as it is. The new state is always
         * stored. A closed entry is removed on the event thread when clearClosed is set. Otherwise
         * the whole row is refreshed when the flag was touched, since colours depend on it; for a
         * change such as to ACTIVE, only the status cell is refreshed.
         */
        public synchronized void assetStatusChanged(AssetContext context, AssetRuntime source, Asset<?> asset, AssetState state)
        {
            final Entry entry = getEntry(source, asset, state.getId());

            boolean updateRow = false;
            switch (state.getStatus())
            {
                case OPENING:
                    entry.setOpen();
                    updateRow = true;
                    break;
                case ERROR:case CLOSED:
                    entry.setClosed();
                    updateRow = true;
                    break;
            }
            entry.setAssetState(state);
            final int index = entry.index;
            // Copied into a final local so the queued runnable can read it.
            final boolean fUpdateRow = updateRow;
            if (clearClosed && entry.isClosed())
            {
                SwingUtilities.invokeLater(
                        new Runnable()
                        {
                         public void run()
                         {
                            removeEntry(entry);                                
                         }                    
                     });
            }
            else
            {
                SwingUtilities.invokeLater(
                        new Runnable()
                        {
                         public void run()
                         {
                             if (fUpdateRow)
                             {
                                 fireTableRowsUpdated(index, index);
                             }
                             else
                             {
                                 fireTableCellUpdated(index, COLUMN_STATUS); 
                             }
                         }                    
                     });
            }
        }

        /**
         * Records the error on the entry, creating the entry if needed, and refreshes only the
         * status cell; the stored state and the closed flag are not changed.
         */
        public synchronized void assetError(AssetContext context, AssetRuntime source, Asset<?> asset,
                AssetState state, LisaException error)
        {
            Entry entry = getEntry(source, asset, state.getId());
            entry.setError(error);
            final int index = entry.index;
            SwingUtilities.invokeLater(
                       new Runnable()
                       {
                        public void run()
                        {
                            fireTableCellUpdated(index, COLUMN_STATUS);                                
                        }                    
            });
        }

        /**
         * Hands this model to listAssets for the assets already present and then registers it for
         * later changes. Because the method is synchronized, callbacks from other threads wait
         * until both steps finish.
         */
        public synchronized void init()
        {
            state.listAssets(context, this);
            state.addListener(context, this);
        }

        /**
         * Only unregisters the listener; existing rows stay in the table.
         */
        public synchronized void destroy()
        {
            state.removeListener(context, this);
        }

        /**
         * A mutable holder for an entry's last state and error; each entry owns one instance,
         * which getValueAt returns every time.
         */
        public static class StateAndError implements Comparable<StateAndError>
        {
            private AssetState state;
            private LisaException error;

            public AssetState getState()
            {
                return state;
            }

            public void setState(AssetState state)
            {
                this.state = state;
            }

            public LisaException getError()
            {
                return error;
            }

            public void setError(LisaException error)
            {
                this.error = error;
            }

            public int compareTo(StateAndError o)
            {
                // Entries with an error sort first; then a null state sorts before a non-null one;
                // then statuses compare in enum order. For example, an entry with an error against
                // one without gives -1.
                int ret = (error != null) ? (o.error == null ? -1 : 0) : (o.error != null ? 1 : 0);
                return ret != 0 ? ret : (state == null) ? (o.state != null ? -1 : 0) : (o.state == null ? 1 : 
                    (state.getStatus().compareTo(o.state.getStatus())));
            }

            public String toString()
            {
                return state == null ? "Unknown" : state.getStatus().toString();
            }

            /**
             * Compares only whether an error is present, not which error, together with state
             * equality; hashCode follows the same rule by adding one bit for error presence.
             */
            public boolean equals(Object o)
            {
                if (this == o)
                {
                    return true;
                }
                if (o == null || getClass() != o.getClass())
                {
                    return false;
                }

                StateAndError that = (StateAndError) o;

                if ((error != null) ^ (that.error != null))
                {
                    return false;
                }
                if (state != null ? !state.equals(that.state) : that.state != null)
                {
                    return false;
                }

                return true;
            }

            public int hashCode()
            {
                int result = state != null ? state.hashCode() : 0;
                result = 31 * result + (error != null ? 1 : 0);
                return result;
            }
        }

        /**
         * Identifies an entry within one runtime by asset equality and id; equals and hashCode
         * dereference asset, so it must not be null.
         */
        private static class Key
        {
            private final Asset<?> asset;
            private final int id;

            private Key(Asset<?> asset, int id)
            {
                this.asset = asset;
                this.id = id;
            }

            public boolean equals(Object o)
            {
                if (this == o)
                {
                    return true;
                }
                if (o == null || getClass() != o.getClass())
                {
                    return false;
                }

                Key key = (Key) o;

                if (id != key.id)
                {
                    return false;
                }
                if (!asset.equals(key.asset))
                {
                    return false;
                }

                return true;
            }

            public int hashCode()
            {
                int result = asset.hashCode();
                result = 31 * result + id;
                return result;
            }
        }

        /**
         * One table row. The name and class name are computed once, with the context in effect
         * when the entry is created. index is the entry's current position in entryList and is
         * maintained only by the model.
         */
        private static class Entry
        {
            private final AssetRuntime source;
            private final Asset<?> asset;
            private final int id;
            private final StateAndError stateAndError;
            /**
             * False at creation; changed only by the model's status handling and by
             * runtimeStopped.
             */
            private boolean closed;
            private int index;
            private final String name;
            private final String assetClassName;

            private Entry(AssetContext context, AssetRuntime source, Asset<?> asset, int id)
            {
                stateAndError = new StateAndError();
                this.source = source;
                this.asset = asset;
                this.id = id;
                name = AssetUtils.getAssetName(context, getAsset()); 
                assetClassName = AssetUtils.getAssetClassName(context, getAsset()); 
            }

            public Asset<?> getAsset()
            {
                return asset;
            }

            private int getId()
            {
                return id;
            }

            public String getName()
            {
                return name;
            }

            public String getAssetClassName()
            {
                return assetClassName;
            }

            public AssetRuntime getSource()
            {
                return source;
            }

            /**
             * Requires a state to have been stored through setAssetState first.
             */
            public AssetStatus getStatus()
            {
                return stateAndError.getState().getStatus();
            }

            public void setAssetState(AssetState assetState)
            {
                stateAndError.setState(assetState);
            }

            public void setError(LisaException error)
            {
                stateAndError.setError(error);
            }

            public StateAndError getStateAndError()
            {
                return stateAndError;
            }

            void setOpen()
            {
                closed = false;
            }

            void setClosed()
            {
                closed = true;
            }

            public boolean isClosed()
            {
                return closed;
            }

            public String toString()
            {
                // Returns the asset name, which is how an Entry appears when it is turned into
                // text.
                return name;
            }
        }
    }
}
