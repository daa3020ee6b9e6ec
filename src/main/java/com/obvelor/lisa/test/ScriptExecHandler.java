package com.obvelor.lisa.test;

import bsh.EvalError;
import bsh.Interpreter;
import bsh.NameSpace;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.helpers.MobileHelper;
import com.obvelor.lisa.core.helpers.VSEHelper;
import com.obvelor.lisa.gui.LisaPrefs;
import com.obvelor.lisa.test.data.TestDataGenerator;
import com.obvelor.lisa.utils.NotSerializableStateWrapper;
import com.obvelor.lisa.utils.Profiler;
import com.obvelor.util.DateUtils;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StringGeneratorPattern;
import com.obvelor.util.text.StringGenerator;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptExecHandler
{
	public static final String LISA_SCRIPTING_DEFAULT_LANGUAGE_PROP = "lisa.scripting.default.language";
	public static final String COM_ITKO_LISA_SCRIPT_LOGGER = "com.obvelor.lisa.script.logger";

	private static String DEFAULT_LANGUAGE = System.getProperty(LISA_SCRIPTING_DEFAULT_LANGUAGE_PROP, "beanshell");
	
	/** used to report problems */
	protected static Logger logger = LoggerFactory.getLogger(ScriptExecHandler.class.getName());
	
	/** name of variable in scripts referring to the TestExec */
	@NonNls
	private static final String TESTEXEC_VARIABLE = "testExec";
	private static final String LOGGER_VARIABLE = "_logger";
	
	public static final String SCRIPT_ENGINE_KEY = "lisa.hidden.scriptEngine";
	
	private static final String VERSION_STRING = Environment.getVersionString();

	private static final VSEHelper VSE_HELPER = ModuleUtils.getModuleHelper(VSEHelper.class);
	
	@NonNls
	private static final String HTTP_NOW = "httpNow";
	
	@NonNls
	private static final String LISA_VERSION = "lisaVersionString";
	
	
	private static final List<String> SHORT_CIRCUIT_FUNCTIONS = Arrays.asList(
		new String[] {HTTP_NOW, LISA_VERSION}
	);
	
	private static boolean hasChanged = false;
	
	private static final boolean useFreshSystemProps = Boolean.getBoolean("lisa.script.useFreshSystemProps");
	
	private static final HashMap< String, Object > cachedSystemProps = new HashMap< String, Object >();
	
	/** bound used when narrowing a BigInteger */
	private static BigInteger BI_MAX_INT;
	/** bound used when narrowing a BigInteger */
	private static BigInteger BI_MIN_INT;
	/** bound used when narrowing a BigInteger */
	private static BigInteger BI_MAX_LONG;
	/** bound used when narrowing a BigInteger */
	private static BigInteger BI_MIN_LONG;
	
	static {
		final Enumeration<?> e = System.getProperties().keys();
		final StringBuilder sb = new StringBuilder();
		String s;
		while (e.hasMoreElements()) {
			s = (String) e.nextElement();
			
			if (s != null && s.length() != 0) {
				ScriptExecHandler.mangleKey(sb, s);
				Object o = ScriptExecHandler.makeValueOf(System.getProperty(s));
				ScriptExecHandler.cachedSystemProps.put( sb.toString(), o );
			}
		}
	}
	
	private static ScriptEngineManager scriptEngineManager;
	
	static {
		scriptEngineManager = new ScriptEngineManager();
		BI_MAX_INT = BigInteger.valueOf(Integer.MAX_VALUE);
		BI_MIN_INT = BigInteger.valueOf(Integer.MIN_VALUE);
		BI_MAX_LONG = BigInteger.valueOf(Long.MAX_VALUE);
		BI_MIN_LONG = BigInteger.valueOf(Long.MIN_VALUE);
	}

	/**
	 * Use this method to get the language that is used as the default script language. This can be overridden
	 * in the test exec state using the {@link #LISA_SCRIPTING_DEFAULT_LANGUAGE_PROP} key.
	 * @return the default language to use for scripting
	 */
	public static String getDefaultLanguage() {
		return DEFAULT_LANGUAGE;
	}
	
	/**
	 * @param language new default language to use for scripting
	 */
	public static void setDefaultLanguage(String language) {
		DEFAULT_LANGUAGE = language;
	}
    
    /**
     *  Get the ScriptEngine for the language
     * @param language name of language
     * @return ScriptEngine or null if can't find one
     * @throws NullPointerException if language is null 
     */
    public static ScriptEngine getEngineByName(String language)
    {
    	if (language == null) {
    		throw new NullPointerException("language cannot be null");
    	}
    	
    	String searchFor = language;
    	
    	if (searchFor.toLowerCase().equals("groovy"))
    		searchFor = "groovy";
    	else if (searchFor.toLowerCase().equals("beanshell"))
    		searchFor = "beanshell";
    	else if (searchFor.toLowerCase().equals("javascript"))
    		searchFor = "javascript";
    	else if (searchFor.toLowerCase().equals("ecmascript"))
    		searchFor = "javascript";
    	else if (searchFor.toLowerCase().equals("jruby"))
    		searchFor = "jruby";
    	else if (searchFor.toLowerCase().equals("java"))
    		searchFor = "java";
    	else if (searchFor.toLowerCase().equals("applescript"))
    		searchFor = "AppleScriptEngine";
    	else if (searchFor.toLowerCase().equals("osa"))
    		searchFor = "AppleScriptEngine";
    	
    	ScriptEngine engine = scriptEngineManager.getEngineByName(searchFor);
    	
    	if (engine != null)
    		return engine;
    	
    	List<ScriptEngineFactory> factories = scriptEngineManager.getEngineFactories();
    	List<String> names;
    	for (ScriptEngineFactory f : factories) {
    		names = f.getNames();
    		for (String name : names) {
    			if (name.toLowerCase().startsWith(searchFor.toLowerCase())) {
    				logger.debug("{} matched language name {} implemented by {}", searchFor, name, f.getEngineName());
    				engine = f.getScriptEngine();
    				return engine;
    			}
    		}
    	}
    	
    	logger.warn("Could not find script engine for '" + searchFor + "'");
    	
    	return null;
    	
    	
	}

	/**
	 * Set the hasChanged attribute
	 * @param changed new value
	 */
	public static void setHasChanged(boolean changed)
	{
		hasChanged = changed;
	}
	
	/**
	 * Get the hasChanged attribute
	 * @return the hasChanged attribute
	 */
	public static boolean getHasChanged()
	{
		return hasChanged;
	}
	
	/**
	 * Execute expression, which may be {@code key = expression}. The value of the expression is stored
	 * in the test exec under {@code key} and returned
	 * @param fullExpresssion expression to evaluate
	 * @param state variables made available to the beanshell interpreter
	 * @param ts test exec to store the result in
	 * @see #execExpression(String, Map, TestExec, TestDataGenerator)
	 * @return null or the value of the expression
	 */
	public static Object execExpression(String fullExpresssion, Map < String, ? > state, TestExec ts)
	{
		return ScriptExecHandler.execExpression(fullExpresssion, state, ts, null);
	}
	
	/**
	 * Execute expression, which may be {@code key = expression}. The value of the expression is stored
	 * in the test exec under {@code key} and returned
	 * @param fullExpresssion expression to evaluate
	 * @param state variables made available to the beanshell interpreter
	 * @param ts test exec to store the result in
	 * @param generator generator - if null, a new instance will be created
	 * @return null or the value of the expression
	 */
	public static Object execExpression(String fullExpresssion, Map<?, ?> state, TestExec ts, TestDataGenerator generator)
	{
		// With no test exec, an EvalError is only logged and the method falls through to return
		// null; any other Throwable is rethrown either way.
		try {
			String key = null;
			String exp;
			// The key is the text before the first '=', so "a = b == c" stores the value of "b ==
			// c" under "a".
			int equals = fullExpresssion.indexOf('=');
			if (equals >= 0) {
				key = fullExpresssion.substring(0,equals).trim();
				exp = fullExpresssion.substring(equals + 1).trim();
			}
			else {
				exp = fullExpresssion.trim();
			}
			Object result;
			// A bracketed expression such as "[:name:]" or "[pattern]" is generated from a pattern
			// and never run as a script.
			if (exp.startsWith("[")) {
				String name = ScriptExecHandler.getPossibleName(exp);
				exp = ScriptExecHandler.stripPossibleType(exp);
				// A pattern name the data generator knows is handled by it; anything else is
				// treated as a literal string generator pattern.
				if (TestDataGenerator.isKnownName(name)) {
					TestDataGenerator use = (generator == null)?new TestDataGenerator():generator;
					result = use.generate(name, exp);
				}
				else {
					StringGenerator sg = new StringGenerator(exp);
					result = sg.generate();
				}
			}
			else {			
				// short-circuit functions are answered directly instead of running a script
				String function = ScriptExecHandler.getShortCircuitFunctionName(exp);
				if (HTTP_NOW.equals(function)) {
					result = DateUtils.rfc1123();
				}
				else if (LISA_VERSION.equals(function)) {
					result = VERSION_STRING;
				}
				else if (exp.startsWith("%")) {
					result = ScriptExecHandler.executeScript(ts, exp);
				}
				else {
					// The test exec state can override the default language for this run; the name
					// is lowercased before it is compared.
					String lang = ts.getStateString(LISA_SCRIPTING_DEFAULT_LANGUAGE_PROP, DEFAULT_LANGUAGE).toLowerCase();	
					if (lang.equals("beanshell")) {
						Interpreter i = ScriptExecHandler.makeInterpreter(ts, state);
						result = ScriptExecHandler.executeScript(i, exp);
					}
					else {
						exp = "%" + lang + "%" + exp;
						result = ScriptExecHandler.executeScript(ts, exp);
					}
				}
			}
			// A null result is never stored, so an existing value under the key stays as it was.
			if (result == null) {
				return null;
			}
			if (!StrUtil.isEmpty(key) && ts != null) {
				ts.setStateValue(key, result, true);
			}
			return result;
		}
		catch (EvalError ee) {
			logger.error("Failed to evaluate expression '" + fullExpresssion + "': " + ee.getMessage(), ee);
			if (ts != null) {
				ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, ModuleCore.resources.get("autogen.test.ScriptExecHandler.str.2", new String[]{fullExpresssion}), LisaException.exceptionToString("", "",fullExpresssion, ee), false);
				throw new RuntimeException(ee);
			}
		}
		catch (Throwable tw) {
			logger.error("Failed to evaluate expression '" + fullExpresssion + "': " + tw.getMessage(), tw);
			if (ts != null) {
				ts.raiseEvent(TestEvent.EVENT_TESTDEFERROR, ModuleCore.resources.get("autogen.test.ScriptExecHandler.str.2", new String[]{fullExpresssion}), LisaException.exceptionToString("", "",fullExpresssion, tw), false);
				throw tw;
			}
			throw tw;
		}
		return null;
	}
	
	/**
	 * Strip possible type from something that looks like [ :patName: pattern ]
	 * 
	 * @param exp expression
	 * @return input with possible :pattern: stripped out
	 */
	private static String stripPossibleType(String exp)
	{
		// The outer brackets are removed first: "[:phone: 999]" becomes ":phone: 999", which
		// yields "999".
		exp = StrUtil.trimBoth(exp);
		exp = exp.substring(1, exp.length() - 1).trim();
		if (!exp.startsWith(":")) return exp;
		int index = exp.indexOf(':',1);
		if (index == -1 || index == exp.length()) return exp;
		String nexp = exp.substring(index + 1).trim();
		// With nothing after the second colon, as in "[:phone:]", the named pattern is looked up
		// and used as the pattern text.
		if (nexp.length() == 0) {
			// [:pattern:]
			String patternName = exp.substring(1,index);
			nexp = getPatternFromName(patternName);
		}
		return nexp;
	}
	
	/**
	 * Get the possible pattern name from something that looks like [ :patName: pattern ]
	 * 
	 * @param exp expression
	 * @return pattern name from expression :patternName:, or null if there is none
	 */
	private static String getPossibleName(String exp) {
		// Uses the same bracket and colon parsing as stripPossibleType, so both methods agree on
		// where the name ends.
		exp = StrUtil.trimBoth(exp);
		exp = exp.substring(1, exp.length() - 1).trim();
		if (!exp.startsWith(":")) return null;
		int index = exp.indexOf(':', 1);
		// Without a closing colon the whole inner text is returned as the name.
		if (index == -1 || index == exp.length()) return exp;
		String nexp = exp.substring(1, index).trim();
		if (nexp.length() == 0) return null;
		return nexp;
	}
	
	public static String getPatternFromName(String name)
	{
		// A system property of this name replaces the bundled list of pattern types entirely.
		ParameterList pList = new ParameterList(System.getProperty("lisa.patterns.stringgenerator.types", ModuleCore.resources.get("lisa.patterns.stringgenerator.types", new String[0])));
		Map< String, Object > pMap = pList.getAllKeyValuePairs();
		Set< String > pKeys = pMap.keySet();
		for (String key : pKeys) {
			if (key.equals(name))
				return pMap.get(key).toString();
		}
		
		// Patterns saved in preferences are consulted only when the built-in list has no match.
		@SuppressWarnings("unchecked")
		ArrayList< StringGeneratorPattern > customPatterns = (ArrayList< StringGeneratorPattern >) LisaPrefs.getPersistentPref("lisa.patterns.stringgenerator.types");
		if (customPatterns != null) {
			for (StringGeneratorPattern stringGeneratorPattern : customPatterns) {
				if (stringGeneratorPattern.getName().equals(name))
					return stringGeneratorPattern.getPattern();
			}
		}
		// An empty string means the name is unknown; the caller then generates from an empty
		// pattern.
		return "";
	}

	
	/**
	 * If the expression is a function that we want to short-circuit, return the function name. Otherwise, return null.
	 * <p> Currently the following functions are recognized:
	 * <ul>
	 * <li>{@value #HTTP_NOW} &ndash; returns an RFC1123 compliant string (current time)
	 * <li>{@value #LISA_VERSION} &ndash; returns the version string
	 * </ul>
	 * @param exp expression to check
	 * @return null if {@code exp} is not a known short-circuit function or the function name otherwise
	 */
	private static String getShortCircuitFunctionName(String exp)
	{
		// Matches only a bare call with no arguments: "httpNow()" and "httpNow ( ) ;" match, while
		// "httpNow(1)" and "httpNow() + x" do not.
		int p = exp.indexOf('(');
		if (p < 0) return null;
		String name = exp.substring(0, p).trim();
		exp = exp.substring(p+1).trim();
		if (!exp.startsWith(")")){
			return null;
		}
		exp = exp.substring(1).trim();
		if (exp.length() > 0 && !exp.equals(";")) {
			return null;
		}
		
		// The name must match exactly, including case.
		return (SHORT_CIRCUIT_FUNCTIONS.contains(name)) ? name : null;
	}

	public static Object executeScript(String language, TestExec ts, String script, ScriptProperties copyProps) throws ScriptException
	{
		if (ts == null) {
			throw new NullPointerException(ModuleCore.resources.get("autogen.test.ScriptExecHandler.str.5",new String[0]));
		}
		ScriptEngine engine = makeScriptEngine(language, ts, copyProps);
		return executeScript(engine, script);
	}
	
	public static CompiledScript compileScript(String language, TestExec ts, String script, ScriptProperties copyProps) throws ScriptException
	{
		if (ts == null) {
			throw new NullPointerException(ModuleCore.resources.get("autogen.test.ScriptExecHandler.str.5",new String[0]));
		}
		
		// An empty language falls back to the test exec override, and then to the default
		// language.
		if (StrUtil.isEmpty(language)) {
			language = ts.getStateString(LISA_SCRIPTING_DEFAULT_LANGUAGE_PROP, DEFAULT_LANGUAGE).toLowerCase();
		}
		ScriptEngine engine = makeScriptEngine(language, ts, copyProps);
		// Only engines implementing Compilable can be used here; for others the caller has to use
		// executeScript.
		if (!(engine instanceof Compilable)) {
			throw new IllegalArgumentException("engine is not a compiler");
		}
		return ((Compilable)engine).compile(script);
	}
	
	public static boolean isCompilable(String language) 
	{
		// BeanShell runs through the Interpreter path, never as a compiled script, so no engine
		// lookup is done for it.
		if (language.toLowerCase().equals("beanshell")) return false;
		ScriptEngine engine = getEngineByName(language);
		return (engine instanceof Compilable);
	}
	
	public static boolean isSyntacticallyCorrect(String language, String script) {
		try {
			TestExec ts = TestExecHelper.getCurrentThreadContextTestExec(true);
			// Properties are parsed into the script before compiling, so the check sees the same
			// text that would run. Only ScriptException counts as a syntax failure; other
			// exceptions propagate.
			compileScript(language, ts, ts.parseInState(script), ScriptProperties.TestExecPropsAndSystemProps);
		} catch (ScriptException e) {
			return false;
		}
		return true;
	}
	

	
	public static Object executeCompiledScript(TestExec ts, CompiledScript script, ScriptProperties copyProps)
		throws ScriptException
	{
		// Test exec variables are pushed into the engine again on every run because the compiled
		// script shares its engine with other scripts.
		Profiler p = Profiler.start(ScriptExecHandler.class,"Executing compiled script");
		try {
			// Entering the restricted section is paired with the exit in the inner finally, so a
			// failing script still leaves it.
			if (ScriptExecSecurityManager.isRestricted()) 
				ScriptExecSecurityManager.enterScript();
			setPropertiesInEngine(ts, copyProps, script.getEngine());				
			try {
				return script.eval();
			} finally {
				if (ScriptExecSecurityManager.isRestricted()) 
					ScriptExecSecurityManager.exitScript();
				
			}
		} finally {
			if (p != null) {
				p.finish(ts);
			}
		}
	}
	
	public static Object executeScriptOld(TestExec ts, String script)
		throws EvalError
	{
		Interpreter i = ScriptExecHandler.makeInterpreter(ts);

		return executeScript(i, script);
	}
	
	public static Object executeScript(TestExec ts, String script)
		throws EvalError
	{
		return executeScript(ts, script, null);
	}
	
	public static Object executeScript(TestExec ts, String script, Object scopeTo)
	throws EvalError
	{
		if (ts == null) {
			throw new NullPointerException(ModuleCore.resources.get("autogen.test.ScriptExecHandler.str.3",new String[0]));
		}
		if (StrUtil.isEmpty(script)) {
			throw new IllegalArgumentException(ModuleCore.resources.get("autogen.test.ScriptExecHandler.str.8",new String[0]));
		}
		// The search for the closing '%' starts at index 2, so the language specifier is always at
		// least one character long: "%js%x" gives language "js" and script "x".
		if (script.startsWith("%") && script.length() > 2) {
			boolean foundDelimiter = false;
			int endMarker = 0;
			for (int i = 2; i < script.length(); i++) {
				char ch = script.charAt(i);
				if (ch == '%') {
					foundDelimiter = true;
					endMarker = i;
					break;
				}
			}
			if (!foundDelimiter) {
				throw new IllegalArgumentException(ModuleCore.resources.get("autogen.test.ScriptExecHandler.str.9",new String[]{script}));
			} else {
				String languageSpecifier = script.substring(1, endMarker);
				String actualScript = script.length() > endMarker ? script.substring(endMarker + 1) : "";
				// Only the first whitespace-separated token names the language; any further tokens
				// are ignored.
				String[] tokens = languageSpecifier.split("\\s");
				if (tokens.length < 1) {
				    throw new IllegalArgumentException(ModuleCore.resources.get("autogen.test.ScriptExecHandler.str.10",new String[]{languageSpecifier}));
				}
				String language = tokens[0];
				try {
					return executeScript(language, ts, actualScript, ScriptProperties.DEFAULT);
				} catch (ScriptException e) {	
					logger.error(e.toString(),e);
					throw new RuntimeException(e);
				}
			}
		}
		// Scripts without a language prefix run through the engine for the default language, even
		// when that default is BeanShell.
		String lang = ts.getStateString(LISA_SCRIPTING_DEFAULT_LANGUAGE_PROP, DEFAULT_LANGUAGE).toLowerCase();
		try	{
			return executeScript(lang, ts, script, ScriptProperties.DEFAULT);
		} catch (ScriptException e) {	
			logger.error(e.toString(),e);
			// A ScriptException is reported to callers as an EvalError without its message; the
			// detail is only in the log.
			throw new EvalError(script,null,null);
		}
	}
	
	private static Object executeScript(Interpreter interpreter, String exp)
	throws EvalError
	{
		Profiler p = Profiler.start(ScriptExecHandler.class,"Executing compiled script");
		try {
			if (ScriptExecSecurityManager.isRestricted())
				ScriptExecSecurityManager.enterScript();
			try {
				// Default imports are a comma-separated list such as "import a.b.*; import c.D":
				// "a.b" is imported as a package and "c.D" as a class.
				String defaultImports = Environment.getProperty("beanshell.script.default.imports");
				if (defaultImports != null && defaultImports.length() > 0) {
					NameSpace nameSpace = interpreter.getNameSpace();
					String[] importsList = defaultImports.replaceAll("import","").replaceAll(";","").split(",");
					for (String i : importsList) {
						i = i.trim();
						if (i.endsWith(".*")) {
							nameSpace.importPackage(i.substring(0,i.length()-2));
						}else {
							nameSpace.importClass(i);
						}
					}
				}
				return interpreter.eval(exp);
			}finally {
				if (ScriptExecSecurityManager.isRestricted())
					ScriptExecSecurityManager.exitScript();
			}
		} finally {
			if (p != null) {
				p.finish();
			}
		}
	}
	
	private static Object executeScript(ScriptEngine engine, String exp)
	throws ScriptException
	{
		Profiler p = Profiler.start(ScriptExecHandler.class,"Executing compiled script");
		try {
			// AppleScript engines run outside the restricted section; every other engine is
			// entered and exited around eval.
			boolean isAppleScript = (engine.getFactory().getLanguageName().toLowerCase().equals("applescript"));
			if (!isAppleScript && ScriptExecSecurityManager.isRestricted())
				ScriptExecSecurityManager.enterScript();
			try {
				return engine.eval(exp);
			}finally {
				if (!isAppleScript && ScriptExecSecurityManager.isRestricted())
					ScriptExecSecurityManager.exitScript();
			}
		} finally {
			if (p != null) {
				p.finish();
			}
		}
	}
	
	public static Interpreter makeInterpreter(TestExec ts)
		throws EvalError
	{
		if (ts == null) {
			throw new NullPointerException(ModuleCore.resources.get("autogen.test.ScriptExecHandler.str.5",new String[0]));
		}
		// Every state entry is copied with its string values converted, so "5" arrives in the
		// script as an Integer.
		String[] keys = ts.getStateProps();
		Object o;
		Interpreter i = ScriptExecHandler.wrapInterpreter(ts);
		final StringBuilder keybuff = new StringBuilder();
		if (keys != null) {
			int k = 0;
			for (k = 0; k < keys.length; ++k) {
				o = ts.getStateObject(keys[k],true);
				o = ScriptExecHandler.makeValueOf(o);
				// Keys are mangled into identifiers, so "lisa.home" is set as "lisa_home". If two
				// keys mangle to the same name, the later one wins.
				ScriptExecHandler.mangleKey(keybuff,keys[k]);
				i.set(keybuff.toString(), o);
			}
		}
		// System properties are set after state, so a state key and a system property with the
		// same mangled name resolve to the system property.
		ScriptExecHandler.copySystemPropertiesToInterpreter(i);
		i.set(TESTEXEC_VARIABLE, ts);
		i.set(LOGGER_VARIABLE, buildLogger(ts));
		return i;
	}

	/**
	 * At most one appender is attached per test exec. A second one would deliver each script log
	 * message to the test twice.
	 */
	private static Logger buildLogger(TestExec ts) {
		Logger logger = LoggerFactory.getLogger(COM_ITKO_LISA_SCRIPT_LOGGER);		
		org.apache.log4j.Logger log4jLogger = org.apache.log4j.Logger.getLogger(logger.getName());
		Enumeration<Appender> e = log4jLogger.getAllAppenders();
		while (e.hasMoreElements()) {
			Appender a = e.nextElement();
			if (a instanceof LoggingToTestEventAppender) {
				LoggingToTestEventAppender l = (LoggingToTestEventAppender)a;
				if (l.ts == ts) {
					return logger;
				}
			}
		}
		
		log4jLogger.addAppender(new LoggingToTestEventAppender(ts));
		return logger;
	}

	public static ScriptEngine makeScriptEngine(String language,
			TestExec ts, ScriptProperties copyProps)  {
		
		if (ts == null) {
			throw new NullPointerException(ModuleCore.resources.get("autogen.test.ScriptExecHandler.str.5",new String[0]));
		}
		
		if (StrUtil.isEmpty(language)) {
			language = ts.getStateString(LISA_SCRIPTING_DEFAULT_LANGUAGE_PROP, DEFAULT_LANGUAGE).toLowerCase();
		}
		
		// The engine is cached per language on the test exec, so variables left by an earlier
		// script may still be visible.
		ScriptEngine engine = ScriptExecHandler.wrapScriptEngine(language, ts);
		
		ScriptExecHandler.setPropertiesInEngine(ts, copyProps, engine);
		return engine;
	}

	@edu.umd.cs.findbugs.annotations.SuppressWarnings("SF_SWITCH_FALLTHROUGH")
	private static void setPropertiesInEngine(TestExec ts, ScriptProperties copyProps,
			ScriptEngine engine) {
		String[] keys;
		Object o;
		final StringBuilder keybuff = new StringBuilder();
		int k;
		// The cases fall through in order: system properties, then test exec state, then the
		// testExec and _logger objects. Later entries overwrite earlier ones that have the same
		// name.
		switch (copyProps) {
		case TestExecPropsAndSystemProps:
			ScriptExecHandler.copySystemPropertiesToScriptEngine(engine);

		case TestExecProps:
			keys = ts.getStateProps();
			if (keys != null) {
				for (k = 0; k < keys.length; ++k) {
					o = ts.getStateObject(keys[k],true);
					o = ScriptExecHandler.makeValueOf(o);
					ScriptExecHandler.mangleKey(keybuff,keys[k]);
					engine.put(keybuff.toString(), o);
				}
			}
			// falls through: the TestExecObject entries are added as well
		case TestExecObject:
			engine.put(TESTEXEC_VARIABLE, ts);
			engine.put(LOGGER_VARIABLE, buildLogger(ts));
			ScriptExecHandler.addMobileDriver(ts, engine);
		
		}
		
		
		// Template engines are told to return their output as a string instead of writing it.
		if (engine.getFactory().getLanguageName().toLowerCase().equals("freemarker"))
			engine.put("com.sun.script.freemarker.stringOut",Boolean.TRUE);
		else if (engine.getFactory().getLanguageName().toLowerCase().equals("velocity"))
			engine.put("com.sun.script.velocity.stringOutput",Boolean.TRUE);
	}
	// the web driver is stored under its own key, so it is copied into the engine explicitly
	private static void addMobileDriver(TestExec ts, ScriptEngine engine) {
		Object driver = ts.getStateObject("_webDriver");
		if (driver != null) {
			try {
				// The class is looked up by name, so the web driver library is not needed at
				// compile time. Only a real WebDriver instance is exposed as "_webDriver".
				Class clazz = Class.forName("org.openqa.selenium.WebDriver");
				if (clazz.isAssignableFrom(driver.getClass())) {
					engine.put("_webDriver", driver);
				}
			} catch (ClassNotFoundException e) {
				logger.warn("Strange that org.openqa.selenium.WebDriver is not on the classpath. oh well");
			}
		}
	}
	
	/**
	 * Make an interpreter with a local scope overriding test exec
	 * @param ts TestExec object
	 * @param scope scope to override test exec variables. may be TestExecInput (generally).
	 * @return Interpreter
	 * @throws EvalError if errors in beanshell
	 * @throws NullPointerException if ts is null
	 */
	public static Interpreter makeInterpreter(TestExec ts, Map< ?,? > scope)
		throws EvalError, NullPointerException
	{
		if (ts == null) {
			throw new NullPointerException(ModuleCore.resources.get("autogen.test.ScriptExecHandler.str.5",new String[0]));			
		}
		Object o;
		Interpreter i = ScriptExecHandler.wrapInterpreter(ts);
		final StringBuilder keybuff = new StringBuilder();
		// Only the given scope is copied, not the test exec state; a reused interpreter may still
		// hold variables from earlier calls.
		if (scope != null) {
			// scope can be Map< String, String > or TestExecInput, etc
			Iterator< ? > e = scope.entrySet().iterator();
			Map.Entry< ?, ? > me;
			while (e.hasNext()) {
				me = (Map.Entry) e.next();
				o = ScriptExecHandler.makeValueOf(me.getValue());
				ScriptExecHandler.mangleKey(keybuff,me.getKey().toString());
				i.set(keybuff.toString(), o);
			}
		}
		ScriptExecHandler.copySystemPropertiesToInterpreter(i);
		if (ts != null) {
			i.set(TESTEXEC_VARIABLE, ts);
		}
		i.set(LOGGER_VARIABLE, buildLogger(ts));
		return i;
	}
	
	/**
	 * @param ts {@link TestExec} to use to store wrapped {@link Interpreter}
	 * @return a new or previously existing {@link Interpreter}
	 */
	private static Interpreter wrapInterpreter(TestExec ts)
	{
		Interpreter i = null;
		// While hasChanged is set, every call replaces the cached interpreter with a fresh one.
		// Nothing here clears the flag.
		if (ScriptExecHandler.hasChanged) {
			i = new Interpreter();
			NotSerializableStateWrapper wrapper = new NotSerializableStateWrapper(i);
			ts.setStateObject(SCRIPT_ENGINE_KEY, wrapper);
		} 
		else {
			// The interpreter is kept in a non-serializable wrapper under a hidden key, one per
			// test exec.
			NotSerializableStateWrapper wrapper = (NotSerializableStateWrapper) ts.getStateObject(SCRIPT_ENGINE_KEY);
			if (wrapper == null) {
				i = new Interpreter();
				wrapper = new NotSerializableStateWrapper(i);
				ts.setStateObject(SCRIPT_ENGINE_KEY, wrapper);
			}
			else {
				i = (Interpreter) wrapper.getObject();
			}
		}
		return i;
	}
	
	/**
	 * @param language language for underlying engine
	 * @param ts {@link TestExec} to use to store wrapped {@link ScriptEngine}
	 * @return a new or previously existing {@link ScriptEngine}
	 */
	private static ScriptEngine wrapScriptEngine(String language, TestExec ts)
	{
		// Engines are keyed per language, for example "lisa.hidden.scriptEngine.groovy", so
		// different languages never share an engine.
		String key = SCRIPT_ENGINE_KEY + '.' + language;
		ScriptEngine engine = null;
		if (ScriptExecHandler.hasChanged) {
			engine = getEngineByName(language);
			// An unknown language fails here with IllegalArgumentException instead of caching a
			// null engine.
			checkNullScriptEngine(language, engine);
			NotSerializableStateWrapper wrapper = new NotSerializableStateWrapper(engine);
			ts.setStateObject(key, wrapper);
		} else {
			NotSerializableStateWrapper wrapper = (NotSerializableStateWrapper) ts.getStateObject(key);
			if (wrapper == null) {
				engine = getEngineByName(language);
				checkNullScriptEngine(language, engine);
				wrapper = new NotSerializableStateWrapper(engine);
				ts.setStateObject(key, wrapper);
			} else {
				engine = (ScriptEngine) wrapper.getObject();
			}
		}
		return engine;
	}
	

	private static void checkNullScriptEngine(String language, ScriptEngine engine) {
		if (engine == null) {
			logger.error("No engine for '" + language + "'");
			String errorMsg = ModuleCore.resources.get("autogen.test.ScriptExecHandler.str.7", new String[]{language});
			IllegalArgumentException ex = new IllegalArgumentException(errorMsg);
			logger.error(errorMsg, ex);
			throw ex;
		}
	}

	private static void copySystemPropertiesToInterpreter(Interpreter i)
		throws EvalError
	{
		Object o;
		final StringBuilder keybuff = new StringBuilder();
		
		// By default the snapshot taken at class load is used, so system properties set later are
		// not seen unless lisa.script.useFreshSystemProps is true.
		if(useFreshSystemProps)
		{
			final Enumeration<?> e = System.getProperties().keys();
			String s;
			while (e.hasMoreElements()) {
				s = (String) e.nextElement();
				
				if (s != null && s.length() != 0) {
					ScriptExecHandler.mangleKey(keybuff, s);
					o = ScriptExecHandler.makeValueOf(System.getProperty(s));
					i.set(keybuff.toString(), o);
				}
			}
		}
		else
		{
			Iterator< ? > e = ScriptExecHandler.cachedSystemProps.entrySet().iterator();
			Map.Entry< ?, ? > me;
			while (e.hasNext()) {
				me = (Map.Entry< ?, ? >) e.next();
				i.set(me.getKey().toString(), me.getValue());
			}
		}
	}
	
	private static void copySystemPropertiesToScriptEngine(ScriptEngine engine)
	{
		Object o;
		final StringBuilder keybuff = new StringBuilder();
		
		if(useFreshSystemProps)
		{
			final Enumeration<?> e = System.getProperties().keys();
			String s;
			while (e.hasMoreElements()) {
				s = (String) e.nextElement();
				
				if (s != null && s.length() != 0) {
					ScriptExecHandler.mangleKey(keybuff, s);
					o = ScriptExecHandler.makeValueOf(System.getProperty(s));
					engine.put(keybuff.toString(), o);
				}
			}
		}
		else
		{
			Iterator< ? > e = ScriptExecHandler.cachedSystemProps.entrySet().iterator();
			Map.Entry< ?, ? > me;
			while (e.hasNext()) {
				me = (Map.Entry< ?, ? >) e.next();
				engine.put(me.getKey().toString(), me.getValue());
			}
		}
	}
	
	/**
	 * Build the scope for the beanshell interpreter based on specifications passed in
	 * @param copyProps indicates what state from the test exec should be copied
	 * @param ts test exec to get state from (optional)
	 * @param extra extra, and overriding, state
	 * @return the state map
	 */
	@edu.umd.cs.findbugs.annotations.SuppressWarnings("SF_SWITCH_FALLTHROUGH")
    public static Map<String,Object> buildInterpreterScope(ScriptProperties copyProps, TestExec ts, Map<?, ?> extra) 
	{
		// A TreeMap keeps the scope sorted by name. The order of the puts below decides
		// precedence: system properties, then test exec state, then testExec, _logger and the web
		// driver, then VSE properties, with extra last and overriding all of them.
		Map<String,Object> all = new TreeMap<String,Object>();
		final StringBuilder keybuff = new StringBuilder();
		Iterator< ? > e;
		Map.Entry< ?, ? > me;
		Object o;
		// use fall through behavior to sequence testexec obj, testexec props, and system props
		switch(copyProps) {
		case TestExecPropsAndSystemProps:
			if(useFreshSystemProps)
			{
				final Enumeration<?> se = System.getProperties().keys();
				String s;
				while (se.hasMoreElements()) {
					s = (String) se.nextElement();
					
					if (s != null && s.length() != 0) {
						ScriptExecHandler.mangleKey(keybuff, s);
						o = ScriptExecHandler.makeValueOf(System.getProperty(s));
						all.put(keybuff.toString(), o);
					}
				}
			}
			else
			{
				all.putAll(ScriptExecHandler.cachedSystemProps);
			}
			
		case TestExecProps:
			// in case the test exec is null
			if (ts != null) {
				e = ts.getAllState().entrySet().iterator();
				while (e.hasNext()) {
					me = (Map.Entry) e.next();
					o = ScriptExecHandler.makeValueOf(me.getValue());
					ScriptExecHandler.mangleKey(keybuff,me.getKey().toString());
					all.put(keybuff.toString(), o);
				}
			}
		case TestExecObject:
			if (ts != null) {
				all.put(TESTEXEC_VARIABLE, ts);
				all.put(LOGGER_VARIABLE, buildLogger(ts));
				Object driver = ts.getStateObject("_webDriver");
				if (driver != null) {
					all.put("_webDriver", driver);
				} else {
					maybeAddPlaceHolderWebDriver(ts, all);
				}
				
			}
	
			// the following is to make the VSE props available to the scripts
			VSE_HELPER.addVsePropsForScripting(ts, all);

		}
		
		if (extra != null) {
			// scope can be Map< String, String > or TestExecInput, etc
			e = extra.entrySet().iterator();
			while (e.hasNext()) {
				me = (Map.Entry) e.next();
				o = ScriptExecHandler.makeValueOf(me.getValue());
				ScriptExecHandler.mangleKey(keybuff,me.getKey().toString());
				all.put(keybuff.toString(), o);
			}
		}

		return all;
		
	}

    private static void maybeAddPlaceHolderWebDriver(TestExec ts, Map<String, Object> all) {
        // when no web driver is running yet, add a placeholder if this test case
        // contains an Appium type node, so the variable is known to scripts.
        for(TestNode n : ts.getTestCase().getNodes().values()) {
            try {
                if (n.getTypeName().equals(MobileHelper.APPIUM_WEB_ELEMENT_NODE) ) {
                    WebDriverPlaceholder placeholder = new WebDriverPlaceholder();
                    all.put("_webDriver", placeholder);
                    break;
                                        
                }
            } catch(Exception e) {
                logger.warn("Could not get step typename, this is bad! {}", n,e);
            }
        }
    }
	
	public static void mangleKey(StringBuilder keybuff, String key) 
	{
		// The buffer is reused by callers, so it is cleared before each key. The result always has
		// the same length as the input: "1a-b" becomes "_a_b".
		keybuff.setLength(0);
		boolean ok;
		char ch;
		for (int i = 0; i < key.length(); ++i) {
			ch = key.charAt(i);
			if (i==0) 
				ok = Character.isJavaIdentifierStart(ch);
			else 
				ok = Character.isJavaIdentifierPart(ch);
			
			if (ok) 
				keybuff.append(ch);
			else 
				keybuff.append('_');
		}
	}

	/**
	 * This method returns an appropriate object value for the given string. If a numeric first converts
	 * to a BigInteger and then if appropriate makes it down to Long, Int etc. Float is the default type
	 * for decimal numbers. Other non-numeric values are interpretted as boolean, if appropriate.
	 *  
	 * @param s the string to convert
	 * @return the input string or Boolean, Integer, Float etc
	 */
	private static Object makeValueOfS(String s) 
	{
		// Any '.' makes the value a Float: "1.5" becomes 1.5f.
		boolean hasFraction = s.indexOf('.') > -1;
		boolean isNumber = NumberUtils.isNumber(s);
		
		if (!isNumber) {
			// Only the exact lowercase words become Booleans; "True" stays a String.
			if (s.equals("true")) 
				return Boolean.TRUE;
			else if (s.equals("false")) 
				return Boolean.FALSE;
			else // didn't match any pattern, return the string as is
				return s;
		}
		if (isNumber) {
			try {
				if (!hasFraction) {
					// Integers are narrowed as far as possible: "42" becomes Integer, "3000000000"
					// becomes Long, and anything beyond the long range stays a BigInteger.
					BigInteger bi = new BigInteger(s.trim());
					if (fitsInteger(bi)) {
						return new Integer(bi.intValue());
					}
					if (fitsLong(bi)) {
						return new Long(bi.longValue());
					}
					return bi;
				}
				else {
					return new Float(s.trim());
				}
				
			} catch (Exception e) {
				// should not get here
				logger.debug("Benign but non-performant and unexpected error converting '"+s+"' to a number");
				// Forms that isNumber accepts but BigInteger rejects, such as "1e3" or "0x1F",
				// come back unchanged as Strings.
				return s;
			}
		}
		
		return s;
		
	}
	
	private static final boolean fitsInteger(BigInteger bi) {
		// The static block that reads system properties runs before the block that sets these
		// bounds, so the first calls find them still null. fitsLong relies on this method having
		// run first.
		if (BI_MAX_INT == null) {
			BI_MAX_INT = BigInteger.valueOf(Integer.MAX_VALUE);
			BI_MIN_INT = BigInteger.valueOf(Integer.MIN_VALUE);
			BI_MAX_LONG = BigInteger.valueOf(Long.MAX_VALUE);
			BI_MIN_LONG = BigInteger.valueOf(Long.MIN_VALUE);
		}
		return ((bi.compareTo(BI_MAX_INT) <= 0) && (bi.compareTo(BI_MIN_INT) >= 0));
	}
	
	private static final boolean fitsLong(BigInteger bi)
	{
		return ((bi.compareTo(BI_MAX_LONG) <= 0) && (bi.compareTo(BI_MIN_LONG) >= 0));
	}

	/**
	 * Only Strings are converted; every other value is passed through as is.
	 */
	private static Object makeValueOf(Object value) 
	{
		if (value instanceof String)
			return ScriptExecHandler.makeValueOfS((String)value);
		
		return value;
	}
	
	public static void destroy(TestExec ts) {
		NotSerializableStateWrapper wrapper = (NotSerializableStateWrapper) ts.getStateObject(ScriptExecHandler.SCRIPT_ENGINE_KEY);
		if (wrapper != null)
		{
			// The per-language engine entries share the hidden key as a prefix and are removed
			// with it. This happens only when an interpreter wrapper exists.
			ts.removeStatePropsStartingWith(ScriptExecHandler.SCRIPT_ENGINE_KEY);
			ts.removeState(ScriptExecHandler.SCRIPT_ENGINE_KEY);
			Interpreter i = (Interpreter) wrapper.getObject();
			if (i != null) {
				// A fresh, empty namespace drops every variable the old interpreter still held.
				NameSpace n = new NameSpace( i.getClassManager(), "");
				i.setNameSpace(n);
			}
		}
	
		org.apache.log4j.Logger log4jLogger = org.apache.log4j.Logger.getLogger(COM_ITKO_LISA_SCRIPT_LOGGER);
		if (log4jLogger != null) {
			Enumeration<Appender> e = log4jLogger.getAllAppenders();
			while (e.hasMoreElements()) {
				Appender a = e.nextElement();
				if (a instanceof LoggingToTestEventAppender) {
					LoggingToTestEventAppender l = (LoggingToTestEventAppender)a;
					// Only the first appender bound to this test exec is removed.
					if (l.ts == ts) {
						log4jLogger.removeAppender(a);
						return;
					}
				}
			}
		}
	}
	
	private static class LoggingToTestEventAppender extends AppenderSkeleton {
		
		public final TestExec ts;
		
		public LoggingToTestEventAppender(TestExec ts) {
			this.ts = ts;
		}

		@Override
		protected void append(LoggingEvent loggingEvent) {
			org.apache.log4j.Logger log4jLogger = org.apache.log4j.Logger.getLogger(COM_ITKO_LISA_SCRIPT_LOGGER);
			Level level = loggingEvent.getLevel();
			// The script logger's own level applies, as well as the level of any parent logger.
			if (!level.isGreaterOrEqual(log4jLogger.getEffectiveLevel())){
				return; // filtered
			}
			// The appender is attached to a logger shared by all threads, so it forwards only
			// events from the thread running its own test exec.
			if (ts != TestExecHelper.getCurrentThreadContextTestExec(true)) {
				return;  // only log for the test exec of the current thread
			}
			
			String formattedMessage = loggingEvent.getRenderedMessage();			
			// WARN and above are reported as test warnings; lower levels go to the test's log.
			if (level.isGreaterOrEqual(Level.WARN)) {				
				ts.warn(level.toString(), formattedMessage);
			} else {
				ts.log(level.toString(), formattedMessage);
			}
						
		}

		@Override
		public void close() {}

		@Override
		public boolean requiresLayout() {
			return true;
		}
		
	}

}
