package com.obvelor.lisa.history;

import com.obvelor.lisa.test.TestEvent;
import com.obvelor.lisa.test.TestExec;

import java.io.Serializable;

/**
 * HistoryEvent encapsulates history data in a TestEvent vessel, suitable for
 * queueing.
 * 
 */
public class HistoryEvent extends TestEvent
{

    /**
     * Holds the history payload as given; it is exposed through getHistoryObject and, in
     * reparentNodeExecHistory, changed in place.
     */
    private Serializable obj;

    /**
     * Creates an event to relay node history.
     * @param ts TestExec
     * @param uniqueId String
     * @param stepName String
     * @param stepUid String
     * @param eventId int
     * @param o NodeExecHistory The node history
     */
    public HistoryEvent(TestExec ts, String uniqueId, String stepName, String stepUid, int eventId, NodeExecHistory o)
    {
        // Node history events use the caller's uniqueId as short description and an empty long
        // description.
        super(ts.getTestCase().getName(), ts.getRun(), ts.getSimName(), ts.getInstance(), ts.getRobot(), eventId, uniqueId, "", stepName, stepUid);
        encode(o);
    }

    /**
     * Creates an event to relay transport stats data.
     * @param ts TestExec
     * @param eventId int
     * @param o CommTransStats The stats
     */
    public HistoryEvent(TestExec ts, int eventId, CommTransStats o)
    {
        // Transport stats events use the current node name as the id and carry the stats XML as
        // the long description.
        super(ts.getTestCase().getName(), ts.getRun(), ts.getSimName(), ts.getInstance(), ts.getRobot(), eventId, ts.getCurrentNodeName(), CommTransStats.toXML(o), ts.getCurrentNodeName(), ts.getCurrentNodeUid());
        encode(o);
    }

    /**
     * Creates an event to relay model history.
     * @param ts TestExec
     * @param uniqueId String
     * @param stepName String
     * @param stepUid String
     * @param eventId int
     * @param o CycleExecHistory The model history
     */
    public HistoryEvent(TestExec ts, String uniqueId, String stepName, String stepUid, int eventId, CycleExecHistory o)
    {
        super(ts.getTestCase().getName(), ts.getRun(), ts.getSimName(), ts.getInstance(), ts.getRobot(), eventId, uniqueId, "", stepName, stepUid);
        // A history still in progress is shallow-copied so the event carries a snapshot; a
        // finished one is relayed as is.
        if(o.isDone() == false)
            o = o.makeShallowCopy();
        encode(o);
    }

    /**
     * Creates an event to relay node history.
     * @param ts TestExecInfo
     * @param uniqueId String
     * @param stepName String
     * @param stepUid String
     * @param eventId int
     * @param o NodeExecHistory The node history
     */
    public HistoryEvent(TestExec.TestExecInfo ts, String uniqueId, String stepName, String stepUid, int eventId, NodeExecHistory o)
    {
        super(ts.getTestCase().getName(), ts.getRun(), ts.getSimName(), ts.getInstance(), ts.getRobot(), eventId, uniqueId, "", stepName, stepUid);
        encode(o);
    }

    /**
     * Creates an event to relay transport stats data.
     * @param ts TestExecInfo
     * @param eventId int
     * @param o CommTransStats The stats
     */
    public HistoryEvent(TestExec.TestExecInfo ts, int eventId, CommTransStats o)
    {
        super(ts.getTestCase().getName(), ts.getRun(), ts.getSimName(), ts.getInstance(), ts.getRobot(), eventId, ts.getCurrentNodeName(), CommTransStats.toXML(o), ts.getCurrentNodeName(), ts.getCurrentNodeUid());
        encode(o);
    }

    /**
     * Creates an event to relay model history.
     * @param ts TestExecInfo
     * @param uniqueId String
     * @param stepName String
     * @param stepUid String
     * @param eventId int
     * @param o CycleExecHistory The model history
     */
    public HistoryEvent(TestExec.TestExecInfo ts, String uniqueId, String stepName, String stepUid, int eventId, CycleExecHistory o)
    {
        super(ts.getTestCase().getName(), ts.getRun(), ts.getSimName(), ts.getInstance(), ts.getRobot(), eventId, uniqueId, "", stepName, stepUid);
        if(o.isDone() == false)
            o = o.makeShallowCopy();
        encode(o);
    }

    /**
     * Creates a new HistoryEvent
     * @param uniqueId The id to use
     * @param eventId The id of the event
     * @param o The suite history to relay
     */
    public HistoryEvent(String uniqueId, int eventId, SuiteExecHistory o)
    {
        // Suite events have no test context, so names are empty and the numeric fields are -1.
        super("", "", "", -1, -1, eventId, uniqueId, "", "", "");
        if(o.isDone() == false)
            o = o.makeShallowCopy();
        encode(o);
    }

    /**
     * Creates a new HistoryEvent
     * @param testCase The testcase to use
     * @param uname The run name to use
     * @param eventId The event to set
     * @param uniqueId The id to use
     * @param o The run history
     */
    public HistoryEvent(String testCase, String uname, int eventId, String uniqueId, TestRunHistory o)
    {
        // Run events fill only the test case and run name; the numeric fields are 0 rather than
        // the -1 used for suite events.
        super(testCase, uname, "", 0, 0, eventId, uniqueId, "", "", "");
        if(o.isDone() == false)
            o = o.makeShallowCopy();
        encode(o);
    }

    /**
     * Creates a new HistoryEvent
     * @param testCase The testcase to use
     * @param uname The run name to use
     * @param eventId The event to set
     * @param uniqueId The id to use
     * @param o The metric event
     */
    public HistoryEvent(String testCase, String uname, int eventId, String uniqueId, MetricHistoryStart o)
    {
        // The metric start event's own short and long descriptions replace the uniqueId argument,
        // which is not used here.
        super(testCase, uname, "", 0, 0, eventId, o.getShortDesc(), o.getLongDesc(), "", "");
        encode(o);
    }

    /**
     * Creates a new HistoryEvent
     * @param testCase The testcase to use
     * @param uname The run name to use
     * @param eventId The event to set
     * @param uniqueId The id to use
     * @param o The metric event
     */
    public HistoryEvent(String testCase, String uname, int eventId, String uniqueId, MetricHistoryAlert o)
    {
        super(testCase, uname, "", 0, 0, eventId, "", o.getLongDesc(), "", "");
        // The short description stays empty when no observed value is present.
        if(o.getObserved() != null)
            setShortDesc(o.getObserved().toString());
        encode(o);
    }

    /**
     * Creates a new HistoryEvent
     * @param testCase The testcase to use
     * @param uname The run name to use
     * @param eventId The event to set
     * @param uniqueId The id to use
     * @param o The metric event
     */
    public HistoryEvent(String testCase, String uname, int eventId, String uniqueId, MetricHistoryValue o)
    {
        super(testCase, uname, "", 0, 0, eventId, "", o.getLongDesc(), "", "");
        // Without a value both descriptions keep what the super call set; the long description is
        // set again only when a value exists.
        if(o.getValue() != null)
        {
            setShortDesc(o.getValue().toString());
            setLongDesc(o.getLongDesc());
        }
        encode(o);
    }

    /**
     * Stores the object in local state.
     * @param o The object being encoded
     */
    private void encode(Serializable o)
    {
        obj = o;
    }

    /**
     * Returns the history object.
     * @return Object The history object
     */
    public Object getHistoryObject()
    {
        return obj;
    }

    /**
     * Reparents the node exec history beneath a cycle ID, reusing an existing
     * TestEvent, changing it to point to the new parent rather than its
     * current NodeExecHistory parent.
     * @param ts TestExec
     * @param cNodeName String
     * @param in TestEvent
     */
    public static void reparentNodeExecHistory(TestExec ts, String cNodeName, TestEvent in)
    {
        // whip out the i.d.
        in.setShortDesc(ts.getUniqueId());

        // this event is a NodeExecHistory
        HistoryEvent he = (HistoryEvent) in;
        // The cast fails with ClassCastException unless the event is a HistoryEvent holding a
        // NodeExecHistory.
        NodeExecHistory hist = (NodeExecHistory) he.getHistoryObject();
        // Prefixes the step name, e.g. cycle node "Login" and step "Check" become "Login - Check";
        // each call adds the prefix again.
        hist.setStepName(cNodeName + " - " + hist.getStepName());
        hist.setCycleUniqueId(ts.getUniqueId());
    }
}
