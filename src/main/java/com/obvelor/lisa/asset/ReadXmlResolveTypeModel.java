package com.obvelor.lisa.asset;

/**
 * Interface implemented by reference only {@link TypeModel}s.
 *
 * @param <C> the context class
 * @param <T> this
 */
public interface ReadXmlResolveTypeModel<C, T extends TypeModel<C, T>> extends TypeModel<C, T> {

    /**
     * Resolve references from inside this model during {@link java.io.Serializable} readResolve.
     *
     * @param runtimeContext the run time {@link AssetContext}
     * @return newly created object
     */
    T readXmlResolve(AssetContext runtimeContext);

}
