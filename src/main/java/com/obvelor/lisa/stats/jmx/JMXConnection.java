/*
 * Contract for a pluggable JMX connector: it holds its own connection parameters, tests the link,
 * browses domains and objects as a tree, and reads attribute lists and values. JMXFactory hands
 * out implementations behind a proxy of this interface.
 */
package com.obvelor.lisa.stats.jmx;

import com.obvelor.lisa.test.LisaException;
import com.obvelor.lisa.test.NamedType;
import com.obvelor.util.ParameterList;

import java.io.PrintWriter;
import java.util.List;

import javax.swing.tree.TreeModel;

public interface JMXConnection extends NamedType {
	public void setClassLoader(ClassLoader cl);
    public void testConnect() throws LisaException;
    
    public void setProps(ParameterList params);
    public ParameterList getProps();
    
    public TreeModel hashTreeOfDomainsAndObjects(String domainSearch) throws LisaException;
    public List getObjectAttributeInfoList(String objectName) throws LisaException;
    public Object getAttribValue(String objectName, String attribName) throws LisaException;
    
    public String getTypeName();		//user visible name
    public String getClassName();
    
    public void delegatedDisconnect();
    
    //Record methods
    public void writeXML(PrintWriter pw);

}
