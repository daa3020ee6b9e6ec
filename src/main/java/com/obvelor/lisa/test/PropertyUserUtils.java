/*
 * Static helpers that gather the names of properties a state object reads or sets into a caller's
 * collection. autoFillPropsFromState passes each state value to autoFillPropsFromObject, which
 * picks a strategy by type. Key extraction from plain strings is delegated to
 * TestExec.getKeysFromString.
 */
package com.obvelor.lisa.test;

import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Util class to help with the PropertyUser interface
 */
public class PropertyUserUtils {
    
    private static Log cat = LogFactory.getLog("com.obvelor.lisa.test.PropertyUserUtils");

    public static void autoFillPropsFromState(Collection c, Map state, boolean getters) {
        if (state == null) {
            return;
        }

        for (Iterator i = state.values().iterator(); i.hasNext();) {
            Object o = i.next();
            autoFillPropsFromObject(c, o, getters);
        }
    }

    /**
     * Checks types in order: String, ParameterList, PropertyUser, then anything in java.lang.
     * Strings and ParameterLists contribute only when getters is true, so with getters false only
     * a PropertyUser can add names. A java.lang object such as an Integer is ignored, as is any
     * other type.
     */
    public static void autoFillPropsFromObject(Collection c, Object o, boolean getters) {
        if (o == null) {
            return;
        }

        if (o instanceof String) {
            if (getters) {
                fillGettersFromString(c, (String) o);
            }
        } else if (o instanceof ParameterList) {
            if (getters) {
                cat.debug("Note doing default prop getters on ParameterList");
                fillGettersFromParameterList(c, (ParameterList) o);
            }
        } else if (o instanceof PropertyUser) {
            PropertyUser d = (PropertyUser) o;
            if (getters) {
                d.fillAllPropertiesReferenced(c);
            } else {
                d.fillAllPropertiesSet(c);
            }
        } else if (o.getClass().getName().startsWith("java.lang.")) {
            cat.debug("Ignoring primitive object: " + o.getClass().getName());
            // ignore, primitive
        } else {
            cat.debug("Object in state doesn't support PropertyUser: " + o.getClass().getName());
        }
    }
    
    
    public static void fillGettersFromString(Collection c, String s) {
        if (s == null) {
            return;
        }
        TestExec.getKeysFromString(c, s);
    }

    /**
     * Adds every key as is, without scanning keys or values for references.
     */
    public static void addAllKeys(Collection c, ParameterList pl) {
        if (pl == null) {
            return;
        }

        String[] keys = pl.getKeyArray();

        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            c.add(key);
        }
    }

    /**
     * Skips the prop parameter, whose value fillSettersFromParameterList collects as a set
     * property. A property-typed parameter adds its value directly as a name, so value HOST adds
     * HOST; any other parameter has both its key and its value scanned.
     */
    public static void fillGettersFromParameterList(Collection c, ParameterList params) {
        if (params == null || params.size() == 0) {
            return;
        }

        for (int i = 0; i < params.size(); i++) {
            final Parameter p = params.get(i);
            if (p.getKey().equals("prop")) {
                continue;
            }
            // we handle property types.
            if (p.getType() != null && p.getType().equals(TestExec.PROPERTY_PARAM_TYPE)) {
                c.add(p.getValue());
            } else {
                fillGettersFromString(c, p.getKey());
                fillGettersFromString(c, p.getValue());
            }
        }
    }

    public static void fillSettersFromParameterList(Collection c, ParameterList params) {
        if (params == null || params.size() == 0) {
            return;
        }

        // just check for a "prop" param that's used for specifying
        // the property name
        final String v = params.get("prop");
        if (v != null) {
            c.add(v);
        }
    }

    /**
     * Scans every key and value; unlike fillGettersFromParameterList, prop is not skipped and
     * property-typed parameters get no special handling.
     */
    public static void addAllPropsWithBraceBrace(Collection c, ParameterList pl) {
        if (pl == null || pl.size() == 0) {
            return;
        }

        for (int i = 0; i < pl.size(); i++) {
            final Parameter p = pl.get(i);
            fillGettersFromString(c, p.getKey());
            fillGettersFromString(c, p.getValue());
        }
    }

}
