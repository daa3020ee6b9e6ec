package com.obvelor.lisa.asset.payload.generic;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.AbstractVariableNoncompactEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.JSONPlugin;
import com.obvelor.lisa.asset.payload.editor.MediumStringPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.asset.util.AbstractSpecImpl;
import com.obvelor.lisa.editor.JSONEditor;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.StrUtil;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONPayload should be used for expressing JSON (JavaScript Object Notation)
 * data of any structure/size.
 *
 */
@PayloadClass(
        tag = JSONPayload.TAG,
        type = "java.lang.String",
        searchThisBefore = "com.obvelor.lisa.asset.payload.generic.StringPayload",
        searchThisAfter = "com.obvelor.lisa.xml.payload.XmlPayload",
        usages = {PayloadClassUsage.AUTODETECT, PayloadClassUsage.SELECT_TOP},
        categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.json",
        typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.json",
        classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.json",
        descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.json"
)
public class JSONPayload extends StringPayload {

    /**
     * TAG of the serialized payload
     */
    @NonNls public static final String TAG = "JSONString";
    // 10485760 bytes is 10 MiB; longer strings get the plain string editor.
    private static final long MAX_TEXT_LENGTH = getMaxSizePropertyValue("lisa.editor.json.max.length", 10485760L);
    private static final Spec EDITOR_SPEC_TEXT = new AbstractSpecImpl(ModuleAsset.resources.get("autogen.asset.payload.generic.JSONPayload.str.0"), ModuleAsset.resources.get("autogen.asset.payload.generic.JSONPayload.str.1"), Spec.CATEGORY_BASIC);
    private static final Spec EDITOR_SPEC_TREE = new AbstractSpecImpl(ModuleAsset.resources.get("autogen.asset.payload.generic.JSONPayload.str.2"), ModuleAsset.resources.get("autogen.asset.payload.generic.JSONPayload.str.3"), Spec.CATEGORY_BASIC);
    private static final List<Spec> EDITOR_SPEC_LIST = Arrays.asList(EDITOR_SPEC_TREE, EDITOR_SPEC_TEXT);

    /**
     * Default constructor.
     */
    public JSONPayload() {
        // noop
    }

    /**
     * Constructor that populates itself with the provided string.
     *
     * @param string JSON string to populate the payload with
     */
    public JSONPayload(String string) {
        super(string);
    }

    @Override
    public Payload<String> deepClone() {
        return copyTo(new JSONPayload());
    }

    @Override
    public String readFromObject(AssetContext context, Object object) {

        // Another JSONPayload is unwrapped to its text first.
        if (object instanceof JSONPayload) {
            object = ((JSONPayload) object).getString();
        }

        if (object != null && !(object instanceof String)) {
            return ModuleAsset.resources.get("payload.err.json");
        }

        String text = (String) object;

        // Null is accepted and clears the string; non-null text has to parse as a JSON object, so
        // a top-level array is rejected.
        if (text != null && !looksLikeJSON(text)) {
            return ModuleAsset.resources.get("payload.err.json");
        }

        setString((String) object);
        return null;
    }

    @Override
    public PayloadEditorPlugin getEditorPlugin(AssetContext assetContext) {
        return (PayloadEditorPlugin) getEditorPlugin(assetContext, false);
    }

    @Override
    public PayloadViewerPlugin getViewerPlugin(AssetContext assetContext) {
        return getEditorPlugin(assetContext, true);
    }

    /**
     * Returns {@code PayloadEditorPlugin} or {@code PayloadViewerPlugin} instance depending on readOnly parameter.
     *
     * @param context  execution context for the payload
     * @param readOnly whether return viewer (if true) or editor (if false)
     * @return {@code PayloadEditorPlugin} or {@code PayloadViewerPlugin} instance
     */
    public PayloadViewerPlugin getEditorPlugin(AssetContext context, boolean readOnly) {

        // let strings exceeding max length be edited as text
        if (getString() != null && getString().length() > MAX_TEXT_LENGTH) {
            // Too large for the JSON editor; falls back to the StringPayload plugins.
            return readOnly ? super.getViewerPlugin(context) : super.getEditorPlugin(context);
        }

        return new AbstractVariableNoncompactEditorPlugin<JSONPayload>(
                context, "JSON_EDITOR", EDITOR_SPEC_LIST, EDITOR_SPEC_TEXT, this, readOnly
        ) {
            protected PayloadEditorPlugin createEditorPlugin(AssetContext context, JSONPayload payload, Spec editorSpec)
                    throws LisaException {

                // let this be edited as tree structure
                if (editorSpec == EDITOR_SPEC_TREE) {
                    // check if it looks like a json tree or is empty
                    if (!StrUtil.isEmpty(payload.getString()) && !JSONEditor.looksLikeJSON(payload.getString())) {
                        // Empty text may open in the tree view; non-empty text that fails the
                        // check cannot.
                        throw new LisaException(ModuleAsset.resources.get("payload.err.json"), null);
                    }
                    return new JSONPlugin(assetContext, payload);
                }

                // let this be edited as plain text
                return new MediumStringPlugin(context, payload);
            }
        };
    }

    // true if the text parses as a JSON object
    private static boolean looksLikeJSON(String text) {
        try {
            new JSONObject(text);
        } catch (JSONException e) {
            return false;
        }
        return true;
    }
}
