/*
 * Registers the utility module with the application's module framework, which learns from the
 * annotation its key, its resource bundle and the legacy module it depends on. The constructor
 * hands AbstractModule the same key and bundle.
 */
package com.obvelor.util.module;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

/**
 *
 *  This class manages the lifecycle of resources for bundle com.obvelor.lisa.resources.itkoutils
 *
 *  -DO NOT ADD ANY RESOURCE-BASED FIELDS HERE
 */
@Module(
		key = "com.obvelor.util.module.ModuleITKOUtils",
		bundle = "com.obvelor.lisa.resources.itkoutils",
		depends = {
			"com.obvelor.lisa.core.ModuleLegacy"
		}
)
public class ModuleITKOUtils extends AbstractModule {

	@NonNls public static final String KEY = "com.obvelor.util.module.ModuleITKOUtils";
	@NonNls public static final String KEY_PREFIX = "com.obvelor.util.module.ModuleITKOUtils#";

    @NonNls static final String BUNDLE = "com.obvelor.lisa.resources.itkoutils";
    // Looks up resources by KEY, so the annotation, the constructor and this wrapper must all use
    // the one key.
    public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);

	public ModuleITKOUtils() {
		super(KEY, BUNDLE);
	}
}
