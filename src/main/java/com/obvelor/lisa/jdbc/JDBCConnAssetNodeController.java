/*
 * Editor-side controller for the connection-asset JDBC step. It creates JDBCConnAssetNode
 * instances and supplies the editor title, icons and help text from resource bundles. It also
 * keeps the step's onSQLError attribute and its on-error step connection in line in both
 * directions, and offers the JDBC favorite filters and assertions.
 */
package com.obvelor.lisa.jdbc;

import com.obvelor.lisa.StepDelegateController;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.editor.AssertControllerBase;
import com.obvelor.lisa.editor.FilterController;
import com.obvelor.lisa.editor.FullTypeExplain;
import com.obvelor.lisa.test.StepConnection;
import com.obvelor.lisa.test.StepConnectionType;

import java.util.Collection;

import javax.swing.Icon;

public class JDBCConnAssetNodeController extends StepDelegateController<JDBCConnAssetNode> {

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor, Inc.  All rights reserved";

    /** The class name */
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.jdbc.JDBCConnAssetNodeController";

    /**
     * Standard ctor.
     */
    public JDBCConnAssetNodeController() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getEditorName() {
        return ModuleJDBC.resources.get("jdbc.conn.asset.editor.title");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Icon getSmallIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.jdbcNode");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Icon getLargeIcon() {
        return ModuleLegacy.resources.getIcon("icon.tctree.jdbcNode.lg");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHelpString() {
        return ModuleLegacy.resources.get("gui.help.editor.nodes.jdbcnode");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected JDBCConnAssetNode createImpl() {
        return new JDBCConnAssetNode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void gatherOtherConnections(final Collection<StepConnection> stepConnections) {
        String s = getStep().getOnSQLError();
        // A null onSQLError counts as "abort", the same default the step applies when loading.
        s = s == null ? "abort" : s;
        StepConnection.onError(getName(), s, ModuleCore.resources.get("autogen.jdbc.JDBCNodeController.str.1"), this, stepConnections);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void secondaryStepReferenceChanged(StepConnection connection, String newTargetStep) {
        // Only an on-error connection that starts at this step rewrites onSQLError; changes to
        // other connection types or to other steps' connections leave it untouched.
        if (connection.getType() == StepConnectionType.ON_ERROR && connection.getSourceStep().equals(getName())) {
            putAttribute("onSQLError", newTargetStep);
        }
    }

    @Override
    public Collection<FullTypeExplain> getFavoriteFilters() {
        // Returns the static collection held by FilterController itself, so every controller
        // shares it.
        return FilterController.jdbcFavorites;
    }

    /** {@inheritDoc} */
    @Override
    public Collection<FullTypeExplain> getFavoriteCheckResults() {
        // Likewise returns the static collection held by AssertControllerBase, which all
        // controllers share.
        return AssertControllerBase.jdbcFavorites;
    }
}
