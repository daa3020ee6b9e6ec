/*
 * Runs a test case from a given node name and packages the outcome as a NodeExecResponse. execute
 * builds a fresh TestExec, seeds it with the supplied state, applies any real-time configuration,
 * and runs the test while listening for all events. It then copies the serializable part of the
 * final state and the next node into the response. Every Throwable is caught and stored in the
 * response as a TestRunException. ManagedState values that cannot be serialized are held in
 * holdOverState for processHoldOverState to clean up.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.coordinator.NodeExecResponse;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.StrUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NodeExecEngine implements TestEventListener
{
	private TestCase test;
	private Map<Object, Object> state;
	private String node;
	private NodeExecResponse response;
	private Map<Object, Object> holdOverState;
	
	public NodeExecEngine(TestCase test, Map<Object, Object> state, String node)
	{
		this.test = test;
		this.state = state;
		this.node = node;
	}

    public NodeExecResponse execute()
    {
		// A new response is made for each call. testEvent ignores events until this field is set.
		response = new NodeExecResponse();
        TestExec ts;
		try
        {
			ts = new TestExec(test, "run", null, -1, -1);
            try
            {
                // The context is pushed before state and configuration are applied and popped in
                // the finally block. This restores the thread-context TestExec even when the run
                // throws.
                TestExecHelper.pushCurrentThreadContextTestExec(ts);
    			ts.setStateValues(state, false);
                
    			Configuration cfg = test.getRealTimeConfig();
    			if (cfg != null)
                {
                    cfg.applySpecialConfiguration(test, ts);
                }
                
    			ts.getTestEventMgr().addListener(this, TestEvent.noFilter);
    			test.execute(ts, node, false);
    			// Merging after execution lets the response carry the state as the run left it.
    			mergeInState(ts);
    			ts.getTestEventMgr().removeListener(this);
    			response.setNextNode(ts.getNextNode());
            }
            finally
            {
                TestExecHelper.popCurrentThreadContextTestExec();
            }
		}
		catch (TestRunException le)
        {
			// A TestRunException keeps its own node and detail. Any other Throwable is wrapped
			// with this node's name.
			response.setException(le);
		}
		catch (Throwable tw)
        {
			TestRunException tre = new TestRunException(node, ModuleCore.resources.get("autogen.test.NodeExecEngine.str.1", new String[]{tw.getMessage()}), tw);
			response.setException(tre);
		}
		return response;
	}

	/**
	 * Copies into the response's state each entry whose key and value both serialize. Any other
	 * entry is logged as an event. If that entry's value is a ManagedState, it is also kept in
	 * holdOverState, which is created on first need, because it cannot be returned.
	 */
	private void mergeInState(TestExec ts)
	{
		Map<Object, Object> m = response.getState();
		Iterator<?> i = ts.getAllState().entrySet().iterator();
		while (i.hasNext())
		{
			Map.Entry me = (Map.Entry) i.next();
			try
			{
				StrUtil.serializeToEncodedString((Serializable) me.getKey());
				StrUtil.serializeToEncodedString((Serializable) me.getValue());
				m.put(me.getKey(), me.getValue());
			}
			catch (Throwable tw)
			{
				String msg = ModuleCore.resources.get("autogen.test.NodeExecEngine.str.2");
				try
				{
					msg += me.getKey().toString();
				}
				catch (Throwable t)
				{
					msg += ModuleCore.resources.get("autogen.test.NodeExecClient.str.4");
				}
				ts.raiseEvent(TestEvent.EVENT_LOGMSG, node, msg);
				Object v = me.getValue();
				if (v instanceof ManagedState)
				{
					if (holdOverState == null)
                    {
						holdOverState = new HashMap<Object, Object>();
					}
					holdOverState.put(me.getKey(), me.getValue());
				}
			}
		}
	}
	
	/**
	 * The listener is added with noFilter, so every event raised while it is registered is added
	 * to the response.
	 */
	public void testEvent(TestEvent e) throws Exception
	{
		if (response == null)
        {
			return;
		}
		response.getEvents().add(e);
	}

	/**
	 * This is null when no ManagedState value failed to serialize.
	 */
	public Map<Object, Object> getHoldOverState()
	{
		return holdOverState;
	}

	/**
	 * Loads the held-over entries into a separate simple TestExec and asks it to clean up those
	 * entries.
	 */
	public static void processHoldOverState(Map<Object, Object> holdOver)
	{
		TestExec ts = TestExec.makeSimpleTestExec();
		ts.setStateValues(holdOver, false);
		ts.cleanupManagedState(holdOver);
	}
}
