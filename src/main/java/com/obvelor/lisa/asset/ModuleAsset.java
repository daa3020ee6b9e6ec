/*
 * Declares the asset module with its key, resource bundle and dependency on the core module. It
 * also provides the shared resource wrapper that asset classes use for localized strings, such as
 * the asset status display names.
 */
package com.obvelor.lisa.asset;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The asset module.
 *
 */

@Module(key = ModuleAsset.KEY, bundle = ModuleAsset.BUNDLE, depends = "com.obvelor.lisa.core.ModuleCore")
public class ModuleAsset extends AbstractModule
{


    /** The Logger */
    private static final Log log = LogFactory.getLog( ModuleAsset.KEY );

    @NonNls
    public static final String KEY = "com.obvelor.lisa.asset.ModuleAsset";
    /**
     * With the '#' appended, this is "com.obvelor.lisa.asset.ModuleAsset#".
     */
    @NonNls
    public static final String KEY_PREFIX = KEY + '#';
    @NonNls
    static final String BUNDLE = "com.obvelor.lisa.resources.asset";

    /**
     * Keyed by KEY, the same name used for the module and its log.
     */
    public static final Resources.Wrapper resources = new Resources.Wrapper(KEY);

    public ModuleAsset()
    {
        super(KEY, BUNDLE );
    }
}
