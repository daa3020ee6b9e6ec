package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Forces an abort of the whole testcase.
 * Handy way to insert a call (static) method that will
 * terminate the test from the script editor.
 *
 */
@Step(nameKey = "test.abort.msg", descriptionKey = "test.abort.msg",
        moduleKey = "com.obvelor.lisa.core.ModuleLegacy",
        category = {},
        controller = "com.obvelor.lisa.editor.EndNodeController",
        editor = "com.obvelor.lisa.editor.EndNodeEditor",
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.abort",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.abort.lg")
public class AbortStep
        extends TestNode
{
    // Resolved once when the class loads; used both as the default log and as the last response on
    // abort.
    private static final
    String THE_TEST_WAS_ABORTED = ModuleLegacy.resources.get("test.abortnode.logmsg");
   
    @NonNls
    public static final String DEFAULT_ABORT_STEP_NAME = "abort";
    
    /**
     * Constructor
     */
    public AbortStep()
    {
        setName(DEFAULT_ABORT_STEP_NAME);
        setElseNode("fail");
        setThink(DEF_SYS_THINK_SPEC);
        setLog(THE_TEST_WAS_ABORTED);
    }
    // Binds the step to a test case, which the no-argument constructor leaves unset.
    public AbortStep(TestCase t)
    {
    	this();
    	test=t;
    }
    
    @Override
    public boolean isQuietTheDefault() {
    	return true;
    }

    /**
     * return true
     * 
     * @return boolean
     */
    @Override
    public boolean isEndNode()
    {
        return true;
    }

    /**
     * Return the localized type name
     * 
     * @return String
     */
    @Override
    public String getTypeName()
    {
        return ModuleLegacy.resources.get("test.abort.msg");
    }

    /**
     * Deal with initializer
     * 
     * @param tCase
     *            TestCase it is part on
     * @param n
     *            The DOM element representing this
     * @throws TestDefException
     *             upon define error
     */
    @Override
    public void initialize(TestCase tCase, Element n) throws TestDefException
    {
    	// Only the owning test case is taken from the definition; the step reads nothing from the
    	// element.
    	test = tCase;
    }

    /**
     * Execute. Ends the test as aborted.
     * 
     * @param ts
     *            TestExec object
     */
    @Override
    public void execute(TestExec ts)
    {
        // This follows the same sequence as Abend, but raises event 50 with the history where
        // Abend raises 13.
        ts.raiseEvent(TestEvent.EVENT_EXECTIME, name, "0", false, quiet);
        ts.raiseEvent(TestEvent.EVENT_BANDWIDTH, name, "0", false, quiet); 
        ts.raiseEvent(TestEvent.EVENT_ABORT, ts.getUniqueId(),
                ts.produceTestHistory(), false);
        // The last response is always the fixed abort text, even when a caller has replaced the
        // log message.
        ts.setLastResponse(THE_TEST_WAS_ABORTED); 
        ts.endTest();
    }

    @Override
    public void writeSubXML(PrintWriter pw)
    {
        // nothing to write
    }

    /**
     * The static program to call in the Script Editor to abort the entire test.
     * 
     * @param ts
     *            the TestExec
     * @param message
     *            the log message, frequently a parameter pattern, {&lt;prop&gt;}
     */
    public static void failTestAborted(TestExec ts, String message)
    {
        // The step is built fresh for each call and never bound to a test case; the message is
        // logged here, as no step run reports it.
        AbortStep n = new AbortStep();
        n.log = message;
        ts.log(n.log);
        n.execute(ts);
    }
}
