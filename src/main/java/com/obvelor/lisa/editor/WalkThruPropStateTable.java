/*
 * Shows a test's state properties as a sortable key/value table. In read-only mode it adds a
 * column with each key's value from a second map and highlights rows against that map. In edit
 * mode, edits write back into the TestExec state and the panel refreshes. Each refresh builds a
 * new model and reinstalls the renderers. The renderers read the stored maps from the table at
 * paint time.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.StripedTableCellRenderer;
import com.obvelor.util.swing.controls.ITKOJTable;
import com.smardec.asc.table.SortedTableModel;

import java.awt.Color;
import java.awt.Component;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * A table which shows the properties in state
 */
public class WalkThruPropStateTable extends ITKOJTable {

	/**
	 * Edit mode has no previous-value column; NOEDIT_COLS adds it as column 2.
	 */
	public static final String[] EDIT_COLS = new String[] { ModuleLegacy.resources.get("common.propKey.col"), ModuleLegacy.resources.get("common.propVal.col") };
	public static final String[] NOEDIT_COLS = new String[] { ModuleLegacy.resources.get("common.propKey.col"), ModuleLegacy.resources.get("common.propVal.col"), ModuleCore.resources.get("autogen.editor.WalkThruPropStateTable.str.0") };

	public static final int KEY_COL = 0;
	public static final int VALUE_COL = 1;
	public static final int PREVIOUS_VALUE_COL = 2;
	public static int TOO_LARGE_FOR_TABLE = 1024;

	private WalkThruPanel parent;
	private Map ourData;
	private Map compareData;

	/**
	 * Routes edits into the test state instead of its own cells.
	 */
	class UpdatingHashTableModel extends DefaultTableModel {
		private JTable table;
		private WalkThruPanel walkThroughPanel;
		private boolean allowEdits;

		public UpdatingHashTableModel(JTable jtable, WalkThruPanel wp, boolean editable) {
			super(new Object[][] {}, editable ? EDIT_COLS : NOEDIT_COLS);
			allowEdits = editable;
			walkThroughPanel = wp;
			table = jtable;
		}

		public boolean isAllowEdits() {
			return allowEdits;
		}

		/**
		 * In read-only mode no cell is editable; in edit mode both key and value are.
		 */
		public boolean isCellEditable(int row, int column) {
			return allowEdits && (column != PREVIOUS_VALUE_COL);
		}

		/**
		 * super.setValueAt is never called, so the typed text reaches the table only through the
		 * state and the panel refresh.
		 */
		public void setValueAt(Object value, int row, int column) {
			final String s = value.toString();
			WalkThruInfo wi = walkThroughPanel.getWalkThruInfo();
			TestExec ts = wi.getTs();
			String skey;

			if (column == KEY_COL) {
				skey = s;
				// we changed the key
				String ov = (String) getValueAt(row, VALUE_COL);
				// A key edit stores the row's current value under the typed key.
				ts.setStateValue(s, ov);

			} else if (column == VALUE_COL) {
				// we changed the value
				String key = (String) getValueAt(row, KEY_COL);
				// now set the new value
				ts.setStateValue(key, s);
				skey = key;
			} else {
				return;
			}

			// Runs after the state write so the refresh sees the new value.
			walkThroughPanel.refreshInitStateChange();

			// select the key
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// Deferred to a later event-thread turn, after the edit and the refresh have
					// returned.
					selectKey(skey);
				}
			});
		}

		private void selectKey(String key) {
			for (int i = 0; i < getRowCount(); i++) {
				String test = (String) getValueAt(i, KEY_COL);
				// Every matching row is selected in turn; each setSelectionInterval replaces the
				// last, so with duplicates the final match stays selected.
				if (key.equals(test))
					table.getSelectionModel().setSelectionInterval(i, i);
			}
		}

	}

	/**
	 * A renderer which highlights new and changed properties and keeps the
	 * values from being rendered as HTML.
	 */
	public static class ChangeSeekingCellRenderer extends ITKOJTable.DefaultTableCellRenderer {
		private static Color FOREGROUND = Color.black;
		private static Color CHANGED_COLOR = Color.yellow;
		private static Color NEW_PROP_COLOR = new Color(34, 236, 143);

		private WalkThruPropStateTable table;
		private TableCellRenderer defaultRenderer;

		/**
		 * Set up to render and to colorize.
		 */
		public ChangeSeekingCellRenderer(WalkThruPropStateTable table, TableCellRenderer defaultRenderer) {
			super();
			this.table = table;
			this.defaultRenderer = defaultRenderer;
		}

		public void setText(String text) {
			// Swing renders label text that starts with an HTML tag as HTML; a leading space stops
			// that, so "<b>x" is shown literally.
			if (text.indexOf("<") == 0) {
				super.setText(" " + text);
			} else {
				super.setText(text);
			}
		}

		/**
		 * Colouring depends on the row's key, not the column, so every cell in a row gets the same
		 * highlight.
		 */
		public Component getTableCellRendererComponent(JTable tbl, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			Map ourData = table.getOurData();
			Map compareData = table.getCompareData();

			TableCellRenderer renderer;
			if (defaultRenderer != null) {
				renderer = defaultRenderer;
			} else {
				renderer = table.getDefaultRenderer(table.getColumnClass(column));
			}

			// Marks the column's default renderer to skip HTML; the delegate used below may be a
			// different renderer.
			TableCellRenderer tc = table.getDefaultRenderer(table.getColumnClass(column));
			if (tc instanceof JLabel) {
				((JLabel) tc).putClientProperty("html.disable", Boolean.TRUE);
			}

			Component comp = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			// Without both maps no comparison is possible, so cells keep the delegate's look.
			if (ourData == null || compareData == null)
				return comp;

			String ourKey = StrUtil.safeString(table.getValueAt(row, KEY_COL));
			String ourValue = StrUtil.safeString(ourData.get(ourKey));
			String compareValue = StrUtil.safeString(compareData.get(ourKey));

			// Example: ourData {a=1, b=2, c=5} against compareData {a=1, b=3}: row a plain, b
			// yellow, c green because the key is new.
			if (!compareData.containsKey(ourKey)) {
				comp.setBackground(NEW_PROP_COLOR);
				comp.setForeground(FOREGROUND);
			} else if (ourValue.equals(compareValue)) {
				// default
				return renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			} else {
				comp.setBackground(CHANGED_COLOR);
				comp.setForeground(FOREGROUND);
			}

			return comp;
		}

		/**
		 * Install the ChangeSeekingCellRenderer into all of the columns. We
		 * must be sure to keep the default renderers.
		 */
		public static void installInTable(WalkThruPropStateTable table) {
			// Call this after every other renderer install: a column's existing renderer becomes
			// the wrapper's delegate, so it is kept.
			int columns = table.getColumnCount();
			ChangeSeekingCellRenderer sharedInstance = null;

			for (int i = 0; i < columns; i++) {
				TableColumn tc = table.getColumnModel().getColumn(i);
				TableCellRenderer targetRenderer = tc.getCellRenderer();
				if (targetRenderer != null) {
					tc.setCellRenderer(new ChangeSeekingCellRenderer(table, targetRenderer));
				} else {
					// Columns without their own renderer share one wrapper, which falls back to
					// the table default for each column's class.
					if (sharedInstance == null)
						sharedInstance = new ChangeSeekingCellRenderer(table, null);
					tc.setCellRenderer(sharedInstance);
				}
			}
		}
	}

	/**
	 * Starts empty and read-only until the first refresh.
	 */
	public WalkThruPropStateTable(WalkThruPanel panel) {
		super();
		parent = panel;
		UpdatingHashTableModel dtm = new UpdatingHashTableModel(this, parent, false);
		this.setModel(new SortedTableModel(dtm));
	}

	/**
	 * The maps are stored even when the rebuild is skipped, so the renderers always compare
	 * against the latest data.
	 */
	public void refresh(Map ourData, Map compareData, boolean allowEdits) {
		this.ourData = ourData;
		this.compareData = compareData;

		// Replacing the model mid-edit would discard the cell being edited, so rows stay as they
		// are until the next refresh.
		if (isEditing())
			return;

		UpdatingHashTableModel dtm = new UpdatingHashTableModel(this, parent, allowEdits);

		dtm.setRowCount(0);
		// With no data, the fresh model is never installed and the table keeps its previous rows.
		if (ourData == null)
			return;

		// Internal properties are hidden unless the preference panel allows them.
		boolean hideSome = !parent.getPrefsPanel().isShowInternalPropsOn();
		for (Iterator iter = ourData.entrySet().iterator(); iter.hasNext();) {
			Map.Entry e = (Map.Entry) iter.next();
			// The row length matches the column count for the mode: 2 when editable, 3 otherwise.
			Object[] row = new Object[allowEdits ? 2 : 3];
			row[0] = e.getKey();

			if (hideSome && shouldHide((String) row[0]))
				continue;

			row[1] = StrUtil.safeString(e.getValue());

			if (!allowEdits) {
				// With no compare map, the previous-value column shows empty text.
				row[2] = compareData == null ? "" : StrUtil.safeString(compareData.get(row[0]));
			}
			dtm.addRow(row);
		}

		SortedTableModel sortedTableModel = new SortedTableModel(dtm);
		setModel(sortedTableModel);
		// setModel can rebuild the columns and drop their renderers, so both renderers are
		// reinstalled after each model swap, striped first.
		StripedTableCellRenderer.installInTable(this);
		ChangeSeekingCellRenderer.installInTable(this);
	}

	/**
	 * Keys are hidden if they start with "lisa" or with the resource text, or if they are exactly
	 * "LASTRESPONSE".
	 */
	private boolean shouldHide(String key) {
		return key.startsWith("lisa") || key.startsWith(ModuleCore.resources.get("splash.title")) || key.equals("LASTRESPONSE");
	}

	/**
	 * @return the map of our data
	 */
	public Map getOurData() {
		return ourData;
	}

	/**
	 * @return the compare data
	 */
	public Map getCompareData() {
		return compareData;
	}

	/**
	 * @return the parentPanel
	 */
	public WalkThruPanel getParentPanel() {
		return parent;
	}

	/**
	 * @param parentPanel
	 *            the parentPanel to set
	 */
	public void setParentPanel(WalkThruPanel parentPanel) {
		this.parent = parentPanel;
	}

}
