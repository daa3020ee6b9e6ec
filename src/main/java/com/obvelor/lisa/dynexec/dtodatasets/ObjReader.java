/*
 * Builds Java bean instances from spreadsheet rows, one row per object, using a SheetInfo for the
 * class, the column-to-property layout and the first data row. readNextObj finds a row by the
 * primary key in its first column, creates the object, and fills simple and dotted nested
 * properties from the row's cells. It also reads child sheets whose second column holds the
 * parent's key, and uses those rows to fill arrays and collections. References between rows,
 * including self-referential beans, are resolved by nested readers that share three maps with
 * their creator: a per-class cache of built instances by key, and per-sheet caches of row indexes
 * by primary and by foreign key. Each reader's position is the row index in lastRead, which getRow
 * advances before every read, so code that jumps to a cached row first sets lastRead one row below
 * it.
 */
package com.obvelor.lisa.dynexec.dtodatasets;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.dynexec.SimpleObj;
import com.obvelor.lisa.dynexec.StaticCtor;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.DateUtils;
import com.obvelor.util.StrUtil;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.logging.Log;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class ObjReader {

	private static Log log = DTOXLSReader.log;
	private XLSUtils utils;
    private SheetInfo objSheet;
    private Map<String, SheetInfo> sheets;
    /**
     * Zero-based index of the sheet row last read; it starts one row above the first data row
     * because getRow increments before reading.
     */
    private int lastRead;
	/**
	 * Built instances keyed by class name, then by primary-key text; every nested reader shares
	 * this map, so a row referenced twice, or referencing itself, yields one instance.
	 */
	private Map<String, Map<String, Object>> referencedTypeInstanceMaps;
	/**
	 * Set on each readNextObj call and used to substitute properties in cell text; nested readers
	 * receive it through their own readNextObj calls.
	 */
	private TestExec testExec;
	private String dataSetName;
    /**
     * Per-sheet map from primary-key text to the row index of its last occurrence; cacheKeys fills
     * it once and nested readers share it.
     */
    private Map<SheetInfo, Map<String, Integer>> sheetInfoToPrimaryKeyCache;
    /**
     * Per-sheet map from foreign-key text to the ascending row indexes that carry it; findNextRow
     * binary-searches these lists.
     */
    private Map<SheetInfo, Map<String, List<Integer>>> sheetInfoToForeignKeyCache;
    /**
     * When true, flattened properties may be set to null, and nested objects whose cells are all
     * empty are nulled after the row is filled.
     */
    private boolean useNewEmptyCellSemanticsForFlattenedProperties;

    public ObjReader(SheetInfo objSheet, Map<String, SheetInfo> allSheets, String dataSetName) {
        this(objSheet, allSheets, dataSetName, false);
    }

    /**
     * Starts with empty instance and key caches; nested readers built later share these maps
     * through the private constructor.
     */
    public ObjReader(SheetInfo objSheet, Map<String, SheetInfo> allSheets, String dataSetName, boolean useNewEmptyCellSemanticsForFlattenedProperties) {
        this(objSheet, allSheets, new HashMap(), new HashMap(), new HashMap(),
                useNewEmptyCellSemanticsForFlattenedProperties);
		this.dataSetName = dataSetName;
	}

    /**
     * Used for nested readers: shares every cache with the creating reader but keeps its own row
     * position, starting above the first data row.
     */
    private ObjReader(SheetInfo objSheet, Map<String, SheetInfo> allSheets,
                      Map<String, Map<String, Object>> referencedTypeInstanceMaps,
                      Map<SheetInfo, Map<String, Integer>> sheetInfoToPrimaryKeyCache,
                      Map<SheetInfo, Map<String, List<Integer>>> sheetInfoToForeignKeyCache,
                      boolean useNewEmptyCellSemanticsForFlattenedProperties) {
        this.objSheet = objSheet;
        sheets = allSheets;
		utils = new XLSUtils(objSheet.getBook());
		lastRead = objSheet.getDataStartRow() - 1;
        this.referencedTypeInstanceMaps = referencedTypeInstanceMaps;
        this.sheetInfoToPrimaryKeyCache = sheetInfoToPrimaryKeyCache;
        this.sheetInfoToForeignKeyCache = sheetInfoToForeignKeyCache;
        this.useNewEmptyCellSemanticsForFlattenedProperties = useNewEmptyCellSemanticsForFlattenedProperties;
    }

	/**
	 * Positions lastRead on the row for a key and returns its cells. A primary key jumps straight
	 * to its cached row. A foreign key steps to the next matching row after lastRead, so repeated
	 * calls walk a parent's child rows in order.
	 */
	private Cell[] findNextRow(boolean isPrimaryKey, String key) {
        if (key == null) {
            return null;
        }

        // Foreign keys are collected only when the lookup is by foreign key; a sheet first cached
        // by a primary-key lookup keeps an empty foreign-key map, because cacheKeys returns early
        // once the primary map exists.
        cacheKeys(!isPrimaryKey);

        if (isPrimaryKey) {
            Map<String, Integer> primaryKeyCache = sheetInfoToPrimaryKeyCache.get(objSheet);
            // The primary-key cache holds the row index of the key's last occurrence; stepping
            // back one lets getRow's pre-increment land on that row. A key absent from the cache
            // yields no row.
            Integer rowIndex = primaryKeyCache.get(key);
            if (rowIndex == null) {
                return null;
            }
            lastRead = rowIndex;
            lastRead -= 1;
            return getRow();
        }


        // Also ensures the key has a non-empty list whose last entry lies past lastRead, so the
        // lookups below find a later row.
        if (!hasMoreRows(key)) {
            return null;
        }

        Map<String, List<Integer>> foreignKeyCache = sheetInfoToForeignKeyCache.get(objSheet);
        List<Integer> rowIndexes = foreignKeyCache.get(key);

        // An index of -1 means lastRead lies before the first listed row, so the walk starts
        // there; a found index means lastRead is the row last returned, so the next entry follows.
        // Example: with rows [10, 14], lastRead 9 gives 10, then lastRead 10 gives 14.
        int index = Collections.binarySearch(rowIndexes, lastRead);
        if (index == -1) {
            lastRead = rowIndexes.get(0);
        } else {
            lastRead = rowIndexes.get(index + 1);
        }
        // Steps back one so that getRow's increment lands on the chosen row.
        lastRead -= 1;

        return getRow();
    }

    /**
     * Peeks at the key in the first cell of the row after lastRead, then steps lastRead back,
     * which leaves the position unchanged; returns null once the rows run out. The primary-key
     * lookup that follows repositions from the cache.
     */
    private String getNextPrimaryKey() {
        Cell[] values = getRow();
        if (values == null) {
            return null;
        }

        String primaryKey = StrUtil.safeString(utils.getCellValue(objSheet.getSheet(), values[0], lastRead));
        lastRead -= 1;
        return primaryKey;
    }

    /**
     * Scans the data rows once, from the first data row up to the first row with no cells, and
     * records each row's keys. It saves and restores lastRead so that a scan in the middle of a
     * walk doesn't move the caller. Results are stored per SheetInfo in the shared maps, so later
     * readers of the same sheet skip the scan.
     */
    private void cacheKeys(boolean worksheetHasForeignKeys) {
        if (sheetInfoToPrimaryKeyCache.containsKey(objSheet)) {
            // keys for this sheet are already cached
            return;
        }

        Map<String, Integer> primaryKeyCache = new HashMap<>();
        Map<String, List<Integer>> foreignKeyCache = new HashMap<>();
        int previousLastRead = lastRead;
        lastRead = objSheet.getDataStartRow() - 1;

        String foreignKey;
        Cell[] values;
        String primaryKey;
        while (true) {
            values = getRow();
            if (values == null) {
                break;
            }

            primaryKey = StrUtil.safeString(utils.getCellValue(objSheet.getSheet(), values[0], lastRead));
            // A repeated primary key overwrites the earlier row index, so the last occurrence
            // wins.
            primaryKeyCache.put(primaryKey, lastRead);

            if (worksheetHasForeignKeys) {
                // The foreign key sits in the second column, except on version-1 sheets or sheets
                // with a single field, where the first column serves as both keys.
                if (values.length >= 2 && !objSheet.isVersion1()) {
                    foreignKey = StrUtil.safeString(utils.getCellValue(objSheet.getSheet(), values[1], lastRead));
                } else {
                    foreignKey = StrUtil.safeString(utils.getCellValue(objSheet.getSheet(), values[0], lastRead));
                }

                List<Integer> rowIndexes = foreignKeyCache.get(foreignKey);
                if (rowIndexes == null) {
                    rowIndexes = new ArrayList<>();
                    foreignKeyCache.put(foreignKey, rowIndexes);
                }
                // Rows are visited in ascending order, so each list stays sorted as the binary
                // search requires.
                rowIndexes.add(lastRead);
            }
        }

        sheetInfoToPrimaryKeyCache.put(objSheet, primaryKeyCache);
        sheetInfoToForeignKeyCache.put(objSheet, foreignKeyCache);
        lastRead = previousLastRead;
    }

    /**
     * True while the key's last matching row lies below lastRead, meaning more child rows remain.
     * Example: rows [10, 12] give true with lastRead 10 and false with lastRead 12; an unknown or
     * null key gives false.
     */
    private boolean hasMoreRows(String foreignKey) {
        if (foreignKey == null) {
            return false;
        }

        cacheKeys(true);

        Map<String, List<Integer>> foreignKeyCache = sheetInfoToForeignKeyCache.get(objSheet);
        List<Integer> rowIndexes = foreignKeyCache.get(foreignKey);
        return rowIndexes != null && !rowIndexes.isEmpty() &&
                rowIndexes.get(rowIndexes.size() - 1) > lastRead;
    }

	
	/**
	 * Reads the next top-level object in row order, or returns null when no data rows remain. A
	 * non-null TestExec is required because cell text may hold properties resolved against its
	 * state.
	 */
	Object readNextObj(TestExec testExec) throws IllegalAccessException, InvocationTargetException, 
	InstantiationException, ClassNotFoundException, IntrospectionException {
		if (testExec == null) throw new NullPointerException("testExec");
		return readNextObj(true, null, false, testExec);
	}
	
    /**
     * Builds one object from the row found by key; with isPrimaryKey set and a null key, the next
     * row in sequence is used. arrayOrCollectionElement marks reads that fill a parent's array or
     * collection, which changes how self-referential and collection sheets are read.
     */
    private Object readNextObj(boolean isPrimaryKey, String key, boolean arrayOrCollectionElement, TestExec testExec) throws ClassNotFoundException, IllegalAccessException, 
			InstantiationException, InvocationTargetException, IntrospectionException {
		this.testExec = testExec;

        if (isPrimaryKey && key == null) {
            key = getNextPrimaryKey();
        }

		Cell[] values = findNextRow(isPrimaryKey, key);
		if(values == null)
			return null;
		
		// Collection-type sheets hold one element value per row rather than a bean.
		boolean collection = JavaBeanUtils.isCollectionType(objSheet.getDtoClass());
		
		
		if (arrayOrCollectionElement && ClassSheetGenerator.hasCycle(objSheet.getDtoClass())) {
				// we have a location column for self-referential beans
			if (values.length < 3) 
				throw new RuntimeException(ModuleCore.resources.get("autogen.dynexec.dtodatasets.ObjReader.str.1", new String[]{objSheet.getBeanSpec(), 
				objSheet.getDtoClass().getName()})); 
				// For a self-referential bean read as a collection element, the third cell holds
				// the primary key of the referenced row, resolved through the shared instance
				// cache; an empty cell gives a null element.
				return values[2] != null ? getReferencedTypeInstance(objSheet.getDtoClass(), utils.getCellValue(objSheet.getSheet(), values[2], lastRead)) : null;
		} else if (collection) {
			
			if (values.length < 3) { 
				throw new RuntimeException(ModuleCore.resources.get("autogen.dynexec.dtodatasets.ObjReader.str.2", new String[]{objSheet.getBeanSpec(), 
				objSheet.getDtoClass().getName()}));
			}

			
			// The element type is described in header cells of column 3: a reference label at
			// zero-based row 8, or a simple class name at row 7. Both positions are fixed for
			// collection sheets.
			int rowIndex = 8;
			short columnIndex = 3;
			if(isReferenceColumn(columnIndex)) {
				Class referencedType = getReferenceType(columnIndex);
				if(referencedType == null) {
					String referencedTypeLabel = ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.5", new String[0]);
					try {
						Row row = objSheet.getSheet().getRow(rowIndex);
						Cell cell = row.getCell(columnIndex);
						referencedTypeLabel = cell.getRichStringCellValue().getString(); 
					} catch (Exception exc) {
						log.debug("Couldn't get referenced type label cell value.", exc);
					}
					throw new RuntimeException(ModuleCore.resources.get("autogen.dynexec.dtodatasets.ObjReader.str.3", new Object[]{referencedTypeLabel, 
							Integer.valueOf(rowIndex), Short.valueOf(columnIndex)}));
				} else {
					// A reference label names the class whose row, keyed by the third cell,
					// becomes the element.
					return values[2] != null ? getReferencedTypeInstance(referencedType, utils.getCellValue(objSheet.getSheet(), values[2], lastRead)) : null;
				}
			}
			
			String simpleTypeName = null;
			try {
				Row row = objSheet.getSheet().getRow(rowIndex-1);
				Cell cell = row.getCell(columnIndex);
				simpleTypeName = cell.getRichStringCellValue().getString(); 
			} catch (Exception exc) {
				log.debug("Couldn't get simple type name cell value.", exc);
			}
			if (simpleTypeName == null) {
				throw new RuntimeException(ModuleCore.resources.get("autogen.dynexec.dtodatasets.ObjReader.str.4", new Object[]{Integer.valueOf(rowIndex), 
					Short.valueOf(columnIndex)}));
			}
			Class simpleType = null;
			try {
				// An unloadable name is logged and makes the element null rather than failing the
				// read.
				simpleType = Class.forName(simpleTypeName, true, Environment.getClassLoader());
			} catch (ClassNotFoundException cnfe) {
				log.error("Class not found: '" + simpleTypeName + "'.");
			}
			if (simpleType == null) return null;
			
			if (Date.class.isAssignableFrom(simpleType)) {
				// Dates are read through the date-aware accessor instead of from the cell's text.
				return utils.getCellValueAsDate(objSheet.getSheet(), values[2]); 
		    }
			return values[2] != null ? SimpleObj.makeTypedValueFrom(simpleType, utils.getCellValue(objSheet.getSheet(), values[2], lastRead)) : null;
		}
		Object object = null;


		// check for a custom simple object ctor, very special case
		if (values.length > 1) {
			// The second cell is offered first to a custom single-value constructor and then, for
			// simple types, converted directly; either success ends the read without touching
			// other columns.
			object = tryToMakeCustomSimple(objSheet.getDtoClass(), values[1]);
			if (object != null) {
				return object;
			}
			
			
			if (JavaBeanUtils.isSimple(objSheet.getDtoClass())) {
				object = makeParamObject(objSheet.getDtoClass(), values[1], null);
			if (object != null)
				return object;
			
		}
		}

		List<String> fieldsList = Arrays.asList(objSheet.getFields());

		// A [Static Constructor] column names a static method or field of the DTO class, after
		// property substitution. The method is tried first, then the field, and a non-empty name
		// that yields neither raises an error. An empty cell falls through to normal construction.
		if (fieldsList.contains("[Static Constructor]")) {
			int columnIndex = fieldsList.indexOf("[Static Constructor]");
			
			String methodOrFieldName = null;
			try {
				methodOrFieldName = values[columnIndex].getRichStringCellValue().getString(); 
			} catch (Exception exc) {
				log.debug("Couldn't read string value from cell.", exc);
			}

			if (!StrUtil.isEmpty(methodOrFieldName)) {
				methodOrFieldName = testExec.parseInState(methodOrFieldName, true);
				Class<?> dtoClass = objSheet.getDtoClass();
				object = StaticCtor.invokeMethod(dtoClass, methodOrFieldName, null, null);

				if (object == null) {
					object = StaticCtor.getField(dtoClass, methodOrFieldName);
				}


				if (object == null) {
					throw new RuntimeException(ModuleCore.resources.get("autogen.dynexec.dtodatasets.ObjReader.str.5", new String[]{methodOrFieldName}));
				}
			}

		}



		if (object == null) {
			// For self-referential beans, an instance already cached under this row's key is
			// reused, checked without reading the row again, so a row met earlier in the graph is
			// filled rather than duplicated.
			if (ClassSheetGenerator.hasCycle(objSheet.getDtoClass())) {
				object = getReferencedTypeInstance(objSheet.getDtoClass(), utils.getCellValue(objSheet.getSheet(), values[0], lastRead), false); 
			}

			// Used only when no earlier path produced an instance; the second cell, if there is
			// one, goes to a custom DTO handler.
			if(object == null)
				object = makeTheObj(objSheet.getDtoClass(), values.length > 1 ? values[1] : null);
		}


		if(object == null)
			return null;
		
		// Registering the instance before its properties are filled lets references back to this
		// row, met while filling, resolve to this same instance instead of recursing without end.
		if (ClassSheetGenerator.hasCycle(objSheet.getDtoClass()))
				putReferencedTypeInstance(object, utils.getCellValue(objSheet.getSheet(), values[0], lastRead));


		PropertyDescriptor[] propertyDescriptors = objSheet.getProperties();
		for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
			// A negative offset means the property has no column in this sheet.
			int colOffset = objSheet.findFieldIndexForBean(propertyDescriptor);
			if(colOffset >= 0)
				invokeWriter(object, propertyDescriptor.getName(), values[colOffset]);
		}
		

		String[] compoundFields = objSheet.getFields();
		// Compound fields are scanned from column 1 on primary-key rows and from column 2 on child
		// rows, whose column 1 holds the parent's key.
		int start = isPrimaryKey ? 1 : 2;
		for(int i = start; i < compoundFields.length; i++) {
			String compoundField = compoundFields[i];
			// A dotted field that starts with the DTO's own class name points by key at another
			// row of this sheet; any other dotted field is a path to a nested property, with
			// intermediate objects created as needed.
			if(compoundField.indexOf('.') != -1) {
				if (compoundField.startsWith(objSheet.getDtoClass().getName()))
					fillSelfRefAttribute(object, compoundField, values[i]);
				else
					ctorAllContainedObjsAndAssign(object, compoundField, values[i], useNewEmptyCellSemanticsForFlattenedProperties);
			}
		}

        // null out nested objects whose cells are all empty
        if (useNewEmptyCellSemanticsForFlattenedProperties) {
            // Nested paths are nulled deepest first, so a parent set to null isn't recreated by a
            // later assignment to one of its children.
            Map<String, Boolean> fieldsToSetNullMap = getFieldsToSetNullMap(compoundFields, values, isPrimaryKey);
            List<String> fieldsToSetNullList = getFieldsToSetNullList(fieldsToSetNullMap);
            for (String compoundField : fieldsToSetNullList) {
                ctorAllContainedObjsAndAssign(object, compoundField, null, true);
            }
        }
		
		// Child rows reference this object by its key: the given key on primary-key reads,
		// otherwise the key in the first cell.
		String ownKey = isPrimaryKey ? key : StrUtil.safeString(utils.getCellValue(objSheet.getSheet(), values[0], lastRead));
		// Each sheet registered as a child of this DTO class fills one array or collection
		// property.
		for(SheetInfo sheetInfo : SheetInfo.findAllChildrenOfDTO(sheets, objSheet.getDtoClass().getName()))
			buildOutCollection(object, objSheet, sheetInfo, ownKey);

		return object;
	}

    /**
     * Keeps the paths marked true and sorts them by segment count, longest first, so deeper paths
     * come before their prefixes. Collections.sort is stable, so paths of equal depth keep the
     * map's iteration order. Example: {a=true, a.b=true, c=false} gives [a.b, a].
     */
    public static List<String> getFieldsToSetNullList(Map<String, Boolean> fieldsToSetNullMap) {
        List<String> fieldsToSetNullList = new ArrayList<>();
        for (Map.Entry<String, Boolean> entry : fieldsToSetNullMap.entrySet()) {
            if (entry.getValue()) {
                fieldsToSetNullList.add(entry.getKey());
            }
        }
        Collections.sort(fieldsToSetNullList, new Comparator<String>() {
            @Override
            public int compare(String s1, String s2) {
                String commaDelimitedFields1 = s1.replace('.', ',');
                String commaDelimitedFields2 = s2.replace('.', ',');
                int length1 = StrUtil.makeArrayFromCommas(commaDelimitedFields1).length;
                int length2 = StrUtil.makeArrayFromCommas(commaDelimitedFields2).length;
                if (length1 > length2) {
                    return -1;
                } else if (length2 > length1) {
                    return 1;
                }
                return 0;
            }
        });
        return fieldsToSetNullList;
    }

    /**
     * Maps every proper prefix of each dotted field (all segments but the last) to whether every
     * cell beneath it is empty. A prefix is added as true when first seen and turned false by any
     * non-null cell under it. It never returns to true, because true is written only when the
     * prefix is absent. Example: x.y.z with an empty cell and x.w with a value give x.y=true and
     * x=false. Field index i matches cell index i.
     */
    public static Map<String, Boolean> getFieldsToSetNullMap(String[] fields, Object[] cellValues, boolean isPrimaryKey) {
        Map<String, Boolean> fieldsToSetNullMap = new HashMap<>();
        if (fields == null || cellValues == null) {
            return fieldsToSetNullMap;
        }
        int start = isPrimaryKey ? 1 : 2;
        for(int i = start; i < fields.length; i++) {
            String compoundField = fields[i];
            compoundField = compoundField.replace('.', ',');
            String[] fieldsArray = StrUtil.makeArrayFromCommas(compoundField);

            // A field without a dot has no prefix and adds nothing.
            for (int j = 0; j < fieldsArray.length - 1; j++) {
                StringBuilder fieldName = new StringBuilder("");
                for (int k = 0; k <= j; k++) {
                    fieldName.append(fieldsArray[k]);
                    if (k + 1 <= j) {
                        fieldName.append(".");
                    }
                }
                Boolean setNull = fieldsToSetNullMap.get(fieldName.toString());
                if (setNull == null) {
                    fieldsToSetNullMap.put(fieldName.toString(), true);
                }
                if (cellValues[i] != null) {
                    fieldsToSetNullMap.put(fieldName.toString(), false);
                }
            }
        }
        return fieldsToSetNullMap;
    }

    /**
     * Checks the header label at zero-based row 8 of the column; it marks a reference when it
     * contains both "(reference to " and ")". Numeric, boolean and error cells never mark a
     * reference.
     */
    private boolean isReferenceColumn(int columnIndex) {
		int rowIndex = 8;
		Row row = objSheet.getSheet().getRow(rowIndex);
		Cell cell = row.getCell(columnIndex);
		if(Cell.CELL_TYPE_NUMERIC == cell.getCellType() || Cell.CELL_TYPE_BOOLEAN == cell.getCellType()
				|| Cell.CELL_TYPE_ERROR == cell.getCellType()) {
			return false;
		}
		String referencedTypeLabel = cell.getRichStringCellValue().getString();
		int startIndex = referencedTypeLabel.indexOf("(reference to ");
		int endIndex = referencedTypeLabel.indexOf(")");
		return startIndex != -1 && endIndex != -1;
	}
	
	/**
	 * Takes the class name between "(reference to " and the first ")" of the row-8 label and loads
	 * it with the environment's class loader; for example, "Owner (reference to a.b.Person)" gives
	 * a.b.Person. An unloadable name is logged and yields null.
	 */
	private Class getReferenceType(int columnIndex) {
		int rowIndex = 8;
		Row row = objSheet.getSheet().getRow(rowIndex);
		Cell cell = row.getCell(columnIndex);
		String referencedTypeLabel = cell.getRichStringCellValue().getString();
		int startIndex = referencedTypeLabel.indexOf("(reference to ");
		int endIndex = referencedTypeLabel.indexOf(")");
		String referencedTypeString = referencedTypeLabel.substring(startIndex + "(reference to ".length(), endIndex);
		Class referencedType = null;
		try {
			referencedType = Class.forName(referencedTypeString, true, Environment.getClassLoader());
		} catch (ClassNotFoundException cnfe) {
			log.error("Class not found: '" + referencedTypeString + "'.");
		}
		return referencedType;
	}
	
    /**
     * Returns null when the class has no custom simple constructor; otherwise converts the cell to
     * the handler's parameter type and lets the handler build the object.
     */
    private Object tryToMakeCustomSimple(Class<?> dtoClass, Cell cell) throws IllegalAccessException, 
			InstantiationException, ClassNotFoundException, IntrospectionException, InvocationTargetException {
		 // check for a custom simple object ctor, very special case
		boolean hasCustomSimpleCtor = CustomDTOHandler.hasCustomSimpleCtor(dtoClass);
		if(!hasCustomSimpleCtor)
			return null;
		CustomDTOHandler handler = CustomDTOHandler.getHandler(dtoClass);
		Object value = makeParamObject(handler.getSimpleCtorType(), cell, null);
		return handler.ctorSimpleObj(value);
	}
	
    /**
     * Uses a reader that shares this one's caches to read every child-sheet row whose foreign key
     * equals the parent's key, in row order. It stores them on the property named by the child's
     * bean spec minus the parent class name and dot; for example, bean spec a.b.Order.items under
     * a.b.Order gives items.
     */
    private void buildOutCollection(Object parentObj, SheetInfo parent, SheetInfo child, String primaryKey) throws IllegalAccessException, InvocationTargetException, InstantiationException, IntrospectionException, ClassNotFoundException {
        ObjReader childReader = new ObjReader(child, sheets, referencedTypeInstanceMaps,
                sheetInfoToPrimaryKeyCache, sheetInfoToForeignKeyCache,
                useNewEmptyCellSemanticsForFlattenedProperties);
		
		ArrayList<Object> list = new ArrayList<Object>();
        // The new child reader starts above the first data row, so the walk covers every matching
        // row.
        while (childReader.hasMoreRows(primaryKey)) {
            Object object = childReader.readNextObj(false, primaryKey, true, testExec);
			list.add(object);
		}

		Class<?> containerClass = child.getDtoClass();
		String subbeanspec = child.getBeanSpec().substring(parent.getDtoClass().getName().length() + 1, child.getBeanSpec().length());
		
		addObjectToArrayCollection(parentObj, subbeanspec, list, containerClass);
	}

	/**
	 * Resolves the property along the dotted path, creating intermediate objects, then fills it. A
	 * non-array type with an add method reuses the current value, or instantiates containerClass,
	 * and adds each element. An array type gets a new array of containerClass holding the list's
	 * elements. Any other type is only logged and left unset.
	 */
	private void addObjectToArrayCollection(Object parentObj, String subbeanspec, ArrayList<Object> list, Class<?> containerClass)
			throws IntrospectionException, IllegalAccessException, InstantiationException, InvocationTargetException {
		PropertyDescriptor propertyDescriptor = ctorAllContainedObjs(parentObj, subbeanspec);
		Class<?> propertyType = propertyDescriptor.getPropertyType();
		// Walks the same path again; the intermediates created just above are found through their
		// getters and reused.
		Object on = findBeanSpecLastObject(parentObj, subbeanspec);
		Method addMethod = JavaBeanUtils.getAddMethod(propertyType);
		Object childObj = null;
		if (!propertyType.isArray() && addMethod != null) {
		    childObj = (propertyDescriptor.getReadMethod().invoke(on, (Object[])null));
		    if(childObj == null)
		        childObj = containerClass.newInstance();

			for (Object object : list) {
				addMethod.invoke(childObj, object);
			}
		} else if(propertyType.isArray()) {
			childObj = java.lang.reflect.Array.newInstance(containerClass, list.size());
			for (int i = 0; i < list.size(); i++) {
				java.lang.reflect.Array.set(childObj, i, list.get(i));
			}
		}
		
		if(childObj == null) {
			log.error("Problem, we don't know your container type! " + containerClass.getName());
		} else {
			invokeWriter(on, propertyDescriptor, childObj);
		}
	}

	/**
	 * Walks all but the last dotted segment, reusing or creating each intermediate object, and
	 * returns the last segment's descriptor on the innermost object.
	 */
	private PropertyDescriptor ctorAllContainedObjs(Object on, String field) throws IntrospectionException, IllegalAccessException, InstantiationException, InvocationTargetException {
		String cheap = field.replace('.', ',');
		String[] objs = StrUtil.makeArrayFromCommas(cheap);
		Object nowOn = on;
		for(int i = 0; i < objs.length - 1; i++) {
			String obj = objs[i];
			nowOn = ctorObject(nowOn, obj, null);
		}
		String subField = objs[objs.length - 1];
		return JavaBeanUtils.getPropFor(nowOn, subField, false);
	}
	
	/**
	 * Same walk as ctorAllContainedObjs, but returns the object that owns the last segment.
	 */
	private Object findBeanSpecLastObject(Object on, String beanSpec) throws IntrospectionException, IllegalAccessException, InstantiationException, InvocationTargetException {
		String cheap = beanSpec.replace('.', ',');
		String[] objs = StrUtil.makeArrayFromCommas(cheap);
		Object nowOn = on;
		for(int i = 0; i < objs.length - 1; i++) {
			String obj = objs[i];
			nowOn = ctorObject(nowOn, obj, null);
		}
		return nowOn;
	}

	/**
	 * The cell holds the primary key of another row in this same sheet; a reader sharing the
	 * caches reads that row and the result is assigned to the property. An empty cell leaves the
	 * property untouched, and array properties take a comma-separated key list.
	 */
	private void fillSelfRefAttribute(Object on, String field, Cell cell) throws IntrospectionException, IllegalAccessException, InstantiationException,
			InvocationTargetException, ClassNotFoundException {
		String cellValue = utils.getCellValue(objSheet.getSheet(), cell, lastRead);
		if (cellValue == null)
			return;
		
		// Strips the class name and its dot from the column name, leaving the property path.
		String subbeanspec = field.substring(objSheet.getDtoClass().getName().length() + 1, field.length());
		PropertyDescriptor prop = ctorAllContainedObjs(on, subbeanspec);
		
		if (JavaBeanUtils.isArrayType(prop.getPropertyType()))
		{
			fillSelfRefAttributeArrayCollection(on, field, cellValue);
			return;
		}
		
        ObjReader childReader = new ObjReader(objSheet, sheets, referencedTypeInstanceMaps,
                sheetInfoToPrimaryKeyCache, sheetInfoToForeignKeyCache,
                useNewEmptyCellSemanticsForFlattenedProperties);
		Object referencedObj = childReader.readNextObj(true, cellValue, false, testExec);
		if(referencedObj == null)
			return;

		invokeWriter(on, prop, referencedObj);
	}

	/**
	 * Each comma-separated key is read as its own row; keys with no row give null and are skipped,
	 * so the result can be shorter than the key list. Example: "A,B" gives up to two elements.
	 */
	private void fillSelfRefAttributeArrayCollection(Object on, String field, String cellValue) throws IntrospectionException, IllegalAccessException, InstantiationException,
			InvocationTargetException, ClassNotFoundException {
        ObjReader childReader = new ObjReader(objSheet, sheets, referencedTypeInstanceMaps,
                sheetInfoToPrimaryKeyCache, sheetInfoToForeignKeyCache,
                useNewEmptyCellSemanticsForFlattenedProperties);
		
		ArrayList<Object> list = new ArrayList<Object>();
		
		String[] primaryKeys = StrUtil.makeArrayFromCommas(cellValue);
		for (String primaryKey : primaryKeys) {
			Object object = childReader.readNextObj(true, primaryKey, true, testExec);
			if (object != null)
				list.add(object);
		}

		String subbeanspec = field.substring(objSheet.getDtoClass().getName().length() + 1, field.length());
		
		addObjectToArrayCollection(on, subbeanspec, list, objSheet.getDtoClass());
	}

	/**
	 * Assigns the cell to a dotted property path, creating missing intermediate objects. With
	 * invokeSetterWithNullParameter true, a null cell writes null into the last property, which
	 * the empty-cell pass relies on.
	 */
	private void ctorAllContainedObjsAndAssign(Object on, String compoundField, Cell cell, boolean invokeSetterWithNullParameter)
			throws IntrospectionException, IllegalAccessException,
			InstantiationException, InvocationTargetException, ClassNotFoundException {
		String cheap = compoundField.replace('.', ',');
		String[] fields = StrUtil.makeArrayFromCommas(cheap);
		// The split separates a trailing [Static Constructor] marker from its property, so it is
		// joined back onto the previous segment: a.b.[Static Constructor] becomes [a, b.[Static
		// Constructor]], and invokeWriter strips it later.
		if (fields.length > 0 && fields[fields.length - 1].equals("[Static Constructor]")) {
			String[] tempObjs = new String[fields.length - 1];
			System.arraycopy(fields, 0, tempObjs, 0, tempObjs.length);
			if (tempObjs.length > 0) tempObjs[tempObjs.length - 1] += ".[Static Constructor]";
			fields = tempObjs;
		}
		
		Object nowOn = on;
		for(int i = 0; i < fields.length - 1; i++) {
			String obj = fields[i];
			nowOn = ctorObject(nowOn, obj, cell);
		}
		String subField = fields[fields.length - 1];
        if (nowOn != null) {
            invokeWriter(nowOn, subField, cell, invokeSetterWithNullParameter);
        }
	}


	/**
	 * Returns the property's current value if its getter yields one; read failures are logged and
	 * treated as absent. Otherwise builds a new instance of the property's type and writes it
	 * back, so later paths through the same property share it.
	 */
	private Object ctorObject(Object on, String objName, Cell cell) throws IntrospectionException, IllegalAccessException, InstantiationException, InvocationTargetException {
		PropertyDescriptor pd = JavaBeanUtils.getPropFor(on, objName, true);
		try {
			Object oldOne = findExistingOne(on, pd);
			if(oldOne != null)
				return oldOne;
		} catch(Exception exc) {
			log.debug("Exception occurred finding existing instance.", exc);
		}
		Object newOne = makeTheObj(pd.getPropertyType(), cell);
		invokeWriter(on, pd, newOne);
		return newOne;
	}

	
	/**
	 * A custom DTO handler takes precedence. Otherwise each declared constructor is made
	 * accessible and tried with every argument null, and the first that succeeds wins. A
	 * constructor with primitive parameters fails on null, so the next one is tried;
	 * getDeclaredConstructors returns constructors in no particular order. If none succeeds, an
	 * error is raised.
	 */
	private Object makeTheObj(Class<?> clazz, Cell cell) throws IllegalAccessException, InstantiationException, IntrospectionException {
		Object newInstance = null;

		if(CustomDTOHandler.hasSpecialHandler(clazz))
			newInstance = CustomDTOHandler.makeYourDTO(clazz, cell);
		else {
			try {
				Constructor<?>[] constructors = clazz.getDeclaredConstructors();
				for(Constructor<?> constructor : constructors) {
					constructor.setAccessible(true);
					Object[] parameters = new Object[constructor.getParameterTypes().length];
					try {
						newInstance = constructor.newInstance(parameters);
                        break;
					} catch(Exception exc) {
						log.debug("Couldn't create new instance, constructor=" + constructor, exc);
					}
				}
			} catch (RuntimeException e ) {
				log.warn("Exception occurred creating new instance using the default constructor, class=" + clazz, e);
				throw e;
			}
			if(newInstance == null) 
				throw new RuntimeException(ModuleCore.resources.get("autogen.dynexec.dtodatasets.ObjReader.str.7", new Object[]{clazz}));
		}
		return newInstance;
	}

	private Object findExistingOne(Object on, PropertyDescriptor pd) throws IllegalAccessException, InvocationTargetException {
		Method readMethod = pd.getReadMethod();
		Object[] params = new Object[0];
		return readMethod.invoke(on, params);
	}

	/**
	 * Writes the value through the descriptor's setter, null included.
	 */
	private void invokeWriter(Object parent, PropertyDescriptor pd, Object containedObj) throws IllegalAccessException, InvocationTargetException {
		Method writeMethod = pd.getWriteMethod();
		Object[] params = new Object[] {containedObj};
		writeMethod.invoke(parent, params);
	}

	/**
	 * Skips the write when the cell converts to null.
	 */
	private void invokeWriter(Object on, String field, Cell cell) throws IllegalAccessException, InvocationTargetException, IntrospectionException,
	InstantiationException, ClassNotFoundException {
        invokeWriter(on, field, cell, false);
    }

    /**
     * Converts the cell to the setter's parameter type and writes it. For a path ending in [Static
     * Constructor], the cell text, after property substitution, instead names a static method or
     * field of the property type. The method is tried first, and a non-empty name that yields
     * neither raises an error. Custom descriptors get their own setter path.
     */
    private void invokeWriter(Object on, String field, Cell cell, boolean invokeSetterWithNullParameter) throws IllegalAccessException, InvocationTargetException, IntrospectionException,
	InstantiationException, ClassNotFoundException {

		boolean isFieldStaticConstructor = (field.indexOf("[Static Constructor]") > -1);
		if (isFieldStaticConstructor) {
			field = field.substring(0, field.lastIndexOf(".[Static Constructor]"));
		}
		PropertyDescriptor prop = JavaBeanUtils.getPropFor(on, field, true);
		if(prop == null) {
			log.debug("Internal error: couldn't find property descriptor, field=" + field + ", class=" + (on != null ? on.getClass().getName() : null));
			throw new RuntimeException(ModuleCore.resources.get("autogen.dynexec.dtodatasets.ObjReader.str.8", new String[]{field}));
		}
		if(prop instanceof CustomPropertyDescriptor) {
			invokeCustomPropSetter(on, (CustomPropertyDescriptor) prop, field, cell);
			return;
		}
		Method setter = prop.getWriteMethod();
		Object[] params = new Object[1];
		if (!isFieldStaticConstructor) {

			params[0] = makeParamObject(setter.getParameterTypes()[0], cell, field);
		} else {
			String cellValue = utils.getCellValue(objSheet.getSheet(), cell, lastRead);
			if (!StrUtil.isEmpty(cellValue)) {
				cellValue = testExec.parseInState(cellValue, true);

				Class<?> propertyType = prop.getPropertyType();
				Object newInstanceFromStaticConstructor = StaticCtor.invokeMethod(propertyType, cellValue, null, null);

				if (newInstanceFromStaticConstructor == null) {
					newInstanceFromStaticConstructor = StaticCtor.getField(propertyType, cellValue);
				}

				if (newInstanceFromStaticConstructor == null) {
					throw new RuntimeException(ModuleCore.resources.get("autogen.dynexec.dtodatasets.ObjReader.str.5", new String[]{cellValue}));
				}

				params[0] = newInstanceFromStaticConstructor;
			}
		}

        // A null value is written only when the caller asks for it, and never to a primitive
        // parameter, where invoke would fail.
        if (params[0] == null && !invokeSetterWithNullParameter) {
			return;
		}

		// a setter with a primitive parameter can't take null
		if ((params[0] == null) && setter.getParameterTypes()[0].isPrimitive()) {
			return;
		}
		setter.invoke(on, params);
	}

	/**
	 * Converts the cell to the descriptor's property type and hands it, with the field name, to
	 * the descriptor's own setter.
	 */
	private void invokeCustomPropSetter(Object on, CustomPropertyDescriptor prop, String field, Cell cell) throws IllegalAccessException, InvocationTargetException, InstantiationException, ClassNotFoundException, IntrospectionException {
		Object param = makeParamObject(prop.getPropertyType(), cell, field);
		
		prop.invokeSetter(on, field, param);
	}
	
	/**
	 * Turns a cell into a value of the given type; a missing cell or null text gives null. When a
	 * TestExec is present, test-state properties in the text are substituted and unresolved ones
	 * are logged. The type then picks the conversion, in this order: Date or a supertype of it,
	 * custom single-value constructors, arrays, reference columns, self-referential types,
	 * TimeZone, and finally the generic value conversion.
	 */
	private Object makeParamObject(Class<?> type, Cell cell, String field) throws IllegalAccessException, InvocationTargetException, 
	InstantiationException, ClassNotFoundException, IntrospectionException {
		if(cell == null)
			return null;

		String cellValue = utils.getCellValue(objSheet.getSheet(), cell, lastRead);
        if (cellValue == null) {
            return null;
        }

		if (testExec != null) {
			String temp = cellValue;
			cellValue = testExec.parseInState(cellValue);
			// When a property resolves to text for a Date target, the text is parsed with the
			// default date format and written back into the cell, so the date accessor below reads
			// the substituted value. Unparsable text is logged and the cell is left unchanged.
			if (cellValue != null && TestExec.hasState(temp)) {
					String className = type.getName();
				if (className.equals("java.util.Date")) {	
  					try {
  					cell.setCellValue(DateFormat.getDateInstance().parse(cellValue));
  					} catch (ParseException e) {
  					log.warn("Unable to convert cell value " + cellValue + " to a Date");
  					}
				}

			}

			if(TestExec.hasState(cellValue))
				log.warn("Couldn't find value in current test state parsing LISA property, data set=" + getDataSetName() + 
						", property=" + cellValue + ", worksheet=" + objSheet.getBook().getSheetName(objSheet.getIndex()) + ", column=" + field);
		} else if(TestExec.hasState(cellValue))
			log.warn("Couldn't parse LISA property: no test state, data set=" + getDataSetName() + ", property=" + cellValue + 
					", worksheet=" + objSheet.getBook().getSheetName(objSheet.getIndex()) + ", column=" + field);

		if(type.isAssignableFrom(Date.class))
			return utils.getCellValueAsDate(objSheet.getSheet(), cell);
		else if(CustomDTOHandler.hasCustomSimpleCtor(type)) {
			CustomDTOHandler handler = CustomDTOHandler.getHandler(type);
			return handler.ctorSimpleObj(makeParamObject(handler.getSimpleCtorType(), cell, field));
		} else if(type.isArray()) {
			// Array elements come from the comma-separated text. Date elements are parsed as RFC
			// 3339 strings and others through the generic conversion; elements that fail stay at
			// the array's default. Example: "1,2,3" for int[] gives a length-3 array.
			String[] values = StrUtil.makeArrayFromCommas(cellValue);
			Object returnMe = java.lang.reflect.Array.newInstance(type.getComponentType(), values.length);
			for(int i = 0; i < values.length; i++) {

				String value = values[i];
				Object objectValue = null;
				if(Date.class.isAssignableFrom(type.getComponentType())) {
					try {
						objectValue = DateUtils.parseRFC3339DateString(value);
					} catch(NumberFormatException nfe) {
						log.info("Couldn't parse date string: " + value, nfe);
					}
				} else
					objectValue = DynObject.makeValueObj(type.getComponentType(), value);
				if(objectValue != null) {
					java.lang.reflect.Array.set(returnMe, i, objectValue);
				}
			}
			return returnMe;
		} else if(isReferenceColumn(cell.getColumnIndex())) {
			return getReferencedTypeInstance(getReferenceType(cell.getColumnIndex()), cellValue);
		} else if (ClassSheetGenerator.hasCycle(type)) {
			return getReferencedTypeInstance(type, cellValue);
		} else {
			Object result = trySpecialCases(type, cellValue);
			if (result != null) {
				return result;
			}
		}
		return DynObject.makeValueObj(type, cellValue);
	}

	/**
	 * TimeZone.getTimeZone falls back to GMT for an unknown ID rather than returning null.
	 */
	private Object trySpecialCases(Class<?> beanClass, String cellValue) {
		if (TimeZone.class.isAssignableFrom(beanClass)) {
			return TimeZone.getTimeZone(cellValue);
		}
		return null;
	}

	private Object getReferencedTypeInstance(Class referencedType, String primaryKey) throws IllegalAccessException,
		InvocationTargetException, InstantiationException, ClassNotFoundException, IntrospectionException {
		return getReferencedTypeInstance(referencedType, primaryKey, true);
	}

	/**
	 * Looks the key up in the shared instance cache by class name. On a miss, and only when asked,
	 * it reads the row with that key from the sheet registered under the class name and caches the
	 * result. With findInstanceIfNotCached false the method only checks the cache. A missing sheet
	 * raises an error.
	 */
	private Object getReferencedTypeInstance(Class referencedType, String primaryKey, boolean findInstanceIfNotCached) throws IllegalAccessException,
			InvocationTargetException, InstantiationException, ClassNotFoundException, IntrospectionException {
		Map<String, Object> referencedTypeInstanceMap = referencedTypeInstanceMaps.get(referencedType.getName());
		if (referencedTypeInstanceMap != null && referencedTypeInstanceMap.containsKey(primaryKey))
			return referencedTypeInstanceMap.get(primaryKey);

		if (!findInstanceIfNotCached) return null;

		SheetInfo referencedTypeSheet = sheets.get(referencedType.getName());
		if (referencedTypeSheet == null) {
			throw new RuntimeException(ModuleCore.resources.get("autogen.dynexec.dtodatasets.ObjReader.str.10", new String[]{referencedType.getName()}));
		}
        ObjReader objReader = new ObjReader(referencedTypeSheet, sheets,
                referencedTypeInstanceMaps, sheetInfoToPrimaryKeyCache,
                sheetInfoToForeignKeyCache, useNewEmptyCellSemanticsForFlattenedProperties);
		Object instance = objReader.readNextObj(true, primaryKey, false, testExec);
		if (instance != null)
			putReferencedTypeInstance(instance, primaryKey);
		return instance;
	}

	/**
	 * Registers the instance under its runtime class name and key, creating the per-class map on
	 * first use; a later put with the same key replaces the earlier instance.
	 */
	private void putReferencedTypeInstance(Object instance, String primaryKey) {
		Map<String, Object> referencedTypeInstanceMap = referencedTypeInstanceMaps.get(instance.getClass().getName());
		if (referencedTypeInstanceMap == null) {
			referencedTypeInstanceMap = new HashMap<String, Object>();
			referencedTypeInstanceMaps.put(instance.getClass().getName(), referencedTypeInstanceMap);
		}
		referencedTypeInstanceMap.put(primaryKey, instance);
	}
	
    /**
     * Advances lastRead and collects one cell per field, starting at the sheet's first data
     * column. Returns null when none of the cells exists, which marks the end of the data;
     * lastRead stays advanced even then.
     */
    private Cell[] getRow() {
		lastRead++;
		int numberOfFields = objSheet.getFields().length;
		Cell[] values = new Cell[numberOfFields];
		boolean rowHasData = false;
		for (int i = 0; i < numberOfFields; i++) {
			values[i] = utils.getCell(objSheet.getSheet(), lastRead, i + objSheet.getDataStartCol());
			if (values[i] != null) {
				rowHasData = true;
			}
		}
        if (!rowHasData) {
			return null;
		}
		return values;
	}

	/**
	 * Used only in log messages; it is null for nested readers, because the private constructor
	 * leaves it unset.
	 */
	public String getDataSetName() {
		return dataSetName;
	}

}
