/*
 * Builds Apache POI worksheets that describe how to fill a Java type from spreadsheet data: each
 * sheet gets a header block in rows 1–5, a primary-key column, and one column per value, with
 * names in row 7 and documentation in row 8. generateSheet sorts the type into one of several
 * cases: array, collection, interface or abstract type, complex bean, or simple value. It resolves
 * element and implementation types through reflection, fixed defaults or a SelectTypeDialog, then
 * writes columns. Nested bean properties are either flattened into dotted column names or handed
 * to a child generator through writeSubSheet. Child generators share the workbook, the
 * bean-spec-to-sheet-name map and the set of used sheet names, so names stay unique across the
 * whole tree. hasCycle finds self-referencing types, which are given class-named sheets; the
 * static ignoreAllSelectTypeDialogs flag is reset by the public constructor and set when the user
 * picks ignore-all.
 */
package com.obvelor.lisa.dynexec.dtodatasets;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.StaticCtor;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;
import com.obvelor.util.javadoc.ClassDoc;
import com.obvelor.util.javadoc.MethodDoc;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.RandomAccess;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ClassSheetGenerator {
    private static final Logger logger = LogManager.getLogger(ClassSheetGenerator.class);
    
    /**
     * Column name used in place of a property name when a class has no bean properties but does
     * have static constructor methods or fields.
     */
    @NonNls
    public static final String STATIC_CONSTRUCTOR_PROPERTY_NAME = "[Static Constructor]";
    public static final String PRIMARY_KEY = "Primary Key";
    /**
     * Row that holds the column names; the row SPEC_ROW_INDEX below it holds each column's
     * documentation text.
     */
    public static final int DATA_HEADER_START_ROW = 7;
    /**
     * Column of the primary-key header; a foreign-key column, when present, sits one column to its
     * right.
     */
    public static final int DATA_HEADER_START_COL = 1;
    /**
     * Offset from the column-name row to the documentation row, so docs land in row 8.
     */
    public static final int SPEC_ROW_INDEX = 1;
    
    /**
     * Localized explanatory text written under the primary-key header on every sheet.
     */
    private static final String NOTE_ON_PKEY = ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.1");
    /**
     * Text written under the foreign-key column when an array or collection sheet has a known
     * container class.
     */
    private static final String NOTE_ON_FKEY = ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.2");
    /**
     * Text written under the foreign-key column when an array or collection is generated with no
     * container class, so the column names the array or collection class itself.
     */
    private static final String TOP_LEVEL_ARRAY_NOTE_ON_FKEY = ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.3");
    /**
     * Shared by every generator because it is static. Once set, getContainedType and
     * getConcreteType skip their dialogs and return null for anything they cannot resolve, so the
     * affected properties are skipped.
     */
    private static boolean ignoreAllSelectTypeDialogs;
    
    /**
     * Null for the top-level generator and for sub-sheets written with no spec; a null spec makes
     * generateSheet name the sheet by class.
     */
    private String beanSpec;
    private Workbook book;
    private Class<?> class2DTO;
    private Class<?> containerClass;
    private XLSUtils utils;
    /**
     * Next free column on the current sheet; writeSheetHeader sets its start value and every
     * written column advances it by one.
     */
    private int currentCol;
    /**
     * Parsed documentation of class2DTO, used only for the class description in the header block.
     */
    private ClassDoc cd;
    /**
     * Element type of a collection; set only in the collection branch of generateSheet.
     */
    private Class<?> containedType;
    /**
     * Property through which this type was reached; null at top level, and used in the skip log
     * messages.
     */
    private PropertyDescriptor propertyDescriptor;
    /**
     * Set by generateSheet before the header is written; together with the three flags below it
     * decides sheet naming and the header's bean-spec cell.
     */
    private boolean typeHasCycle;
    /**
     * class2DTO, an array's component type, or a resolved implementation of an interface or
     * abstract type.
     */
    private Class<?> concreteType;
    private boolean array;
    private boolean collection;
    private boolean abstractType;
    /**
     * Cache from bean spec to sheet name, shared with every child generator so the same spec
     * always yields the same sheet name.
     */
    private Map<String, String> beanSpecToSheetNameMap;
    /**
     * Lower-cased sheet names already handed out, shared across the whole generator tree for
     * case-insensitive uniqueness.
     */
    private Set<String> uniqueSheetNames;
    
    /**
     * When true, complex properties with no array or collection properties are inlined as dotted
     * columns instead of getting their own sheet.
     */
    private boolean flattenChildProperties;
    
    /**
     * Entry point for a top-level type: no property descriptor, with a fresh name map and name set
     * that every sub-sheet generator will share.
     */
    public ClassSheetGenerator(Workbook book, String beanSpec, Class<?> class2DTO, Class<?> containerClass, boolean flattenChildProperties) {
        this(
                book,
                beanSpec,
                class2DTO,
                containerClass,
                null,
                new HashMap<String, String>(),
                new HashSet<String>(),
                flattenChildProperties);
        
        // Runs after the chained constructor so each new top-level run shows type-selection
        // dialogs again, even if an earlier run chose ignore-all.
        ignoreAllSelectTypeDialogs = false;
    }
    
    /**
     * Used by writeSubSheet so child generators inherit the parent's shared name map, name set and
     * flatten setting.
     */
    private ClassSheetGenerator(Workbook book,
            String beanSpec, 
            Class<?> class2DTO, 
            Class<?> containerClass, 
            PropertyDescriptor propertyDescriptor,
            Map<String, String> beanSpecToSheetNameMap,
            Set<String> uniqueStringNames,
            boolean flattenChildProperties) {
        
        if (class2DTO == null) {
            throw new NullPointerException("class2DTO");
        }
        
        this.beanSpec = beanSpec;
        this.book = book;
        this.class2DTO = class2DTO;
        this.containerClass = containerClass;
        // ClassDoc is built eagerly, so the class must be documentable at construction time and
        // not only when the header is written.
        this.cd = new ClassDoc(class2DTO);
        this.utils = new XLSUtils(book);
        this.propertyDescriptor = propertyDescriptor;
        this.beanSpecToSheetNameMap = beanSpecToSheetNameMap;
        this.uniqueSheetNames = uniqueStringNames;
        this.flattenChildProperties = flattenChildProperties;
    }
    
    /**
     * Sets the type-shape flags, picks and registers a sheet name, skips the work if that sheet
     * already exists, then writes the header and the data columns. Unsupported shapes return early
     * without creating a sheet and log only when a property descriptor is known. Child sheets are
     * written depth-first, each before this sheet's next column.
     */
    public void generateSheet() throws IntrospectionException {
        // Starts as the declared type; the branches below replace it with a component type or a
        // resolved implementation.
        concreteType = class2DTO;
        
        if (JavaBeanUtils.isArrayType(class2DTO)) {
            // if this is a multi-dimensional array, we can't handle it, return
            if (JavaBeanUtils.getDimensionCount(class2DTO) > 1) {
                if (propertyDescriptor != null) {
                    logger.warn("Multi-dimensional arrays aren't supported.  Please use the Dynamic Java Execution step instead.  " + 
                            "Property " + propertyDescriptor.getName() + " will be skipped.");
                }
                
                return;
            }
            
            // Only single-dimension arrays get here, so the component type is never itself an
            // array.
            Class<?> componentType = class2DTO.getComponentType();
            
            // if this is an array of collections, we can't handle it, return
            if (JavaBeanUtils.isCollectionType(componentType)) {
                if (propertyDescriptor != null) {
                    logger.warn("Arrays of collections aren't supported.  Please use the Dynamic Java Execution step instead.  " + 
                            "Property " + propertyDescriptor.getName() + " will be skipped.");
                }
                
                return;
            }
            
            concreteType = componentType;
            
            // if the array is filled with interfaces, resolve the concrete implementations, 
            // return if we can't resolve it to a single concrete type
            if (JavaBeanUtils.isAbstractType(componentType)) {
                // Interface-typed elements need a real class before their properties can be
                // listed; null means neither reflection, the default map nor the user supplied
                // one.
                concreteType = getConcreteType(propertyDescriptor, containerClass, componentType);
                
                if (concreteType == null) {
                    if (propertyDescriptor != null) {
                        logger.info("Couldn't resolve concrete type for interface (array component type).  " + 
                                "Property " + propertyDescriptor.getName() + " will be skipped.");
                    }
                    
                    return;
                }
                
                // Marks the elements for a separate sheet with a reference column, not inline
                // columns.
                abstractType = true;
            }
            
            // The array flag also makes writeSheetHeader add a foreign-key column.
            array = true;
        }
        else if (JavaBeanUtils.isCollectionType(class2DTO)) {
            // resolve the concrete collection type if this is an interface, return if we can't resolve it to a single concrete type
            if (JavaBeanUtils.isAbstractType(class2DTO)) {
                // For an interface such as List with no instance information, the default map
                // gives ArrayList; concreteType stays the collection class, not its element type.
                concreteType = getConcreteType(propertyDescriptor, containerClass, class2DTO);
                
                if (concreteType == null) {
                    if (propertyDescriptor != null) {
                        logger.info("Couldn't resolve concrete type for interface (collection type).  " + 
                                "Property " + propertyDescriptor.getName() + " will be skipped.");
                    }
                    
                    return;
                }
            }
            
            // resolve the contained type, return if we can't resolve this to a single type
            containedType = getContainedType(propertyDescriptor, class2DTO);
            
            if (containedType == null) {
                if (propertyDescriptor != null) {
                    logger.info("Couldn't resolve contained type for collection.  " + 
                            "Property " + propertyDescriptor.getName() + " will be skipped.");
                }
                
                return;
            }
            
            // if this is a collections of collections or arrays, we can't handle it, return
            if (JavaBeanUtils.isCollectionType(containedType)) {
                if (propertyDescriptor != null) {
                    logger.warn("Nested collections aren't supported.  Please use the Dynamic Java Execution step instead.  " + 
                            "Property " + propertyDescriptor.getName() + " will be skipped.");
                }
                
                return;
            }
            
            if (containedType.isArray()) {
                if (propertyDescriptor != null) {
                    logger.warn("Collections of arrays aren't supported.  Please use the Dynamic Java Execution step instead.  " + 
                            "Property " + propertyDescriptor.getName() + " will be skipped.");
                }
                
                return;
            }
            
            // The collection flag also makes writeSheetHeader add a foreign-key column.
            collection = true;
        }
        else if (JavaBeanUtils.isAbstractType(class2DTO)) {
            // resolve the concrete type, return if we can't resolve to a single type
            concreteType = getConcreteType(propertyDescriptor, containerClass, class2DTO);
            
            if (concreteType == null) {
                if (propertyDescriptor != null) {
                    logger.info("Couldn't resolve concrete type for interface (complex type).  " + 
                            "Property " + propertyDescriptor.getName() + " will be skipped.");
                }
                
                return;
            }
            
            // Single interface-typed values always become one reference column plus a sheet for
            // the implementation.
            abstractType = true;
        }
        
        // now since we have resolved all interfaces, figure out which type we're dealing with and do the right thing based on type and arity:
        //  write single complex type, array of simple types, array of complex types, collection of simple types or collection of complex types
        
        typeHasCycle = hasCycle(concreteType);
        
        String sheetName;
        
        // A self-referencing single type is named by its class instead of by its bean spec, so
        // every property of that type lands on one shared sheet. Arrays, collections and
        // interface-typed values keep their spec-based names.
        if (beanSpec != null && (array || collection || abstractType || !typeHasCycle)) {
            // Example: the spec "p.Order.items" gives sheet "p.Order.items", or a shortened or
            // counter-suffixed form when it is long or already taken.
            sheetName = makeValidSheetName(beanSpec);
        }
        else {
            // Reached for the top-level type (null spec) and for self-referencing single types,
            // which then all map to one sheet named after the class.
            sheetName = makeValidSheetName(concreteType.getName());
        }
        
        // The name was registered above, so a type reached again under the same spec or class name
        // finds its sheet here and stops. This is also what ends recursion through
        // self-referencing types.
        if (book.getSheet(sheetName) != null) {
            DTOXLSReader.log.debug("Sheet already exists: " + sheetName);
            return;
        }
        
        Sheet sheet = book.createSheet(sheetName);
        
        // Must come before any data column, because it sets currentCol to 2, or to 3 when a
        // foreign-key column is present.
        writeSheetHeader(sheet);
        
        // A custom handler collapses the whole type into one "value" column, typed by the
        // handler's simple constructor argument type.
        if (CustomDTOHandler.hasCustomSimpleCtor(class2DTO)) {
            CustomDTOHandler h = CustomDTOHandler.getHandler(class2DTO);
            Class<?> propType = h.getSimpleCtorType();
            String desc = h.getDescription();
            writeColumnHeader(sheet, currentCol, "", "value", propType, desc);
        }
        else if (array) {
            // Elements of a plain, non-cyclic, concrete type get columns on this sheet: one per
            // bean property, or one column named after the type for simple elements.
            if (!typeHasCycle && !abstractType) {
                if (!JavaBeanUtils.isSimple(concreteType)) {
                    writeOutClass(sheet, "", concreteType, flattenChildProperties);
                }
                else {
                    utils.writeInCell(sheet, DATA_HEADER_START_ROW, currentCol, concreteType.getName());
                    utils.writeInCell(sheet, DATA_HEADER_START_ROW + SPEC_ROW_INDEX, currentCol, ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.5"), true);
                    currentCol++;
                }
            }
            else {
                // Cyclic or interface-typed elements get a single reference column, and their
                // properties go on a separate sheet.
                utils.writeInCell(sheet, DATA_HEADER_START_ROW, currentCol, ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.5"));
                utils.writeInCell(sheet, DATA_HEADER_START_ROW + SPEC_ROW_INDEX, currentCol, ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.6", concreteType.getName()), true);
                currentCol++;
                
                // A null spec makes the child sheet take the element class name, so every array of
                // that element type shares it.
                writeSubSheet(concreteType, null, class2DTO, null);
            }
        }
        else if (collection) {
            // Complex elements are referenced by one column, and their properties go on a sheet
            // named by the element class name.
            if (!JavaBeanUtils.isSimple(containedType)) {
                utils.writeInCell(sheet, DATA_HEADER_START_ROW, currentCol, ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.7"));
                utils.writeInCell(sheet, DATA_HEADER_START_ROW + SPEC_ROW_INDEX, currentCol, ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.6", containedType.getName()), true);
                currentCol++;
                
                writeSubSheet(containedType, containedType.getName(), class2DTO, null);
            }
            else {
                utils.writeInCell(sheet, DATA_HEADER_START_ROW, currentCol, containedType.getName());
                utils.writeInCell(sheet, DATA_HEADER_START_ROW + SPEC_ROW_INDEX, currentCol, ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.7"), true);

                // Date element columns get date cell formatting so entered values are read as
                // dates.
                if (JavaBeanUtils.isPropADate(containedType)) {
                    utils.formatColumnAsDate(sheet, currentCol);
                }
                
                currentCol++;
            }
        }
        else if (abstractType) {
            // The reference column is headed by this sheet's own bean spec; the implementation's
            // properties go on a sheet named after the implementation class.
            utils.writeInCell(sheet, DATA_HEADER_START_ROW, currentCol, beanSpec);
            utils.writeInCell(sheet, DATA_HEADER_START_ROW + SPEC_ROW_INDEX, currentCol, ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.6", concreteType.getName()), true);
            currentCol++;
            
            writeSubSheet(concreteType, concreteType.getName(), class2DTO, null);
        }
        else if (!JavaBeanUtils.isSimple(concreteType)) {
            // A plain bean: all its properties are written on this sheet with no prefix, recursing
            // for nested beans as writeOutClass decides.
            writeOutClass(sheet, "", concreteType, flattenChildProperties);
        }
        else {
            // A bare simple type gets one column named after the type.
            utils.writeInCell(sheet, DATA_HEADER_START_ROW, currentCol, concreteType.getName());
            utils.writeInCell(sheet, DATA_HEADER_START_ROW + SPEC_ROW_INDEX, currentCol, ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.8"), true);
            currentCol++;
        }
    }

    /**
     * Fills the fixed header block (label in column 1, value in column 2) for spec, DTO class,
     * description, static constructor methods and static constructor fields, then the key columns.
     * It reads the flags and concreteType, so generateSheet must set them first.
     */
    private void writeSheetHeader(Sheet sheet) {
        utils.writeInCell(sheet, 1, DATA_HEADER_START_COL, ModuleCore.resources.get("autogen.util.swing.controls.CronEditor.str.17"));
        // Matches the sheet-naming rule in generateSheet: a self-referencing single type shows its
        // class name rather than the spec.
        utils.writeInCell(sheet, 1, DATA_HEADER_START_COL + 1, typeHasCycle && !array && !collection && !abstractType ? class2DTO.getName() : beanSpec);
        utils.writeInCell(sheet, 2, DATA_HEADER_START_COL, "DTO:");
        utils.writeInCell(sheet, 2, DATA_HEADER_START_COL + 1, concreteType.getName());
        utils.writeInCell(sheet, 3, DATA_HEADER_START_COL, ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.10"));
        String docs = cd.getShortDoc();
        if (StrUtil.isEmpty(docs)) {
            docs = ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.11");
        }
        // Column 2 here equals DATA_HEADER_START_COL + 1, the same value column as the other
        // header rows.
        utils.writeInCell(sheet, 3, 2, docs);
        utils.writeInCell(sheet, 4, DATA_HEADER_START_COL, ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.12"));
        // Shows the declaring class's static constructor methods, not those of an array component
        // or implementation type.
        String staticConstructorMethodsDocumentation = getStaticConstructorMethodsDocumentation(class2DTO); 
        utils.writeInCell(sheet, 4, DATA_HEADER_START_COL + 1, staticConstructorMethodsDocumentation.length() > 0
            ? staticConstructorMethodsDocumentation
            : ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.13"));
        utils.writeInCell(sheet, 5, DATA_HEADER_START_COL, ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.14"));
        String staticConstructorFieldsDocumentation = getStaticConstructorFieldsDocumentation(class2DTO);
        utils.writeInCell(sheet, 5, DATA_HEADER_START_COL + 1, staticConstructorFieldsDocumentation.length() > 0
            ? staticConstructorFieldsDocumentation
                : ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.15"));
        
        utils.writeInCell(sheet, DATA_HEADER_START_ROW, DATA_HEADER_START_COL,    PRIMARY_KEY);
        utils.writeInCell(sheet, DATA_HEADER_START_ROW + SPEC_ROW_INDEX, DATA_HEADER_START_COL, NOTE_ON_PKEY, true);

        // Array and collection rows point back to their owner through a foreign-key column, so
        // data columns start at 3 instead of 2.
        if (array || collection) {
            if (containerClass != null) {
                utils.writeInCell(sheet, DATA_HEADER_START_ROW, DATA_HEADER_START_COL + 1, containerClass.getName());
                utils.writeInCell(sheet, DATA_HEADER_START_ROW + SPEC_ROW_INDEX, DATA_HEADER_START_COL + 1, NOTE_ON_FKEY, true);
            }
            else {
                // At top level there is no owner, so the foreign-key header names the array or
                // collection class itself.
                utils.writeInCell(sheet, DATA_HEADER_START_ROW, DATA_HEADER_START_COL + 1, class2DTO.getName());
                utils.writeInCell(sheet, DATA_HEADER_START_ROW + SPEC_ROW_INDEX, DATA_HEADER_START_COL + 1, TOP_LEVEL_ARRAY_NOTE_ON_FKEY, true);
            }
            
            currentCol = DATA_HEADER_START_COL + 2;
        }
        else {
            currentCol = DATA_HEADER_START_COL + 1;
        }
    }
    
    /**
     * Joins static constructor method names as "name()" separated by commas, for example "of(),
     * parse()". It returns an empty string for null or for no methods, which callers test by
     * length to substitute fallback text.
     */
    private String getStaticConstructorMethodsDocumentation(Class<?> forClass) {
        if (forClass == null) {
            return "";
        }
        
        Method[] methods = StaticCtor.getStaticConstructorMethods(forClass, true);
        StringBuffer buf = new StringBuffer();
        
        for (int i = 0; i < methods.length; i++) {
            buf.append(methods[i].getName()).append("()");
            
            if ((i + 1) < methods.length) {
                buf.append(", ");
            }
        }
        
        return buf.toString();
    }
    
    /**
     * Same joining as the method list, but with bare field names. It is also used for enum types
     * and enum array components to build the "Enum [...]" docs text.
     */
    private String getStaticConstructorFieldsDocumentation(Class<?> forClass) {
        if (forClass == null) {
            return "";
        }
        
        Field[] fields = StaticCtor.getStaticConstructorFields(forClass);
        StringBuffer buf = new StringBuffer();
        
        for (int i = 0; i < fields.length; i++) {
            buf.append(fields[i].getName());
            
            if ((i + 1) < fields.length) {
                buf.append(", ");
            }
        }
        
        return buf.toString();
    }
    
    /**
     * Turns each bean property of currentClass2DTO into a column on this sheet, or hands it to a
     * sub-sheet, with column names prefixed by beanPrefix. It recurses into itself for flattened
     * child beans, passing the dotted prefix.
     */
    private void writeOutClass(Sheet sheet, String beanPrefix, Class<?> currentClass2DTO, boolean flattenChildProperties) throws IntrospectionException {
        PropertyDescriptor[] propertyDescriptors = JavaBeanUtils.getPropsFor(currentClass2DTO, true);
        
        for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
            String propName = propertyDescriptor.getName();
            Class<?> propType = propertyDescriptor.getPropertyType();
            String docs = "";
            
            // Setter docs read as the parameter type, optionally followed by " - " and the
            // parameter's doc text, for example "java.lang.String - the city".
            if (propertyDescriptor.getWriteMethod() != null) {
                MethodDoc md = new MethodDoc(propertyDescriptor.getWriteMethod());
                docs = md.getParamType(0);
                String pd = StrUtil.safeString(md.getParamDoc(0));
                if (!StrUtil.isEmpty(pd)) {
                    docs += " - " + pd;
                }
            }
            else if (propertyDescriptor instanceof CustomPropertyDescriptor) {
                CustomPropertyDescriptor cpd = (CustomPropertyDescriptor) propertyDescriptor;
                docs = cpd.getParamDoc();
            }
            
            // A custom handler maps the property to one column typed by the handler's simple
            // constructor type, replacing the setter docs with the handler's description.
            if (CustomDTOHandler.hasCustomSimpleCtor(propType)) {
            	CustomDTOHandler h = CustomDTOHandler.getHandler(propType);
            	propType = h.getSimpleCtorType();
            	docs = h.getDescription();
            	writeColumnHeader(sheet, currentCol, beanPrefix, propName, propType, docs);
            }
            else if (JavaBeanUtils.isSimple(propType)) {
                if (propType.isEnum()) {
                    docs = "Enum [" + getStaticConstructorFieldsDocumentation(propType) + "]";
                }
                
                writeColumnHeader(sheet, currentCol, beanPrefix, propName, propType, docs);
            }
            else if (JavaBeanUtils.isSimpleArray(propType)) {
                if (JavaBeanUtils.isEnumArray(propType)) {
                    docs = "Enum List [" + getStaticConstructorFieldsDocumentation(propType.getComponentType()) + "]";
                }
                
                writeColumnHeader(sheet, currentCol, beanPrefix, propName, propType, docs);
            }
            else {
                //TODO: this may need to be filtered to allow others to be white/blacklisted
                String clsname = propType.getName();
                // Non-simple types from javax packages are dropped entirely: no column and no
                // sheet.
                if (clsname.startsWith("javax.")) {
                    continue;
                }
                
                // Column name for references or flattened children; for example, prefix "address"
                // and property "city" give "address.city".
                String newBeanSpec = makeBeanSpec(beanPrefix, propName);
                
                // Spec for array and collection sheets, built from the owning class, any prefix
                // and the property. For example, class p.Order with prefix "" and property "items"
                // gives "p.Order.items".
                String subSheetBeanSpec = currentClass2DTO.getName(); 
                
                if (!StrUtil.isEmpty(beanPrefix)) {
                    subSheetBeanSpec += "." + beanPrefix;
                }
                
                subSheetBeanSpec = makeBeanSpec(subSheetBeanSpec, propName);
                
                if (JavaBeanUtils.isArrayType(propType) || 
                    JavaBeanUtils.isCollectionType(propType)) {
                    // No column is written on this sheet; the child sheet carries a foreign-key
                    // column pointing back at currentClass2DTO instead.
                    writeSubSheet(propType, subSheetBeanSpec, currentClass2DTO, propertyDescriptor);
                }
                else if (JavaBeanUtils.isAbstractType(propType)) {
                    // Resolves this property's implementation; if it cannot be resolved, the
                    // property is left out with no column and no log message.
                    Class<?> concreteType = getConcreteType(propertyDescriptor, currentClass2DTO, propType);
                    
                    if (concreteType != null) {
                        utils.writeInCell(sheet, DATA_HEADER_START_ROW, currentCol, newBeanSpec);
                        utils.writeInCell(sheet, DATA_HEADER_START_ROW + SPEC_ROW_INDEX, currentCol, ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.6", concreteType.getName()), true);
                        currentCol++;
                        
                        // The sub-sheet is named by the implementation class, so every property
                        // with that implementation shares one sheet.
                        writeSubSheet(concreteType, concreteType.getName(), currentClass2DTO, propertyDescriptor);
                    }
                }
                else {
                    // A cyclic type cannot be inlined, because flattening it would recurse
                    // forever.
                    if (!hasCycle(propType)) {
                        //step through all of the properties of this...
                        boolean hasArrayOrCollectionProperty = false;
                        
                        // Checks only the child's own properties, one level deep, for arrays or
                        // collections, since those need their own sheets with foreign keys.
                        for (PropertyDescriptor tempPropertyDescriptor : JavaBeanUtils.getPropsFor(propType, true)) {
                            Class<?> tempPropertyType = tempPropertyDescriptor.getPropertyType();
                            
                            if (JavaBeanUtils.isArrayType(tempPropertyType) || JavaBeanUtils.isCollectionType(tempPropertyType)) {
                                hasArrayOrCollectionProperty = true;
                                break;
                            }
                        }
                        
                        if (!hasArrayOrCollectionProperty && flattenChildProperties) {
                            // Flattening example: an Address with street and city under prefix
                            // "address" yields the columns "address.street" and "address.city".
                            writeOutClass(sheet, newBeanSpec, propType, flattenChildProperties);
                        }
                        else {
                            utils.writeInCell(sheet, DATA_HEADER_START_ROW, currentCol, newBeanSpec);
                            utils.writeInCell(sheet, DATA_HEADER_START_ROW + SPEC_ROW_INDEX, currentCol, ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.6", propType.getName()), true);
                            currentCol++;
                            
                            // Otherwise one reference column is written and the child's properties
                            // go on a sheet named by its class.
                            writeSubSheet(propType, propType.getName(), currentClass2DTO, propertyDescriptor);
                        }
                    }
                    else {
                        // Self-referencing child types always get a reference column and a
                        // class-named sheet; the sheet-exists check in generateSheet ends the
                        // recursion.
                        utils.writeInCell(sheet, DATA_HEADER_START_ROW, currentCol, newBeanSpec);
                        utils.writeInCell(sheet, DATA_HEADER_START_ROW + SPEC_ROW_INDEX, currentCol, ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.6", propType.getName()), true);
                        currentCol++;
                        
                        writeSubSheet(propType, propType.getName(), currentClass2DTO, propertyDescriptor);
                    }
                }
            }
        }
        
        //NO PROPERTIES FOUND?  Maybe there's a Static Constructor...
        if (propertyDescriptors.length == 0) {
            // Runs only when the class has no bean properties; one column then documents the
            // static constructor fields and methods that can build the value.
            Method[] methods = StaticCtor.getStaticConstructorMethods(currentClass2DTO, true);
            Field[] fields = StaticCtor.getStaticConstructorFields(currentClass2DTO);
            
            if (methods.length + fields.length > 0) {
                StringBuffer documentationStringBuffer = new StringBuffer();
                documentationStringBuffer.append(ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.17"));
                documentationStringBuffer.append("  (");
                documentationStringBuffer.append(ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.18"));
                String staticConstructorFieldsDocumentation = getStaticConstructorFieldsDocumentation(currentClass2DTO); 
                documentationStringBuffer.append(staticConstructorFieldsDocumentation.length() > 0
                    ? staticConstructorFieldsDocumentation
                    : ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.19"));
                documentationStringBuffer.append(ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.20"));
                String staticConstructorMethodsDocumentation = getStaticConstructorMethodsDocumentation(currentClass2DTO);
                documentationStringBuffer
                    .append(staticConstructorMethodsDocumentation.length() > 0
                        ? staticConstructorMethodsDocumentation
                        : ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.19"));
                documentationStringBuffer.append(")");
                // This column takes no date formatting because it has no property type.
                writeColumnHeader(sheet, currentCol, beanPrefix, STATIC_CONSTRUCTOR_PROPERTY_NAME, documentationStringBuffer.toString(), false);
            }
        }
    }
    
    /**
     * Returns true when following non-simple property types from startingType reaches startingType
     * again. Array component types and the generic element types of collections are followed. It
     * never opens a dialog, so a collection whose element type cannot be read is not followed.
     */
    public static boolean hasCycle(Class<?> startingType) {
        //if this type has a custom handler, short-cut the logic and return false;
        // types found further down are checked separately when their own sheets are generated
        if (CustomDTOHandler.hasSpecialHandler(startingType)) {
            return false;
        }
        
        // One visited set spans the whole search, so each type is explored at most once however
        // many paths reach it.
        Set<String> visitedTypes = new HashSet<String>();
        
        try {
            PropertyDescriptor[] propertyDescriptors = JavaBeanUtils.getPropsFor(startingType, true);
            
            for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
                Class<?> propertyType = propertyDescriptor.getPropertyType();
                
                if (JavaBeanUtils.isSimple(propertyType) || JavaBeanUtils.isSimpleArray(propertyType)) {
                    continue;
                }
                
                if (JavaBeanUtils.isArrayType(propertyType)) {
                    propertyType = propertyType.getComponentType();
                }
                
                if (JavaBeanUtils.isCollectionType(propertyType)) {
                    // promptUser is false so cycle detection is silent; a null result is skipped
                    // by the check below.
                    propertyType = getContainedType(propertyDescriptor, startingType, false);
                }
                
                if (propertyType != null && hasCycleAux(startingType.getName(), propertyType, visitedTypes)) {
                    return true;
                }
            }
        }
        catch (IntrospectionException e) {
        	// The exception ends the loop early, so the remaining properties are not checked and
        	// the result is false.
        	logger.error("An unexpected exception occurred during cycle detection.", e);  //we should never get here
        }
        
        return false;
    }
    
    /**
     * Depth-first step that compares class names with the starting type. Classes are matched by
     * name only, so equally named classes from different loaders count as the same type.
     */
    private static boolean hasCycleAux(String startingTypeName, Class<?> clazz, Set<String> visitedTypes) {
        if (clazz.getName().equals(startingTypeName)) {
            return true;
        }
        
        // A type already seen returns false; for example, on A to B to C to B the second visit to
        // B ends that path, because the first visit explores B's properties.
        if (visitedTypes.contains(clazz.getName())) {
            return false;
        }
        else {
            visitedTypes.add(clazz.getName());
        }
        
        try {
            PropertyDescriptor[] propertyDescriptors = JavaBeanUtils.getPropsFor(clazz, true);
            
            for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
                Class<?> propertyType = propertyDescriptor.getPropertyType();
                
                if (JavaBeanUtils.isSimple(propertyType) || JavaBeanUtils.isSimpleArray(propertyType)) {
                    continue;
                }
                
                if (propertyType.isArray()) {
                    propertyType = propertyType.getComponentType();
                }
                
                if (JavaBeanUtils.isCollectionType(propertyType)) {
                    propertyType = getContainedType(propertyDescriptor, clazz, false);
                }
                
                if (propertyType != null) {
                    if (hasCycleAux(startingTypeName, propertyType, visitedTypes)) {
                        return true;
                    }
                }
            }
        }
        catch (IntrospectionException e) {
        	logger.error("An unexpected exception occurred during cycle detection.", e);  //we should never get here
        }
        
        // visited types are never removed again, so the recursion can't loop forever
        return false;
    }
    
    /**
     * The child generator keeps its own currentCol and flags but shares the workbook, the name
     * map, the name set and the flatten setting, so its sheet is written in full before the parent
     * moves on.
     */
    private void writeSubSheet(Class<?> type, String beanSpec, Class<?> containerClass, PropertyDescriptor propertyDescriptor) throws IntrospectionException {
        ClassSheetGenerator subGen = new ClassSheetGenerator(book,
                beanSpec, 
                type, 
                containerClass, 
                propertyDescriptor, 
                beanSpecToSheetNameMap, 
                uniqueSheetNames,
                flattenChildProperties);
        
        subGen.generateSheet();
    }
    
    /**
     * Decides date formatting from the property type and delegates the write.
     */
    private void writeColumnHeader(Sheet sheet, int col, String beanPrefix, String propName, Class<?> propType, String docs) {
        writeColumnHeader(sheet, col, beanPrefix, propName, docs, JavaBeanUtils.isPropADate(propType));
    }
    
    /**
     * Writes the dotted column name and its docs, with null docs written as empty text, then
     * advances currentCol. Every caller passes currentCol as col.
     */
    private void writeColumnHeader(Sheet sheet, int col, String beanPrefix, String propName, String docs, boolean isDateProperty) {
        utils.writeInCell(sheet, DATA_HEADER_START_ROW, col, makeBeanSpec(beanPrefix, propName));
        utils.writeInCell(sheet, DATA_HEADER_START_ROW + SPEC_ROW_INDEX, col, StrUtil.safeString(docs));
        
        if (isDateProperty) {
            utils.formatColumnAsDate(sheet, currentCol);
        }

        currentCol++;
    }
    
    /**
     * A null or empty prefix gives the bare property name; otherwise the parts are joined with a
     * dot, as in "address.city".
     */
    private String makeBeanSpec(String beanPrefix, String propName) {
    	if (StrUtil.isEmpty(beanPrefix)) { 
    		return propName; 
        } 
        else {
            return beanPrefix + "." + propName;
        }
    }
    
    /**
     * Maps a bean spec to a sheet name within the 31-character limit Excel puts on sheet names,
     * unique case-insensitively across the generator tree. The same spec always gets the same name
     * back, which lets generateSheet find sheets it has already created.
     */
    public String makeValidSheetName(String beanSpec) {
        if (beanSpec == null) {
            return null;
        }
        
        String worksheetName = beanSpecToSheetNameMap.get(beanSpec);
        
        if (worksheetName != null) {
            return worksheetName;
        }
        
    	// A spec of 30 characters or fewer is kept whole; a 40-character spec gives chop = 10 and
    	// keeps its last 30 characters. Each '[' becomes '(' in both cases.
    	if (beanSpec.length() < 31) {
    		worksheetName = beanSpec.replace('[', '(');
    	}
        else {
    		// keep the last 30 characters only
    		int chop = beanSpec.length() - 30;
    		worksheetName = beanSpec.substring(chop).replace('[', '(');
    	}
        
    	// On a clash, counters from 2 upward are appended: "Order" taken gives "Order2", then
    	// "Order3". A 30-character base plus "2" is 31 characters, so its first character is
    	// dropped.
    	int counter = 2;
    	String originalWorksheetName = worksheetName;
    	
    	while (uniqueSheetNames.contains(worksheetName.toLowerCase())) {
    		// add a counter
            worksheetName = originalWorksheetName + counter;
            // make sure it's not over 30 chars
            worksheetName = worksheetName.substring(Math.max(0, worksheetName.length() - 30));
            counter++;
    	}
        
    	// Stored lower-cased so names differing only in case count as taken.
    	uniqueSheetNames.add(worksheetName.toLowerCase());
    	
    	beanSpecToSheetNameMap.put(beanSpec, worksheetName);
    	
        return worksheetName;
    }
    
    /**
     * Variant that may ask the user when the element type cannot be read from generics.
     */
    public static Class<?> getContainedType(PropertyDescriptor propertyDescriptor, Class<?> containerClass) {
        return getContainedType(propertyDescriptor, containerClass, true);
    }
    
    /**
     * Finds a collection property's element type by parsing the getter's generic return type text.
     * Failing that, it asks the user unless promptUser is false or ignore-all is set. A cancelled
     * dialog throws a RuntimeException, and the result is null when nothing is resolved.
     */
    public static Class<?> getContainedType(PropertyDescriptor propertyDescriptor, Class<?> containerClass, boolean promptUser) {
        Class<?> containedType = null;
        
    	if (propertyDescriptor != null) {
    	    Method readMethod = propertyDescriptor.getReadMethod();
    	    
    	    if (readMethod == null) {
    	        return null;
            }
    	    
            Class<?> methodClass = readMethod.getClass();
            
            try {
                // getGenericReturnType is looked up and called reflectively rather than called
                // directly; any failure falls into the catch below.
                Method getGenericReturnTypeMethod = methodClass.getMethod("getGenericReturnType", (Class[]) null);
                Object genericReturnType = getGenericReturnTypeMethod.invoke(readMethod, (Object[]) null);
                String genericReturnTypeString = genericReturnType.toString();
                int indexLeftAngle = genericReturnTypeString.indexOf("<");
                // Taking the first '<' and the last '>' keeps nested arguments whole:
                // "java.util.List<p.Item>" yields "p.Item".
                int indexRightAngle = genericReturnTypeString.lastIndexOf(">");
                
                if (indexLeftAngle > -1 &&
                    indexRightAngle > -1) {
                    String containedTypeString = genericReturnTypeString.substring(indexLeftAngle + 1, indexRightAngle);
                    
                    //if the contained type is itself generic, e.g. List<Map<String, String>>, chop off
                    //  everything from the inner less than on and keep only the raw type name
                    if (containedTypeString.indexOf("<") > -1) {
                        containedTypeString = containedTypeString.substring(0, containedTypeString.indexOf("<"));
                    }
                    
                    // An array element such as "p.Item[]" is rewritten to the binary form
                    // Class.forName accepts. With one dimension this is "[Lp.Item;", with one '['
                    // per dimension reported by getDimensionCount.
                    int leftSquareBracketIndex = containedTypeString.indexOf("[");
                    if (leftSquareBracketIndex > -1) {
                        int dimensionCount = JavaBeanUtils.getDimensionCount(containedTypeString);
                        StringBuilder arrayPrefix = new StringBuilder();
                        
                        for (int i = 0; i < dimensionCount; i++) {
                            arrayPrefix.append("[");
                        }
                        
                        containedTypeString = arrayPrefix.toString() + 
                                              "L" + 
                                              containedTypeString.substring(0, leftSquareBracketIndex) +
                                              ";";
                    }
                    
                    // Loaded through the Environment class loader without running static
                    // initializers. A multi-argument text such as "java.lang.String,
                    // java.lang.Integer" fails here and goes to the catch.
                    containedType = Class.forName(containedTypeString, false, Environment.getClassLoader());
                    
                    if (containedType != null) {
                        return containedType;
                    }
                }
            }
            catch (Exception e) {
                logger.debug("Couldn't determine actual type from generic return type.", e);
            }
    	}
    	
    	//prompt user...
        if (promptUser && !ignoreAllSelectTypeDialogs) {
            SelectTypeDialog dialog;
            
            if (propertyDescriptor != null) {
                dialog = SelectTypeDialog.getContainedTypeForCollection(propertyDescriptor, containerClass);
            }
            else {
                dialog = SelectTypeDialog.getContainedTypeForCollection(containerClass);
            }
            
            dialog.setVisible(true);
            
            // OK loads the chosen class name; an unknown name is logged and the result stays null.
            if (dialog.isOK()) {
                String containedTypeName = dialog.getSelectedType();
                
                try {
                    containedType = Class.forName(containedTypeName, false, Environment.getClassLoader());
                } 
                catch (ClassNotFoundException e) {
                    logger.error("Couldn't find class, className=" + containedTypeName, e);
                }
            }
            else {
                if (dialog.isCanceled()) {
                    // Cancel aborts generation: nothing on the calling path catches this, so it
                    // leaves generateSheet and any parent generators.
                    throw new RuntimeException(ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.23"));
                }
                else if (dialog.isIgnoreAll()) {
                    // Ignore-all suppresses every later dialog until a new top-level generator
                    // resets the flag.
                    ignoreAllSelectTypeDialogs = true;
                }
            }
        }
        
        return containedType;
    }
    
    /**
     * Default implementations for common collection interfaces, used only when the
     * container-instance lookup gives no answer; lookup is by exact class.
     */
    private static final Map<Class<?>, Class<?>> interfaceToConcreteClassMap = new HashMap<Class<?>, Class<?>>();
    static {
    	interfaceToConcreteClassMap.put(Collection.class, ArrayList.class);
    	interfaceToConcreteClassMap.put(List.class, ArrayList.class);
    	interfaceToConcreteClassMap.put(Map.class, HashMap.class);
    	interfaceToConcreteClassMap.put(Queue.class, LinkedList.class);
    	interfaceToConcreteClassMap.put(RandomAccess.class, ArrayList.class);
    	interfaceToConcreteClassMap.put(Set.class, HashSet.class);
    	interfaceToConcreteClassMap.put(SortedSet.class, TreeSet.class);
    	interfaceToConcreteClassMap.put(SortedMap.class, TreeMap.class);
    }
    
    /**
     * Finds an implementation class for an interface or abstract type. It first checks a fresh
     * container instance's getter value, then the default map for collection types, then asks the
     * user. When a descriptor is given, its property type is used in place of the abstractType
     * argument. The result is null when nothing resolves.
     */
    public static Class<?> getConcreteType(PropertyDescriptor propertyDescriptor, Class<?> containerClass, Class<?> abstractType) {
        Class<?> clazz = propertyDescriptor != null ? propertyDescriptor.getPropertyType() : abstractType;
        
    	// A type that is not abstract needs no resolution and is returned as it is.
    	if (!JavaBeanUtils.isAbstractType(clazz)) {
    	    return clazz;
    	}
    	
    	//if we can use some reflection to determine the type, let's get out quickly
    	if (propertyDescriptor != null && containerClass != null) {
        	try {
                // Needs a no-argument constructor. If the getter returns, for example, a field set
                // up as a LinkedList, LinkedList is the answer; any exception or a null value
                // falls through to the later steps.
                Object newInstance = containerClass.newInstance();
                Object returnValue = propertyDescriptor.getReadMethod().invoke(newInstance, (Object[]) null);
                
                if (returnValue != null) {
                    return returnValue.getClass();
                }
            }
            catch (Exception e) {
                logger.debug("Couldn't determine concrete type via instance creation.", e);
            }
    	}
        
    	Class<?> concreteType = null;
    	
        if (JavaBeanUtils.isCollectionType(clazz)) {
        	// An interface that is not a key in the map, such as a subinterface, goes on to the
        	// dialog.
        	concreteType = interfaceToConcreteClassMap.get(clazz);
        	
        	if (concreteType != null) {
        	    return concreteType;
            }
        }

        // Same dialog handling as getContainedType: OK loads the chosen class, cancel throws and
        // aborts, and ignore-all sets the shared flag.
        if (!ignoreAllSelectTypeDialogs) {
            SelectTypeDialog dialog;
            
            if (propertyDescriptor != null) {
                dialog = SelectTypeDialog.getImplementationOfInterface(propertyDescriptor, containerClass);
            }
            else {
                dialog = SelectTypeDialog.getImplementationOfInterface(clazz);
            }
            
            dialog.setVisible(true);
            
            if (dialog.isOK()) {
                String concreteTypeName = dialog.getSelectedType();
                
                try {
                    concreteType = Class.forName(concreteTypeName, false, Environment.getClassLoader());
                } 
                catch (ClassNotFoundException e) {
                    logger.error("Couldn't find class, className=" + concreteTypeName, e);
                }
            }
            else {
                if (dialog.isCanceled()) {
                    throw new RuntimeException(ModuleCore.resources.get("autogen.dynexec.dtodatasets.ClassSheetGenerator.str.23"));
                }
                else if (dialog.isIgnoreAll()) {
                    ignoreAllSelectTypeDialogs = true;
                }
            }
        }
        
        // Null here means the dialog was skipped or declined, or the chosen class could not be
        // loaded.
        return concreteType;
    }
}
