/*
 * Registers the inherited result-set assertion in the jdbc category with its own name and
 * description keys and the compact assert controller; only the displayed type name changes, read
 * from the legacy module's resources.
 */
package com.obvelor.lisa.jdbc;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.resultset.AssertResultSet;

@Assertion(nameKey = "com.obvelor.lisa.jdbc.CheckResultJDBCResultSet.name", descriptionKey = "com.obvelor.lisa.jdbc.CheckResultJDBCResultSet.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "jdbc", controller = "com.obvelor.lisa.editor.CompactAssertController", editor = "com.obvelor.lisa.editor.DefaultAssertEditor")
public class CheckResultJDBCResultSet extends AssertResultSet {
    // extended to change displayed name

    public CheckResultJDBCResultSet() {
        super();
    }

    @Override
    public String getTypeName() {
        return ModuleLegacy.resources.get("jdbc.chkresset.typeNameMsg");
    }

}
