/*
 * Supplies a field value read by reflection from a public field of the class that a
 * ReflectionClassSpec names. If the class or field is missing or the value is null, it falls back
 * to the default held by the superclass. getValue does the lookup lazily and caches the first
 * non-null result in value.
 */
package com.obvelor.lisa.asset.util;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.test.LisaException;

import java.lang.reflect.Field;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class-reflected {@link FieldValueSpec}.  Will attempt to dynamically
 * load the value at runtime from the referenced class, and will fall back
 * to a default-supplied value.
 */
public class ReflectionFieldValueSpec<T> extends FieldValueSpecImpl<T> {

    private static final Log logger = LogFactory.getLog(ReflectionFieldValueSpec.class);

    /**
     * classSpec.loadClass resolves the class, and constantName names the public field read from
     * it.
     */
    private final ReflectionClassSpec classSpec;
    private final String constantName;
    /**
     * Filled by the first getValue call. It stays null while both the reflected value and the
     * default are null, so the lookup runs again on every call.
     */
    private T value;

    public ReflectionFieldValueSpec(ReflectionClassSpec classSpec, @NonNls String constantName, final String name, final String description, @NonNls final T defaultValue) {
        this(classSpec, constantName, name, description, CATEGORY_BASIC, defaultValue);
    }

    public ReflectionFieldValueSpec(ReflectionClassSpec classSpec, @NonNls String constantName, final String name, final String description, final String category, @NonNls final T defaultValue) {
        super(name, description, category, defaultValue);
        this.classSpec = classSpec;
        this.constantName = constantName;
    }

    @Override
    public T getValue() {
        if (this.value == null) {
            T value = null;
            try {
                Class<?> clazz = classSpec.loadClass();
                Field f = clazz.getField(constantName);
                // The Class object is passed as the target, which works for a static field because
                // its target argument is ignored.
                value = (T) f.get(clazz);
            } catch (LisaException ignore) {//expected, if VSE is not included
            } catch (final RuntimeException ignore) {
            } catch (final NoSuchFieldException | IllegalAccessException ignore) {
                logger.warn("Class " + classSpec + " does not containg field " + constantName + ", it may be an unsupported version.");
            }

            // A null reflected value is handled like a failed lookup, so the superclass default
            // takes its place.
            if (value == null) {
                value = super.getValue();
            }

            this.value = value;
        }

        return this.value;
    }
}
