package com.obvelor.lisa.asset;

import com.obvelor.lisa.app.Resources;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.internal.api.annotations.processors.persistence.beans.asset.TypeModelClassInfo;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.Dependencies;

import java.lang.annotation.Annotation;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An entry in the TypeModelLibrary which represents a typename and model class for that type.
 *
 * @param <T> the class implementing TypeModel
 */
public abstract class TypeModelClassEntry<T extends TypeModel<?, ?>> implements Spec {

    private static final Log logger = LogFactory.getLog(TypeModelClassEntry.class);

    /**
     * The runtime class
     */
    private final Class<? extends T> typeModelClass;

    /**
     * The XML tag associated with this class, EG "SIP", "Variable", "XPath", "WSDL"
     */
    private final String tag;

    /**
     * The specific type of this class
     */
    private final String type;

    /**
     * The specific sub-types this class supports
     */
    private final Set<String> subTypes;

    private final String className;
    private final String classDescription;
    private final String typeName;
    private final String categoryName;

    /**
     * @param info the {@link TypeModelClassInfo} to use for build the implementation
     * @throws LisaException if the annotated class cannot be loaded
     */
    public TypeModelClassEntry(TypeModelClassInfo info) throws LisaException {
        Class clazz;
        try {
            // The class is loaded and initialised through the shared dependency class loader; a
            // missing class becomes a LisaException with the original as its cause.
            clazz = Class.forName(info.getAnnotatedClass(), true, Dependencies.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new LisaException(e.getMessage(), e);
        }

        this.typeModelClass = clazz;

        this.tag = info.getTag();

        this.type = info.getType();

        // A null sub-type array becomes an empty immutable set, so getSubTypes returns non-null
        // for entries built from info.
        this.subTypes = info.getSubTypes() == null
            ? Collections.<String>emptySet()
            : new HashSet<>(Arrays.asList(info.getSubTypes()));

        // Display strings are resolved once at construction in the current locale and are not
        // refreshed later.
        this.className = Resources.get(info.getClassI18N());
        this.classDescription = Resources.get(info.getDescriptionI18N());
        this.typeName = Resources.get(info.getTypeI18N());
        this.categoryName = Resources.get(info.getCategoryI18N());
    }

    /**
     * Clone the base.
     *
     * @param base the base version.
     */
    protected TypeModelClassEntry(TypeModelClassEntry<? extends T> base) {
        this.typeModelClass = base.typeModelClass;
        this.tag = base.tag;
        this.type = base.type;
        // The sub-type set is shared with the base, not copied.
        this.subTypes = base.subTypes;
        this.className = base.className;
        this.classDescription = base.classDescription;
        this.typeName = base.typeName;
        this.categoryName = base.categoryName;
    }

    /**
     * Creates an entry with all fields set to null.
     */
    protected TypeModelClassEntry() {
        // Every field is null here, so equals, hashCode and newInstance throw NullPointerException
        // on such an entry unless a subclass overrides them.
        this.typeModelClass = null;
        this.tag = null;
        this.type = null;
        this.subTypes = null;
        this.className = null;
        this.classDescription = null;
        this.typeName = null;
        this.categoryName = null;
    }

    //================================================================================
    //   Abstract methods
    //================================================================================

    public abstract boolean isInternal();

    public abstract boolean isExperimental();

    //================================================================================
    //   Useful methods
    //================================================================================

    protected <U> void detectUsage(Set<U> usages, U usage, Class<?> usageClass) {
        detectUsage(usages, usage, usageClass, null);
    }

    /**
     * Adds the usage when the model class implements usageClass and, if annotationClass is given,
     * carries that annotation; otherwise a previously declared usage is removed and a warning is
     * logged.
     */
    protected <U> void detectUsage(Set<U> usages, U usage, Class<?> usageClass, Class<? extends Annotation> annotationClass) {

        if (usageClass.isAssignableFrom(getTypeModelClass())
            && (annotationClass == null
               || getTypeModelClass().getAnnotation(annotationClass) != null)) {

            usages.add(usage);

        } else if (usages.remove(usage)) {

            logger.warn("Usage " + usage + " was erroneously declared for class " + getTypeModelClass());
        }
    }

    /**
     * Create a new instance of TypeModel for this entry.
     *
     * @return the new instance
     * @throws LisaException if unable to create an instance
     */
    public T newInstance() throws LisaException {
        try {
            // Needs an accessible no-argument constructor; an exception thrown by that constructor
            // itself is not wrapped here.
            return typeModelClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new LisaException(ModuleAsset.resources.get("autogen.asset.TypeModelClassEntry.str.0", typeModelClass, e.getMessage()), e);
        }
    }

    /**
     * @return the runtime class
     */
    public Class<? extends T> getTypeModelClass() {
        return typeModelClass;
    }

    /**
     * @return The XML tag associated with this entry, EG "SIP", "Variable", "XPath", "WSDL"
     */
    public String getTag() {
        return tag;
    }

    /**
     * @return the specific type of this class
     */
    public String getType() {
        return type;
    }

    /**
     * @return the specific sub-types this class supports
     */
    public Set<String> getSubTypes() {
        return subTypes;
    }

    /**
     * @return the class name for this entry.
     */
    public String getClassName() {
        return className;
    }

    /**
     * @return the class description for this entry.
     */
    public String getClassDescription() {
        return classDescription;
    }

    /**
     * @return the type name for this entry.
     */
    public String getTypeName() {
        return typeName;
    }

    /**
     * @return the category name for this entry.
     */
    public String getCategoryName() {
        return categoryName;
    }

    //================================================================================
    //   Spec interface
    //================================================================================

    @Override
    public String getName() {
        return getClassName();
    }

    @Override
    public String getDescription() {
        return getClassDescription();
    }

    @Override
    public String getCategory() {
        return getCategoryName();
    }

    //================================================================================
    //   Object methods
    //================================================================================

    @Override
    public String toString() {
        return getClassName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TypeModelClassEntry<?> that = (TypeModelClassEntry) o;

        // Entries are equal when they have the same runtime class and the same entry subclass;
        // tag, type and names are ignored.
        if (!typeModelClass.equals(that.typeModelClass)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return typeModelClass.hashCode();
    }
}
