/*
 * Binds each entry of a payload spec map to a setter and getter name on a class described by
 * ReflectionClassSpec, so map values can be pushed into an object and pulled back out by
 * reflection. writeToObject walks the map's value pairs and calls each entry's setter.
 * readFromObject walks the templates, calls each getter and stores non-null results as map values.
 * Read and write class specs may differ; the single-spec constructors use one for both. Each
 * ReflectionTemplateEntry resolves its Method objects lazily against those class specs and caches
 * them after a successful lookup.
 */
package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.AssetContext;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.util.ReflectionClassSpec;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.Dependencies;
import com.obvelor.util.KeyValuePair;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

/**
 * Map of payload specs that are written to and read from an object through its setters and getters.
 */
public class SpecObjectSetterMap extends SpecPayloadMap<SpecObjectSetterMap, SpecObjectSetterMap.ReflectionTemplateEntry>
{
    /**
     * Class whose getters readFromObject resolves; writeClassSpec is the class whose setters
     * writeToObject resolves.
     */
    private final ReflectionClassSpec readClassSpec;
    private final ReflectionClassSpec writeClassSpec;

    public SpecObjectSetterMap(final @NonNls String tag, final String name, final String description, final String category,
            final ReflectionClassSpec classSpec)
    {
        this(tag, name, description, category, classSpec, classSpec);
    }

    public SpecObjectSetterMap(final @NonNls String tag, final String name, final String description, final String category,
            final ReflectionClassSpec readClassSpec, final ReflectionClassSpec writeClassSpec)
    {
        super(tag, name, description, category);
        this.readClassSpec = readClassSpec;
        this.writeClassSpec = writeClassSpec;
    }

    public SpecObjectSetterMap(@NonNls String tag, ReflectionClassSpec readClassSpec, ReflectionClassSpec writeClassSpec)
    {
        this(tag, null, null, CATEGORY_BASIC, readClassSpec, writeClassSpec);
    }

    public SpecObjectSetterMap(@NonNls String tag, ReflectionClassSpec classSpec)
    {
        this(tag, null, null, CATEGORY_BASIC, classSpec, classSpec);
    }

    public SpecObjectSetterMap(final @NonNls String tag, final ReflectionClassSpec classSpec, final SpecObjectSetterMap template)
    {
        this(tag, classSpec, classSpec, template);
    }

    public SpecObjectSetterMap(final @NonNls String tag, final ReflectionClassSpec readClassSpec, final ReflectionClassSpec writeClassSpec,
            final SpecObjectSetterMap template)
    {
        this(tag, null, null, CATEGORY_BASIC, readClassSpec, writeClassSpec);

        // Only the template definitions are taken over, each re-added with its own setter and
        // getter names. The template's class specs and values are not copied; the class specs come
        // from the parameters.
        for (final ReflectionTemplateEntry templateEntry : template.getTemplates().values())
        {
            addTemplate(templateEntry.getTemplateParameter(), templateEntry.getSetterName(), templateEntry.getGetterName());
        }
    }

    public SpecObjectSetterMap(final SpecObjectSetterMap template)
    {
        // Unlike the template-based constructor above, this copy also shares the template's class
        // spec references.
        super(template);

        this.readClassSpec = template.readClassSpec;
        this.writeClassSpec = template.writeClassSpec;
    }

    public ReflectionClassSpec getReadClassSpec()
    {
        return readClassSpec;
    }

    public ReflectionClassSpec getWriteClassSpec()
    {
        return writeClassSpec;
    }

    public ReflectionTemplateEntry addTemplate(final SpecPayload<?> specParameter)
    {
        // The tag is appended without any case change, so tag Timeout gives setTimeout and
        // getTimeout, while tag timeout gives settimeout and gettimeout.
        return addTemplate(specParameter, "set" + specParameter.getTag(), "get" + specParameter.getTag());
    }

    public ReflectionTemplateEntry addTemplate(final SpecPayload<?> specParameter, final String setterName, final String getterName)
    {
        final ReflectionTemplateEntry entry = new ReflectionTemplateEntry(specParameter.cloneMetaData(), setterName, getterName);
        addTemplate(entry);
        return entry;
    }

    @Override
    public void addTemplate(final ReflectionTemplateEntry entry)
    {
        super.addTemplate(entry);
    }

    public void writeToObject(final AssetContext context, final Object object) throws LisaException
    {
        writeToObject(context, object, null);
    }

    public void writeToObject(final AssetContext context, final Object object, final Set<String> omitKeys) throws LisaException
    {
        // With no map values there is nothing to write, and the object is left untouched.
        if (mapList == null)
        {
            return;
        }
        for (final KeyValuePair<ReflectionTemplateEntry, SpecPayload<Object>> entry : mapList)
        {
            // omitKeys is matched against the template entry's key; a null set omits nothing.
            if (omitKeys != null && omitKeys.contains(entry.getKey().getKey()))
            {
                continue;
            }
            // The first failing entry stops the loop and its parameter name is added to the
            // message. Setters already called for earlier entries stay applied.
            try
            {
                final Object value = entry.getValue().getValueInstance(context);
                entry.getKey().writeToObject(object, value);
            }
            catch (final LisaException e)
            {
                throw new LisaException(ModuleAsset.resources.get("autogen.asset.spec.SpecObjectSetterMap.str.0",
                        new String[]{entry.getKey().getTemplateParameter().getName(), e.getMessage()}), e);
            }
        }
    }

    public String readFromObject(final AssetContext context, final Object object)
    {
        try
        {
            // Iterates the declared templates, not mapList, and stores each non-null getter result
            // under the template's key. A null result leaves that key's current value untouched.
            for (final Map.Entry<String, ReflectionTemplateEntry> entry : getTemplates().entrySet())
            {
                final Object value = entry.getValue().readFromObject(object);
                if (value != null)
                {
                    setValueInstance(context, entry.getKey(), value);
                }
            }

            return null;
        }
        catch (final LisaException e)
        {
            // Errors are returned as a message instead of thrown, and null means success. Values
            // set before the failing entry remain in place.
            return e.getMessage();
        }
    }

    /**
     * Inner class, so lookups use the enclosing map's read and write class specs, and its tag
     * appears in error messages. A null setterName or getterName makes that direction a no-op.
     */
    public class ReflectionTemplateEntry extends TemplateEntry<ReflectionTemplateEntry>
    {
        private final String setterName;
        private final String getterName;
        private Method setter;
        private Method getter;

        public ReflectionTemplateEntry(final SpecPayload<?> specTemplate, final String setterName, final String getterName)
        {
            super(specTemplate);
            this.setterName = setterName;
            this.getterName = getterName;
        }

        protected String getParameterType()
        {
            return getTemplateParameter().getType();
        }

        public String getSetterName()
        {
            return setterName;
        }

        public String getGetterName()
        {
            return getterName;
        }

        /**
         * Reports whether this entry can be written. If either class cannot be loaded here, the
         * answer is true, as it is for a null setterName. Otherwise it is true only when getSetter
         * resolves a method. The getter is not checked.
         */
        public boolean isSupported()
        {
            try
            {
                getReadClassSpec().loadClass();
                if (getWriteClassSpec() != getReadClassSpec())
                {
                    getWriteClassSpec().loadClass();
                }
            }
            catch (final LisaException e)
            {
                // the class may not be available here; treat as supported
                return true;
            }

            try
            {
                if (setterName == null)
                {
                    // no setter means there is nothing to write
                    return true;
                }
                if (getSetter() != null)
                {
                    return true;
                }
            }
            catch (final LisaException e)
            {
            }

            return false;
        }

        public void writeToObject(final Object object, final Object value) throws LisaException
        {
            if (setterName == null)
            {
                return;
            }
            final Method setter = getSetter();

            try
            {
                // Method.invoke wraps exceptions thrown by the setter in
                // InvocationTargetException. Those and access errors are rethrown as LisaException
                // carrying the map's tag and the object's class.
                setter.invoke(object, value);
            }
            catch (final IllegalAccessException | InvocationTargetException e)
            {
                throw new LisaException(
                        ModuleAsset.resources.get("autogen.asset.util.ReflectionPayloadSpec.str.1",
                                new Object[]{SpecObjectSetterMap.this.getTag(), object.getClass(), e.getMessage()}),
                        e);
            }
        }

        /**
         * Returns null both when no getter name is set and when no getter is found; the outer
         * readFromObject treats null as nothing to store.
         */
        public Object readFromObject(final Object object) throws LisaException
        {
            if (getterName == null)
            {
                return null;
            }
            final Method getter = getGetter();
            if (getter == null)
            {
                return null;
            }

            try
            {
                return getter.invoke(object);
            }
            catch (final IllegalAccessException | InvocationTargetException e)
            {
                throw new LisaException(
                        ModuleAsset.resources.get("autogen.asset.util.ReflectionPayloadSpec.str.1",
                                new Object[]{SpecObjectSetterMap.this.getTag(), object.getClass(), e.getMessage()}),
                        e);
            }
        }

        private Method getSetter() throws LisaException
        {
            Method setter = this.setter;
            if (setter == null)
            {
                // A failure to load the write class surfaces as LisaException to the caller.
                final Class<?> objectClass = getWriteClassSpec().loadClass();
                final String parameterType = getParameterType();

                final Class<?> parameterClass;
                try
                {
                    // The template's type string is taken as a fully qualified class name and
                    // loaded through the shared dependency class loader.
                    parameterClass = Dependencies.getClassLoader().loadClass(parameterType);
                }
                catch (final ClassNotFoundException x)
                {
                    throw new LisaException(ModuleAsset.resources.get("autogen.asset.util.ReflectionClassSpec.str.2",
                            new String[]{parameterType}), null);
                }

                try
                {
                    // getMethod finds only public methods, inherited ones included, with exactly
                    // this parameter type.
                    setter = objectClass.getMethod(setterName, parameterClass);
                }
                catch (final NoSuchMethodException e)
                {
                    // fall back to the primitive type of a wrapper class
                    try
                    {
                        // Wrapper classes expose their primitive class as the static field TYPE,
                        // so a parameter type of java.lang.Integer also finds a setter taking int.
                        // Classes without TYPE fall through to the error below.
                        final Field primitiveTypeField = parameterClass.getField("TYPE");
                        if (primitiveTypeField != null)
                        {
                            setter = objectClass.getMethod(setterName, (Class) primitiveTypeField.get(parameterClass));
                        }
                    }
                    catch (final NoSuchFieldException | NoSuchMethodException | IllegalAccessException e1)
                    {
                        // no usable setter; reported below
                    }
                }

                if (setter == null)
                {
                    throw new LisaException(
                            ModuleAsset.resources.get("autogen.asset.util.ReflectionPayloadSpec.str.0",
                                    new Object[]{setterName, objectClass}), null);
                }
                // Only a successful lookup is cached; after a failure, each later call repeats the
                // lookup and throws again.
                this.setter = setter;
            }
            return setter;
        }

        private Method getGetter() throws LisaException
        {
            Method getter = this.getter;
            if (getter == null)
            {
                final Class<?> objectClass = getReadClassSpec().loadClass();
                try
                {
                    // The getter must be a public no-argument method. When it is absent, null is
                    // returned, and since nothing is cached the lookup is retried on the next
                    // call.
                    getter = objectClass.getMethod(getterName);
                }
                catch (final NoSuchMethodException e)
                {
                }

                if (getter == null)
                {
                    return null;
                }
                this.getter = getter;
            }
            return getter;
        }

        /**
         * Equality and hash come from TemplateEntry; the cached Method fields play no part in
         * them.
         */
        @Override
        public boolean equals(Object o)
        {
            return super.equals(o);
        }

        @Override
        public int hashCode()
        {
            return super.hashCode();
        }
    }
}
