package com.obvelor.lisa.adaptable;

/**
 * An object that can give a view of itself as another type.
 */
public interface Adaptable {

    /**
     * @param adapterType the type wanted
     * @return this object seen as the type, or null when it cannot be
     */
    <T> T adaptTo(Class<T> adapterType);
}
