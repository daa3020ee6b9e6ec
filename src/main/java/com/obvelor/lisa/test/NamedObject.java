package com.obvelor.lisa.test;

/**
 * <p/>
 * NamedObject abstracts those classes the names of which have value used in the gui or in xml parsing.
 */
public interface NamedObject extends NameGenerator
{
    public enum NameType
    {
        /**
         * Tells a name computed by the NameGenerator apart from one the user typed.
         */
        CALCULATED_NAME, USER_DEFINED_NAME
    }

    /**
     * reset the name
     * 
     * @param s
     *            the new step name
     */
    void setName(String s);

    /**
     * @return name of this object
     */
    String getName();

    /**
     * @return the generated or user defined name.
     */
    NameType getNameType();

    /**
     * sets the new nametype to this object
     * 
     * @param nt
     *            name type
     */
    void setNameType(NameType nt);

    /**
     * Creates unique name within the scope of the TestCase
     * @param base - base name of the object 
     * @return base if base unique, or base_# where # is sequential digit.
     */
    String createUniqueName(String base);
}
