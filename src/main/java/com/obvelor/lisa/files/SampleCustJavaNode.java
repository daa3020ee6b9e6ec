package com.obvelor.lisa.files;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.CustJavaNodeInterface;
import com.obvelor.lisa.test.TestCase;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;
import com.obvelor.util.ParameterList;

import java.util.Map;

import org.w3c.dom.Element;

/**
 * Minimal custom Java node: fixed parameters, and execution only echoes the parameters it was
 * given.
 */
public class SampleCustJavaNode implements CustJavaNodeInterface {
    /**
     * Does nothing; this sample needs no setup.
     * 
     * @param test
     * @param node
     * @throws TestDefException
     */
    @Override
    public void initialize(TestCase test, Element node) throws TestDefException {
    }

    /**
     * Returns the sample parameters of this node.
     */
    @Override
    public ParameterList getParameters() {
        // The query-string form yields two parameters, param1 = thisone and param2 = thatone; a
        // new list is built on each call.
        ParameterList pl = new ParameterList("param1=thisone&param2=thatone"); //$NON-NLS-1$
        return pl;
    }

    /**
     * Execute this node.
     * 
     * @param ts the test execution object
     * @param cfgParms the parameters
     * @return a message built from the given parameters
     */
    @Override
    public Object executeNodeLogic(TestExec ts, Map cfgParms) throws TestRunException {
        // The result is the resource message with cfgParms.toString() as its only argument, so the
        // output follows the map's own string form and order. A null map would throw here before
        // any message is built.
        return ModuleCore.resources.get("autogen.files.SampleCustJavaNode.str.1", new String[] { cfgParms.toString() }); //$NON-NLS-1$
    }
}
