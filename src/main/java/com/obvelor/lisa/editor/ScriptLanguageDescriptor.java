package com.obvelor.lisa.editor;

import com.obvelor.lisa.test.ScriptExecHandler;

import java.util.List;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;

/**
 * A descriptor for a {@link ScriptEngine}s not tied to an instance.
 */
public class ScriptLanguageDescriptor
implements Comparable
{
	/**
	 * The script engine factory for the language.
	 */
	private final ScriptEngineFactory sef;

	/**
	 * Ctor.
	 * 
	 * @param sef the script engine factory
	 */
	ScriptLanguageDescriptor(ScriptEngineFactory sef)
	{
		this.sef = sef;
	}
	
	/**
	 * Return the language.
	 * 
	 * @return the language that this engine is intended for
	 */
	public String getLanguage()
	{
		return sef.getLanguageName();
	}
	
	/**
	 * Create and return a new script engine.
	 * 
	 * @return a new instance of a script engine
	 */
	public ScriptEngine getEngine()
	{
		return sef.getScriptEngine();
	}
	
	/**
	 * Return a descriptor for the engine with the given name.
	 * 
	 * @param engineName the name of the engine
	 * @return a descriptor or null if not found
	 */
	public static ScriptLanguageDescriptor forEngineName(String engineName)
	{
		// A fresh manager per call so the factory list reflects what is on the class path now.
		ScriptEngineManager sem = new ScriptEngineManager();
		List<ScriptEngineFactory> sefs = sem.getEngineFactories();
		for (ScriptEngineFactory f : sefs)
		{
			// Engine names match case-insensitively, e.g. "BeanShell" finds "beanshell"; the first
			// match wins.
			if (f.getEngineName().toLowerCase().equals(engineName.toLowerCase()))
			{
				return new ScriptLanguageDescriptor(f);
			}
		}
		return null;
	}
	/**
	 * Return a descriptor for the engine of the given language.
	 * 
	 * @param languageName the name of the language
	 * @return a descriptor or null if not found
	 */
	public static ScriptLanguageDescriptor forLanguageName(String languageName)
	{
		ScriptEngine engine = ScriptExecHandler.getEngineByName(languageName);
		if (engine == null) 
		{
			return null;
		}
		// Goes through the engine's factory name so a language alias resolves to the same
		// descriptor forEngineName gives.
		ScriptLanguageDescriptor sld = forEngineName(engine.getFactory().getEngineName());
		return sld;
	}

	@Override
	public String toString()
	{
		// Aliases share one display name, e.g. "ecmascript" and "javascript" both show as
		// "JavaScript"; unknown names pass through unchanged.
		String languageName = sef.getLanguageName();
		// normalize the display name of well-known languages
		switch(languageName.toLowerCase())
		{
		case "ecmascript":
		case "javascript": languageName = "JavaScript"; break;
		case "groovy": languageName = "Groovy"; break;
		case "java": languageName = "Java"; break;
		case "ruby":
		case "jruby": languageName = "JRuby"; break;
		case "beanshell": languageName = "Beanshell"; break;
		case "freemarker": languageName = "FreeMarker"; break;
		case "velocity": languageName = "Velocity"; break;
		}
		return languageName;
	}
	
	/**
	 * Return the name of the engine.
	 * 
	 * @return the engine name
	 */
	public String engineName()
	{
		return sef.getEngineName();
	}
	
	@Override
	public int compareTo(Object other)
	{
		// Null and non-descriptor arguments compare as equal rather than throwing.
		if (other == null)
		{
			return 0;
		}
		if (!(other instanceof ScriptLanguageDescriptor))
		{
			return 0;
		}
		String 	lang1 = this.toString(),
				lang2 = ((ScriptLanguageDescriptor)other).toString();
		// Ordering is by display name, so descriptors whose names normalise alike compare as
		// equal.
		int compareTo = lang1.compareTo(lang2);
		return compareTo;
	}
}
