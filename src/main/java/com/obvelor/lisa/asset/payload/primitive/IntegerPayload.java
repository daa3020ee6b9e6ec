/*
 * Wraps a single Integer as a payload, plugging Integer-specific checking, narrowing, parsing and
 * editing into the generic number payload base. A value can come from readFromObject, which checks
 * an arbitrary object against Integer, from convert, which narrows another Number, or from
 * readFromXmlValue, which parses stored text. getEditorPlugin supplies the matching editor.
 */
package com.obvelor.lisa.asset.payload.primitive;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.editor.IntegerPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.test.LisaException;

/**
 * Payload that wraps an Integer
 */
@PayloadClass(
        tag = IntegerPayload.TAG,
        type = "java.lang.Number",
        subTypes = "java.lang.Integer",
        usages = {PayloadClassUsage.SELECT_INLINE, PayloadClassUsage.AUTODETECT},
        categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.primitive",
        typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.integer",
        classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.integer",
        descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.integer",
        searchThisAfter = "com.obvelor.lisa.asset.payload.generic.BytesPayload"
)
public class IntegerPayload extends AbstractNumberPayload<Integer> {
    @NonNls public static final String CLASSNAME = "com.obvelor.lisa.asset.payload.primitive.IntegerPayload";
    // The PayloadClass annotation uses this as its tag, so the two cannot drift apart.
    @NonNls public static final String TAG = "Integer";
    // Returned by getType; it is narrower than the annotation's java.lang.Number type.
    @NonNls public static final String TYPE = "java.lang.Integer";

    public IntegerPayload() {
    }

    public IntegerPayload(Integer v) {
        super(v);
    }

    @Override
    public String readFromObject(AssetContext context, Object o) {
        // Delegates to the base helper, passing Integer as the expected class and
        // "payload.err.integer" as the message key for a mismatch.
        return readFromObject(o, Integer.class, "payload.err.integer");
    }

    @Override
    protected Integer convert(Number number) { return number.intValue(); }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    protected void readFromXmlValue(AssetContext context, String text) throws LisaException {
        try {
            // valueOf accepts only an optional sign followed by decimal digits, so "4.2", " 42"
            // and "2147483648" all throw.
            setValue(Integer.valueOf(text));
        } catch (NumberFormatException e) {
            // Passes both the bad text and the parser's message to the localized message, and
            // keeps the original exception as the cause.
            throw new LisaException(ModuleAsset.resources.get(
                    "asset.payload.primitive.invalidnumberformat", new String[] {text, e.getMessage()}), e);
        }
    }

    @Override
    public PayloadEditorPlugin getEditorPlugin(AssetContext assetContext) {
        // Builds a new plugin on each call, bound to this payload and the given context.
        return new IntegerPlugin(assetContext, this);
    }
}
