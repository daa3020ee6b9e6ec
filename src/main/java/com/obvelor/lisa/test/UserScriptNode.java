package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.dynexec.InvocationEx;
import com.obvelor.lisa.editor.UserScriptNodeController;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Container that runs custom scripts
 */
@Step
(
        nameKey         = "userscript.name",
        descriptionKey  = "userscript.description",
        moduleKey       = "com.obvelor.lisa.core.ModuleCore",
        category        = "custNodes",
        controller      = "com.obvelor.lisa.editor.UserScriptNodeController",
        editor          = "com.obvelor.lisa.editor.UserScriptNodeEditor",
        iconSmall       = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jsnode",
        iconLarge       = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.jsnode.lg"
)
public class UserScriptNode
    extends TestNode
    implements PropertyUser {

    public static final String SCRIPT_PARAM = "script";
    public static final String onErrorTag = "onerror";
    public static final String languageTag = "language";
    public static final String copyPropsTag = "copyProps";
    private String language = ScriptExecHandler.getDefaultLanguage();
    private String script;
    private String onExNode;
    private ScriptProperties copyProps = ScriptProperties.TestExecProps;
    private boolean scriptHasState;

    /**
     * in case someone else builds up the state grammar
     *
     * @param s -script
     */
    public void setScript(String s) {
        script = s;
        // scriptHasState must track the script text, because it picks the interpreted path in
        // _execute. Setting the field directly leaves this flag as it was.
        scriptHasState = TestExec.hasState(script);
    }

    /**
     * node to go to on exception. Should be one of SUCCESS, FAILURE, ABORT
     *
     * @return the nodeId
     */
    public String getOnExNode() {
        return onExNode;
    }

    private static final Logger logger = LoggerFactory.getLogger(UserScriptNode.class);
    private static final ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
    private static final Map<String, Boolean> compilableCache = new ConcurrentHashMap<String, Boolean>();

    public UserScriptNode() {
        onExNode = "abort";
    }
    static {

        // Only logs every JSR223 engine found on the classpath, and its location, once when the
        // class loads.
        List<ScriptEngineFactory> sefs = scriptEngineManager.getEngineFactories();
        for (ScriptEngineFactory f : sefs) {
            String location = "<unknown>";
            try {
                // Code source or location may be null for bootstrap classes. The resulting
                // exception is swallowed and the location stays "<unknown>".
                location = f.getClass().getProtectionDomain().getCodeSource().getLocation().toString();
            } catch (Exception ignored) {
                // not required
            }

            try {
                StringBuilder names = new StringBuilder();
                for (String name : f.getNames()) {
                    names.append(name).append(" ");
                }

                logger.info("JSR223 language engine {} {} for language {} {} ({}) from {}", f.getEngineName(), f.getEngineVersion(), f.getLanguageName(), f.getLanguageVersion(), names.toString(), location);
            } catch (Exception e) {
                logger.warn(ModuleCore.resources.get("autogen.test.UserScriptNode.str.0"), e, f.getEngineName());
            }
        }


    }

    /**
     * used in determining global test node conditions.
     *
     * @return true if this node should not be failed on exception
     */
    public boolean isQuietTheDefault() {
        return false;
    }

    /**
     * @return type name
     */
    public String getTypeName() {
        return "User Script Step";
    }

    /**
     * get the script text
     *
     * @return the script
     */
    public String getScript() {
        return script;
    }

    /**
     * node to ansewring to an exception
     *
     * @param node the node
     */
    public void setOnExNode(String node) {
        onExNode = node;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * set the scripting language used to run the script.
     *
     * @param language the scripting language to use
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    public ScriptProperties getCopyProps() {
        return copyProps;
    }

    public void setCopyProps(ScriptProperties copyProps) {
        this.copyProps = copyProps;
    }

    /**
     * run the step
     *
     * @param ts -text exec obj
     */
    public void execute(TestExec ts) {
        Object r = null;
        try {
            // On a ScriptException the InvocationEx becomes the last response in place of a
            // result, and the node fails toward getOnExNode(). Other exceptions propagate
            // unchanged.
            r = _execute(ts);
        } catch (ScriptException tw) {
            r = new InvocationEx("Script throw an exception: " + tw.getMessage(), tw);

            raiseNodeFailedEvent(ts, getOnExNode(), name, LisaException.exceptionToString("Error in Script", name, tw.getMessage(), tw), null);
        }

        ts.setLastResponse(r);
        ts.setStateValue("lisa.lastDynObj", r, false);
    }

    public void flagScriptForRecompile(TestExec ts) {
        // Removes the cached compiled script and any state entries under the
        // lisa.hidden.scriptEngine prefix, so the next run compiles again.
        ts.removeState(getCompiledScriptKey());
        ts.removeStatePropsStartingWith("lisa.hidden.scriptEngine");
    }

    private String getCompiledScriptKey() {
        // The key depends on the node name, so renaming a node orphans its cached compiled script
        // and two nodes with the same name share one.
        return "lisa.hidden.compiled.script." + getName();
    }

    /**
     * run the step
     *
     * @param ts -text exec obj
     * @throws ScriptException -runtime script exception
     */
    public Object _execute(TestExec ts) throws ScriptException {
        Object o = null;

        // Takes the compiled path only when the script has no state references, the language is
        // not beanshell and the engine is Compilable. A script with state references must be
        // re-parsed against state on every run, so it cannot be compiled once and reused.
        if (!scriptHasState && !"beanshell".equals(language.toLowerCase()) && isCompilable(language)) {
            // The compiled script is cached in the test exec state under a per-node key, so each
            // run compiles at most once per node name until flagScriptForRecompile clears it.
            CompiledScript compiledScript = (CompiledScript) ts.getStateObject(getCompiledScriptKey());

            if (compiledScript == null) {
                compiledScript = ScriptExecHandler.compileScript(language, ts, script, copyProps);
                ts.setStateObject(getCompiledScriptKey(), compiledScript);              //cache compiledScript in state
            }
            o = ScriptExecHandler.executeCompiledScript(ts, compiledScript, copyProps);
        } else {
            // ParseInState
            String parsed = ts.parseInState(script);
            ts.raiseEvent(TestEvent.EVENT_REQUEST, name, parsed, false);
            o = ScriptExecHandler.executeScript(language, ts, parsed, copyProps);
        }
        String s = (o == null) ? "(no response)" : o.toString();
        ts.raiseEvent(TestEvent.EVENT_NODERESPONSE, name, s);

        return o;
    }

    private boolean isCompilable(String language) {
        // The cache is static and shared by every node, keyed by the language string exactly as
        // given, so "JavaScript" and "javascript" are probed separately.
        Boolean compilable = compilableCache.get(language);

        if (compilable == null) {
            ScriptEngine engine = ScriptExecHandler.getEngineByName(language);

            // An unknown engine is not cached, so it is looked up again on every call, and the
            // language is treated as not compilable.
            if (engine != null) {
                compilable = engine instanceof Compilable;
                compilableCache.put(language, compilable);
            }
        }
        // A null entry means no engine was found, which counts as not compilable.
        return (compilable == null) ? false : (boolean)compilable;
    }

    /**
     * do any in boot-strapping, no TS, project etc have been loaded yet
     *
     * @param tc -the testcase
     * @param e  -the xml element
     * @throws TestDefException on error
     * @see com.obvelor.lisa.test.TestNode#initialize(com.obvelor.lisa.test.TestCase, org.w3c.dom.Element)
     */
    public void initialize(TestCase tc, Element e) throws TestDefException {
    	// A missing script element becomes the value of safeString on null, not a null field.
    	setScript(StrUtil.safeString(XMLUtils.findChildGetItsText(e, SCRIPT_PARAM)));
        
        String copyPropsString = XMLUtils.findChildGetItsText(e, copyPropsTag);

        if (copyPropsString != null) {
            // valueOf throws for text that names no ScriptProperties constant. When the element is
            // absent, the TestExecProps default stays.
            copyProps = ScriptProperties.valueOf(copyPropsString);
        }

        String tmp = XMLUtils.findChildGetItsText(e, onErrorTag);

        // A missing or empty onerror element falls back to "abort", matching the constructor.
        if (StrUtil.isEmpty(tmp)) {
            tmp = "abort";
        }

        this.onExNode = tmp;

        String lang = XMLUtils.findChildGetItsText(e, languageTag);
        try {
            setLanguage(lang);

            ScriptEngine engine = ScriptExecHandler.getEngineByName(lang);

            // A missing engine is fatal outside a workstation, but only a warning dialog in the
            // workstation, so the test can still be loaded and edited there.
            if (engine == null) {
                if (!Environment.isWorkstation()) {
                    throw new IllegalStateException(ModuleCore.resources.get("autogen.test.UserScriptNode.str.2",  new String[]{lang}));
                } else {
                    LisaGuiPanel.warningMsg(null, UserScriptNodeController.NAME, ModuleCore.resources.get("autogen.test.UserScriptNode.str.1", new String[]{lang}));
                }
            }
        } catch (Exception ex) {
            logger.error("Couldn't set language to '{}'", ex, lang);
            // Logs and then rethrows the original exception unchanged.
            throw ex;
        }
    }

    /**
     * write out the contents
     *
     * @param ps -where it goes
     */
    public void writeSubXML(PrintWriter ps) {
        XMLUtils.streamTagAndChild(ps, onErrorTag, StrUtil.safeString(onExNode));
        XMLUtils.streamTagAndChild(ps, languageTag, StrUtil.safeString(language));
        XMLUtils.streamTagAndChild(ps, copyPropsTag, copyProps.getCodeText());
        XMLUtils.streamTagAndChild(ps, SCRIPT_PARAM, StrUtil.safeString(script));
    }

    /**
     * check the states referenced
     *
     * @param l -list to put added state values
     */
    public void fillAllPropertiesReferenced(Collection l) {
        PropertyUserUtils.fillGettersFromString(l, script);
    }

    /**
     * gather up all state values set
     *
     * @param set -set to put results in
     */
    public void fillAllPropertiesSet(Collection set) {
    }

    /**
     * release the script handler resources held for this run
     *
     * @param ts -the test run
     * @see com.obvelor.lisa.test.TestNode#destroy(com.obvelor.lisa.test.TestExec)
     */
    public void destroy(TestExec ts) {
        ScriptExecHandler.destroy(ts);
    }

}
