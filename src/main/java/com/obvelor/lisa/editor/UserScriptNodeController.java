/*
 * Editor controller for a user script step. Its UserScriptNode is stored on the node under KEY,
 * and every method reads it from there. It reports the script's on-exception target as an error
 * connection and keeps that target in sync when steps are renamed or connections are retargeted.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;
import com.obvelor.lisa.test.StepNameChangeListener;
import com.obvelor.lisa.test.UserScriptNode;

import java.io.PrintWriter;
import java.util.Collection;

import javax.swing.Icon;

public class UserScriptNodeController
        extends TestNodeInfo
        implements StepNameChangeListener {

    public static final String CLASS = "com.obvelor.lisa.editor.UserScriptNodeController";
    public static final String NAME = ModuleLegacy.resources.get("editor.user.script.title");

    /**
     * Points at this instance, so attributes read and written through ni belong to this node.
     */
    private TestNodeInfo ni = this;
    public static final String KEY = "scriptObj";
    
    @Override
    public Icon getSmallIcon() { 
        return ModuleLegacy.resources.getIcon("icon.tctree.jsnode");
    } 

    @Override
    public Icon getLargeIcon() { 
        return ModuleLegacy.resources.getIcon("icon.tctree.jsnode.lg"); 
    } 
    
    @Override
    public void migrate(Object tn) {
        // The migrated object must be a UserScriptNode or the cast throws.
        UserScriptNode n = (UserScriptNode) tn;
        ni.putAttribute(KEY, n);
    }

    @Override
    public void initNewOne() {
        // Creates a script only when none exists, but always adds the invocation assert.
        if (ni.getAttribute(KEY) == null) {
            ni.putAttribute(KEY, new UserScriptNode());
        }
        AssertControllerBase.addInvocationAssert(ni);
    }

    @Override
    public TestNodeInfo getTestNode() {
        return ni;
    }

    @Override
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.nodes.script");
    }

    @Override
    public Collection getFavoriteFilters() {
        return FilterController.otherFavorites;
    }

    @Override
    public String getEditorName() {
        return NAME;
    }

    @Override
    public void writeSubXML(PrintWriter ps) {
        // Needs a script to be present under KEY; a missing one throws here.
        UserScriptNode n = (UserScriptNode) ni.getAttribute(KEY);
        n.writeSubXML(ps);
    }

    @Override
    public void gatherOtherConnections(Collection<StepConnection> stepConnections) {
        UserScriptNode n = (UserScriptNode) ni.getAttribute(KEY);
        
        // With no script, the error connection is registered with a null target.
        String onException = n == null ? null : n.getOnExNode();

        StepConnection.onError(getName(), onException, this, stepConnections);
    }

    @Override
    public void secondaryStepReferenceChanged(StepConnection connection, String newTargetStep) {
        UserScriptNode step = (UserScriptNode) ni.getAttribute(KEY);
        
        // Only ON_ERROR connections that start from this step retarget the script's on-exception
        // step.
        if ((step != null) && (connection.getType() == StepConnectionType.ON_ERROR)
                && connection.getSourceStep().equals(getName())) {
            step.setOnExNode(newTargetStep);
        }
    }

    @Override
    public void stepNameChanged(String oldName, String newName) {
        UserScriptNode n = (UserScriptNode) ni.getAttribute(KEY);

        String onException = (n == null) ? null : n.getOnExNode();
        
        // Renames only when the on-exception target equals the old name; oldName must not be null.
        if (oldName.equals(onException)) {
            n.setOnExNode(newName);
        }
    }

}
