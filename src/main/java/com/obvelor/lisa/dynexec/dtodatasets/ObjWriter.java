package com.obvelor.lisa.dynexec.dtodatasets;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.StaticCtor;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.DateUtils;
import com.obvelor.util.StrUtil;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Utility used to write DTO objects into spreadsheet rows.  Given a dataset and target bean spec, it initializes the XLS workbook, figures out what the
 * primary keys are at each sheet, it walks the object graph, writing out the data associated with the target bean spec object, and grabs instances of those
 * objects that the target bean spec object references (i.e. foreign keys), writes those objects in the object graph (all ObjWriter instances share the
 * same reference maps)
 */
public class ObjWriter
{

  private static Logger logger = Logger.getLogger(ObjWriter.class);

  /**
   * The object that will be written into an XLS worksheet row
   */
  private Object instance;

  /**
   * The SheetInfo object associated with the object specified in "instance" -- used to extract basic sheet info such as workbook,
   * worksheet, where data starts, etc..
   */
  private SheetInfo sheetInfo;

  /**
   * Info about all the sheets in the workbook
   */
  private Map<String, SheetInfo> sheetInfoMap;

  /**
   * Used to resolve state references in the dataset settings
   */
  private TestExec testExec;

  /**
   * True only for the 'original' object writer.  In other words, if a caller kicked off this object writer to write a dtoinstance to a given worksheet and
   * caused recursive invocations of object writers to write the DTO instances' children,<br/>
   * ObjWriter mainObjWriter = new ObjWriter(...);<br/>
   * mainObjWriter.writeObject(); // this will recursively create other (child) object writers to write nested objects<br/>
   * This isPrimarySheet flag is set to true for the mainObjWriter alone.
   */
  private boolean isPrimarySheet;

  /**
   * The dataset containing the info necessary to write a bean instance
   */
  private XLSDTODataSet dataSet;

  /**
   * A convenience utility to simplify XLS cell data reads and writes
   */
  private XLSUtils xlsUtils;

  /**
   * The row index cells are written to (the row after the last one in the sheet)
   */
  private int writeRowIndex = -1;

  /**
   * The primary key for the given sheet info object and object instance
   */
  private String primaryKey;

  /**
   * A foreign key to associate obj instance with its parent obj
   */
  private String foreignKey;

  /**
   * Map to keep a dictionary of known object references in order to avoid re-writing the same object over and over.
   * Data structure note: Map key is the class name & Map value is the map of objects mapped to their respective foreign key (within that sheet/key)
   */
  private Map<String, Map<Object, String>> referencedObjectMaps;

  /**
   * Primary constructor
   */
  public ObjWriter(XLSDTODataSet dataSet, Object instance, TestExec testExec) throws IOException, ClassNotFoundException, IntrospectionException
  {
    if (dataSet == null)
      throw new NullPointerException("dataSet");
    if (instance == null)
      throw new NullPointerException("instance");
    if (testExec == null)
      throw new NullPointerException("testExec");
    this.dataSet = dataSet;
    this.instance = instance;
    this.testExec = testExec;

    // Only this constructor marks the writer as primary and creates the reference maps that every
    // child writer shares.
    isPrimarySheet = true;
    referencedObjectMaps = new HashMap<String, Map<Object, String>>();
    initializeSpreadsheet();
    initializePrimaryKey();
  }

  /**
   * Private constructor used to write child objects referenced by other objects.
   */
  private ObjWriter(Object instance, SheetInfo sheetInfo, Map<String, SheetInfo> sheetInfoMap, XLSUtils xlsUtils, TestExec testExec,
      Map<String, Map<Object, String>> referencedObjectMaps, String foreignKey)
  {
    this.instance = instance;
    this.sheetInfo = sheetInfo;
    this.sheetInfoMap = sheetInfoMap;
    this.xlsUtils = xlsUtils;
    this.testExec = testExec;
    this.referencedObjectMaps = referencedObjectMaps;
    this.foreignKey = foreignKey;
    this.isPrimarySheet = false;

    // Child writers reuse the parent's workbook and maps, so their key comes from the same
    // in-memory sheets.
    initializePrimaryKey();
  }

  /**
   * Initializes the spreadsheet stuff we need in order to write the bean/object instance -- i.e. loads it, makes the reference maps..
   * @throws IOException
   * @throws IntrospectionException
   * @throws ClassNotFoundException 
   */
  private void initializeSpreadsheet() throws IOException, ClassNotFoundException, IntrospectionException
  {
    FileInputStream fileInputStream = null;
    try
    {
      // The workbook is read fully into memory, so the input stream can be closed once it is
      // built; the same location is overwritten later on save.
      fileInputStream = new FileInputStream(testExec.parseInState(dataSet.getLocation()));
      BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
      HSSFWorkbook workbook = new HSSFWorkbook(bufferedInputStream);
      this.sheetInfoMap = SheetInfo.makeSheetInfoMap(workbook);
      Class<?> dtoClass = Environment.getClassLoader().loadClass(testExec.parseInState(dataSet.getDtoClass()));
      sheetInfo = SheetInfo.getSheetInfoByBeanSpec(sheetInfoMap, dtoClass.getName());
      // One XLSUtils instance on this workbook is shared by all child writers.
      xlsUtils = new XLSUtils(sheetInfo.getBook());
    }
    finally
    {
      if (fileInputStream != null)
        fileInputStream.close();
    }
  }

  /**
   * Determines the primary key of the target spreadsheet -- basically it figures out the max number at the column where the
   * primary key is located, and then it adds +1.  If the target spreadsheet does not have a valid (number format) primary key in any of its
   * rows, it defaults to "1".
   */
  private void initializePrimaryKey()
  {
    List<Integer> primaryKeys = new ArrayList<Integer>();
    int primaryKeyColumnIndex = sheetInfo.getDataStartCol();
    // Rows are always appended after the last physical row, never written over existing ones.
    writeRowIndex = sheetInfo.getSheet().getLastRowNum() + 1;
    for (int i = sheetInfo.getDataStartRow(); i <= sheetInfo.getSheet().getLastRowNum(); i++)
    {
      String cellValue = xlsUtils.getCellValue(sheetInfo.getSheet(), i, primaryKeyColumnIndex);
      if (cellValue != null)
      {
        try
        {
          primaryKeys.add(Integer.parseInt(cellValue));
        }
        catch (NumberFormatException ignore)
        {}
      }
    }
    // no numeric primary key in the worksheet -- primary key must be number 1
    if (primaryKeys.isEmpty())
      primaryKey = "1";
    else
    {
      Collections.sort(primaryKeys);
      // Non-numeric or empty key cells are skipped, so keys 2, "x" and 7 give a next key of 8.
      primaryKey = String.valueOf(primaryKeys.get(primaryKeys.size() - 1) + 1);
    }
  }

  /**
   * Given the object instance, writes the object to the sheet info's worksheet
   */
  public String writeObject() throws IOException, IntrospectionException
  {
    // arrays & collections are handled in the same way
    // if the object is an array type that does not contain simple elements (Strings, Integers, etc..)
    if (JavaBeanUtils.isArrayType(instance.getClass()) && !JavaBeanUtils.isSimpleArray(instance.getClass()))
    {
      // each element goes to a new row with its own primary key
      for (int i = 0; i < Array.getLength(instance); i++)
      {
        writeObjectAux(Array.get(instance, i), true);
        // The key is recomputed after each element because the row just written now holds the
        // largest key; with keys 1..3 present the first element gets 4, the next 5. The write row
        // also moves to the new last row plus one.
        initializePrimaryKey();
      }
    }
    else if (JavaBeanUtils.isCollectionType(instance.getClass()))
    {
      Method iteratorMethod = JavaBeanUtils.getIteratorMethod(instance.getClass());
      if (iteratorMethod == null)
      {
        logger.info("A collection instance was found but couldn't be written: there's no method to iterate over the contents.");
        // A collection without an iterator method writes nothing, including no child sheets, and
        // the workbook is not saved.
        return null;
      }
      try
      {
        Iterator<?> iterator = (Iterator<?>) iteratorMethod.invoke(instance);
        while (iterator.hasNext())
        {
          Object element = iterator.next();
          writeObjectAux(element, true);
          initializePrimaryKey();
        }
      }
      catch (Exception e)
      {
        // An exception part way through iteration keeps the rows already written and still goes on
        // to child sheets and saving.
        logger.warn("An exception occurred iterating over collection instance, instance=" + instance.toString(), e);
      }
    }
    else // normal object, just write it
      writeObjectAux(instance, false);

    // now write the properties of this DTO that have their own worksheets
    List<SheetInfo> childSheetInfoList = SheetInfo.findAllChildrenOfDTO(sheetInfoMap, sheetInfo.getDtoClass().getName());
    for (SheetInfo childSheetInfo : childSheetInfoList)
    {
      String propertyName = childSheetInfo.getBeanSpec();
      propertyName = propertyName.substring((sheetInfo.getDtoClass().getName() + ".").length());
      PropertyDescriptor propertyDescriptor = sheetInfo.getPropFor(propertyName);
      Method readMethod = propertyDescriptor.getReadMethod();

      Object value = null;
      try
      {
        // A failing getter is logged and the property is skipped.
        value = readMethod.invoke(instance);
      }
      catch (Exception e)
      {
        logger.info("Couldn't invoke '" + readMethod.getName() + "'.", e);
      }

      if (value != null)
      {
        ObjWriter objWriter = new ObjWriter(value, childSheetInfo, sheetInfoMap, xlsUtils, testExec, referencedObjectMaps, primaryKey);
        objWriter.writeObject();
      }
    }

    // only the primary writer saves the workbook, once everything has been written
    if (isPrimarySheet)
      writeWorkbook();
    // For an array or collection this is the key after the last element, not a key that was
    // written.
    return primaryKey;
  }

  /**
   * Utility method -- given a string, returns the bean spec name between the referenced type prefix and the closing parenthesis
   */
  public static String parseReferencedTypeName(String cellValue)
  {
    if (cellValue == null)
      return null;
    String prefix = ModuleCore.resources.get("autogen.dynexec.dtodatasets.ObjReader.str.6", new String[0]);
    int prefixLength = prefix.length();
    String postFix = ")";
    int startIndex = cellValue.indexOf(prefix);
    int endIndex = cellValue.indexOf(postFix);

    // The closing parenthesis must come after the prefix with at least one character between them,
    // so an empty name yields null.
    if (startIndex > -1 && endIndex > -1 && endIndex > startIndex + prefixLength)
      return cellValue.substring(startIndex + prefixLength, endIndex);

    return null;
  }

  /**
   * Private method that writes an instance of a given dto into the sheetInfo worksheet.
   * 
   * @param isArrayOrCollectionElement boolean flag that must be set to true when this method is called to write an element of an 1D array or a collection --
   *          such rows also carry the parent's foreign key in the column after the primary key
   */
  private void writeObjectAux(Object instance, boolean isArrayOrCollectionElement) throws IOException, IntrospectionException
  {
    String[] compoundFieldNames = sheetInfo.getFields();
    writeInCell(sheetInfo.getDataStartCol(), primaryKey);

    // Column 0 of the data area holds the primary key and, for elements, column 1 holds the
    // parent's foreign key, so field columns start after them.
    int fieldStartIndex = isArrayOrCollectionElement ? 2 : 1;

    if (isArrayOrCollectionElement)
    {
      writeInCell(sheetInfo.getDataStartCol() + 1, this.foreignKey);

      // a single value column: either the element itself or a reference to a complex type written in another sheet
      if (compoundFieldNames.length == fieldStartIndex + 1)
      {
        if (!ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.7", new String[0]).equalsIgnoreCase(compoundFieldNames[fieldStartIndex])
            && !ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.5", new String[0]).equalsIgnoreCase(compoundFieldNames[fieldStartIndex]))
        {
          if (instance != null)
            writeInCell(sheetInfo.getDataStartCol() + 2, instance);
          // A null element still gets its key columns written but leaves the value cell unset.
          return;
        }

        if (instance == null)
          return;

        // The referenced type name is read from the header row just above the data start, in the
        // value column.
        String referencedTypeName = parseReferencedTypeName(xlsUtils.getCellValue(sheetInfo.getSheet(), sheetInfo.getDataStartRow() - 1, sheetInfo.getDataStartCol()
            + 2));
        SheetInfo childSheetInfo = SheetInfo.getSheetInfoByBeanSpec(sheetInfoMap, referencedTypeName);
        if (childSheetInfo == null)
        {
          logger.warn("Couldn't find worksheet for referenced type, name=" + referencedTypeName);
          return;
        }
        String elementForeignKey = writeReferencedObject(instance, childSheetInfo);
        writeInCell(sheetInfo.getDataStartCol() + 2, elementForeignKey);
        return;
      }
    }

    for (int i = fieldStartIndex; i < compoundFieldNames.length; i++)
    {
      String fieldString = compoundFieldNames[i];
      boolean isStaticConstructor = fieldString.contains("[Static Constructor]");

      // Dotted field names form a property path, e.g. "address.city" reads getAddress() then
      // getCity(); a null at any step stops the walk and leaves the cell empty.
      String[] fieldNamesArray = StrUtil.makeArrayFromCommas(fieldString.replace('.', ','));
      Object value = instance;
      Class<?> propertyType = null;
      PropertyDescriptor propertyDescriptor = null;
      for (String fieldName : fieldNamesArray)
      {
        propertyDescriptor = JavaBeanUtils.getPropFor(value, fieldName, true);
        if (propertyDescriptor != null)
        {
          propertyType = propertyDescriptor.getPropertyType();

          // our custom descriptors handle getting any values for us
          if (propertyDescriptor instanceof CustomPropertyDescriptor)
          {
            CustomPropertyDescriptor customPropertyDescriptor = (CustomPropertyDescriptor) propertyDescriptor;
            value = customPropertyDescriptor.invokeGetter(value);
          }
          else
          {
            Method readMethod = propertyDescriptor.getReadMethod();
            if (readMethod != null)
            {
              try
              {
                value = readMethod.invoke(value);
              }
              catch (Exception e)
              {
                // A failing getter is treated as a null value so the rest of the row still gets
                // written.
                value = null;
                logger.info("Couldn't invoke '" + readMethod.getName() + "'.", e);
              }
            }
            else
            {
              logger.error("Internal error: read method is null, propertyDescriptor=" + propertyDescriptor);
            }
          }
        }

        if (value == null)
          break;
      }

      if (value != null)
      {
        if (isStaticConstructor)
        {
          if (propertyType == null)
            propertyType = instance.getClass();

          boolean staticConstructorFound = false;

          // look for a static constructor method that returns an equal value
          Method[] methods = StaticCtor.getStaticConstructorMethods(propertyType, true);
          for (Method method : methods)
          {
            // Each candidate static method is called with no arguments and its result compared by
            // equals; the first match writes its name followed by "()".
            Object staticConstructorReturnValue = StaticCtor.invokeMethod(propertyType, method.getName(), null, null);
            if (value.equals(staticConstructorReturnValue))
            {
              writeInCell(sheetInfo.getDataStartCol() + i, "" + method.getName() + "()");
              staticConstructorFound = true;
              break;
            }
          }

          // if no static constructor method matched, try the static fields
          if (!staticConstructorFound)
          {
            Field[] fields = StaticCtor.getStaticConstructorFields(propertyType);
            for (Field field : fields)
            {
              Object staticConstructorReturnValue = StaticCtor.getField(propertyType, field.getName());
              if (value.equals(staticConstructorReturnValue))
              {
                writeInCell(sheetInfo.getDataStartCol() + i, field.getName());
                break;
              }
            }
          }
        }
        else if (JavaBeanUtils.isSimple(propertyType))
        {
          // dates are written as date cells
          if (value instanceof Date)
            writeInCell(sheetInfo.getDataStartCol() + i, value);
          else
          {
            String cellValue;
            if (propertyDescriptor instanceof CustomPropertyDescriptor)
            {
              CustomPropertyDescriptor customPropertyDescriptor = (CustomPropertyDescriptor) propertyDescriptor;
              cellValue = customPropertyDescriptor.format(value);
            }
            else
              cellValue = value.toString();

            writeInCell(sheetInfo.getDataStartCol() + i, cellValue);
          }
        }
        else if (JavaBeanUtils.isSimpleArray(propertyType))
        {
          StringBuffer stringBuffer = new StringBuffer();
          int arrayLength = Array.getLength(value);
          for (int j = 0; j < arrayLength; j++)
          {
            Object element = Array.get(value, j);
            if (element instanceof Date)
              stringBuffer.append(DateUtils.rfc3339((Date) element));
            else
              stringBuffer.append(element != null ? element.toString() : "");
            if (j + 1 < arrayLength)
              stringBuffer.append(",");
          }
          writeInCell(sheetInfo.getDataStartCol() + i, stringBuffer.toString());
        }
        // otherwise we have a complex object reference -- fetch its appropriate sheetInfo object, and write it in its own sheet
        else
        {
          SheetInfo childSheetInfo = SheetInfo.getSheetInfoByBeanSpec(sheetInfoMap, propertyType.getName());
          // A complex value without a worksheet for its class is skipped with a log message and
          // leaves its cell empty.
          if (childSheetInfo == null)
            logger.info("Couldn't find worksheet for class '" + propertyType.getName() + "'.");
          else
          {
            String foreignKey = writeReferencedObject(value, childSheetInfo);
            writeInCell(sheetInfo.getDataStartCol() + i, foreignKey);
          }
        }
      }
    }
  }

  /**
   * Writes the given value in the column, at the known default write row
   */
  private void writeInCell(int columnIndex, Object value)
  {
    if (value instanceof Date)
      xlsUtils.writeInCell(sheetInfo.getSheet(), writeRowIndex, columnIndex, (Date) value);
    else
      xlsUtils.writeInCell(sheetInfo.getSheet(), writeRowIndex, columnIndex, value != null ? value.toString() : "");
  }

  /**
   * Flushes all contents in memory (i.e. the workbook) to disk
   */
  private void writeWorkbook() throws IOException
  {
    FileOutputStream fileOutputStream = new FileOutputStream(testExec.parseInState(dataSet.getLocation()));
    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
    Workbook workbook = sheetInfo.getBook();
    try
    {
      workbook.write(bufferedOutputStream);
    }
    finally
    {
      // Flush and close run even when writing fails, so the file handle is released.
      bufferedOutputStream.flush();
      bufferedOutputStream.close();
    }
  }

  /**
   * Grabs the class name of the referenced object's class, and looks for the existence of the specific object in the object map (keyed by object class --
   * Map value is a Map<Instance, String(key)> -- if the specific instance is found to exist, ret the existing foreign key value, otherwise writes it.
   */
  private String writeReferencedObject(Object object, SheetInfo childSheetInfo) throws IOException, IntrospectionException
  {
    Class<?> clazz = childSheetInfo.getDtoClass();
    Map<Object, String> referencedObjectMap = referencedObjectMaps.get(clazz.getName());
    if (referencedObjectMap != null && referencedObjectMap.containsKey(object))
      return referencedObjectMap.get(object);

    // The child's primary key is read from the sheet as it is now, before anything is written, so
    // it is one more than the largest numeric key already in that sheet.
    ObjWriter objWriter = new ObjWriter(object, childSheetInfo, sheetInfoMap, xlsUtils, testExec, referencedObjectMaps, primaryKey);
    String foreignKey = objWriter.primaryKey;
    // The key is registered before the child writes itself, so a cycle that leads back to this
    // object finds it in the map and reuses the key instead of recursing without end.
    putReferencedObject(object, clazz.getName(), foreignKey);
    objWriter.writeObject();
    return foreignKey;
  }

  /**
   * Associates the object with its respective foreign key
   */
  private void putReferencedObject(Object object, String className, String foreignKey)
  {
    Map<Object, String> referencedObjectMap = referencedObjectMaps.get(className);
    if (referencedObjectMap == null)
    {
      // Identity map: two distinct but equal objects each get their own row, and only the very
      // same instance is reused.
      referencedObjectMap = new IdentityHashMap<Object, String>();
      referencedObjectMaps.put(className, referencedObjectMap);
    }
    referencedObjectMap.put(object, foreignKey);
  }

}
