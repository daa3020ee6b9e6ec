/*
 * Runs one test step on a remote simulator and merges the result into the local test. execute
 * resolves a simulator for the step's remote server, sends it the test case, a filtered copy of
 * the local state, the step name and the global data sets, and then applies the returned state,
 * events and next node to the local TestExec. String state values containing "{{" are recorded
 * before the call and written back after the returned state is applied. After a successful run the
 * client stores itself in state. Its destroy then asks the simulator to clean up remote work for
 * the test's unique id.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.coordinator.NodeExecResponse;
import com.obvelor.lisa.coordinator.ServiceName;
import com.obvelor.lisa.coordinator.SimulatorServer;
import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.TestAdmin;
import com.obvelor.lisa.net.SimulatorServerClient;
import com.obvelor.util.GUID;
import com.obvelor.util.StrUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Executes a step on a remote simulator and merges the returned state and events into the local test.
 */
public class NodeExecClient extends ManagedState
{
    private TestNode n;
    private TestExec ts;
    /**
     * This field is transient, so it is not serialized. It is null until execute resolves a
     * simulator, and destroy skips remote cleanup while it is still null.
     */
    private transient SimulatorServer sim;

    public NodeExecClient(TestExec ts, TestNode n)
    {
        this.ts = ts;
        this.n = n;
    }

    public void execute() throws TestRunException
    {
        try
        {
        	// The remote server text may hold state references, which are resolved before the
        	// simulator lookup.
        	String server = ts.parseInState(n.getRemoteServer());
        	         
         // A simulator from the test registry is used when there is one. If there is no registry,
         // or it has no simulator for this name, a network client is built for the service name.
         TestRegistry tr = TestAdmin.getTestRegistry();
         if (tr != null) sim = tr.getSimulator(server);
         if (sim == null)
         {
            sim = new SimulatorServerClient(new ServiceName(server));
         }

         Map<Object, Object> state = collectState();

         NodeExecResponse ner = sim.executeNode(ts.getTestCase(), state, n.getName(), ts.getTestCase().getGlobalDataSets());

         // consumeResponse rethrows any exception from the remote run. In that case
         // reconstituteResponse and the state registration below are skipped.
         consumeResponse(ner);
         n.reconstituteResponse(ts);
         // Each run uses a fresh GUID key, so repeated remote executions each keep their own entry
         // instead of overwriting one key.
         ts.setStateValue("lisa." + GUID.newGUIDHex(), this);
      }
      catch (TestRunException tre)
      {
         // A TestRunException is rethrown unchanged to keep its own node and detail. Any other
         // exception is wrapped with this step's name.
         throw tre;
      }
      catch (Exception e)
      {
         throw new TestRunException(n.getName(), ModuleCore.resources.get("autogen.test.NodeExecClient.str.0", new String[]{e.getMessage()}), e);
      }
   }

    /**
     * Any Throwable from the remote cleanup is reported as a log event rather than thrown, so
     * teardown carries on.
     */
    public void destroy(TestExec ts)
    {
		String tid = ts.getUniqueId();
		if (sim == null)
        {
			return;
		}
		try
        {
			sim.remoteNodeExecCleanup(tid);
		}
		catch (Throwable tw)
        {
			ts.raiseEvent(TestEvent.EVENT_LOGMSG, ModuleCore.resources.get("autogen.test.NodeExecClient.str.1"), ModuleCore.resources.get("autogen.test.NodeExecClient.str.2", new String[]{tw.getMessage()}));
		}
	}


    /**
     * Builds the map sent to the remote side. An entry is copied only if both its key and its
     * value serialize with StrUtil; the encoded strings are discarded. An entry that fails is
     * skipped and reported as a log event naming its key. For example, a value that is not
     * Serializable fails with a ClassCastException at the cast.
     */
    private Map<Object, Object> collectState()
    {
        Map<Object, Object> m = new HashMap<Object, Object>(128);

        Iterator<?> i = ts.getAllState().entrySet().iterator();
        while (i.hasNext())
        {
            Map.Entry me = (Map.Entry)i.next();
            try
            {
                Object k = me.getKey();
                Object v = me.getValue();
                if (k instanceof String)
                {
                    if (v instanceof String)
                    {
                        // String-to-string entries are also checked for "{{" text so they can be
                        // restored after the call. They are still sent like any other entry.
                        setupState2Reset((String)k, (String)v); // handle state values
                    }
                }
                StrUtil.serializeToEncodedString((Serializable)k);
                StrUtil.serializeToEncodedString((Serializable)v);
                m.put(me.getKey(), me.getValue());
            }
            catch (Throwable tw)
            {
                String msg = ModuleCore.resources.get("autogen.test.NodeExecClient.str.3");
                try
                {
                    // The key's toString can itself throw, so a fallback text is appended in that
                    // case.
                    msg += me.getKey().toString();
                }
                catch (Throwable t)
                {
                    msg += ModuleCore.resources.get("autogen.test.NodeExecClient.str.4");
                }
                ts.raiseEvent(TestEvent.EVENT_LOGMSG, n.getName(), msg);
            }
        }

        return m;
    }

    /**
     * Applies the remote state first, then restores the "{{" entries, replays each remote event
     * locally and passes on the next node. The remote exception is thrown only after all of this,
     * so state and events from a failed remote run still reach the local test.
     */
    private void consumeResponse(NodeExecResponse ner) throws TestRunException
    {
        ts.setStateValues(ner.getState(), false);
        reconstituteState2Reset();
        Iterator<TestEvent> i = ner.getEvents().iterator();
        while (i.hasNext())
        {
            TestEvent e = i.next();
            ts.raiseEvent(e.getEventId(), e.getShortDesc(), e.getLongDesc(), false);
        }
        // Propagate signal if returned
        ts.setNextNode(ner.getNextNode());
        if (ner.getException() != null)
        {
            throw ner.getException();
        }
    }

    /**
     * This map is filled by collectState and read back after the response. Entries are never
     * removed, so a second execute on the same client restores keys from both calls.
     */
    private HashMap<String, String> state2Reset = new HashMap<String, String>();

    private void setupState2Reset(String key, String val)
    // Remember string state values containing "{{" so they can be restored after the remote call
    {
        if (val.indexOf("{{") > -1)
        {
            state2Reset.put(key, val);
            return;
        }
    }

    /**
     * Example: if state held "url" = "{{host}}/x" before the call and the remote side returned
     * "url" = "srv/x", the local value is set back to "{{host}}/x" and a log event names "url".
     */
    private void reconstituteState2Reset()
    {
        if (state2Reset.size() > 0)
        {
            Iterator<String> i = state2Reset.keySet().iterator();
            String key = null;
            String value = null;
            while (i.hasNext())
            {
                key = i.next();
                value = state2Reset.get(key);
                ts.setStateValue(key, value, false);
                ts.raiseEvent(TestEvent.EVENT_LOGMSG, n.getName(), ModuleCore.resources.get("autogen.test.NodeExecClient.str.5", new String[]{key}));
            }
        }
    }
}
