package com.obvelor.lisa.remoteproxy.common;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A snapshot of one bean property of a remote object: its name, type and value as text, taken
 * where the object lives so it can be shown on the client.
 */
public class RemoteObjectProperty implements Serializable {

    /**
     * Fixed so that snapshots taken in the container and read on the client agree on the
     * serialized form.
     */
    private static final long serialVersionUID = 1L;

    private final String propertyName;
    private final String propertyClassName;
    private final String propertyValue;

    public RemoteObjectProperty(String propertyName, String propertyClassName, String propertyValue) {
        this.propertyName = propertyName;
        this.propertyClassName = propertyClassName;
        this.propertyValue = propertyValue;
    }

    /**
     * Reads every readable bean property of the object.
     *
     * @param object the object
     * @return its properties; a property whose getter fails shows the failure as its value
     */
    public static RemoteObjectProperty[] getProperties(Object object) {
        List<RemoteObjectProperty> properties = new ArrayList<RemoteObjectProperty>();
        if (object == null) {
            return new RemoteObjectProperty[0];
        }
        BeanInfo beanInfo;
        try {
            beanInfo = Introspector.getBeanInfo(object.getClass());
        } catch (IntrospectionException e) {
            return new RemoteObjectProperty[0];
        }
        for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
            Method getter = pd.getReadMethod();
            // Skips write-only properties, indexed properties without plain access (their type is
            // null), and the "class" property every object has through getClass.
            if (getter == null || pd.getPropertyType() == null || "class".equals(pd.getName())) {
                continue;
            }
            String value;
            try {
                value = String.valueOf(getter.invoke(object));
            } catch (Exception e) {
                // Method.invoke wraps a getter's own exception in InvocationTargetException; its
                // cause is shown so the value names the real failure.
                value = String.valueOf(e.getCause() != null ? e.getCause() : e);
            }
            properties.add(new RemoteObjectProperty(pd.getName(), pd.getPropertyType().getName(), value));
        }
        // Properties come out in the order the BeanInfo lists them.
        return properties.toArray(new RemoteObjectProperty[properties.size()]);
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getPropertyClassName() {
        return propertyClassName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }
}
