/*
 * Defines a Callable whose query methods answer with null or zero, whose writeXML writes nothing
 * and whose readCall factory returns null. MockObj reads its mock calls through readCall and
 * writes them through writeXML.
 */
package com.obvelor.lisa.dynexec.mocks;

import com.obvelor.lisa.dynexec.CallCtorCommon;
import com.obvelor.lisa.dynexec.Callable;
import com.obvelor.lisa.dynexec.DynExecEx;
import com.obvelor.util.javadoc.MethodDoc;

import java.io.PrintWriter;

import org.w3c.dom.Element;

// TODO: MockCallable is not implemented
public class MockCallable implements Callable
{

    /**
     * Element name that MockObj.readSubAttributes looks for under its mockCalls element, so the
     * reader and this class must use the same name.
     */
    public static final String CALLABLE_TAG = "MockCallable";


    public MockCallable()
    {
    }

    public MethodDoc getMethodInfo()
    {
        // implement
        return null;
    }

    public String toDisplayString()
    {
        // implement
        return null;
    }

    public String getMethodName()
    {
        // implement
        return null;
    }

    public int getNumParameters()
    {
        // implement
        return 0;
    }

    public Class getParameterType(int i)
    {
        // implement
        return null;
    }

    public Class getReturnClass()
    {
        // implement
        return null;
    }

    public CallCtorCommon makeExecutableCall() throws DynExecEx
    {
        // implement
        return null;
    }

    public void writeXML(PrintWriter ps)
    {
        // implement
    }

    public static MockCallable readCall(Element callEl, MockObj mobj)
    {
        // implement
        return null;
    }

}
