/*
 * Carries a single Character, which may be null. It is read from Character objects, from another
 * CharPayload or from the first character of text. It is edited with a CharPlugin and shown as
 * plain text.
 */
package com.obvelor.lisa.asset.payload.primitive;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.CharPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.asset.ui.SimpleViewerPlugin;
import com.obvelor.lisa.test.LisaException;

/**
 * char payload
 */
@PayloadClass(
    tag = CharPayload.TAG,
    type = CharPayload.TYPE,
    usages = { PayloadClassUsage.SELECT_INLINE, PayloadClassUsage.AUTODETECT },
    categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.primitive",
    typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.char",
    classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.char",
    descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.char",
    searchThisAfter = "com.obvelor.lisa.asset.payload.primitive.ShortPayload"
)
public class CharPayload extends AbstractPrimitivePayload<Character> {
    public static final @NonNls String CLASSNAME = "com.obvelor.lisa.asset.payload.primitive.CharPayload";

    public static final @NonNls String TAG = "Char";

    /**
     * Payload type URI.
     */
    public static final @NonNls String TYPE = "java.lang.Character";

    // Null until set; every read goes through getChar(), which returns this field as is.
    private Character value;

    public CharPayload(){
        //Default constructor.
    }
    
    public CharPayload(Character c){
        value = c;
    }

    public void setValue(Character value) {
        this.value = value;
    }

    @Override
	public Payload<Character> deepClone() {
        // Sharing the value is enough because Character is immutable.
        return new CharPayload(getChar());
    }

    @Override
	public String readFromObject(AssetContext ctx, Object o) {
        if (o instanceof CharPayload) {
        	o = ((CharPayload) o).getChar();
        }
        if (o instanceof Character) {
        	value = (Character) o;
            return null;
        }
        return ModuleAsset.resources.get("payload.err.char");
    }

    @Override
	public Character createInstance(AssetContext context, ProgressCallback callb) throws LisaException {
        return getChar();
    }

    public Character getChar() {
        return value;
    }

    @Override
	public String getType() {
        return TYPE;
    }

    @Override
	protected void readFromXmlValue(AssetContext context, String value) throws LisaException {
        if (value.length() == 0) {
            throw new LisaException(ModuleAsset.resources.get("autogen.asset.payload.primitive.CharPayload.str.0"), null);
        } else {
        	this.value = value.charAt(0);
        }
    }

    @Override
	public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        CharPayload that = (CharPayload)o;

        // Compares through getChar(), so two null values are equal and both hash to 0.
        if ((getChar() != null) ? !getChar().equals(that.getChar()) : that.getChar() != null) return false;

        return true;
    }

    @Override
	public int hashCode() {
        return ((getChar() != null) ? getChar().hashCode() : 0);
    }
    
    @Override
	public PayloadEditorPlugin getEditorPlugin(final AssetContext context) {
    	return new CharPlugin(context, this);
    }

    @Override
	public PayloadViewerPlugin getViewerPlugin(final AssetContext context) {
    	// Unlike the number payloads, a viewer is returned even when the value is null, with null
    	// as its text.
    	return new SimpleViewerPlugin(value == null ? null : value.toString());
    }
}
