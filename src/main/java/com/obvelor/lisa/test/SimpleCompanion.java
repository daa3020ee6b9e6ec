package com.obvelor.lisa.test;

import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Iterator;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Companion that keeps some basic name/value pair parameters.
 */
public abstract class SimpleCompanion extends CompanionBase implements Serializable
{
    /** logger for this class */
    private static final Logger         log           = Logger.getLogger(SimpleCompanion.class.getName());

    /** debug toggle */
    private static boolean              DEBUG         = log.isDebugEnabled();

    /** companion addtional parameters */
    private ParameterList               params;

    /** serial version id for serialization */
    private static final long           serialVersionUID = 8486369937182947625L;

    /**
     * {@inheritDoc}
     */
    @Override
    public abstract String getTypeName();

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getCustomParams()
    {
        return getParameters();
    }

    /**
     * Returns the parameters of this companion, creating an empty list if none exist.
     * @return the parameter list
     */
    public ParameterList getParameters()
    {
        // Lazy creation means callers never see null here, though testStarting and testEnded pass
        // the raw field and can hand subclasses null.
        if (params == null)
        {
            params = new ParameterList();
        }
        return params;
    }

    /**
     * Sets the parameters of this companion, removing duplicates when the
     * current list does not allow them.
     * @param parameters the new parameter list
     */
    public void setParameters(ParameterList parameters)
    {
        if (parameters == null)
        {
            params = null;
            return;
        }
        // The dedupe choice follows the current list's setting, not the incoming one; on the first
        // call params is null, so the incoming list is kept as is.
        if (params != null && !params.isDupesAllowed())
        {
            params = removeDuplicates(parameters);
        }
        else
        {
            params = parameters;
        }
    }

    // Override and implement

    /**
     * This is the starting hook so any subclasses can receive the
     * params of this companion.
     * @param parameters - input ParameterList
     * @param ts - current TestExec environment
     * @throws TestRunException runtime exception
     */
    abstract protected void testStarting(ParameterList parameters, TestExec ts) throws TestRunException;

    /**
     * This is the test ended hook so any subclasses can receive the
     * params of this companion.
     * @param parameters input ParameterList
     * @param ts current TestExec environment
     */
    abstract public void testEnded(ParameterList parameters, TestExec ts);

    /**
     * {@inheritDoc}
     */
    @Override
    public void testStarting(TestExec ts) throws TestRunException
    {
        // Passes the field directly, which is null if no parameters were ever set or read.
        testStarting(params, ts);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void testEnded(TestExec ts)
    {
        testEnded(params, ts);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(Element compEl) throws TestDefException
    {
        // Each initialize replaces any earlier parameters; the "type" entry is dropped so it is
        // not kept as a user parameter.
        params = new ParameterList(compEl);
        if (params.containsKey("type"))
        {
            params.removeParameter("type");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeSubXML(PrintWriter ps)
    {
        writeSubXML(ps, params);
    }

    /**
     * Write an instance of this class as XML.
     * @param ps PrintWriter
     * @param params ParameterList
     */
    public static void writeSubXML(PrintWriter ps, ParameterList params)
    {
        // A null list or writer writes nothing instead of failing.
        if (params == null || ps == null)
        {
            return;
        }
        params.writeSimpleUnsafeXML(ps, 4);
    }

    /**
     * Remove duplicate instances of name/value pairs from
     * a given parameter list.
     * @param plist ParameterList
     * @return a clean parameter list
     */
    protected ParameterList removeDuplicates(ParameterList plist)
    {
        if (DEBUG) log.debug("removeDuplicates() - enter");
        // Parameters are kept in first-seen order; later ones that match an earlier kept parameter
        // are dropped, so [a=1, b=2, a=1] becomes [a=1, b=2].
        ParameterList copy = new ParameterList();
        Iterator<Parameter> iter = plist.iterator();
        while (iter.hasNext())
        {
            final Parameter p = iter.next();
            if (!copy.hasMatchingParameter(p))
            {
                copy.addParameter(p);
            }
            else
            {
                if (DEBUG) log.debug("removeDuplicates() - filtered out " + p);
            }

        }
        if (DEBUG) log.debug("removeDuplicates() - exit");
        return copy;
    }

}
