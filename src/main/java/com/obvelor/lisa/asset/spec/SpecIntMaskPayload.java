/*
 * An integer spec parameter that offers three editing modes: a mask built from component spec
 * payloads, a directly entered integer, or a reference. The editor plugin first tries to turn a
 * plain integer into a mask so the editor can open in mask mode. On save, it turns a fully
 * specified mask back into a plain integer. XML and JSON output write a mask wrapper only while
 * the value is still a mask and otherwise defer to the superclass. The component payload list is
 * fixed at construction and handed to every mask this parameter creates.
 */
package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.RefPayload;
import com.obvelor.lisa.asset.payload.editor.AbstractVariableCompactEditorPlugin;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.primitive.IntegerPayload;
import com.obvelor.lisa.asset.util.AbstractSpecImpl;
import com.obvelor.lisa.asset.util.IntMaskPayload;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * An integer spec payload whose value can be entered directly, taken from a reference,
 * or composed as a mask from a list of spec payloads.
 */ 
public class SpecIntMaskPayload extends SpecPayload<Integer> {
    private static final Log logger = LogFactory.getLog(SpecIntMaskPayload.class);

    @NonNls
    private static final String TAG_INTMASK = "IntMask";

    /**
     * The three mode specs are compared by identity in createPayload, so these same instances must
     * be the ones placed in SPEC_LIST and passed as the starting mode.
     */
    private static final Spec NORMAL_SPEC = new AbstractSpecImpl(ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.0"), ModuleAsset.resources.get("autogen.asset.spec.SpecIntMaskPayload.str.0"), Spec.CATEGORY_BASIC);
    private static final Spec DIRECT_SPEC = new AbstractSpecImpl(ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.2"), ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.3"), CATEGORY_BASIC);
    private static final Spec REF_SPEC = new AbstractSpecImpl(ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.4"), ModuleAsset.resources.get("autogen.asset.spec.SpecEnumPayload.str.5"), CATEGORY_BASIC);
    /**
     * Modes are offered in this order: mask, direct value, reference.
     */
    private static final List<Spec> SPEC_LIST = Arrays.asList(NORMAL_SPEC, DIRECT_SPEC, REF_SPEC);

    /**
     * A fixed-size list backed by the constructor's varargs array; the copy constructor shares
     * this same list instead of copying it.
     */
    private final List<? extends SpecPayload<Integer>> specPayloadList;
    
    @SafeVarargs
    public SpecIntMaskPayload(@NonNls String tag, String name, String description, String category, boolean requiresValue, FieldValueSpec<? extends Integer> defaultFieldValue, SpecPayload<Integer>... specPayloadList) {
        // The value type is always java.lang.Integer, with IntegerPayload as the payload class for
        // direct values.
        super(tag, "java.lang.Integer", name, description, category, requiresValue, IntegerPayload.class, defaultFieldValue);
        this.specPayloadList = Arrays.asList(specPayloadList);
    }

    public SpecIntMaskPayload(SpecIntMaskPayload template) {
        super(template);
        specPayloadList = template.specPayloadList;
    }

    @Override
    public PayloadEditorPlugin getEditorPlugin(AssetContext context) {
        Payload<? extends Integer> payload = getOrPopulateValue(context, false);
        // A plain integer is offered to a fresh mask; only when copyParametersFrom returns no
        // error does the editor start with the mask. An error string or a cancel leaves the
        // integer in place, and the editor then opens in direct mode.
        if(payload instanceof IntegerPayload) {
            try {
                IntMaskPayload maskPayload = createIntMaskPayload();
                String error = maskPayload.copyParametersFrom(context, payload, Convertible.DEFAULT_CALLBACK);
                if(error == null) {
                    payload = maskPayload;
                }
            } catch (ConversionCanceledException e) {
                // Keeps the plain integer payload.
            }
        }
        // Mode selection: a reference opens in reference mode and a mask in mask mode; anything
        // else, including an integer that would not convert, opens in direct mode.
        Spec spec;
        if(payload instanceof RefPayload) {
            spec = REF_SPEC;
        } else if(payload instanceof IntMaskPayload) {
            spec = NORMAL_SPEC;
        } else {
            spec = DIRECT_SPEC;
        }
        return new AbstractVariableCompactEditorPlugin<Integer>(context, SPEC_LIST, this, payload, spec) {
            @Override
            protected Payload<? extends Integer> createPayload(AssetContext context, Spec editorSpec) throws LisaException {
                // Builds a fresh, empty payload for the chosen mode; any spec other than the
                // reference or mask spec falls through to the default integer payload.
                if(editorSpec == REF_SPEC) {
                    return new RefPayload<Integer>(SpecIntMaskPayload.this.getType());
                } else  if(editorSpec == NORMAL_SPEC) {
                    return SpecIntMaskPayload.this.createIntMaskPayload();
                } else  {
                    return SpecIntMaskPayload.this.createDefaultPayload();
                }
            }

            @Override
            protected PayloadEditorPlugin createEditorPlugin(AssetContext context, Payload<? extends Integer> payload, Spec editorSpec) {
                return payload.getEditorPlugin(context);
            }

            @Override
            protected Payload<? extends Integer> updatePayload(AssetContext context, Payload<? extends Integer> payload, PayloadEditorPlugin editor, Spec editorSpec) {
                // The editor writes its fields into the payload object in place, so the same
                // object is returned.
                editor.updatePayload();
                return payload;
            }

            @Override
            protected void savePayload(AssetContext context, SpecPayload<Integer> specPayload, Payload<? extends Integer> payload) {
                // A mask is kept only while at least one of its spec parameters holds a reference
                // or is an enum with no current value spec; once every parameter is concrete, the
                // mask is collapsed to its computed integer.
                if(payload instanceof IntMaskPayload) {
                    boolean keepParams = false;
                    for(SpecParameter<?, ?> param : ((IntMaskPayload)payload).getSpecParameters()) {
                        if(param.getValue() instanceof RefPayload) {
                            // There are spec parameters of the int-mask which still
                            // have a reference value, keep the current mode for now.
                            keepParams = true;
                        } else if(param instanceof SpecEnumPayload && ((SpecEnumPayload) param).getCurrentValueSpec() == null) {
                            // There are spec parameters of the int-mask which still
                            // have an unspecified value, keep the current mode for now.
                            keepParams = true;
                        }
                    }
                    if(!keepParams) {
                        try {
                            // createInstance evaluates the mask to an integer; if it throws, the
                            // failure is logged at debug level only and the mask itself is stored.
                            payload = new IntegerPayload(payload.createInstance(context, null));
                        } catch (LisaException e) {
                            if(SpecIntMaskPayload.logger.isDebugEnabled()) {
                                SpecIntMaskPayload.logger.debug(e.getMessage(), e);
                            }
                        }
                    }
                }
                specPayload.setValue(payload);
            }
        };
    }

    public IntMaskPayload createIntMaskPayload() {
        // Each call returns a new mask over the shared component list, so masks never share state
        // with one another.
        return new IntMaskPayload(specPayloadList);
    }

    @Override
    public void writeToXml(AssetContext context, PrintWriter ps) {
        Payload<? extends Integer> payload = getValue();
        // Only a mask is wrapped in an IntMask element; readFromXml looks for that element to
        // choose how to read the value back.
        if(payload instanceof IntMaskPayload) {
            XMLUtils.streamOpenTag(ps, TAG_INTMASK);
            payload.writeToXml(context, ps);
            XMLUtils.streamCloseTag(ps, TAG_INTMASK);
        } else {
            super.writeToXml(context, ps);
        }
    }

    @Override
    public void readFromXml(AssetContext context, Element element) throws LisaException {
        // An IntMask child means the stored value was a mask; without one, the superclass reads
        // the plain or reference form.
        Element intMaskElement = XMLUtils.findChildElement(element, TAG_INTMASK);
        if(intMaskElement != null) {
            IntMaskPayload payload = createIntMaskPayload();
            payload.readFromXml(context, intMaskElement);
            setValue(payload);
        } else {
            super.readFromXml(context, element);
        }
    }
    
    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    protected void fillJsonSchemaOptions(JSONArray array) throws JSONException {
        // Two options are listed in this order: the mask's own schema, then a manual plain-integer
        // option.
        array.put(createIntMaskPayload().getJsonSchema());
        JSONObject itemJo = new JSONObject();
        itemJo.put("title", "Manual");
        itemJo.put("description", "Specifies the value manually.");
        itemJo.put("type", "integer");
        array.put(itemJo);
    }

    @Override
    protected void readFromJsonObjectOption(Object object) throws LisaException, JSONException {
        // A JSON number becomes a direct value through intValue, so 7 stores 7 and 7.9 stores 7; a
        // JSON object is read as a mask; any other type throws.
        if(object instanceof Number) {
            setValueInstance(((Number) object).intValue());
        } else if (object instanceof JSONObject) {
            IntMaskPayload intMaskPayload = createIntMaskPayload();
            intMaskPayload.readFromJson((JSONObject) object);
            setValue(intMaskPayload);
        } else {
            throw new LisaException("Expected integer mask object, number, or property substitution, was: " + object, null);
        }
    }

    @Override
    protected Object writeToJsonObjectOption() throws JSONException, LisaException {
        Payload<? extends Integer> value = getValue();
        // Mirrors the reader: a mask is written as its JSON object, and any other payload is
        // written as its integer instance.
        if(value instanceof IntMaskPayload) {
            return ((IntMaskPayload) value).writeToJson();
        } else {
            return getValueInstance();
        }
    }
}
