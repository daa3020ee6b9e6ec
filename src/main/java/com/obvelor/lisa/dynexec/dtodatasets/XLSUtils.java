package com.obvelor.lisa.dynexec.dtodatasets;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.DateUtils;

import java.text.DecimalFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * helper class for handling excel
 * 
 */
public class XLSUtils {

   /**
    * Shares the reader's Log instance, so messages from this helper appear under the reader's log
    * category.
    */
   static Log log = DTOXLSReader.log;

   private Workbook book;
   
   /**
    * One instance serves every numeric conversion of this object. java.text.DecimalFormat is not
    * synchronized, so an instance shared between threads needs outside locking.
    */
   DecimalFormat decimalFormat = null;

   
   /**
    * @param book
    * @param threadSafeDecimalFormat - the format used to turn numeric cell values into strings
    */
   public XLSUtils(Workbook book, DecimalFormat threadSafeDecimalFormat) {

      this.book = book;
      this.decimalFormat = threadSafeDecimalFormat;
   }

   /**
    * Default format uses no grouping and no trailing separator, with up to 99 integer and fraction
    * digits. It uses default-locale symbols, so 1234.5 becomes "1234.5" (or "1234,5"), and 3.0
    * becomes "3".
    */
   public XLSUtils(Workbook book) {

      this.book = book;
      this.decimalFormat = new DecimalFormat();
      this.decimalFormat.setGroupingUsed(false);
      decimalFormat.setMaximumIntegerDigits(99);
      decimalFormat.setMaximumFractionDigits(99);
      decimalFormat.setGroupingUsed(false);
      decimalFormat.setDecimalSeparatorAlwaysShown(false);
   }

   Cell findUpperLeftCell(Sheet sheet) {

      return findUpperLeftCell(sheet, 0);
   }

   /**
    * The row is found first, and the column is searched only in that row. On an empty sheet both
    * fall back to 0, so this yields the cell at row 0, column 0, or null if it doesn't exist.
    */
   Cell findUpperLeftCell(Sheet sheet, int fromRow) {

      final int row = findFirstRow(sheet, fromRow); // finds the first row with contents in it
      final int col = findFirstCol(sheet, row); // finds the first column in the row specified that has contents in it
      
      return getCell(sheet, row, col);
   }

   /**
    * Returns null when either the row or the cell is absent.
    */
   Cell getCell(Sheet sheet, int row, int col) {

      Row rowObj = sheet.getRow(row);
      if (rowObj == null)
         return null;
      
      return rowObj.getCell((short) col);
   }

   /**
    * <p>Return the first column with contents in it,
    * if none found, return 0 instead.</p>
    * @param sheet
    * @param row
    * @return 
    */
   int findFirstCol(Sheet sheet, int row) {

      Row rowObj = sheet.getRow(row);
      if (rowObj == null)
         return 0;
      // getLastCellNum is one past the last cell index, or -1 for a row with no cells, hence the
      // exclusive loop bound below.
      final int lastCellNo = rowObj.getLastCellNum();
      if (lastCellNo == 0 || lastCellNo == -1)
         return 0; // No cells at all in this row.
      
      // Stops at the first existing cell object, even if that cell is blank.
      for (int k = 0; k < lastCellNo; ++k) {
         Cell cellObj = rowObj.getCell((short) k);
         if (cellObj != null) {
            return k; // first cell
         }
      }

      // Some rows don't have any Cells, so it's probably not serious to return 0
      return 0; 
   }

   /**
    * <p>Return the first row with contents in it, 
    * if none found, return 0 instead.</p>
    * 
    * @param sheet
    * @param from - row number to start searching at
    * @return
    */
   int findFirstRow(Sheet sheet, int from) {

      if (sheet.getPhysicalNumberOfRows() == 0)
         return 0;
      
      // Inclusive bound, because getLastRowNum is the 0-based index of the last row. A miss from
      // "from" onward also returns 0, which looks the same as a hit on row 0.
      for (int i = from; i <= sheet.getLastRowNum(); ++i) {
         Row rowObj = sheet.getRow(i);
         if (rowObj != null) {
            final int cellNos = rowObj.getPhysicalNumberOfCells();
            if (cellNos != 0)
               return i;
         }
      }
      return 0;
   }

   /**
    * Returns the value of the cell at the given row and column as a string,
    * or null if there is no such cell.
    * 
    * @param sheet - The sheet to read from
    * @param row - row number within the given sheet
    * @param col - column number within the given sheet
    * @return the value of the cell as a string 
    */
   public String getCellValue(Sheet sheet, int row, int col) {

      Cell cell = getCell(sheet, row, col);
      return getCellValue(sheet, cell, row);
   }

   /**
    * Gives null for a missing sheet or cell, and for blank and error cells. Formula cells are
    * evaluated rather than returned as formula text.
    */
   String getCellValue(Sheet sheet, Cell objCell, int row) {

      if (sheet == null || objCell == null) {
         return null;
      }

      String cellValue = null;
      switch (objCell.getCellType()) {
         case Cell.CELL_TYPE_BLANK :
            break;
         case Cell.CELL_TYPE_STRING :
            cellValue = objCell.getStringCellValue();
            break;
         case Cell.CELL_TYPE_NUMERIC :
            cellValue = convertXLSNumber2String(objCell.getNumericCellValue());
            break;
         case Cell.CELL_TYPE_BOOLEAN :
            cellValue = Boolean.toString(objCell.getBooleanCellValue());
            break;
         case Cell.CELL_TYPE_FORMULA :
            cellValue = getFormulaResult(sheet, objCell, row);
            break;
         case Cell.CELL_TYPE_ERROR :
            cellValue = null;
            break;
         default :
            // ignoring the unexpected type
      }
      return cellValue;
   }

   /**
    * Reads a cell as a date: Excel dates, date formatted formulas
    * and RFC 3339 date strings are accepted.
    * 
    * @param sheet
    * @param objCell
    * @return
    */
   Date getCellValueAsDate(Sheet sheet, Cell objCell) {

      if (sheet == null || objCell == null) {
         return null;
      }

      switch (objCell.getCellType()) {
         case Cell.CELL_TYPE_BLANK :
            break;
         case Cell.CELL_TYPE_STRING :
            try {
               // Only NumberFormatException is caught; on that failure the code falls through to
               // the warning and returns null.
               return DateUtils.parseRFC3339DateString(objCell.getRichStringCellValue().getString());
            } catch (NumberFormatException nfe) {
               log.debug("Couldn't parse RFC 3339 date/time string: " + objCell.getRichStringCellValue().getString());
            }
            break;
         case Cell.CELL_TYPE_NUMERIC :
            // Rejects only negative serials. The cell's display format is not consulted, so a
            // plain number such as 42 is read as a date.
            if (HSSFDateUtil.isValidExcelDate(objCell.getNumericCellValue())) { // Should parse to a Excel date only if it is one
               return HSSFDateUtil.getJavaDate(objCell.getNumericCellValue()); 
            }
            break;
         case Cell.CELL_TYPE_FORMULA :
            // what if the format pattern is that of a time, instead of a date?
            if (DateUtil.isCellDateFormatted(objCell)) {
               // Evaluated only for date-formatted cells; a non-numeric result falls through to
               // null.
               CellValue cv = book.getCreationHelper().createFormulaEvaluator().evaluate(objCell);
               if (cv != null && cv.getCellType() == Cell.CELL_TYPE_NUMERIC)
                  return HSSFDateUtil.getJavaDate(cv.getNumberValue());
            }
            break;
         default :
            // ignoring the unexpected type
      }
      // Every non-date outcome, blank cells included, is logged and returns null.
      log.warn("Invalid date, cell value="+objCell.toString());
      return null;
   }

   // formats the number with the configured decimal format
   public String convertXLSNumber2String(double number) {

      return decimalFormat.format(number);
   }

   public String getFormulaResult(Sheet sheet, Cell cellObj, int row) {

      String value = null;

      // use formula evaluator to handle formulas properly.      
      FormulaEvaluator evaluator = book.getCreationHelper().createFormulaEvaluator();

      evaluator.evaluate(cellObj);
      
      if (cellObj != null) {
         CellValue cValue = evaluator.evaluate(cellObj);
         if (cValue != null) {
            // Unlike getCellValue, a blank result gives "" here. An error result gives its numeric
            // error code as text.
            switch (cValue.getCellType()) {
               case Cell.CELL_TYPE_STRING :
                  value = cValue.getStringValue();
                  break;
               case Cell.CELL_TYPE_NUMERIC :
                  value = convertXLSNumber2String(cValue.getNumberValue());
                  break;
               case Cell.CELL_TYPE_BOOLEAN :
                  value = Boolean.toString(cValue.getBooleanValue());
                  break;
               case Cell.CELL_TYPE_ERROR :
                  value = cValue.getErrorValue() + ""; 
                  break;
               case Cell.CELL_TYPE_BLANK :
                  value = "";
                  break;
               default :
                  value = null;
            }
         }
      }
      return value;
   }

   /**
    * Writes a string value into the given cell, creating
    * the row and the cell if they don't exist yet.
    * 
    * @param sheet - The sheet to which we are going to write
    * @param row - row number within the given sheet
    * @param col - column number within the given sheet
    * @param value - the value that we're going to write into the sheet
    */
   public void writeInCell(Sheet sheet, int row, int col, String value) {

      writeInCell(sheet, row, col, value, false);
   }

   /**
    * Writes a string value into the given cell, creating
    * the row and the cell if they don't exist yet.
    * 
    * @param sheet - The sheet to which we are going to write
    * @param row - row number within the given sheet
    * @param col - column number within the given sheet
    * @param value - the value that we're going to write into the sheet
    * @param wrap - If true, wrap text in given cell
    */
   public void writeInCell(Sheet sheet, int row, int col, String value, boolean wrap) {

      // Creates a row if we need a new one.
      Row rowObj = sheet.getRow(row);
      if (rowObj == null)
         rowObj = sheet.createRow(row);
      
      // Creates a cell if we need a new one.
      Cell cellObj = rowObj.getCell((short) col);
      if (cellObj == null)
         cellObj = rowObj.createCell((short) col);
      
      // Typed as string before the value is set, so a cell that held a number or formula now holds
      // text.
      cellObj.setCellType(Cell.CELL_TYPE_STRING);

      if (wrap) {
         // A new style is added to the workbook on each wrapped write. It replaces the cell's
         // existing style entirely.
         CellStyle cs = book.createCellStyle();
         cs.setWrapText(true);
         cellObj.setCellStyle(cs);
      }
      cellObj.setCellValue(value);
   }

   /**
    * Converts a Date to the RFC 3339 Date String format.
    * 
    * @param sheet
    * @param row
    * @param col
    * @param value
    */
   public void writeInCell(Sheet sheet, int row, int col, Date value) {

      // Creates a row if we need a new one.
      Row rowObj = sheet.getRow(row);
      if (rowObj == null)
         rowObj = sheet.createRow(row);
      
      // Creates a cell if we need a new one.
      Cell cellObj = rowObj.getCell((short) col);
      if (cellObj == null)
         cellObj = rowObj.createCell((short) col);
      
      cellObj.setCellType(Cell.CELL_TYPE_STRING);

      // Dates are stored as RFC 3339 text, the same form getCellValueAsDate parses back from
      // string cells.
      cellObj.setCellValue(DateUtils.rfc3339(value));
   }

   /** 
    * Receives a column index and a sheet and
    * creates a column-wide date style that all cells in that column will
    * inherit, effectively making it a date column.
    * 
    * @param sheet
    * @param columnIndex
    */
   public void formatColumnAsDate(Sheet sheet, int columnIndex) {

      // The pattern comes from the resource bundle. A new style is added on each call, and only
      // cells without their own style show it.
      CellStyle cellStyle = book.createCellStyle();
      CreationHelper createHelper = book.getCreationHelper();
      cellStyle.setDataFormat(createHelper
                     .createDataFormat()
                     .getFormat(ModuleCore.resources.get("autogen.dynexec.dtodatasets.XLSUtils.str.0")));
      sheet.setDefaultColumnStyle((short) columnIndex, cellStyle);
   }
}
