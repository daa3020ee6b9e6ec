/*
 * Loads one sheet of an Excel workbook with Apache POI and serves its rows as data set records.
 * Either initialize method sets the location and sheet name, opens the workbook to learn sheet
 * names, then calls readCurrentSheet, which keeps the first collected row as titles and the rest
 * as data and then drops the workbook. getNextRecord turns the current data row into a map keyed
 * by title, resolving test-state properties inside string cells. The titles, data rows and sheet
 * names are shared state, and workSheetNames must be set before readCurrentSheet, because
 * getSheetNo loops over it.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.dtodatasets.XLSDTODataSetEditor;
import com.obvelor.lisa.dynexec.dtodatasets.XLSUtils;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.InputDialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.w3c.dom.Element;

/**
 * Data set that reads its records from one sheet of an Excel file.
 * The first non-empty row of the sheet holds the column names; each following
 * row up to the first blank row becomes one record.
 */
@com.obvelor.lisa.annotations.DataSet(nameKey="com.obvelor.lisa.test.ExcelDataFile.name",
         descriptionKey="com.obvelor.lisa.test.ExcelDataFile.description",
         moduleKey="com.obvelor.lisa.core.ModuleCore",
         category="knowndatasets",
         controller="com.obvelor.lisa.editor.DataSetController",
         editor="com.obvelor.lisa.editor.ExcelDataSetEditor")
public class ExcelDataFile extends DataSetImpl {
	
	protected static Log cat = LogFactory.getLog("com.obvelor.lisa.test.ExcelDataFile");

	/**
	 * Used both as the child element name read from the data set XML and as the parameter key in
	 * getParameters and the ParameterList initializer.
	 */
	@NonNls
	public final static String LOCATION = "location";
	
	@NonNls
	public final static String SHEETNAME = "sheetname";

	/**
	 * Holds the parsed workbook only between loading and reading; readCurrentSheet sets it back to
	 * null once the rows are copied out.
	 */
	private Workbook wbObj = null;
	private String[] workSheetNames;

	private String loc;
	private String sheet_name;

	/**
	 * Data rows without the title row; row index here is the current row used by getNextRecord,
	 * and getSize reports its size.
	 */
	private Vector<Vector<CellValue>> collectionObj = null;
	private Vector<CellValue> titles = null;
	
	/**
	 * Set only after checkValid succeeds, so a failed check is retried on the next getNextRecord
	 * call.
	 */
	private boolean haveCheckedValidAtRuntime = false;
	

	public ExcelDataFile() throws RemoteException {

	}

	public synchronized void setLocation(String loc) {
		this.loc = loc;
	}

	public synchronized String getLocation() {
		return loc;
	}

	public synchronized void setSheetName(String sheet_name) {
		this.sheet_name = sheet_name;
	}

	public synchronized String getSheetName() {
		return sheet_name;
	}

	@Override
	public synchronized String getTypeName() {
		return ModuleLegacy.resources.get("test.exceldatafile.typeNameMsg");
	}

	public synchronized Vector<CellValue> getTitles() {
		return titles;
	}

	public synchronized void setTitles(Vector<CellValue> titles) {
		this.titles = titles;
	}

	public synchronized Vector<Vector<CellValue>> getCollectionObj() {
		return collectionObj;
	}

	public synchronized void setCollectionObj(Vector<Vector<CellValue>> collectionObj) {
		this.collectionObj = collectionObj;
	}

	public synchronized String[] getWorkSheetNames() {
		return workSheetNames;
	}

	public synchronized void setWorkSheetNames(String[] workSheetNames) {
		this.workSheetNames = workSheetNames;
	}

	/**
	 * Fills workSheetNames from the currently loaded workbook in sheet order, so index i matches
	 * getSheetAt(i); does nothing if no workbook is loaded.
	 */
	private synchronized void generateSheetNames() {

		if (wbObj != null) {
			final int totalNoOfSheets = wbObj.getNumberOfSheets();
			workSheetNames = new String[totalNoOfSheets];

			for (int i = 0; i < totalNoOfSheets; i++) {
				workSheetNames[i] = wbObj.getSheetName(i);
				if (cat.isDebugEnabled()) {
					cat.debug("generateSheetNamed() : SHEET NAME :" + wbObj.getSheetName(i));
				}

			}
		}
	}

	private synchronized  void getWorkBook() throws TestRunException {
		getWorkBook(false);
	}

	/**
	 * Returns false when the workbook cannot be loaded and the user does not supply a different
	 * location, or when no dialog may be shown. In the GUI, for a missing file on a non-local data
	 * set, it asks for a new path, converts it against LISA_RELATIVE_PROJ_ROOT when that property
	 * exists, and retries with the same flag, so the user is asked again until the file opens or
	 * the same path is returned.
	 */
	private synchronized boolean getWorkBook(final boolean showDialogIfFileNotFound) throws TestRunException {
		try {
			getWorkBook(loc);
		} catch (IOException ioe) {
			if (!isLocal() && LicenseHelper.isGUI() && ioe instanceof FileNotFoundException && showDialogIfFileNotFound) {
				final String newLocation = InputDialog.showInputDialog(LisaFrame.getMe(), 
						ModuleCore.resources.get("autogen.test.DataFile.str.7"),
						ModuleCore.resources.get("autogen.test.DataFile.str.8"),
						0,
						new XLSDTOInputComponent(TestExec.parseInState(loc, this.getTestCaseProps())),
						false);
				
				// Cancelling the dialog or entering the same path (ignoring case) ends the retries
				// with a warning instead of looping.
				if (newLocation != null && !loc.equalsIgnoreCase(newLocation)) {
					loc = ProjectManager.convertPropertyStringToPath(newLocation,
                        this.getTestCaseProps().get("LISA_RELATIVE_PROJ_ROOT") != null
                            ? this.getTestCaseProps().get("LISA_RELATIVE_PROJ_ROOT").toString() : null);
					getWorkBook(showDialogIfFileNotFound);
				} else {
					JOptionPane.showMessageDialog(LisaFrame.getMe(), 
						ModuleCore.resources.get("autogen.test.DataFile.str.9", new String[] {loc, name, System.getProperty("line.separator")}),
						ModuleCore.resources.get("autogen.test.DataFile.str.10"), JOptionPane.WARNING_MESSAGE);
					return false;
				}
			} else {
				// Headless runs or runs without the dialog only log, because the path may contain
				// properties that resolve only at runtime.
				final String msg = "The path: " + loc + " used in dataset: " 
	                + name + " cannot be resolved statically. It is possible that it may be resolved at runtime. If it does not; please change the path to a valid value.";
	            cat.warn(msg);
	            return false;
			}
			
		}
		return true;
	}
	
	/**
	 * Only an empty location is fatal; a file that cannot be found after property substitution
	 * only produces a warning, since it may still resolve at run time.
	 */
	private void checkValid(Map<?,?> testState) throws TestDefException {
		
		final String dsName = StrUtil.safeString(this.name);
		if (StrUtil.isEmpty(loc)) {
			cat.warn("For the data set " + dsName + ", the Location value isn't specified.");
			throw new TestDefException(name, ModuleCore.resources.get("autogen.test.DataFile.str.12"), null);
		}
		final String nl = TestExec.parseInState(this.loc, this.getTestCaseProps());

		if (!StreamHelp.checkFileStreamExists(nl)) {
			cat.warn("For the data set " + dsName + ", the file does not exist or does not have read permissions granted or can only be resolved during runtime.");
		}
	}

	/**
	 * Dialog body used by getWorkBook: a text field prefilled with the location and a browse
	 * button that writes its choice into that field; getInput returns the field text.
	 */
	public static class XLSDTOInputComponent extends JPanel implements InputDialog.InputComponent {
        JTextField tf;
        LisaBrowseForStreamButton dot;

        public XLSDTOInputComponent(String loc) {    
            super(new GridBagLayout());

            tf = new JTextField(loc, 35);
            dot = new LisaBrowseForStreamButton(true, XLSDTODataSetEditor.xlsFF, tf, false);

            dot.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridy = 0;
            gbc.insets = new Insets(0, 0, 0, 0);
            // The text field takes all extra width (weightx 1.0) while the button keeps its
            // natural size with a 5 pixel gap on its left.
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            add(tf, gbc);
            gbc.insets = new Insets(0, 5, 0, 0);
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0.0;
            add(dot.getComponent(), gbc);
        }

        public String getInput() {
            return tf.getText();
        }

        public JComponent getComponent() {
            return this;
        }
    }
	
	/**
	 * Reads the workbook at the given location into 'wbObj'.
	 * @throws IOException if the file cannot be opened or is not a valid workbook.
	 */
	private synchronized void getWorkBook(final String fileName) throws IOException {
		
		// The location may hold test-case properties, so it is resolved against the test case
		// props before opening the stream.
		final String fullFileName = TestExec.parseInState(fileName, this.getTestCaseProps());
		
		try {
			try (InputStream in = StreamHelp.fileOpener(fullFileName)) {
				wbObj = WorkbookFactory.create(in);
			}
		} catch (InvalidFormatException e) {
			cat.error(e.toString(), e);
			throw new IOException(e.toString());
		}

		// Runs after every successful load, including the reload done by readCurrentSheet.
		moveBeforeFirst();
    }

	
	@Override
	public synchronized Map<String,?> getRecord(Map<Serializable,Serializable> testState) throws RemoteException, TestRunException {
        // Random mode delegates to getRandomRecord; otherwise rows are served in order.
        if (isRandom())
            return getRandomRecord(testState);

        return getNextRecord(testState);
    }
	
	

    @Override
    protected Map<String,?> getNextRecord(Map<Serializable,Serializable> testState) throws TestRunException, RemoteException
    {
    	if (!haveCheckedValidAtRuntime) {
    			try {
					checkValid(testState);
					this.haveCheckedValidAtRuntime = true;
				} catch (TestDefException e) {
					cat.warn("DataFile Data set '" + name + "' is invalid.");
					throw new TestRunException(e.getMessage(), e);
				}
    	}
    	
    	// A null state is replaced by an empty map so setStateValues below always receives a map.
    	if (testState == null) {
    		testState = Collections.emptyMap();
    	}
    	
    	// This TestExec exists only to resolve property references in cell text against the
    	// caller's test state.
    	final TestExec testExec = new TestExec(new TestCase(), ModuleCore.resources.get("autogen.dynexec.dtodatasets.XLSDTODataSet.str.4"), null, -1, -1);
    	testExec.setStateValues(testState, false, false);
        if (collectionObj != null && titles != null) {
            int nextRow = getNextRow(testState);
            // Past the last row, a null record is returned only when an at-end action is set;
            // otherwise makeValidNextRow picks the row to use.
            if (isAfterLastRow(nextRow) && getAtend() != null)
                return null;  
            setCurrentRow(makeValidNextRow(nextRow));
            	
            final Map<String,Object> record;
            // A current row outside the data still yields a record, holding only the row number
            // entry.
            if ((getSize() > 0) && (getCurrentRow() < getSize())) {
                record = new LinkedHashMap<String,Object>(titles.size());
                final Vector<CellValue> valueObj = collectionObj.get(getCurrentRow());
                if (valueObj != null) {
                	// Keys follow title order. For each title the row's cells are scanned for the
                	// same column index; each non-matching cell seen first writes "" for that
                	// title, and a match then overwrites it, so a title with no matching cell maps
                	// to "".
                	for(final CellValue titleObj : titles) {
                		for(final CellValue cellValueObj : valueObj) {
                            if (titleObj.getColNo() == cellValueObj.getColNo()){
                            	Object colValue = cellValueObj.getColValue();
                            	if (colValue instanceof String) {
                            		String colValueString = (String)colValue;
                            		colValue = testExec.parseInState(colValueString);
                            		// Text still holding a property after parsing is kept as is;
                            		// the logged row adds 2 to the index, one for the title row
                            		// and one for 1-based numbering, so data row 0 is reported as
                            		// row 2.
                            		if (TestExec.hasState((String)colValue)) {
                	            		cat.warn("Couldn't find value in current test state parsing LISA property, data set="+ 
                	            				this.getName() + ", row=" +  (this.getCurrentRow()+2) +  ", column=" + titleObj.getColValue() + ", value=" + colValue);
                            		}
                            	}
                                record.put((String)titleObj.getColValue(), colValue);
                                break; // go for the next title
                            }
                            // value at a column may still be empty if all values before it are empty at the current row
                            // to handle this we would put an empty dummy place holder for the Title Row value
                            record.put((String)titleObj.getColValue(), "");
                        }
                    }
                }
            }
            else
                record = new LinkedHashMap<String,Object>();
            // Adds a 1-based row number under the data set name plus "_RowNum"; for a data set
            // named Users at data row 0 the key is Users_RowNum with value "1".
            record.put(this.getName() + "_RowNum", String.valueOf(this.getCurrentRow()+1));
            return record;
        }
        else
            throw new TestRunException(ModuleCore.resources.get("autogen.test.DataFile.str.17", new String[] { loc }) , null);
    }

	/**
	 * Reads the work sheet named by 'sheet_name' into the title row and the
	 * collection of data rows.
	 * @throws TestRunException if the sheet is empty
	 */
	private synchronized void readCurrentSheet() throws TestRunException, IOException {

		// A sheet name that matches no entry falls back to sheet 0.
		final int sheetNo = getSheetNo();

		// The workbook is reloaded here, so the sheet content reflects the file at initialization
		// time rather than an earlier load.
		getWorkBook(loc);

		final Sheet sheetObj = wbObj.getSheetAt(sheetNo);

		final int lastRowNo = sheetObj.getLastRowNum();
		// getLastRowNum is 0 when at most the first row exists, so a sheet holding only a title
		// row is also treated as empty.
		if (lastRowNo == 0 || sheetObj.getPhysicalNumberOfRows() == 0) {
			collectionObj = null;
			throw new TestRunException(ModuleLegacy.resources.get("test.exceldatafile.empty") + " " + loc, null);
		}

		final int firstRow = firstRow(sheetObj);

		collectionObj = new Vector<Vector<CellValue>>();

		// A new formatter is made per read because DecimalFormat instances are not safe to share
		// across threads.
		final DecimalFormat threadSafeDecimalFormat = makeDecimalFormatter();
		// Reading stops at the first missing row or the first row whose cells are all blank; later
		// rows after such a gap are never read.
		for (int j = firstRow; j < lastRowNo+1; ++j) {
			final Row rowObj = sheetObj.getRow(j);
			if(rowObj==null) {
				break;
			}
			final Vector<CellValue> colValues = getColumnValues(sheetObj, rowObj, threadSafeDecimalFormat);
			if (colValues.size() == 0)
				break;
			collectionObj.add(colValues);

		}

		// First Row is Title row
		titles = collectionObj.get(0);
		collectionObj.remove(0);

		wbObj = null;
	}

	/**
	 * Creates a collection of values of columns for specified 'rowObj' of 'sheet'
	 * @param sheet
	 * @param rowObj
	 * @param threadSafeDecimalFormat 
	 * @return Collection of values of columns for specified rowObj, empty if all of them are blank.
	 */
	private Vector<CellValue> getColumnValues(final Sheet sheet, final Row rowObj, final DecimalFormat threadSafeDecimalFormat) {

		Vector<CellValue> colValues = new Vector<CellValue>();
		final int lastCellNo = rowObj.getLastCellNum();
		boolean allColumnsAreBlank = true;
		// getLastCellNum is one past the last cell index, so k covers every cell position; absent
		// cells add nothing, while blank cells add an empty string with their column index.
		for (int k = 0; k < lastCellNo; ++k) {
			final Cell cellObj = rowObj.getCell((short)k);

			if (cellObj != null) {
				final Object cellValue = getCellValue(sheet, cellObj, rowObj.getRowNum(), threadSafeDecimalFormat);
				if (cellValue != null) {
					colValues.add(new CellValue(k, cellValue));
					if (!StrUtil.isEmpty(cellValue.toString())) {
						allColumnsAreBlank = false;
					}
				} 
				else {
					colValues.add(new CellValue(k, ""));
				}
			}
		}
		// An all-blank row is returned as empty so readCurrentSheet treats it as the end of the
		// data.
		if (allColumnsAreBlank) {
			colValues = new Vector<CellValue>();
		}
		return colValues;
	}

	/**
	 * Case-insensitive match of sheet_name against the known names; returns 0 when nothing
	 * matches.
	 */
	private int getSheetNo() {

		int sheetNo = 0;
		for (int i = 0; i < workSheetNames.length; ++i) {
			if (workSheetNames[i].equalsIgnoreCase(sheet_name)) {
				sheetNo = i;
				break;
			}
		}
		return sheetNo;
	}

	/**
	 * Returns the value of a cell: a Date for date-formatted cells, a String
	 * otherwise, or null for blank cells.
	 */
	private Object getCellValue(final Sheet sheet, final Cell objCell, final int row, DecimalFormat threadSafeDecimalFormat) {
		final XLSUtils xlsUtils = new XLSUtils(wbObj, threadSafeDecimalFormat);
		Object cellValue = null;
		// Numbers become strings through XLSUtils with the given formatter, date-formatted numbers
		// become Date objects, booleans become "true" or "false", and blank or other cell types
		// yield null.
		switch (objCell.getCellType()) {

		case Cell.CELL_TYPE_NUMERIC:
			if (DateUtil.isCellDateFormatted(objCell)) {
				cellValue = objCell.getDateCellValue();
			} else {
				cellValue = xlsUtils.convertXLSNumber2String(objCell.getNumericCellValue());
			}
			break;

		case Cell.CELL_TYPE_STRING:
			cellValue = objCell.getStringCellValue();
			break;

		case Cell.CELL_TYPE_FORMULA:
			// get the results of the formula
			cellValue = xlsUtils.getFormulaResult(sheet, objCell, row);
			// Handling for when the result is numeric...
			// check for date values first
			try {
				// A date-formatted formula result arrives as numeric text and is converted to a
				// Date; if the text does not parse or the check throws, the formula result is kept
				// as returned.
				if (DateUtil.isCellDateFormatted(objCell)) {
					cellValue = DateUtil.getJavaDate(Double.parseDouble((String)cellValue));
				}
			} catch (IllegalStateException e) {
				if (cat.isDebugEnabled()) {
					cat.debug("Exception occurred calling isCellDateFormatted().", e );
				}
			} catch (NumberFormatException e) {
				if (cat.isDebugEnabled()) {
					cat.debug("Exception occurred calling isCellDateFormatted().", e );
				}
			}
			break;

		case Cell.CELL_TYPE_BLANK:
			cellValue = null;
			break;

		case Cell.CELL_TYPE_BOOLEAN:
			cellValue = (objCell.getBooleanCellValue()? Boolean.TRUE : Boolean.FALSE).toString();
			break;
		}

		return cellValue;
	}

	/**
	 * Returns index of the row having first column. Any blank/empty
	 * row before the Title row will be ignored.
	 */
	private int firstRow(final Sheet sheetObj) {

		int firstRow = 0;
		// Counts how many row indexes up to the last row have no row object; 0 means no gaps, so
		// the title row is row 0.
		final int initialRow = sheetObj.getLastRowNum()+1 - sheetObj.getPhysicalNumberOfRows();

		if (initialRow == 0) {
			firstRow = initialRow;
		} else {
			// Returns the first row at or before that count that has physical cells. With rows 2
			// to 4 present, last row 4 and 3 physical rows give 2, so rows 0 to 2 are scanned and
			// row 2 is chosen; if none has cells, 0 is returned.
			for (int i=0; i<=initialRow; ++i) {
				final Row rowObj = sheetObj.getRow(i);
				if(rowObj!=null) {
					final int cellNos = rowObj.getPhysicalNumberOfCells();
					if (cellNos != 0) {
						firstRow = i;
						break;
					}
				}
			}
		}
		return firstRow;
	}


	/**
	 * Prepares parameters needed in GUI or for initialization
	 * @return ParameterList
	 * @throws RemoteException   
	 */
	@Override
	public synchronized ParameterList getParameters() throws RemoteException {

		final ParameterList p = super.getParameters();

		// The location parameter is typed InputStream, with an empty string when no location is
		// set.
		p.addParameter(new Parameter(ModuleLegacy.resources.get("test.exceldatafile.fileparam"), LOCATION, loc == null ? "" : loc, InputStream.class, true));

		// Without known sheet names the choice list offers only "sheet1"; an existing SHEETNAME
		// parameter from the superclass supplies the sheet names instead of this object's list.
		if (workSheetNames == null) {
			p.addParameter(new Parameter(ModuleLegacy.resources.get("test.exceldatafile.sheetparam"), SHEETNAME, sheet_name == null ? "sheet1" : sheet_name, new String[] {"sheet1"}, true));
		} else {
			if (p.containsKey(SHEETNAME)) {
				final Parameter param = p.getParameter(SHEETNAME);
				final String[] sheetNames = (String[]) param.getType();
				param.setValue(sheet_name == null ? "sheet1" : sheet_name);
				setWorkSheetNames(sheetNames);
			} else {
				p.addParameter(new Parameter(ModuleLegacy.resources.get("test.exceldatafile.sheetparam"), SHEETNAME, sheet_name == null ? "sheet1" : sheet_name, workSheetNames, true));
			}
		}
		return p;
	}
	@Override
	public void initialize(Element dataset, Map<String,?> tcProps) throws TestDefException {
		try {
			// The XML path may show a dialog to fix a missing file; if the user gives up,
			// initialization returns quietly and no rows are loaded.
			setLocation(XMLUtils.getChildText(XMLUtils.findChildElement(dataset, LOCATION)));
			// attempt to generate the sheetnames based on location entered
			if(loc!=null) {
			    if (!getWorkBook(true))
			        return;
			    generateSheetNames();
			}
			setSheetName(XMLUtils.getChildText(XMLUtils.findChildElement(dataset, SHEETNAME)));

			// In the GUI a missing sheet name or location only warns and leaves the data unloaded;
			// headless runs fail with a TestDefException.
			if (getSheetName() == null || getLocation() == null) {
				if (LicenseHelper.isGUI())
					JOptionPane.showMessageDialog(LisaFrame.getMe(), ModuleLegacy.resources.get("test.exceldatafile.needstuff"), ModuleLegacy.resources.get("test.exceldatafile.badinit"), JOptionPane.WARNING_MESSAGE);
				else
					throw new TestDefException(name, ModuleLegacy.resources.get("test.exceldatafile.needstuff"), null);
				return;
			}

			readCurrentSheet();
		} catch (TestDefException e) {
			throw e;
		} catch (Exception ex) {
			throw new TestDefException(name, ModuleLegacy.resources.get("test.exceldatafile.readprob") + loc, ex);
		}
	}
	@Override
	public void initialize(ParameterList pl, TestExec ts) throws TestDefException {
		try {
			// The location is resolved against the given TestExec, and the workbook is loaded
			// without any dialog; a failed load only logs here.
			setLocation(ts.parseInState(pl.getParameterValue(LOCATION)));
			if (loc != null)
				getWorkBook();

			if (pl.containsKey(SHEETNAME)) {
				final Parameter param = pl.getParameter(SHEETNAME);
				// Sheet names come from the parameter's choice list rather than from the workbook,
				// so getSheetNo maps the sheet name against that list.
				final String[] sheetNames = (String[]) param.getType();
				setWorkSheetNames(sheetNames);
			}

			setSheetName(pl.getParameterValue(SHEETNAME));

			if (getSheetName() == null || getLocation() == null)
				throw new TestDefException(name, ModuleLegacy.resources.get("test.exceldatafile.needstuff"), null);

			readCurrentSheet();
		} catch (TestDefException e) {
			throw e;
		} catch (Exception ex) {
			throw new TestDefException(name, ModuleLegacy.resources.get("test.exceldatafile.badinit"), ex);
		}
	}

	@Override
	public synchronized int getSize() {
		return (collectionObj != null) ? collectionObj.size() : 0;
	}

	@Override
	public synchronized void validateData(Map<Serializable,Serializable> testState) throws RemoteException, TestRunException {
		try {
			checkValid(testState);
		} catch (TestDefException e) {
			cat.warn("DataFile Data set '" + name + "' is invalid.");
			throw new TestRunException(e.getMessage(), e);
		}

		if (collectionObj == null || titles == null || titles.size() == 0 || collectionObj.size() == 0) {
			throw new TestRunException(ModuleCore.resources.get("autogen.test.DataFile.str.17", new String[] { loc }), null);
		}
	}

	@Override
	public synchronized void destroy() throws java.rmi.RemoteException {
		// Drops loaded rows and any workbook before the superclass cleanup; getNextRecord then
		// fails until the set is initialized again.
		collectionObj = null;
		wbObj = null;
		titles = null;
		super.destroy();
	}

	/**
	 * Formats without grouping and with up to 99 integer and fraction digits, dropping the decimal
	 * point for whole values, so 1234567.0 becomes "1234567" and 0.125 stays "0.125".
	 */
	private DecimalFormat makeDecimalFormatter() {
		DecimalFormat decimalFormat = new DecimalFormat();
		decimalFormat.setGroupingUsed(false);
		decimalFormat.setMaximumIntegerDigits(99);
		decimalFormat.setMaximumFractionDigits(99);
		decimalFormat.setGroupingUsed(false);
		decimalFormat.setDecimalSeparatorAlwaysShown(false);
		return decimalFormat;
	}
}
