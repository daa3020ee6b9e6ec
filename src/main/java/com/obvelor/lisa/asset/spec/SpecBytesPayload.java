/*
 * Holds a byte array parameter as a payload and converts it to and from text by a mutable display
 * type: hex digits in HEXFIELD mode, base64 otherwise. Strings from XML, JSON, editors and
 * reference payloads are decoded by the current mode in setValueInstance or getValueInstance.
 * getDisplayValue, writeToXml, payloadToString and writeToJsonObjectOption encode the stored bytes
 * the same way. A blank default, meaning a default field value whose bytes are null or empty, lets
 * empty and absent values stand in for each other in reading, validation, equality and hashing.
 * The editor switches between a plain bytes editor and a reference editor, and in HEXFIELD mode
 * the plain editor is a hex combo field prefixed with 0x.
 */
package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.RefPayload;
import com.obvelor.lisa.asset.payload.editor.AbstractLisaPrefPrefillComboPlugin;
import com.obvelor.lisa.asset.payload.editor.AbstractVariableCompactEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPluginState;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.payload.generic.BytesPayload;
import com.obvelor.lisa.asset.ui.SimpleViewerPlugin;
import com.obvelor.lisa.asset.util.AbstractSpecImpl;
import com.obvelor.lisa.asset.util.FieldValueSpecImpl;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.Base64;
import com.obvelor.util.BinaryUtil;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.swing.panels.BaselinePanel;

import java.awt.BorderLayout;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * There are two basic operating modes: DEFAULT and HEXFIELD. DEFAULT represents the byte[] as base64. HEXFIELD mode allows a byte[] to be represented as an uninterrupted sequence of hex
 * chars. For example the byte[]{(byte)0x00, (byte)0x01, (byte)0xFF} is represented by the String "0001FF". <br>
 * <br>
 * Warning: the displayType is mutable, which lets you change the way the payload is represented on the fly.
 */
public class SpecBytesPayload extends SpecPayload<byte[]> implements SpecDisplayParameter {

    /**
     * NORMAL_SPEC and REF_SPEC are the two editor modes offered by getEditorPlugin. The anonymous
     * plugin tells them apart by identity, so each must stay a single shared instance.
     */
    private static final Spec NORMAL_SPEC = new AbstractSpecImpl(ModuleAsset.resources.get("autogen.asset.spec.SpecSimplePayload.str.0", new String[] {}),
            ModuleAsset.resources.get("autogen.asset.spec.SpecSimplePayload.str.1", new String[] {}), CATEGORY_BASIC);

    private static final Spec REF_SPEC = new AbstractSpecImpl(ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.4", new String[] {}),
            ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.5", new String[] {}), CATEGORY_BASIC);

    /**
     * The editor modes handed to the editor plugin, in this order.
     */
    private static final List<Spec> SPEC_LIST = Arrays.asList(NORMAL_SPEC, REF_SPEC);

    public enum DisplayType {
        HEXFIELD, DEFAULT
    };

    public static final FieldValueSpecImpl<byte[]> FIELD_SPEC_DEFAULT = new FieldValueSpecImpl<>(ModuleAsset.resources.get("autogen.asset.util.PayloadSpecImpl.StringSpec.str.0",
            new String[] {}), ModuleAsset.resources.get("autogen.asset.util.PayloadSpecImpl.StringSpec.str.1", new String[] {}), null);

    /**
     * Current text encoding. Changing it later alters how strings are parsed and printed but
     * leaves the stored bytes untouched.
     */
    private DisplayType displayType;

    public SpecBytesPayload() {
        // Base64 mode, with tag, name and payload settings left at the superclass defaults.
        displayType = DisplayType.DEFAULT;
    }

    public SpecBytesPayload(@NonNls String tag, String name, String description, String category, boolean requiresValue,
            Class<? extends Payload<? extends byte[]>> defaultPayloadClass, FieldValueSpec<? extends byte[]> defaultFieldValue, DisplayType displayType) {
        // "[B" is the JVM binary name of byte[], used here as the payload type.
        super(tag, "[B", name, description, category, requiresValue, defaultPayloadClass, defaultFieldValue);
        setDisplayType(displayType);
    }

    public SpecBytesPayload(@NonNls String tag, String name, String description, String category) {
        // Optional value with BytesPayload as the default payload class, shown as hex.
        super(tag, "[B", name, description, category, false, BytesPayload.class, null);
        setDisplayType(DisplayType.HEXFIELD);
    }

    public SpecBytesPayload(@NonNls String tag, String name, String description, String category, DisplayType displayType) {
        super(tag, "[B", name, description, category, false, BytesPayload.class, null);
        setDisplayType(displayType);
    }

    public SpecBytesPayload(@NonNls String tag, String name, String description, String category, FieldValueSpec<? extends byte[]> defaultFieldValue) {
        // Unlike the other short constructors, this one marks the value as required and takes a
        // default field value, again in hex mode.
        super(tag, "[B", name, description, category, true, BytesPayload.class, defaultFieldValue);
        setDisplayType(DisplayType.HEXFIELD);
    }

    /**
     * Copy constructor.
     */
    public SpecBytesPayload(SpecBytesPayload template) {
        // The implicit superclass no-arg constructor runs first, then all metadata, the display
        // type included, is copied from the template.
        template.copyMetaDataTo(this);
    }

    /**
     * Copies the metadata, including the display type, to the given spec.
     */
    public void copyMetaDataTo(SpecBytesPayload clone) {
        super.copyMetaDataTo(clone);
        // Set after the superclass copy so the clone keeps the template's encoding.
        clone.displayType = displayType;
    }

    public DisplayType getDisplayType() {
        return displayType;
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    /**
     * Returns a String representation of the byte[] using the current display type.
     * 
     * @param origin
     * @throws LisaException
     */
    @Override
    public String getDisplayValue(AssetContext origin) throws LisaException {
        // Goes through getValueInstance, so reference payloads and blank defaults are already
        // applied. For example, bytes {0x41,0x42,0x43} give "414243" in HEXFIELD mode and "QUJD"
        // in DEFAULT mode.
        byte[] v = getValueInstance(origin);
        if (v == null) {
            return null;
        }
        switch (displayType) {
            case HEXFIELD:
                return BinaryUtil.toHex(v);
            case DEFAULT:
            default:
                return Base64.encodeBytes(v);
        }
    }

    /**
     * Returns the byte[] value, decoding String references according to the display type.
     *
     * @see com.obvelor.lisa.asset.spec.SpecPayload#getValueInstance(com.obvelor.lisa.asset.AssetContext)
     */
    @Override
    public byte[] getValueInstance(AssetContext origin) throws LisaException {
        byte[] bytes;
        // A reference payload may yield raw bytes or a string, so its result is checked by type
        // before use.
        Payload<?> payload = getOrPopulateValue(origin, false);
        if (payload instanceof RefPayload) {
            Object refObject = payload.createInstance(origin, null);
            if (refObject instanceof byte[]) {
                bytes = (byte[]) refObject;
            } else if (refObject instanceof String) {
                // A string from a reference is decoded by the current display type, the same rule
                // setValueInstance applies to strings.
                switch (displayType) {
                    case HEXFIELD: {
                        bytes = BinaryUtil.fromHex((String) refObject);
                        break;
                    }
                    case DEFAULT:
                    default: {
                        bytes = Base64.decode((String) refObject);
                        break;
                    }
                }
            } else {
                // Any other referenced type yields null, which then falls into the empty-value
                // handling below.
                bytes = null;
            }
        } else {
            // Non-reference payloads are cast straight to byte[], and a null payload gives null.
            bytes = payload == null ? null : (byte[]) payload.createInstance(origin, null);
        }
        // An empty value becomes an empty array for a blank default, or an error when a value is required
        if (bytes == null || bytes.length == 0) {
            if (isBlankDefault()) {
                return new byte[0];
            }
            if (isRequiresValue()) {
                throw new LisaException("Value for " + getName() + " was null", null);
            }
        }
        // Null or empty bytes reach here only when the spec has neither a blank default nor a
        // required value.
        return bytes;
    }

    /** {@inheritDoc} */
    @Override
    public void setValueInstance(AssetContext origin, Object value, Convertible.ConvertibleCallback controller) throws LisaException {
        // With a blank default, setting null stores an empty array instead, so the value stays
        // present.
        if (value == null && isBlankDefault()) {
            value = new byte[0];
        }
        if (value == null || value instanceof byte[]) {
            // Raw bytes and null are wrapped in a new BytesPayload here without going through the
            // superclass conversion.
            setValue(new BytesPayload((byte[]) value));
        } else if (value instanceof String) {
            String s = (String) value;
            switch (displayType) {
                case HEXFIELD:
                    // An odd-length hex string loses its last character, so "ABC" becomes "AB" and
                    // decodes to a single byte.
                    if ((s.length() & 0x01) == 1) {
                        s = s.substring(0, s.length() - 1);
                    }
                    // The string is checked before decoding, so bad input raises a LisaException
                    // that names the offending text.
                    if (isHex(s)) {
                        super.setValueInstance(origin, BinaryUtil.fromHex(s), controller);
                    } else {
                        throw new LisaException("Value was not hex: " + s, null);
                    }
                    break;
                case DEFAULT:
                default:
                    // Only the character set and length are screened here, and the superclass
                    // receives the decoded bytes.
                    if (isBase46(s)) {
                        super.setValueInstance(origin, Base64.decode(s), controller);
                    } else {
                        throw new LisaException("Value was not base64: " + s, null);
                    }
                    break;
            }
        } else {
            // Other types are left to the superclass conversion.
            super.setValueInstance(origin, value, controller);
        }
    }

    /**
     * Return a Plugin specific to this Payload Content.
     *
     * @param origin
     *            used for the plugin
     * @return PayloadEditorPlugin
     */
    @Override
    public PayloadEditorPlugin getEditorPlugin(final AssetContext origin) {
        Payload<? extends byte[]> payload = getValue();
        // The editor starts in reference mode when the current value is a reference payload,
        // otherwise in normal mode.
        final Spec spec = payload instanceof RefPayload ? REF_SPEC : NORMAL_SPEC;
        return new AbstractVariableCompactEditorPlugin<byte[]>(origin, SPEC_LIST, SpecBytesPayload.this, payload, spec) {

            @Override
            protected Payload<? extends byte[]> createPayload(AssetContext origin, Spec editorSpec) throws LisaException {
                // Switching to reference mode creates a fresh reference of type java.lang.Object,
                // while normal mode starts from the spec's default payload.
                if (editorSpec == REF_SPEC) {
                    return new RefPayload<>("java.lang.Object");
                } else {
                    return getDefaultPayloadValue(origin);
                }
            }

            @Override
            protected PayloadEditorPlugin createEditorPlugin(AssetContext origin, Payload<? extends byte[]> payload, Spec editorSpec) {
                // Normal mode may get the hex editor, and reference mode uses the payload's own
                // editor.
                if (editorSpec == NORMAL_SPEC) {
                    return getNormalEditorPlugin(origin, payload);
                } else {
                    return payload.getEditorPlugin(origin);
                }
            }

            @Override
            protected Payload<? extends byte[]> updatePayload(AssetContext origin, Payload<? extends byte[]> payload, PayloadEditorPlugin editor, Spec editorSpec) {
                // The editor writes its state into the payload it was given, so the same instance
                // is returned.
                editor.updatePayload();
                return payload;
            }

            @Override
            protected void savePayload(AssetContext origin, SpecPayload<byte[]> specParameter, Payload<? extends byte[]> payload) {
                // Saving replaces the spec's payload with the edited one.
                specParameter.setValue(payload);
            }
        };
    }

    private PayloadEditorPlugin getNormalEditorPlugin(AssetContext origin, Payload<? extends byte[]> payload) {
        final BytesPayload bytesPayload;
        // Only a BytesPayload in HEXFIELD mode gets the hex editor. Anything else uses the
        // payload's own editor, or none for a null payload.
        if (payload instanceof BytesPayload) {
            bytesPayload = (BytesPayload) payload;
            switch (displayType) {
                case HEXFIELD:
                    // The prefill and combo box id is specParameter.{tag}.{name}
                    String prefillKey = "specParameter." + getTag() + "." + getName(); //$NON-NLS-1$ //$NON-NLS-2$
                    return new HexBinaryEditorPlugin(origin, prefillKey, bytesPayload);
                case DEFAULT:
                default:
                    break;
            }
        }
        return payload == null ? null : payload.getEditorPlugin(origin);
    }

    /**
     * Returns true if this is a string of bytes represented in hex.
     */
    public static boolean isHex(String s) {
        // An odd length fails at once, and an empty string passes because no character is checked.
        // For example, "0a" and "FF" pass, while "0g" and "abc" fail.
        if ((s.length() & 0x01) == 1)
            return false;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if ((c < '0' || c > '9') && (c < 'a' || c > 'f') && (c < 'A' || c > 'F'))
                return false;
        }
        return true;
    }

    /**
     * Returns true if this string of characters looks like base 64.
     */
    public static boolean isBase46(String s) {
        int length = 0;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            // Whitespace is skipped and not counted, so line-wrapped base64 is accepted.
            if (!Character.isWhitespace(c)) {
                length++;
                if ((c < '0' || c > '9') && (c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && c != '+' && c != '/' && c != '=') {
                    return false;
                }
            }
        }
        // Accepts the counts base64 can have, padded or not, e.g. 8 and 6 characters pass and 5
        // fail; padding placement is not checked.
        return (length % 4) != 1;
    }

    /**
     * Return a PayloadViewerPlugin for use outside this SpecPayload.
     */
    @Override
    public PayloadViewerPlugin getViewerPlugin(AssetContext origin) {
        Payload<? extends byte[]> payload = getOrPopulateValue(origin, true);
        if (payload instanceof BytesPayload) {
            BytesPayload bytesPayload = (BytesPayload) payload;
            // In HEXFIELD mode the viewer shows hex built from the stored bytes, or null text when
            // there are none. Other cases use the payload's own viewer.
            switch (displayType) {
                case HEXFIELD:
                    String text;
                    byte[] bt = bytesPayload.getBytes();
                    if (bt == null) {
                        text = null;
                    } else {
                        text = BinaryUtil.toHex(bt);
                    }
                    return new SimpleViewerPlugin(text);
                case DEFAULT:
                default:
                    break;
            }
        }
        return payload == null ? null : payload.getViewerPlugin(origin);
    }

    /** {@inheritDoc} */
    @Override
    public void readFromXml(final AssetContext origin, Element spec) throws LisaException {
        super.readFromXml(origin, spec);
        // Without a value the early return applies in DEFAULT mode only. In HEXFIELD mode the
        // element text is always read, which is the form writeToXml streams for an exact
        // BytesPayload.
        if (getValue() == null && displayType != DisplayType.HEXFIELD) {
            return;
        }

        String tag = getTag();
        // With no tag the element's own text is used, matching writeToXml, which then writes the
        // encoded string without a wrapping tag.
        String s = tag != null ? XMLUtils.findChildGetItsText(spec, tag) : XMLUtils.getChildText(spec);
        if (!StrUtil.isEmpty(s)) {
            // The text goes through the string branch of setValueInstance, so it is decoded by the
            // current display type.
            setValueInstance(origin, s);
        } else if (isBlankDefault()) {
            // Empty text with a blank default is stored as an empty value rather than left unset.
            setValueInstance(origin, ""); //$NON-NLS-1$
        }
    }

    public boolean isBlankDefault() {
        // True only when a default field value exists and its bytes are null or empty. Without a
        // default field value the result is false.
        if (getDefaultFieldValue() != null) {
            byte[] defaultValue = getDefaultFieldValue().getValue();
            return defaultValue == null || defaultValue.length == 0;
        }
        return false;
    }

    @Override
    public void writeToXml(AssetContext origin, PrintWriter ps) {
        final Payload<? extends byte[]> payload = getValue();
        if (payload == null)
            return;

        // if it is an exact match then we can use the hex string
        if (payload.getClass() == BytesPayload.class && displayType == DisplayType.HEXFIELD) {
            byte[] bt = ((BytesPayload) payload).getBytes();
            if (bt != null) {
                String s = BinaryUtil.toHex(bt);
                String tag = getTag();
                if (tag != null)
                    XMLUtils.streamTagAndChild(ps, tag, s);
                else
                    ps.write(XMLUtils.encodeString(s));
                return;
            }
        }
        // otherwise use the superclass serialization.
        super.writeToXml(origin, ps);
    }

    /**
     * Returns the payload as a hex String in HEXFIELD mode, otherwise as the superclass does.
     * 
     * @param payload
     *            the payload to translate
     */
    @Override
    protected String payloadToString(Payload<? extends byte[]> payload) {
        // Hex only for a BytesPayload with bytes in HEXFIELD mode; base64 mode and other payloads
        // use the superclass text.
        if (displayType == DisplayType.HEXFIELD && payload instanceof BytesPayload) {
            byte[] b = ((BytesPayload) payload).getBytes();
            if (b != null) {
                return BinaryUtil.toHex(b);
            }
        }
        return super.payloadToString(payload);
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        SpecBytesPayload that = (SpecBytesPayload) obj;

        // Only the normalized payloads are compared, so the display type and the superclass
        // metadata do not affect equality.
        Payload<? extends byte[]> thisPayload = normalizePayload(this);
        Payload<? extends byte[]> thatPayload = normalizePayload(that);
        if (thisPayload != null ? !thisPayload.equals(thatPayload) : thatPayload != null)
            return false;

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Uses the same normalization as equals, so specs that are equal hash alike.
        final Payload<? extends byte[]> payload = normalizePayload(this);
        int result = payload != null ? payload.hashCode() : 0;
        return result;
    }

    private static Payload<? extends byte[]> normalizePayload(SpecBytesPayload that) {
        Payload<? extends byte[]> payload = that.getValue();
        // With a blank default, an empty or null BytesPayload counts as no payload, so a spec
        // holding new byte[0] equals one holding nothing.
        if (that.isBlankDefault() && payload instanceof BytesPayload) {
            byte[] value = ((BytesPayload) payload).getBytes();
            if (value == null || value.length == 0) {
                payload = null;
            }
        }
        return payload;
    }

    /**
     * Adds hex/base64 pattern restriction to the string JSON type.
     * 
     * @param jsonSchemaOptions
     * @throws JSONException
     */
    @Override
    protected void fillJsonSchemaOptions(JSONArray jsonSchemaOptions) throws JSONException {
        JSONObject typeStr = new JSONObject();

        typeStr.put("type", "string");
        switch (displayType) {
            case HEXFIELD: {
                // For example, "0aFF" matches and "0aF" does not, since digits come in pairs.
                typeStr.put("pattern", "([0-9a-fA-F]{2})*");
                typeStr.put("$hint", "hex");
                break;
            }
            default:
            case DEFAULT: {
                // Groups of three base64 characters.
                typeStr.put("pattern", "([A-Za-z0-9+/=]{3})*");
                typeStr.put("$hint", "base64");
                break;
            }
        }

        jsonSchemaOptions.put(typeStr);
    }

    /**
     * Sets the string representation value.
     * 
     * @param jsonOptionObj
     * @throws JSONException
     * @throws LisaException
     */
    @Override
    protected void readFromJsonObjectOption(Object jsonOptionObj) throws LisaException, JSONException {
        if (jsonOptionObj instanceof String) {
            // A string option is parsed by the current display type, and the superclass still
            // handles the option afterwards.
            setValueInstance(jsonOptionObj);
        }
        super.readFromJsonObjectOption(jsonOptionObj);
    }

    /**
     * Returns value as string.
     * 
     * @return
     * @throws JSONException
     * @throws LisaException
     */
    @Override
    public Object writeToJsonObjectOption() throws JSONException, LisaException {
        Payload<? extends byte[]> payload = getValue();
        // Bytes are written as a string in the current encoding, and null bytes give null. Other
        // payloads, such as a reference, fall back to the superclass's JSON object.
        if (payload instanceof BytesPayload) {
            byte[] value = ((BytesPayload) payload).getBytes();
            if (value == null) {
                return null;
            }
            switch (displayType) {
                case HEXFIELD:
                    return BinaryUtil.toHex(value);
                case DEFAULT:
                default:
                    return Base64.encodeBytes(value);
            }
        }
        return super.writeToJsonObject();
    }

    /**
     * Hex text field with prefill and combo support, bound to one BytesPayload, so edits write
     * straight into that payload.
     */
    private static class HexBinaryEditorPlugin extends AbstractLisaPrefPrefillComboPlugin {
        @NonNls
        public static final String HEX_PREFIX_LABEL = "0x";

        private final BytesPayload bytesPayload;
        private JPanel panel;

        public HexBinaryEditorPlugin(AssetContext origin, String prefillKey, BytesPayload bytesPayload) {
            super(origin, prefillKey);
            this.bytesPayload = bytesPayload;
        }

        @Override
        public JComponent getComponent() {
            // The panel is built on the first call and reused on later calls.
            if (panel != null) {
                return panel;
            }
            panel = new BaselinePanel(new BorderLayout(0, 0));
            // The 0x label sits to the left of the superclass's combo component.
            panel.add(new JLabel(HEX_PREFIX_LABEL), BorderLayout.WEST);
            panel.add(super.getComponent(), BorderLayout.CENTER);
            return panel;
        }

        @Override
        protected String getPayloadValue() {
            final String value;
            byte[] bytes = bytesPayload.getBytes();
            value = bytes == null ? null : BinaryUtil.toHex(bytes);
            return value;
        }

        @Override
        protected void setPayloadValue(String text) {
            // Null clears the bytes. Blank or non-hex text leaves the previous bytes unchanged,
            // and isEditorValid reports the problem.
            if (text == null) {
                bytesPayload.setBytes(null);
            } else {
                String trim = text.trim();
                if (!StrUtil.isEmpty(trim) && isHex(trim)) {
                    bytesPayload.setBytes(BinaryUtil.fromHex(trim));
                }
            }
        }

        @Override
        public String isEditorValid() {
            String text = getText();
            // Non-hex text, including an odd length, returns the resource message. An empty field
            // passes this check and is left to the superclass.
            if (!isHex(text)) {
                return ModuleAsset.resources.get("autogen.asset.spec.SpecBytesPayload.str.0", new String[0]);
            }
            return super.isEditorValid();
        }
    }

    @Override
    protected SpecParameterValidator getRequiresValueValidator() {
        // Replaces the generic required-value check so that empty arrays follow the blank-default
        // rule.
        return REQUIRES_VALUE_VALIDATOR;
    }

    private static final SpecParameterValidator REQUIRES_VALUE_VALIDATOR = new SpecParameterValidator() {
        @Override
        public String isValueValid(SpecParameter<?, ?> specParameter, PayloadEditorPluginState editor, Object payloadValue) {
            // Valid only for a byte[] that is non-empty or belongs to a spec with a blank default,
            // so new byte[0] fails unless the default is blank. A null result means the value is
            // valid.
            boolean valid = (payloadValue instanceof byte[]) && (((SpecBytesPayload) specParameter).isBlankDefault() || (((byte[]) payloadValue).length > 0));
            return valid ? null : ModuleAsset.resources.get("autogen.asset.util.SpecPayload.str.1", new String[] {});
        }
    };
}
