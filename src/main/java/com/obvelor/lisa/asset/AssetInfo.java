/*
 * Holds an asset's metadata (name, URL, description and two runtime scopes) on top of the type and
 * class entry it inherits, and converts it to and from XML and JSON. The XML form is read by
 * readInnerFromXml and written by writeInnerToXml under the root tag from getTag; quickParse uses
 * the inherited readFromXml to read only this metadata from stored bytes. The JSON form nests the
 * class entry and type under "class", and getJsonSchema describes that same shape. Two orders are
 * offered: compareTo sorts by name and URL, while compareDataTo matches infos by type and
 * hashcode. The source database is copied by the copy constructor but left out of XML, JSON,
 * equals and hashCode.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.asset.service.IReadFromJson;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Meta-data kept with an asset: its name, description, the URL it is stored under in an
 * {@link AssetDatabase}, the database it came from and the scope it is opened in.
 */
public class AssetInfo extends TypeModelInfo<AssetClassEntry> implements Comparable<AssetInfo>, IReadFromJson {

    /**
     * Used only by quickParse, which logs a failed parse at debug level and otherwise returns null
     * without a trace.
     */
    private static final Log logger = LogFactory.getLog(AssetInfo.class);

    private static final String TAG = "AssetInfo";
    /**
     * Child element names: writeInnerToXml writes these five and readInnerFromXml reads the same
     * five, so an info that is written can be read back.
     */
    private static final String TAG_NAME = "name";
    private static final String TAG_URL = "url";
    private static final String TAG_DESCRIPTION = "description";
    private static final String TAG_RUNTIME_SCOPE = "runtimeScope";
    private static final String TAG_MAX_RUNTIME_SCOPE = "maxRuntimeScope";

    /**
     * JSON property names. "class" holds a nested object with the class entry and the type, not a
     * plain string.
     */
    public static final String JSON_PROP_CLASS = "class";
    public static final String JSON_PROP_NAME = "name";
    public static final String JSON_PROP_URL = "url";
    public static final String JSON_PROP_DESCRIPTION = "description";
    public static final String JSON_PROP_RUNTIMESCOPE = "runtimeScope";
    public static final String JSON_PROP_MAXRUNTIMESCOPE = "maxRuntimeScope";

    private String name;
    private String url;
    private String description;
    /**
     * Null means unset: an unset scope is written to neither XML nor JSON.
     */
    private RuntimeScope runtimeScope;
    private RuntimeScope maxRuntimeScope;
    /** The database this asset was loaded from; not persisted. */
    private AssetDatabase source;

    /**
     * empty constructor
     */
    public AssetInfo() {
    }

    /**
     * @param type the asset type
     */
    public AssetInfo(String type) {
        super(type);
    }

    /**
     * Copies every field, the source included.
     *
     * @param info the info to copy
     */
    public AssetInfo(AssetInfo info) {
        // Strings and enum constants are immutable, so sharing them is enough; the source is
        // shared by reference, so both infos point at the same database.
        super(info);
        this.name = info.name;
        this.url = info.url;
        this.description = info.description;
        this.runtimeScope = info.runtimeScope;
        this.maxRuntimeScope = info.maxRuntimeScope;
        this.source = info.source;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public RuntimeScope getRuntimeScope() {
        return runtimeScope;
    }

    public void setRuntimeScope(RuntimeScope runtimeScope) {
        this.runtimeScope = runtimeScope;
    }

    /**
     * @return the widest scope the asset may be opened in, or <code>null</code> for no limit
     */
    public RuntimeScope getMaxRuntimeScope() {
        return maxRuntimeScope;
    }

    public void setMaxRuntimeScope(RuntimeScope maxRuntimeScope) {
        this.maxRuntimeScope = maxRuntimeScope;
    }

    public AssetDatabase getSource() {
        return source;
    }

    public void setSource(AssetDatabase source) {
        this.source = source;
    }

    /**
     * Reads the info of a stored asset without building the asset, for files that can't be loaded
     * whole.
     *
     * @param bytes the XML of the stored asset
     * @return the info read, or <code>null</code> if the bytes hold none
     */
    public static AssetInfo quickParse(byte[] bytes) {
        // A null array gives null without starting a parser.
        if (bytes == null) {
            return null;
        }
        try {
            Document doc = XMLUtils.newXMLDocument(new InputSource(new ByteArrayInputStream(bytes)));
            Element root = doc.getDocumentElement();
            if (root == null) {
                return null;
            }
            // A fresh info is filled and returned only when readFromXml reports success. Any
            // exception while parsing or reading, such as an unknown scope name, ends in the catch
            // below and also gives null.
            AssetInfo info = new AssetInfo();
            return info.readFromXml(root) ? info : null;
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Unable to quick parse asset info: " + e.getMessage(), e);
            }
            return null;
        }
    }

    /**
     * Orders infos of equal data (type and hashcode); name, URL and source play no part, so a new
     * asset finds the stored assets that hold the same data.
     *
     * @param o the info to compare with
     * @return negative, zero or positive as for {@link Comparable}
     */
    public int compareDataTo(AssetInfo o) {
        // A null type sorts before any type. For equal types the hashcodes decide through
        // Integer.compare, which can't overflow the way subtraction could: hashcodes -5 and 3 give
        // a negative result.
        int result = compareStrings(getType(), o.getType());
        if (result != 0) {
            return result;
        }
        return Integer.compare(getHashcode(), o.getHashcode());
    }

    /**
     * Natural order: by name ignoring case, then by URL.
     */
    public int compareTo(AssetInfo o) {
        String thisName = AssetUtils.getAssetName(this);
        String thatName = AssetUtils.getAssetName(o);
        // The case is ignored, so "Orders" and "orders" tie and the URL decides between them. An
        // info with no URL sorts first.
        int result = thisName.compareToIgnoreCase(thatName);
        if (result != 0) {
            return result;
        }
        return compareStrings(url, o.url);
    }

    /**
     * A null-safe comparison: null sorts before any string, and two nulls are equal.
     */
    private static int compareStrings(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void readInnerFromXml(Element element) throws LisaException {
        name = XMLUtils.findChildGetItsText(element, TAG_NAME);
        url = XMLUtils.findChildGetItsText(element, TAG_URL);
        description = XMLUtils.findChildGetItsText(element, TAG_DESCRIPTION);
        // Scope text goes through parseScope, so blank text leaves the scope null and an unknown
        // name throws LisaException.
        runtimeScope = parseScope(XMLUtils.findChildGetItsText(element, TAG_RUNTIME_SCOPE));
        maxRuntimeScope = parseScope(XMLUtils.findChildGetItsText(element, TAG_MAX_RUNTIME_SCOPE));
    }

    @Override
    protected void writeInnerToXml(PrintWriter out) {
        // Unset fields write no element. Reading such a document back therefore leaves them as
        // parseScope and the XML helper return for an absent child.
        if (name != null) {
            XMLUtils.streamTagAndChild(out, TAG_NAME, name);
        }
        if (url != null) {
            XMLUtils.streamTagAndChild(out, TAG_URL, url);
        }
        if (description != null) {
            XMLUtils.streamTagAndChild(out, TAG_DESCRIPTION, description);
        }
        if (runtimeScope != null) {
            // The scopes are written by enum name(), which is the exact form that parseScope's
            // valueOf accepts.
            XMLUtils.streamTagAndChild(out, TAG_RUNTIME_SCOPE, runtimeScope.name());
        }
        if (maxRuntimeScope != null) {
            XMLUtils.streamTagAndChild(out, TAG_MAX_RUNTIME_SCOPE, maxRuntimeScope.name());
        }
    }

    private static RuntimeScope parseScope(String text) throws LisaException {
        // Null or empty text means no scope, not an error.
        if (StrUtil.isEmpty(text)) {
            return null;
        }
        try {
            // Surrounding whitespace is trimmed first, so a padded constant name still matches.
            // Matching is case-sensitive, because valueOf is.
            return RuntimeScope.valueOf(text.trim());
        } catch (IllegalArgumentException e) {
            throw new LisaException("Unknown runtime scope: " + text, e);
        }
    }

    /**
     * The "class" property holds the asset class entry's JSON (its "class" and "type").
     */
    @Override
    public JSONObject writeToJson() throws LisaException, JSONException {
        JSONObject json = new JSONObject();
        JSONObject classJson;
        // Without a class entry the class object starts empty, so it can still carry the type.
        if (getEntry() != null) {
            classJson = getEntry().writeToJson();
        } else {
            classJson = new JSONObject();
        }
        // The info's own type replaces any "type" the entry's JSON wrote, so the type here always
        // wins.
        if (getType() != null) {
            classJson.put(AssetClassEntry.JSON_PROP_TYPE, getType());
        }
        // "class" is always written, even when empty, because readFromJson rejects JSON that lacks
        // it.
        json.put(JSON_PROP_CLASS, classJson);
        // putOpt skips null values, so unset strings leave no property.
        json.putOpt(JSON_PROP_NAME, name);
        json.putOpt(JSON_PROP_URL, url);
        json.putOpt(JSON_PROP_DESCRIPTION, description);
        if (runtimeScope != null) {
            json.put(JSON_PROP_RUNTIMESCOPE, runtimeScope.name());
        }
        if (maxRuntimeScope != null) {
            json.put(JSON_PROP_MAXRUNTIMESCOPE, maxRuntimeScope.name());
        }
        return json;
    }

    @Override
    public void readFromJson(JSONObject jso) throws LisaException, JSONException {
        JSONObject classJson = jso.optJSONObject(JSON_PROP_CLASS);
        if (classJson == null) {
            throw new LisaException("Missing \"" + JSON_PROP_CLASS + "\" property", null);
        }
        // The type in the class object comes first. A nested "class" inside it is needed to build
        // an entry at all, and the entry's type is used only when no "type" was given.
        String type = classJson.optString(AssetClassEntry.JSON_PROP_TYPE, null);
        if (classJson.opt(AssetClassEntry.JSON_PROP_CLASS) != null) {
            AssetClassEntry entry = AssetClassEntry.readFromJson(classJson);
            setEntry(entry);
            if (type == null && entry != null) {
                type = entry.getType();
            }
        }
        // The type is always set, even to null, so reading JSON with no type clears an earlier
        // one.
        setType(type);
        name = jso.optString(JSON_PROP_NAME, null);
        url = jso.optString(JSON_PROP_URL, null);
        description = jso.optString(JSON_PROP_DESCRIPTION, null);
        // Absent scope properties give null through optString's default, and parseScope turns that
        // into an unset scope.
        runtimeScope = parseScope(jso.optString(JSON_PROP_RUNTIMESCOPE, null));
        maxRuntimeScope = parseScope(jso.optString(JSON_PROP_MAXRUNTIMESCOPE, null));
    }

    @Override
    public JSONObject getJsonSchema() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("$schema", "http://json-schema.org/draft-04/schema#");
        result.put("title", "Asset Info");
        result.put("description", "Defines the meta-data stored with an Asset");
        result.put("type", "object");

        JSONArray required = new JSONArray();
        // Only "class" is required, which matches readFromJson: every other property may be
        // absent.
        required.put(JSON_PROP_CLASS);
        result.put("required", required);

        JSONObject properties = new JSONObject();

        JSONObject classProperty = new JSONObject();
        classProperty.put("$ref", "config://AssetClassInfoSchema");
        properties.put(JSON_PROP_CLASS, classProperty);

        properties.put(JSON_PROP_NAME, stringProperty("Name", "Display name of the Asset"));
        properties.put(JSON_PROP_URL, stringProperty("URL", "Location of the Asset in its database"));
        properties.put(JSON_PROP_DESCRIPTION, stringProperty("Description", "Describes the Asset"));

        JSONArray scopes = new JSONArray();
        // The enum lists every RuntimeScope name, the same strings writeToJson emits and
        // parseScope accepts.
        for (RuntimeScope scope : RuntimeScope.values()) {
            scopes.put(scope.name());
        }
        JSONObject scopeProperty = stringProperty("Runtime Scope", "Scope the Asset is opened in");
        scopeProperty.put("enum", scopes);
        properties.put(JSON_PROP_RUNTIMESCOPE, scopeProperty);
        JSONObject maxScopeProperty = stringProperty("Maximum Runtime Scope", "Widest scope the Asset may be opened in");
        maxScopeProperty.put("enum", scopes);
        properties.put(JSON_PROP_MAXRUNTIMESCOPE, maxScopeProperty);

        result.put("properties", properties);
        return result;
    }

    private static JSONObject stringProperty(String title, String description) throws JSONException {
        JSONObject property = new JSONObject();
        property.put("title", title);
        property.put("description", description);
        property.put("type", "string");
        return property;
    }

    /**
     * Equal when type, hashcode and every persisted field are equal; the source is ignored.
     */
    @Override
    public boolean equals(Object o) {
        // o is cast only after super.equals has accepted it.
        if (!super.equals(o)) {
            return false;
        }
        AssetInfo that = (AssetInfo) o;
        // Scopes are enum constants, so identity comparison is exact and handles null.
        return eq(name, that.name) && eq(url, that.url) && eq(description, that.description)
                && runtimeScope == that.runtimeScope && maxRuntimeScope == that.maxRuntimeScope;
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Only the URL is mixed into the base hash. equals also requires equal URLs, so equal
        // infos still hash alike.
        int result = super.hashCode();
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The asset name from AssetUtils, followed by " (url)" when a URL is set; with URL "u" it
        // ends in " (u)", and without one it is the name alone.
        return AssetUtils.getAssetName(this) + (url != null ? " (" + url + ")" : "");
    }
}
