/*
 * Wraps a single Long as a payload, supplying Long-specific checking, narrowing, parsing and
 * editing to the generic number payload base. A value can come from readFromObject, which checks
 * an arbitrary object against Long, from convert, which narrows another Number, or from
 * readFromXmlValue, which parses stored text. getEditorPlugin returns the matching editor.
 */
package com.obvelor.lisa.asset.payload.primitive;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.editor.LongPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.test.LisaException;

/**
 * Payload that wraps a Long
 */
@PayloadClass(
        tag = LongPayload.TAG,
        type = "java.lang.Number",
        subTypes = "java.lang.Long",
        usages = {PayloadClassUsage.SELECT_INLINE, PayloadClassUsage.AUTODETECT},
        categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.primitive",
        typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.long",
        classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.long",
        descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.long",
        searchThisAfter = "com.obvelor.lisa.asset.payload.primitive.IntegerPayload"
)
public class LongPayload extends AbstractNumberPayload<Long> {
    @NonNls public static final String CLASSNAME = "com.obvelor.lisa.asset.payload.primitive.LongPayload";
    // The PayloadClass annotation uses this as its tag, so the two stay in step.
    @NonNls public static final String TAG = "Long";
    // Returned by getType; the annotation declares the broader java.lang.Number instead.
    @NonNls public static final String TYPE = "java.lang.Long";

    public LongPayload() {
    }

    public LongPayload(Long v) {
        super(v);
    }

    @Override
    public String readFromObject(AssetContext context, Object o) {
        // Delegates to the base helper with Long as the expected class and "payload.err.long" as
        // the message key for a mismatch.
        return readFromObject(o, Long.class, "payload.err.long");
    }

    // longValue drops fractions and saturates: a Double 3.9 becomes 3, and a Double 1e19 becomes
    // Long.MAX_VALUE.
    @Override
    protected Long convert(Number number) { return number.longValue(); }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    protected void readFromXmlValue(AssetContext context, String text) throws LisaException {
        try {
            // Only an optional sign and decimal digits parse, so "12L", "1.5" and
            // "9223372036854775808" each throw.
            setValue(Long.valueOf(text));
        } catch (NumberFormatException e) {
            // The localized message receives the rejected text and the parser's message, and the
            // cause is preserved.
            throw new LisaException(ModuleAsset.resources.get(
                    "asset.payload.primitive.invalidnumberformat", new String[] {text, e.getMessage()}), e);
        }
    }

    @Override
    public PayloadEditorPlugin getEditorPlugin(AssetContext assetContext) {
        // A fresh plugin is created on every call and tied to this payload.
        return new LongPlugin(assetContext, this);
    }
}
