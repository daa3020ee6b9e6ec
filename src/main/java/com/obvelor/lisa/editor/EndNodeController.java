/*
 * Supplies the editor-side description of end-style steps: it picks tree icons from the test
 * node's type class name and, for NoTransNode steps, from the node's name, and reports a fixed
 * title from the resource bundle. Both icon methods run the same chain of checks, the large
 * variant using keys ending in .lg, so a new end type has to be added to both to keep the two
 * sizes matching. New nodes are made quiet when initNewOne runs.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.core.helpers.ESBHelper;
import com.obvelor.lisa.test.Abend;
import com.obvelor.lisa.test.AbortStep;
import com.obvelor.lisa.test.NoTransNode;

import java.io.PrintWriter;

import javax.swing.Icon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EndNodeController extends TestNodeInfo {

    /**
     * Resolved once when the class loads; the marker class it returns is compared by name in both
     * icon methods.
     */
    private static final ESBHelper ESB_HELPER = ModuleUtils.getModuleHelper(ESBHelper.class);

    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.EndNodeController";
    protected static Log cat = LogFactory.getLog(CLASS);
    /**
     * Looked up from the resource bundle once at class load, so getEditorName always returns this
     * same string.
     */
    public static final String NAME = ModuleLegacy.resources.get("editor.endnoded.title", new String[0]);

    @Override
    public Icon getSmallIcon() {
        // Without a test node there is nothing to classify, so no icon is returned.
        if (getTestNode() == null) {
            return null;
        } else {
            if (getTestNode().getType().equals(Abend.class.getName())) {
                return ModuleLegacy.resources.getIcon("icon.tctree.errorend", new Object[0]);
            }
            if (getTestNode().getType().equals(AbortStep.class.getName())) {
                return ModuleLegacy.resources.getIcon("icon.tctree.abort", new Object[0]);
            }
            // NoTransNode is checked before the messaging marker, and its name picks the icon:
            // exactly "continue" or "continue (quiet)" gets its own icon, while any other name,
            // including "Continue" with a capital, falls to the do-nothing icon because equals is
            // case-sensitive.
            if (getTestNode().getType().equals(NoTransNode.class.getName())) {
                if ("continue".equals(getTestNode().getName())) {
                    return ModuleLegacy.resources.getIcon("model.editor.continue.icon", new Object[0]);
                }

                if ("continue (quiet)".equals(getTestNode().getName())) {
                    return ModuleLegacy.resources.getIcon("model.editor.continue.quiet.icon", new Object[0]);
                }

                return ModuleLegacy.resources.getIcon("icon.tctree.donothing", new Object[0]);
            }
            if (getTestNode().getType().equals(ESB_HELPER.getMessagingVirtualServiceMarkerClass().getName())) {
                return ModuleLegacy.resources.getIcon("icon.tctree.msgmarker", new Object[0]);
            }
            // Any type not matched above, including one this controller does not know, is shown as
            // a normal end.
            return ModuleLegacy.resources.getIcon("icon.tctree.normalend", new Object[0]);
        }
    }

    @Override
    public Icon getLargeIcon() {
        if (getTestNode() == null) {
            return null;
        } else {
            if (getTestNode().getType().equals(Abend.class.getName())) {
                return ModuleLegacy.resources.getIcon("icon.tctree.errorend.lg", new Object[0]);
            }
            if (getTestNode().getType().equals(AbortStep.class.getName())) {
                return ModuleLegacy.resources.getIcon("icon.tctree.abort.lg", new Object[0]);
            }
            // Same name rules as the small icon, using the large-icon resource keys.
            if (getTestNode().getType().equals(NoTransNode.class.getName())) {
                if ("continue".equals(getTestNode().getName())) {
                    return ModuleLegacy.resources.getIcon("model.editor.large.continue.icon", new Object[0]);
                }

                if ("continue (quiet)".equals(getTestNode().getName())) {
                    return ModuleLegacy.resources.getIcon("model.editor.large.continue.quiet.icon", new Object[0]);
                }

                return ModuleLegacy.resources.getIcon("icon.tctree.donothing.lg", new Object[0]);
            }
            if (getTestNode().getType().equals(ESB_HELPER.getMessagingVirtualServiceMarkerClass().getName())) {
                return ModuleLegacy.resources.getIcon("icon.tctree.msgmarker.lg", new Object[0]);
            }
            return ModuleLegacy.resources.getIcon("icon.tctree.normalend.lg", new Object[0]);
        }
    }

    @Override
    public void migrate(Object to) {

    }

    @Override
    public void initNewOne() {
        // Marks each newly created end node quiet; this dereferences the test node, so one must be
        // set before the call.
        getTestNode().setQuiet(true);
    }

    @Override
    public String getHelpString() {
        return null;
    }

    @Override
    public String getEditorName() {
        return NAME;
    }

    @Override
    public void writeSubXML(PrintWriter ps) {
    }

}
