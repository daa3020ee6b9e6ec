/*
 * Carries a Double under the generic number type, with java.lang.Double as subtype. Equality comes
 * from Double.equals, so NaN equals NaN while 0.0 and -0.0 differ.
 */
package com.obvelor.lisa.asset.payload.primitive;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.editor.DoublePlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.test.LisaException;

/**
 * simple double carrier
 */
@PayloadClass(
    tag = DoublePayload.TAG,
    type = AbstractNumberPayload.TYPE,
    subTypes = DoublePayload.TYPE,
    usages = { PayloadClassUsage.SELECT_INLINE, PayloadClassUsage.AUTODETECT },
    categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.primitive",
    typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.double",
    classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.double",
    descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.double",
    searchThisAfter = { BooleanPayload.CLASSNAME, "com.obvelor.lisa.asset.payload.primitive.LongPayload" }
)
public class DoublePayload extends AbstractNumberPayload<Double> {
    public static final @NonNls String CLASSNAME = "com.obvelor.lisa.asset.payload.primitive.DoublePayload";

    public static final @NonNls String TAG = "Double";

    /**
     * Payload type URI.
     */
    public static final @NonNls String TYPE = "java.lang.Double";
	
    public DoublePayload() {
    }
    public DoublePayload(final Double value) {
    	super(value);
    }
	@Override
	public String readFromObject(AssetContext ctx, Object o) {
		// Only an object of class exactly Double is accepted; a Float or an Integer returns the
		// double error text rather than being widened.
		return this.readFromObject(o, Double.class, "payload.err.double");
	}
	@Override
	protected Double convert(Number n) {
		return n.doubleValue();
	}
	@Override
	public String getType() {
		return TYPE;
	}

  @Override
  protected void readFromXmlValue(AssetContext context, String v) throws LisaException {
      // Double.valueOf accepts forms such as "1e3" (1000.0), "NaN" and "Infinity"; text like "abc"
      // becomes a LisaException holding the text and the parser's message.
      try {
			this.setValue(Double.valueOf(v));
      } catch (NumberFormatException nfe) {
          throw new LisaException(
              ModuleAsset.resources.get("asset.payload.primitive.invalidnumberformat", v, nfe.getMessage()),
              nfe);
      }
  }
    
    @Override
    public PayloadEditorPlugin getEditorPlugin(final AssetContext context) {
    	return new DoublePlugin(context, this);
    }
	
	
}
