package com.obvelor.lisa.test;

import bsh.EvalError;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.InvocationEx;
import com.obvelor.lisa.model.StepWithErrorHandler;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Collection;

import org.w3c.dom.Element;

/**
 * A scripted node, which can execute any logic in a script.
 *
 */
@Step(nameKey = "com.obvelor.lisa.test.ScriptNode.name",
        descriptionKey = "com.obvelor.lisa.test.ScriptNode.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = "custNodes",
        controller = "com.obvelor.lisa.editor.ScriptNodeController",
        editor = "com.obvelor.lisa.editor.ScriptNodeEditor",
        iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jsnode",
        iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jsnode.lg")
public class ScriptNode extends TestNode implements PropertyUser, StepWithErrorHandler {

    /**
     * element tag for the script to execute
     */
    @NonNls
	public static final String SCRIPT_PARAM = "script";

    /**
     * element tag for the step to go to on error
     */
    @NonNls
	public static final String onErrorTag = "onerror";

    /**
     * Never null after initialize, which maps a missing script element to an empty string.
     */
    private String script   = "";
    /**
     * "abort" is the error target used when none is set.
     */
    private String onError  = "abort";

    /* (non-Javadoc)
     * @see com.obvelor.lisa.test.TestNode#isQuietTheDefault()
     */
    @Override
    public boolean isQuietTheDefault() {
        // Script steps report their events by default instead of running quietly.
        return false;
    }

    /**
     * get type name of this node.
     * @return the name of this.
     */
    @Override
    public String getTypeName() {
        return ModuleCore.resources.get("autogen.test.ScriptNode.str.1");
    }

    /**
     * The script to be executed as a string.
     * @return the script to be executed. No null.
     */
    public String getScript() {
        return script;
    }

    /**
     * Set the script to execute when this node is fired.
     * @param s the new script (as a string) to execute. Should not be null.
     */
    public void setScript(String s) {
       script = s;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.model.StepWithErrorHandler#getOnError()
     */
    @Override
    public String getOnError() {
        return onError;
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.model.StepWithErrorHandler#setOnError(java.lang.String)
     */
    @Override
    public void setOnError(String node) {
        onError = node;
    }

    /**
     * fired at runtime to execute the node.
     * @param ts current test state
     */
    @Override
    public void execute(TestExec ts) {

        Object r = null;
        try {
            // Only EvalError is caught here; other exceptions propagate to the caller.
            r = _execute(ts);
        } catch (EvalError tw) {
            // On a script error the stored response is an InvocationEx wrapping the error, not
            // null.
            r = new InvocationEx(ModuleCore.resources.get("autogen.test.ScriptNode.str.2", name, getTestCaseName(), tw.getMessage()), tw);
            raiseNodeFailedEvent(ts, getOnError(), name, LisaException.exceptionToString(ModuleCore.resources.get("autogen.dynexec.ScriptedInteraction.str.2"), name, tw.getMessage(), tw), null );
        }

        // Set on both paths, so after a failure the last response is the error object.
        ts.setLastResponse(r);

        // also expose the raw script result as the dynamic object
        ts.setStateValue("lisa.lastDynObj", r, false);
    }

    public Object _execute(TestExec ts) throws EvalError {

        // Properties in the script are expanded before it runs, so the script text can differ on
        // every execution.
        String sc = ts.parseInState(script);

        // only raise the source of the script if it is not filtered out
        if (!TestEvent.isEventFiltered(ts, TestEvent.EVENT_REQUEST))
        {
            ts.raiseEvent(TestEvent.EVENT_REQUEST, name, sc, false);
        }

        Object o = ScriptExecHandler.executeScriptOld(ts, sc);

        // create an event for the response
        try {
            // A toString failure in the script result is logged and must not fail the step, hence
            // the Throwable catch.
            String s = (o == null) ? ModuleCore.resources.get("autogen.test.ScriptNode.str.3") : o.toString();
            ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, s);
        } catch (Throwable tw) {
            cat.info("Could not get toString of script response: "+ tw.getMessage(), tw);
        }

        return o;
    }

    /**
     * load an element reading the script and error handling step from it.
     * @param test testcase its being read from
     * @param e node to read
     * @throws TestDefException if the node cannot be read
     */
    @Override
    public void initialize(TestCase test, Element e) throws TestDefException {
        script = StrUtil.safeString(XMLUtils.findChildGetItsText(e, SCRIPT_PARAM));
        String tmp = XMLUtils.findChildGetItsText(e, onErrorTag);
        // A missing or empty onerror element falls back to "abort".
        if (StrUtil.isEmpty(tmp)) tmp = "abort";
        onError = tmp;
    }

    /**
     * write this node to the xml stream.
     * @param ps stream to write to
     */
    @Override
    public void writeSubXML(PrintWriter ps)  {
        XMLUtils.streamTagAndChild(ps, onErrorTag, StrUtil.safeString(onError));
        XMLUtils.streamTagAndChild(ps, SCRIPT_PARAM, StrUtil.safeString(script));
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.test.PropertyUser#fillAllPropertiesReferenced(java.util.Collection)
     */
    @Override
    public void fillAllPropertiesReferenced(Collection l) {
        PropertyUserUtils.fillGettersFromString(l, script);
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.test.PropertyUser#fillAllPropertiesSet(java.util.Collection)
     */
    @Override
    public void fillAllPropertiesSet(Collection l) {
    }

    /* (non-Javadoc)
     * @see com.obvelor.lisa.test.TestNode#destroy(com.obvelor.lisa.test.TestExec)
     */
    @Override
    public void destroy(TestExec ts) {
        ScriptExecHandler.destroy(ts);
    }
}
