package com.obvelor.lisa.asset.util;

import com.obvelor.lisa.asset.spec.Spec;

/**
 * Plain {@link Spec}: a name, a description and a category.  Used as is for fixed choices (such as
 * the editor modes of a payload) and as the base of the parameter specs.
 */
public class AbstractSpecImpl implements Spec
{
    private String name;
    private String description;
    private String category;

    /**
     * Constructor for a spec whose name, description and category are copied in later.
     */
    public AbstractSpecImpl()
    {
    }

    /**
     * Constructor.
     *
     * @param name Name of the spec.
     * @param description Description of the spec.
     * @param category Category of the spec.
     */
    public AbstractSpecImpl(String name, String description, String category)
    {
        this.name = name;
        this.description = description;
        this.category = category;
    }

    /**
     * Copy constructor.
     *
     * @param copy Spec to copy.
     */
    public AbstractSpecImpl(AbstractSpecImpl copy)
    {
        // A subclass copied this way gets only name, description and category from the base
        // constructor. Its own fields are left for it to copy.
        this(copy.name, copy.description, copy.category);
    }

    /**
     * Copies name, description and category into the other spec.
     *
     * @param other the spec to fill
     */
    protected void copyTo(AbstractSpecImpl other)
    {
        // This overwrites all three fields of the other spec, even with nulls. The other spec
        // keeps its own class and any subclass state.
        other.name = name;
        other.description = description;
        other.category = category;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    @Override
    public String getCategory()
    {
        return category;
    }

    /**
     * The name, as shown in the lists and combo boxes that hold specs.
     */
    @Override
    public String toString()
    {
        // A spec made with the no-argument constructor shows as null until its name is copied in.
        return name;
    }
}
