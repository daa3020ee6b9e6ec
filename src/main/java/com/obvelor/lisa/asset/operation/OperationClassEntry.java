/*
 * Describes one registered operation class. The constructor loads each declared plugin interface
 * name into a Class and checks that the operation class implements it; if none are declared, it
 * falls back to a set holding only Operation. Through GraphUtils.BeforeAfter it gives the class
 * name plus the declared after and before name sets. The usage flags HIDDEN and EXPERIMENTAL
 * answer isInternal and isExperimental, and equality and hashing come from the superclass.
 */
package com.obvelor.lisa.asset.operation;

import com.obvelor.lisa.api.annotations.asset.operation.OperationClassUsage;
import com.obvelor.lisa.asset.TypeModelClassEntry;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.operation.OperationClassInfo;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.Dependencies;
import com.obvelor.util.GraphUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * {@link TypeModelClassEntry} implementation for Operations.
 */
public class OperationClassEntry extends TypeModelClassEntry<Operation<?>>
        implements GraphUtils.BeforeAfter {

    /**
     * One shared instance, not a copy, is assigned to every entry that declares no plugin types,
     * so changing the set returned by getPluginTypes() on any such entry changes it for all of
     * them.
     */
    private static final Set<Class<?>> DEFAULT_CLASS_SET = new HashSet<Class<?>>(
            1);
    static {
        DEFAULT_CLASS_SET.add(Operation.class);
    }

    private final Set<String> listThisAfter;
    private final Set<String> listThisBefore;
    private final Set<Class<?>> pluginTypes;
    private final Set<OperationClassUsage> usages;

    @SuppressWarnings("unchecked")
    public OperationClassEntry(OperationClassInfo opInfo) throws LisaException {
        super(opInfo);
        if (opInfo.getPluginTypes().length > 0) {
            pluginTypes = new HashSet<Class<?>>(opInfo.getPluginTypes().length);
            for (String s : opInfo.getPluginTypes()) {
                try {
                    // The class is loaded and initialized through the Dependencies class loader; a
                    // missing class is rethrown as a LisaException that keeps the original cause.
                    Class<?> type = Class.forName(s, true,
                            Dependencies.getClassLoader());
                    pluginTypes.add(type);
                    // The check asks whether the operation class is a subtype of the plugin type;
                    // for example, declaring java.lang.Runnable for a class that does not
                    // implement it aborts construction.
                    if (!type.isAssignableFrom(getTypeModelClass())) {
                        throw new LisaException(
                                "Class "
                                        + getTypeModelClass()
                                        + " does not implement annotated plugin interface "
                                        + type, null);
                    }

                } catch (ClassNotFoundException e) {
                    throw new LisaException(e.getMessage(), e);
                }
            }
        } else {
            pluginTypes = DEFAULT_CLASS_SET;
        }
        // Null arrays become immutable empty sets; given arrays are copied into HashSets, so
        // duplicate names collapse and later changes to the array are not seen.
        this.listThisAfter = (opInfo.getListThisAfter() == null) ? Collections
                .emptySet() : new HashSet<String>(Arrays.asList(opInfo
                .getListThisAfter()));
        this.listThisBefore = (opInfo.getListThisBefore() == null) ? Collections
                .emptySet() : new HashSet<String>(Arrays.asList(opInfo
                .getListThisBefore()));
        this.usages = (opInfo.getUsages() == null) ? Collections.emptySet()
                : new HashSet<OperationClassUsage>(Arrays.asList(opInfo
                        .getUsages()));
    }

    /** Copy constructor; the plugin types are copied, the other sets are shared. */
    public OperationClassEntry(OperationClassEntry source) {
        super(source);
        // A copy of an entry that uses the default set gets its own set rather than
        // DEFAULT_CLASS_SET.
        this.pluginTypes = new HashSet<Class<?>>(source.pluginTypes);
        this.listThisAfter = source.listThisAfter;
        this.listThisBefore = source.listThisBefore;
        this.usages = source.usages;
    }

    public Set<Class<?>> getPluginTypes() {
        return pluginTypes;
    }

    public boolean isInternal() {
        return usages.contains(OperationClassUsage.HIDDEN);
    }

    public boolean isExperimental() {
        return usages.contains(OperationClassUsage.EXPERIMENTAL);
    }

    /**
     * The ordering identity is the fully qualified class name, for example com.obvelor.Foo, not
     * the simple name.
     */
    public String getOrderName() {
        return getTypeModelClass().getName();
    }

    public Set<String> getOrderThisAfter() {
        return listThisAfter;
    }

    public Set<String> getOrderThisBefore() {
        return listThisBefore;
    }

    public Set<OperationClassUsage> getUsages() {
        return usages;
    }

    /**
     * Kept only to delegate: equality depends on TypeModelClassEntry alone, so the plugin, order
     * and usage sets play no part.
     */
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    public int hashCode() {
        return super.hashCode();
    }

}
