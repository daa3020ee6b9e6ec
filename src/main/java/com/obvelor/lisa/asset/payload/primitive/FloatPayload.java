/*
 * Carries a Float under the generic number type, with java.lang.Float as subtype. It is parsed
 * from text and narrowed from other numbers when parameters are copied.
 */
package com.obvelor.lisa.asset.payload.primitive;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.editor.FloatPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.test.LisaException;

/**
 * simple float carrier
 */
@PayloadClass(
    tag = FloatPayload.TAG,
    type = AbstractNumberPayload.TYPE,
    subTypes = FloatPayload.TYPE,
    usages = { PayloadClassUsage.SELECT_INLINE, PayloadClassUsage.AUTODETECT },
    categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.primitive",
    typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.float",
    classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.float",
    descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.float",
    searchThisAfter = DoublePayload.CLASSNAME
)
public class FloatPayload extends AbstractNumberPayload<Float> {
    public static final @NonNls String CLASSNAME = "com.obvelor.lisa.asset.payload.primitive.FloatPayload";

    public static final @NonNls String TAG = "Float";

    /**
     * Payload type URI.
     */
    public static final @NonNls String TYPE = "java.lang.Float";
    
    public FloatPayload() {
    	
    }
    
    public FloatPayload(final Float value) {
    	super(value);
    }

	@Override
	public String readFromObject(AssetContext ctx, Object o) {
		// Only an object of class exactly Float is accepted; a Double 1.5 returns the float error
		// text and keeps the current value.
		return this.readFromObject(o, Float.class, "payload.err.float");
	}

	@Override
	protected Float convert(Number n) {
		return n.floatValue();
	}
	@Override
	public String getType() {
		return TYPE;
	}
	@Override
  protected void readFromXmlValue(AssetContext context, String v) throws LisaException {
      // Out-of-range text does not fail: "1e39" parses to Infinity and "1e-50" to 0.0. Only
      // malformed text becomes a LisaException.
      try {
      	this.setValue(Float.valueOf(v));
      } catch (NumberFormatException nfe) {
          throw new LisaException(
              ModuleAsset.resources.get("asset.payload.primitive.invalidnumberformat", v, nfe.getMessage()),
              nfe);
      }
  }
	
	@Override
	public PayloadEditorPlugin getEditorPlugin(final AssetContext context) {
		return new FloatPlugin(context, this);
	}
	
	
}
