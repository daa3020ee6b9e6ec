/*
 * Registers a JDBC value filter through the @Filter annotation; it inherits all behavior from
 * ResultSetValueFilter and supplies only its own display name.
 */
package com.obvelor.lisa.jdbc;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.resultset.ResultSetValueFilter;

/**
 *  The main filter class
 * 
 * 
 */
@Filter(
        nameKey        = "com.obvelor.lisa.jdbc.JDBCValueFilter.name",
        descriptionKey = "com.obvelor.lisa.jdbc.JDBCValueFilter.description",
        moduleKey      = "com.obvelor.lisa.core.ModuleCore",
        category   = { "jdbc", "jdbc_favorites" },
        controller = "com.obvelor.lisa.editor.FilterController",
        editor     = "com.obvelor.lisa.editor.DefaultFilterEditor"
)
public class JDBCValueFilter extends ResultSetValueFilter {

    // Looked up once when the class loads, so every instance reports the same localized name.
    private static final String TYPENAME = ModuleLegacy.resources.get("jdbc.valuefilter.typeNameMsg", new String[0]);
    
    public JDBCValueFilter() {
    }

    public String getTypeName() {
        return TYPENAME;
    }
}
