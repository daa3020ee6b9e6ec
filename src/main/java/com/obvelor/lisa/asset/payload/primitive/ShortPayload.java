/*
 * Wraps a single Short as a payload, giving the generic number payload base its Short-specific
 * checking, narrowing, parsing and editor. readFromObject checks an arbitrary object against
 * Short, convert narrows another Number, and readFromXmlValue parses stored text. getEditorPlugin
 * returns the matching editor.
 */
package com.obvelor.lisa.asset.payload.primitive;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.ShortPlugin;
import com.obvelor.lisa.test.LisaException;

/**
 * Payload that wraps a Short
 */
@PayloadClass(
        tag = ShortPayload.TAG,
        type = "java.lang.Number",
        subTypes = "java.lang.Short",
        usages = {PayloadClassUsage.SELECT_INLINE, PayloadClassUsage.AUTODETECT},
        categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.primitive",
        typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.short",
        classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.short",
        descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.short",
        searchThisAfter = "com.obvelor.lisa.asset.payload.primitive.BytePayload"
)
public class ShortPayload extends AbstractNumberPayload<Short> {
    @NonNls public static final String CLASSNAME = "com.obvelor.lisa.asset.payload.primitive.ShortPayload";
    // The PayloadClass annotation uses this as its tag.
    @NonNls public static final String TAG = "Short";
    // Returned by getType; it is narrower than the annotation's java.lang.Number type.
    @NonNls public static final String TYPE = "java.lang.Short";

    public ShortPayload() {
    }

    public ShortPayload(Short v) {
        super(v);
    }

    @Override
    public String readFromObject(AssetContext context, Object o) {
        // Delegates to the base helper with Short as the expected class and "payload.err.short" as
        // the message key for a mismatch.
        return readFromObject(o, Short.class, "payload.err.short");
    }

    // shortValue keeps only the low 16 bits, so an Integer 70000 wraps to 4464 (70000 - 65536)
    // rather than failing.
    @Override
    protected Short convert(Number number) { return number.shortValue(); }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    protected void readFromXmlValue(AssetContext context, String text) throws LisaException {
        try {
            // Unlike convert, parsing refuses anything outside -32768..32767: "40000" throws
            // instead of wrapping, and so does "1.0".
            setValue(Short.valueOf(text));
        } catch (NumberFormatException e) {
            // The localized message gets the rejected text and the parser's message, and the cause
            // is kept.
            throw new LisaException(ModuleAsset.resources.get(
                    "asset.payload.primitive.invalidnumberformat", new String[] {text, e.getMessage()}), e);
        }
    }

    @Override
    public PayloadEditorPlugin getEditorPlugin(AssetContext assetContext) {
        // Each call returns a new plugin bound to this payload and the given context.
        return new ShortPlugin(assetContext, this);
    }
}
