/*
 * Declares the JDBC module: the @Module annotation ties its key and resource bundle together and
 * makes it depend on the core module, and the constructor hands the same key and bundle to
 * AbstractModule.
 */
package com.obvelor.lisa.jdbc;

import com.obvelor.lisa.annotations.Module;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.AbstractModule;
import com.obvelor.lisa.app.Resources;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Module(key    = ModuleJDBC.KEY,
		bundle = ModuleJDBC.BUNDLE,
		depends= "com.obvelor.lisa.core.ModuleCore")
public class ModuleJDBC extends AbstractModule {

  @NonNls
  public final static String copyrightNotice = "Copyright 2013 Example Corp.  All rights reserved";

  /**
   * The logger is named by the module key rather than by the class name.
   */
  private final static Log log = LogFactory.getLog(ModuleJDBC.KEY);

  @NonNls
  public static final String KEY = "com.obvelor.lisa.jdbc.ModuleJDBC";

  @NonNls
  public static final String KEY_PREFIX = KEY + "#";

  @NonNls
  final static String BUNDLE = "com.obvelor.lisa.resources.jdbc";
  
  /**
   * Resource lookups for this module, keyed by KEY.
   */
  public final static Resources.Wrapper resources = new Resources.Wrapper(KEY);

  /** Ctor */
  public ModuleJDBC() {
    super(KEY, BUNDLE);
  }

}
