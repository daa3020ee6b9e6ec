package com.obvelor.lisa.dynexec.dtodatasets;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.dynexec.SimpleObj;
import com.obvelor.util.StrUtil;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Reflection helpers for JavaBean properties, collections and arrays,
 * used by the DTO data set code.
 */
public class JavaBeanUtils
{
    /**
     * special bean props we ignore reflection on
     */
    @NonNls
    private static final String[] BEANS_WE_SKIP = new String[]{"class"};

    /**
     * just get this class's props using the handlers
     */
    public static PropertyDescriptor[] getPropsFor(Class cls, boolean enableSpecialHandlers)
            throws IntrospectionException
    {
        // Handler props are returned as they are, without the name and write method filters below.
        if (enableSpecialHandlers && CustomDTOHandler.hasSpecialHandler(cls))
        {
            return CustomDTOHandler.getCustomProps(cls);
        }

        PropertyDescriptor[] pds = Introspector.getBeanInfo(cls).getPropertyDescriptors();

        LinkedList ll = new LinkedList();
        for (PropertyDescriptor pd : pds)
        {
            // skip special beans
            if (StrUtil.isStringInStrings(pd.getName(), BEANS_WE_SKIP, true))
            {
                continue;
            }

            // must have a write
            if (pd.getWriteMethod() == null)
            {
                continue;
            }

            ll.add(pd);
        }
        return (PropertyDescriptor[]) ll.toArray(new PropertyDescriptor[ll.size()]);
    }

    /**
     * get by searching through the object's psd list by name
     */
    public static PropertyDescriptor getPropFor(Object on, String fieldName, boolean enableSpecialHandlers)
            throws IntrospectionException
    {
        PropertyDescriptor[] pds = null;
        boolean custom = false;

        // just get this class's props using the handlers
        if (enableSpecialHandlers && CustomDTOHandler.hasSpecialHandler(on.getClass()))
        {
            pds = CustomDTOHandler.getCustomProps(on.getClass());
            custom = true;
        }
        else
        {
            pds = Introspector.getBeanInfo(on.getClass()).getPropertyDescriptors();
        }

        // find the prop into pds, note everything from custom is "good"
        for (PropertyDescriptor pd : pds)
        {
            // must have a write
            if ((!custom) && (pd.getWriteMethod() == null))
            {
                continue;
            }
            // if the name matches, ignoring case
            if (pd.getName().equalsIgnoreCase(fieldName))
            {
                return pd;
            }
        }
        return null;
    }

    /**
     * determine if this property type is simple (eg prim, prim-object)
     */
    public static boolean isSimple(Class beanClass)
    {
        return SimpleObj.isSimple(beanClass) || isSpecialCaseSimple(beanClass);
    }

    /**
     * then toss a few cases that look like simples
     */
    private static boolean isSpecialCaseSimple(Class beanClass)
    {
        String nm = beanClass.getName();

        // Dates and their subclasses match by assignability, while BigDecimal and BigInteger must
        // be exactly those classes.
        if (Date.class.isAssignableFrom(beanClass) || BigDecimal.class.getName().equals(nm) || BigInteger.class.getName().equals(nm))
        {
            return true;
        }
        return false;
    }

    /**
     * is this an array type
     *
     * @param beanClass class to check, null is ok
     * @return true if the class is an array
     */
    public static boolean isArrayType(Class beanClass)
    {
        return (beanClass != null) && beanClass.isArray();
    }

    /**
     * number of dimensions on the array
     *
     * @param arrayClass array class to check
     * @return -1 if not an array, or the dim count (eg Float[][] is 2)
     */
    public static int getDimensionCount(Class arrayClass)
    {
        // must be an array
        if (arrayClass == null)
        {
            return -1;
        }

        if (!arrayClass.isArray())
        {
            return -1;
        }

        // Array class names carry one '[' per dimension, e.g. "[[Ljava.lang.Float;" gives 2.
        String className = arrayClass.getName();
        char[] classNameChars = className.toCharArray();
        int dimensionCount = 0;

        for (char classNameChar : classNameChars)
        {
            if (classNameChar == '[')
            {
                dimensionCount++;
            }
        }
        return dimensionCount;
    }

    /**
     * Take its word on actual dim
     */
    public static int getDimensionCount(String className)
    {
        // must be an array
        if (className == null)
        {
            return -1;
        }

        char[] classNameChars = className.toCharArray();
        int dimensionCount = 0;

        for (char classNameChar : classNameChars)
        {
            if (classNameChar == '[')
            {
                dimensionCount++;
            }
        }
        return dimensionCount;
    }

    /**
     * is this a collection class
     *
     * @param clazz type to check
     * @return true if an add() exists
     */
    public static boolean isCollectionType(Class clazz)
    {
        return (getAddMethod(clazz) != null);
    }

    /**
     * true if the class, or for arrays its innermost component type, is an interface or
     * abstract and has no special handler
     */
    public static boolean isAbstractType(Class clazz)
    {
        if (clazz != null)
        {
            if (clazz.isArray())
            {
                Class componentType = clazz.getComponentType();
                while (componentType.isArray())
                {
                    componentType = componentType.getComponentType();
                }
                return (!componentType.isPrimitive()) && (!CustomDTOHandler.hasSpecialHandler(componentType)) && (componentType.isInterface() || Modifier.isAbstract(componentType.getModifiers()));
            }
            else
            {
                return (!clazz.isPrimitive()) && (!CustomDTOHandler.hasSpecialHandler(clazz)) && (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers()));
            }
        }
        return false;
    }

    /**
     * get the add() method, used for add'ing stuff to anything..
     */
    public static Method getAddMethod(Class containerClass)
    {
        try
        {
            // Only a public add taking exactly Object is found, e.g. a declared add(String) does
            // not match.
            return containerClass.getMethod("add", Object.class);
        }
        catch (Throwable tw) // NoSuchMethod, Security, yadda
        {
            return null;
        }
    }

    /**
     * returns the iterator method if it is there and returns an Iterator, else null
     */
    public static Method getIteratorMethod(Class clazz)
    {
        try
        {
            Method method = clazz.getMethod("iterator");
            // The return type must be exactly Iterator; a method declared to return a subtype is
            // treated as absent.
            if (method.getReturnType() != Iterator.class)
            {
                return null;
            }
            return method;
        }
        catch (NoSuchMethodException ignore)
        {
            return null;
        }
    }

    /**
     * pretty obvious
     */
    public static boolean isPropADate(Class propType)
    {
        return Date.class.isAssignableFrom(propType) || Calendar.class.isAssignableFrom(propType);
    }

    /**
     * determine if the passed in array class is one where the components are Simple Items
     * in which case several special rules go into affect
     *
     * @param beanClass class to check
     * @return true if the array's component type is a simple
     */
    public static boolean isSimpleArray(Class beanClass)
    {
        // Null is not accepted here, unlike isArrayType.
        if (!beanClass.isArray())
        {
            return false;
        }

        // get the type
        Class elementType = beanClass.getComponentType();

        // derive its a primitive
        return isSimple(elementType);
    }

    /**
     * determine if this is an enum array
     */
    public static boolean isEnumArray(Class beanClass)
    {
        if (!isSimpleArray(beanClass))
        {
            return false;
        }

        Class elementType = beanClass.getComponentType();

        return elementType.isEnum();
    }
}
