package com.obvelor.lisa.asset.payload.generic;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.AbstractConvertiblePayload;
import com.obvelor.lisa.asset.payload.EmptyPayload;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.payload.editor.HugeStringPlugin;
import com.obvelor.lisa.asset.payload.editor.LargeStringPlugin;
import com.obvelor.lisa.asset.payload.editor.MediumSmallStringPlugin;
import com.obvelor.lisa.asset.payload.editor.MediumStringPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.payload.editor.StringPlugin;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * A payload for a plain java.lang.String.  The editor used grows with the length of the string:
 * a field, a text area, a formatted text editor and, for very long strings, the large text editor.
 */
@PayloadClass(
        tag = StringPayload.TAG,
        type = StringPayload.TYPE,
        usages = {PayloadClassUsage.AUTODETECT, PayloadClassUsage.SELECT_TOP},
        categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.general",
        typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.string",
        classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.string",
        descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.string"
)
public class StringPayload extends AbstractConvertiblePayload<String> implements PortablePayload<String>, EmptyPayload {

    @NonNls public static final String TAG = "String";
    @NonNls public static final String TYPE = "java.lang.String";
    // The element name in stored XML; readFromXml and writeToXml must use the same one.
    @NonNls private static final String TAG_CONTENT = "Content";

    /** Strings up to this length are edited in a one line field. */
    public static final long MAX_TEXT_LENGTH_SMALL = getMaxSizePropertyValue("lisa.editor.string.small.max.length", 80L);
    /** Strings up to this length get the formatted text editor; longer ones the large text editors. */
    public static final long MAX_TEXT_LENGTH_MEDIUM = getMaxSizePropertyValue("lisa.editor.string.medium.max.length", 1048576L);
    /** Strings up to this length get the plain text area; longer ones the really large text editor. */
    public static final long MAX_TEXT_LENGTH_LARGE = getMaxSizePropertyValue("lisa.editor.string.large.max.length", 10485760L);

    // May be null; null is kept apart from the empty string in XML, where null writes no Content
    // element.
    private String string;

    /**
     * Constructor (needed for copy)
     */
    public StringPayload() {
        // noop
    }

    /**
     * Constructor
     *
     * @param string string value
     */
    public StringPayload(String string) {
        this.string = string;
    }

    /**
     * Reads a size limit from the system property of the given name; a missing or unreadable
     * value gives the default.
     *
     * @param key name of the system property
     * @param defaultValue the limit to use without a valid property
     * @return the limit
     */
    protected static long getMaxSizePropertyValue(String key, long defaultValue) {
        // The MAX_TEXT_LENGTH limits call this from static initializers, so each property is read
        // once when the class loads. Surrounding blanks are trimmed: " 200 " gives 200, while "2k"
        // gives the default. A negative value is taken as it stands.
        String value = System.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }

    /** Null and the empty string both count as empty. */
    @Override
    public boolean isEmpty() {
        return string == null || string.length() == 0;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.Payload#deepClone()
     */
    public Payload<String> deepClone() {
        // String is immutable, so sharing the reference is a full copy.
        return copyTo(new StringPayload());
    }

    /**
     * Copies the string into the given payload.
     *
     * @param copy the payload to fill
     * @return the copy
     */
    protected Payload<String> copyTo(StringPayload copy) {
        copy.setString(string);
        return copy;
    }

    public void evaluate(AssetContext context, TestExec testExec, ProgressCallback progress) throws LisaException {
        // noop
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.Payload#getType()
     */
    public String getType() {
        return TYPE;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.Payload#createInstance(com.obvelor.lisa.asset.AssetContext, com.obvelor.lisa.asset.ProgressCallback)
     */
    public String createInstance(AssetContext context, ProgressCallback progress) throws LisaException {
        // May return null when no string is set.
        return string;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.Payload#readFromObject(com.obvelor.lisa.asset.AssetContext, java.lang.Object)
     */
    public String readFromObject(AssetContext context, Object object) {
        // Another StringPayload is unwrapped to its string. Null is accepted and clears the value.
        // A null result means success; otherwise an error message is returned and the value is
        // left unchanged.
        if (object instanceof StringPayload) {
            object = ((StringPayload) object).getString();
        }
        if (object == null || object instanceof String) {
            string = (String) object;
            return null;
        }
        return ModuleAsset.resources.get("payload.err.string");
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.Payload#readFromXml(com.obvelor.lisa.asset.AssetContext, org.w3c.dom.Element)
     */
    public void readFromXml(AssetContext context, Element element) throws LisaException {
        Element content = XMLUtils.findChildElement(element, TAG_CONTENT);
        // A missing Content element is a null string, as written for null.
        string = content == null ? null : XMLUtils.getChildText(content);
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.asset.payload.Payload#writeToXml(com.obvelor.lisa.asset.AssetContext, java.io.PrintWriter)
     */
    public void writeToXml(AssetContext context, PrintWriter ps) {
        // Null writes nothing, which readFromXml reads back as null.
        if (string == null) {
            return;
        }
        XMLUtils.streamTagAndChild(ps, TAG_CONTENT, string);
    }

    /**
     * Short strings get a field, longer ones a text area or the formatted editor, and very long
     * ones the large text editors.
     */
    public PayloadEditorPlugin getEditorPlugin(AssetContext assetContext) {
        // With the default limits, 50 characters without a newline get StringPlugin and 50 with a
        // newline get MediumStringPlugin. 2,000,000 characters get LargeStringPlugin and
        // 20,000,000 get HugeStringPlugin. Null counts as length 0.
        long length = string == null ? 0 : string.length();
        // A newline forces a multi-line editor even for a short string.
        if (length <= MAX_TEXT_LENGTH_SMALL && (string == null || string.indexOf('\n') < 0)) {
            return new StringPlugin(assetContext, this);
        }
        if (length <= MAX_TEXT_LENGTH_MEDIUM) {
            return new MediumStringPlugin(assetContext, this);
        }
        if (length <= MAX_TEXT_LENGTH_LARGE) {
            return new LargeStringPlugin(assetContext, this);
        }
        return new HugeStringPlugin(assetContext, this);
    }

    /**
     * A read-only text area, or the large text editor for strings too long for it.
     */
    public PayloadViewerPlugin getViewerPlugin(AssetContext assetContext) {
        // The large limit is not used here: with the defaults, a string of 2,000,000 characters
        // goes straight to HugeStringPlugin.
        long length = string == null ? 0 : string.length();
        if (length <= MAX_TEXT_LENGTH_MEDIUM) {
            return new MediumSmallStringPlugin(assetContext, this, true);
        }
        return new HugeStringPlugin(assetContext, this);
    }

    @Override
    public String toString() {
        // Returns null when no string is set.
        return string;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so an instance of a subclass never equals a plain StringPayload.
        if (o == null || getClass() != o.getClass()) return false;

        StringPayload that = (StringPayload) o;
        return string == null ? that.string == null : string.equals(that.string);
    }

    @Override
    public int hashCode() {
        return string != null ? string.hashCode() : 0;
    }

    // Always throws: this payload can't be written to a test node.
    public void writeToTestNode(AssetContext context, String prefix, TestNode testNode, ParameterList config, ParameterList dataset) throws LisaException {
        throw new LisaException("Unsupported", null);
    }

    // Always false: this payload never reads from a test node.
    public boolean readFromTestNode(AssetContext context, TestNode testNode, TestExec testExec) {
        return false;
    }

    /**
     * The string goes to the carrier's meta data under the current prefix, or replaces the body
     * for the body prefix.
     */
    public void writeToVseCarrier(AssetContext context, IBodyCarrier carrier, ParameterList config) throws LisaException {
        // Without a meta data prefix nothing is written.
        String prefix = AssetUtils.getVseMetaDataPrefix();
        if (null == prefix) {
            return;
        }
        if (!AssetUtils.isBodyVseMetaDataPrefix(prefix)) {
            carrier.getMetaData().setParameterValue(prefix, string);
        } else {
            carrier.setBody(string);
            // The body is marked as text, not binary.
            carrier.setBinary(false);
        }
    }

    public boolean readFromVseCarrier(AssetContext context, IBodyCarrier carrier, TestExec testExec) {
        String prefix = AssetUtils.getVseMetaDataPrefix();
        if (null == prefix) {
            return false;
        }
        String value;
        if (!AssetUtils.isBodyVseMetaDataPrefix(prefix)) {
            value = carrier.getMetaData().get(prefix);
            // A missing meta data entry leaves the value unchanged and reports false.
            if (value == null) {
                return false;
            }
        } else {
            value = carrier.getBodyAsString();
        }
        // readFromObject accepts any String or null, so reaching this line reports true.
        return readFromObject(context, value) == null;
    }
}
