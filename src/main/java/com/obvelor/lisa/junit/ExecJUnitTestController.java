/*
 * Supplies the editor with the JUnit step's name, icons, help text and filter favorites, and
 * creates each new ExecJUnitTestCase through createImpl.
 */
package com.obvelor.lisa.junit;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.FullTypeExplain;

import java.util.Collection;

import javax.swing.Icon;

public class ExecJUnitTestController extends StepDelegateController<ExecJUnitTestCase> {

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.junit.ExecJUnitTestController";
    @NonNls
    public static final String DEFAULT_STEP_NAME = "S";
    public static final String NAME = ModuleCore.resources.get("autogen.junit.ExecJUnitTestController.str.0", new String[0]);
    public static final String KEY = ExecJUnitTestEditor.class.getName();

    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.junit", new Object[0]);
    }

    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.junit.lg", new Object[0]);
    }

	@Override
	protected ExecJUnitTestCase createImpl() {
		return new ExecJUnitTestCase();
	}
    
    public String getHelpString() {
        return ModuleCore.resources.get("autogen.junit.ExecJUnitTestController.str.1", new String[0]);
    }

    /**
     * Returns the shared static collection directly, not a copy.
     */
    public Collection<FullTypeExplain> getFavoriteFilters() {
        return FilterController.otherFavorites;
    }

    public String getEditorName() {
        return NAME;
    }
}
