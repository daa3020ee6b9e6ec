package com.obvelor.lisa.utils;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.ManagedState;
import com.obvelor.lisa.test.TestExec;

/**
 * Wraps an object that is not serializable so it can be kept in state as a {@link ManagedState}.
 * Destroying the wrapper destroys the wrapped object when it is itself a {@link ManagedState}.
 */
public class NotSerializableStateWrapper extends ManagedState {

    private Object object;

    public NotSerializableStateWrapper(Object object) {
        this.object = object;
    }
    
    public Object getObject() {
        return object;
    }

    @Override
    public String toString() {
        if (object != null) {
            return ModuleCore.resources.get("autogen.utils.NotSerializableStateWrapper.str.0", new String[]{object.toString()});
        }
        return ModuleCore.resources.get("autogen.utils.NotSerializableStateWrapper.str.1");
    }

    /**
     * Calls the destroy method of the wrapped object.
     * @see ManagedState#destroy
     */
    @Override
    public void destroy(TestExec ts) {
        // Only wrapped objects that are themselves managed state are destroyed; anything else is
        // just dropped along with the wrapper.
        if (object != null && object instanceof ManagedState) {
            ((ManagedState) this.object).destroy(ts);
        }
    }
}
