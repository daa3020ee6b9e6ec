/*
 * Carries a Byte under the generic number type, with java.lang.Byte as subtype. It parses decimal
 * text in the range -128 to 127 and narrows other numbers when parameters are copied.
 */
package com.obvelor.lisa.asset.payload.primitive;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.editor.BytePlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.test.LisaException;

/**
 * simple byte carrier
 */
@PayloadClass(
    tag = BytePayload.TAG,
    type = AbstractNumberPayload.TYPE,
    subTypes = BytePayload.TYPE,
    usages = { PayloadClassUsage.SELECT_INLINE, PayloadClassUsage.AUTODETECT },
    categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.primitive",
    typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.byte",
    classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.byte",
    descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.byte",
    searchThisAfter = FloatPayload.CLASSNAME
)
public class BytePayload extends AbstractNumberPayload<Byte> {
    public static final @NonNls String CLASSNAME = "com.obvelor.lisa.asset.payload.primitive.BytePayload";

    public static final @NonNls String TAG = "Byte";

    /**
     * Payload type URI.
     */
	public static final @NonNls String TYPE = "java.lang.Byte";
	
	 public BytePayload() {
		    }
	 
	 
    public BytePayload(final Byte value) {
    	super(value);
    }
    
    @Override
    public String readFromObject(AssetContext ctx, Object o) {
        // Accepts only an object whose class is exactly Byte; an Integer 5 or null returns the
        // byte error text and leaves the value unchanged.
        return this.readFromObject(o, Byte.class, "payload.err.byte");
    }

	@Override
	protected Byte convert(Number n) {
		return n.byteValue();
	}

	@Override
	public String getType() {
		return TYPE;
	}
	@Override
  protected void readFromXmlValue(AssetContext context, String v) throws LisaException {
      try {
      	this.setValue(Byte.valueOf(v));
      } catch (NumberFormatException nfe) {
          throw new LisaException(
              ModuleAsset.resources.get("asset.payload.primitive.invalidnumberformat", v, nfe.getMessage()),
              nfe);
      }
  }
	@Override
	public PayloadEditorPlugin getEditorPlugin(final AssetContext context) {
		return new BytePlugin(context, this);
	}

}
