/*
 * Gives a module its identity by passing one key and one resource bundle name to AbstractModule,
 * with the same strings repeated in the @Module annotation. A static Resources.Wrapper built from
 * the key is shared by all users of this class.
 */
package com.obvelor.lisa.core;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Module(
		key = "com.obvelor.lisa.core.ModuleServerConsole",
		bundle = "com.obvelor.lisa.resources.serverconsole"
)
public class ModuleServerConsole extends AbstractModule {
	private static final Log log = LogFactory.getLog("com.obvelor.lisa.core.ModuleServerConsole");

	/**
	 * Keep equal to the annotation key and the logger name, which repeat it as literals.
	 */
	@NonNls public static final String KEY = "com.obvelor.lisa.core.ModuleServerConsole";
	@NonNls public static final String KEY_PREFIX = "com.obvelor.lisa.core.ModuleServerConsole#";

    @NonNls static final String BUNDLE = "com.obvelor.lisa.resources.serverconsole";
    /**
     * Static, so it is created once when the class loads; it is built from KEY, not BUNDLE.
     */
    public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);
	
	public ModuleServerConsole() {
		super(KEY, BUNDLE);
	}
}
