package com.obvelor.lisa.asset.util;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.asset.ModuleAsset;
import com.obvelor.lisa.asset.spec.Spec;
import com.obvelor.lisa.test.LisaException;
import com.obvelor.util.Dependencies;

/**
 * Intended to represent a reference to a class (possibly in a JAR) that may
 * or may not actually exist.
 */
public class ReflectionClassSpec extends AbstractSpecImpl {

    private final String className;
    private final String jarName;
    private final String jarLocation;

    /**
     * Uses the class name as the spec name, with no description and the basic category.
     */
    public ReflectionClassSpec(@NonNls String className, String jarName, String jarLocation) {
        super(className, null, Spec.CATEGORY_BASIC);
        this.className = className;
        this.jarName = jarName;
        this.jarLocation = jarLocation;
    }

    public ReflectionClassSpec(String name, String description, String category, @NonNls String className, String jarName, String jarLocation) {
        super(name, description, category);
        this.className = className;
        this.jarName = jarName;
        this.jarLocation = jarLocation;
    }

    public String getClassName() {
        return className;
    }

    public String getJarName() {
        return jarName;
    }

    public String getJarLocation() {
        return jarLocation;
    }

    /**
     * Attempts to load the specified class in order to verify
     * it exists on the classpath.
     *
     * @return the {@link Class} object for the loaded class.
     * @throws LisaException if the class was not found
     */
    public Class<?> loadClass() throws LisaException {
        try {
            // Initializes the class while loading it, so a failing static initializer raises an
            // error here and not on first use.
            return Class.forName(className, true, Dependencies.getClassLoader());
        } catch (NoClassDefFoundError ncdfe) {
            String exceptionText;
            if (jarName != null) {
                exceptionText = "Error loading class " + className + " from jar file " + jarName + ": " + ncdfe.getMessage();
            } else {
                exceptionText = "Error loading class " + className + ": " + ncdfe.getMessage();
            }
            // The original error is not passed as the cause, so only its message survives in the
            // thrown exception.
            throw new LisaException(exceptionText, null);
        } catch (ClassNotFoundException cnfe) {
            //NoClassDefFound and ClassNotFound are different, try to resolve.
            String exceptionText;
            // The class itself is absent; the message picks the most specific template from what
            // is known: JAR and location, JAR only, or just the class name.
            if (jarName != null) {
                if (jarLocation != null) {
                    exceptionText = ModuleAsset.resources.get("autogen.asset.util.ReflectionClassSpec.str.0", jarName, jarLocation);
                } else {
                    exceptionText = ModuleAsset.resources.get("autogen.asset.util.ReflectionClassSpec.str.1", jarName);
                }
            } else {
                exceptionText = ModuleAsset.resources.get("autogen.asset.util.ReflectionClassSpec.str.2", className);
            }
            throw new LisaException(exceptionText, null);
        }
    }

    /**
     * Returns the class name alone, which is what log and error messages built from this spec
     * show.
     */
    public String toString() {
        return className;
    }
}
