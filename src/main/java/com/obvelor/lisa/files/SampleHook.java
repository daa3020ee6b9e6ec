/*
 * Logs one resource-keyed message through the TestExec in startupHook and another in endHook, each
 * with no substituted arguments. Only startupHook's signature allows a TestRunException.
 */
package com.obvelor.lisa.files;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Hook;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestRunException;

public class SampleHook extends Hook {
    @Override
    public void startupHook(TestExec ts) throws TestRunException {
        ts.log(ModuleCore.resources.get("autogen.files.SampleHook.str.0", new String[0])); //$NON-NLS-1$
    }

    @Override
    public void endHook(TestExec ts) {
        ts.log(ModuleCore.resources.get("autogen.files.SampleHook.str.1", new String[0])); //$NON-NLS-1$
    }
}
