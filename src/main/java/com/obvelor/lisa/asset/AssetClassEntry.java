package com.obvelor.lisa.asset;

import com.obvelor.lisa.api.annotations.asset.AssetClassUsage;
import com.obvelor.lisa.api.annotations.asset.AutoConfigurableAssetClass;
import com.obvelor.lisa.asset.service.IReadFromJson;
import com.obvelor.lisa.asset.service.IWriteToJson;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.AssetClassInfo;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.GraphUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registry entry describing an asset class: its usages and the ordering constraints relative to other asset
 * classes.
 *
 * @see AssetClassRegistry
 */
public class AssetClassEntry extends TypeModelClassEntry<Asset<?>> implements GraphUtils.BeforeAfter, IWriteToJson {
    /**
     * Set of class names that this <code>AssetClassEntry</code> must be ordered after.
     */
    private final Set<String> searchThisAfter;
    /**
     * Set of class names that this <code>AssetClassEntry</code> must be ordered before.
     */
    private final Set<String> searchThisBefore;
    /**
     * Usage(s) for this <code>AssetClassEntry</code>
     */
    private final Set<AssetClassUsage> usages;

    /**
     * Creates an entry from the given class info, detecting the usages implied by the asset class.
     *
     * @param info the class info
     * @throws LisaException when the entry cannot be created
     */
    public AssetClassEntry(AssetClassInfo info) throws LisaException {
        super(info);
        // A null array from the info becomes an immutable empty set, so callers never see null
        // here, but adding to these sets will throw.
        searchThisAfter = info.getSearchThisAfter() == null ? Collections.<String>emptySet() :
                new HashSet<String>(Arrays.asList(info
                        .getSearchThisAfter()));
        searchThisBefore = info.getSearchThisBefore() == null ? Collections.<String>emptySet() :
                new HashSet<String>(Arrays.asList(info.getSearchThisBefore
                        ()));
        // Usages stay mutable, unlike the ordering sets, because the detectUsage calls below add
        // to this set.
        usages = info.getUsages() == null ? new HashSet<AssetClassUsage>(3) : new HashSet<AssetClassUsage>(Arrays.asList
                (info.getUsages()));
        // Each detected usage is added on top of any declared in the info; a usage declared and
        // also detected appears once, since the set drops duplicates.
        detectUsage(usages, AssetClassUsage.PORTABLE, PortableAsset.class);
        detectUsage(usages, AssetClassUsage.RUNTIME, RuntimeAsset.class);
        detectUsage(usages, AssetClassUsage.AUTOCONFIGURABLE, AutoConfigurableAsset.class, AutoConfigurableAssetClass
                .class);
        detectUsage(usages, AssetClassUsage.JSON, IReadFromJson.class);
    }

    /**
     * Creates a copy of the given entry.
     *
     * @param base the entry to copy
     */
    public AssetClassEntry(AssetClassEntry base) {
        super(base);
        // The copy shares the same set instances as the base, so a later change to one entry's
        // usages shows up in the other.
        searchThisAfter = base.searchThisAfter;
        searchThisBefore = base.searchThisBefore;
        usages = base.usages;
    }

    /**
     * Creates an entry without ordering constraints or usages.
     */
    public AssetClassEntry() {
        // All three sets are null here, so isInternal, isExperimental and isJsonSupported throw
        // NullPointerException on an entry built this way.
        searchThisAfter = null;
        searchThisBefore = null;
        usages = null;
    }

    /**
     * Creates a new instance of the asset class described by this registry
     * entry.
     *
     * @return the created instance.
     * @throws LisaException when an error occurs during instance creation.
     * @see #getTypeModelClass()
     */
    @Override
    public Asset<?> newInstance() throws LisaException {
        Asset<?> asset = super.newInstance();
        // The returned info is discarded; the call runs only for its effect on the new asset.
        AssetUtils.getAssetInfo(asset);
        return asset;
    }

    /**
     * Indicates whether this entry is considered an asset class for internal use only.
     *
     * <p>Internal assets have either the <code>RUNTIME</code> or the
     * <code>SELECTABLE</code> usage (possibly both) unset.</p>
     *
     * @return <code>true</code> when this class is considered an internal asset.
     */
    @Override
    public boolean isInternal() {
        // True unless both RUNTIME and SELECTABLE are present; an entry with only RUNTIME is still
        // internal.
        return !usages.contains(AssetClassUsage.RUNTIME) || !usages.contains
                (AssetClassUsage.SELECTABLE);
    }

    /**
     * Indicates whether this entry is considered experimental.
     *
     * <p>Experimental assets have the <code>EXPERIMENTAL</code> usage set.</p>
     *
     * @return <code>true</code> when this class is considered an experimental asset.
     */
    @Override
    public boolean isExperimental() {
        return usages.contains(AssetClassUsage.EXPERIMENTAL);
    }

    /**
     * Indicates that this asset supports JSON serialization/deserialization
     *
     * @return <code>true</code> when this class supports JSON
     */
    public boolean isJsonSupported() {
        return usages.contains(AssetClassUsage.JSON);
    }

    /**
     * getter for the class names that this entry's type model class should be
     * ordered <b>after</b>.
     *
     * @return the set of class names.
     */
    public Set<String> getSearchThisAfter() {
        return searchThisAfter;
    }

    /**
     * getter for the class names that this entry's type model class should be
     * ordered <b>before</b>.
     *
     * @return the set of class names.
     */
    public Set<String> getSearchThisBefore() {
        return searchThisBefore;
    }

    /**
     * Returns the <code>AssetClassUsage</code>s for this entry
     *
     * @return the entry usages
     */
    public Set<AssetClassUsage> getUsages() {
        return usages;
    }

    @Override
    public String getOrderName() {
        // Ordering is keyed by the fully qualified class name, which is the form the after and
        // before sets must use to match.
        return getTypeModelClass().getName();
    }

    @Override
    public Set<String> getOrderThisAfter() {
        return searchThisAfter;
    }

    @Override
    public Set<String> getOrderThisBefore() {
        return searchThisBefore;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hashing are left to the superclass; the ordering sets and usages take no
        // part in them.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public static final String JSON_PROP_CLASS = "class";
    public static final String JSON_PROP_TITLE = "title";
    public static final String JSON_PROP_DESCRIPTION = "description";
    public static final String JSON_PROP_TYPE = "type";
    public static final String JSON_PROP_TYPETITLE = "typeTitle";
    public static final String JSON_PROP_CATEGORYTITLE = "categoryTitle";

    @Override
    public JSONObject getJsonSchema() throws JSONException {
        JSONObject result = new JSONObject();
        // The schema requires only "type"; every other property may be absent from a valid
        // document.
        result.put("$schema", "http://json-schema.org/draft-04/schema#");
        result.put("title", "Asset Class Info");
        result.put("description", "Defines the meta-data associated with a specific Asset Class");
        result.put("type", "object");

        JSONArray required = new JSONArray();
        required.put(JSON_PROP_TYPE);
        result.put("required", required);

        JSONObject properties = new JSONObject();

        JSONObject classProperty = new JSONObject();
        classProperty.put("description", "Unique identifier the Asset Class.  Typically this is a fully qualified Java " +
                "class name");
        classProperty.put("type", "string");
        properties.put(JSON_PROP_CLASS, classProperty);

        JSONObject nameProperty = new JSONObject();
        nameProperty.put("title", "Name");
        nameProperty.put("description", "Display name for the Asset Class");
        nameProperty.put("type", "string");
        properties.put(JSON_PROP_TITLE, nameProperty);

        JSONObject descriptionProperty = new JSONObject();
        descriptionProperty.put("title", "Description");
        descriptionProperty.put("description", "Describes the Asset Class and how it is differentiated from other " +
                "Asset Classes of the same Type");
        descriptionProperty.put("type", "string");
        properties.put(JSON_PROP_DESCRIPTION, descriptionProperty);

        JSONObject typeProperty = new JSONObject();
        typeProperty.put("description", "Identifier for the Asset Type.  Typically this is a fully qualified Java " +
                "class name");
        typeProperty.put("type", "string");
        properties.put(JSON_PROP_TYPE, typeProperty);

        JSONObject typeNameProperty = new JSONObject();
        typeNameProperty.put("title", "Type");
        typeNameProperty.put("description", "Display name for the Asset Type");
        typeNameProperty.put("type", "string");
        properties.put(JSON_PROP_TYPETITLE, typeNameProperty);

        JSONObject categoryNameProperty = new JSONObject();
        categoryNameProperty.put("title", "Category");
        categoryNameProperty.put("description", "Display name for the category");
        categoryNameProperty.put("type", "string");
        properties.put(JSON_PROP_CATEGORYTITLE, categoryNameProperty);

        result.put("properties", properties);
        return result;
    }

    @Override
    public JSONObject writeToJson() throws JSONException, LisaException {
        JSONObject result = new JSONObject();
        // This points at the schema by config identifier rather than repeating the one built in
        // getJsonSchema.
        result.put("$schema", "config://AssetClassInfoSchema#");
        result.put(JSON_PROP_CLASS, getTypeModelClass().getName());
        result.put(JSON_PROP_TITLE, getClassName());
        result.put(JSON_PROP_DESCRIPTION, getDescription());
        result.put(JSON_PROP_TYPE, getType());
        result.put(JSON_PROP_TYPETITLE, getTypeName());
        result.put(JSON_PROP_CATEGORYTITLE, getCategoryName());
        return result;
    }

    /**
     * Only the "class" property is read; title, type and the other written fields are ignored and
     * the registered entry is returned instead of a new one.
     */
    public static AssetClassEntry readFromJson(JSONObject jsonObject) throws LisaException, JSONException {
        // A non-string "class" value throws ClassCastException here rather than the LisaException
        // below.
        String clazz = (String) jsonObject.opt(JSON_PROP_CLASS);
        if (clazz == null) {
            throw new LisaException("Missing \"" + JSON_PROP_CLASS + "\" property", null);
        }
        // lookup the class in the registry and return that
        AssetClassRegistry classRegistry = DefaultAssetContextFactory.getInstance().getRootAssetContext()
                .getAssetClassRegistry();
        // Relies on the root asset context, so the result does not depend on any context the
        // caller is working in.
        return classRegistry.getRegisteredEntryForAssetClass(clazz);
    }
}
