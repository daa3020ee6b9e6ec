/*
 * The step that ends a test run normally. It reports zero execution time and bandwidth and raises
 * a normal-end event, except in one data-set case. It then sets a fixed last response and ends the
 * test. The constructor names the step "end", gives it empty log text and sets "fail" as its else
 * node.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.history.CycleExecHistory;

import java.io.PrintWriter;
import java.util.List;

import org.apache.commons.collections.Buffer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

@Step(nameKey = "test.norm.typeNameMsg", descriptionKey = "test.norm.typeNameMsg", moduleKey = "com.obvelor.lisa.core.ModuleLegacy", category = {},  controller = "com.obvelor.lisa.editor.EndNodeController", editor = "com.obvelor.lisa.editor.EndNodeEditor", iconSmall="com.obvelor.lisa.core.ModuleLegacy#icon.tctree.normalend", iconLarge="com.obvelor.lisa.core.ModuleLegacy#icon.tctree.normalend.lg")
public class NormalEnd extends TestNode
{
    private static final String TYPE_NAME = ModuleLegacy.resources.get("test.norm.typeNameMsg");
    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.test.NormalEnd");

    boolean haveSentOneNormalEnd = false;

    public NormalEnd()
    {
        // The default think spec and the fixed name "end" are set on every new instance. The else
        // node names "fail".
        setThink(DEF_SYS_THINK_SPEC);
        setName("end");
        setLog("");
        setElseNode("fail");
    }

    public boolean isQuietTheDefault()
    {
        return true;
    }

    public boolean isEndNode()
    {
        return true;
    }

    public String getTypeName()
    {
        return TYPE_NAME;
    }

    public void initialize(TestCase test, Element node) throws TestDefException
    {
    }

    public void execute(TestExec ts)
    {
        // Zero execution time and zero bandwidth are reported because this step does no timed
        // work. The step's quiet flag is passed on to both events.
        ts.raiseEvent(TestEvent.EVENT_EXECTIME, name, "0", false, quiet);
        ts.raiseEvent(TestEvent.EVENT_BANDWIDTH, name, "0", false, quiet);
        CycleExecHistory history = ts.getModelExecHistory();
        cat.debug("starting normal end - instance: " + history.getInstance() +" cycle: " + history.getCycle());
        // When a data set ended the cycle, the normal-end event is skipped only if at least one
        // data set read was recorded and exactly two step histories exist. Example: dsReads size 1
        // with steps size 2 skips the event; dsReads size 1 with steps size 3 raises it; dsReads
        // size 0 always raises it.
        if (history.isEndedByDSM())
        {
            cat.debug("DataSet end has caused the test to stop - instance: " + history.getInstance() +" cycle: " + history.getCycle());
            
            List<TestEvent> dsReads = history.getDatasetEvents();
            Buffer steps = history.getStepHistories();
            if( dsReads.size() > 0 && steps.size() == 2 )
            {
                cat.debug("skipping normal end - instance: " + history.getInstance() +" cycle: " + history.getCycle());
            }
            else
            {
                cat.debug("raising normal end - instance: " + history.getInstance() +" cycle: " + history.getCycle());
                ts.raiseEvent(TestEvent.EVENT_NORMALEND, ts.getUniqueId(), null, false);
            }
        }
        else
        {
            ts.raiseEvent(TestEvent.EVENT_NORMALEND, ts.getUniqueId(), null, false);
        }
        ts.setLastResponse(ModuleCore.resources.get("autogen.test.NormalEnd.str.0"));
        // endTest is the last call, after the events and the last response are recorded.
        ts.endTest();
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
