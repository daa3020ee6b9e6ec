package com.obvelor.lisa.asset.util;

import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ConversionCanceledException;
import com.obvelor.lisa.asset.Convertible;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.ProgressCallback;
import com.obvelor.lisa.asset.payload.AbstractSpecPayload;
import com.obvelor.lisa.asset.payload.Payload;
import com.obvelor.lisa.asset.spec.SpecParameter;
import com.obvelor.lisa.asset.spec.SpecPayload;
import com.obvelor.lisa.test.LisaException;

import java.util.ArrayList;
import java.util.List;

/**
 * This utility class is representative of a set of integer values that are meant to represent an absolute list of integer values.
 * Although it is no enforced, a typical usage is to represent a list of mask values that when combined represent a final integer
 * mask.
 */
public class AbstractIntegerMaskPayload extends AbstractSpecPayload<Integer>
{
    private final List<SpecPayload<Integer>> specPayloadList;

    /**
     * Constructor for the payload.
     * 
     * @param specPayloadList Spec payloads for the mask fields (mask 1, 2, 4, etc ...).
     */
    @SafeVarargs
    protected AbstractIntegerMaskPayload(SpecPayload<Integer>... specPayloadList)
    {
        // Clone the list
        this.specPayloadList = new ArrayList<>(specPayloadList.length);
        // Each spec is copied through cloneMetaData, so this payload's parts are separate objects
        // from the caller's specs.
        for (SpecPayload<Integer> specPayload : specPayloadList)
        {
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
        // Standard copy
        try
        {
            // Relies on the concrete class having an accessible no-argument constructor; if
            // instantiation fails, the checked exception is rethrown unchecked.
            return copyTo(getClass().newInstance());
        }
        catch (InstantiationException | IllegalAccessException e)
        {
            throw new RuntimeException(e.getMessage(), e);
        }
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
                // Building the combined value checks every part before it becomes a string; no
                // progress callback is passed.
                return createInstance(context, null).toString();
            }
            catch (LisaException e)
            {
                // The callback decides whether a bad part stops the conversion or just yields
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
            // The string is first split across the parts as an integer mask; an error from that
            // split is returned, otherwise the base class still reads the string.
            try
            {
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
        // Parts are ORed together: parts holding 1 and 4 give 5. A null part adds nothing; a
        // non-Integer value fails the whole build.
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
            // Null and any non-Integer value are rejected before any part is touched.
            return ModuleAsset.resources.get("payload.err.integer");
        }

        // Loop, each part takes what it accepts of the remaining mask
        int v = (Integer)value;
        for (SpecParameter<?, ?> parameter : getSpecParameters())
        {
            @SuppressWarnings("unchecked")
            SpecPayload<Integer> param = (SpecPayload<Integer>) parameter;
            try
            {
                // Set the value and remove the part just set
                param.setValueInstance(context, v);
                // Each part keeps the bits it accepted and removes them from the rest: with v=7, a
                // part that stores 1 leaves 6 for the later parts, so the order of the parameters
                // matters.
                v &= ~param.getValueInstance(context);
            }
            catch (LisaException e)
            {
                return e.getMessage();
            }
        }
        // Remaining values - not from this payload
        if (v != 0)
        {
            // Bits no part claimed make the value invalid, but parts already set keep their new
            // values.
            return ModuleAsset.resources.get("asset.util.invalid.value");
        }
        return null;
    }
}
