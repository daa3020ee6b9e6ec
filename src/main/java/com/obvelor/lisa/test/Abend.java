package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Terminates the test
 */
@Step(nameKey = "test.ab.typeNameMsg", descriptionKey = "test.ab.typeNameMsg",
        moduleKey = "com.obvelor.lisa.core.ModuleLegacy",
        category = {},
        controller = "com.obvelor.lisa.editor.EndNodeController",
        editor = "com.obvelor.lisa.editor.EndNodeEditor",
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.errorend",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.errorend.lg")
public class Abend
    extends TestNode
{
    // Resolved once when the class loads, so every instance returns the same localized name.
    private static final String TYPE_NAME = ModuleLegacy.resources
            .get("test.ab.typeNameMsg");
    public Abend()
    {
        // The defaults give an end step named "fail" that also branches to "fail" and logs nothing
        // by default.
        setThink(DEF_SYS_THINK_SPEC);
        setName("fail");
        setLog("");
        setElseNode("fail");
    }

    @Override
    public boolean isEndNode()
    {
        return true;
    }
    
    @Override
    public boolean isQuietTheDefault() {
    	return true;
    }

    @Override
    public String getTypeName()
    {
        return TYPE_NAME;
    }

    @Override
    public void initialize(TestCase tCase, Element n)
            throws TestDefException
    {

    }

    // Order matters: the events are raised first, then the last response is set, and only then is
    // the test ended.
    @Override
    public void execute(TestExec ts) 
    {
        ts.raiseEvent(TestEvent.EVENT_EXECTIME, name, "0", false, quiet);
        ts.raiseEvent(TestEvent.EVENT_BANDWIDTH, name, "0", false, quiet); 
        ts.raiseEvent(TestEvent.EVENT_ABEND, ts.getUniqueId(), 
                ts.produceTestHistory(),false); 
        ts.setLastResponse(ModuleCore.resources
                .get("autogen.test.Abend.str.0" ) ); 
        ts.endTest(); // game over
    }

    @Override 
    public void writeSubXML(final PrintWriter pw) 
    {

    }
    /**
     * The static program to call in the Script Editor on failure.
     * 
     * @param ts
     *            the TestExec
     * @param message
     *            the log message, frequently a parameter pattern, {&lt;prop&gt;}
     */
    public static void failTest(TestExec ts, String message) 
    {
        // A new, unattached step is built for each call; setting log directly skips the setter,
        // and the name stays "fail". The message is logged here, as no step run reports it.
        Abend n = new Abend();
        n.log = message;
        ts.log(n.log);
        n.execute(ts);
    }
}
