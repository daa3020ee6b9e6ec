package com.obvelor.util;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the classes that keep a fixed set of constant instances. Each constant has a name (the
 * value stored in documents) and a display text; the instances of each class are registered so
 * that a name can be resolved back to its constant, also after deserialization.
 */
public abstract class TypeSafeEnum implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * For each concrete class, its constants in order of construction. Guarded by synchronizing on
     * the map itself.
     */
    private static final Map<Class<?>, List<TypeSafeEnum>> CONSTANTS = new HashMap<Class<?>, List<TypeSafeEnum>>();

    private final String display;
    private final String name;

    /**
     * A constant shown as its name.
     */
    protected TypeSafeEnum(String name) {
        this(name, name);
    }

    protected TypeSafeEnum(String display, String name) {
        this.display = display;
        this.name = name;
        synchronized (CONSTANTS) {
            // getClass() is the concrete subclass, so each subclass has its own list and does not
            // share its parent's constants.
            List<TypeSafeEnum> list = CONSTANTS.get(getClass());
            if (list == null) {
                list = new ArrayList<TypeSafeEnum>();
                CONSTANTS.put(getClass(), list);
            }
            // A second constant with an existing name is still added, but resolve always returns
            // the earlier one.
            list.add(this);
        }
    }

    /**
     * @return the name, the value stored for the constant
     */
    public final String name() {
        return name;
    }

    /**
     * @return the constant of the class with the name
     * @throws InvalidObjectException if the class has no such constant
     */
    protected static TypeSafeEnum resolve(Class<? extends TypeSafeEnum> c, String name) throws InvalidObjectException {
        synchronized (CONSTANTS) {
            List<TypeSafeEnum> list = CONSTANTS.get(c);
            if (list != null) {
                for (TypeSafeEnum e : list) {
                    if (e.name.equals(name)) {
                        return e;
                    }
                }
            }
        }
        throw new InvalidObjectException("No " + c.getName() + " named '" + name + "'");
    }

    /**
     * A deserialized copy is replaced by the registered constant.
     */
    protected Object readResolve() throws ObjectStreamException {
        // Resolving by name gives back the registered instance, so == comparisons also hold for
        // constants that were deserialized.
        return resolve(getClass(), name);
    }

    /**
     * @return the display text
     */
    @Override
    public String toString() {
        return display;
    }
}
