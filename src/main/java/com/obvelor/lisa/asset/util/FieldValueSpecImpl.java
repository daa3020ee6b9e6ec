package com.obvelor.lisa.asset.util;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.spec.FieldValueSpec;
import com.obvelor.lisa.asset.spec.Spec;

/**
 * Implementation of the Field Values Spec interface.
 */
public class FieldValueSpecImpl<T> extends AbstractSpecImpl implements FieldValueSpec<T>
{
    private final T value;

    /**
     * Constructor.
     * 
     * @param name Name of the parameter.
     * @param description Description of the parameter.
     * @param value Value of that field.
     */
    public FieldValueSpecImpl(String name, String description, @NonNls T value)
    {
        // The category defaults to Spec.CATEGORY_BASIC.
        this(name, description, Spec.CATEGORY_BASIC, value);
    }

    /**
     * Constructor.
     * 
     * @param name Name of the parameter.
     * @param description Description of the parameter.
     * @param category Category of the payload value.
     * @param value Value of that field.
     */
    public FieldValueSpecImpl(String name, String description, String category, @NonNls T value)
    {
        super(name, description, category);
        // The value is fixed at construction and has no setter.
        this.value = value;
    }

    @Override
    public T getValue()
    {
        return value;
    }
}
