/*
 * Key/value pair for property lists, with static helpers that turn a Map into a Vector of pairs
 * and back into a Hashtable, write one pair as a Prop XML element, and load a property file into a
 * ParameterList. readPropertyFile picks the format by file name, and its XML branch reads the same
 * name and value attributes that writeXML writes.
 */
package com.obvelor.lisa.editor;

import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * A key/value property.
 */
public class PropertyInfo
{

    /**
     * Shared by all instances; each no-argument construction takes the next number, so keys go
     * key0, key1 and so on.
     */
    private static int counter = 0;

    public String      key;
    public String      value;

    public static Vector migrate(Map ps)
    {
        Vector props = new Vector();
        // A null map gives an empty Vector instead of null.
        if (ps == null)
            return props;
        Iterator e = ps.entrySet().iterator();
        while (e.hasNext())
        {
            Map.Entry me = (Map.Entry)e.next();
            // Keys and values are cast to String, so a map holding other types throws
            // ClassCastException.
            props.add(new PropertyInfo((String)me.getKey(), (String)me.getValue()));
        }
        return props;
    }

    public static Hashtable convertToHashtable(Vector props)
    {
        Hashtable ht = new Hashtable();
        Iterator i = props.iterator();
        while (i.hasNext())
        {
            PropertyInfo pi = (PropertyInfo)i.next();
            // For a repeated key the later pair overwrites the earlier one, and a null key or
            // value makes Hashtable throw NullPointerException.
            ht.put(pi.key, pi.value);
        }
        return ht;
    }

    // ctors

    public PropertyInfo()
    {
        key = "key" + counter++;
        value = "value";
    }

    public PropertyInfo(String k, String v)
    {
        key = k;
        value = v;
    }

    @Override
	public String toString()
    {
        return key + "=" + value;
    }

    public void getStateParameters(ParameterList state)
    {
        state.addParameter(new Parameter(key, value));
    }

    public void writeXML(PrintWriter ps)
    {
        ps.print("    <Prop name=\"" + XMLUtils.encodeString(key) + "\"");
        ps.print(" value=\"" + XMLUtils.encodeString(value) + "\" />");
        ps.println();
        ps.flush();
    }

    // reads a property file, either XML <Prop> elements or an encrypted name-value file

    public static ParameterList readPropertyFile(String f) throws IOException, Exception
    {
        // The test ignores case, so "a.XML" takes the XML branch and every other name is read as
        // an encrypted name-value file.
        if (f.toLowerCase().endsWith(".xml"))
        {
            Element top = XMLUtils.openXMLDoc(f).getDocumentElement();
            List l = XMLUtils.getChildNodeList(top, "Prop", false);
            ParameterList plist = new ParameterList();
            for (int i = 0; i < l.size(); i++)
            {
                Element e = (Element)l.get(i);
                // Missing attributes become empty strings, so each Prop element yields one
                // parameter.
                plist.addParameter(new Parameter(StrUtil.safeString(e.getAttribute("name")), StrUtil.safeString(e.getAttribute("value"))));
            }
            return plist;
        }
        else
        {
            ParameterList pl = new ParameterList();
            pl.readEncryptedPropertyFile(f);
            return pl;
        }
    }

}
