package com.obvelor.lisa.test;

import java.util.Collection;

/**
 *  Interface to implement if you want the auto-property function to work with your included class
 */
public interface PropertyUser {
    /**
     * @param toFill are the properties that you referenced or will reference
     */
    public void fillAllPropertiesReferenced(Collection toFill);

    /**
     * @param toFill are the properties that you set or create
     */
    public void fillAllPropertiesSet(Collection toFill);
}
