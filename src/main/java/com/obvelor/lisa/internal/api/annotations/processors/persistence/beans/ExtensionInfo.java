package com.obvelor.lisa.internal.api.annotations.processors.persistence.beans;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base of the information beans built from the extension annotations (modules, steps, filters,
 * assertions, companions, data sets, asset and payload classes). Two infos are equal when they
 * are of the same kind and describe the same annotated class.
 */
public abstract class ExtensionInfo implements Persistable {
    private static final long serialVersionUID = 1L;
    private static final Log log = LogFactory.getLog(ExtensionInfo.class);

    private String annotatedClass;

    protected ExtensionInfo() {
    }

    protected ExtensionInfo(String annotatedClass) {
        this.annotatedClass = annotatedClass;
    }

    public String getAnnotatedClass() {
        return annotatedClass;
    }

    /**
     * No kind of info defines how two of its instances combine, so the later one is kept and the
     * clash is logged.
     */
    public Persistable merge(Persistable other) {
        // Passing null or this itself logs nothing.
        if (other != null && other != this) {
            log.warn("Two " + getClass().getSimpleName() + " entries found for " + annotatedClass + "; the last one read is used");
        }
        // null keeps this; any other bean replaces it.
        return other == null ? this : other;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes, not instanceof, keeps a StepInfo and a ModuleInfo of the same
        // class unequal, and keeps equals symmetric across subclasses.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        String other = ((ExtensionInfo) o).annotatedClass;
        return annotatedClass == null ? other == null : annotatedClass.equals(other);
    }

    @Override
    public int hashCode() {
        // The class takes part in the hash as it does in equals, so equal infos always hash alike.
        return getClass().hashCode() * 31 + (annotatedClass == null ? 0 : annotatedClass.hashCode());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + annotatedClass + "]";
    }
}
