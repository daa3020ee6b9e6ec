package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;

import java.io.PrintWriter;
import java.io.Serializable;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * The negative testing companion does a couple of things, first it keeps a count
 * of how many nodes fired and how many failed. It then at the end of the test
 * examines them.
 * <p/>
 * If more steps executed than failed, at least one step did not report an error
 * and the test is failed. Pseudo steps raised at the end of a dataset are not counted.
 */
@Companion(nameKey = "com.obvelor.lisa.test.NegativeTestingCompanion.name", descriptionKey = "com.obvelor.lisa.test.NegativeTestingCompanion.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "othercomps", controller = "com.obvelor.lisa.editor.CompactCompanionController", editor = "com.obvelor.lisa.editor.NegativeTestingCompanionEditor")
public class NegativeTestingCompanion extends CompanionBase implements TestEventListener, Serializable
{
    private static final long serialVersionUID = -3010149765835954510L;

    private static Logger LOGGER = Logger.getLogger("com.obvelor.lisa.test.NegativeTestingCompanion"); //$NON-NLS-1$

    /**
     * count of how many nodes executed
     */
    private int nodeExecCount;

    /**
     * count of how many transactions failed
     */
    private int transFailedCount;

    private static final String END_OF_DATASET = ModuleLegacy.resources.get("test.tn.dsnode");

    public NegativeTestingCompanion()
    {
    }

    public void initialize(Element e) throws TestDefException
    {
    }

    /**
     * Registers this companion for the events it counts.
     */
    public synchronized void testStarting(TestExec ts) throws TestRunException
    {
        // These event ids must match the ids checked in testEvent; an id left out of this filter
        // is never counted.
        int eventsWeWant[] = { 15, 20, 22, 21 };
        int ourFilter[] = TestEvent.makeFilterGetOnly(eventsWeWant);

        TestEventMgr mgr = ts.getTestEventMgr();
        mgr.addListener(this, ourFilter);
    }

    /**
     * Updates the counts according to the event id.
     */
    public synchronized void testEvent(TestEvent e) throws Exception
    {
        // Failure events are counted before any id test, so a failure event never adds to the
        // executed count.
        if (e.isFailureEvent())
        {
            transFailedCount += 1;
        }
        else if (e.getEventId() == TestEvent.EVENT_NODEEXEC)
        {
            nodeExecCount += 1;
        }
        else if (e.getEventId() == TestEvent.EVENT_NODEMSG)
        {
            // End-of-dataset pseudo steps arrive under two event ids and carry their text in
            // different fields.
            checkForEndOfDataset(e.getLongDesc());
        }
        else if (e.getEventId() == TestEvent.EVENT_LOGMSG)
        {
            checkForEndOfDataset(e.getShortDesc());
        }

        if (LOGGER.isDebugEnabled())
        {
            final String msg = ModuleCore.resources.get("autogen.test.NegativeTestingCompanion.str.0", new Object[] { e.toString(true) , this });
            LOGGER.debug(msg);
        }
    }

    /**
     * reduce the nodes executed count when we get an end of dataset event
     * 
     * @param msg
     */
    private void checkForEndOfDataset(String msg)
    {
        // && binds tighter than ||, so the second prefix only counts when the marker text is also
        // present.
        boolean isPsuedoNodeFromEndOfDataSet = msg.startsWith(END_OF_DATASET) || msg.startsWith(ModuleCore.resources.get("autogen.test.NegativeTestingCompanion.str.1")) && msg.indexOf(ModuleCore.resources.get("autogen.test.NegativeTestingCompanion.str.2")) > -1;

        if (isPsuedoNodeFromEndOfDataSet)
        {
            // Cancels the count for a pseudo step, which is not a real execution and must not
            // require a failure.
            nodeExecCount -= 1;
        }
    }

    /**
     * Fin de test.
     */
    public synchronized void testEnded(TestExec ts) throws TestRunException
    {
        TestEventMgr mgr = ts.getTestEventMgr();
        // Removed first so that the events raised below are not counted into the totals being
        // checked.
        mgr.removeListener(this);

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("testEnded: " + this);
        }

        ts.log(ModuleCore.resources.get("autogen.test.NegativeTestingCompanion.str.3") , this.toString());

        // Every counted step must have failed; for example 5 executed with 4 failed raises the
        // failure event.
        if (nodeExecCount > transFailedCount)
        {
            LOGGER.info("The test ended and we are failing the test because at least one test step did not report an error");
            String msg = ModuleCore.resources.get("autogen.test.NegativeTestingCompanion.str.4", new String[]{ts.getTestCase().getName()});
            ts.raiseEvent(TestEvent.EVENT_ABEND, ModuleCore.resources.get("autogen.test.NegativeTestingCompanion.str.3") , msg);
        }
        // This message is set on every test end, whether or not the failure event above was
        // raised.
        setLongMsg(false , ModuleCore.resources.get("autogen.test.NegativeTestingCompanion.str.5", new String[]{ts.getTestCase().getName()}));
    }

    public void writeSubXML(PrintWriter pw)
    {
    }

    public String getTypeName() throws Exception
    {
        return ModuleCore.resources.get("autogen.test.NegativeTestingCompanion.str.3");
    }

    public String toString()
    {
        return "NegativeTestingCompanion {nodeExecCount=" + nodeExecCount + ", transFailedCount=" + transFailedCount + "}";
    }
}
