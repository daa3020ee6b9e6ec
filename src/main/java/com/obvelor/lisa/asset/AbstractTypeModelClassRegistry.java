package com.obvelor.lisa.asset;

import com.obvelor.lisa.extensions.ExtensionMetaData;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.TypeModelClassInfo;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.Dependencies;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Abstract base class for asset/request class registries
 *
 * @param <M> the type of TypeModel
 * @param <I> the type of TypeModelInfo
 * @param <C> the type of TypeModelClassInfo processed by this registry
 * @param <E> the type of TypeModelClassEntry to store
 */
abstract class AbstractTypeModelClassRegistry<M extends TypeModel<?,?>, I extends TypeModelInfo<E>, C extends TypeModelClassInfo, E extends TypeModelClassEntry<M>> {
    
    private static final Log logger = LogFactory.getLog(AbstractTypeModelClassRegistry.class);

    /**
     * Read once at class load from the "lisa.experimental" property, default false.
     * setExperimentalEnabled can change it later.
     */
    private static boolean EXPRIMENTAL_ENABLED = Boolean.valueOf(Environment.getProperty("lisa.experimental", "false"));
    public static final String ATTR_VERSION = "Version";
    public static final String ATTR_TYPE = "Type";
    public static final String VERSION_1 = "1";
    public static final String VERSION_2 = "2";
    public static final String TAG_IMPL = "Impl";
    public static final String ATTR_CLASS = "Class";

    private final String typeModelName;
    /**
     * Keyed by each entry's type and also by each of its subtypes, so one entry can appear under
     * several keys. List order is decided by addTypeModelToList.
     */
    private final Map<String /* type */, List<E>> typeToEntries = new LinkedHashMap<>();
    /**
     * Holds every registered entry, internal and experimental ones included. Registering the same
     * class again replaces its earlier entry.
     */
    private final Map<Class<? extends M>, E> classToEntry = new LinkedHashMap<>();
    /**
     * Category name to type name to entries. Only non-internal entries go in, and experimental
     * ones only if the flag was on when they were registered.
     */
    private final Map<String /* category */, Map<String /* type */, Set<E>>> catToTypeToEntries = new LinkedHashMap<>();

    /**
     * Create the registry with the given TypeModel name prefix
     *
     * @param typeModelName the name of the TypeModel (ex: Asset, or Request)
     */
    public AbstractTypeModelClassRegistry(String typeModelName) {
        this.typeModelName = typeModelName;
    }

    
    /**
     * Used by readCustom. acceptClass filters entries before any instance is created. read then
     * decides whether the created instance is kept or the next entry is tried.
     */
    protected interface CustomReader<M extends TypeModel<?,?>, E extends TypeModelClassEntry<M>> {

        /**
         * Return <code>true</code> if the specified entry should be read by this class reader
         *
         * @param context current AssetContext
         * @param type the asset type
         * @param entry the entry to test
         * @return true if the specified entry should be read by this class reader
         */
        boolean acceptClass(AssetContext context, String type, E entry);

        /**
         * Read in the given TypeModel, returning true if it should be used or false if it should be ignored
         *
         * @param context current AssetContext
         * @param type the asset type
         * @param typeModel the TypeModel to read in
         * @return true if this TypeModel should be used
         */
        boolean read(AssetContext context, String type, M typeModel);
    }


    /**
     * Create a new TypeModelInfo for reading
     *
     * @return the new info
     */
    protected abstract I createInfo();

    /**
     * Return the info for the specified typeModel
     *
     * @return the TypeModelInfo for the  specified typeModel
     */
    protected abstract I getInfo(M typeModel);

    /**
     * Set the info for this type model
     *
     * @param typeModel the type model
     * @param info the new info to set
     */
    protected abstract void setInfo(M typeModel, I info);

    /**
     * Return the class for C
     *
     * @return the class for C
     */
    protected abstract Class<? extends C> getClassInfoClass();

    /**
     * Convert the specified C into an E
     * 
     * @param classInfo the info
     * @return the converted entry
     * @throws LisaException if there is a problem
     */
    protected abstract E toEntry(C classInfo) throws LisaException;

    /**
     * Add the given E to the given list
     * 
     * @param entry the entry
     * @param list the list to add to
     */
    protected abstract void addTypeModelToList(E entry, List<E> list);


    /**
     * Enable or disable handling of experimental entries
     * 
     * @param experimentalEnabled true to enable, false otherwise
     */
    static void setExperimentalEnabled(boolean experimentalEnabled) {
        // Affects only later registerClass calls and later getNonInternalRegistryEntriesForType
        // lookups. Entries already placed in the category tree stay there.
        EXPRIMENTAL_ENABLED = experimentalEnabled;
    }

    /**
     * Initialize this registry, loading in any AssetClass objects, and
     * registering those classes for faster future lookup
     */
    protected void initialize() {
        Set<C> infosForType;
        try {
            // A failure here leaves the registry empty. It is logged, and initialize returns
            // without throwing.
            infosForType = ExtensionMetaData.getExtensionMetaData().getInfosForType(getClassInfoClass());
        } catch( Throwable e ) {
            logger.warn("Unexpected system error getting registered " + typeModelName + " objects: " + e.getMessage(), e );
            return;
        }

        // Each class is registered on its own, so one failing conversion or registration is logged
        // and the rest still load.
        for( C classInfo : infosForType ) {
            try {
                registerClass(toEntry(classInfo));
            } catch( LisaException e ) {
                logger.warn("Error registering " + typeModelName + " class " + classInfo.getAnnotatedClass() + ": " + e.getMessage(), e );
            } catch( Throwable e ) {
                logger.warn("Unexpected system error registering " + typeModelName + " class " + classInfo.getAnnotatedClass() + ": " +
                    e.getMessage(), e );
            }
        }
    }

    /**
     * Register a given AssetClass class
     *
     * @param entry the class info to register
     */
    protected void registerClass(E entry) {
        synchronized( classToEntry ) {
            // Every entry is registered by class first, so writeToXml can find its tag even for
            // internal or experimental entries.
            classToEntry.put(entry.getTypeModelClass(), entry);
        }

        // internal classes, and experimental ones unless enabled, stay out of the categories tree
        if( !entry.isInternal() ) {
            if( EXPRIMENTAL_ENABLED || !entry.isExperimental() ) {
                registryClassInTree(entry);
            }
        }

        // The entry is registered under its main type and under each subtype. A null subtype list
        // means the main type only.
        registerClassForType(entry, entry.getType());
        if( entry.getSubTypes() != null ) {
            for( String subType : entry.getSubTypes() ) {
                registerClassForType(entry, subType);
            }
        }
    }

    /**
     * Register a given AssetClass class in the category/type/entry tree
     *
     * @param entry the new class to register
     */
    private void registryClassInTree(E entry) {
        synchronized( catToTypeToEntries ) {
            Map<String, Set<E>> typeToEntry = catToTypeToEntries.get(entry.getCategoryName());
            if( typeToEntry == null ) {
                typeToEntry = new LinkedHashMap<>();
                catToTypeToEntries.put(entry.getCategoryName(), typeToEntry);
            }

            Set<E> set = typeToEntry.get(entry.getTypeName());
            if( set == null ) {
                // A HashSet relies on the entries' equals and hashCode, so an equal entry
                // registered twice is kept once, in no set order.
                set = new HashSet<>();
                typeToEntry.put(entry.getTypeName(), set);
            }

            set.add(entry);
        }
    }

    /**
     * Add the given entry to the list for this type
     * 
     * @param entry the entry to add
     * @param type the type to add for
     */
    private void registerClassForType(E entry, String type) {
        List<E> list;
        // The list is created under the map lock but filled under its own lock, so adding to one
        // type's list doesn't hold up lookups of the map.
        synchronized( typeToEntries ) {
            list = typeToEntries.get(type);
            if( list == null ) {
                list = new ArrayList<>();
                typeToEntries.put(type, list);
            }
            if( logger.isDebugEnabled() ) {
                logger.debug("Added " + typeModelName + " for " + type + ": " + entry.getClassName());
            }
        }
        synchronized( list ) {
            addTypeModelToList(entry, list);
        }
    }

    /**
     * Read in a TypeModel object from the given XML Element
     *
     * @param context current AssetContext
     * @param parent the parent of the child typemodel element
     * @return the TypeModel read in, or null for any error
     * @throws SAXException if there is a problem parsing the XML
     * @throws ClassNotFoundException if there is a problem loading the test node asset class
     */
    public M readFromXml(AssetContext context, Element parent) throws SAXException, ClassNotFoundException {
        // No fallback type here, so the XML itself must carry the type or the result is null.
        return readFromXml(context, parent, null);
    }

    /**
     * Read in a TypeModel object from the given XML Element
     *
     * @param context current AssetContext
     * @param parent the typemodel element
     * @param type the type of the typemodel (will be overridden by the Type attribute in the metadata if found)
     * @return the TypeModel read in, or null for any error
     */
    public M readFromXml(AssetContext context, Element parent, String type) {
        // An element with no child nodes means no value. It returns null and logs only at debug
        // level.
        if( parent.getChildNodes().getLength() == 0 ) {
            if( logger.isDebugEnabled() ) {
                logger.debug("Read null " + typeModelName + " from element <" + parent.getTagName() + ">");
            }
            return null;
        }

        I info;
        try
        {
            // Parse failures are logged and turned into null rather than thrown.
            info = readInfoFromElement(context, parent);
        } catch( SAXException | LisaException e ) {
            logger.error("Unable to read " + typeModelName + " info element under <" + parent.getTagName() + ">: " + e.getMessage(),e);
            return null;
        }
        
        // A type found in the XML overrides the type passed in. The passed-in type is copied into
        // the info only when the XML has none.
        if( info.getType() != null ) {
            // attribute takes presidence
            type = info.getType();
        } else {
            if( type == null ) {
                logger.error("Unable to determine " + typeModelName + " type inside element <" + parent.getTagName() + ">");
                return null;
            }
            info.setType(type);
        }

        Element element;
        // An Impl child naming a class wins over any registered tag. The class is loaded through
        // the Dependencies class loader and initialized. If loading, creation or reading fails,
        // the error is logged and the registered entries are tried next.
        element = XMLUtils.findChildElement(parent, TAG_IMPL);
        if( element != null ) {
            String typeModelClassName = element.getAttribute(ATTR_CLASS);
            if( typeModelClassName != null ) {
                try
                {
                    @SuppressWarnings("unchecked")
                    Class<? extends M> typeModelClass = (Class<? extends M>) Class.forName(typeModelClassName, true, Dependencies.getClassLoader());
                    M typeModel = createTypeModel(typeModelClass, info);
                    return readFromXml(context, type, element, typeModel);
                }catch( ClassNotFoundException | LisaException e )
                {
                    logger.error("Unable to create " + typeModelName + " for class " + typeModelClassName + ": " + e.getMessage(),e);
                }
            }
        }

        // Entries are tried in list order, and the first one whose tag is a child of parent is
        // used. If creating or reading it fails, the next entry is tried.
        Collection<E> entries = getAllRegistryEntriesForType(type);
        if( entries != null ) {
            for( TypeModelClassEntry<M> entry : entries ) {
                element = XMLUtils.findChildElement(parent, entry.getTag());
                if( element != null ) {
                    try
                    {
                        M typeModel = createTypeModel(entry.getTypeModelClass(), info);
                        return readFromXml(context, type, element, typeModel);
                    }catch( LisaException e )
                    {
                        logger.error("Unable to create " + typeModelName + " for element " + entry.getTag(),e);
                    }
                }
            }
        }

        // we're out of ways to read it
        if( logger.isDebugEnabled() ) {
            logger.debug("Unable to read " + typeModelName + " for " + type + " under element " + parent.getNodeName());
        }

        return null;
    }

    /**
     * Read the given typemodel from the element and resolve it
     * 
     * @param context current AssetContext
     * @param type the type
     * @param element the current element
     * @param typeModel the typemodel to read into
     * @return the new typemodel
     * @throws LisaException if there is a problem
     */
    private M readFromXml(AssetContext context, String type, Element element, M typeModel) throws LisaException {
        // The model reads its own body from the tag or Impl element, not from parent.
        typeModel.readFromXml(context, element);

        if( logger.isDebugEnabled() ) {
            logger.debug("Read " + typeModelName + " for " + type + ": " + typeModel.getClass().getName());
        }

        // readXmlResolve may hand back a different object. That object then replaces the one just
        // read and is what callers get.
        if( typeModel instanceof ReadXmlResolveTypeModel ) {
            @SuppressWarnings("unchecked")
            M resolvedTypeModel = (M) ((ReadXmlResolveTypeModel) typeModel).readXmlResolve(context);
            if( resolvedTypeModel != typeModel ) {
                if( logger.isDebugEnabled() ) {
                    logger.debug("Replaced " + type + " " + typeModelName + " " + typeModel.getClass().getName() + " with "
                        + resolvedTypeModel.getClass().getName());
                }
                typeModel = resolvedTypeModel;
            }
        }
        
        return typeModel;
    }

    /**
     * Read in the given type using the given CustomReader
     *
     * @param context current AssetContext
     * @param type the type of asset to read
     * @param reader the reader to use
     * @return the TypeModel read in, or null for any error
     */
    protected M readCustom(AssetContext context, String type, CustomReader<M,E> reader) {
        // No class walk here: only entries registered under exactly this type are tried.
        I info = createInfo();
        info.setType(type);

        return readCustomInternal(context, info, reader);
    }

    /**
     * Read in the given type using the given CustomReader
     *
     * @param context current AssetContext
     * @param type the type of asset to read
     * @param typeClass the class for generating the type
     * @param reader the reader to use
     * @param walkSuperclasses true if the superclasses should also be checked if one isn't found
     * @return the TypeModel read in, or null for any error
     */
    protected M readCustom(AssetContext context, String type, Class<?> typeClass, CustomReader<M,E> reader, boolean walkSuperclasses) {
        // we need a new info each time
        return readCustom(context, createInfo(), type, typeClass, reader, walkSuperclasses ? new HashSet<Class<?>>() : null);
    }

    /**
     * Read in the given type using the given CustomReader
     *
     * @param context current AssetContext
     * @param info the info to use
     * @param type the type of asset to read (overriding the typeClass)
     * @param typeClass the class for generating the type
     * @param reader the reader to use
     * @param visitedTypes the set of visited type classes in case we are walking the superclasses for a hit
     * @return the TypeModel read in, or null for any error
     */
    @SuppressWarnings("unchecked")
    private M readCustom(AssetContext context, I info, String type, Class<?> typeClass, CustomReader<M,E> reader,
        Set<Class<?>> visitedTypes) {
        // A null visitedTypes means no walking. When walking, an interface reachable along several
        // paths is tried only once, and a repeat visit returns null.
        if( typeClass != null ) {
            if( visitedTypes != null && !visitedTypes.add(typeClass) ) {
                return null;
            }

            // Only the first call can carry an explicit type. Recursive calls pass null, so each
            // interface or superclass is looked up by its class name. For example, a class that
            // implements java.util.List is looked up as "java.util.List".
            if( type == null ) {
                type = typeClass.getName();
            }
        }

        // One info object is shared across the whole walk and overwritten at each step. The
        // returned model therefore carries the type that matched.
        info.setType(type);

        // first check for this type
        M typeModel;
        if( (typeModel = readCustomInternal(context, info, reader)) != null ) {
            return typeModel;
        }

        // not found, look for interfaces/superclass hits if we can walk them
        if( visitedTypes != null && typeClass != null ) {
            // first check for interfaces
            for( Class<?> intf : typeClass.getInterfaces() ) {
                if( (typeModel = readCustom(context, info, null, intf, reader, visitedTypes)) != null ) {
                    return typeModel;
                }
            }
            // The walk stops at Object. getSuperclass is null for interfaces, so from an interface
            // only its superinterfaces are walked.
            if( Object.class != typeClass && typeClass.getSuperclass() != null ) {
                return readCustom(context, info, null, typeClass.getSuperclass(), reader, visitedTypes);
            }
        }

        // not found anywhere
        return null;
    }

    /**
     * Read in the given info using the given CustomReader
     *
     * @param context current AssetContext
     * @param info the info to use
     * @param reader the reader to use
     * @return the TypeModel read in, or null for any error
     */
    private M readCustomInternal(AssetContext context, I info, CustomReader<M, E> reader) {
        // Entries are tried in list order. A creation failure, an exception from read, or read
        // returning false all move on to the next entry. Every instance created here shares this
        // one info.
        List<E> entries = getAllRegistryEntriesForType(info.getType());
        if( entries != null ) {
            for( E entry : entries ) {
                if( !reader.acceptClass(context, info.getType(), entry) ) {
                    continue;
                }

                M typeModel;
                try {
                    typeModel = createTypeModel(entry.getTypeModelClass(), info);
                } catch( LisaException e ) {
                    logger.error("Unable to create " + typeModelName + " class: " + e.getMessage(), e);
                    continue;
                }

                try {
                    if( reader.read(context, info.getType(), typeModel) ) {
                        return typeModel;
                    }
                } catch( Exception e ) {
                    logger.error("Error reading " + typeModelName + " class: " + e.getMessage(), e);
                }
            }
        }
        return null;
    }

    /**
     * Parse out the info from the given element
     *
     * @param context current AssetContext
     * @param parent the parent of the assetclass element
     * @return the resulting TypeModelInfo
     * @throws SAXException if there is a problem parsing the XML
     */
    private I readInfoFromElement(AssetContext context, Element parent) throws SAXException, LisaException {
        I info = null;

        // Version handling applies only when parent is named after this registry, as in the root
        // that writeFullToXml emits. Version 1 takes the type from the Type attribute. Version 2,
        // an unknown version, no version or another element name all parse the info from parent's
        // children.
        if( typeModelName.equals(parent.getNodeName()) ) {
            String version = parent.getAttribute(ATTR_VERSION);
            if( !StrUtil.isEmpty(version) ) {
                switch( version ) {
                    case VERSION_1 : {
                        String type = parent.getAttribute(ATTR_TYPE);
                        if( type == null ) {
                            throw new SAXException(typeModelName + " XML is missing " + ATTR_TYPE + " attribute");
                        }
                        info = createInfo();
                        info.setType(type);
                        break;
                    }
                    case VERSION_2 :
                        // normal
                        break;
                    default : {
                        // An unknown version only logs a warning, and reading continues as for
                        // version 2.
                        logger.warn("Unknown " + typeModelName + " version: " + version);
                        break;
                    }
                }
            }
        }

        if( info == null ) {
            info = createInfo();
            info.readFromXml(parent);
        }
        
        return info;
    }

    /**
     * Write the full XML (including root)
     *
     * @param context current AssetContext
     * @param ps the stream to write to
     * @param typeModel the TypeModel to write to the stream
     */
    public void writeFullToXml(AssetContext context, PrintWriter ps, M typeModel) {
        // The full form wraps the body in a root named after this registry with Version="2". For
        // typeModelName "Asset" that is <Asset Version="2">…</Asset>, which readInfoFromElement
        // then parses via the info's own reader.
        streamTypeModelOpenTag(ps);
        writeToXml(context, ps, typeModel);
        streamTypeModelCloseTag(ps);
    }

    /**
     * Write the partial XML (without root)
     *
     * @param context current AssetContext
     * @param ps the stream to write to
     * @param typeModel the TypeModel to write to the stream
     */
    public void writeToXml(AssetContext context, PrintWriter ps, M typeModel) {
        // The lookup is by exact runtime class. A subclass of a registered class therefore has no
        // entry and is written under Impl with its own class name.
        TypeModelClassEntry<M> entry = getEntryForTypeModel(typeModel);

        // Info is written before the body. A null info writes nothing, and reading such XML then
        // needs the type passed in.
        I info = getInfo(typeModel);
        if( info != null ) {
            info.writeToXml(ps);
        }

        if( entry != null && !StrUtil.isEmpty(entry.getTag()) ) {
            XMLUtils.streamOpenTag(ps, entry.getTag());
            typeModel.writeToXml(context, ps);
            XMLUtils.streamCloseTag(ps, entry.getTag());
        } else {
            // This Impl form with a Class attribute is what readFromXml loads back by class name
            // when no registered tag applies.
            streamTypeModelImplOpenTag(ps, typeModel);
            typeModel.writeToXml(context, ps);
            streamTypeModelImplCloseTag(ps);
        }
    }

    /**
     * Stream the TypeModelTag open tag
     *
     * @param ps the stream to write to
     */
    private void streamTypeModelOpenTag(PrintWriter ps) {
        XMLUtils.streamOpenTag(ps, typeModelName, Collections.singletonMap(ATTR_VERSION, VERSION_2));
    }

    /**
     * Stream the TypeModelTag close tag
     *
     * @param ps the stream to write to
     */
    private void streamTypeModelCloseTag(PrintWriter ps) {
        XMLUtils.streamCloseTag(ps, typeModelName);
    }

    /**
     * Stream the Impl open tag
     *
     * @param ps the stream to write to
     * @param typeModel the TypeModel class
     */
    private void streamTypeModelImplOpenTag(PrintWriter ps, M typeModel) {
        XMLUtils.streamOpenTag(ps, TAG_IMPL, Collections.singletonMap(ATTR_CLASS, typeModel.getClass().getName()));
    }

    /**
     * Stream the Impl close tag
     *
     * @param ps the stream to write to
     */
    private void streamTypeModelImplCloseTag(PrintWriter ps) {
        XMLUtils.streamCloseTag(ps, TAG_IMPL);
    }

    /**
     * Create a new TypeModel of the given class
     *
     * @param typeModelClass the class to create
     * @param info the TypeModelInfo for the typeModelClass
     * @return the created TypeModel
     * @throws LisaException if there is a problem creating the typeModel
     */
    private M createTypeModel(Class<? extends M> typeModelClass, I info) throws LisaException {
        try
        {
            // Needs a no-argument constructor accessible from here. Instantiation and access
            // failures become a LisaException.
            M typeModel = typeModelClass.newInstance();
            // The info is attached before any read, so the model holds it even if reading fails
            // afterwards.
            setInfo(typeModel, info);
            return typeModel;
        } catch( InstantiationException | IllegalAccessException e ) {
            throw new LisaException(ModuleAsset.resources.get("autogen.asset.AbstractTypeModelClassRegistry.str.0",typeModelName,typeModelClass), e);
        }
    }

    /**
     * Return the non-internal AssetClass list registered for the given type
     *
     * @param type the type to look up
     * @return the non-internal AssetClass list registered for the given type or empty list
     */
    protected List<E> getNonInternalRegistryEntriesForType(String type) {
        // Never null. An unknown type gives an empty list, otherwise a new filtered list built
        // with the flag's current value.
        List<E> list = getAllRegistryEntriesForType(type);
        if( list == null ) {
            return Collections.emptyList();
        }

        ArrayList<E> copy = new ArrayList<>(list.size());
        for( E entry : list ) {
            if( !entry.isInternal() ) {
                if( EXPRIMENTAL_ENABLED || !entry.isExperimental() ) {
                    copy.add(entry);
                }
            }
        }
        return copy;
    }

    /**
     * Return the AssetClass list registered for the given type
     *
     * @param type the type to look up
     * @return the AssetClass list registered for the given type or null
     */
    protected List<E> getAllRegistryEntriesForType(String type) {
        List<E> list;
        synchronized( typeToEntries ) {
            // This is the stored list itself, or null when nothing was ever registered for the
            // type.
            list = typeToEntries.get(type);
        }
        return list;
    }

    /**
     * Return the class entry (if any) for the given TypeModel
     *
     * @param typeModel the TypeModel to look up
     * @return the class entry for the given TypeModel or null
     */
    protected E getEntryForTypeModel(M typeModel) {
        @SuppressWarnings("unchecked")
        Class<? extends M> typeModelClass = (Class<? extends M>) typeModel.getClass();
        return getEntryForTypeModelClass(typeModelClass);
    }

    /**
     * Return the class entry (if any) for the given TypeModel class
     *
     * @param typeModelClass the TypeModel class to look up
     * @return the class entry for the given TypeModel class or null
     */
    protected E getEntryForTypeModelClass(Class<? extends M> typeModelClass) {
        synchronized( typeToEntries ) {
            return classToEntry.get(typeModelClass);
        }
    }

    /**
     * Return the class entry (if any) for the given TypeModel class
     *
     * @param typeModelClass the TypeModel class to look up
     * @return the class entry for the given TypeModel class or null
     */
    protected E getEntryForTypeModelClass(String typeModelClass) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends M> clazz = (Class<? extends M>) Class.forName(typeModelClass);
            return getEntryForTypeModelClass(clazz);
        } catch( ClassCastException e ) {
            logger.warn("Class " + typeModelClass + " is not a valid " + typeModelName, e);
            return null;
        } catch( ClassNotFoundException e ) {
            logger.warn("Class " + typeModelClass + " is not found", e);
            return null;
        }
    }

    /**
     * @return the entire tree for asset manipulation
     */
    public Map<String,Map<String, Set<E>>> getRegisteredTree() {
        synchronized( catToTypeToEntries ) {
            // The registry's own map is returned, not a copy.
            return catToTypeToEntries;
        }
    }

    /**
     * @param categoryName the category to fetch for
     * @param typeName the type to fetch for
     * @return the set of entries with the given name/type
     */
    public Set<E> getRegisteredEntriesForCategoryAndType(String categoryName, String typeName) {
        synchronized( catToTypeToEntries ) {
            Map<String, Set<E>> typeToEntries = catToTypeToEntries.get(categoryName);
            // Null when either the category or the type has no entries.
            return typeToEntries == null ? null : typeToEntries.get(typeName);
        }
    }
}
