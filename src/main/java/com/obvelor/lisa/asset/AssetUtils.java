/*
 * Reads and writes the property values that assets, payloads and operations keep in XML, and can
 * encrypt chosen values with a random salt. Also resolves asset names and class, type and category
 * names from each asset's AssetInfo and the registries. Visitor objects walk asset trees to clone,
 * dereference, evaluate, search, narrow runtime scopes, compare or print them. Payloads are
 * converted between types by trying several copy strategies in a fixed order, and runtime assets
 * and operations can be trial-run in an isolated context. State shared between calls is held per
 * thread: the salt generator, the VSE metadata prefix stack and a reused stub TestExec; push and
 * pop of the prefix stack must be paired by callers.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.operation.Operation;
import com.obvelor.lisa.asset.operation.OperationClassEntry;
import com.obvelor.lisa.asset.operation.RuntimeOperation;
import com.obvelor.lisa.asset.payload.ConvertiblePayload;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.PayloadClassEntry;
import com.obvelor.lisa.asset.payload.PayloadInfo;
import com.obvelor.lisa.asset.payload.PortablePayload;
import com.obvelor.lisa.asset.spec.SpecDisplayParameter;
import com.obvelor.lisa.asset.spec.SpecMap;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecParameterContainer;
import com.obvelor.lisa.asset.spec.SpecParameterValidator;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.vse.IBodyCarrier;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.AESCrypto;
import com.obvelor.util.Base64;
import com.obvelor.util.KeyValuePair;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Static helpers only; every public member is static and the class is never instantiated.
 */
@SuppressWarnings("OverlyCoupledClass")
public class AssetUtils {

    private static Log logger = LogFactory.getLog(AssetUtils.class);

    /**
     * Value of the ATTR_ENCODING attribute marking an element whose text was produced by encrypt;
     * readValue and getChildEncryptedText decrypt only when the attribute equals this value.
     */
    @NonNls
    public static final String ENCODING_ENCRYPTED = "encrypted";
    /**
     * Attribute that streamValue writes to record the Java type of a value so readValue can parse
     * the text back; it is left off for String values.
     */
    @NonNls
    public static final String ATTR_TYPE = "Type";
    @NonNls
    public static final String TAG_DESCRIPTION = "Description";
    @NonNls
    public static final String TAG_NAME = "Name";
    @NonNls
    public static final String TAG_HASHCODE = "HashCode";
    /**
     * Element name written by streamXmlProperties for each entry and matched by readXmlProperties;
     * the entry key travels in the Name attribute.
     */
    @NonNls
    public static final String TAG_PROP = "Prop";
    @NonNls
    public static final String ATTR_NAME = "Name";
    @NonNls
    public static final String ATTR_ENCODING = "itko_enc";

    @NonNls
    public static final String REQUEST = "LASTREQUEST";
    @NonNls
    public static final String REQUESTPAYLOAD = "LASTREQUESTPAYLOAD";
    /**
     * State key written by extractPayloadAndProps and cleared by setNullPayload; it holds the
     * Payload object itself, while the extracted body goes to the last response.
     */
    @NonNls
    public static final String RESPONSEPAYLOAD = "LASTRESPONSEPAYLOAD";
    @NonNls
    public static final String RESPONSEPAYLOADLIST = "LASTRESPONSEPAYLOADLIST";
    @NonNls
    public static final String RESPONSEOPERATION = "LASTRESPONSEOPERATIONNAME";

    @NonNls
    public static final String REPLYTOOPERATION = "lisa.hidden.replyto.operation";
    @NonNls
    public static final String REPLYTOOPERATIONNAME = "lisa.hidden.replyto.operation.name";

    /**
     * Localized text loaded once when the class initializes; the name lookups below return it when
     * the asset or info they are given is null.
     */
    private static final String NAME_NULL = ModuleAsset.resources.get("autogen.asset.AssetUtils.str.1");

    public static final String URL_PREFIX = "config://";

    /**
     * Private so the class cannot be instantiated.
     */
    private AssetUtils() {
    }


    /**
     * Without a config the literal value is returned; with one, the value is stored under prefix +
     * property and a {{name}} reference is returned instead. For example prefix "db." and property
     * "url" put the value under "db.url" and return "{{db.url}}".
     */
    @NonNls
    public static String getPropertyOrValue(final String value, final String prefix, final String property, final ParameterList config) {
        if (config == null) {
            return value;
        } else {
            final String name = prefix + property;
            config.put(name, value);
            return "{{" + name + "}}";
        }
    }



    /**
     * With no TestExec the text is returned unchanged; otherwise parseInState resolves any
     * property references in it against the test's state.
     */
    public static String evaluateValue(final @Nullable TestExec testExec, final String value) {
        return testExec == null ? value : testExec.parseInState(value);
    }

    /**
     * Null passes through as null; an object of the wrong class raises a LisaException naming both
     * classes. The unchecked cast is guarded by the isAssignableFrom test above it.
     */
    public static <B, C extends B> C ensureClass(final B object, final Class<C> clazz) throws LisaException {
        if (object == null) {
            return null;
        } else if (!clazz.isAssignableFrom(object.getClass())) {
            throw new LisaException(ModuleAsset.resources.get("autogen.asset.AssetUtils.str.0", clazz, object.getClass()), null);
        }
        return (C) object;
    }

    /**
     * Same test as ensureClass but returns null on a mismatch, so a caller cannot tell a null
     * input from an object of the wrong class.
     */
    public static <B, C extends B> C checkClass(final B object, final Class<C> clazz) {
        if (object == null) {
            return null;
        } else if (!clazz.isAssignableFrom(object.getClass())) {
            return null;
        }
        return (C) object;
    }

    /**
     * Reads each Prop child, taking the key from its Name attribute and the value through
     * readValue; a repeated Name overwrites the earlier entry in target. Mirrors
     * streamXmlProperties.
     */
    public static void readXmlProperties(final Element axmlNode, final Map<String, Object> target) {
        final List<?> items = XMLUtils.getChildNodeList(axmlNode, TAG_PROP);
        for (Object object : items) {
            Element xmlProp = (Element) object;
            final String key = xmlProp.getAttribute(ATTR_NAME);
            final Object value = readValue(xmlProp);
            target.put(key, value);
        }
    }

    /**
     * Uses each child element's tag name as the key, mirroring streamXmlSetters, which writes the
     * map key as the element name.
     */
    public static void readXmlSetters(final Element axmlNode, final Map<String, Object> target) {
        final List<?> items = XMLUtils.getChildNodeList(axmlNode, true);
        for (Object object : items) {
            Element xmlProp = (Element) object;
            final String key = xmlProp.getNodeName();
            final Object value = readValue(xmlProp);
            target.put(key, value);
        }
    }

    public static void streamXmlProperties(final PrintWriter ps, final Map<String, Object> properties) {
        streamXmlProperties(ps, properties, null);
    }

    /**
     * One attribute map is reused for every entry: streamXmlProp overwrites Name each time and
     * streamValue sets or removes Type for every value. A key is encrypted only when the encrypted
     * set is non-null and contains it.
     */
    public static void streamXmlProperties(final PrintWriter ps, final Map<String, Object> properties, Set<String> encrypted) {
        final Map<String, String> attrs = new LinkedHashMap<String, String>(3);
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            final String name = entry.getKey();
            Object val = entry.getValue();
            boolean encr = encrypted != null && encrypted.contains(name);
            streamXmlProp(ps, name, val, encr, attrs);
        }
    }

    /**
     * Convenience overload writing one unencrypted Prop element with a fresh attribute map.
     */
    public static void streamXmlProp(final PrintWriter ps, final String name, final Object value) {
        streamXmlProp(ps, name, value, false, new LinkedHashMap<String, String>(2));
    }

    public static void streamXmlProp(final PrintWriter ps, final String name, final Object value, boolean encrypted) {
        streamXmlProp(ps, name, value, encrypted, new LinkedHashMap<String, String>(3));
    }

    /**
     * Name is put into the map before streamValue so it appears as an attribute on the Prop
     * element.
     */
    private static void streamXmlProp(final PrintWriter ps, final String name, final Object value, boolean encrypted, final Map<String, String> attrs) {
        attrs.put(ATTR_NAME, name);
        streamValue(ps, TAG_PROP, attrs, value, encrypted);
    }

    public static void streamXmlSetters(final PrintWriter ps, final Map<String, Object> setters) {
        streamXmlSetters(ps, setters, null);
    }

    /**
     * Each key becomes an element name, so keys must be legal XML element names for readXmlSetters
     * to read them back; no Name attribute is used.
     */
    public static void streamXmlSetters(final PrintWriter ps, final Map<String, Object> setters, Set<String> encrypted) {
        final Map<String, String> attrs = new LinkedHashMap<String, String>(3);
        for (Map.Entry<String, Object> entry : setters.entrySet()) {
            final String name = entry.getKey();
            Object val = entry.getValue();
            boolean encr = encrypted != null && encrypted.contains(name);
            streamXmlSetter(ps, name, val, encr, attrs);
        }
    }

    /**
     * String-only overload writing a single unencrypted setter element.
     */
    public static void streamXmlSetter(final PrintWriter ps, final String name, final String value) {
        streamXmlSetter(ps, name, value, false, new LinkedHashMap<String, String>(2));
    }

    public static void streamXmlSetter(final PrintWriter ps, final String name, final String value, boolean encrypted) {
        streamXmlSetter(ps, name, value, encrypted, new LinkedHashMap<String, String>(3));
    }

    /**
     * Unlike streamXmlProp, nothing is added to attrs here because the tag itself carries the
     * name.
     */
    private static void streamXmlSetter(final PrintWriter ps, final String name, final Object value, boolean encrypted, final Map<String, String> attrs) {
        streamValue(ps, name, attrs, value, encrypted);
    }

    /**
     * Reverses streamValue: missing text yields null before the encoding is looked at, marked text
     * is decrypted, then the Type attribute picks the parser. For example Type="int" with text
     * "42" gives Integer 42, and Type="bytes" gives the Base64-decoded array. A decryption failure
     * is logged and yields null; parse errors such as NumberFormatException reach the caller.
     */
    private static Object readValue(final Element ps) {

        String type = ps.getAttribute(ATTR_TYPE);
        String enc = ps.getAttribute(ATTR_ENCODING);

        String value = XMLUtils.getChildText(ps);
        if (value == null) {
            return null;
        }
        // Decryption must happen before parsing because streamValue encrypts the value's full
        // text, type and all.
        if (ENCODING_ENCRYPTED.equals(enc)) {
            try {
                value = decrypt(value);
            } catch (Exception e) {
                logger.error("Unable to decrypt value for property: " + e.getMessage(), e);
                return null;
            }
        }
        if (type == null) {
            return value;
        }

        // Each case parses the text produced by toString on the matching boxed type in
        // streamValue, so a value round-trips to the same Java type.
        switch (type) {
            case TYPE_BOOLEAN:
                return Boolean.parseBoolean(value);
            case TYPE_INT:
                return Integer.parseInt(value);
            case TYPE_LONG:
                return Long.parseLong(value);
            case TYPE_SHORT:
                return Short.parseShort(value);
            case TYPE_BYTE:
                return Byte.parseByte(value);
            case TYPE_BYTES:
                return Base64.decode(value);
            case TYPE_DOUBLE:
                return Double.parseDouble(value);
            case TYPE_FLOAT:
                return Float.parseFloat(value);
            // A null-typed element yields null whatever text it holds.
            case TYPE_NULL:
                return null;
            // String, object and unknown types all come back as plain text; an object written with
            // TYPE_OBJECT is returned as its toString text, not as the original object.
            case TYPE_STRING:
            case TYPE_OBJECT:
            default:
                return value;
        }
    }

    /**
     * Chooses the Type attribute from the runtime class of the value, converts the value to text,
     * optionally encrypts it, then writes tag, text and closing tag. A null value is written as an
     * empty element with Type="null".
     */
    private static void streamValue(final PrintWriter ps, final String tag, final Map<String, String> attrs, Object value, boolean encrypted) {

        String realValue;

        if (value == null) {
            attrs.put(ATTR_TYPE, TYPE_NULL);
            realValue = null;
        } else {
            // Type is omitted for String because readValue returns the raw text when no type case
            // applies.
            if (value instanceof String) {
                attrs.remove(ATTR_TYPE);
            } else if (value instanceof Integer) {
                attrs.put(ATTR_TYPE, TYPE_INT);
            } else if (value instanceof Boolean) {
                attrs.put(ATTR_TYPE, TYPE_BOOLEAN);
            } else if (value instanceof Long) {
                attrs.put(ATTR_TYPE, TYPE_LONG);
            } else if (value instanceof Short) {
                attrs.put(ATTR_TYPE, TYPE_SHORT);
            } else if (value instanceof Byte) {
                attrs.put(ATTR_TYPE, TYPE_BYTE);
            } else if (value instanceof byte[]) {
                attrs.put(ATTR_TYPE, TYPE_BYTES);
                value = Base64.encodeBytes((byte[]) value);
            } else if (value instanceof Double) {
                attrs.put(ATTR_TYPE, TYPE_DOUBLE);
            } else if (value instanceof Float) {
                attrs.put(ATTR_TYPE, TYPE_FLOAT);
            } else {
                attrs.put(ATTR_TYPE, TYPE_OBJECT);
            }
            realValue = value.toString();
            // When encryption fails the error is logged and the value is written as plain text
            // without the encrypted marker, so readValue will not try to decrypt it.
            if (encrypted) {
                try {
                    realValue = encrypt(realValue);
                } catch (Exception e) {
                    logger.error("Unable to encrypt value: " + e.getMessage(), e);
                    encrypted = false;
                }
            }

            if (encrypted) {
                attrs.put(ATTR_ENCODING, ENCODING_ENCRYPTED);
            } else {
                attrs.remove(ATTR_ENCODING);
                // realValue is escaped here and written as is below, while an encrypted value is
                // escaped when written. Each value is therefore encoded once.
                realValue = XMLUtils.encodeString(realValue);
            }
        }


        // attrs now holds Name (for Prop), Type and possibly itko_enc; for a null value no text is
        // written between the tags.
        XMLUtils.streamOpenTag(ps, tag, attrs);
        if (value != null) {
            ps.write(encrypted ? XMLUtils.encodeString(realValue) : realValue);
        }
        XMLUtils.streamCloseTag(ps, tag);
    }

    /**
     * Encrypts the value and writes it as the text of one element marked with the encrypted
     * attribute. If encrypt throws, value keeps its original text and a plain tag is opened
     * instead; in both cases the text is XML-escaped once when written.
     */
    public static void streamTagAndEncryptedChild(PrintWriter ps, String tag, String value) {
        try {
            value = AssetUtils.encrypt(value);
            XMLUtils.streamOpenTag(ps, tag, Collections.singletonMap(AssetUtils.ATTR_ENCODING, AssetUtils.ENCODING_ENCRYPTED));
        }
        catch (Exception e) {
            logger.error("Unable to encrypt value for tag " + tag + ": " + e.getMessage(), e);
            XMLUtils.streamOpenTag(ps, tag);
        }
        ps.write(XMLUtils.encodeString(value));
        XMLUtils.streamCloseTag(ps, tag);
    }

    /**
     * Returns null when no child with that tag exists; otherwise returns the child's text,
     * decrypted when it carries the encrypted marker. Pairs with streamTagAndEncryptedChild.
     */
    public static String findChildGetItsEncryptedText(Element parent, String tag) {
        Element child = XMLUtils.findChildElement(parent, tag);
        if (child == null) {
            return null;
        }
        return getChildEncryptedText(child);
    }

    /**
     * Null or empty text is returned as is. Unlike readValue, a failed decryption is logged and
     * the stored ciphertext is returned rather than null.
     */
    private static String getChildEncryptedText(Element child) {
        String value = XMLUtils.getChildText(child);
        if (value != null && value.length() != 0) {
            String encoding = child.getAttribute(AssetUtils.ATTR_ENCODING);
            if (AssetUtils.ENCODING_ENCRYPTED.equals(encoding)) {
                try {
                    value = AssetUtils.decrypt(value);
                }
                catch (Exception e) {
                    logger.error("Unable to decrypt value for tag " + child.getTagName() + ": " + e.getMessage(), e);
                }
            }
        }
        return value;
    }

    /**
     * Values of the Type attribute shared by streamValue and readValue; changing one changes how
     * values are read back from XML that was written earlier.
     */
    @NonNls
    private static final String TYPE_INT  = "int";
    @NonNls
    private static final String TYPE_FLOAT  = "float";
    @NonNls
    private static final String TYPE_DOUBLE  = "double";
    @NonNls
    private static final String TYPE_SHORT  = "short";
    @NonNls
    private static final String TYPE_BOOLEAN  = "boolean";
    @NonNls
    private static final String TYPE_BYTE  = "byte";
    @NonNls
    private static final String TYPE_BYTES  = "bytes";
    @NonNls
    private static final String TYPE_LONG  = "long";
    @NonNls
    private static final String TYPE_NULL  = "null";
    @NonNls
    private static final String TYPE_STRING  = "string";
    @NonNls
    private static final String TYPE_OBJECT  = "object";

    private static final char SALT_HEADER = '\t'; /* Use a tab so we can tell if we encrypted it */
    /**
     * Ends the salt; decrypt strips everything up to and including the first occurrence of this
     * character.
     */
    private static final char SALT_FOOTER = ':';

    /**
     * Prefixes the plaintext with a tab, eight hex characters of random salt and a colon before
     * handing it to AESCrypto, so the same value encrypts to different text each time. For example
     * value "pw" with salt bytes 1a 2b 3c 4d is encrypted as "\t1a2b3c4d:pw".
     */
    public static String encrypt(String value) throws Exception {
        return AESCrypto.encrypt("" + SALT_HEADER + getSalt() + SALT_FOOTER + value);
    }

    /**
     * Null stays null. The salt is removed only when the plaintext starts with a tab and contains
     * a colon after it; otherwise the whole plaintext is returned. Tracing "\t1a2b3c4d:pw": the
     * first colon is at index 9, so substring(10) gives "pw". Because hex digits contain no colon,
     * a value such as "a:b" keeps its own colon.
     */
    public static String decrypt(String value) throws Exception {
        if (value == null) {
            return null;
        }
        String decrypted = AESCrypto.decrypt(value);
        if (decrypted.charAt(0) == SALT_HEADER && decrypted.indexOf(SALT_FOOTER) > 0) {
            decrypted = decrypted.substring(decrypted.indexOf(SALT_FOOTER) + 1);
        }
        return decrypted;
    }

    /**
     * One Random per thread, created on first use, so salt generation does not share an instance
     * across threads.
     */
    final static ThreadLocal<Random> saltRandomThreadLocal = new ThreadLocal<Random>() {
        protected Random initialValue() {
            return new Random();
        }
    };

    /**
     * Four random bytes hex-encoded give an eight-character salt.
     */
    private static String getSalt() {
        Random random = saltRandomThreadLocal.get();
        byte[] bytes = new byte[4];
        random.nextBytes(bytes);
        return new String(Hex.encodeHex(bytes));
    }


    /**
     * Joins two descriptions on separate lines unless one already contains the other.
     */
    @NonNls
    public static String mergeDescriptions(String desc1, String desc2) {
        return mergeStrings(desc1, desc2, "\n");
    }

    @NonNls
    public static String mergeNames(String name1, String name2) {
        return mergeStrings(name1, name2, "; ");
    }

    /**
     * A null argument yields the other one (null if both are null); if one string contains the
     * other the longer is kept. For example ("abc", "b") gives "abc", while ("a", "b") with "; "
     * gives "a; b".
     */
    private static String mergeStrings(String s1, String s2, String join) {
        if (s1 == null || s2 == null) {
            return s1 != null ? s1 : s2;
        }
        if (s1.contains(s2)) {
            return s1;
        }
        if (s2.contains(s1)) {
            return s2;
        }
        return s1 + join + s2;
    }

    /**
     * Renders through the payload registry into an in-memory writer; the flush makes sure every
     * written character is in the StringWriter before it is read.
     */
    public static String payloadToXml(AssetContext context, Payload<?> payload) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        context.getPayloadClassRegistry().writeFullPayloadToXml(context, pw, payload);
        pw.flush();
        return sw.toString();
    }

    public static String operationToXml(AssetContext context, Operation<?> operation) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        context.getOperationClassRegistry().writeOperationToXml(context, pw, operation);
        pw.flush();
        return sw.toString();
    }

    /**
     * An IOException from parsing is rethrown unchecked; SAX and class-loading errors reach the
     * caller as declared.
     */
    public static Payload<?> xmlToPayload(AssetContext context, String xmlstring) throws SAXException, ClassNotFoundException {
        try {
            Document doc = XMLUtils.openXMLDocFromStrBuffer(xmlstring, false);
            Element ne = doc.getDocumentElement();
            return context.getPayloadClassRegistry().readPayloadFromXml(context, ne);
        }
        catch (IOException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * The caller keeps ownership of the stream; it is read but not closed here.
     */
    public static Asset<?> readAssetFromFile(AssetContext context, InputStream is) throws IOException, SAXException, ClassNotFoundException {
        Document doc = XMLUtils.openXMLDoc(is, false);
        Element ne = doc.getDocumentElement();
        return context.getAssetClassRegistry().readAssetFromXml(context, ne);
    }

    /**
     * The writer is flushed but not closed, so the output stream stays open for the caller.
     */
    public static void writeAssetToFile(AssetContext context, OutputStream os, Asset<?> asset) {
        final PrintWriter pw = new PrintWriter(os);
        context.getAssetClassRegistry().writeFullAssetToXml(context, pw, asset);
        pw.flush();
    }

    public static String writeAssetToXml(AssetContext context, Asset<?> asset) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        context.getAssetClassRegistry().writeFullAssetToXml(context, pw, asset);
        pw.flush();
        return sw.toString();
    }


    /**
     * Null-safe: a null asset or an asset without info yields null.
     */
    public static String getAssetDescription(Asset<?> asset) {
        if (asset == null) {
            return null;
        }
        AssetInfo info = asset.getInfo();
        return info == null ? null : info.getDescription();
    }

    public static AssetInfo getAssetInfo(Asset<?> asset) {
        return getAssetInfo(null, asset);
    }

    /**
     * A RefAsset's own info is returned untouched, possibly null. For other assets missing info is
     * created and attached to the asset, so later calls see the same object; then a missing type
     * and a missing registry entry are filled in. The entry is always looked up in the root
     * context's asset registry, not in the context passed in.
     */
    public static AssetInfo getAssetInfo(AssetContext context, Asset<?> asset) {
        if (asset instanceof RefAsset) {
            return asset.getInfo();
        }
        AssetInfo info = asset.getInfo();
        if (info == null) {
            info = new AssetInfo();
            info.setHashcode(asset.hashCode());
            // A new info for a runtime asset starts at the asset's default scope, or
            // RuntimeScope.NONE when it has none.
            if (asset instanceof RuntimeAsset) {
                RuntimeScope defaultRuntimeScope = ((RuntimeAsset) asset).getDefaultRuntimeScope();
                info.setRuntimeScope(defaultRuntimeScope != null ? defaultRuntimeScope : RuntimeScope.NONE);
            }
            asset.setInfo(info);
        }
        if (info.getType() == null) {
            info.setType(asset.getType());
        }
        // When the registry has no entry, the entry stays null and the lookup is repeated on the
        // next call.
        if (info.getEntry() == null) {
            Asset<?> lookupAsset = asset;
            if (context != null && lookupAsset instanceof RefAsset) {
                try {
                    lookupAsset = ((RefAsset) lookupAsset).getAsset(context);
                }
                catch (LisaException ignored) {
                }
            }
            if (lookupAsset != null) {
                info.setEntry(DefaultAssetContextFactory.getInstance().getRootAssetContext().getAssetClassRegistry().getRegisteredEntryForAsset(lookupAsset));
            }
        }
        return info;
    }

    /**
     * Builds fresh info on every call and does not attach it to the payload; the entry comes from
     * the root context's payload registry.
     */
    public static PayloadInfo getPayloadInfo(Payload<?> payload) {
        PayloadInfo info = new PayloadInfo();
        info.setHashcode(payload.hashCode());
        info.setType(payload.getType());
        info.setEntry(DefaultAssetContextFactory.getInstance().getRootAssetContext().getPayloadClassRegistry().getRegisteredEntryForPayload(payload));
        return info;
    }

    public static String getAssetName(Asset<?> asset) {
        return getAssetName(null, asset);
    }

    /**
     * Prefers the stored name and otherwise asks the asset to generate one. Fetching the info
     * through getAssetInfo may attach a new AssetInfo to the asset as a side effect.
     */
    public static String getAssetName(AssetContext context, Asset<?> asset) {
        if (asset == null) {
            return NAME_NULL;
        }
        AssetInfo info = getAssetInfo(context, asset);
        return info != null && info.getName() != null ? info.getName() : asset.generateName(context);
    }

    /**
     * Falls back from name to type to NAME_NULL, so a null info and an info with neither field
     * both yield NAME_NULL.
     */
    public static String getAssetName(AssetInfo info) {
        return info != null && info.getName() != null ? info.getName() : info != null && info.getType() != null ?
                info.getType() : NAME_NULL;
    }

    /**
     * An info with a URL is wrapped in a RefAsset, so an unnamed entry gets the RefAsset's
     * generated name rather than its type.
     */
    public static String getAssetName(AssetContext context, AssetInfo info) {
        if (context != null && info != null && info.getUrl() != null) {
            return getAssetName(context, new RefAsset(info));
        }
        return getAssetName(info);
    }

    public static String getAssetClassName(Asset<?> asset) {
        return getAssetClassName(null, asset);
    }

    public static String getAssetClassName(AssetContext context, Asset<?> asset) {
        return getAssetClassName(context, getAssetInfo(context, asset));
    }

    public static String getAssetClassName(AssetInfo info) {
        return getAssetClassName(null, info);
    }

    /**
     * Lookup order: the info's own registry entry, then the entry of the info the asset database
     * holds for the same URL (only when a context is given), then the raw type string.
     */
    public static String getAssetClassName(AssetContext context, AssetInfo info) {
        if (info == null) {
            return NAME_NULL;
        } else if (info.getEntry() != null) {
            return info.getEntry().getClassName();
        } else if (context != null && info.getUrl() != null) {
            AssetInfo officialInfo = context.getAssetDatabase().getAssetInfo(context, info.getUrl());
            if (officialInfo != null && officialInfo.getEntry() != null) {
                return officialInfo.getEntry().getClassName();
            }
        }
        return info.getType();
    }

    public static String getAssetTypeName(Asset<?> asset) {
        return getAssetTypeName(null, asset);
    }

    public static String getAssetTypeName(AssetContext context, Asset<?> asset) {
        return getAssetTypeName(context, getAssetInfo(context, asset));
    }

    public static String getAssetTypeName(AssetInfo info) {
        return getAssetTypeName(null, info);
    }

    /**
     * Same lookup order as getAssetClassName, returning the entry's type name.
     */
    public static String getAssetTypeName(AssetContext context, AssetInfo info) {
        if (info == null) {
            return NAME_NULL;
        } else if (info.getEntry() != null) {
            return info.getEntry().getTypeName();
        } else if (context != null && info.getUrl() != null) {
            AssetInfo officialInfo = context.getAssetDatabase().getAssetInfo(context, info.getUrl());
            if (officialInfo != null && officialInfo.getEntry() != null) {
                return officialInfo.getEntry().getTypeName();
            }
        }
        return info.getType();
    }

    public static String getAssetCategoryName(Asset<?> asset) {
        return getAssetCategoryName(null, asset);
    }

    public static String getAssetCategoryName(AssetContext context, Asset<?> asset) {
        return getAssetCategoryName(context, getAssetInfo(context, asset));
    }

    public static String getAssetCategoryName(AssetInfo info) {
        return getAssetCategoryName(null, info);
    }

    /**
     * Same lookup order as getAssetClassName, returning the entry's category name.
     */
    public static String getAssetCategoryName(AssetContext context, AssetInfo info) {
        if (info == null) {
            return NAME_NULL;
        } else if (info.getEntry() != null) {
            return info.getEntry().getCategoryName();
        } else if (context != null && info.getUrl() != null) {
            AssetInfo officialInfo = context.getAssetDatabase().getAssetInfo(context, info.getUrl());
            if (officialInfo != null && officialInfo.getEntry() != null) {
                return officialInfo.getEntry().getCategoryName();
            }
        }
        return info.getType();
    }

    /**
     * Unlike the asset lookups, context must be non-null here. An operation unknown to the
     * registry is named by its Java class.
     */
    public static String getOperationClassName(AssetContext context, Operation<?> operation) {
        if (operation == null) {
            return NAME_NULL;
        }
        OperationClassEntry entry = context.getOperationClassRegistry().getEntryForOperation(operation);
        if (entry == null) {
            return operation.getClass().getName();
        }
        return entry.getName();
    }

    /**
     * The visitor searches down from topAsset for the same instance as targetAsset. The result is
     * the maximum of the target's scope, the scope of each asset on the path above it, and the
     * context runtime's scope. If the target is not found, or the walk stops on an exception, only
     * what was found so far counts, and with nothing found the context scope is returned alone.
     */
    public static RuntimeScope getActualRuntimeScope(AssetContext context, Asset<?> targetAsset, Asset<?> topAsset) {
        final ScopeVisitor visitor = new ScopeVisitor(targetAsset);
        try {
            visitor.visit(context, topAsset);
        }
        catch (LisaException ignored) {

        }
        RuntimeScope contextScope = context.getAssetRuntime().getRuntimeScope();
        return visitor.scope == null ? contextScope : RuntimeScope.maximum(visitor.scope, contextScope);
    }

    /**
     * Per-thread stack kept as a LinkedList whose head is the top; each entry stores the full
     * dotted path rather than one segment.
     */
    private static final ThreadLocal<List<String>> vseMetaDataPrefixStack = new ThreadLocal<List<String>>() {
        @SuppressWarnings({"ReturnOfCollectionOrArrayField"})
        protected List<String> initialValue() {
            return new LinkedList<String>();
        }
    };

    /**
     * Pushing "Request" and then "Body" leaves "Request.Body" on top, and both calls return the
     * pushed full prefix. Each push must be matched by popVseMetaDataPrefix on the same thread, or
     * later calls on that thread see a stale prefix.
     */
    public static String pushVseMetaDataPrefix(String prefix) {
        List<String> stack = vseMetaDataPrefixStack.get();
        if (stack.isEmpty()) {
            stack.add(0, prefix);
            return prefix;
        } else {
            prefix = stack.get(0) + '.' + prefix;
            stack.add(0, prefix);
            return prefix;
        }
    }

    /**
     * Null means nothing has been pushed on this thread.
     */
    public static String getVseMetaDataPrefix() {
        List<String> stack = vseMetaDataPrefixStack.get();
        return stack.isEmpty() ? null : stack.get(0);
    }

    /**
     * Removes the head; calling it on an empty stack throws, as LinkedList.remove(0) does.
     */
    public static void popVseMetaDataPrefix() {
        vseMetaDataPrefixStack.get().remove(0);
    }

    /**
     * True for no prefix, for "Payload" itself, or for a last segment of "Payload":
     * "Request.Payload" matches, "Request.PayloadX" does not.
     */
    public static boolean isBodyVseMetaDataPrefix(String prefix) {
        return prefix == null || "Payload".equals(prefix) ||  prefix.endsWith(".Payload");
    }


    /**
     * Holds the scope found so far during one getActualRuntimeScope walk; a new instance is made
     * per call.
     */
    private static class ScopeVisitor extends AssetVisitor {
        private final Asset<?> target;
        private RuntimeScope scope;

        private ScopeVisitor(Asset<?> target) {
            this.target = target;
        }

        /**
         * Compared by identity, so only the very instance passed as target matches. Once a scope
         * is set, remaining siblings are not searched, and each ancestor that returns with the
         * target below it raises the scope to its own if larger.
         */
        public <C> Asset<C> visit(AssetContext context, Asset<C> asset) throws LisaException {
            if (asset == target) {
                scope = AssetUtils.getAssetInfo(asset).getRuntimeScope();
            } else if (scope == null) {
                asset.visitParameters(context, this);
                if (scope != null) {
                    scope = RuntimeScope.maximum(AssetUtils.getAssetInfo(asset).getRuntimeScope(), scope);
                }
            }
            return asset;
        }
    }

    /**
     * The operation is deep-cloned before evaluation, so the caller's copy keeps its unevaluated
     * parameters. Without a TestExec the per-thread stub is used.
     */
    public static <O extends Operation<?>> O cloneAndEvaluateOperation(AssetContext context, @Nullable final TestExec testExec, O operation,
                                                                @Nullable final ProgressCallback progress) throws LisaException {
        if (operation == null) {
            return null;
        }
        operation = (O) operation.deepClone();
        TestExec testExecToUse = testExec == null ? getStubTestExec() : testExec;
        operation.evaluate(context, testExecToUse, progress);
        return operation;
    }

    /**
     * One reusable TestExec per thread, created lazily by TestExec.makeSimpleTestExec.
     */
    private static final ThreadLocal<TestExec> STUB_TEST_EXEC = new ThreadLocal<TestExec>() {
        protected TestExec initialValue() {
            return TestExec.makeSimpleTestExec();
        }
    };

    /**
     * Before each hand-out, removeStatePropsStartingWith is called on the stub with an empty
     * prefix.
     */
    private static TestExec getStubTestExec() {
        TestExec testExec = STUB_TEST_EXEC.get();
        testExec.removeStatePropsStartingWith("");
        return testExec;
    }

    public static <C> Asset<C> cloneAsset(Asset<C> asset) {
        return asset == null ? null : asset.deepClone();
    }

    /**
     * Dereferencing first swaps RefAssets for the assets they point to and deep-clones the other
     * assets, and only that result is evaluated, so the asset passed in is left as it was.
     */
    public static <C> Asset<C> cloneAndEvaluateAsset(AssetContext context, @Nullable final TestExec testExec, Asset<C> asset,
                                                  @Nullable final ProgressCallback progress) throws LisaException {
        if (asset == null) {
            return null;
        }
        TestExec testExecToUse = testExec == null ? getStubTestExec() : testExec;
        asset = cloneAndDereferenceAsset(context, asset);
        asset.evaluate(context, testExecToUse, progress);
        return asset;
    }

    /**
     * Evaluates in place with no clone, so the asset passed in is changed; a null asset is
     * ignored.
     */
    public static <C> void evaluateAsset(AssetContext context, @Nullable final TestExec testExec, Asset<C> asset,
                                                  final ProgressCallback progress) throws LisaException {
        if (asset != null) {
            TestExec testExecToUse = testExec == null ? getStubTestExec() : testExec;
            asset.evaluate(context, testExecToUse, progress);
        }
    }

    public static <C> Asset<C> cloneAndDereferenceAsset(AssetContext context, Asset<C> asset) throws LisaException {
        if (asset == null) {
            return null;
        }
        return cloneAndDereferenceVisitor.visit(context, asset);
    }

    /**
     * Only the operation is cloned here; its parameter assets are passed to
     * cloneAndDereferenceVisitor, which clones or resolves each of them.
     */
    public static <O extends Operation<?>> O cloneAndDereferenceOperation(AssetContext context, O operation) throws LisaException {
        if (operation == null) {
            return null;
        }
        operation = (O) operation.deepClone();
        operation.visitParameters(context, cloneAndDereferenceVisitor);
        return operation;
    }

    /**
     * Has no fields, so one static instance serves every caller and thread. A RefAsset is replaced
     * by what getAsset returns, and an unresolvable one yields null with nothing below it visited;
     * any other asset is deep-cloned before its parameters are visited.
     */
    private static final AssetVisitor cloneAndDereferenceVisitor = new AssetVisitor() {
        public <C> Asset<C> visit(AssetContext context, Asset<C> asset) throws LisaException {
            if (asset instanceof RefAsset) {
                asset = ((RefAsset) asset).getAsset(context);
                if (asset == null) {
                    return null;
                }
            } else if (asset != null) {
                asset = asset.deepClone();
            }
            if (asset != null) {
                asset.visitParameters(context, this);
            }
            return asset;
        }
    };

    /**
     * Like cloneAndDereferenceAsset but without cloning, so non-reference assets are visited in
     * place.
     */
    public static <C> Asset<C> dereferenceAsset(AssetContext context, Asset<C> asset) throws LisaException {
        if (asset == null) {
            return null;
        }
        return dereferenceVisitor.visit(context, asset);
    }

    private static final AssetVisitor dereferenceVisitor = new AssetVisitor() {
        public <C> Asset<C> visit(AssetContext context, Asset<C> asset) throws LisaException {
            if (asset instanceof RefAsset) {
                asset = ((RefAsset) asset).getAsset(context);
                if (asset == null) {
                    return null;
                }
            }
            if (asset != null) {
                asset.visitParameters(context, this);
            }
            return asset;
        }
    };

    public static Asset<?> findParameterAsset(AssetContext context, Asset<?> parent, final String type) {
        return findParameterAsset(context, parent, Collections.singleton(type));
    }

    /**
     * Returns the first match in visiting order, which the LinkedHashSet preserves, or null when
     * none match.
     */
    public static Asset<?> findParameterAsset(AssetContext context, Asset<?> parent, final Set<String> types) {
        Set<Asset<?>> assets = findParameterAssets(context, parent, types);
        return assets == null || assets.isEmpty() ? null : assets.iterator().next();
    }

    public static Set<Asset<?>> findParameterAssets(AssetContext context, Asset<?> parent, final String type) {
        return findParameterAssets(context, parent, Collections.singleton(type));
    }

    /**
     * Walks parent and every nested parameter asset, resolving references, and collects each asset
     * whose type is in the set, the parent included. A reference that cannot be resolved is
     * skipped along with everything beneath it. A LisaException during the walk is logged and
     * whatever was collected up to then is returned.
     */
    public static Set<Asset<?>> findParameterAssets(AssetContext context, Asset<?> parent, final Set<String> types) {
        final Set<Asset<?>> assets = new LinkedHashSet<Asset<?>>();
        AssetVisitor visitor = new AssetVisitor() {
            public <C> Asset<C> visit(AssetContext context, Asset<C> originalAsset) throws LisaException {
                Asset<C> asset = originalAsset;
                if (asset instanceof RefAsset) {
                    asset = ((RefAsset) asset).getAsset(context);
                    if (asset == null) {
                        return originalAsset;
                    }
                }
                if (types.contains(asset.getType())) {
                    assets.add(asset);
                }
                asset.visitParameters(context, this);
                // The original asset is returned, so a RefAsset is handed back as a RefAsset even
                // though its target was searched.
                return originalAsset;
            }
        };
        try {
            visitor.visit(context, parent);
        }
        catch (LisaException e) {
            logger.warn("Error finding parameter assets: " + e.getMessage(), e);
        }
        return assets;
    }

    /**
     * Collects every AssetInfo the search reports through foundExistingAsset; assets reported as
     * new are not collected. run is called on the current thread and the list is returned once it
     * returns.
     */
    public static List<AssetInfo> findConnectedAssetsOfType(AssetContext context, AssetInfo startAssetInfo, final String type) {
        final List<AssetInfo> list = new LinkedList<AssetInfo>();
        AssetSearchCallback callback = new AssetSearchCallback() {
            public boolean foundExistingAsset(AssetContext context, AssetInfo startingAsset, AssetInfo foundAsset) {
                list.add(foundAsset);
                return false;
            }

            public boolean noMoreExistingAssets(AssetContext context, AssetInfo startingAsset) {
                return true;
            }

            public boolean foundNewAsset(AssetContext context, AssetInfo startingAsset, Asset<?> newAsset,
                                                boolean discovered, boolean autoConfigured) {
                return true;
            }

            public boolean noMoreNewAssets(AssetContext context, AssetInfo startingAsset) {
                return true;
            }
        };
        new AssetSearch(context, startAssetInfo, callback, type).run();
        return list;
    }

    public static File getAssetDirForConfig(File configPath) {
        return getAssetDirForConfig(configPath.toPath()).toFile();
    }

    /**
     * The path is made absolute first so getParent is not null for a bare file name. The last
     * extension is swapped for ".assets": "/p/dev.config" gives "/p/dev.assets" and "a.b.config"
     * gives "a.b.assets". A name without a dot raises IllegalStateException.
     */
    public static Path getAssetDirForConfig(Path configPath) {
        configPath = configPath.toAbsolutePath();
        String fileName = configPath.getFileName().toString();
        int extIndex = fileName.lastIndexOf('.');
        if (extIndex < 0) {
            throw new IllegalStateException("Invalid config path: " + configPath);
        }
        return configPath.getParent().resolve(fileName.substring(0, extIndex) + ".assets");
    }

    public static <T> Payload<T> createPayloadToSpec(AssetContext context, Object value, String type) throws LisaException {
        return createPayloadToSpec(context, value, Collections.singleton(type), null, Convertible.DEFAULT_CALLBACK);
    }

    public static <T> Payload<T> createPayloadToSpec(AssetContext context, Payload<?> source, String type) throws LisaException {
        return createPayloadToSpec(context, null, source, Collections.singleton(type), null, Convertible.DEFAULT_CALLBACK);
    }

    public static <T> Payload<T> createPayloadToSpec(AssetContext context, Object value, Set<String> typeSet,
                                                     @Nullable Class<? extends Payload<? extends T>> defaultPayloadClass,
                                                     Convertible.ConvertibleCallback callback) throws LisaException {
        return createPayloadToSpec(context, value, null, typeSet, defaultPayloadClass, callback);
    }

    /**
     * Without a source, one is built from value: first by the payload registry, then by a
     * defaultPayloadClass instance whose readFromObject returns null, which here means success. A
     * source already of a wanted type is returned as is, with no copy. Otherwise targets are tried
     * in order, first the default class and then each registered class for each type, and the
     * first one copyPayloadParameters fills is returned. If every attempt fails, a LisaException
     * names the first type and the value, or the source when no value was given.
     */
    public static <T> Payload<T> createPayloadToSpec(AssetContext context, @Nullable Object value, @Nullable Payload<?> source,
                                                     Set<String> typeSet,
                                                     @Nullable Class<? extends Payload<? extends T>> defaultPayloadClass,
                                                     Convertible.ConvertibleCallback callback) throws LisaException {
        if (source == null) {
            if (value == null) {
                return null;
            }
            source = context.getPayloadClassRegistry().readPayloadFromObject(context, value);
            if (source == null && defaultPayloadClass != null) {
                try {
                    // newInstance needs an accessible no-argument constructor; any failure here is
                    // ignored and leads to the exception below if the registry also found nothing.
                    Payload<? extends T> payload = defaultPayloadClass.newInstance();
                    if (payload.readFromObject(context, value) == null) {
                        source = payload;
                    }
                }
                catch (Exception ignored) {
                }
            }
            if (source == null) {
                throw new LisaException(ModuleAsset.resources.get("autogen.asset.payload.generic.MapPayload.str.0", value.getClass()), null);
            }
        }
        if (typeSet.contains(source.getType())) {
            return (Payload<T>) source;
        }
        // Any exception from creating or filling the default instance is caught, and the search
        // goes on with the registered classes.
        if (defaultPayloadClass != null) {
            try {
                Payload<T> target = (Payload<T>) defaultPayloadClass.newInstance();
                if (copyPayloadParameters(context, value, source, target, callback)) {
                    return target;
                }
            }
            catch (Exception ignored) {
            }
        }
        // Types are tried in the set's iteration order; the single-type overloads pass a singleton
        // set.
        for (String type : typeSet) {
            List<PayloadClassEntry> entries = context.getPayloadClassRegistry().getRegisteredEntriesForType(type);
            for (PayloadClassEntry entry : entries) {
                Payload<T> target = (Payload<T>) entry.newInstance();
                if (copyPayloadParameters(context, value, source, target, callback)) {
                    return target;
                }
            }
        }
        throw new LisaException(ModuleAsset.resources.get("autogen.asset.AssetUtils.str.6", typeSet.iterator().next(), value != null ? value : source), null);
    }

    /**
     * A cancellation raised by the callback is reported as false.
     */
    public static boolean copyPayloadParameters(AssetContext context, Payload<?> source, Payload<?> target) {
        try {
            return copyPayloadParameters(context, null, source, target, Convertible.DEFAULT_CALLBACK);
        }
        catch (ConversionCanceledException e) {
            return false;
        }
    }

    /**
     * Strategies run in a fixed order and the first success returns true: a round trip through the
     * editor's VSE body carrier, source.copyParametersTo, target.copyParametersFrom, a conversion
     * through an object written by the source for the target's type, and finally reading an
     * instance of the source into a ConvertiblePayload target. For the conversion calls a null
     * result means success. A ConversionCanceledException from the callback ends the whole
     * attempt.
     */
    public static boolean copyPayloadParameters(AssetContext context, @Nullable Object value, Payload<?> source, Payload<?> target,
                                                Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        // Used only when both payloads are portable and the editor context offers a body carrier:
        // the source writes into the shared carrier and the target reads from it. A LisaException
        // from either side moves on to the next strategy.
        if (source instanceof PortablePayload && target instanceof PortablePayload && context.getEditorContext() != null &&
                                            context.getEditorContext().getBodyCarrier() != null) {
            try {
                IBodyCarrier bc = context.getEditorContext().getBodyCarrier();
                ((PortablePayload) source).writeToVseCarrier(context, bc, null);
                if (((PortablePayload) target).readFromVseCarrier(context, bc, null)) {
                    return true;
                }
            }
            catch (LisaException ignored) {
            }
        }
        if (source instanceof Convertible) {
            if (((Convertible) source).copyParametersTo(context, target, callback) == null) {
                return true;
            }
        }
        if (target instanceof Convertible) {
            if (((Convertible) target).copyParametersFrom(context, source, callback) == null) {
                return true;
            }
        }
        // The target type is passed so the source can produce an object suited to it; a target
        // that is not a ConvertiblePayload reads the object without the callback.
        if (source instanceof ConvertiblePayload) {
            Object object = ((ConvertiblePayload) source).writeToObject(context, target.getType(), callback);
            if (object != null) {
                if (target instanceof ConvertiblePayload) {
                    if (((ConvertiblePayload) target).readFromObject(context, object, callback) == null) {
                        return true;
                    }
                } else {
                    if (target.readFromObject(context, object) == null) {
                        return true;
                    }
                }
            }
        }
        // With no caller-supplied value, the source is turned into a plain instance; if that fails
        // there is nothing left to try.
        if (value == null) {
            try {
                value = source.createInstance(context, null);
            }
            catch (LisaException e) {
                return false;
            }
        }
        // Only ConvertiblePayload targets get this last attempt; any other target fails here.
        if (target instanceof ConvertiblePayload && ((ConvertiblePayload) target).readFromObject(context, value, callback) == null) {
            return true;
        }
        return false;
    }

    /**
     * Each source parameter is paired with the first target parameter of the same class and equal,
     * non-null tag; parameters with a null tag never pair. For each pair the copy is tried, and on
     * failure the callback decides whether to cancel by throwing. Returns null if at least one
     * pair copied, otherwise the error from the last pair tried, or CONVERSION_NOT_SUPPORTED when
     * nothing paired. For example sources tagged "a" and "b" against a single target tagged "a"
     * copy "a" and return null.
     */
    public static String copyParameters(AssetContext context, SpecParameterContainer fromContainer, SpecParameterContainer toContainer, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        String error = null;
        boolean copiedOne = false;
        for (SpecParameter from : fromContainer.getSpecParameters()) {
            for (SpecParameter to : toContainer.getSpecParameters()) {
                if (from.getClass() != to.getClass()) {
                    continue;
                } else if (to.getTag() == null || !to.getTag().equals(from.getTag())) {
                    continue;
                }
                if ((error = copyParameters(context, from, to, callback)) != null) {
                    if (callback.shouldCancel(context, from, error)) {
                        throw new ConversionCanceledException(error);
                    }
                } else {
                    copiedOne = true;
                }
                // Only one target is used per source parameter, whether or not the copy succeeded.
                break;
            }
        }
        return copiedOne ? null : error != null ? error : Convertible.CONVERSION_NOT_SUPPORTED;
    }

    /**
     * The source is asked to push its values first, then the target to pull them; null from either
     * means success. When both fail the source's error is preferred, and CONVERSION_NOT_SUPPORTED
     * is returned when neither side is Convertible.
     */
    public static <C> String copyParameters(AssetContext context, C from, C to, Convertible.ConvertibleCallback callback) throws ConversionCanceledException {
        String errorFrom = null;
        if (from instanceof Convertible) {
            if ((errorFrom = ((Convertible) from).copyParametersTo(context, to, callback)) == null) {
                return null;
            }
        }
        String errorTo = null;
        if (to instanceof Convertible) {
            if ((errorTo = ((Convertible) to).copyParametersFrom(context, from, callback)) == null) {
                return null;
            }
        }
        if (errorFrom != null) {
            return errorFrom;
        }
        if (errorTo != null) {
            return errorTo;
        }
        return Convertible.CONVERSION_NOT_SUPPORTED;
    }

    /**
     * Trial-opens a deep clone of the asset in an isolated runtime context and returns a success
     * message naming the instance's class. The asset must be a RuntimeAsset, since the clone is
     * cast to one. Progress is split: evaluation to 10%, environment checks to 25%, opening to
     * 75%, closing to 90%, and closeAll for the rest. A null instance or one reported as not open
     * raises a LisaException; closeAll runs in the finally block either way.
     */
    public static <T> String verifyRuntimeAsset(AssetContext context, @Nullable final TestExec testExec, Asset<T> asset, ProgressCallback progress) throws LisaException {
        AssetContext runcontext = DefaultAssetContextFactory.getInstance().createIsolatedRuntimeAssetContext(context);
        TestExec testExecToUse = testExec == null ? getStubTestExec() : testExec;
        String result = null;
        try {
            RuntimeAsset<T> clone = (RuntimeAsset<T>) asset.deepClone();
            clone.evaluate(runcontext, testExecToUse, ProgressUtils.wrap(progress, 0.0, 0.1));
            clone.verifyEnvironment(runcontext, ProgressUtils.wrap(progress, 0.1, 0.25));
            T instance = runcontext.getAssetRuntime().openAsset(runcontext, clone, ProgressUtils.wrap(progress, 0.25, 0.75));
            if (instance == null) {
                throw new LisaException(ModuleAsset.resources.get("autogen.asset.AssetUtils.str.3"), null);
            } else if (!clone.isInstanceOpen(context, instance, null)) {
                throw new LisaException(ModuleAsset.resources.get("autogen.asset.AssetUtils.str.4"), null);
            }
            result = ModuleAsset.resources.get("autogen.asset.AssetUtils.str.5", instance.getClass().toString());
            runcontext.getAssetRuntime().closeAsset(runcontext, clone, instance, ProgressUtils.wrap(progress, 0.75, 0.9));
        }
        finally {
            runcontext.getAssetRuntime().closeAll(runcontext, ProgressUtils.wrap(progress, 0.9, 1.0));
        }
        return result;
    }
    /**
     *
     * @param specPayload
     * @param value
     * @return - null if validation was successful
     * - String, validation error
     */
   public static String validatePayloadValue(SpecPayload<?> specPayload, Object value){
       // Validators run in list order and the first non-null message is returned, so later
       // validators are not consulted; isValueValid receives null as its second argument.
       List<SpecParameterValidator> validators= specPayload.getValidators();
       if(!validators.isEmpty()){
           for(SpecParameterValidator validator:validators){
               String ret;
               if ((ret=validator.isValueValid(specPayload,null,value))!=null){
                  return ret;
               }
           }
       }
       return null;
    }


    /**
     * Evaluates and executes a deep clone of the operation in an isolated runtime context and
     * reports "Success: " with the response class or "Fail: Nothing returned". Progress goes to
     * 25% for evaluation and 75% for execution; closeAll takes the rest and runs in the finally
     * block even when execution throws.
     */
    public static String testRuntimeOperation(AssetContext context, @Nullable final TestExec testExec,
                                              RuntimeOperation<?> operation, @Nullable final ProgressCallback progress) throws LisaException {
        AssetContext runcontext = DefaultAssetContextFactory.getInstance().createIsolatedRuntimeAssetContext(context);
        TestExec testExecToUse = testExec == null ? getStubTestExec() : testExec;
        String result = null;
        try {
            RuntimeOperation<?> clone = (RuntimeOperation) operation.deepClone();
            clone.evaluate(runcontext, testExecToUse, ProgressUtils.wrap(progress, 0.0, 0.25));
            Object response = clone.execute(runcontext, testExecToUse, ProgressUtils.wrap(progress, 0.25, 0.75));
            // A non-null last response recorded on the TestExec takes precedence over the value
            // returned by execute.
            if (testExecToUse.getLastResponse() != null) {
                response = testExecToUse.getLastResponse();
            }
            if (response == null) {
                result = "Fail: Nothing returned";
            } else {
                result = "Success: " + response.getClass().toString();
            }
        }
        finally {
            runcontext.getAssetRuntime().closeAll(runcontext, ProgressUtils.wrap(progress, 0.75, 1.0));
        }
        return result;
    }

    public static Object extractPayloadAndProps(@Nullable TestExec testExec, String prefix, Object payloadObject, boolean justPayload) {
        return extractPayloadAndProps(testExec, prefix, payloadObject, null, justPayload);
    }

    /**
     * Unless justPayload is set, state keys starting with prefix are removed first so values from
     * an earlier payload do not linger. The object is turned into a Payload through the root
     * registry if none is given, and an unrecognized object yields null. Parameters are copied
     * into state under dotted keys; for example prefix "resp", a map tagged "Headers" and a
     * display entry "Content-Type" produce state key "resp.Headers.Content-Type". The value found
     * under the key "Payload" becomes the returned body.
     */
    public static Object extractPayloadAndProps(@Nullable TestExec testExec, String prefix, Object payloadObject, Payload<?> payload, boolean justPayload) {
        AssetContext context = DefaultAssetContextFactory.getInstance().getRootAssetContext();
        if (!justPayload && testExec != null) {
            //clear old properties with this prefix
            for (String key : testExec.getAllState().keySet()) {
                if (key.startsWith(prefix)) {
                    testExec.removeState(key);
                }
            }
        }
        if (payload == null) {
            payload = context.getPayloadClassRegistry().readPayloadFromObject(context, payloadObject);
        }
        if (payload == null) {
            return null;
        }

        Object payloadBody = null;
        if (payload instanceof SpecParameterContainer) {
            // With justPayload a null TestExec is passed down, so the walk still finds the body
            // but writes nothing to state.
            payloadBody = extractMessageProps(justPayload ? null : testExec, context, prefix, (SpecParameterContainer) payload);
        }

        // When no parameter named "Payload" produced a value, the original object is used as the
        // body.
        if (payloadBody == null) {
            payloadBody = payloadObject;
        }
        // Both the body and the Payload object are recorded, so later steps can read either.
        if (testExec != null) {
            testExec.setLastResponse(payloadBody);
            testExec.setStateValue(AssetUtils.RESPONSEPAYLOAD, payload, false);
        }
        return payloadBody;
    }

    /**
     * Clears both values that extractPayloadAndProps sets, so no earlier response stays visible.
     */
    public static void setNullPayload(TestExec testExec) {
        testExec.setLastResponse(null);
        testExec.setStateValue(AssetUtils.RESPONSEPAYLOAD, null, false);
    }

    /**
     * A parameter's key is its tag, or its name when the tag is null; parameters with neither are
     * skipped. Maps and nested containers add ".key" to the prefix, while SpecPayload and
     * SpecDisplayParameter leaves are stored under the current prefix. Other parameter kinds are
     * ignored, and if several parameters yield a body the last one wins.
     */
    private static Object extractMessageProps(@Nullable TestExec testExec, AssetContext context, String prefix, SpecParameterContainer payload) {
        Object payloadBody = null;
        for (SpecParameter<?, ?> param : payload.getSpecParameters()) {
            String key = param.getTag();
            if (key == null) {
                key = param.getName();
                if (key == null) {
                    continue;
                }
            }

            if (param instanceof SpecMap) {
                SpecMap<?, ?, ?, ?> specMap = (SpecMap<?, ?, ?, ?>) param;
                for (String paramKey : specMap.getKeys()) {
                    SpecParameter<?, ?> valueParam = specMap.getSpecParameter(paramKey);
                    Object checkBody;
                    // Inside a map the map's key extends the prefix and each entry key becomes the
                    // leaf key.
                    if ((checkBody = extractMessageProps(testExec, context, prefix + "." + key, paramKey, valueParam)) != null) {
                        payloadBody = checkBody;
                    }
                }
            } else if (param instanceof SpecParameterContainer) {
                Object checkBody;
                if ((checkBody = extractMessageProps(testExec, context, prefix + "." + key, (SpecParameterContainer) param)) != null) {
                    payloadBody = checkBody;
                }
            } else if (param instanceof SpecPayload || param instanceof SpecDisplayParameter) {
                Object checkBody;
                if ((checkBody = extractMessageProps(testExec, context, prefix, key, param)) != null) {
                    payloadBody = checkBody;
                }
            }
        }
        return payloadBody;
    }

    /**
     * A display parameter contributes its display value and a payload contributes an instance it
     * creates; errors are logged and leave nothing stored. A value under the key "Payload" is
     * returned as the body instead of being stored, while any other non-null value is stored as
     * prefix.key. Null values are not written to state.
     */
    private static Object extractMessageProps(@Nullable TestExec testExec, AssetContext context, String prefix, String key, SpecParameter<?, ?> specParam) {
        Object payloadBody = null;
        Object checkBody = null;
        if (specParam instanceof SpecDisplayParameter) {
            try {
                checkBody = ((SpecDisplayParameter) specParam).getDisplayValue(context);
            }
            catch (LisaException e) {
                logger.error("Error extracting payload: " + e.getMessage(), e);
            }
        } else if (specParam instanceof SpecPayload) {
            Payload<?> value = ((SpecPayload<?>) specParam).getValue();
            if (value instanceof SpecParameterContainer) {
                // A payload that is itself a container is walked with the key added to the prefix,
                // and the body found inside it is returned directly.
                return extractMessageProps(testExec, context, prefix + "." + key, (SpecParameterContainer) value);
            } else if (value != null) {
                try {
                    checkBody = value.createInstance(context, null);
                }
                catch (LisaException e) {
                    logger.error("Error extracting payload: " + e.getMessage(), e);
                }
            }
        }

        if (checkBody != null) {
            if ("Payload".equals(key)) {
                payloadBody = checkBody;
            } else if (testExec != null) {
                testExec.setStateObject(prefix + "." + key, checkBody);
            }
        }
        return payloadBody;
    }

    /**
     * Fills a missing project root on the test case from the test's state before the
     * configurations are resolved; the test case is changed as a side effect.
     */
    public static List<Configuration> getConfigListRootToLeaf(TestExec ts) {
        TestCase testCase = ts.getTestCase();
        if (testCase.getProjectRoot() == null) {
            testCase.setProjectRoot(ts.getStateString("LISA_RELATIVE_PROJ_ROOT", null));
        }
        return getConfigListRootToLeaf(testCase);
    }

    /**
     * Returns at most two configurations, project default first and active second. The active one
     * is the test case's real-time configuration or else the first non-default one in the list;
     * the default is the last one marked as project default. For example [default, qa, prod] with
     * no real-time configuration gives [default, qa]. Configurations loaded here are not stored
     * back on the test case.
     */
    public static List<Configuration> getConfigListRootToLeaf(TestCase testCase) {
        Configuration activeConfig = testCase.getRealTimeConfig();
        Configuration defaultConfig = null;
        List<Configuration> configurations = testCase.getConfigurations();
        if (configurations == null) {
            final String projectRoot = testCase.getProjectRoot();
            configurations = Configuration.loadConfigurations(projectRoot, testCase.getLaunchState());
        }
        if (configurations != null && !configurations.isEmpty()) {
            for (Configuration config : configurations) {
                if (config.isProjectDefault()) {
                    defaultConfig = config;
                } else {
                    if (activeConfig == null) {
                        activeConfig = config;
                    }
                }
            }
        }

        List<Configuration> configListRootToLeaf = new ArrayList<Configuration>(2);
        if (defaultConfig != null) {
            configListRootToLeaf.add(defaultConfig);
        }
        if (activeConfig != null) {
            configListRootToLeaf.add(activeConfig);
        }

        return configListRootToLeaf;
    }

    /**
     * Operations at RuntimeScope.NONE are left alone. Otherwise the visitor narrows each nested
     * asset's scope and the operation takes the smallest scope found among its asset parameters
     * and scoped runtime operations; if the walk meets none of these, it becomes
     * RuntimeScope.MAXIMUM.
     */
    @SuppressWarnings({"unchecked", "MethodWithTooExceptionsDeclared"})
    public static void adjustRuntimeScopes(AssetContext context, RuntimeOperation operation) throws LisaException {
        RuntimeScope scope = operation.getRuntimeScope();
        if (scope == RuntimeScope.NONE) {
            return;
        }
        AdjustRuntimeScopeVisitor visitor = new AdjustRuntimeScopeVisitor(scope);
        operation.visitParameters(context, visitor);
        operation.setRuntimeScope(visitor.minimimChildScope);
    }

    /**
     * parentScope is the widest scope required from above and minimimChildScope the narrowest
     * scope seen among children at the current level; visit(Asset) saves and restores both around
     * each nested asset.
     */
    private static class AdjustRuntimeScopeVisitor extends TypeModelVisitorAdapter {
        private RuntimeScope parentScope;
        private RuntimeScope minimimChildScope;

        private AdjustRuntimeScopeVisitor(RuntimeScope parentScope) {
            this.parentScope = parentScope;
            minimimChildScope = RuntimeScope.MAXIMUM;
        }

        /**
         * A scoped runtime operation is only folded into the minimum and is not descended into;
         * unscoped or ordinary operations are walked through normally.
         */
        public <C> Operation<C> visit(AssetContext context, Operation<C> operation) throws LisaException {
            if (!(operation instanceof RuntimeOperation)) {
                return super.visit(context, operation);
            }
            RuntimeOperation<?> runtimeOp = (RuntimeOperation<?>) operation;
            RuntimeScope opScope = runtimeOp.getRuntimeScope();
            if (opScope == RuntimeScope.NONE) {
                return super.visit(context, operation);
            }
            minimimChildScope = RuntimeScope.minimum(minimimChildScope, opScope);
            return operation;
        }

        /**
         * Each asset's new scope is the minimum of the scope inherited from above, raised to the
         * asset's own, and the narrowest child scope, capped by the info's maximum runtime scope.
         * For example a leaf asset with no children under parent scope S and own scope A ends with
         * the larger of S and A, or the cap if that is smaller. The result is folded into the
         * enclosing level's minimum.
         */
        public <C> Asset<C> visit(AssetContext context, Asset<C> asset) throws LisaException {
            RuntimeScope assetScope = AssetUtils.getAssetInfo(asset).getRuntimeScope();
            RuntimeScope savedParentScope = parentScope;
            RuntimeScope savedMinimumChildScope = minimimChildScope;
            try {
                parentScope = RuntimeScope.maximum(parentScope, assetScope);
                minimimChildScope = RuntimeScope.MAXIMUM;
                asset = super.visit(context, asset);
                RuntimeScope newAssetScope = RuntimeScope.minimum(parentScope, minimimChildScope);
                if (asset.getInfo().getMaxRuntimeScope() != null) {
                    newAssetScope = RuntimeScope.minimum(newAssetScope, asset.getInfo().getMaxRuntimeScope());
                }
                if (logger.isDebugEnabled() && newAssetScope.compareTo(assetScope) < 0) {
                    logger.debug("Narrowing scope for asset " + AssetUtils.getAssetName(context, asset) + " to " + newAssetScope);
                }
                AssetUtils.getAssetInfo(asset).setRuntimeScope(newAssetScope);
                // This update to the saved minimum is what carries the asset's scope to its parent
                // when the finally block restores the fields.
                savedMinimumChildScope = RuntimeScope.minimum(savedMinimumChildScope, newAssetScope);
            }
            finally {
                // Restoring in finally keeps siblings' bookkeeping correct even when a nested
                // visit throws.
                parentScope = savedParentScope;
                minimimChildScope = savedMinimumChildScope;
            }
            return asset;
        }
    }

    /**
     * Returns "" when the objects are equal, otherwise one line per difference, each a path of
     * tags ending in "a / b". For two containers whose parameter tagged "port" holds 80 and 81,
     * and which are not SpecParameters themselves, the line is "value -> port -> value -> 80 /
     * 81".
     */
    public static String diff(Object a, Object b) {
        List<List<String>> pathList = new LinkedList<List<String>>();
        diff(null, a, b, pathList);
        if (pathList.isEmpty()) {
            return "";
        }
        StringBuilder buffer = new StringBuilder();
        for (List<String> path : pathList) {
            for (String tag : path) {
                buffer.append(tag).append(" -> ");
            }
            // Removes the trailing " -> ", which is four characters; every path has at least two
            // entries, the tag and the leaf text.
            buffer.setLength(buffer.length() - 4);
            buffer.append("\n");
        }
        // Drops the final newline.
        buffer.setLength(buffer.length() - 1);
        return buffer.toString();
    }

    /**
     * Equal or both-null values add nothing. Maps and containers of the same size are compared
     * element by element in order, with map entries tagged by their key; differing map keys are
     * reported as "aKey/bKey". When no child difference was recorded, as for leaves, unlike kinds
     * or size mismatches, the two values' strings are reported under this level's tag.
     */
    private static void diff(String tag, Object a, Object b, List<List<String>> pathList) {
        if (a == null ? b == null : a.equals(b)) {
            return;
        }
        List<List<String>> pathList2 = new LinkedList<List<String>>();

        if (a instanceof SpecMap && b instanceof SpecMap) {
            List<KeyValuePair<SpecMap.TemplateEntry, SpecParameter>> aMapList = ((SpecMap) a).getMapList();
            List<KeyValuePair<SpecMap.TemplateEntry, SpecParameter>> bMapList = ((SpecMap) b).getMapList();
            if (aMapList.size() != bMapList.size()) {
                pathList.add(newList("size"));
            } else {
                Iterator<KeyValuePair<SpecMap.TemplateEntry, SpecParameter>> aIter = aMapList.iterator();
                Iterator<KeyValuePair<SpecMap.TemplateEntry, SpecParameter>> bIter = bMapList.iterator();
                while (aIter.hasNext()) {
                    KeyValuePair<SpecMap.TemplateEntry, SpecParameter> aMapEntry = aIter.next();
                    KeyValuePair<SpecMap.TemplateEntry, SpecParameter> bMapEntry = bIter.next();
                    String aKey = aMapEntry.getKey().getKey();
                    String bKey = bMapEntry.getKey().getKey();
                    if (aKey == null ? bKey != null : !aKey.equals(bKey)) {
                        pathList2.add(newList(aKey + "/" + bKey));
                    } else {
                        SpecParameter<?, ?> aValue = aMapEntry.getValue();
                        SpecParameter<?, ?> bValue = bMapEntry.getValue();
                        diff(aKey, aValue, bValue, pathList2);
                    }
                }
            }
        } else if (a instanceof SpecParameterContainer && b instanceof SpecParameterContainer) {
            List<? extends SpecParameter<?, ?>> aParams = ((SpecParameterContainer) a).getSpecParameters();
            List<? extends SpecParameter<?, ?>> bParams = ((SpecParameterContainer) b).getSpecParameters();
            if (aParams.size() != bParams.size()) {
                pathList.add(newList("size"));
            } else {
                Iterator<? extends SpecParameter<?, ?>> aIter = aParams.iterator();
                Iterator<? extends SpecParameter<?, ?>> bIter = bParams.iterator();
                while (aIter.hasNext()) {
                    SpecParameter<?, ?> aParam = aIter.next();
                    SpecParameter<?, ?> bParam = bIter.next();
                    diff(null, aParam, bParam, pathList2);
                }
            }
        } else if (a instanceof SpecParameter && b instanceof SpecParameter) {
            Object aValue = ((SpecParameter) a).getValue();
            Object bValue = ((SpecParameter) b).getValue();
            diff(null, aValue, bValue, pathList2);
        }

        if (pathList2.isEmpty()) {
            pathList2.add(newList(String.valueOf(a) + " / " + String.valueOf(b)));
        }

        // A missing tag is taken from the parameter, or "value" for anything that is not a
        // SpecParameter.
        if (tag == null) {
            tag = a instanceof SpecParameter ? ((SpecParameter) a).getTag() : "value";
        }

        // Every child path is prefixed with this level's tag, building paths from the root down;
        // add(0) is cheap on the LinkedList from newList.
        for (List<String> path : pathList2) {
            path.add(0, tag);
            pathList.add(path);
        }
    }

    private static LinkedList<String> newList(String tag) {
        LinkedList<String> path = new LinkedList<String>();
        path.add(tag);
        return path;
    }


    public static String toTreeString(AssetContext context, TypeModel<?, ?> root) {
        return toTreeString(context, root, false);
    }

    /**
     * On a LisaException the partial tree is discarded and the exception message is returned in
     * its place.
     */
    public static String toTreeString(AssetContext context, TypeModel<?, ?> root, boolean showAll) {
        try {
            StringBuilder buffer = new StringBuilder();
            new ToTreeStringVisitor(buffer, showAll).visit(context, root);
            return buffer.toString();
        }
        catch (LisaException e) {
            return e.getMessage();
        }
    }

    /**
     * Prints one line per node, indented with one tab per depth level held in tab. References are
     * marked "REF" and not expanded. Payloads that are not parameter containers are hidden along
     * with everything below them unless showAll is set. Each line ends with the type, hashCode and
     * identity hash, so distinct instances with equal hashCode can be told apart.
     */
    private static class ToTreeStringVisitor implements TypeModelVisitor {
        private final StringBuilder tab = new StringBuilder(5);
        private final StringBuilder buffer;
        private final boolean showAll;

        private ToTreeStringVisitor(StringBuilder buffer, boolean showAll) {
            this.buffer = buffer;
            this.showAll = showAll;
        }

        public <T extends TypeModel> T visit(AssetContext context, T typeModel) throws LisaException {
            boolean skip = false;
            if (typeModel instanceof Asset) {
                Asset<?> asset = (Asset<?>) typeModel;
                buffer.append(tab);
                if (typeModel instanceof RefAsset) {
                    // skip stops the walk from following the reference into its target's
                    // parameters.
                    buffer.append("REF ");
                    skip = true;
                }
                AssetInfo info = AssetUtils.getAssetInfo(context, asset);
                buffer.append(info.getRuntimeScope());
                if (info.getMaxRuntimeScope() != null) {
                    buffer.append("<=").append(info.getMaxRuntimeScope());
                }
                buffer.append(": ").append(AssetUtils.getAssetName(context, asset))
                    .append(" #").append(System.identityHashCode(asset));
            } else if (typeModel instanceof Operation) {
                buffer.append(tab);
                if (typeModel instanceof RuntimeOperation) {
                    buffer.append(((RuntimeOperation<?>) typeModel).getRuntimeScope()).append(": ");
                }
                buffer.append(AssetUtils.getOperationClassName(context, (Operation<?>) typeModel));
            } else if (typeModel instanceof Payload) {
                if (typeModel instanceof SpecParameterContainer || showAll) {
                    buffer.append(tab);
                    buffer.append(typeModel.getClass().getSimpleName());
                } else {
                    return typeModel;
                }
            } else {
                buffer.append(tab);
                buffer.append(typeModel.toString());
            }
            buffer.append(" (").append(typeModel.getType())
                    .append(" / ").append(typeModel.hashCode())
                    .append(") #").append(System.identityHashCode(typeModel))
                    .append("\n");

            if (!skip) {
                // One tab is added before the children are visited and removed in finally, so
                // indentation recovers even if a child visit throws.
                tab.append("\t");
                try {
                    typeModel.visitParameters(context, this);
                }
                finally {
                    tab.setLength(tab.length() - 1);
                }
            }
            return typeModel;
        }
    }

}
