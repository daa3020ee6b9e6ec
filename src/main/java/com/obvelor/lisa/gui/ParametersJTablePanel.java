/*
 * Shows a ParameterList as an editable Swing table and offers static helpers that edit a list in a
 * dialog or edit a properties file. doEditPropsFileDialog loads the file into a ParameterList,
 * hands it to doEditDialog, and writes it back through a DialogCallback when OK is pressed. Each
 * constructor stores its options and then calls setup(), which builds the ParametersTableModel,
 * wraps it in a sorted model and a BrandedTable, and installs editors for the value and encrypted
 * columns. Row add, delete and move requests from the branded table arrive through the
 * BrandedTableHandler methods and are forwarded to the model together with the panel's own JTable.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.BrandedTable;
import com.obvelor.lisa.dynexec.BrandedTableHandler;
import com.obvelor.util.ObjectHolder;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.ParametersTableModel;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.smardec.asc.table.SortedTableModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Panel housing a parameters table model.
 */
public class ParametersJTablePanel extends JPanel implements BrandedTableHandler {
    @NonNls
	public static final String copyrightNotice = "Copyright 2013 Example Vendor. All rights reserved";

    private static final Log log = LogFactory.getLog(ParametersJTablePanel.class);
	/**
	 * Charset and the Unicode flag are handed to ParametersTableModel in setup(); only the
	 * seven-argument constructor sets them, otherwise charset stays null and usesUnicode stays
	 * false.
	 */
	private String charset;
	private boolean usesUnicode = false;

	public String getCharset() {
		return charset;
	}
	/**
	 * Pushes the charset into the existing model and refreshes it; pm is created in setup(), which
	 * every constructor runs, so this works on any constructed panel.
	 */
	public void setCharset(String charset) {
		this.charset = charset;
		pm.setCharset(charset);
		pm.refresh();
	}
	
	
	
    /**
     * Returns true only when the user pressed OK and the file was written. It returns false on an
     * open or load error, when the user declines to create a missing file, or on cancel.
     * allowDupes goes to the ParameterList and allowNulls to the editing panel.
     */
    public static boolean doEditPropsFileDialog(boolean readOnly, boolean allowCreate, final Component owner,
                                                final String title, final String fname, boolean allowDupes,
                                                boolean allowNulls) {
        StreamHelp.Info si = null;
        final ParameterList pl = new ParameterList(allowDupes);
        try {
            // If opening fails and allowCreate is set, si stays null once the user agrees, so
            // editing starts from an empty list and saving creates the file.
            si = StreamHelp.fileOpenerWithInfo(fname);
        } catch (Exception e) {
            if (!allowCreate) {
                LisaGuiPanel.errorMsg(
						owner,
						title,
						ModuleCore.resources.get(
								"autogen.gui.ParametersJTablePanel.str.1",
								new String[] { e.getMessage() }),
						e
				);
                return false;
            } else {
                boolean create = LisaGuiPanel.askYesNo(owner, title,
                        ModuleCore.resources.get("autogen.gui.ParametersJTablePanel.str.0", new String[0]));
                if (!create) {
                    return false;
                }
            }
        }
        try {
            Properties props = new Properties();
            if (si != null) {
                // try-with-resources closes the stream even when Properties.load throws; that
                // failure is then reported by the catch below.
                try (InputStream in = si.getStream()) {
                    props.load(in);
                }
                pl.addAll(props);
            }
        } catch (Exception e) {
            LisaGuiPanel
                    .errorMsg(
                            owner,
                            title,
							ModuleCore.resources.get(
									"autogen.gui.ParametersJTablePanel.str.1",
									new String[] { e.getMessage() }),
                            e
            );
            return false;
        }

        // Only a file source is written back to, so any other kind of stream is forced
        // read-only. A newly created file (si == null) stays editable.
        if (!readOnly && si != null && si.getType() != StreamHelp.TYPE_FILE) {
            // if we couldn't save the data
            // anyway, don't allow it
            readOnly = true;
        }

        final boolean ro = readOnly;
        // The callback runs when OK is pressed and overwrites fname from pl; returning false on a
        // write error keeps the dialog open. A read-only dialog hides OK, so the file is never
        // written then.
        boolean result = ParametersJTablePanel.doEditDialog(owner, title, pl, ro, allowNulls, new DialogCallback() {
            @Override
			public boolean canDismiss() {
				// Passing false to FileOutputStream truncates the file rather than appending to
				// it.
				try (PrintWriter pw = new PrintWriter(new FileOutputStream(fname, false))) {
					pl.writePropertyFile(pw);
                } catch (Exception e) {
                    LisaGuiPanel.errorMsg(
							owner,
							title,
							ModuleCore.resources.get(
									"autogen.editor.PropertiesEditor.str.0",
									new String[] { e.getMessage() }),
							e
                    );
                    return false;
                }
                return true;
            }
        });
        return result;
    }

    /**
     * Veto hook for the OK button of doEditDialog: returning false keeps the dialog open and
     * leaves the result false.
     */
    public interface DialogCallback {
        public boolean canDismiss();
    }

    /**
     * Shows pl in a 640x480 dialog and returns true only if OK was pressed and callback, when not
     * null, allowed dismissal. Cancel or any other way of closing leaves the initial FALSE. A
     * read-only dialog hides OK and relabels Cancel, so it returns false.
     */
    public static boolean doEditDialog(Component owner, String title, ParameterList pl, boolean readOnly,
                                       boolean allowNulls, final DialogCallback callback) {
        JDialog dlg = ITKODialog.makeDialog(
				owner);
        final ParametersJTablePanel table = new ParametersJTablePanel(pl, allowNulls);
        // The holder lets the OK listener report back to this method; it starts as FALSE so every
        // other way of closing yields false.
        final ObjectHolder<Boolean> oh = new ObjectHolder<>();

        dlg.setTitle(title);
        // Popup add, delete and move actions are switched on here; setup() leaves them disabled
        // for panels built directly.
        table.setPopupCommandsEnabled(true);
        table.getTableModel().setEditable(!readOnly);
        oh.setO(Boolean.FALSE);

        OkCancelPanel okc = new OkCancelPanel();
        if (readOnly) {
            okc.getOk().setVisible(false);
			okc.getCancel().setText(ModuleCore.resources.get(
					"autogen.util.swing.controls.BrowseForStreamButton.str.9", new String[0]));
        } else {
			okc.getOk().setText(ModuleCore.resources.get(
					"autogen.util.swing.controls.BrowseForStreamButton.str.2", new String[0]));

            okc.getOk().addActionListener(new ActionListener() {
                @Override
			    public void actionPerformed(ActionEvent event) {
                    if (callback == null || callback.canDismiss()) {
                        dlg.dispose();
                        oh.setO(Boolean.TRUE);
                    }
                }
            });
        }

        JPanel p = new JPanel(new BorderLayout());
        p.add(table, BorderLayout.CENTER);
        p.add(okc, BorderLayout.SOUTH);
        ITKODialog.assignEnterEscButtons(p, okc.getOk(), okc.getCancel());

        dlg.setContentPane(p);
        okc.getCancel().addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent event) {
                dlg.dispose();
            }
        });

        dlg.setSize(640, 480);
        SwingMisc.showDialogBox(dlg, true);

        // Read after showDialogBox returns; by then an accepted OK has set it to TRUE.
        return oh.getO();
    }

    /**
     * Whether a <<null>> choice is offered when editing values.
     */
    private boolean allowNullValues = true;
    /**
     * Name column is shown, specified by showNameColumn
     */
    private boolean showNameColumn = false;
    /**
     * Value column is shown, specified by showValueColumn
     */
    private boolean showValueColumn = true;

    /**
     * When set, setup() adds a checkbox column with a lock-icon header; only the five- and
     * seven-argument constructors set it.
     */
    private boolean showEncryptedColumn = false;

    /**
     * Setup the panel with an empty parameter list.
     */
    public ParametersJTablePanel(boolean allowNullValues) {
        this.allowNullValues = allowNullValues;
        this.params = new ParameterList();
        setup();
    }

    /**
     * Setup the panel for the given parameter list.
     */
    public ParametersJTablePanel(ParameterList params, boolean allowNullValues) {
        this.allowNullValues = allowNullValues;
        this.params = params;
        setup();
    }

    /**
     * Setup the panel for the given parameter list.
     */
    public ParametersJTablePanel(ParameterList params, boolean allowNullValues, boolean readOnly) {
        this.allowNullValues = allowNullValues;
        this.params = params;
        // readOnly is set before setup() so that the registerActions override in
        // createBrandedTable sees it and turns off editing, adding and deleting.
        this.readOnly = readOnly;
        setup();
    }

    /**
     * Setup the panel for the given parameter list, with the specified columns
     * shown.
     */
    public ParametersJTablePanel(ParameterList params, boolean allowNullValues, boolean showNameColumn,
            boolean showValueColumn) {
        this.allowNullValues = allowNullValues;
        this.showNameColumn = showNameColumn;
        this.showValueColumn = showValueColumn;
        this.params = params;
        setup();
    }
    
    /**
     * Setup the panel for the given parameter list, with the specified columns
     * shown.
     */
    public ParametersJTablePanel(ParameterList params, boolean allowNullValues, boolean showNameColumn,
            boolean showValueColumn, boolean showEncryptedColumn) {
        this.allowNullValues = allowNullValues;
        this.showNameColumn = showNameColumn;
        this.showValueColumn = showValueColumn;
        this.showEncryptedColumn = showEncryptedColumn;
        this.params = params;
        setup();
    }
    
    public ParametersJTablePanel(ParameterList params, boolean allowNullValues, boolean showNameColumn,
			boolean showValueColumn, boolean showEncryptedColumn, boolean usesUnicode, String charset) {
		this.allowNullValues = allowNullValues;
        this.showNameColumn = showNameColumn;
        this.showValueColumn = showValueColumn;
        this.showEncryptedColumn = showEncryptedColumn;
        this.params = params;
        this.charset = charset;
        this.usesUnicode = usesUnicode;
        setup();
	}



	// -------------------------------------------------------------------------
    // -------------------- ENABLING / DISABLING STUFF ---------------
    // -------------------------------------------------------------------------
    /**
     * Enable/Disable the panel.
     */
    @Override
	public void setEnabled(boolean enabled) {
        // The inner JTable and the button panel are disabled along with the panel itself, because
        // disabling a Swing container does not disable its children.
        table.getTable().setEnabled(enabled);
        table.getButtonPanel().setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * Enable/Disable the panel add/remove rows buttons.
     */
    public void setCanAddRemove(boolean enabled) {
        table.getButtonPanel().setEnabled(enabled);
        // Unlike setEnabled, this also hides the add and remove buttons.
        table.getButtonPanel().setButtonsVisible(enabled);
    }

    // -------------------------------------------------------------------------
    // -------------------- PARAMETER LIST STUFF ---------------
    // -------------------------------------------------------------------------
    /**
     * Set the parameter list to work against.
     */
    public void setParameters(ParameterList params) {
        // Both the field and the model are updated; setCurrentParameter searches the field, so the
        // two must stay in step.
        this.params = params;
        pm.setParameters(params);
    }

    /**
     * Enable/Disable context menu items.
     */
    public void setPopupCommandsEnabled(boolean enabled) {
        table.getAddAction().setEnabled(enabled);
        table.getDelAction().setEnabled(enabled);
        table.getUpAction().setEnabled(enabled);
        table.getDownAction().setEnabled(enabled);
    }

    // -------------------------------------------------------------------------
    // -------------------- GUI STUFF ---------------
    // -------------------------------------------------------------------------
    /**
     * GUI items referenced by this class
     */
    private boolean readOnly = false;
    /**
     * table, jt and params are assigned in the constructors and setup(); jt is the ITKOJTable
     * installed into table.
     */
    private BrandedTable table;
    private ITKOJTable jt;
    private ParameterList params;

    /**
     * Create the UI and setup everything.
     */
    private void setup() {
        // The model is built first because the column ids used below come from it.
        pm = new ParametersTableModel(params, showNameColumn, showValueColumn, showEncryptedColumn, usesUnicode, charset);
        table = createBrandedTable(new SortedTableModel(pm));
        table.setTable(new ITKOJTable(table.getModel()));

        // Popup commands start disabled; callers such as doEditDialog enable them.
        setPopupCommandsEnabled(false);

        jt = table.getTable();

        // The value column gets an editable combo so a user can either type a value or pick the
        // <<null>> entry.
        if (allowNullValues && showValueColumn) {
            JComboBox cb = new JComboBox();
            cb.addItem("<<null>>");
            cb.setEditable(true);

            TableColumn c = jt.getColumnModel().getColumn(pm.getValueColId());
            c.setCellEditor(new DefaultCellEditor(cb));

            //need to make the row in the table slightly bigger to allow the editable combo to show.
            int rh = jt.getRowMargin();
            // Row height becomes the row margin plus the combo's preferred height, e.g. a margin
            // of 1 and a combo of 24 gives 25-pixel rows.
            rh += (int) cb.getPreferredSize().getHeight();
            jt.setRowHeight(rh);
        }
        
        // The encrypted column is edited with a checkbox and drawn by CheckBoxRenderer; its header
        // is a sorted-table header renderer whose inner renderer is wrapped to show a lock icon.
        if (showEncryptedColumn) {
            JCheckBox cb = new JCheckBox();
            cb.setEnabled(true);
            TableColumn c = jt.getColumnModel().getColumn(pm.getEncryptedColId());
            c.setCellEditor(new DefaultCellEditor(cb));
            c.setCellRenderer(new CheckBoxRenderer());
            ITKOSortedTableHeaderRenderer headerRenderer = new ITKOSortedTableHeaderRenderer(jt);
            headerRenderer.setDelegateRenderer(new EncryptedHeaderRenderer(headerRenderer.getDelegateRenderer()));
            c.setHeaderRenderer(headerRenderer);
            c.setMinWidth(20);
            // Fallback maximum width, kept if measuring the header throws.
            int width = 75;
            try {
                TableCellRenderer renderer = c.getHeaderRenderer();
                if (renderer == null) {
                    renderer = jt.getTableHeader().getDefaultRenderer();
                    if (renderer == null) {
                        renderer = jt.getDefaultRenderer(String.class);
                    }
                }
                // Max width is the header's preferred width plus 16, but at least 36: a 50-pixel
                // header gives 66, a 12-pixel header gives 36. Row -1 asks the renderer for a
                // header cell.
                width = StrictMath.max(36, renderer.getTableCellRendererComponent(jt, c.getHeaderValue(), false, false, -1, jt.convertColumnIndexToView(c.getModelIndex())).getPreferredSize().width + 16);
            } catch (Exception e) {
                log.error("Unable to determine best size for encrypted column", e);
            }
            c.setMaxWidth(width);
            // Preferred and minimum width of 20 keep the column narrow by default, while the max
            // set above allows widening up to the header's width.
            c.setPreferredWidth(20);
        }
        
        // Selection is by whole rows; the model's delete and move calls act on the selected rows.
        jt.setColumnSelectionAllowed(false);
        table.render(true);

        this.setLayout(new BorderLayout());
        this.add(table, BorderLayout.CENTER);
    }

    /**
     * Listen to the underlying model.
     */
    public void addTableModelListener(TableModelListener listener) {
        // Listeners are added to the inner ParametersTableModel, not the sorted wrapper, so events
        // carry pm's own row indexes.
        pm.addTableModelListener(listener);
    }

    /**
     * Return the branded table.
     */
    public BrandedTable getBrandedTable() {
        return table;
    }

    /**
     * Return the underlying JTable.
     */
    public JTable getTable() {
        return jt;
    }

    /**
     * Return the underlying ParametersTableModel.
     */
    public ParametersTableModel getTableModel() {
        return pm;
    }

    /**
     * Created in setup(); every method that touches the model assumes setup() has run.
     */
    private ParametersTableModel pm;

    /**
     * Public variant of the handler's addRow that supplies a ready-made Parameter instead of null.
     */
    public void addRow(Parameter param) {
        pm.addRow(jt, param);
    }

    /**
     * Add another Parameter row. (BrandedTableHandler)
     */
    @Override
	public void addRow(JTable currentOfTable) {
        // The table argument from BrandedTable is ignored; the panel's own jt is always used, here
        // and in the delete and move handlers.
        pm.addRow(jt, null);
    }

    /**
     * Delete the selected row(s). (BrandedTableHandler)
     */
    @Override
	public void delRow(JTable currentOfTable) {
        pm.delRow(jt);
    }

    /**
     * Move the selected row(s) up. (BrandedTableHandler)
     */
    @Override
	public void moveRowUp(JTable currentOfTable) {
        pm.moveRowUp(jt);
    }

    /**
     * Move the selected row(s) down. (BrandedTableHandler)
     */
    @Override
	public void moveRowDown(JTable currentOfTable) {
        pm.moveRowDown(jt);
    }

    /**
     * Unused. (BrandedTableHandler)
     */
    @Override
    public void dblClick(JTable onTable, int row, int col) {
        // nothing
    }

    /**
     * Return the selected parameter.
     */
    public Parameter getCurrentParameter() {
        return getTableModel().getCurrentTerm(jt);
    }

    /**
     * Sets the current parameter.
     */
    public void setCurrentParameter(Parameter p) {
        // Finds p's key position in params and selects that row index in jt. If the key appears
        // more than once the last match wins; a missing key leaves the selection unchanged.
        int index = -1;
        String[] keys = params.getKeyArray();
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            // p and every key in params must be non-null, since equals is called on each key with
            // p's key.
            if (key.equals(p.getKey())) {
                index = i;
            }
        }

        if (index == -1) {
            return;
        }

        jt.getSelectionModel().setSelectionInterval(index, index);
    }

    // -------------------------------------------------------------------------
    // -------------------- TEST STUFF ---------------
    // -------------------------------------------------------------------------
    /**
     * Test stub
     */
    @NonNls
	public static void main(String[] args) {
        final JFrame f = new JFrame("ParametersTableModel tester");
        f.setSize(300, 200);
        // Builds a two-entry list from an ampersand-separated key=value string for the tester.
        final ParameterList params = new ParameterList("thiskey=thisdata&thatkey=thatdata");
        f.getContentPane().add(new ParametersJTablePanel(params, true), BorderLayout.CENTER);
        final JButton toStringButton = new JButton("toString");
        toStringButton.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
                // Shows params.toString() so the list's state can be checked after editing in the
                // table.
                JOptionPane.showMessageDialog(f, params.toString());
            }
        });
        f.getContentPane().add(toStringButton, BorderLayout.SOUTH);

        f.setVisible(true);

    }

    /**
     * Overridable factory; the anonymous subclass turns off editing, adding and deleting when
     * readOnly is set.
     */
    protected BrandedTable createBrandedTable(TableModel tableModel) {
        return new BrandedTable(this, tableModel, false, null) {

            @Override
            protected void registerActions(boolean doDefault) {
                // The flags are set before super.registerActions so the actions registered there
                // see them.
                if (ParametersJTablePanel.this.readOnly) {
                    super.setEditable(false);
                    super.setAllowAdd(false);
                    super.setAllowDelete(false);
                }
                super.registerActions(doDefault);
            }
        };
    }

	/**
	 * Delegates drawing and then, for a JLabel result, replaces the text with the lock icon and
	 * moves the text into the tooltip, so the header stays narrow.
	 */
	public static class EncryptedHeaderRenderer extends DefaultTableCellRenderer {

		private TableCellRenderer delegate;

		public EncryptedHeaderRenderer(TableCellRenderer delegate) {
			this.delegate = delegate;
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			Component comp = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			// Components other than JLabel are returned as the delegate produced them.
			if (comp instanceof JLabel) {
				((JLabel) comp).setIcon(ITKOJTable.LOCK_ICON);
				((JLabel) comp).setToolTipText(((JLabel) comp).getText());
				((JLabel) comp).setText("");
			}
			return comp;

		}
	}

}
