package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.AssetUtils;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.ui.SimpleViewerPlugin;
import com.obvelor.lisa.test.LisaException;

import java.io.PrintWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Encrypts the String it contains, but provides access to the decrypted string through getValueInstance().
 * 
 * <P>
 * In XML the encrypted value is streamed under the spec's tag, or under the tag "enc" when no tag is set.
 */
public class SpecEncryptedPayload extends SpecSimplePayload<String> {

    /**
     * Fallback element name when the spec has no tag.
     */
    @NonNls
    private static final String TAG_ENC = "enc";

    /**
     * No-arg constructor; all metadata is left unset.
     */
    public SpecEncryptedPayload() {
    }

    /**
     * Constructor
     * 
     * @param tag
     * @param type
     * @param name
     * @param description
     * @param category
     * @param defaultPayloadClass
     */
    public SpecEncryptedPayload(@NonNls String tag, @NonNls String type, String name, String description, String category, Class<? extends Payload<? extends String>> defaultPayloadClass) {
        super(tag, type, name, description, category, false, defaultPayloadClass, null);
    }

    /**
     * Copy constructor.
     */
    public SpecEncryptedPayload(SpecEncryptedPayload template) {
        super(template);
    }

    /**
     * Reads the decrypted text of the child element, using the tag "enc" when no tag is given.
     */
    @Override
    protected String findChildGetItsText(Element spec, String tag) {
        // The text is decrypted while reading, so the stored value holds plain text.
        return AssetUtils.findChildGetItsEncryptedText(spec, tag != null ? tag : TAG_ENC);
    }

    /**
     * Stream an encrypted version of the String, using the tag "enc" when no tag is given.
     */
    @Override
    protected void streamTagAndChild(PrintWriter ps, String stringValue, String tag) {
        // The value is encrypted only when streamed, so XML never holds the plain text.
        AssetUtils.streamTagAndEncryptedChild(ps, tag != null ? tag : TAG_ENC, stringValue);
    }

    /**
     * Return a String like "********".
     */
    @Override
    public PayloadViewerPlugin getViewerPlugin(AssetContext origin) {
        // The value is never shown, whatever it holds.
        return new SimpleViewerPlugin("********"); // always return asterisks
    }

    /** {@inheritDoc} */
    @Override
    protected boolean isJsonAnyOf() {
        return true;
    }

    /**
     * Adds to the json type options the string schema.
     * 
     * @param jsonSchemaOptions
     * @throws JSONException
     */
    @Override
    protected void fillJsonSchemaOptions(JSONArray jsonSchemaOptions) throws JSONException {
        // The password hint tells schema consumers to mask input.
        JSONObject textField = new JSONObject();
        textField.put("type", "string");
        textField.put("$hint", "password");
        jsonSchemaOptions.put(textField);
    }

    /**
     * Sets the value if it is the right type, throws an exception otherwise.
     * 
     * @param jsonOptionObj
     * @throws JSONException
     * @throws LisaException
     */
    @Override
    protected void readFromJsonObjectOption(Object jsonOptionObj) throws LisaException, JSONException {
        // Only strings are accepted; any other JSON value is an error, not ignored.
        if (!(jsonOptionObj instanceof String)) {
            throw new LisaException("Expected string value, was: \"" + jsonOptionObj + "\"", null);
        }
        setValueInstance(jsonOptionObj);
    }

    /**
     * Returns the string as is.
     * 
     * @return
     * @throws JSONException
     * @throws LisaException
     */
    @Override
    protected Object writeToJsonObjectOption() throws JSONException, LisaException {
        // The plain value is returned, so JSON output is not encrypted.
        return getValueInstance();
    }
}
