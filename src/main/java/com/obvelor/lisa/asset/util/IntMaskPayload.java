/*
 * Holds one integer bitmask spread over an ordered list of integer part payloads. createInstance
 * ORs the parts' values into one int, and readFromObject splits an int back across the parts. Each
 * part takes some bits and removes them from the remainder, and any bits left over are an error.
 * String conversion and copies to and from an IntegerPayload go through these two methods. The
 * JSON schema, write and read work part by part, keyed by each part's tag.
 */
package com.obvelor.lisa.asset.util;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.AbstractSpecPayload;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.payload.editor.PayloadEditorPlugin;
import com.obvelor.lisa.asset.payload.primitive.IntegerPayload;
import com.obvelor.lisa.asset.service.IReadFromJson;
import com.obvelor.lisa.asset.spec.FieldValueSpec;
import com.obvelor.lisa.asset.spec.SpecEnumPayload;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.asset.ui.MutableGridManager;
import com.obvelor.lisa.asset.ui.SpecPayloadEditorPluginImpl;
import com.obvelor.lisa.test.LisaException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This utility class is representative of a set of integer values that are meant to represent an absolute list of integer values.
 * Although it is no enforced, a typical usage is to represent a list of mask values that when combined represent a final integer
 * mask.
 */
public class IntMaskPayload extends AbstractSpecPayload<Integer> implements IReadFromJson
{
    /**
     * Used only to debug-log failures in copyParametersTo.
     */
    private final static Log logger = LogFactory.getLog(IntMaskPayload.class);

    /**
     * Metadata clones of the parts, returned as the spec parameter list and iterated directly by
     * the JSON methods.
     */
    private final List<SpecPayload<Integer>> specPayloadList;

    /**
     * Public constructor for the payload.
     * 
     * @param specPayloadList Spec payloads for the mask fields (mask 1, 2, 4, etc ...).
     */
    public IntMaskPayload(List<? extends SpecPayload<Integer>> specPayloadList)
    {
        // Clone the list
        this.specPayloadList = new ArrayList<>(specPayloadList.size());
        for (SpecPayload<Integer> specPayload : specPayloadList)
        {
            // Each part is replaced by its metadata clone, so setting values later acts on these
            // clones rather than on the specs passed in.
            this.specPayloadList.add(specPayload.cloneMetaData());
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public String getType()
    {
        return Integer.class.getName();
    }

    @Override
    protected List<? extends SpecParameter<?, ?>> createSpecParameterList()
    {
        return specPayloadList;
    }

    @Override
    public Payload<Integer> deepClone()
    {
        // The constructor clones each part's metadata again, so the copy gets its own parts before
        // copyTo fills it.
        return copyTo(new IntMaskPayload(specPayloadList));
    }

    @Override
    public Object writeToObject(AssetContext context, @SuppressWarnings("deprecation") String type, Convertible.ConvertibleCallback callback) throws ConversionCanceledException
    {
        // Regular object
        if (String.class.getName().equals(type))
        {
            // Validate the value first
            try
            {
                // Gives the combined mask as decimal text, so a part holding a non-integer value
                // surfaces here as a LisaException.
                return createInstance(context, null).toString();
            }
            catch (LisaException e)
            {
                // The callback chooses: cancel the whole conversion, or drop this value and return
                // null.
                if (callback.shouldCancel(context, this, e.getMessage()))
                {
                    throw new ConversionCanceledException(e.getMessage());
                }
                else
                {
                    return null;
                }
            }
        }
        else
        {
            return super.writeToObject(context, type, callback);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public String readFromObject(AssetContext context, Object object, Convertible.ConvertibleCallback callback) throws ConversionCanceledException
    {
        // Strings are parsed as integers and applied to the parts first
        if (object instanceof String)
        {
            try
            {
                // The parsed int is split across the parts first, and a split error is returned at
                // once. On success the base class still reads the original string. Text such as
                // "abc" or "1.5" fails to parse and gives the integer error message.
                String error = readFromObject(context, Integer.parseInt((String)object));
                if (error != null)
                {
                    return error;
                }
            }
            catch (NumberFormatException e)
            {
                return ModuleAsset.resources.get("payload.err.integer");
            }
        }
        return super.readFromObject(context, object, callback);
    }

    @Override
    public Integer createInstance(AssetContext context, ProgressCallback progress) throws LisaException
    {
        // Example: parts holding 1, 4 and null give 0 | 1 | 4 = 5. A null part adds nothing, and a
        // non-Integer value raises a LisaException.
        int value = 0;
        for (SpecParameter<?, ?> parameter : getSpecParameters())
        {
            SpecPayload<Integer> param = (SpecPayload<Integer>) parameter;
            Object partialValue = param.getValueInstance(context);
            if (partialValue instanceof Integer)
            {
                value |= (Integer)partialValue;
            }
            else if (partialValue != null)
            {
                throw new LisaException(ModuleAsset.resources.get("payload.err.integer"), null);
            }
        }
        return value;
    }

    @Override
    public String readFromObject(AssetContext context, Object value)
    {
        // Not a Integer object
        if (!(value instanceof Integer))
        {
            return ModuleAsset.resources.get("payload.err.integer");
        }

        // Loop, each part takes what it accepts of the remaining mask
        int v = (Integer)value;
        // Parts are visited in order, and each can only take bits that earlier parts left in v.
        for (SpecParameter<?, ?> parameter : getSpecParameters())
        {
            @SuppressWarnings("unchecked")
            SpecPayload<Integer> param = (SpecPayload<Integer>) parameter;
            try
            {
                // An enum part takes the first listed field value whose bits all lie in the
                // remainder. Example: v = 6 with field values 0, 2, 4 skips 0, matches 2, sets the
                // part to 2 and leaves v = 4. If no value matches, this call does not set the
                // part.
                if (param instanceof SpecEnumPayload.IntSpec)
                {
                    // Enum parts take the first field value fully contained in the mask
                    SpecEnumPayload.IntSpec specEnum = (SpecEnumPayload.IntSpec)param;

                    // Go over the list of values we can assign to it
                    for (FieldValueSpec<? extends Integer> fsv : specEnum.getFieldValues())
                    {
                        // Zero values are skipped
                        int fieldValue = fsv.getValue();
                        // Zero is skipped because (v & 0) == 0 would match every mask.
                        if (fieldValue != 0 && (v & fieldValue) == fieldValue)
                        {
                            // Set the value and remove the part just set
                            param.setValueInstance(context, fieldValue);
                            v &= ~fieldValue;
                            break;
                        }
                    }
                }
                else
                {
                    // Loose fallback for the rest
                    // Set the value and remove the part just set
                    param.setValueInstance(context, v);
                    // Any other part is offered the whole remainder, and whatever it stores is
                    // cleared from v. Example: v = 5 and the part stores 5 leaves v = 0.
                    v &= ~param.getValueInstance(context);
                }
            }
            catch (LisaException e)
            {
                // Parts set before the failing one keep their new values.
                return e.getMessage();
            }
        }
        // Remaining values - not from this payload
        if (v != 0)
        {
            // Example: if v is 8 and no part took that bit, the value is rejected.
            return ModuleAsset.resources.get("asset.util.invalid.value");
        }
        return null;
    }

    /**
     * For an IntegerPayload target, the combined mask is written directly. Errors are debug-logged
     * and returned as the message. Other targets go to the base class.
     */
    @Override
    public String copyParametersTo(AssetContext context, Payload<?> newPayload, Convertible.ConvertibleCallback callback) throws ConversionCanceledException
    {
        // Simple int payload
        if (newPayload instanceof IntegerPayload)
        {
            try
            {
                ((IntegerPayload)newPayload).setValue(createInstance(context, null));
                return null;
            }
            catch (LisaException e)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(e.getMessage(), e);
                }
                return e.getMessage();
            }
        }
        return super.copyParametersTo(context, newPayload, callback);
    }

    @Override
    public String copyParametersFrom(AssetContext context, Payload<?> originalPayload, Convertible.ConvertibleCallback callback) throws ConversionCanceledException
    {
        // Simple int payload
        if (originalPayload instanceof IntegerPayload)
        {
            // readFromObject accepts only an Integer, so if getNumber yields any other number type
            // the integer error message is returned.
            return readFromObject(context, ((IntegerPayload)originalPayload).getNumber());
        }
        else
        {
            return super.copyParametersFrom(context, originalPayload, callback);
        }
    }

    @Override
    protected PayloadEditorPlugin getEditorPlugin(AssetContext context, boolean readOnly)
    {
        return new SpecPayloadEditorPluginImpl(context, this, readOnly)
        {
            @Override
            public void addToGrid(MutableGridManager manager)
            {
                super.addToGrid(manager);
            }
        };
    }

    @Override
    public JSONObject getJsonSchema() throws JSONException
    {
        // The schema is an object with one property per part, keyed by the part's tag and built
        // from that part's own schema.
        JSONObject schemaJo = new JSONObject();
        {
            // Set the options
            schemaJo.put("title", "Selection");
            schemaJo.put("description", "Selects the pieces of a bitmask individually.");
            schemaJo.put("type", "object");
            // Repeat the schema
            JSONObject propertiesJo = new JSONObject();
            for (SpecPayload<Integer> specPayload : specPayloadList)
            {
                JSONObject bitSchema = specPayload.getJsonSchema();
                propertiesJo.put(specPayload.getTag(), bitSchema);
            }
            schemaJo.put("properties", propertiesJo);
        }
        return schemaJo;
    }

    @Override
    public JSONObject writeToJson() throws LisaException, JSONException
    {
        // One entry per part under its tag. JSONObject.put replaces an earlier entry, so a
        // repeated tag keeps only the last part's value.
        JSONObject jo = new JSONObject();
        for (SpecPayload<Integer> specPayload : specPayloadList)
        {
            jo.put(specPayload.getTag(), specPayload.writeToJsonObject());
        }
        return jo;
    }

    @Override
    public void readFromJson(JSONObject json) throws LisaException, JSONException
    {
        for (SpecPayload<Integer> specPayload : specPayloadList)
        {
            // opt returns null for a missing key, so parts with no entry keep their current value.
            // An explicit JSON null comes back as JSONObject.NULL and is passed on to the part.
            Object object = json.opt(specPayload.getTag());
            if (object != null)
            {
                specPayload.readFromJsonObject(object);
            }
        }
    }
}
