/*
 * Defines a step that does no transaction. Executing it only sets the test's last response to an
 * empty string. Its XML initialization and writing do nothing, so the step stores no settings of
 * its own beyond what TestNode handles.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;

import java.io.PrintWriter;

import org.w3c.dom.Element;

@Step(nameKey = "com.obvelor.lisa.test.NoTransNode.name", descriptionKey = "com.obvelor.lisa.test.NoTransNode.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "utilNodes", controller = "com.obvelor.lisa.editor.EndNodeController", editor = "com.obvelor.lisa.editor.EndNodeEditor", iconSmall="com.obvelor.lisa.core.ModuleLegacy#icon.tctree.donothing", iconLarge="com.obvelor.lisa.core.ModuleLegacy#icon.tctree.donothing.lg")
public class NoTransNode extends TestNode
{
    private static final String TYPE_NAME = ModuleLegacy.resources.get("test.notrans.typeNameMsg");
    
    public NoTransNode()
    {
    }

    /**
     * Returning true makes this step quiet by default unless it is set otherwise.
     */
    public boolean isQuietTheDefault()
    {
        return true;
    }

    public String getTypeName()
    {
        return TYPE_NAME;
    }

    public void execute(TestExec ts)
    {
        // An empty string replaces the previous step's response, so anything that reads the last
        // response after this step gets nothing from an earlier step.
        ts.setLastResponse("");
    }

    public void initialize(TestCase test, Element node) throws TestDefException
    {
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.obvelor.lisa.test.XMLFlushable#writeSubXML(java.io.PrintWriter)
     */
    public void writeSubXML(PrintWriter pw)
    {
    }
}
