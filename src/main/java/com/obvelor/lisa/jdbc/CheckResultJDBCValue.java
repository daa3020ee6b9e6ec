/*
 * Reuses the result-set value assertion unchanged and registers it in the jdbc category with the
 * default assert controller and editor; its only override supplies the displayed type name from
 * the legacy module's resources.
 */
package com.obvelor.lisa.jdbc;

import com.obvelor.lisa.annotations.Assertion;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.resultset.AssertResultSetValue;

/**
 * do a check on a jdbc result set value
 */
@Assertion(nameKey = "com.obvelor.lisa.jdbc.CheckResultJDBCValue.name", descriptionKey = "com.obvelor.lisa.jdbc.CheckResultJDBCValue.description", moduleKey = "com.obvelor.lisa.core.ModuleCore", category = "jdbc", controller = "com.obvelor.lisa.editor.DefaultAssertController", editor = "com.obvelor.lisa.editor.DefaultAssertEditor")
public class CheckResultJDBCValue extends AssertResultSetValue {

    // extended to change displayed name

    public CheckResultJDBCValue() {
        super();
    }

    @Override
    public String getTypeName() {
        return ModuleLegacy.resources.get("jdbc.chkvalue.typeNameMsg");
    }
}
