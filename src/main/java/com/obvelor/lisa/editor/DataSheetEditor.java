/*
 * Edits a data sheet that a DataSheetController holds as an XMLTableModel. When the model has no
 * columns, the editor shows a form to create an empty grid or import one. Otherwise it shows an
 * editable table with a button that opens a converter dialog. Ctrl+V on the table parses clipboard
 * text into cells from the selected cell, rebuilds the model and swaps in a fresh table panel.
 * Saving rewrites the row data in the visible column order, then stores the serialized model in
 * the "ds.table" parameter. display() builds the UI on its first call, and pnlData holds whichever
 * centre panel is current.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.gui.ListTable;
import com.obvelor.lisa.gui.Zoomable;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLTableModel;
import com.obvelor.util.swing.Borders;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DataSheet Editor
 */
public class DataSheetEditor extends BaseDataSetEditor implements Zoomable, ActionListener {
	// ------------------------------ FIELDS ------------------------------

	@NonNls
	public static final String CLASS = "com.obvelor.lisa.editor.DataSheetEditor";
	/**
	 * Logger shared by every instance, named after CLASS.
	 */
	protected static Log cat = LogFactory.getLog(CLASS);

	/**
	 * Set in setup(); isEditorValid and save dereference it, so they rely on display() having run
	 * first.
	 */
	private transient DataSheetController ctr;
	/**
	 * Table wrapper from the latest getDataSheetTablePanel call; reorderColumns reads its column
	 * model.
	 */
	private ListTable lt;
	/**
	 * Inner JTable of the latest table panel; the paste handler reads its selection, column names
	 * and cell values.
	 */
	private JTable t;
	/**
	 * Current centre panel; null means setup() has not run yet, which display() checks.
	 */
	private JPanel pnlData;
	/**
	 * Written by the paste dialog's OK and Cancel buttons and read once the modal dialog has
	 * closed.
	 */
	private String pasteDelimiter = null;
	/**
	 * Model most recently built by create, import or paste, before it is handed to the controller.
	 */
	private XMLTableModel xmlTM;

	// -------------------------- OTHER METHODS --------------------------

	private void setup() {
		// The cast assumes the controller is a DataSheetController and throws ClassCastException
		// otherwise.
		ctr = (DataSheetController) getController();
		XMLTableModel xt = ctr.getTable();
		Collection c = xt.getColumnNames();
		// An empty column list means no sheet exists yet, so the creation form is shown instead of
		// a table.
		if (c.size() == 0) {
			pnlData = getCreateNewDataSheetPanel();
		} else {
			pnlData = getDataSheetTablePanel(xt);
		}
		// Later swaps of pnlData reuse this layout's CENTER slot, with the base info editor
		// staying in NORTH.
		setLayout(new BorderLayout());
		add(getBaseInfoEditor(ctr), BorderLayout.NORTH);
		add(pnlData, BorderLayout.CENTER);
	}

	/**
	 * Returns datasheet panel.
	 */
	private JPanel getDataSheetTablePanel(XMLTableModel xt) {
		JPanel pnlDS = new JPanel(new BorderLayout());
		lt = new ListTable(xt.getColumnNames(), xt.getRowData());
		lt.getAddColButton().setVisible(true);
		lt.getDelColButton().setVisible(true);
		lt.allowColumnNameChanges();
		lt.allowEncrypt();

		t = lt.getTable();
		// Ctrl+V while the table has focus is sent to this editor's actionPerformed, with the
		// resource string as the action command; actionPerformed compares against the same key, so
		// both must stay in step.
		KeyStroke paste = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK, false);
		t.registerKeyboardAction(this, ModuleCore.resources.get("autogen.util.swing.components.ReadOnlyTextView.str.5"), paste, JComponent.WHEN_FOCUSED);

		// Keeps each column at its own width instead of squeezing all columns into the view width.
		t.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		t.setDragEnabled(false);
		// Built through the model instance because the listener is an inner class of the model's
		// type; it is bound to view t and hears column-model changes such as the header drags
		// enabled below.
		t.getColumnModel().addColumnModelListener(lt.getTableModel().new ColumnMovementListener(t));
		// Header drags change only the view order; reorderColumns maps that order back into the
		// row data on save.
		t.getTableHeader().setReorderingAllowed(true);
		pnlDS.add(lt, BorderLayout.CENTER);
		JPanel pnlBtn = new JPanel();
		JButton btnDatasheetConvertor = createDataSheetConvertorButton();
		pnlBtn.add(btnDatasheetConvertor);
		pnlDS.add(pnlBtn, BorderLayout.SOUTH);
		return pnlDS;
	}

	/**
	 * Create datasheet Convertor Button
	 * 
	 * @return JButton
	 */
	private JButton createDataSheetConvertorButton() {
		JButton btnDatasheetConvertor = new JButton(ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.0"));
		btnDatasheetConvertor.setIcon(ModuleLegacy.resources.getIcon("icon.dataset-out"));
		btnDatasheetConvertor.setToolTipText(ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.1"));
		// Transparent and borderless, so only the icon and text are drawn.
		btnDatasheetConvertor.setOpaque(false);
		btnDatasheetConvertor.setContentAreaFilled(false);
		btnDatasheetConvertor.setBorderPainted(false);
		btnDatasheetConvertor.setFocusPainted(true);

		btnDatasheetConvertor.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					DataSetController ds = (DataSheetController) getController();
					DataSheetConvertor.showDataSheetConvertorDialog(LisaFrame.getMe(), ds);
				} catch (Exception ex) {
					// Any exception from opening the converter is shown in an error dialog with
					// its message.
					LisaGuiPanel.errorMsg(DataSheetEditor.this, ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.2"), ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.8", new String[] { ex.getMessage() }), ex);
				}
			}
		});
		return btnDatasheetConvertor;
	}

	/**
	 * Create a new data sheet by using "number of rows" field, "column names" field, "preview" button and "import" button
	 * 
	 * @return JPanel the panel contains the new component, which is used by creating a datasheet
	 */
	private JPanel getCreateNewDataSheetPanel() {
		// Each ExpressionLayout constraint names its component and places it relative to earlier
		// names: both labels take the wider of the two widths, and each field starts 4 pixels
		// right of its label and stretches to the parent's right edge.
		JPanel pnlDS = new JPanel(new ExpressionLayout());
		pnlDS.add(new JLabel(ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.2"), SwingConstants.RIGHT), "name = 'nrl'; w = max(w, cnl.w); h = max(h, nr.h)");
		final JTextField txtNoOfRows = new JTextField(20);
		pnlDS.add(txtNoOfRows, "name = 'nr'; x = nrl.rx + 4; h = nrl.h; place: rx = parent.rx");
		pnlDS.add(new JLabel(ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.3"), SwingConstants.RIGHT), "name = 'cnl'; y = nrl.by + 4; w = nrl.w; h = max(h, cn.h)");
		final JTextField txtCols = new JTextField(40);
		pnlDS.add(txtCols, "name = 'cn'; x = cnl.rx + 4; y = cnl.y; h = cnl.h; place: rx = parent.rx");
		pnlDS.add(new JLabel(ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.4")), "name = 'inst'; x = cn.x; y = cn.by + 2");
		final JButton testB = new JButton(ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.5"));
		testB.setToolTipText(ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.6"));
		final JButton importB = new JButton(ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.7"));
		importB.setToolTipText(ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.8"));
		// Both buttons share the wider width and are centred as a pair, for example a 400-pixel
		// panel with two 80-pixel buttons gives x = (400 - 80 - 80 - 8) / 2 = 116.
		pnlDS.add(testB, "name = 'tb'; y = inst.by + 8; w = max(w, ib.w); place: x = (parent.w - w - ib.w - 8) / 2");
		pnlDS.add(importB, "name = 'ib'; x = tb.rx + 8; y = tb.y");

		testB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Non-numeric text falls back to -1, so it fails the range check just as 0 or 100
				// would; only 1 to 99 rows pass.
				int noRows = StrUtil.safeIntValue(txtNoOfRows.getText(), -1);
				if (noRows < 1 || noRows > 99) {
					LisaGuiPanel.errorMsg(txtNoOfRows, ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.9"), ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.10"));
					return;
				}
				if (StrUtil.isEmpty(txtCols.getText().trim())) {
					LisaGuiPanel.errorMsg(txtCols, ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.9"), ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.11"));
					return;
				}
				// Fill up columns
				List cols = new ArrayList();
				String[] columnNames = StrUtil.makeArrayFromCommas(txtCols.getText());
				for (int i = 0; i < columnNames.length; i++) {
					cols.add(columnNames[i]);
				}
				// build rows
				List rows = new ArrayList();
				// Each row is a new list of empty strings, one per column, so no two rows share a
				// list; for example 3 rows with "a,b" gives three lists of two empty strings.
				for (int i = 0; i < noRows; i++) {
					ArrayList row = new ArrayList();
					for (int j = 0; j < columnNames.length; j++) {
						row.add("");
					}
					rows.add(row);
				}
				// create TableModel
				xmlTM = new XMLTableModel(cols, rows);

				((DataSheetController) getController()).setTable(xmlTM);
				// The form is replaced in CENTER; display() then repaints without re-running
				// setup(), because pnlData is no longer null.
				remove(pnlData);
				pnlData = null;
				pnlData = getDataSheetTablePanel(xmlTM);
				add(pnlData, BorderLayout.CENTER);
				display();
			}
		});

		importB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					DataSheetController ds = (DataSheetController) getController();
					DataSheetImporter.showDataSheetImportDialog(LisaFrame.getMe(), ds);
				} catch (Exception ex) {
					// A failed import is only printed to standard output, and the model check
					// below still runs.
					System.out.println(ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.12"));
				}
				xmlTM = ((DataSheetController) getController()).getTable();
				// The panel is swapped only if the import left at least one column; otherwise the
				// creation form stays.
				if (xmlTM.getColumnCount() != 0) {
					remove(pnlData);
					pnlData = null;
					pnlData = getDataSheetTablePanel(xmlTM);
					add(pnlData, BorderLayout.CENTER);

					display();
				}
			}
		});

		pnlDS.setBorder(Borders.createGroupBox(ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.13")));
		return pnlDS;
	}

	/** Test the datasheet editor outside of lisa */
	private JPanel setupTest() {
		// Builds a one-row, three-column model with no controller, used only by main.
		XMLTableModel xt = new XMLTableModel();
		List rows = new ArrayList();
		ArrayList r1 = new ArrayList();
		r1.add("row1E1");
		r1.add("row1E2");
		r1.add("row1E3");
		rows.add(r1);
		ArrayList cols = new ArrayList();
		cols.add(ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.17"));
		cols.add(ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.18"));
		cols.add(ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.19"));
		xt.setColumnNames(cols);
		xt.setRowData(rows);
		Collection c = xt.getColumnNames();
		rows = xt.getRowData();
		lt = new ListTable(xt.getColumnNames(), xt.getRowData());
		lt.getAddColButton().setVisible(true);
		lt.getDelColButton().setVisible(true);
		lt.allowColumnNameChanges();
		JTable t = lt.getTable();
		t.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		t.setDragEnabled(false);
		t.getColumnModel().addColumnModelListener(lt.getTableModel().new ColumnMovementListener(t));
		t.getTableHeader().setReorderingAllowed(true);
		final JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(lt, BorderLayout.CENTER);
		JPanel pnlBtn = new JPanel();
		JButton btnData = new JButton(ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.20"));
		btnData.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				StringBuffer sb = new StringBuffer();
				// Joins the first row's values with trailing commas, for example
				// "row1E1,row1E2,row1E3,".
				for (Iterator iterator = ((List) lt.getTableModel().getRowData().get(0)).iterator(); iterator.hasNext();) {
					String hdr = (String) iterator.next();
					sb.append("" + hdr + ",");
				}
				JOptionPane.showMessageDialog(mainPanel, sb);
			}
		});
		pnlBtn.add(btnData);
		JButton btnTMHdrs = new JButton("TM Hdr");
		btnTMHdrs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				StringBuffer sb = new StringBuffer();
				for (Iterator iterator = lt.getTableModel().getColumnHeaders().iterator(); iterator.hasNext();) {
					String hdr = (String) iterator.next();
					sb.append("" + hdr + ",");
				}
				JOptionPane.showMessageDialog(mainPanel, sb);
			}
		});
		pnlBtn.add(btnTMHdrs);
		JButton btnTblHdrs = new JButton("TblColMdl Hdr");
		btnTblHdrs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				StringBuffer sb = new StringBuffer();
				// Lists columns in view order with each one's model index, so a moved column shows
				// a modelIndex that differs from its position.
				for (Enumeration<TableColumn> eTC = lt.getTable().getColumnModel().getColumns(); eTC.hasMoreElements();) {
					TableColumn tc = eTC.nextElement();
					sb.append("" + tc.getHeaderValue() + ":modelIndex=" + tc.getModelIndex() + " , ");
				}
				JOptionPane.showMessageDialog(mainPanel, sb);
			}
		});
		pnlBtn.add(btnTblHdrs);

		mainPanel.add(pnlBtn, BorderLayout.SOUTH);
		return mainPanel;
	}

	public String isEditorValid() {
		try {
			// Runs the data set through the base info editor first; any failure is only logged at
			// debug level, and validation continues.
			getBaseInfoEditor(ctr).executeDataSet(true);
		} catch (Exception e) {
			cat.debug("Error reading our own datasheet?: " + e.getMessage(), e);
		}
		String msg = getBaseInfoEditor(ctr).isEditorValid();
		// Errors from the base info editor take priority over the table checks.
		if (msg != null)
			return msg;

		XMLTableModel xt = ctr.getTable();

		// need to call this if someone is still editing the table
		if (lt != null) {
			SwingMisc.endTableCellEditing(lt.getTable());
		}

		// Returns the first problem found, no columns before no rows; null means the editor is
		// valid.
		if (xt.getColumnCount() == 0)
			return ModuleLegacy.resources.get("editor.datasheet.needcols");
		if (xt.getRowCount() == 0)
			return ModuleLegacy.resources.get("editor.datasheet.needrows");
		return null;
	}

	public void display() {
		// The first call builds the whole UI, and later calls only refresh base info and repaint.
		if (pnlData == null)
			setup();
		getBaseInfoEditor(ctr).display();
		SwingMisc.repaintContainer(pnlData);
	}

	public void save() {
		// Sits outside the try block, so exceptions from the base info save propagate, while table
		// errors below are only logged.
		getBaseInfoEditor(ctr).save();
		try {
			// Before save we need to re-order columns as per visual
			reorderColumns();
			XMLTableModel xt = ctr.getTable();
			// The encoded string goes under "ds.table"; the parameter is created on the first save
			// and overwritten after that.
			String s = StrUtil.serializeToEncodedString(xt);
			ParameterList pl = ctr.getParameters();
			Parameter p = pl.getParameter("ds.table");
			if (p == null) {
				pl.addParameter(new Parameter("ds.table", s));
			} else {
				p.setValue(s);
			}
		} catch (Exception ex) {
			// A failure before the parameter update leaves "ds.table" as it was.
			cat.error("Error saving data sheet: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Reorders the row data of the table model to match the column order shown in the GUI.
	 */
	private void reorderColumns() {
		XMLTableModel xt = ctr.getTable();
		// Each new row reads the old row at every view column's model index; for example, a view
		// showing model indexes 2, 0, 1 turns [a, b, c] into [c, a, b].
		List newrows = new ArrayList(xt.getRowData().size());
		List oldrows = xt.getRowData();
		TableColumnModel cols = lt.getTable().getColumnModel();
		//for each row
		for (int rowi = 0; rowi < oldrows.size(); rowi++) {
			List oldrow = (List) oldrows.get(rowi);
			List nr = new ArrayList();
			//for each column
			for (int nci = 0; nci < cols.getColumnCount(); nci++) {
				TableColumn col = cols.getColumn(nci);
				nr.add(oldrow.get(col.getModelIndex()));
			}
			newrows.add(nr);
		}
		// The list returned by getRowData is refilled in place, so the model sees the new order
		// without a setter; only row data is rewritten here.
		oldrows.clear();
		oldrows.addAll(newrows);
	}

	/**
	 * Splits s at any character of delims, keeping empty fields.
	 */
	private static List<String> splitKeepEmpty(String s, String delims) {
		// Every delimiter character ends a field: "a,,b" with "," gives [a, "", b], "a," gives [a,
		// ""], and an empty string gives one empty field.
		List<String> out = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			if (delims.indexOf(s.charAt(i)) >= 0) {
				out.add(s.substring(start, i));
				start = i + 1;
			}
		}
		out.add(s.substring(start));
		return out;
	}

	/**
	 * Parent container remembered by aboutToZoom, so finishedZoom can put the editor back in its
	 * CENTER slot.
	 */
	Container homeHold_zz = null;

	public void aboutToZoom() {
		Container c = getParent();
		homeHold_zz = c;
	}

	public void finishedZoom() {
		// Nothing is re-added if aboutToZoom never ran.
		if (homeHold_zz != null) {
			homeHold_zz.add(this, BorderLayout.CENTER);
		}
	}

	@NonNls
	public static void main(final String[] args) {
		// Standalone tester that shows the setupTest panel without any controller.
		final JFrame f = new JFrame("DataSheetEditor tester");
		f.setSize(500, 500);
		final DataSheetEditor dsEditor = new DataSheetEditor();
		final JPanel dsPanel = dsEditor.setupTest();
		f.getContentPane().add(dsPanel);
		f.setVisible(true);
	}

	public void actionPerformed(ActionEvent e) {
		// Only the paste command registered in getDataSheetTablePanel is handled; any other
		// command does nothing.
		if (e.getActionCommand().compareTo(ModuleCore.resources.get("autogen.util.swing.components.ReadOnlyTextView.str.5")) == 0) {
			Clipboard system = Toolkit.getDefaultToolkit().getSystemClipboard();
			// The first selected row and column anchor the paste.
			int startRow = t.getSelectedRows()[0];
			int startCol = t.getSelectedColumns()[0];
			// Row count taken before the paste, used to bound the clearing of selected cells.
			int rows = t.getRowCount();
			List rowsList = new ArrayList();
			List<String> columnList = new ArrayList<String>();
			// Names and values are both read in view order, so the rebuilt model takes on the
			// visible column order.
			for (int c = 0; c < t.getColumnCount(); c++) {
				String columnName = t.getColumnName(c);
				columnList.add(columnName);
			}
			for (int r = 0; r < t.getRowCount(); r++) {
				List<String> rowList = new ArrayList<String>();
				rowList.clear();
				for (int c = 0; c < t.getColumnCount(); c++) {
					String rowValue = (String) t.getValueAt(r, c);
					rowList.add(rowValue);
				}
				rowsList.add(rowList);
			}
			try {
				// The clipboard is read as plain text; content with no string flavor throws and is
				// reported by the catch below.
				String trstring = (String) (system.getContents(this).getTransferData(DataFlavor.stringFlavor));
				if (StrUtil.isEmpty(trstring)) {
					cat.info("Paste to DataSheet: Copy content is empty or doesn't have string content.");
					LisaGuiPanel.infoMsg(this, ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.25"), ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.26"));
					return;
				}
				// The dialog is modal, so this constructor returns only after OK, Cancel or close.
				// OK stores the combo text in pasteDelimiter, while Cancel and closing the window
				// leave it null.
				pasteDelimiter = null;
				new ShowPasteContentDialog(this);
				if (pasteDelimiter == null || StrUtil.isEmpty(pasteDelimiter)) {
					cat.info("Paste Delimiter is null or empty.");
					return;
				}
				// The delimiter combo holds the two characters backslash and t, so any choice
				// starting with them becomes a real tab. Other text is used as typed, and each of
				// its characters counts as a separate delimiter.
				if (pasteDelimiter.startsWith("\\t")) {
					pasteDelimiter = "\t";
				}
				// Clipboard lines split on "\r" and "\n", and empty lines are skipped. Empty fields
				// are kept, so "a,,b" fills three cells.
				StringTokenizer st1 = new StringTokenizer(trstring, "\r\n");
				// for each row in the string selected
				for (int r = 0; st1.hasMoreTokens(); r++) {
					String rowstring = st1.nextToken();
					Iterator<String> st2 = splitKeepEmpty(rowstring, pasteDelimiter).iterator();
					// looking to override existing row
					if (startRow + r < t.getRowCount()) {
						List rowList = (List) rowsList.get(startRow + r);
						// clear out the selected columns in the current row
						for (int c = startCol; c < startCol + t.getSelectedColumnCount() && startRow + r < rows; c++) {
							rowList.set(c, "");
						}
						List newRow = new ArrayList<String>();
						// set values in existing row
						for (int c = 0; st2.hasNext(); c++) {
							String value = st2.next();
							// Fields that fall past the last column are dropped.
							if (startRow + r < t.getRowCount() && startCol + c < t.getColumnCount()) {
								rowList.set(startCol + c, value);
							}
						}
					} else {
						List<String> newRow = new ArrayList<String>();
						// fill all columns of the new row with empty values
						for (int c = 0; c < t.getColumnCount(); c++) {
							newRow.add(c, "");
						}
						// set values in new row
						for (int c = 0; st2.hasNext(); c++) {
							String value = st2.next();
							if (c < t.getColumnCount()) {
								newRow.set(c, value);
							}
						}
						// newRow is non-empty whenever the table has at least one column.
						if (!newRow.isEmpty())
							rowsList.add(newRow);
					}
				}
				// Setting Changed Row to Table
				xmlTM = new XMLTableModel(columnList, rowsList);
				((DataSheetController) getController()).setTable(xmlTM);
				// The same panel swap as create and import, after the controller has received the
				// new model.
				remove(pnlData);
				pnlData = null;
				pnlData = getDataSheetTablePanel(xmlTM);
				add(pnlData, BorderLayout.CENTER);
				display();
			} catch (Exception ex) {
				cat.info("Paste to DataSheet: Exception in paste action.", ex);
				LisaGuiPanel.infoMsg(this, ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.25"), ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.27", new String[] { ex.getMessage() }));
			}
		}
	}

	/**
	 * Dialog to get Clipboard content type and delimiter used
	 */
	class ShowPasteContentDialog extends JDialog {

		/**
		 * Choosing a content type drives the delimiter combo through the item listener below.
		 */
		@NonNls
		private JComboBox contentTypeCB = new JComboBox(new Object[] { ModuleCore.resources.get("autogen.util.html.HTMLTree.str.2"), "Excel/CSV" });
		/**
		 * Editable combo whose second entry is the two characters backslash and t, which the paste
		 * handler turns into a real tab.
		 */
		private JComboBox DelimiterCB = new JComboBox(new Object[] { ",", "\\t" });
		private OkCancelPanel okcp = new OkCancelPanel();

		/**
		 * The constructor shows the modal dialog itself, so it blocks until the dialog closes, and
		 * the caller then reads pasteDelimiter.
		 */
		public ShowPasteContentDialog(DataSheetEditor dse) {
			setTitle(ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.25"));
			setModal(true);
			setLayout(new BorderLayout());
			JPanel main = new JPanel(new GridLayout(2, 2, 10, 10));
			main.add(new Label(ModuleCore.resources.get("autogen.editor.DataSheetEditor.ShowPasteContentDialog.str.1")));
			main.add(contentTypeCB);
			main.add(new Label(ModuleCore.resources.get("autogen.editor.DataSheetEditor.ShowPasteContentDialog.str.2")));
			main.add(DelimiterCB);
			add(main, BorderLayout.CENTER);
			add(okcp, BorderLayout.SOUTH);
			DelimiterCB.setEditable(true);

			okcp.getCancel().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					pasteDelimiter = null;
					dispose();
				}
			});

			okcp.getOk().addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Takes the selected or typed combo text as the outer editor's pasteDelimiter.
					pasteDelimiter = (String) DelimiterCB.getSelectedItem();
					dispose();
				}
			});

			contentTypeCB.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent arg0) {
					// Excel/CSV disables the delimiter combo and selects the entry with the same
					// index, backslash-t; the first type re-enables it and selects the comma.
					if (contentTypeCB.getSelectedItem().equals("Excel/CSV")) {
						DelimiterCB.setEnabled(false);
					} else {
						DelimiterCB.setEnabled(true);
					}
					DelimiterCB.setSelectedIndex(contentTypeCB.getSelectedIndex());
				}
			});

			// Closing the window sets nothing, so pasteDelimiter keeps the null the caller set
			// before opening.
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			// pack() below resizes the dialog to its preferred size, overriding this.
			setSize(125, 125);
			SwingMisc.repaintContainer(this);
			ITKODialog.assignEnterEscButtons(dse, okcp.getOk(), okcp.getCancel());
			pack();
			setLocationRelativeTo(dse);
			// Because the dialog is modal this call blocks, so setResizable runs only after the
			// dialog has closed.
			setVisible(true);
			setResizable(false);
		}

	}
}
