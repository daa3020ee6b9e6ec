package com.obvelor.lisa.asset.util;

import com.obvelor.lisa.asset.payload.primitive.IntegerPayload;
import com.obvelor.lisa.asset.spec.SpecPayload;

/**
 * Implementation of abstract integer discrete payload.
 */
public class AbstractIntegerDiscretePayload extends IntegerPayload
{
    /**
     * The spec is stored as given, with no copy, and is exposed unchanged by getSpec.
     */
    protected SpecPayload<Integer> spec;

    /**
     * Public constructor for the payload.
     * 
     * @param spec Spec payload of integer.
     */
    public AbstractIntegerDiscretePayload(SpecPayload<Integer> spec)
    {
        this.spec = spec;
    }

    /**
     * Getter for the spec payload of integer.
     * 
     * @return Spec payload of integer.
     */
    public SpecPayload<Integer> getSpec()
    {
        return spec;
    }
}
