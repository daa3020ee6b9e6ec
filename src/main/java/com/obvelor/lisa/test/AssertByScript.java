/*
 * Asserts on the outcome of a script. The stored script has property references resolved, runs
 * through ScriptExecHandler, and its return value is reduced to a boolean that becomes the
 * assertion result. initialize reads script, language and copyprops from XML and from them decides
 * whether the older execution path is used, while getCustomParameters exposes the same three
 * values for editing. evaluate sets a fail detail when the script yields false or throws, and
 * records the script as the value detail on every path.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

@com.obvelor.lisa.annotations.Assertion(nameKey = "com.obvelor.lisa.test.AssertByScript.name",
           descriptionKey = "com.obvelor.lisa.test.AssertByScript.description",
           moduleKey = "com.obvelor.lisa.core.ModuleCore",
           category = "other",
           controller = "com.obvelor.lisa.editor.DefaultAssertController",
           editor = "com.obvelor.lisa.editor.AssertScriptEditor")
public class AssertByScript extends CheckResult {
    private static Log log = LogFactory
            .getLog("com.obvelor.lisa.test.AssertByScript");
    @NonNls
    public static final String SCRIPT = "script";
    public static final String LANGUAGE = "language";
    public static final String COPYPROPS = "copyprops";
    public static final String SCRIPT_DESC= ModuleCore.resources.get("autogen.test.AssertByScript.str.1");
    /**
     * Default script text comes from a resource and stays until setScript or initialize replaces
     * it.
     */
    private String script 
            = ModuleCore.resources.get("autogen.test.AssertByScript.str.2");
    private String language = "beanshell";
    private ScriptProperties copyprops = ScriptProperties.TestExecPropsAndSystemProps;
    /**
     * Selects executeScriptOld over executeScript. It starts true, matching the default language
     * and copyprops. Only initialize recomputes it, so setLanguage and setCopyprops alone do not
     * change which executor runs.
     */
    private boolean isLegacyAssert = true;

    public AssertByScript() {
    }

    @Override
    public String getTypeName() {
        return ModuleCore.resources
                .get("autogen.test.AssertByScript.str.3");
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getScript() {
        return script;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public ScriptProperties getCopyprops() {
        return  copyprops;
    }

    public void setCopyprops(ScriptProperties copyProps) {
        this.copyprops = copyProps;
    }
    
    @Override
    public ParameterList getCustomParameters() {
        ParameterList pl = new ParameterList();
        pl.addParameter(new Parameter(SCRIPT_DESC, SCRIPT, script,
                TestExec.SCRIPT_PARAM_TYPE));
        pl.addParameter(new Parameter(LANGUAGE, language));
        pl.addParameter(new Parameter(COPYPROPS, copyprops.getCodeText()));
        return pl;
    }

    @Override
    protected boolean evaluate(TestExec ts, Object oresult) {
        try {
            // An empty script is not run at all; the assertion is false and only a warning is
            // raised, so no fail detail is set on this path.
            if (StrUtil.isEmpty(script)) {
                ts.warn(getName(), "Script is empty, so we assume false");
                return false;
            }
            Object o = null;
            // Property references are resolved against the current state before execution, but the
            // unparsed script is what appears in the fail and value details.
            String parsed = ts.parseInState(script);
            if (isLegacyAssert) {
                o = ScriptExecHandler.executeScriptOld(ts, parsed);
            }
            else {
                o = ScriptExecHandler.executeScript(language, ts, parsed, copyprops);
            }
            if (log.isDebugEnabled()) {
                if (o == null) {
                    log.debug("Script exec returned null");
                }
                else {
                    log.debug("Script exec returned type "
                            + o.getClass().getName() + " and value ["
                            + o.toString() + "]");
                }
            }
            boolean eval = TestExec.convertStateBoolean(o, false);
            // The fail detail carries the script, the returned type name (or "null") and its
            // string value, which shows why a non-boolean return counted as false.
            if (!eval) {
                setFailDetail(ModuleCore.resources
                        .get("autogen.test.AssertByScript.str.4"
                                , new String[] {script, o == null ? "null" : o.getClass().getName(), String.valueOf(o)} )); 
            }            
            return eval;
        }
        catch (Throwable tw) {
            setFailDetail(ModuleCore.resources
                    .get("autogen.test.AssertByScript.str.5"
                            , new String[] {script, tw.toString()})); 
            return false;
        }
        finally {
            // Runs after every return above, including the empty-script case, pairing the script
            // with a message built from the expected outcome "true".
            setValueDetail(script, 
                    ModuleCore.resources.get("autogen.test.AssertByScript.str.6"
                            , new String[]{String.valueOf(true)} )); 
        }
    }

    @Override
    public void initialize(Element rNode) throws TestDefException {
        script = XMLUtils.findChildGetItsText(rNode, SCRIPT);
        language  = XMLUtils.findChildGetItsText(rNode, LANGUAGE);
        // A missing language element falls back to beanshell.
        if (language == null) {
            language = "beanshell";
        }
        else {
            isLegacyAssert = false;
        }
        String s  = XMLUtils.findChildGetItsText(rNode, COPYPROPS);
        if (s == null) {
            copyprops = ScriptProperties.TestExecPropsAndSystemProps;
        }
        else {
            isLegacyAssert = false;
            copyprops = ScriptProperties.valueOf(s);
        }
        // This line alone fixes the final flag, overriding both assignments above. Legacy runs
        // only when the language is beanshell and copyprops is TestExecPropsAndSystemProps. An
        // element naming beanshell with no copyprops still takes the old path, and any other
        // language goes through executeScript.
        isLegacyAssert = "beanshell".equals(language)
                && copyprops == ScriptProperties.TestExecPropsAndSystemProps;
    }

}
