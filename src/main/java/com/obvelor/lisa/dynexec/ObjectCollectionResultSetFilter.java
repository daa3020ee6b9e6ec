/*
 * A test filter that, after a step runs, turns a collection held in one state property into an
 * ObjectCollectionResultSet stored in another property. initialize reads the source and target
 * names from attributes or child elements named from and prop. getParameters exposes the same two
 * names for editing. subPostFilter expands both names against state before reading the source and
 * writing the result.
 */
package com.obvelor.lisa.dynexec;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.FilterBaseImpl;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

/**
 * A filter that converts a DynObject of type Collection
 *  (Vector, HashTable, etc.) into a result set 
 */
public class ObjectCollectionResultSetFilter extends FilterBaseImpl 
{
    private static final String FROM_OBJECT_PROP = "from";
    private static final String FROM_OBJECT_PROP_DESC = ModuleCore.resources.get("autogen.dynexec.ObjectCollectionResultSetFilter.str.0");
    private static final String TO_OBJECT_PROP_DESC = ModuleCore.resources.get("autogen.dynexec.ObjectCollectionResultSetFilter.str.1");
    private String fromProp;
    private String toProp; 

    public ObjectCollectionResultSetFilter() 
    {
        super();
    }

    public String getTypeName() 
    {
        return ModuleCore.resources.get("autogen.dynexec.ObjectCollectionResultSetFilter.str.2");
    }

    public ParameterList getParameters()
    {
        ParameterList p = new ParameterList();
        p.addParameter(new Parameter(FROM_OBJECT_PROP_DESC, FROM_OBJECT_PROP, fromProp, TestExec.PROPERTY_PARAM_TYPE)); 
        p.addParameter(new Parameter(TO_OBJECT_PROP_DESC, "prop", toProp, TestExec.PROPERTY_PARAM_TYPE)); 
        return p;
    }

    public void initialize(Element f) throws TestDefException
    {
        fromProp = XMLUtils.getAttributeOrChildText(f, FROM_OBJECT_PROP);
        toProp = XMLUtils.getAttributeOrChildText(f, "prop");
    }
    
    /**
     * Nothing is done before the step; all the work happens in subPostFilter.
     */
    public boolean subPreFilter(TestExec ts) throws TestRunException 
    {
        // empty
        return false;
    }

    public boolean subPostFilter(TestExec ts) throws TestRunException 
    {
        try {
            // The configured name is expanded with parseInState first, so it may be built from
            // other properties.
            String getObjectProp = ts.parseInState(fromProp);
            Object o = ts.getStateObject(getObjectProp);
            // A null lookup still yields a result set, one with no columns and no rows, rather
            // than an error.
            ObjectCollectionResultSet rs = new ObjectCollectionResultSet(o);
            ts.setStateObject(ts.parseInState(toProp), rs);
        } catch(Exception ex) {
            // Errors from lookup, conversion or storing are wrapped in a TestRunException that
            // carries the original message and cause.
            throw new TestRunException(ModuleCore.resources.get("autogen.dynexec.ObjectCollectionResultSetFilter.str.3", new String[]{ex.getMessage()}), ex);
        }
        return false;
    }

    public boolean supportsDynamicResponseToFilter()
    {
        return true;    
    }
}
