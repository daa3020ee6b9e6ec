/*
 * Builds a panel and modal dialog that let the user pick an XLS workbook or a delimited text file,
 * choose a sheet or a delimiter, and load the contents into the data sheet controller's table. The
 * browse button loads an XLS file into the static book field and fills the combo box with its
 * sheet names. For any other file it switches the combo box back to a delimiter list. On OK, save
 * validates the file field and then sends XLS files to convertToDataSheetXLS, which takes the
 * first non-empty row as the header and the rows below it as data. Other files go to
 * convertToDataSheet, which reads them through DataFile. Both hand an XMLTableModel to the
 * controller when one was given. getFirstNonEmptyRow sets firstRow, which the XLS conversion and
 * validation loops then read, so it must be called before them.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.dtodatasets.XLSUtils;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.DataFile;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLTableModel;
import com.obvelor.util.swing.GridPanel;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

@SuppressWarnings("serial")
public class DataSheetImporter extends JPanel {
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.DataSheetImporter");
	private static final long serialVersionUID = 7526472295622776167L;
	private final static String title = ModuleCore.resources.get("autogen.editor.DataSheetImporter.str.0");
	private JLabel message;
	private JComboBox dataSheetsCB;
	private JLabel sheetLabel;
	private JTextField fileNameTF;
	/**
	 * Static, so every importer instance shares one workbook; it is set by the browse action and
	 * read by isEditorValid, convertToDataSheetXLS and getCellValue.
	 */
	private static HSSFWorkbook book;
	/**
	 * Path the current workbook was loaded from; it is null after a non-XLS pick, and
	 * isEditorValid compares the text field against it so an XLS path that was not loaded through
	 * the browse button is rejected.
	 */
	private String bookFile;
	/**
	 * Stays null when the controller passed in is not a DataSheetController; both conversions then
	 * only log an error instead of setting the table.
	 */
	private DataSheetController dsc;
	/**
	 * Zero-based index written only when getFirstNonEmptyRow finds a row, so a sheet with no rows
	 * leaves the previous value in place.
	 */
	private int firstRow; // First row with data

	/**
	 * Blocks the caller while the dialog is open; the panel does its own validation and import
	 * when OK is pressed.
	 */
	public static void showDataSheetImportDialog(Component parent, DataSetController ds) {
		final JDialog dlg = ITKODialog.makeDialog(parent);

		final DataSheetImporter dsi = new DataSheetImporter(ds);

		dlg.setTitle(ModuleCore.resources.get("autogen.editor.DataSheetImporter.str.1"));

		Container contentPane = dlg.getContentPane();

		contentPane.setLayout(new BorderLayout());
		contentPane.add(dsi, BorderLayout.CENTER);

		ActionListener okAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// save returns false on a validation or import failure, which keeps the dialog
				// open with the user's choices intact; only success disposes it.
				if (dsi.save()) {
					dlg.dispose();
				}
			}
		};

		OkCancelPanel okcp = new OkCancelPanel();

		okcp.getOk().setText(ModuleCore.resources.get("autogen.editor.DataSheetEditor.str.7"));
		okcp.getOk().addActionListener(okAction);
		okcp.getCancel().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dlg.dispose();
			}
		});

		contentPane.add(okcp, BorderLayout.SOUTH);

		ITKODialog.assignEnterEscButtons(contentPane, okcp.getOk(), okcp.getCancel());

		dlg.setModal(true);

		dlg.pack();
		dlg.setLocationRelativeTo(parent);
		// Because the dialog is modal, this call does not return until OK or Cancel disposes the
		// dialog.
		dlg.setVisible(true);
		dlg.setResizable(false);
	}

	public DataSheetImporter(DataSetController ds) {

		// Any other DataSetController type still gets a working panel, but imports have nowhere to
		// go.
		if (ds instanceof DataSheetController) {
			this.dsc = (DataSheetController) ds;
		}

		String msg = ModuleCore.resources.get("autogen.editor.DataSheetImporter.str.2");

		message = new JLabel(msg);

		// Must run after message is created, because setup places that label at the top of the
		// panel.
		setup();
	}

	/**
	 * Puts the message, padded by 10 pixels on each side, above the file and sheet controls, then
	 * revalidates so the new layout is shown.
	 */
	public void setup() {
		setLayout(new BorderLayout());

		JPanel holder = new JPanel(new BorderLayout(0, 0));
		holder.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		holder.add(message, BorderLayout.CENTER);
		add(holder, BorderLayout.NORTH);

		Component center = getBodyPanel();
		if (center != null) {
			add(center, BorderLayout.CENTER);
		}

		revalidate();
		repaint();
	}

	/**
	 * Creates the combo box, label and text field before delimiterCBSetup uses them, so the panel
	 * starts in delimiter mode with "," as the only choice.
	 */
	public Component getBodyPanel() {

		dataSheetsCB = new JComboBox();
		sheetLabel = new LisaLabel("");

		fileNameTF = new JTextField(40);

		final JButton dotdotdot = new JButton("...");

		dotdotdot.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String file = BrowseForStreamButton.doBrowserDialog(StreamHelp.TYPE_FILE, true, title, null,
						new SimpleFileFilter(new String[] { "xls", "csv" },
								ModuleCore.resources.get("autogen.editor.DataSheetImporter.str.3")),
						dotdotdot);
				// A null result means the chooser was cancelled, so the previous file and
				// selections stay as they were.
				if (file == null) {
					return;
				}
				try {
					// The extension check ignores case, so "DATA.XLS" is also read as a workbook.
					if (file.toLowerCase().endsWith(".xls")) {
						// try-with-resources closes the file stream once the workbook has been
						// read into memory.
						try (InputStream in = StreamHelp.fileOpener(file)) {
							book = new HSSFWorkbook(in);
						}
						// Set only after the workbook parsed; an IOException skips this and leaves
						// the earlier book and bookFile unchanged.
						bookFile = file;

						int sheets = book.getNumberOfSheets();
						// Refilled with the sheet names in workbook order and made non-editable,
						// so only an existing sheet can be chosen.
						dataSheetsCB.removeAllItems();
						for (int counter = 0; counter < sheets; counter++) {

							dataSheetsCB.addItem(book.getSheetName(counter));
						}

						sheetLabel.setText(ModuleCore.resources.get("autogen.editor.DataSheetImporter.str.5"));
						dataSheetsCB.setEditable(false);
					} else {
						// Non-XLS files return the combo box to the delimiter list, and clearing
						// bookFile forces a fresh load before any later XLS import.
						delimiterCBSetup();
						bookFile = null;

						// A .csv file keeps the fixed "," delimiter; any other extension lets the
						// user type one, such as ";" or "\t".
						if (file.toLowerCase().endsWith(".csv")) {
							dataSheetsCB.setEditable(false);
						} else {
							dataSheetsCB.setEditable(true);
						}
					}
				} catch (IOException fnfe) {
					// Returns before updating the text field, so the field still names the last
					// file that loaded.
					LisaGuiPanel.infoMsg(DataSheetImporter.this, title,
							ModuleCore.resources.get("autogen.editor.DataSheetImporter.str.7"));
					return;
				}

				fileNameTF.setText(file);
			}
		});

		// Starts in delimiter mode until an XLS file is chosen.
		delimiterCBSetup();

		GridPanel gp = new GridPanel();
		gp.add(ModuleCore.resources.get("autogen.editor.DataSheetConvertor.str.7"), fileNameTF, dotdotdot);//file name
		gp.add(sheetLabel, dataSheetsCB);

		return gp.getPanel();

	}

	/**
	 * Resets the combo box to a single editable "," entry and relabels it for delimiter input.
	 */
	private void delimiterCBSetup() {
		sheetLabel.setText(ModuleCore.resources.get("autogen.editor.DataSheetImporter.str.8"));
		dataSheetsCB.setEditable(true);
		dataSheetsCB.removeAllItems();
		dataSheetsCB.addItem(",");
	}

	/**
	 * Chooses the import path from the text field's extension, as the browse action does; it
	 * returns false when validation or the chosen conversion fails.
	 */
	public boolean save() {
		boolean isSuccess = false;

		if (!isEditorValid()) {
			return false;
		}

		if (fileNameTF.getText().toLowerCase().endsWith(".xls")) {
			// In XLS mode the selected item is a sheet name taken from the loaded workbook.
			isSuccess = convertToDataSheetXLS(fileNameTF.getText(), dataSheetsCB.getSelectedItem().toString());

			if (!isSuccess) {
				return false;
			}
		} else {
			isSuccess = convertToDataSheet();
			if (!isSuccess) {
				return false;
			}
		}

		return true;
	}

	/**
	 * This method imports a sheet of the loaded XLS workbook into the data sheet
	 * 
	 * @param loc file name of the XLS
	 * @param sheetName name of the sheet to be converted
	 * @return false if the sheet has no header or is not valid
	 */
	public boolean convertToDataSheetXLS(String loc, String sheetName) {

		try {
			// Reads from the static workbook, relying on isEditorValid having checked that it was
			// loaded from the path now in the text field.
			HSSFSheet sheet = book.getSheet(sheetName);

			// Also sets firstRow, which the data loop below uses to start one row past the header.
			HSSFRow header = getFirstNonEmptyRow(sheet);

			if (header == null) {
				LisaGuiPanel.errorMsg(this, title, ModuleCore.resources.get("autogen.editor.DataSheetImporter.str.9"));
				return false;
			}

			// Check that no data row has more cells than the header
			if (!isSheetValid(sheet)) {
				LisaGuiPanel.errorMsg(this, title, ModuleCore.resources.get("autogen.editor.DataSheetImporter.str.10"));
				return false;
			}

			// Build a list of column names
			List colNames = new ArrayList();

			// getLastCellNum is one past the last cell, so a header in columns B to D gives first
			// 1 and last 4, which makes three names. A missing cell gives "" and a blank cell
			// gives null.
			for (int counter = header.getFirstCellNum(); counter < header.getLastCellNum(); counter++) {
				colNames.add(getCellValue(header.getCell((short) counter)));
			}

			List rows = new ArrayList();

			// Covers every row from the one after the header to the last row of the sheet. A data
			// row with no cells becomes blanks, one per column name.
			for (int i = firstRow + 1; i <= sheet.getLastRowNum(); i++) {
				// Step through each row

				HSSFRow rowData = sheet.getRow(i);

				ArrayList row = new ArrayList();

				if (rowData != null) {
					// For each cell in the row build a list of values
					for (int col = header.getFirstCellNum(); col < rowData.getLastCellNum(); col++) {
						// Starts at the header's first column but stops at this row's own last
						// cell, so a shorter row yields fewer values than there are column names.
						row.add(getCellValue(rowData.getCell((short) col)));
					}
				} else {
					// A row POI does not store (null) becomes one empty string per header column.
					for (int col = 0; col < colNames.size(); col++) {
						row.add("");
					}
				}

				// Add the list to the list of rows
				rows.add(row);
			}

			// With no controller the import is only logged, and the method still returns true.
			if (dsc != null) {
				dsc.setTable(new XMLTableModel(colNames, rows));
			} else {
				cat.error("DataSheetController (dsc) is null in DataSheetImporter. Unable to import.");
			}

		} catch (Exception ex) {
			LisaGuiPanel.errorMsg(this, title, ModuleCore.resources.get("autogen.editor.DataSheetImporter.str.11"));
		}

		return true;
	}

	/**
	 * Checks in order that the field is not empty, that the file exists and that it is not a
	 * directory. For XLS it then checks that the workbook came from this exact path and that the
	 * selected sheet has a header row. Each failure shows a message and returns false.
	 */
	private boolean isEditorValid() {

		String fn = fileNameTF.getText();
		File f = new File(fileNameTF.getText());

		if (StrUtil.isEmpty(fn)) {
			LisaGuiPanel.infoMsg(this, title, ModuleCore.resources.get("autogen.editor.DataSheetImporter.str.7"));
			return false;
		} else if (!StreamHelp.checkFileStreamExists(fn)) {
			LisaGuiPanel.infoMsg(this, title, ModuleCore.resources.get("autogen.editor.DataSheetImporter.str.7"));
			return false;
		} else if (f.isDirectory()) {
			LisaGuiPanel.infoMsg(this, title, ModuleCore.resources.get("autogen.editor.DataSheetImporter.str.7"));
			return false;
		}

		if (fileNameTF.getText().toLowerCase().endsWith(".xls")) {
			// An exact string comparison, so editing the field after browsing, even to another
			// spelling of the same file, fails here.
			if (!fn.equals(bookFile)) {
				LisaGuiPanel.infoMsg(this, title, ModuleCore.resources.get("autogen.editor.DataSheetImporter.str.7"));
				return false;
			}
			// Runs the same header lookup as the conversion, so a sheet without rows is rejected
			// before any import work.
			HSSFSheet sheet = book.getSheet(dataSheetsCB.getSelectedItem().toString());
			HSSFRow header = getFirstNonEmptyRow(sheet);

			if (header == null) {
				LisaGuiPanel.infoMsg(this, title, ModuleCore.resources.get("autogen.editor.DataSheetImporter.str.9"));
				return false;
			}
		}

		return true;
	}

	/**
	 * Scans from getFirstRowNum up to, but not including, getLastRowNum, and returns the first row
	 * that exists, recording its index. For example, if row 0 is absent and row 1 exists, it
	 * returns row 1 and firstRow becomes 1.
	 */
	public HSSFRow getFirstNonEmptyRow(HSSFSheet sheet) {

		HSSFRow row = null;
		for (int counter = sheet.getFirstRowNum(); counter < sheet.getLastRowNum(); counter++) {
			row = sheet.getRow(counter);

			if (row != null) {
				firstRow = counter;
				return row;
			}
		}

		// Reached only when no row in the range exists or the range is empty, so the result is
		// null.
		return row;

	}

	/**
	 * This method imports a delimited file into the data sheet
	 * 
	 * @return true if the conversion was successful
	 */
	private boolean convertToDataSheet() {
		try {
			DataFile file = new DataFile();
			// The combo box may be editable here, so this can be any text the user typed.
			String delimiter = dataSheetsCB.getSelectedItem().toString();

			// An empty entry falls back to a comma.
			if (StrUtil.isEmpty(delimiter)) {
				delimiter = ",";
			}

			// A typed "\t" stands for a tab
			if (delimiter.equals("\\t")) {
				delimiter = "\t";
			}

			file.setDelim(delimiter);
			file.setLocation(fileNameTF.getText());

			Vector cols = file.getTitle();
			List rows = file.getAllRecord();

			// A file with no header titles or no records is reported as an error and nothing is
			// imported.
			if (cols.size() < 1 || rows.size() < 1) {
				LisaGuiPanel.errorMsg(this, title, ModuleCore.resources.get("autogen.editor.DataSheetImporter.str.12"));
				return false;
			} else {
				if (dsc != null) {
					dsc.setTable(new XMLTableModel(cols, rows));
				} else {
					cat.error("DataSheetController (dsc) is null in DataSheetImporter. Unable to import.");
				}
			}
		} catch (TestRunException e) {
			// Both failure types show the same message and return false, which keeps the dialog
			// open.
			LisaGuiPanel.infoMsg(this, title, ModuleCore.resources.get("autogen.editor.DataSheetImporter.str.13"));
			return false;
		} catch (RemoteException e) {
			LisaGuiPanel.infoMsg(this, title, ModuleCore.resources.get("autogen.editor.DataSheetImporter.str.13"));
			return false;
		}

		return true;
	}

	/**
	 * Maps a cell to the value stored in the table. Formula cells are handled by the type of their
	 * cached result; error results and unmatched types fall through every case and give null.
	 */
	private Object getCellValue(HSSFCell objCell) {

		Object cellValue = null;

		// A missing cell counts as an empty string, while a blank cell gives null; formula cells
		// give their cached result, and error cells also give null.
		if (objCell == null) {
			return "";
		}

		switch (objCell.getCellType() == HSSFCell.CELL_TYPE_FORMULA ? objCell.getCachedFormulaResultType() : objCell.getCellType()) {
		case HSSFCell.CELL_TYPE_BOOLEAN:
			// Booleans are stored as the strings "true" or "false".
			cellValue = (objCell.getBooleanCellValue()) ? Boolean.TRUE : Boolean.FALSE;

			cellValue = cellValue.toString();

			break;

		case HSSFCell.CELL_TYPE_NUMERIC:
			// Date-formatted numbers use the cell's own text form; other numbers go through
			// XLSUtils with the current workbook.
			if (HSSFDateUtil.isCellDateFormatted(objCell)) {
				cellValue = objCell.toString();
			} else {
				// With no workbook loaded, a plain number gives null.
				if (book != null) {
					XLSUtils xlsUtils = new XLSUtils(book);
					cellValue = xlsUtils.convertXLSNumber2String(objCell.getNumericCellValue());
				}
			}
			break;

		case HSSFCell.CELL_TYPE_STRING:
			cellValue = objCell.getStringCellValue();
			break;

		case HSSFCell.CELL_TYPE_BLANK:
			cellValue = null;
			break;
		}

		return cellValue;
	}

	/**
	 * Returns false as soon as any row after the header has more non-empty cells than the header
	 * has. For example, a header with 3 filled cells fails on a row with 4 filled cells, but
	 * passes a row of 5 cells in which 2 are blank.
	 */
	public boolean isSheetValid(HSSFSheet sheet) {
		HSSFRow header = getFirstNonEmptyRow(sheet);

		int headerSize = getNonEmptyCells(header);

		for (int counter = firstRow + 1; counter < sheet.getPhysicalNumberOfRows() + firstRow; counter++) {
			HSSFRow row = sheet.getRow(counter);

			if (row != null) {
				int dataSize = getNonEmptyCells(row);

				if (headerSize < dataSize) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Counts from column 0 rather than the row's first cell. Missing cells ("") and blank cells
	 * (null) are not counted, while strings made only of spaces are; the list is used only for its
	 * size.
	 */
	public int getNonEmptyCells(HSSFRow row) {
		List list = new ArrayList();

		for (int counter = 0; counter < row.getLastCellNum(); counter++) {
			HSSFCell cell = row.getCell((short) counter);

			Object cellValue = getCellValue(cell);

			if (cellValue != null && !cellValue.toString().equals("")) {
				list.add(cell);
			}
		}

		return list.size();
	}
}
