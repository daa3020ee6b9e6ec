package com.obvelor.lisa.dynexec.dtodatasets;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObject;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLObjectSerialization;
import com.obvelor.util.XMLUtils;

import java.awt.Component;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class to look at a DTO and figure out what collaborators it needs to
 * construct, and then write them out as a single XML data set.
 * <p/>
 * Has Pluggable Sub Handlers (CustomDTOHandler)
 */
public class DTOXMLWriter
{
    static Log cat = LogFactory.getLog("com.obvelor.lisa.dynexec.dtodatasets.DTOXMLWrite");

    public static final String BEANS_TAG = "DTObjects";

    // do our rudimentary path avoidance, process only classes we havent built yet
    private LinkedList processed = new LinkedList();

    /**
     * gives an object back
     *
     * @param class2DTO
     * @return -- a new DTO with all its substructures built
     */
    public static Object createDeepDTO(Class class2DTO) throws IllegalAccessException, InvocationTargetException, InstantiationException, IntrospectionException
    {
        // Only the root is built here; buildAllBeans then fills its writable properties depth
        // first.
        Object o = newInstance(class2DTO);

        DTOXMLWriter w = new DTOXMLWriter();
        w.buildAllBeans(o);

        return o;
    }

    /**
     * gives an object back
     *
     * @param class2DTO
     * @return -- a new DTO with all its substructures built
     */
    public static DynObject createDeepDTO(Class class2DTO, TestNodeInfo testNodeInfo, Component owner) throws IllegalAccessException, InvocationTargetException, InstantiationException, IntrospectionException
    {
        DynObject dynObject = newInstance(class2DTO, testNodeInfo, owner, true);
        // A null from the factory is passed back as null rather than thrown.
        if (dynObject != null)
        {
            try
            {
                Object value = dynObject.getValue();

                DTOXMLWriter w = new DTOXMLWriter();
                // Any checked exception from building the tree escapes to the caller; only
                // DynExecEx from getValue is logged and turned into null.
                w.buildAllBeans(value);

                return dynObject;
            }
            catch (DynExecEx dynExecEx)
            {
                cat.error("An unexpected exception occurred.", dynExecEx);

                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * gives an object back
     *
     * @param class2DTO the type of object you want
     * @return the new object
     */
    public static Object createShallowDTO(Class class2DTO) throws IllegalAccessException, InvocationTargetException, InstantiationException, IntrospectionException
    {
        return newInstance(class2DTO);
    }

    /**
     * gives an object back
     *
     * @param class2DTO the type of object you want
     * @return the new object
     */
    public static DynObject createShallowDTO(Class class2DTO, TestNodeInfo testNodeInfo, Component owner) throws IllegalAccessException, InvocationTargetException, InstantiationException, IntrospectionException
    {
        return newInstance(class2DTO, testNodeInfo, owner, true);
    }

    /**
     * writes a sample XML data set for the given DTO class
     *
     * @param os      the output stream, caller closes
     * @param class2DTO DTO to make
     */
    public static void generate(OutputStream os, Class class2DTO) throws IllegalAccessException, InstantiationException, InvocationTargetException, IntrospectionException
    {
        Object o = createDeepDTO(class2DTO);

        // The writer is flushed but not closed, so the caller keeps ownership of the stream.
        PrintWriter pw = new PrintWriter(os);

        XMLUtils.streamXMLHeader(pw);
        pw.println();
        pw.println();
        pw.println(ModuleLegacy.resources.get("dtoxml.topcomm"));
        XMLUtils.streamOpenTag(pw, BEANS_TAG);
        pw.println();
        // The whole tree goes out as one block nested inside the BEANS_TAG element.
        pw.println(XMLObjectSerialization.safeObjectToXML(o));
        pw.println();
        XMLUtils.streamCloseTag(pw, BEANS_TAG);

        pw.flush();
    }

    /**
     * make a value object of the given class
     */
    private static Object newInstance(Class clazz)
    {
        return DynObject.makeValueObj(clazz, null);
    }

    private static DynObject newInstance(Class clazz, TestNodeInfo testNodeInfo, Component owner, boolean useDeaultIfPossible)
    {
        return DynObject.makeDynObjectFrom(clazz, null, true, testNodeInfo, owner, useDeaultIfPossible);
    }

    /**
     * build up the object tree depth first
     *
     * @param o the object to work with
     * @throws IntrospectionException    when the objects cant be introspect
     * @throws InvocationTargetException when reflection fails out
     * @throws InstantiationException    when an object cant be built
     * @throws IllegalAccessException    when main reflection fails out
     */
    private void buildAllBeans(Object o)
            throws IntrospectionException, IllegalAccessException, InvocationTargetException, InstantiationException
    {
        // A null value, such as a factory that could not build the type, ends this branch without
        // error.
        if (o == null)
        {
            return;
        }

        Class cls = o.getClass();

        // Guard is per class, not per object, so a second property of an already seen type is left
        // unbuilt; this also stops endless recursion on self-referencing types.
        if (processed.contains(cls))
        {
            return;
        }

        // Marked before the properties are walked, so a cycle back to this class returns at the
        // check above.
        processed.add(cls);

        // fetch the props for the class, they are what we build against
        PropertyDescriptor[] props = JavaBeanUtils.getPropsFor(cls, false);

        // run against each one
        for (int i = 0; i < props.length; i++)
        {
            PropertyDescriptor prop = props[i];

            // build a simple generic object, leave it there
            ctorObject(o, prop);
        }
    }

    /**
     * construct the value to set on the Parent Object
     *
     * @param on   object to build the collaboration with
     * @param prop named set to build and store
     * @throws IntrospectionException    DFS
     * @throws IllegalAccessException    DFS
     * @throws InvocationTargetException DFS
     * @throws InstantiationException    DFS
     */
    private void ctorObject(Object on, PropertyDescriptor prop)
            throws IllegalAccessException, InstantiationException, InvocationTargetException, IntrospectionException
    {
        // PropertyDescriptor returns null for an indexed property with no plain accessor; such
        // properties are skipped.
        Class propType = prop.getPropertyType();

        // we ignore bad metadata
        if (propType == null)
        {
            return;
        }

        // special handlers deal with it
        if (CustomDTOHandler.hasSpecialHandler(prop.getPropertyType()))
        {
            Object simple = CustomDTOHandler.makeYourDTO(prop.getPropertyType(), null);
            invokeWriter(on, prop, simple);
        }
        // simples no worries
        else if (JavaBeanUtils.isSimple(propType))
        {
            Object simple = newInstance(propType);
            invokeWriter(on, prop, simple);
        }
        // simple arrays, a one hit wonder
        else if (JavaBeanUtils.isSimpleArray(propType))
        {
            // A one element array is enough for a sample, e.g. int[] becomes an array holding one
            // default int.
            Object array = Array.newInstance(propType.getComponentType(), 1);
            Object arrayEl = newInstance(propType.getComponentType());
            Array.set(array, 0, arrayEl);
            invokeWriter(on, prop, array);
        }

        // other arrays are built out as collections
        else if (JavaBeanUtils.isArrayType(propType))
        {
            // Reached only for arrays of non simple components; non-array collection types fall to
            // the interface or complex branches below.
            buildOutCollection(on, prop);
        }
        // if interface, cant do much
        else if (propType.isInterface())
        {
            cat.info(ModuleLegacy.resources.get("dtoxml.interfacemsg") + propType.getName());
        }
        // finally, do a single complex type member, should recurse down to build it
        else
        {
            // Built before being set, so the parent receives a fully populated child.
            Object child = newInstance(propType);

            buildAllBeans(child);

            invokeWriter(on, prop, child);
        }
    }

    /**
     * discriminates the type, and then builds a one element sample collection or array
     */
    private void buildOutCollection(Object parentObj, PropertyDescriptor prop)
            throws IllegalAccessException, InvocationTargetException, InstantiationException, IntrospectionException
    {
        Class containerClass = prop.getPropertyType();

        // generic list or set
        Method addMethod = JavaBeanUtils.getAddMethod(containerClass);
        Object collObj = null;

        // coll support if not an array and add method exists
        if (!containerClass.isArray() && addMethod != null)
        {
            // An interface cannot be instantiated, so a concrete HashSet or ArrayList stands in;
            // any other interface leaves collObj null.
            if (containerClass.isInterface())
            {
                if (Set.class.isAssignableFrom(containerClass))
                {
                    HashSet hs = new HashSet();
                    hs.add(ModuleLegacy.resources.get("dtoxml.setobject"));
                    collObj = hs;
                }
                else if (List.class.isAssignableFrom(containerClass))
                {
                    ArrayList ll = new ArrayList();
                    ll.add(ModuleLegacy.resources.get("dtoxml.listobject"));
                    collObj = ll;
                }
            }
            else
            {
                collObj = newInstance(containerClass);
                // A placeholder string is added, so the sample shows one element regardless of the
                // declared element type.
                addMethod.invoke(collObj, ModuleLegacy.resources.get("dtoxml.collobject"));
            }
        }

        // array, build a test array
        else if (containerClass.isArray())
        {
            collObj = Array.newInstance(containerClass.getComponentType(), 1);
            Object arrayEl = newInstance(containerClass.getComponentType());
            // Unlike the simple array branch, the element is itself built out depth first before
            // being stored.
            buildAllBeans(arrayEl);
            Array.set(collObj, 0, arrayEl);
        }

        // fall thru and invoke with what we got
        if (collObj == null)
        {
            cat.error(ModuleLegacy.resources.get("dtoxml.badcollmsg") + containerClass.getName());
        }
        else
        {
            invokeWriter(parentObj, prop, collObj);
        }
    }

    /**
     * invokes the setter/writer on a Parent with the contained object
     */
    private static void invokeWriter(Object parent, PropertyDescriptor pd, Object containedObj)
    {
        Method method = pd.getWriteMethod();
        Object[] params = {containedObj};

        try
        {
            // Failures from the setter are logged at debug level only, so a property that cannot
            // be set is quietly left as it was.
            method.invoke(parent, params);
        }
        catch (Exception e)
        {
            cat.debug("An error occurred invoking a method during object construction, method=" + method.toString(), e);
        }
    }

    /**
     * write a sample XML data set for a DTO class to a file
     */
    @NonNls
    public static void main(String[] args) throws Throwable
    {
        // An Environment must exist before lisa properties and the class loader below can be used.
        new Environment("TestXLS");

        if (args.length != 2)
        {
            cat.info("Pass the FQN of the DTO class you want to write and the file to write it to, we'll do a sample");
            cat.info("of com.obvelor.examples.dto.OrderDTO {{LISA_HOME}}/tmp/orderdto.xls");
            // With the wrong argument count a built in sample class and output path are used
            // instead of exiting.
            args = new String[]{"com.obvelor.lisa.dynexec.TPSimple", "{{LISA_HOME}}/tmp/tpsimple.xml"};
        }

        // The path may hold a {{LISA_HOME}} style token, which is resolved here before the file is
        // opened.
        String fname = TestExec.lookupLisaPropsValue(args[1]);
        FileOutputStream fos = new FileOutputStream(fname);
        generate(fos, Environment.getClassLoader().loadClass(args[0]));
        fos.close();

        String xml = StreamHelp.readFileIntoString(fname);
        cat.info(xml);
    }
}
