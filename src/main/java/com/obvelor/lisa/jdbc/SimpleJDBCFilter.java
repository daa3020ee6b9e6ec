package com.obvelor.lisa.jdbc;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.resultset.SimpleResultSetFilter;

/**
 * <b>SimpleJDBCFilter.java</b>
 *
 * This filter provides a way to check Result Sets from JDBC calls
 * without having to know any programming. It is useful for running
 * many JDBC checks with the least amount of effort.
 *
 * @see com.obvelor.lisa.resultset.SimpleResultSetFilter
 *
 */
@Filter(
  nameKey        = "com.obvelor.lisa.jdbc.SimpleJDBCFilter.name",
  descriptionKey = "com.obvelor.lisa.jdbc.SimpleJDBCFilter.description",
  moduleKey      = "com.obvelor.lisa.core.ModuleCore",
  category   = { "jdbc", "tclevel" },
  controller = "com.obvelor.lisa.editor.FilterController",
  editor     = "com.obvelor.lisa.editor.DefaultFilterEditor"
)
public class SimpleJDBCFilter extends SimpleResultSetFilter {

  // Fixed serial version; serialized instances depend on it staying the same.
  private static final long serialVersionUID = 1L;
    
  // Looked up once, when the class loads.
  private static final String TYPE_NAME = ModuleLegacy.resources.get("jdbc.simplefilter.typeNameMsg", new String[0]);


  public SimpleJDBCFilter() {
  }

  /** {@inheritDoc} */
  public String getTypeName() {
    return TYPE_NAME;
  }
  
}
