/*
 * A payload map whose template entries take their map key from a public String field, looked up by
 * name on a class loaded through a ReflectionClassSpec. If that lookup cannot produce a String,
 * the entry falls back to a default key. addTemplate builds an entry and registers it with the
 * map. getMapKey resolves the key on its first call and caches any non-null result, so the
 * reflection runs again only while the result is still null.
 */
package com.obvelor.lisa.asset.spec;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.util.ReflectionClassSpec;
import com.obvelor.lisa.test.LisaException;

import java.lang.reflect.Field;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A payload map whose template keys are read from public String constants of a class,
 * falling back to a default key when the constant can't be resolved.
 */ 
public class SpecKeyConstantMap extends SpecPayloadMap<SpecKeyConstantMap, SpecKeyConstantMap.KeyConstantTemplateEntry> {

    private static final Log logger = LogFactory.getLog(SpecKeyConstantMap.class);

    public SpecKeyConstantMap(@NonNls String tag, String name, String description, String category) {
        super(tag, name, description, category);
    }

    public SpecKeyConstantMap(SpecKeyConstantMap template) {
        super(template);
    }

    /**
     * Registers the entry through the superclass and returns the same entry object.
     */
    public KeyConstantTemplateEntry addTemplate(ReflectionClassSpec constantClassSpec, String constantName, String defaultMapKey, SpecPayload<?> specParameter) {
        KeyConstantTemplateEntry entry = new KeyConstantTemplateEntry(specParameter, constantClassSpec, constantName, defaultMapKey);
        addTemplate(entry);
        return entry;
    }

    public static class KeyConstantTemplateEntry extends SpecPayloadMap.TemplateEntry<KeyConstantTemplateEntry> {
        
        private final ReflectionClassSpec constantClassSpec;
        private final String constantName;
        private final String defaultMapKey;

        /**
         * Cached key, null until getMapKey first produces a non-null key.
         */
        private String mapKey;

        public KeyConstantTemplateEntry(SpecPayload<?> specTemplate, ReflectionClassSpec constantClassSpec, String constantName, String defaultMapKey) {
            super(specTemplate);
            this.constantClassSpec = constantClassSpec;
            this.constantName = constantName;
            this.defaultMapKey = defaultMapKey;
        }

        @Override
        public String getMapKey() {
            String mapKey = this.mapKey;
            if(mapKey == null) {
                // With no class spec, reflection is skipped and the default key is used.
                if(constantClassSpec != null) {
                    try {
                        Class<?> keyClass = constantClassSpec.loadClass();
                        Field field = keyClass.getField(constantName);
                        if(field != null) {
                            // For a static field the object argument is ignored; a non-static
                            // field makes Field.get throw IllegalArgumentException, which the
                            // RuntimeException handler below absorbs.
                            Object value = field.get(keyClass);
                            // A field holding a non-String value, or null, is ignored, and the
                            // default key applies.
                            if(value instanceof String) {
                                mapKey = (String)value;
                            }
                        }
                    } catch (LisaException e) {
                        // Ignore ClassNotFound
                    } catch (RuntimeException e) {
                        // Ignore version issues
                    } catch (IllegalAccessException e) {
                        logger.warn("Class " + constantClassSpec + " does not containg field " + constantName + ", it may be an unsupported version.");
                    } catch (NoSuchFieldException e) {
                        logger.warn("Class " + constantClassSpec + " does not containg field " + constantName + ", it may be an unsupported version.");
                    }
                }
                // Every failure path ends here: a missing class, a missing or inaccessible field,
                // or a non-String value all yield defaultMapKey.
                if(mapKey == null) {
                    mapKey = defaultMapKey;
                }
                // If defaultMapKey is null, nothing useful is cached and the next call repeats the
                // reflection.
                this.mapKey = mapKey;
            }
            return mapKey;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o);
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }
    }
}
