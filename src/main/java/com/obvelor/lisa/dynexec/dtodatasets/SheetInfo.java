package com.obvelor.lisa.dynexec.dtodatasets;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Details of the layout of a spreadsheet with a corresponding DTO.
 *
 * A sheet is expected to hold the bean spec in its first non-empty row, the DTO class name in the next
 * non-empty row (each optionally preceded by a label cell containing a colon), and a header row of field
 * names that contains a "Primary Key" cell. Data starts two rows below that header row.
 */
public class SheetInfo {

	private static final Logger logger = Logger.getLogger(SheetInfo.class);

	private Workbook book;
	private Sheet sheet;
	private String beanSpec;
	private String parentDTO;
	private Class<?> dtoClass;
	private PropertyDescriptor[] propertyDescriptors;
	private String[] fields;

	/* indexes are 0 based */
	private int dataStartRow;
	private int dataStartCol;
	private boolean version1;
	private int index;

	/**
	 * Reads the layout of every non-blank sheet in the workbook.
	 * @param book workbook to read
	 * @return sheet infos keyed by bean spec
	 * @throws ClassNotFoundException
	 * @throws IntrospectionException
	 */
	static Map<String, SheetInfo> makeSheetInfoMap(Workbook book) throws ClassNotFoundException, IntrospectionException {
		Map<String, SheetInfo> map = new HashMap<String, SheetInfo>();
		XLSUtils utils = new XLSUtils(book);
		int sheetCount = book.getNumberOfSheets();
		for (int i = 0; i < sheetCount; i++) {
			Sheet sheet = book.getSheetAt(i);
			/* this is for recognizing "blank" spreadsheets--these have first row 0 and last row 0 */
			if (sheet.getFirstRowNum() == 0 && sheet.getLastRowNum() == 0)
				continue;
			/* the bean spec is in the first non-empty row */
			int specRow = utils.findFirstRow(sheet, 0);
			// Holds the first non-empty column of the spec row; it moves one column right when
			// that cell is a label containing a colon.
			int specCol = utils.findFirstCol(sheet, specRow);
			/* cell value with a colon in it instead? */
			if (cellHasColon(utils, sheet, specRow, specCol))
				specCol++;
			Cell spec = utils.getCell(sheet, specRow, specCol);
			/* the class name is in the next non-empty row */
			int classRow = utils.findFirstRow(sheet, specRow + 1);
			int classCol = utils.findFirstCol(sheet, classRow);
			/* cell value with a colon in it instead? */
			if (cellHasColon(utils, sheet, classRow, classCol))
				classCol++;
			Cell cls = utils.getCell(sheet, classRow, classCol);
			/* before reading the fields, find the "Primary Key" header row and set up the offset */
			int dataRow = findIndexOfDataRow(sheet); /* this is 0 based */
			if (dataRow == -1) {
				throw new RuntimeException(ModuleCore.resources.get("autogen.dynexec.dtodatasets.SheetInfo.str.0",new String[]{
																																															 "Primary Key"
				}));
			}
			int firstCol = utils.findFirstCol(sheet, dataRow);
			// The bean spec is set before the DTO class and fields are read, and the map key is
			// taken from it, so two sheets with the same spec leave only the later one in the map.
			SheetInfo sheetInfo = new SheetInfo(book);
			sheetInfo.setSheet(sheet);
			sheetInfo.setBeanSpec(utils.getCellValue(sheet, spec, specRow));
			// Loading the class also reads its bean properties, so a bad class name fails the
			// whole map with ClassNotFoundException.
			sheetInfo.setDtoClass(utils.getCellValue(sheet, cls, classRow));
			// Example: a "Primary Key" header found at row 4 puts the first data row at 6, which
			// leaves row 5 between the header and the data.
			sheetInfo.setDataStartRow(dataRow + 2); /* data begins two rows below the header row */
			sheetInfo.setDataStartCol(firstCol);
			sheetInfo.readFields(dataRow, firstCol);
			// This must run after readFields, because it inspects the first header fields.
			sheetInfo.figureOutOurDaddy();
			sheetInfo.setIndex(i);
			map.put(sheetInfo.getBeanSpec(), sheetInfo);
		}
		return map;
	}


	/**
	 * Identify the data row by looking for a cell with "Primary Key" in it.  Return the 0-based row index.
	 * @param worksheet
	 * @return index from 0 or -1 if it's not found
	 */
	private static int findIndexOfDataRow(Sheet worksheet) {
		/* check it from the top, each row and column */
		for (int i = 1; i <= worksheet.getLastRowNum(); i++) {
			// The search starts at row 1, so a "Primary Key" cell in row 0 is never found.
			Row row = worksheet.getRow(i);
			if (row == null)
				continue;
			for (short j = 0; j <= row.getPhysicalNumberOfCells(); j++) {
				Cell cell = row.getCell(j);
				if (cell == null)
					continue;
				try {
					if ("Primary Key".equals(cell.getRichStringCellValue().getString()))
						return i;
				} catch (Exception any) {
					/* these can throw exceptions--ignorable */
					logger.debug("Couldn't get string value of cell.", any);
				}
			}
		}
		return -1;
	}


	private static boolean cellHasColon(XLSUtils utils, Sheet sheet, int row, int col) {
		String cv = StrUtil.safeString(utils.getCellValue(sheet, row, col));
		// A null cell value becomes an empty string here, so a missing cell counts as having no
		// colon.
		return cv.indexOf(':') != -1;
	}


	/**
	 * Find the set of fields--all cells of the header row from firstCol up to the first empty cell
	 * (a contiguous block).
	 * @param headerRow
	 * @param firstCol
	 */
	private void readFields(int headerRow, int firstCol) {
		XLSUtils utils = new XLSUtils(book);
		LinkedList<String> f = new LinkedList<String>();
		int i = firstCol;
		for (;;) {
			// Reading stops at the first empty header cell, so a gap cuts off any later columns.
			// An empty first cell leaves the field array empty.
			String s = utils.getCellValue(sheet, headerRow, i);
			if (StrUtil.isEmpty(s)) {
				break;
			}
			f.add(s);
			i++;
		}
		fields = f.toArray(new String[f.size()]);
	}


	/**
	 * Figure out our daddy--except sometimes we don't have one.
	 * Finds it in the Version 2 case or the first field in the case of the V1.
	 */
	private void figureOutOurDaddy() {
		// With no fields, parentDTO stays null and version1 stays false.
		if (fields.length == 0)
			return;
		// In a version 1 layout the first header names the parent DTO. In version 2 the first
		// header is "Primary Key" and the parent follows it. If "Primary Key" is the only header,
		// there is no parent.
		if (!(fields[0].equals("Primary Key"))) {
			parentDTO = fields[0];
			version1 = true;
			return;
		}
		if (fields.length > 1) {
			parentDTO = fields[1];
			version1 = false;
		}
	}


	static SheetInfo getSheetInfoByBeanSpec(Map<String, SheetInfo> m, String beanSpec) {
		return m.get(beanSpec);
	}


	static List<SheetInfo> findAllChildrenOfDTO(Map<String, SheetInfo> map, String dtoClass) {
		List<SheetInfo> list = new LinkedList<SheetInfo>();
		for (SheetInfo sheetInfo : map.values()) {
			// Matches parent names exactly, including case, and returns an empty list when no
			// sheet names that parent.
			if (sheetInfo.parentDTO != null && sheetInfo.parentDTO.equals(dtoClass))
				list.add(sheetInfo);
		}
		return list;
	}


	public SheetInfo(Workbook book) {
		super();
		this.book = book;
	}


	public Workbook getBook() {
		return book;
	}


	public Sheet getSheet() {
		return sheet;
	}


	public void setSheet(Sheet sheet) {
		this.sheet = sheet;
	}


	public String getBeanSpec() {
		return beanSpec;
	}


	public void setBeanSpec(String beanSpec) {
		this.beanSpec = beanSpec;
	}


	public Class<?> getDtoClass() {
		return dtoClass;
	}


	public String getParentDTO() {
		return parentDTO;
	}


	public boolean isVersion1() {
		return version1;
	}


	public void setDtoClass(String dtoClass) throws ClassNotFoundException, IntrospectionException {
		Class<?> cls = Environment.getClassLoader().loadClass(dtoClass);
		setDtoClass(cls);
	}


	public void setDtoClass(Class<?> dtoClass) throws IntrospectionException {
		this.dtoClass = dtoClass;
		readBeanProps();
	}


	public int getDataStartRow() {
		return dataStartRow;
	}


	public void setDataStartRow(int dataStartRow) {
		this.dataStartRow = dataStartRow;
	}


	public int getDataStartCol() {
		return dataStartCol;
	}


	public void setDataStartCol(int dataStartCol) {
		this.dataStartCol = dataStartCol;
	}


	public int getIndex() {
		return index;
	}


	public void setIndex(int index) {
		this.index = index;
	}


	private void readBeanProps() throws IntrospectionException {
		propertyDescriptors = JavaBeanUtils.getPropsFor(dtoClass, true);
	}


	public PropertyDescriptor[] getProperties() {
		return propertyDescriptors;
	}


	public String[] getFields() {
		return fields;
	}


	public PropertyDescriptor getPropFor(String field) {
		// Matches names ignoring case and returns null when no property matches. This needs
		// setDtoClass to have run first, or propertyDescriptors is null.
		for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
			if (field.equalsIgnoreCase(propertyDescriptor.getName()))
				return propertyDescriptor;
		}
		return null;
	}


	/**
	 * Find the field index corresponding to a bean property.
	 * @param bean bean info
	 * @return index from 0 or -1 if not found
	 */
	public int findFieldIndexForBean(PropertyDescriptor bean) {
		for (int i = 0; i < fields.length; i++) {
			String field = fields[i];
			// Case is ignored, so the header "FirstName" matches the property "firstName".
			if (field.equalsIgnoreCase(bean.getName()))
				return i;
		}
		return -1;
	}

}
