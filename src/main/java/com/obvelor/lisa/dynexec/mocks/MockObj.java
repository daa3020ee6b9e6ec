/*
 * Models a ComplexObj whose value stays null: getValue returns null, setValue only logs, and the
 * constructor methods return nothing or an empty array. What it does carry is a list of Callable
 * entries, which are read from and written to a mockCalls element in the object's XML. findCall
 * and getAvailableCalls serve that list, and the XML methods always handle the superclass's
 * attributes before the mock calls.
 */
package com.obvelor.lisa.dynexec.mocks;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.dynexec.Callable;
import com.obvelor.lisa.dynexec.ComplexObj;
import com.obvelor.lisa.dynexec.ComplexObjEditor;
import com.obvelor.lisa.dynexec.Ctor;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.lisa.dynexec.DynObjectEditorBase;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * MockObj is not implemented yet.
 */
public class MockObj extends ComplexObj implements Serializable
{

    private static final long serialVersionUID = 3231193213953008830L;
	private static Log cat = LogFactory.getLog(MockObj.class);
    /**
     * Calls this mock offers. Only readSubAttributes adds to it; getAvailableCalls and findCall
     * search it, and writeSubAttributes serializes it.
     */
    private List availCalls = new ArrayList();
    private int version = 1;

    /**
     * Wraps the mock calls both when writing and when reading, so the two sides must use this same
     * name.
     */
    final private static String MOCKCALLS_TAG = "mockCalls";


    public MockObj()
    {
    }

    protected MockObj(Class ifaceClass)
    {
        super(ifaceClass, null);
    }


    /**
     * Clones through ComplexObj. A CloneNotSupportedException passes through unchanged, and any
     * other exception is logged with the localized bad-clone message and rethrown as a
     * CloneNotSupportedException carrying the original message.
     */
    public Object clone() throws CloneNotSupportedException
    {
        try {
            MockObj c = null;
            c = (MockObj) super.clone();
            return c;
        } catch (CloneNotSupportedException cns) {
            throw cns;
        } catch (Exception e) {
            String eMess = ModuleLegacy.resources.get("dynexec.co.badclone");
            cat.error(eMess + " " + e.getMessage(), e);
            throw new CloneNotSupportedException(e.getMessage());
        }
    }


    /**
     * Ignores newValueObj; setValue(null) here only logs, so the value stays null.
     */
    protected void rebuildObj(Object newValueObj) throws DynExecEx
    {
        cat.debug("Asked to rebuild a Mock, that's always null");
        setValue(null);
    }

    public Ctor getConstructor()
    {
        // a mock is null, there is no ctor to get
        return null;
    }

    public void setConstructor(Ctor c)
    {
        // a mock is null, there is no ctor to set
        cat.error("We're trying to set a ctor on a Mock");
        return;
    }

    /**
     * Returns a zero-length array typed Ctor[], so callers that loop over constructors find none
     * to run.
     */
    public Callable[] getAvailableConstructors() throws ClassNotFoundException
    {
        // a mock offers no constructors
        return new Ctor[0];
    }

    /**
     * Get the Swing editor for this MockObj
     *
     * @param compact whether a compact editor is requested
     * @return the editor
     */
    public DynObjectEditorBase getSwingEditor(boolean compact)
    {
        // Returns a new ComplexObjEditor whatever the value of compact.
        return new ComplexObjEditor();
    }


    public Callable[] getAvailableCalls() throws DynExecEx
    {
        // Copies the list into a new Callable[] on each call, so changes to the returned array
        // never reach availCalls.
        return (Callable[])availCalls.toArray(new Callable[]{});
    }


    /**
     * Scans the calls in list order and returns the first whose method name equals methodName and
     * whose parameter count equals the number of given types. For example, findCall("run", null)
     * returns the first zero-parameter call named run, and it returns null when nothing matches.
     */
    public Callable findCall(String methodName, Class[] parameterTypes) throws DynExecEx
    {
        Callable [] calls = getAvailableCalls();
        Callable c = null;
        // A null type array is treated as empty, so that the length comparison below only matches
        // no-argument calls.
        if(parameterTypes == null) {
            parameterTypes = new Class[]{};
        }
        for (int i = 0; i < calls.length; i++) {
            c = calls[i];
            if (!c.getMethodName().equals(methodName))
                continue;
            else if (parameterTypes.length != c.getNumParameters())
                continue;
            for (int j = 0; j < parameterTypes.length; j++) {
                if (!parameterTypes[j].equals(c.getParameterType(j)))
                    ;
            }
            // The guard avoids building the display string when debug logging is off.
            if (cat.isDebugEnabled())
                cat.debug("findCall() found " + c.toDisplayString());
            return c;
        }
        return null;
    }


    /**
     * The value is not stored; the call only logs a warning at info level.
     */
    public void setValue(Object v)
    {
        cat.info("We're trying to set a Mock value, beware...");
    }

    public Object getValue()
    {
        cat.info("We're trying to get a Mock value, beware...");
        return null;
    }

    public String toString()
    {
        // Prefixes "MockObj " to ComplexObj's own text.
        String s = "MockObj ";
        s += super.toString();
        return s;
    }


    /**
     * Writes the superclass attributes first, then one mockCalls element holding each call's XML
     * in list order, and flushes the writer at the end. The cast to MockCallable matches what
     * readSubAttributes adds to the list.
     */
    protected void writeSubAttributes(PrintWriter ps)
    {
        super.writeSubAttributes(ps);
        XMLUtils.streamOpenTag(ps, MOCKCALLS_TAG);

        for (Iterator i = availCalls.iterator(); i.hasNext();) {
            MockCallable s = (MockCallable) i.next();
            s.writeXML(ps);
        }
        XMLUtils.streamCloseTag(ps, MOCKCALLS_TAG);
        ps.flush();
    }

    /**
     * After the superclass reads its part, each MockCallable child of the mockCalls element is
     * parsed with this object as owner. A missing mockCalls element leaves the list unchanged, and
     * entries are appended, so reading into an already-filled object adds to its list.
     */
    protected void readSubAttributes(Element objElement) throws DynExecEx
    {
        super.readSubAttributes(objElement);
        Element mocksEl = XMLUtils.findChildElement(objElement, MOCKCALLS_TAG);
        if(mocksEl != null) {
            Iterator e = XMLUtils.getChildNodeList(mocksEl, MockCallable.CALLABLE_TAG).iterator();
            while (e.hasNext()) {
                Element callEl = (Element) e.next();
                MockCallable c = MockCallable.readCall(callEl,this);
                availCalls.add(c);
            }
        }
    }


    /**
     * Only logs, then leaves all reconstitution to ComplexObj.
     */
    public void reconstitute(TestExec ts) throws DynExecEx
    {
        cat.debug("We're reconstituting a Mock");
        super.reconstitute(ts);
    }
}
