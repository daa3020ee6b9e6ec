/*
 * Controller for ExecTestCaseNode steps in the editor: it reads the step's icons, help text and
 * editor name from module resources, offers the shared favorite filters, and builds new nodes
 * whose think spec it copies onto the node it wraps.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.FullTypeExplain;

import java.util.Collection;

import javax.swing.Icon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExecTestCaseController extends StepDelegateController<ExecTestCaseNode> {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.utils.ExecTestCaseController";

    protected static Log cat = LogFactory.getLog(CLASS);
    
    public static final String NAME = ModuleCore.resources.get("autogen.utils.ExecTestCaseController.str.0");

    @Override
    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.exectcnode");
    }

    @Override
    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.exectcnode.lg");
    }

    @Override
    protected ExecTestCaseNode createImpl() {
        ExecTestCaseNode node = new ExecTestCaseNode();
        // Gives the wrapped test node the same think value that the freshly built node starts
        // with, so both agree before editing begins.
        getTestNode().setThinkSpec(node.getThink());
        return node;
    }

    @Override
    public String getHelpString() {
        return ModuleCore.resources.get("autogen.utils.ExecTestCaseController.str.1");
    }

    @Override
    public Collection<FullTypeExplain> getFavoriteFilters() {
        // Returns the shared static collection itself, not a copy.
        return FilterController.otherFavorites;
    }

    @Override
    public String getEditorName() {
        return NAME;
    }
}
