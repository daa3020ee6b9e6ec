/*
 * Lets a test name a node at which the run ends. getParameters drops any "init" entry and makes
 * sure a "final" entry typed as TestNode exists. testStarting reads that value once, before steps
 * run. If it is blank, nothing changes. If it names a node, the node is looked up in the test case
 * and set as its final node. testEnded does nothing.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Companion;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;

/**
 * Companion that sets the final node of the test flow.
 *
 */
@Companion(nameKey = "com.obvelor.lisa.test.StartStopNodeCompanion.name", descriptionKey = "com.obvelor.lisa.test.StartStopNodeCompanion.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "othercomps", controller = "com.obvelor.lisa.editor.CompactCompanionController", editor = "com.obvelor.lisa.editor.StartStopNodeCompanionEditor")
public class StartStopNodeCompanion extends SimpleCompanion {
	static final long serialVersionUID = -234635006904566106L;

	@NonNls
	public static final String INIT = "init";

	@NonNls
	public static final String FINAL = "final";

	public String getTypeName() {
        return ModuleCore.resources.get("autogen.test.StartStopNodeCompanion.str.2");
	}

	/**
	 * Edits the list returned by the superclass in place. An existing "final" entry is only
	 * relabelled and retyped, so a value already saved for it is kept. A new entry defaults to an
	 * empty string.
	 */
	public ParameterList getParameters() {
		ParameterList pl = super.getParameters();
		Parameter p = pl.getParameter(INIT);
		if (p!=null) {
			pl.removeParameter(INIT);
		}
		p = pl.getParameter(FINAL);
		if (p == null) {
			pl.addParameter(new Parameter(ModuleCore.resources.get("autogen.test.StartStopNodeCompanion.str.3"), FINAL, "", TestNode.class));
		} else {
			p.setName(ModuleCore.resources.get("autogen.test.StartStopNodeCompanion.str.3"));
			p.setType(TestNode.class);
		}
		return pl;
	}

    @Override
    protected void testStarting(final ParameterList params, final TestExec ts) throws TestRunException {
        // setup the final step
        final String last = params.getParameterValue(FINAL);
        // An empty value means no final node is set and the test case is left as it is.
        if (!StrUtil.isEmpty(last)) {
            // An unknown node name ends startup with a TestRunException that carries the name,
            // before setFinalNode runs.
            if (ts.getTestCase().getNode(last) == null) {
                throw new TestRunException(ModuleCore.resources.get("autogen.test.StartStopNodeCompanion.str.4"), last, new Exception(ModuleCore.resources.get("autogen.test.StartStopNodeCompanion.str.5", last)));
            }
            ts.getTestCase().setFinalNode(last);
            setLongMsg(true, ModuleCore.resources.get("autogen.test.StartStopNodeCompanion.str.6", last));
        }
    }

    @Override
    public void testEnded(final ParameterList params, final TestExec ts) {
    }
}
