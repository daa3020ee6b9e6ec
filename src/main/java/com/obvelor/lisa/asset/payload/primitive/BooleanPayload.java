/*
 * Carries a single Boolean, which may be null. The value is filled from Boolean objects, from
 * another BooleanPayload or from text. It is shown through a BooleanPlugin that is editable in the
 * editor and disabled in the viewer.
 */
package com.obvelor.lisa.asset.payload.primitive;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClass;
import com.obvelor.lisa.api.annotations.asset.payload.PayloadClassUsage;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.BooleanPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadViewerPlugin;
import com.obvelor.lisa.test.LisaException;

import javax.swing.JComponent;

/**
 * simple boolean payload
 */
@PayloadClass(
    tag = BooleanPayload.TAG,
    type = BooleanPayload.TYPE,
    usages = { PayloadClassUsage.SELECT_INLINE, PayloadClassUsage.AUTODETECT },
    categoryI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.category.primitive",
    typeI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.type.boolean",
    classI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.class.boolean",
    descriptionI18N = "com.obvelor.lisa.asset.ModuleAsset#payload.desc.boolean",
    searchThisAfter = "com.obvelor.lisa.asset.payload.primitive.LongPayload"
)
public class BooleanPayload extends AbstractPrimitivePayload<Boolean> {
    public static final @NonNls String CLASSNAME = "com.obvelor.lisa.asset.payload.primitive.BooleanPayload";
    
    public static final @NonNls String TAG = "Boolean";

    /**
     * Payload type URI.
     */
    public static final @NonNls String TYPE = "java.lang.Boolean";

    // Stays null until set; null is kept distinct from false by equals and hashCode.
    private Boolean value;

    public BooleanPayload(){
        //Default constructor.
    }

    public BooleanPayload(Boolean bytes) {
    	this.value = bytes;
    }

    public void setValue(Boolean value) {
        this.value = value;
    }
    
    @Override
    public Payload<Boolean> deepClone() {
        // Sharing the reference is enough because Boolean is immutable.
        return new BooleanPayload(value);
    }

    // Another BooleanPayload is unwrapped to its value first. Only a Boolean is then accepted;
    // anything else, including null, leaves the value unchanged and returns the boolean error
    // text.
    @Override
    public String readFromObject(AssetContext ctx, Object o) {
        if (o instanceof BooleanPayload) {
            o = ((BooleanPayload) o).value;
        }
        if (o instanceof Boolean) {
        	value = (Boolean) o;
            return null;
        }
        return ModuleAsset.resources.get("payload.err.boolean");
    }

    @Override
    public Boolean createInstance(AssetContext context, ProgressCallback callb) throws LisaException {
        return value;
    }

    // A null value reads as false here, although equals still tells null and false apart.
    public boolean is() {
        return value == null ? false : value.booleanValue();
    }

    @Override
    public String getType() {
        return TYPE;
    }

    // Boolean.valueOf never throws: "true" in any letter case gives true and every other text,
    // such as "yes" or "1", gives false, so a carrier read of a present key always succeeds.
    @Override
    protected void readFromXmlValue(AssetContext context, String value) throws LisaException {
    	this.value = Boolean.valueOf(value);
    }

    /**
     * utility function
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        BooleanPayload that = (BooleanPayload)o;

        // Two payloads whose values are both null are equal, matching hashCode returning 0 for
        // null.
        if ((value != null) ? !value.equals(that.value) : that.value != null) return false;

        return true;
    }
    @Override
    public int hashCode() {
        return ((value != null) ? value.hashCode() : 0);
    }
    
    @Override
    public PayloadEditorPlugin getEditorPlugin(final AssetContext context) {
    	return new BooleanPlugin(context, this);
    }

    // The viewer reuses the editor plugin but disables its component each time it is fetched,
    // making it read-only.
    @Override
    public PayloadViewerPlugin getViewerPlugin(final AssetContext context) {
        return new BooleanPlugin(context, this){
            @Override
            public JComponent getComponent() {
                JComponent jc = super.getComponent();
                jc.setEnabled(false);
                return jc;
            }
        };
    }
}
