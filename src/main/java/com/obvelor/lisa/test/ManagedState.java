package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleCore;

/**
 * This is used to keep track of things in the test <code>State</code> that have a lifecycle that begins and ends
 * in the context of an execution of a test. When the test completes, then <code>destroy(TestExec)</code> is called.
 * At this time, use TestExec's raiseEvent to log corresponding events.
 */
public abstract class ManagedState
{
    /**
     * factory a name for this instance
     */
    public String getName()
    {
        // The default name is built from the runtime class name, so instances of the same subclass
        // share a name.
        return ModuleCore.resources.get("autogen.test.ManagedState.str.0", new String[]{getClass().getName()});
    }

    /**
     * The default does nothing; subclasses that hold resources override it to release them at test
     * end.
     */
    public void destroy(TestExec ts)
    {
	}
}
