/*
 * Reuses all of the Java object Integrator processing inherited from JavaFilter and changes only
 * the display name, which is looked up in the legacy module's resource bundle under its own key.
 */
package com.obvelor.lisaint.ejb;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.processors.persistence.TestObjectStatus;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisaint.java.JavaFilter;

/**
 * Look for and process the Integrator for an EJB
 *
 */
@Filter(
        nameKey = "editor.filteri.instejb",
        descriptionKey = "editor.filteri.instejb",
        moduleKey = "com.obvelor.lisa.core.ModuleLegacy",
        category = {},
        controller = "com.obvelor.lisa.editor.FilterController",
        editor = "com.obvelor.lisa.editor.DefaultFilterEditor",
        status = TestObjectStatus.ARCHIVED
        )
public class EJBFilter extends JavaFilter {

    // The only override here; it passes no substitution arguments to the resource lookup.
    @Override
    public String getTypeName() {
		return ModuleLegacy.resources.get("editor.filteri.instejb", new String[0]);
	}
}
