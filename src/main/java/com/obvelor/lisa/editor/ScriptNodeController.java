/*
 * Step controller for script nodes: it supplies the localized editor name, small and large icons,
 * help text and a favorite filter list, and creates new ScriptNode steps. createImpl adds an
 * invocation assertion to the current test node before returning the fresh ScriptNode.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.ScriptNode;

import java.util.Collection;

import javax.swing.Icon;

/*
 * Editor controller for Script Node
 */
public class ScriptNodeController extends StepDelegateController<ScriptNode>
{
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.ScriptNodeController";
    /**
     * The localized name is looked up once, when the class loads.
     */
    public static final String NAME = ModuleLegacy.resources.get("editor.script.title");

    @Override
    public Icon getSmallIcon() { return ModuleLegacy.resources.getIcon("icon.tctree.jsnode"); }

    @Override
    public Icon getLargeIcon() { return ModuleLegacy.resources.getIcon("icon.tctree.jsnode.lg"); }

    @Override
    protected ScriptNode createImpl() {
        AssertControllerBase.addInvocationAssert(getTestNode());
        return new ScriptNode();
    }

    @Override
    public String getHelpString()
    {
        return ModuleLegacy.resources.get("gui.help.editor.nodes.script");
    }

    @Override
    public Collection<FullTypeExplain> getFavoriteFilters()
    {
        return FilterController.otherFavorites;
    }

    @Override
    public String getEditorName() {
        return NAME;
    }
}
